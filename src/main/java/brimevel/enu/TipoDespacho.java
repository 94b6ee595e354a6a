/*
 * Dispatch modes coded 0 to 4 in declaration order, so each code equals its ordinal. getEnum
 * returns null outside that range.
 */
package brimevel.enu;

public enum TipoDespacho {
  
  NINGUNO(0),
  POR_ALMACEN(1),
  POR_CLIENTE(2),
  PEDIDOS(3),
  RUTEROS(4);
  
  private final int value;
  
  TipoDespacho(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoDespacho getEnum(int value) {
    for (TipoDespacho tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
