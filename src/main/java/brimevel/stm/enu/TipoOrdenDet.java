/*
 * Four detail-ordering options with codes 0 to 3 in declaration order.
 */
package brimevel.stm.enu;

public enum TipoOrdenDet {
  
  NINGUNO(0),
  ROWSORTER(1),
  CODIGO(2),
  DESCRIPCION(3);
  
  private final int value;
  
  TipoOrdenDet(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Linear lookup of the constant by code; null for anything outside 0 to 3.
   */
  public static TipoOrdenDet getEnum(int value) {
    for (TipoOrdenDet tod: values()) {
      if (tod.getValue() == value) {
        return tod;
      }
    }
    return null;
  }
  
}
