/*
 * Two validation options with integer codes 0 and 1.
 */
package brimevel.stm.enu;

public enum TipoValidacion {
  
  NINGUNO(0),
  POR_OPERACION(1);
  
  private final int value;
  
  TipoValidacion(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Linear lookup by code; null for any value other than 0 or 1.
   */
  public static TipoValidacion getEnum(int value) {
    for (TipoValidacion tv: values()) {
      if (tv.getValue() == value) {
        return tv;
      }
    }
    return null;
  }
  
}
