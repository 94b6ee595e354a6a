/*
 * Two stock options with integer codes 0 and 1.
 */
package brimevel.stm.enu;

public enum TipoExistencia {
  
  NINGUNA(0),
  TODA_OPERACION(1);
  
  private final int value;
  
  TipoExistencia(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Returns the matching constant, or null for any code other than 0 or 1.
   */
  public static TipoExistencia getEnum(int value) {
    for (TipoExistencia te: values()) {
      if (te.getValue() == value) {
        return te;
      }
    }
    return null;
  }
  
}
