/*
 * Five search modes, each with a fixed integer code from 0 to 4 in declaration order.
 */
package brimevel.stm.enu;

public enum TipoBusqueda {
  
  DINAMICA(0),
  DINAMICA_ASTERISCO(1),
  DESCRIPCION_F1(2),
  CODIGO_VENTA(3),
  CODBAR_VENTA(4);
  
  private final int value;
  
  TipoBusqueda(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Scans values() for the code; an unknown one such as 5 returns null, so callers must check.
   */
  public static TipoBusqueda getEnum(int value) {
    for (TipoBusqueda tb: values()) {
      if (tb.getValue() == value) {
        return tb;
      }
    }
    return null;
  }
  
}
