/*
 * Return kinds coded 1 to 4, each carrying a display label.
 */
package brimevel.enu;

public enum TipoDevolucion {
  
  DEVOLUCION_EFECTIVO(1, "Devolución en Efectivo"),
  DEVOLUCION(2, "Devolución"),
  DESCUENTO(3, "Descuento"),
  NOTA_INTERNA(4, "Nota Interna");
  
  private final int value;
  private final String label;
  
  TipoDevolucion(int value, String label) {
    this.value = value;
    this.label = label;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Linear scan over values(), so a code such as 5 returns null.
   */
  public static TipoDevolucion getEnum(int value) {
    for (TipoDevolucion tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
  /**
   * Shows the label, so DEVOLUCION_EFECTIVO displays as "Devolución en Efectivo".
   */
  @Override
  public String toString() {
    return this.label;
  }
  
}
