package brimevel.enu;

/**
 * Countries named by two-letter ISO 3166 codes, with no numeric value.
 */
public enum TipoPais {
  
  GT,
  SV,
  HN,
  NI,
  CR,
  PA,
  BZ,
  MX
}
