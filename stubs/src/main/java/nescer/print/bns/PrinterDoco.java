package nescer.print.bns;

import nescer.print.enu.TipoImpresion;

/**
 * Replacement of the outside nescer.print library: the print settings of one document. Each one
 * is kept with XStream as an XML file in the printer-doco folder (see PrintTools.getPrinterDoco);
 * the file name without ".xml" is the documento, which is not stored inside the file.
 *
 * <ul>
 * <li>documento: the name of the setting, a document's file name, optionally followed by "_" and
 * the name of an extra template (for example "Factura_copia");</li>
 * <li>doco: the path of the template, a JasperReports .jasper/.jrxml file or a ticket .xdco file;
 * </li>
 * <li>impresora: the name of the printer (a javax.print service); empty means the default one;
 * </li>
 * <li>copias: the number of copies;</li>
 * <li>preview: show the filled report in a viewer instead of printing it at once;</li>
 * <li>inmediato: print as soon as the document is saved, without asking.</li>
 * </ul>
 */
public class PrinterDoco {

  private String documento;
  private String doco;
  private String impresora;
  private int copias = 1;
  private boolean preview;
  private boolean inmediato;

  public PrinterDoco() {
  }

  public String getDocumento() {
    return documento;
  }

  public void setDocumento(String documento) {
    this.documento = documento;
  }

  public String getDoco() {
    return doco;
  }

  public void setDoco(String doco) {
    this.doco = doco;
  }

  public String getImpresora() {
    return impresora;
  }

  public void setImpresora(String impresora) {
    this.impresora = impresora;
  }

  public int getCopias() {
    return copias;
  }

  public void setCopias(int copias) {
    this.copias = copias;
  }

  public boolean isPreview() {
    return preview;
  }

  public void setPreview(boolean preview) {
    this.preview = preview;
  }

  public boolean isInmediato() {
    return inmediato;
  }

  public void setInmediato(boolean inmediato) {
    this.inmediato = inmediato;
  }

  /**
   * The kind of printing, taken from the template's extension: a ".xdco" template is a TICKET,
   * anything else (a JasperReports template, or no template yet) is SISTEMA.
   */
  public TipoImpresion getTipo() {
    if (doco != null && doco.trim().toLowerCase().endsWith(".xdco")) {
      return TipoImpresion.TICKET;
    }
    return TipoImpresion.SISTEMA;
  }

  @Override
  public String toString() {
    return documento != null ? documento : "";
  }
}
