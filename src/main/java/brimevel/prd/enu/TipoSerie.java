/*
 * Three serial-number modes with stored codes 0 to 2; getEnum scans values() and returns null for
 * any other code.
 */
package brimevel.prd.enu;

public enum TipoSerie {
  
  NINGUNO(0),
  POR_LISTADO(1),
  POR_DETALLE(2);
  
  private final int value;
  
  TipoSerie(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoSerie getEnum(int value) {
    for (TipoSerie ts: values()) {
      if (ts.getValue() == value) {
        return ts;
      }
    }
    return null;
  }
  
}
