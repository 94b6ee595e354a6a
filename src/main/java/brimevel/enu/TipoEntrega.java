/*
 * Two delivery phases as plain constants with no numeric code.
 */
package brimevel.enu;

public enum TipoEntrega {
  
  DESPACHO,
  LIQUIDACION
}
