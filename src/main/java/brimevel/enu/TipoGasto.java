/*
 * Expense kinds with stored codes 1 and 2. getEnum scans values() and returns null for any other
 * code.
 */
package brimevel.enu;

public enum TipoGasto {
  
  FIJO(1),
  VARIABLE(2);
  
  private final int value;
  
  TipoGasto(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoGasto getEnum(int value) {
    for (TipoGasto tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
