/*
 * Three price kinds with stored integer codes 1 to 3; getEnum scans values() and returns null for
 * any other code.
 */
package brimevel.prd.enu;

public enum TipoPrecio {
  
  DIRECTO(1),
  PORCENTAJE(2),
  DESCUENTO(3);
  
  private final int value;
  
  TipoPrecio(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoPrecio getEnum(int value) {
    for (TipoPrecio tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
