/*
 * Pairs each cash register kind with an integer code; getEnum scans the constants and gives null
 * for an unmatched code.
 */
package brimevel.alm.enu;

public enum TipoCaja {
  
  CENTRAL(1),
  INDEPENDIENTE(2);
  
  private final int value;
  
  TipoCaja(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoCaja getEnum(int value) {
    for (TipoCaja tc: values()) {
      if (tc.getValue() == value) {
        return tc;
      }
    }
    return null;
  }
  
}
