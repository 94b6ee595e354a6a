/*
 * Two regime options with codes 0 and 1.
 */
package brimevel.stm.enu;

public enum TipoRegimen {
  
  NINGUNO(0),
  FEL(1);
  
  private final int value;
  
  TipoRegimen(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Linear scan by code; any other value returns null.
   */
  public static TipoRegimen getEnum(int value) {
    for (TipoRegimen tr: values()) {
      if (tr.getValue() == value) {
        return tr;
      }
    }
    return null;
  }
  
}
