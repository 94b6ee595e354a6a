/*
 * Currencies named by three-letter ISO 4217 codes, with no numeric value.
 */
package brimevel.enu;

public enum TipoMoneda {
  
  GTQ,
  USD,
  EUR,
  MXN,
  HNL,
  NIO,
  CRC,
  PAB,
  BZD
}
