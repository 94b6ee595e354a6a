/*
 * Two property kinds with integer codes 0 and 1.
 */
package brimevel.stm.enu;

public enum TipoPropiedad {
  
  CONSTANTE(0),
  DATO(1);
  
  private final int value;
  
  TipoPropiedad(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Returns the constant with the given code, or null when the code is neither 0 nor 1.
   */
  public static TipoPropiedad getEnum(int value) {
    for (TipoPropiedad tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
