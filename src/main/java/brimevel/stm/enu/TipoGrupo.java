/*
 * Four group kinds with codes 0 to 3 in declaration order.
 */
package brimevel.stm.enu;

public enum TipoGrupo {
  
  SISTEMA(0),
  CLIENTES(1),
  VENTAS(2),
  COMPRAS(3);
  
  private final int value;
  
  TipoGrupo(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Linear scan of values(); an unmatched code such as 4 gives null.
   */
  public static TipoGrupo getEnum(int value) {
    for (TipoGrupo tg: values()) {
      if (tg.getValue() == value) {
        return tg;
      }
    }
    return null;
  }
  
}
