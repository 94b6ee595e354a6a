package nescer.print.utl;

import com.thoughtworks.xstream.XStream;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JOptionPane;

import nescer.print.bns.PrinterDoco;

/**
 * Replacement of the outside nescer.print library: shared helpers of the printing classes. It
 * reads and writes the print settings (PrinterDoco) kept with XStream as one XML file per document
 * in the printer-doco folder, finds a printer by name among the javax.print services, and gives
 * the file where a document goes when no printer can take it: a file in the "Impresiones" folder
 * of the working directory (never in the printer-doco folder, whose every file is read back as a
 * setting).
 */
public final class PrintTools {

  private static final Logger LOGGER = Logger.getLogger(PrintTools.class.getName());

  /** Folder, under the working directory, of the documents written to a file. */
  private static final String CARPETA_SALIDA = "Impresiones";

  private PrintTools() {
  }

  /**
   * Reads the print settings of a document from the file path + documento + ".xml" and sets its
   * documento to that name. Returns null when the name is null, the file does not exist or cannot
   * be read (the error is logged). Files still written under the old class name
   * brimevel.bns.PrinterDoco are read as well.
   */
  public static PrinterDoco getPrinterDoco(String path, String documento) {
    if (path == null || documento == null || documento.isEmpty()) {
      return null;
    }
    File file = new File(path, documento + ".xml");
    if (!file.isFile()) {
      return null;
    }
    try (InputStream in = new FileInputStream(file)) {
      PrinterDoco printerdoco = (PrinterDoco) getLector().fromXML(in);
      printerdoco.setDocumento(documento);
      return printerdoco;
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "No se pudo leer la configuraci\u00f3n de impresi\u00f3n " + file, ex);
      return null;
    }
  }

  /**
   * Writes the print settings to path + documento + ".xml", creating the folder when missing, in
   * the same form the printer settings table writes them (the documento is not stored in the
   * file). Returns false, after logging the error, when the file cannot be written.
   */
  public static boolean savePrinterDoco(String path, String documento, PrinterDoco printerdoco) {
    File carpeta = new File(path);
    if (!carpeta.exists()) {
      carpeta.mkdirs();
    }
    String nombre = printerdoco.getDocumento();
    printerdoco.setDocumento(null);
    File file = new File(carpeta, documento + ".xml");
    try (OutputStream out = new FileOutputStream(file)) {
      new XStream().toXML(printerdoco, out);
      return true;
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "No se pudo guardar la configuraci\u00f3n de impresi\u00f3n " + file, ex);
      return false;
    } finally {
      printerdoco.setDocumento(nombre);
    }
  }

  /**
   * The print service of the printer with this name (case ignored), or the default print service
   * when the name is null or blank. Returns null when no such printer is installed.
   */
  public static PrintService findPrintService(String impresora) {
    if (impresora == null || impresora.trim().isEmpty()) {
      return PrintServiceLookup.lookupDefaultPrintService();
    }
    for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
      if (service.getName().equalsIgnoreCase(impresora.trim())) {
        return service;
      }
    }
    return null;
  }

  /**
   * Why no print service was found for this printer name, in words for the user.
   */
  public static String getMotivoSinImpresora(String impresora) {
    if (impresora == null || impresora.trim().isEmpty()) {
      return "No hay una impresora predeterminada en el sistema.";
    }
    return "No se encontr\u00f3 la impresora \"" + impresora + "\".";
  }

  /**
   * A new file in the "Impresiones" folder of the working directory (created when missing) for a
   * document that could not be printed: the document name, the date and time and the extension,
   * for example Impresiones/Factura_20240131_154502.pdf.
   */
  public static File getArchivoSalida(String documento, String extension) {
    File carpeta = new File(System.getProperty("user.dir"), CARPETA_SALIDA);
    if (!carpeta.exists()) {
      carpeta.mkdirs();
    }
    String nombre = documento == null || documento.trim().isEmpty() ? "documento" : documento.trim();
    nombre = nombre.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    String fecha = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    File file = new File(carpeta, nombre + "_" + fecha + "." + extension);
    int indice = 1;
    while (file.exists()) {
      file = new File(carpeta, nombre + "_" + fecha + "_" + indice++ + "." + extension);
    }
    return file;
  }

  /**
   * Logs the message and, when there is a screen, shows it in a dialog of the given
   * JOptionPane message type.
   */
  public static void mostrarMensaje(String mensaje, int tipo) {
    Level level = tipo == JOptionPane.ERROR_MESSAGE ? Level.SEVERE
        : tipo == JOptionPane.WARNING_MESSAGE ? Level.WARNING : Level.INFO;
    LOGGER.log(level, mensaje);
    if (!GraphicsEnvironment.isHeadless()) {
      JOptionPane.showMessageDialog(null, mensaje, "Impresi\u00f3n", tipo);
    }
  }

  /** An XStream that reads the settings files, old class name included. */
  private static XStream getLector() {
    XStream xs = new XStream();
    xs.allowTypes(new Class[]{PrinterDoco.class});
    xs.alias("brimevel.bns.PrinterDoco", PrinterDoco.class);
    xs.alias("nescer.print.bns.PrinterDoco", PrinterDoco.class);
    xs.ignoreUnknownElements();
    return xs;
  }
}
