/*
 * Client status codes with their stored integers; getEnum scans values() for a matching code and
 * returns null when none matches.
 */
package brimevel.cli.enu;

public enum TipoEstadoC {
  
  HABILITADO(1),
  DESHABILITADO(0),
  BLOQUEADO(2),
  SINCRO(3);
  
  private final int value;
  
  TipoEstadoC(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoEstadoC getEnum(int value) {
    for (TipoEstadoC tp: values()) {
      if (tp.getValue() == value) {
        return tp;
      }
    }
    return null;
  }
  
}
