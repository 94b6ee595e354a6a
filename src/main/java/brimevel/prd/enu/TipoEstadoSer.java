/*
 * Serial-unit states with their stored integer codes 1 and 2; getEnum scans values() and returns
 * null for any other code.
 */
package brimevel.prd.enu;

public enum TipoEstadoSer {
  
  EN_ALMACEN(1),
  FUERA_ALMACEN(2);
  
  private final int value;
  
  TipoEstadoSer(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoEstadoSer getEnum(int value) {
    for (TipoEstadoSer tes: values()) {
      if (tes.getValue() == value) {
        return tes;
      }
    }
    return null;
  }
  
}
