package nescer.table.enu;

/**
 * Replacement of the outside nescer.table library: the state of a row of a DynamicTableModel,
 * which tells the model's Save what to write for it.
 */
public enum DataState {

  /** Loaded from the database and unchanged: Save leaves it alone. */
  NONE,

  /** Added by the user (or by code) and not stored yet: Save creates it. */
  NEW,

  /** Loaded from the database and changed since: Save edits it. */
  UPDATE,

  /**
   * The blank row kept at the end of an editable table for entering a new record. It becomes NEW
   * on its first edit (and a fresh EMPTY row is added); Save ignores it.
   */
  EMPTY
}
