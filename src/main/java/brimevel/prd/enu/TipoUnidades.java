/*
 * Three unit modes with stored integer codes 0 to 2; getEnum scans values() and returns null for
 * any code outside them.
 */
package brimevel.prd.enu;

public enum TipoUnidades {
  
  NINGUNA(0),
  POR_PRODUCTO(1),
  POR_PRECIO(2);
  
  private final int value;
  
  TipoUnidades(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoUnidades getEnum(int value) {
    for (TipoUnidades tu: values()) {
      if (tu.getValue() == value) {
        return tu;
      }
    }
    return null;
  }
  
}
