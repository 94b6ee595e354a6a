package nescer.print.bns;

import java.awt.GraphicsEnvironment;
import java.awt.print.PrinterJob;
import java.io.File;
import java.sql.Connection;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;
import net.sf.jasperreports.view.JasperViewer;

import nescer.print.enu.TipoImpresion;
import nescer.print.utl.PrintTools;
import nescer.print.utl.Ticket;

/**
 * Replacement of the outside nescer.print library: prints a document with its print settings
 * (PrinterDoco), read from the printer-doco folder given to the constructor. A JasperReports
 * template (.jasper, or .jrxml compiled on the fly) is filled with the caller's data source (or
 * JDBC connection) and parameters; with preview set it is shown in the JasperReports viewer, from
 * which the user prints, otherwise it goes, with the configured number of copies, to the
 * configured printer (the default one when none is named) through Java's print service
 * (javax.print, JRPrintServiceExporter). A ticket template (.xdco) is printed as plain text by
 * Ticket, one detail block per row of the data source. When the printer is not installed, there is
 * no default printer or printing fails, the filled report is written instead to a PDF file (a
 * ticket to a .txt file) in the "Impresiones" folder of the working directory, and a message says
 * where.
 */
public class DocoPrint {

  private static final Logger LOGGER = Logger.getLogger(DocoPrint.class.getName());

  private final String path;

  /** path: the folder of the print settings files, one "documento.xml" per document. */
  public DocoPrint(String path) {
    this.path = path;
  }

  /** Prints the data source and parameters with these print settings. */
  public void toPrint(PrinterDoco printerdoco, JRDataSource ds, Map<String, Object> parametros) {
    if (printerdoco == null) {
      PrintTools.mostrarMensaje("No se ha definido una impresora.", JOptionPane.WARNING_MESSAGE);
      return;
    }
    imprimir(printerdoco, ds, null, parametros);
  }

  /** Prints the data source and parameters with the print settings saved for this document. */
  public void toPrint(String documento, JRDataSource ds, Map<String, Object> parametros) {
    PrinterDoco printerdoco = getPrinterDoco(documento);
    if (printerdoco != null) {
      imprimir(printerdoco, ds, null, parametros);
    }
  }

  /** Prints the data source, with no parameters, with the print settings saved for this document. */
  public void toPrint(String documento, JRDataSource ds) {
    toPrint(documento, ds, new HashMap<>());
  }

  /**
   * Prints the document's template (whose query runs on this JDBC connection) with these
   * parameters, using the print settings saved for the document.
   */
  public void toPrint(String documento, Connection con, Map<String, Object> parametros) {
    PrinterDoco printerdoco = getPrinterDoco(documento);
    if (printerdoco != null) {
      imprimir(printerdoco, null, con, parametros);
    }
  }

  /**
   * Prints the data source and parameters with the print settings saved for this document; the
   * template doco is used when the settings name none. A document without saved settings is
   * printed with the template doco on the default printer, shown first in the viewer when there
   * is a screen.
   */
  public void toPrint(String documento, String doco, JRDataSource ds, Map<String, Object> parametros) {
    PrinterDoco printerdoco = PrintTools.getPrinterDoco(path, documento);
    if (printerdoco == null) {
      printerdoco = new PrinterDoco();
      printerdoco.setDocumento(documento);
      printerdoco.setPreview(!GraphicsEnvironment.isHeadless());
    }
    if (printerdoco.getDoco() == null) {
      printerdoco.setDoco(doco);
    }
    imprimir(printerdoco, ds, null, parametros);
  }

  /**
   * Lets the user choose the template and the printer (with its number of copies) of a document
   * and saves them as its print settings, keeping any other setting already saved. Cancelling the
   * template choice keeps the saved template; cancelling the printer dialog saves nothing.
   */
  public void setPrinter(String documento) {
    if (GraphicsEnvironment.isHeadless()) {
      LOGGER.warning("No hay pantalla para configurar la impresora de " + documento);
      return;
    }
    PrinterDoco printerdoco = PrintTools.getPrinterDoco(path, documento);
    if (printerdoco == null) {
      printerdoco = new PrinterDoco();
      printerdoco.setDocumento(documento);
    }

    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
    chooser.setDialogTitle("Documento de impresi\u00f3n de " + documento);
    chooser.setFileFilter(new FileNameExtensionFilter("Archivos de Impresi\u00f3n", "jasper", "jrxml", "xdco"));
    if (printerdoco.getDoco() != null) {
      chooser.setSelectedFile(new File(printerdoco.getDoco()));
    }
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      printerdoco.setDoco(getRuta(chooser.getSelectedFile()));
    } else if (printerdoco.getDoco() == null) {
      return;
    }

