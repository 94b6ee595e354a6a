/*
 * Three named process kinds, with no values or behavior beyond the constants.
 */
package brimevel.enu;

public enum TipoProceso {
  
  EXISTENCIAS,
  COSTOS,
  CERTIFICACION
}
