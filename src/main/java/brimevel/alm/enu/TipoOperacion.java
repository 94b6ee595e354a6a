/*
 * Operation kinds (entry, exit, reconciliation) with integer codes 1 to 3; getEnum returns the
 * matching constant, or null otherwise.
 */
package brimevel.alm.enu;

public enum TipoOperacion {
  
  ENTRADA(1),
  SALIDA(2),
  CONCILIACION(3);
  
  private final int value;
  
  TipoOperacion(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoOperacion getEnum(int value) {
    for (TipoOperacion to: values()) {
      if (to.getValue() == value) {
        return to;
      }
    }
    return null;
  }
  
}
