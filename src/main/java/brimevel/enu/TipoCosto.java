/*
 * Cost kinds with stored codes 1 and 2. getEnum scans values() and returns null for any other
 * code.
 */
package brimevel.enu;

public enum TipoCosto {
  
  FIJO(1),
  PORCENTAJE(2);
  
  private final int value;
  
  TipoCosto(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoCosto getEnum(int value) {
    for (TipoCosto tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
