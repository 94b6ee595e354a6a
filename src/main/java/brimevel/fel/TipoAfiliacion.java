/*
 * Six affiliation codes; the name GEN is written as an issuer's default AfiliacionIVA.
 */
package brimevel.fel;

public enum TipoAfiliacion {
  
  GEN,
  EXE,
  PEQ,
  PEE,
  AGR,
  AGE
}
