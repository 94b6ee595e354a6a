/*
 * Two indicator kinds with codes 0 and 1.
 */
package brimevel.stm.enu;

public enum TipoIndicador {
  
  VENTAS(0),
  COMPRAS(1);
  
  private final int value;
  
  TipoIndicador(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Linear search by code; any value other than 0 or 1 yields null.
   */
  public static TipoIndicador getEnum(int value) {
    for (TipoIndicador ti: values()) {
      if (ti.getValue() == value) {
        return ti;
      }
    }
    return null;
  }
  
}
