/*
 * Six certifier constants whose codes run from 1 to 6, one above each ordinal.
 */
package brimevel.stm.enu;

public enum TipoCertificador {
  
  MEGAPRINT(1),
  CYBER(2),
  INFILE(3),
  DIGIFACT(4),
  G4S(5),
  TOTALDOC(6);
  
  private final int value;
  
  TipoCertificador(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Codes start at 1, so getEnum(0) finds nothing and returns null.
   */
  public static TipoCertificador getEnum(int value) {
    for (TipoCertificador tc: values()) {
      if (tc.getValue() == value) {
        return tc;
      }
    }
    return null;
  }
  
}
