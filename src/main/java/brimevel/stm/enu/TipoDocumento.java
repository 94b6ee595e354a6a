/*
 * Twenty-one document kinds with codes 0 to 20, each equal to the constant's position in the
 * declaration.
 */
package brimevel.stm.enu;

public enum TipoDocumento {
  
  NINGUNO(0),
  VENTA(1),
  VENTA_CREDITO(2),
  VENTA_CUENTA(3),
  VENTA_NDI(4),
  CONSIGNACION(5),
  COTIZACION(6),
  DESPACHO(7),
  COMPRA(8),
  ORDEN_COMPRA(9),
  ORDEN_SERVICIO(10),
  INGRESO(11),
  EGRESO(12),
  TRASPASO(13),
  CONCILIACION(14),
  CONTEO_INVENTARIO(15),
  CAJA(16),
  NOTA_CREDITO_CL(17),
  NOTA_DEBITO_CL(18),
  NOTA_CREDITO_PR(19),
  NOTA_DEBITO_PR(20);
  
  private final int value;
  
  TipoDocumento(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Because codes equal ordinals, getEnum(v) gives values()[v] for 0 to 20, but returns null
   * instead of throwing for any other value.
   */
  public static TipoDocumento getEnum(int value) {
    for (TipoDocumento td: values()) {
      if (td.getValue() == value) {
        return td;
      }
    }
    return null;
  }
  
}
