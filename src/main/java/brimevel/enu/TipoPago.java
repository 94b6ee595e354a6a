package brimevel.enu;

/**
 * Four payment kinds as plain constants without a numeric code.
 */
public enum TipoPago {
  
  INGRESO,
  EGRESO,
  CUENTAC,
  CUENTAP
}
