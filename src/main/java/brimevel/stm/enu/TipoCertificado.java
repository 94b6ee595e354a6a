/*
 * Two certificate options with integer codes 0 and 1.
 */
package brimevel.stm.enu;

public enum TipoCertificado {
  
  NINGUNO(0),
  DESHABILITAR(1);
  
  private final int value;
  
  TipoCertificado(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Returns the constant whose code equals value by linear scan, or null when none does.
   */
  public static TipoCertificado getEnum(int value) {
    for (TipoCertificado tc: values()) {
      if (tc.getValue() == value) {
        return tc;
      }
    }
    return null;
  }
  
}
