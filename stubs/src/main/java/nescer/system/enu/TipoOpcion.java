// Replacement of the outside nescer.system library.
package nescer.system.enu;

/**
 * Maps code 1 to SI and 0 to NO; getEnum returns null for any other code.
 */
public enum TipoOpcion {
  
  SI(1),
  NO(0);
  
  private final int value;
  
  TipoOpcion(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoOpcion getEnum(int value) {
    for (TipoOpcion tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
