/*
 * Four user levels with codes 0 to 3 in declaration order.
 */
package brimevel.stm.enu;

public enum TipoUsuario {
  
  ADMINISTRADOR(0),
  SUPERVISOR(1),
  ESTANDAR(2),
  LIMITADO(3);
  
  private final int value;
  
  TipoUsuario(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  /**
   * Finds the level by comparing codes; an unknown code such as 4 returns null.
   */
  public static TipoUsuario getEnum(int value) {
    for (TipoUsuario tu: values()) {
      if (tu.getValue() == value) {
        return tu;
      }
    }
    return null;
  }
  
}
