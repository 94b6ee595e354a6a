package nescer.table.utl;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableColumn;

/**
 * Replacement of the outside nescer.table library: the settings the tables of every form share.
 * The session sets the colours (tabColor for the label cells, selColor for selected cells, null
 * meaning the look and feel's own), the border of the data cells and the folder of the saved
 * layouts once it starts; the forms and renderers read them.
 * <p>
 * A layout is saved per key (a form or model name) as the file {@code <path>/<key>.properties}:
 * the width of each column, by model index, and optionally the size of the form. loadColsSet
 * applies the widths to the table and leaves the saved form size for getSizeForm (null when the
 * key has no file or no size). Only widths are kept, never the column order, so view and model
 * indexes stay the same.
 */
public final class TabSettings {

  private static final Logger LOGGER = Logger.getLogger(TabSettings.class.getName());

  private static final String EXTENSION = ".properties";
  private static final String ANCHO = "ancho";
  private static final String ALTO = "alto";

  private static Color tabColor;
  private static Color selColor;
  private static Border tabBorder;
  private static String path;
  private static Dimension sizeForm;

  private TabSettings() {
  }

  public static Color getTabColor() {
    return tabColor;
  }

  /** Background of the label cells of the span tables. */
  public static void setTabColor(Color color) {
    tabColor = color;
  }

  public static Color getSelColor() {
    return selColor;
  }

  /** Background of selected cells; null keeps the look and feel's selection colour. */
  public static void setSelColor(Color color) {
    selColor = color;
  }

  public static Border getTabBorder() {
    return tabBorder;
  }

  /** Border drawn around the data cells of the span tables. */
  public static void setTabBorder(Border border) {
    tabBorder = border;
  }

  public static String getPath() {
    return path;
  }

  /** Folder where the layouts are saved and read; it is created on the first save. */
  public static void setPath(String folder) {
    path = folder;
  }

  /**
   * The form size read by the last loadColsSet, or null when that key had none saved (or no
   * layout at all).
   */
  public static Dimension getSizeForm() {
    return sizeForm;
  }

  /**
   * Applies the column widths saved under name to the table, and keeps the saved form size for
   * getSizeForm. A missing file leaves the table as it is and getSizeForm null.
   */
  public static void loadColsSet(JTable table, String name) {
    sizeForm = null;
    File file = getFile(name);
    if (table == null || file == null || !file.isFile()) {
      return;
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, "No se pudo leer " + file, ex);
      return;
    }
    int ancho = toInt(props.getProperty(ANCHO));
    int alto = toInt(props.getProperty(ALTO));
    if (ancho > 0 && alto > 0) {
      sizeForm = new Dimension(ancho, alto);
    }
    for (int i = 0; i < table.getColumnCount(); i++) {
      TableColumn col = table.getColumnModel().getColumn(i);
      int width = toInt(props.getProperty("col." + col.getModelIndex()));
      if (width > 0) {
        col.setPreferredWidth(width);
        col.setWidth(width);
      }
    }
  }

  /**
   * Saves the current column widths of the table under name. A form size saved earlier under
   * the same name is kept.
   */
  public static void saveColsSet(JTable table, String name) {
    saveColsSet(table, name, null);
  }

  /**
   * Saves the current column widths of the table under name, and the size of the form when
   * sizeform is not null.
   */
  public static void saveColsSet(JTable table, String name, Dimension sizeform) {
    File file = getFile(name);
    if (table == null || file == null) {
      return;
    }
    Properties props = new Properties();
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException ex) {
        LOGGER.log(Level.WARNING, "No se pudo leer " + file, ex);
      }
    }
    props.keySet().removeIf(key -> key.toString().startsWith("col."));
    for (int i = 0; i < table.getColumnCount(); i++) {
      TableColumn col = table.getColumnModel().getColumn(i);
      int width = col.getWidth() > 0 ? col.getWidth() : col.getPreferredWidth();
      props.setProperty("col." + col.getModelIndex(), String.valueOf(width));
    }
    if (sizeform != null) {
      props.setProperty(ANCHO, String.valueOf(sizeform.width));
      props.setProperty(ALTO, String.valueOf(sizeform.height));
    }
    File folder = file.getParentFile();
    if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
      LOGGER.log(Level.WARNING, "No se pudo crear la carpeta {0}", folder);
      return;
    }
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, name);
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, "No se pudo guardar " + file, ex);
    }
  }

  /** The layout file of a key, or null without a path or a key. */
  private static File getFile(String name) {
    if (path == null || name == null || name.isEmpty()) {
      return null;
    }
    // Only letters, digits, dot, dash and underscore go into the file name.
    return new File(path, name.replaceAll("[^\\p{L}\\p{N}._-]", "_") + EXTENSION);
  }

  private static int toInt(String text) {
    if (text == null) {
      return 0;
    }
    try {
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }
}
