/*
 * Pairs each warehouse kind with a stored integer code; getEnum finds the constant by code and
 * returns null when none matches.
 */
package brimevel.alm.enu;

public enum TipoAlmacen {
  
  SALA_DE_VENTAS(1),
  PRODUCCION(2);
  
  private final int value;
  
  TipoAlmacen(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoAlmacen getEnum(int value) {
    for (TipoAlmacen ta: values()) {
      if (ta.getValue() == value) {
        return ta;
      }
    }
    return null;
  }
  
}
