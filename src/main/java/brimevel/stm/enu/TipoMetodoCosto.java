/*
 * Three costing methods with codes 0 to 2 in declaration order.
 */
package brimevel.stm.enu;

public enum TipoMetodoCosto {
  
  PEPS(0),
  UEPS(1),
  PROMEDIO(2);
  
  private final int value;
  
  TipoMetodoCosto(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Scans values() for the code and returns null when it is outside 0 to 2.
   */
  public static TipoMetodoCosto getEnum(int value) {
    for (TipoMetodoCosto tmc: values()) {
      if (tmc.getValue() == value) {
        return tmc;
      }
    }
    return null;
  }
  
}
