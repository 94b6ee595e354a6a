/*
 * Pairs each of four document kinds with an integer code, a display description and the
 * TipoDocumento it belongs to.
 */
package brimevel.stm.enu;

public enum TipoDTE {
  
  FACT(0, "Factura", TipoDocumento.VENTA),
  FCAM(1, "Factura Cambiaria", TipoDocumento.VENTA_CREDITO),
  FPEQ(2, "Factura Pequeño Contribuyente", TipoDocumento.VENTA),
  NCRE(3, "Nota de Crédito", TipoDocumento.NOTA_CREDITO_CL);
  
  private final int value;
  private final String descripcion;
  /**
   * Several kinds may share one TipoDocumento: FACT and FPEQ both map to VENTA, so the link cannot
   * be reversed to a single constant.
   */
  private final TipoDocumento tipodoc;
  
  TipoDTE(int value, String descripcion, TipoDocumento tipodoc) {
    this.value = value;
    this.descripcion = descripcion;
    this.tipodoc = tipodoc;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public String getDescripcion() {
    return this.descripcion;
  }
  
  public TipoDocumento getTipoDocumento() {
    return this.tipodoc;
  }
  
  /**
   * Linear lookup by code; anything outside 0 to 3 returns null.
   */
  public static TipoDTE getEnum(int value) {
    for (TipoDTE td: values()) {
      if (td.getValue() == value) {
        return td;
      }
    }
    return null;
  }
  
}
