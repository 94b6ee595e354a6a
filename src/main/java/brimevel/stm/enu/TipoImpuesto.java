/*
 * Two tax options with integer codes 0 and 1.
 */
package brimevel.stm.enu;

public enum TipoImpuesto {
  
  NINGUNO(0),
  IVA(1);
  
  private final int value;
  
  TipoImpuesto(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Finds the constant by comparing codes one by one; null when no code matches.
   */
  public static TipoImpuesto getEnum(int value) {
    for (TipoImpuesto ti: values()) {
      if (ti.getValue() == value) {
        return ti;
      }
    }
    return null;
  }
  
}
