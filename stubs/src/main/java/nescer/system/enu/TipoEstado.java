// Replacement of the outside nescer.system library.
package nescer.system.enu;

/**
 * Maps codes 1 and 0 to constants; getEnum returns null for any other code.
 */
public enum TipoEstado {
  
  HABILITADO(1),
  DESHABILITADO(0);
  
  private final int value;
  
  TipoEstado(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoEstado getEnum(int value) {
    for (TipoEstado tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
