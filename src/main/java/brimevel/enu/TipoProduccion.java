/*
 * Four production kinds, each carrying a fixed integer code that getEnum maps back to its
 * constant.
 */
package brimevel.enu;

public enum TipoProduccion {
  
  NINGUNO(0),
  POR_CANTIDAD(1),
  POR_COSTO(2),
  CANTIDAD_COSTO(3);
  
  private final int value;
  
  TipoProduccion(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoProduccion getEnum(int value) {
    for (TipoProduccion tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    // An unknown code such as 4 gives null, not an exception.
    return null;
  }
  
}
