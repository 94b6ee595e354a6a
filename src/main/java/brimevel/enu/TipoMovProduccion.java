/*
 * Two production movement kinds, plain constants without a numeric code.
 */
package brimevel.enu;

public enum TipoMovProduccion {
  
  PRODUCTO_DIVISIBLE,
  PRODUCTO_FINAL
}
