package nescer.system.utl;

/**
 * Replacement of the outside nescer.system library: the stand-in for the decoder of the licence
 * file lic.nsr (DBM.setEntityManager reads the driver and the database URL from it).
 *
 * <p>This stand-in decodes nothing, on purpose: getValor always gives an empty string, whatever
 * the line and whatever key was set. So no licence file, setting or stand-in gets past the
 * licence check: without the maker's own library the program gets no driver or URL from lic.nsr
 * and cannot open its database through it.
 */
public final class GenCod {

  private GenCod() {
  }

  /** Takes the key of the licence file; the stand-in keeps nothing. */
  public static void setKeyGen(String key) {
    // Nothing to keep: the stand-in decodes nothing.
  }

  /** Always "" (never null, so the caller's string handling still runs): nothing is decoded. */
  public static String getValor(String line) {
    return "";
  }
}