    PrinterJob printerjob = PrinterJob.getPrinterJob();
    printerjob.setJobName(documento);
    if (PrinterJob.lookupPrintServices().length == 0) {
      PrintTools.mostrarMensaje("No hay impresoras instaladas: " + documento
          + " se guardar\u00e1 en un archivo al imprimir.", JOptionPane.INFORMATION_MESSAGE);
      printerdoco.setImpresora(null);
    } else {
      PrintService actual = PrintTools.findPrintService(printerdoco.getImpresora());
      try {
        if (actual != null) {
          printerjob.setPrintService(actual);
        }
      } catch (java.awt.print.PrinterException ex) {
        LOGGER.log(Level.FINE, null, ex);
      }
      printerjob.setCopies(Math.max(1, printerdoco.getCopias()));
      if (!printerjob.printDialog()) {
        return;
      }
      printerdoco.setImpresora(printerjob.getPrintService().getName());
      printerdoco.setCopias(printerjob.getCopies());
    }
    if (PrintTools.savePrinterDoco(path, documento, printerdoco)) {
      PrintTools.mostrarMensaje("Impresora de " + documento + " configurada.", JOptionPane.INFORMATION_MESSAGE);
    } else {
      PrintTools.mostrarMensaje("No se pudo guardar la impresora de " + documento + ".", JOptionPane.ERROR_MESSAGE);
    }
  }

  // ---------------------------------------------------------------------------------- printing

  private PrinterDoco getPrinterDoco(String documento) {
    PrinterDoco printerdoco = PrintTools.getPrinterDoco(path, documento);
    if (printerdoco == null) {
      PrintTools.mostrarMensaje("No se ha definido una impresora para " + documento + ".",
          JOptionPane.WARNING_MESSAGE);
    }
    return printerdoco;
  }

  private void imprimir(PrinterDoco printerdoco, JRDataSource ds, Connection con, Map<String, Object> parametros) {
    String nombre = printerdoco.getDocumento() != null ? printerdoco.getDocumento() : "documento";
    if (printerdoco.getDoco() == null || printerdoco.getDoco().trim().isEmpty()) {
      PrintTools.mostrarMensaje("No se ha definido un documento de impresi\u00f3n para " + nombre + ".",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    File plantilla = new File(printerdoco.getDoco().trim());
    if (!plantilla.isFile()) {
      PrintTools.mostrarMensaje("No se encontr\u00f3 el documento de impresi\u00f3n " + plantilla.getAbsolutePath(),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    Map<String, Object> params = new HashMap<>();
    if (parametros != null) {
      params.putAll(parametros);
    }
    try {
      if (printerdoco.getTipo() == TipoImpresion.TICKET) {
        imprimirTicket(printerdoco, ds, params);
        return;
      }
      JasperReport reporte = cargarReporte(plantilla);
      if (!params.containsKey("SUBREPORT_DIR")) {
        params.put("SUBREPORT_DIR", plantilla.getAbsoluteFile().getParent() + File.separator);
      }
      JasperPrint jasperprint;
      if (con != null) {
        jasperprint = JasperFillManager.fillReport(reporte, params, con);
      } else if (ds != null) {
        jasperprint = JasperFillManager.fillReport(reporte, params, ds);
      } else {
        jasperprint = JasperFillManager.fillReport(reporte, params);
      }
      jasperprint.setName(nombre);
      if (jasperprint.getPages().isEmpty()) {
        PrintTools.mostrarMensaje("El documento " + nombre + " no tiene p\u00e1ginas para imprimir.",
            JOptionPane.INFORMATION_MESSAGE);
      } else if (printerdoco.isPreview() && !GraphicsEnvironment.isHeadless()) {
        JasperViewer.viewReport(jasperprint, false);
      } else {
        enviar(jasperprint, printerdoco, nombre);
      }
    } catch (JRException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "Error al imprimir " + nombre, ex);
      PrintTools.mostrarMensaje("Error al imprimir " + nombre + ": " + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
    }
  }

  private static JasperReport cargarReporte(File plantilla) throws JRException {
    if (plantilla.getName().toLowerCase().endsWith(".jrxml")) {
      return JasperCompileManager.compileReport(plantilla.getAbsolutePath());
    }
    return (JasperReport) JRLoader.loadObject(plantilla);
  }

  /** Sends the filled report to the printer, or to a PDF file when it cannot be printed. */
  private static void enviar(JasperPrint jasperprint, PrinterDoco printerdoco, String nombre) throws JRException {
    PrintService service = PrintTools.findPrintService(printerdoco.getImpresora());
    if (service == null) {
      guardar(jasperprint, nombre, PrintTools.getMotivoSinImpresora(printerdoco.getImpresora()));
      return;
    }
    PrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
    atributos.add(new Copies(Math.max(1, printerdoco.getCopias())));
    atributos.add(new JobName(nombre, null));
    SimplePrintServiceExporterConfiguration configuracion = new SimplePrintServiceExporterConfiguration();
    configuracion.setPrintService(service);
    configuracion.setPrintRequestAttributeSet(atributos);
    configuracion.setDisplayPageDialog(false);
    configuracion.setDisplayPrintDialog(false);
    JRPrintServiceExporter exporter = new JRPrintServiceExporter();
    exporter.setExporterInput(new SimpleExporterInput(jasperprint));
    exporter.setConfiguration(configuracion);
    try {
      exporter.exportReport();
    } catch (JRException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "Error al imprimir " + nombre + " en " + service.getName(), ex);
      guardar(jasperprint, nombre, "No se pudo imprimir en \"" + service.getName() + "\": " + ex.getMessage());
    }
  }

  private static void guardar(JasperPrint jasperprint, String nombre, String motivo) throws JRException {
    File file = PrintTools.getArchivoSalida(nombre, "pdf");
    JasperExportManager.exportReportToPdfFile(jasperprint, file.getAbsolutePath());
    PrintTools.mostrarMensaje(motivo + "\nEl documento " + nombre + " se guard\u00f3 en el archivo "
        + file.getAbsolutePath(), JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Prints a ticket template: the header with the parameters, one detail block per row of the
   * data source (each placeholder read from the row as a field of that name) and the footer.
   */
  private static void imprimirTicket(PrinterDoco printerdoco, JRDataSource ds, Map<String, Object> params)
      throws JRException {
    Ticket ticket = new Ticket(printerdoco.getDoco().trim(), printerdoco.getImpresora());
    ticket.printHeader(params);
    if (ds != null) {
      while (ds.next()) {
        ticket.printDetail(new CamposFila(ds));
      }
    }
    ticket.printFooter(params);
  }

  /** The current row of a data source seen as a map: get(name) reads the field of that name. */
  private static class CamposFila extends AbstractMap<String, Object> {

    private final JRDataSource ds;

    CamposFila(JRDataSource ds) {
      this.ds = ds;
    }

    @Override
    public Object get(Object key) {
      if (key == null) {
        return null;
      }
      JRDesignField field = new JRDesignField();
      field.setName(key.toString());
      field.setValueClass(Object.class);
      try {
        return ds.getFieldValue(field);
      } catch (JRException | RuntimeException ex) {
        return null;
      }
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
      return Collections.emptySet();
    }
  }

  /** The template's path, relative to the working directory when it lies inside it. */
  private static String getRuta(File file) {
    File base = new File(System.getProperty("user.dir")).getAbsoluteFile();
    String ruta = file.getAbsolutePath();
    String prefijo = base.getPath() + File.separator;
    if (ruta.startsWith(prefijo)) {
      return ruta.substring(prefijo.length()).replace(File.separatorChar, '/');
    }
    return ruta;
  }
}
