/*
 * Card brands coded 1 to 3. getEnum returns null for other codes, and TarjetasC.getTipo passes
 * that null on.
 */
package brimevel.enu;

public enum TipoTarjeta {
  
  VISA(1),
  MASTERCARD(2),
  AMERICAN_EXPRESS(3);
  
  private final int value;
  
  TipoTarjeta(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoTarjeta getEnum(int value) {
    for (TipoTarjeta tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
