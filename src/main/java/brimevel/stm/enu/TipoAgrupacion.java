/*
 * Three grouping options with integer codes 0 to 2, matching their declaration order.
 */
package brimevel.stm.enu;

public enum TipoAgrupacion {
  
  NINGUNO(0),
  TODA_OPERACION(1),
  SOLO_OPERACIONES(2);
  
  private final int value;
  
  TipoAgrupacion(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Linear search of values(); a code outside 0 to 2 gives null, not an exception.
   */
  public static TipoAgrupacion getEnum(int value) {
    for (TipoAgrupacion ta: values()) {
      if (ta.getValue() == value) {
        return ta;
      }
    }
    return null;
  }
  
}
