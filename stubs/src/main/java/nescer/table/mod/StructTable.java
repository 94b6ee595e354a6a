package nescer.table.mod;

import nescer.table.enu.DataState;

/**
 * Replacement of the outside nescer.table library: one row of a DynamicTableModel, that is the
 * row's object, its DataState and an optional filter id (the key of the master row a detail row
 * belongs to, shown by detail models in their "filtro" column).
 */
public class StructTable {

  private Object object;
  private DataState state;
  private String idfiltro;

  public StructTable(Object object, DataState state) {
    this(object, state, null);
  }

  public StructTable(Object object, DataState state, String idfiltro) {
    this.object = object;
    this.state = state;
    this.idfiltro = idfiltro;
  }

  public Object getObject() {
    return object;
  }

  public void setObject(Object object) {
    this.object = object;
  }

  public DataState getState() {
    return state;
  }

  public void setState(DataState state) {
    this.state = state;
  }

  public String getIdfiltro() {
    return idfiltro;
  }

  public void setIdfiltro(String idfiltro) {
    this.idfiltro = idfiltro;
  }
}
