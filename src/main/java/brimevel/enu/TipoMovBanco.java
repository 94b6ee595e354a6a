/*
 * Bank movement kinds coded 1 to 3. getEnum scans values() and gives null for 0 or any other
 * unknown code.
 */
package brimevel.enu;

public enum TipoMovBanco {
  
  CHEQUE(1),
  DEPOSITO(2),
  TRANSFERENCIA(3);
  
  private final int value;
  
  TipoMovBanco(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoMovBanco getEnum(int value) {
    for (TipoMovBanco tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
