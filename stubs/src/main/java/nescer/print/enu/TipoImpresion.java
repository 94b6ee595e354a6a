package nescer.print.enu;

/**
 * Replacement of the outside nescer.print library: how a document is printed. SISTEMA documents
 * are JasperReports templates (.jasper or .jrxml) filled and printed through the system's print
 * service; TICKET documents are plain-text templates (.xdco) printed line by line by Ticket, for
 * receipt printers.
 */
public enum TipoImpresion {

  SISTEMA("Sistema"),
  TICKET("Ticket");

  private final String descripcion;

  TipoImpresion(String descripcion) {
    this.descripcion = descripcion;
  }

  @Override
  public String toString() {
    return descripcion;
  }
}
