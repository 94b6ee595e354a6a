/*
 * Document states coded 1, 2 and 0. ANULADO is declared last, so codes differ from ordinals, and
 * getEnum returns null for an unknown code.
 */
package brimevel.enu;

public enum TipoEstadoDoc {
  
  EN_COBRO(1),
  COBRADO(2),
  ANULADO(0);
  
  private final int value;
  
  TipoEstadoDoc(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoEstadoDoc getEnum(int value) {
    for (TipoEstadoDoc tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
