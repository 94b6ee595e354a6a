/*
 * Holds a fixed palette of five AWT colors chosen once from the theme kind given to the
 * constructor. The constructor runs setTheme to fill the fields, and the getters only read them
 * afterward, so an instance never changes its colors.
 */
package brimevel.utl;

import java.awt.Color;

import brimevel.enu.TipoTema;

public class ThemeColor {

    private Color tabcolor;
    private Color selcolor;
    private Color basecolor;
    private Color backcolor;
    private Color bgcolor;
    private TipoTema tipo;

    /**
     * Uses PREDETERMINADO, which setTheme has no case for, so every getter on an instance built
     * this way returns null.
     */
    public ThemeColor() {
        this(TipoTema.PREDETERMINADO);
    }

    /**
     * A null tipo makes the switch in setTheme throw NullPointerException.
     */
    public ThemeColor(TipoTema tipo) {
        this.tipo = tipo;
        setTheme();
    }

    public Color getTabColor() {
        return this.tabcolor;
    }

    public Color getSelColor() {
        return this.selcolor;
    }

    public Color getBaseColor() {
        return this.basecolor;
    }

    public Color getBackgroundColor() {
        return this.backcolor;
    }

    public Color getBlueGreyColor() {
        return this.bgcolor;
    }

    // Themes other than BROWN and GREEN leave all colors null
    private void setTheme() {
        // Without a default branch, any other constant leaves the fields unset.
        switch (this.tipo) {
            case BROWN:
                this.basecolor = new Color(162, 116, 53);
                this.tabcolor = new Color(192, 149, 67);
                this.selcolor = new Color(177, 139, 58);
                this.bgcolor = new Color(192, 149, 67); // same as tabcolor
                this.backcolor = new Color(235, 221, 194);
                break;
            case GREEN:
                this.basecolor = new Color(118, 141, 65);
                this.tabcolor = new Color(145, 172, 79);
                this.selcolor = new Color(154, 181, 91);
                this.bgcolor = new Color(103, 131, 61);
                this.backcolor = new Color(198, 213, 164);
                break;
        }
    }
}
