/*
 * Operation states as integer codes, with ANULADO at 0; getEnum maps a code back to its state by a
 * linear scan.
 */
package brimevel.alm.enu;

public enum TipoEstadoOpe {
  
  ANULADO(0),
  OPERADO(1),
  PENDIENTE(2),
  EN_PROCESO(3),
  EN_SOLICITUD(4);
  
  private final int value;
  
  TipoEstadoOpe(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
  
  public static TipoEstadoOpe getEnum(int value) {
    for (TipoEstadoOpe teo: values()) {
      if (teo.getValue() == value) {
        return teo;
      }
    }
    // Codes outside 0 to 4 end here.
    return null;
  }
  
}
