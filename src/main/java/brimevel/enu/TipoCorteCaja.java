/*
 * Plain constants with no stored code, known only by name and position.
 */
package brimevel.enu;

public enum TipoCorteCaja {
  
  EGRESAR,
  TRASLADAR_A_CAJA,
  TRASLADAR_A_CUENTA
}
