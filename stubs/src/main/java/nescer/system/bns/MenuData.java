package nescer.system.bns;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Replacement of the outside nescer.system library: one entry of the main menu. menu is the group
 * it belongs to ("Productos", "Sistema", ...), name the command it runs (the name
 * SystemDataManager.actionCommand switches on, "sep" for a separator, names with "mnu" for a
 * sub-menu heading) and text the label shown (null for a separator). A new entry is visible and
 * has no action.
 *
 * <p>Its icon, unless one is set, is the image named after the command without its "btn" or
 * "mnu" prefix (btnSeries gives Series.png) in /img/ on the class path, else a blank icon, so
 * getURLImg never gives null (Sistema.actionCommand builds an ImageIcon from it).
 */
public class MenuData {

  private static URL blankImage;

  private final String menu;
  private final String name;
  private final String text;
  private boolean visible;
  private String action;
  private URL urlImg;

  public MenuData(String menu, String name, String text) {
    this.menu = menu;
    this.name = name;
    this.text = text;
    this.visible = true;
  }

  /** The group of the entry. */
  public String getMenu() {
    return menu;
  }

  /** The command name of the entry. */
  public String getName() {
    return name;
  }

  /** The label of the entry; null for a separator. */
  public String getText() {
    return text;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** An optional argument for the command; null when none was set. */
  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  /** The location of the entry's icon; never null (see the class comment). */
  public URL getURLImg() {
    if (urlImg == null) {
      urlImg = findImage();
    }
    return urlImg;
  }

  public void setURLImg(URL urlImg) {
    this.urlImg = urlImg;
  }

  @Override
  public String toString() {
    return text == null ? "" : text;
  }

  private URL findImage() {
    String base = name == null ? "" : name;
    if (base.startsWith("btn") || base.startsWith("mnu")) {
      base = base.substring(3);
    }
    URL url = base.isEmpty() ? null : MenuData.class.getResource("/img/" + base + ".png");
    return url != null ? url : getBlankImage();
  }

  /** A transparent 16x16 image written once to a temporary file. */
  private static synchronized URL getBlankImage() {
    if (blankImage == null) {
      try {
        File file = File.createTempFile("menu", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", file);
        blankImage = file.toURI().toURL();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
    return blankImage;
  }
}
