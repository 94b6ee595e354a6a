/*
 * Checks that the GREEN theme gives its expected base, blue-grey and background colours and that
 * BROWN uses its blue-grey colour for tabs. It also checks that the no-argument ThemeColor leaves
 * the base colour null.
 */
package brimevel.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;

import org.junit.Test;

import brimevel.enu.TipoTema;

/** The theme that config.properties names, as StarBusiness turns it into Nimbus colours. */
public class ThemeColorTest {

  @Test
  public void namedThemeGivesItsPaletteAndDefaultThemeNone() {
    ThemeColor green = new ThemeColor(TipoTema.valueOf("GREEN"));
    assertEquals(new Color(118, 141, 65), green.getBaseColor());
    assertEquals(new Color(103, 131, 61), green.getBlueGreyColor());
    assertEquals(new Color(198, 213, 164), green.getBackgroundColor());
    ThemeColor brown = new ThemeColor(TipoTema.valueOf("BROWN"));
    assertEquals(brown.getTabColor(), brown.getBlueGreyColor());
    assertNull(new ThemeColor().getBaseColor());
  }
}
