/*
 * Four theme constants with no attached values or behavior.
 */
package brimevel.enu;

public enum TipoTema {
  
  NINGUNO,
  PREDETERMINADO,
  BROWN,
  GREEN
}
