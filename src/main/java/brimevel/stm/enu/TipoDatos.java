/*
 * Three data kinds with integer codes 0 to 2 in declaration order.
 */
package brimevel.stm.enu;

public enum TipoDatos {
  
  TEXTO(0),
  NUMERO(1),
  FECHA(2);
  
  private final int value;
  
  TipoDatos(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Linear scan of values(); null for any other code, for example 3.
   */
  public static TipoDatos getEnum(int value) {
    for (TipoDatos td: values()) {
      if (td.getValue() == value) {
        return td;
      }
    }
    return null;
  }
  
}
