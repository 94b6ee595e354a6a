package nescer.table.mod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Query;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

import nescer.system.DataBaseManager;
import nescer.system.JpaController;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;
import nescer.table.enu.DataState;

/**
 * Replacement of the outside nescer.table library: a table model over the rows of one entity
 * class, read and written through the DataBaseManager and its JpaControllers.
 *
 * <p>Each row is a {@link StructTable} in {@code dataList}: the object, its {@link DataState} and
 * an optional filter id. Built from an entity class, the columns are the fields annotated with
 * {@link DisplayName} (superclass fields first): {@code columnNames} holds the field names and
 * {@code columnTitles} the display names. A field that also carries {@link DisplayEnum} stores an
 * int but shows and takes the enum constant. Subclasses may replace both arrays with their own
 * columns (then they give the cells through getValueAt/setValueAt).
 *
 * <p>An editable model keeps a blank EMPTY row at the end: its first edit makes it NEW and adds
 * a new EMPTY row. setUpdate marks loaded rows as UPDATE. removeRow keeps the ids of removed
 * stored rows in {@code listaEliminar}. saveData validates the changed rows (javax.validation,
 * showing the entities' messages) and calls the overridable Save, which destroys the removed ids,
 * creates the NEW rows and edits the UPDATE rows.
 *
 * <p>Parameter fields (setParameterField) are the values every new row starts with, for example
 * the state HABILITADO; they never restrict what cargarDatos loads.
 *
 * <p>Detail models of master-detail forms load the rows of every master at once and tag each row
 * with the key of its master (the row's filter id); the form shows the rows of the selected
 * master with a row filter on the hidden column 0, "filtro", which a model built with
 * {@code filter} true puts first (subclasses with their own columns add it themselves).
 * setIdFilter names the detail field that links to the master and setIdRoot the master's key
 * field, from which each row's filter id is computed. Putting the selected master object as the
 * parameter field of the link field moves the blank EMPTY row to that master.
 */
public class DynamicTableModel extends AbstractTableModel {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(DynamicTableModel.class.getName());
  private static final String FILTRO = "filtro";
  private static Validator validator;
  private static boolean validatorFailed;

  /** The field names of the columns (or, in subclasses, their own column names). */
  protected String[] columnNames;
  /** The column headers shown by the table. */
  protected String[] columnTitles;
  /** The rows of the table. */
  protected List<StructTable> dataList;
  /** The ids of the stored rows removed from the table, destroyed by Save. */
  protected List<Object> listaEliminar;
  /** True while listaEliminar holds ids still to be destroyed. */
  protected boolean isDelete;
  /** True when the last load returned at least one row. */
  protected boolean isData;
  /** The values new rows start with, by field name. */
  protected Map<String, Object> parameterField;

  private Class<?> dClass;
  private DataBaseManager dataBaseManager;
  private boolean filter;
  private String idRoot;
  private String idFilter;
  private boolean editOnly;
  private boolean readOnly;
  private String idKey;
  private String modelName;
  private final Map<String, Field> fieldMap;

  /** An empty model: subclasses call setVarList to give the entity class. */
  public DynamicTableModel() {
    dataList = new ArrayList<>();
    listaEliminar = new ArrayList<>();
    parameterField = new LinkedHashMap<>();
    fieldMap = new HashMap<>();
    columnNames = new String[0];
    columnTitles = new String[0];
    isDelete = false;
    isData = false;
  }

  /** A model over the rows of dClass, with columns from its annotated fields. */
  public DynamicTableModel(Class<?> dClass, DataBaseManager dbm) {
    this(dClass, false, dbm, false);
  }

  /**
   * A model over the rows of dClass. With editOnly true the rows can only be edited: no row can
   * be added or removed.
   */
  public DynamicTableModel(Class<?> dClass, DataBaseManager dbm, boolean editOnly) {
    this(dClass, false, dbm, editOnly);
  }

  /**
   * A model over the rows of dClass. With filter true it is the detail of a master-detail form,
   * with the "filtro" column (the rows' filter ids) first. With editOnly true no row can be added
   * or removed.
   */
  public DynamicTableModel(Class<?> dClass, boolean filter, DataBaseManager dbm, boolean editOnly) {
    this();
    setVarList(dClass, dbm, filter);
    this.editOnly = editOnly;
  }

  /**
   * Sets the entity class, the database manager (may be null for in-memory models) and the
   * filter flag, and builds the columns from the class's @DisplayName fields, after the "filtro"
   * column when filter is true.
   */
  public void setVarList(Class<?> dClass, DataBaseManager dbm, boolean filter) {
    this.dClass = dClass;
    this.dataBaseManager = dbm;
    this.filter = filter;
    fieldMap.clear();
    List<String> names = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    if (filter) {
      names.add(FILTRO);
      titles.add(FILTRO);
    }
    if (dClass != null) {
      for (Field field : getAllFields(dClass)) {
        fieldMap.putIfAbsent(field.getName().toLowerCase(), field);
        DisplayName display = field.getAnnotation(DisplayName.class);
        if (display != null) {
          names.add(field.getName());
          titles.add(display.displayName());
        }
      }
    }
    columnNames = names.toArray(new String[0]);
    columnTitles = titles.toArray(new String[0]);
    fireTableStructureChanged();
  }

  // ---------------------------------------------------------------- table model

  @Override
  public int getRowCount() {
    return dataList.size();
  }

  @Override
  public int getColumnCount() {
    return columnNames == null ? 0 : columnNames.length;
  }

  @Override
  public String getColumnName(int column) {
    if (columnTitles != null && column >= 0 && column < columnTitles.length) {
      return columnTitles[column];
    }
    if (columnNames != null && column >= 0 && column < columnNames.length) {
      return columnNames[column];
    }
    return super.getColumnName(column);
  }

  /** The name of the entity field shown in the column (the column name in custom models). */
  public String getColumnField(int column) {
    if (columnNames != null && column >= 0 && column < columnNames.length) {
      return columnNames[column];
    }
    return null;
  }

  /**
   * The index of the column whose field name or title equals name, ignoring case, or -1.
   */
  public int getColumnIndex(String name) {
    if (name == null) {
      return -1;
    }
    for (int i = 0; i < getColumnCount(); i++) {
      if (name.equalsIgnoreCase(columnNames[i])) {
        return i;
      }
    }
    for (int i = 0; i < getColumnCount(); i++) {
      if (columnTitles != null && i < columnTitles.length && name.equalsIgnoreCase(columnTitles[i])) {
        return i;
      }
    }
    return -1;
  }

  /** The enum class of a @DisplayEnum column, or null. */
  public Class<?> getColumnEnum(int column) {
    Field field = getColumnFieldInfo(column);
    if (field != null) {
      DisplayEnum denum = field.getAnnotation(DisplayEnum.class);
      if (denum != null) {
        return denum.enumClass();
      }
    }
    return null;
  }

  /** The enum class for @DisplayEnum fields, else the (boxed) type of the field. */
  @Override
  public Class<?> getColumnClass(int column) {
    if (isFilterColumn(column)) {
      return String.class;
    }
    Field field = getColumnFieldInfo(column);
    if (field == null) {
      return Object.class;
    }
    Class<?> enumclass = getColumnEnum(column);
    if (enumclass != null) {
      return enumclass;
    }
    return box(field.getType());
  }

  /** False when read-only; for entity columns, the edit flag of their @DisplayName. */
  @Override
  public boolean isCellEditable(int row, int column) {
    if (readOnly || isFilterColumn(column)) {
      return false;
    }
    Field field = getColumnFieldInfo(column);
    if (field != null) {
      DisplayName display = field.getAnnotation(DisplayName.class);
      return display == null || display.edit();
    }
    return true;
  }

  @Override
  public Object getValueAt(int row, int column) {
    if (isFilterColumn(column)) {
      return dataList.get(row).getIdfiltro();
    }
    Field field = getColumnFieldInfo(column);
    if (field == null) {
      return null;
    }
    return readValue(dataList.get(row).getObject(), field);
  }

  /**
   * Stores the value in the entity field of the column (an enum constant goes in as its int
   * value), marks the row with setUpdate and notifies the table. Unchanged values are ignored.
   * The "filtro" column sets the row's filter id without marking the row.
   */
  @Override
  public void setValueAt(Object value, int row, int column) {
    if (isFilterColumn(column)) {
      dataList.get(row).setIdfiltro(value == null ? null : value.toString());
      return;
    }
    Field field = getColumnFieldInfo(column);
    if (field == null || row < 0 || row >= dataList.size()) {
      return;
    }
    Object object = dataList.get(row).getObject();
    try {
      Object old = readValue(object, field);
      Object newvalue = value;
      if (field.getAnnotation(DisplayEnum.class) == null) {
        newvalue = convert(value, field.getType());
      } else if (value != null && !getColumnEnum(column).isInstance(value)) {
        newvalue = toEnum(getColumnEnum(column), value);
      }
      if (Objects.equals(old, newvalue)) {
        return;
      }
      writeValue(object, field, newvalue);
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "No se pudo asignar " + field.getName(), ex);
      return;
    }
    setUpdate(row);
    fireTableCellUpdated(row, column);
  }

  // ---------------------------------------------------------------- rows

  /**
   * Marks a row as changed: a loaded row becomes UPDATE; the blank EMPTY row becomes NEW (taking
   * the parameter fields it still lacks) and a new EMPTY row is added after it.
   */
  public void setUpdate(int row) {
    if (row < 0 || row >= dataList.size()) {
      return;
    }
    StructTable record = dataList.get(row);
    if (record.getState() == DataState.NONE) {
      record.setState(DataState.UPDATE);
    } else if (record.getState() == DataState.EMPTY) {
      record.setState(DataState.NEW);
      applyParameters(record.getObject(), true);
      Object newobject = newObject();
      if (newobject != null) {
        addRow(newobject, DataState.EMPTY, record.getIdfiltro());
      }
    }
  }

  /** Adds a row at the end. NEW and EMPTY rows take the parameter fields. */
  public void addRow(Object object, DataState state) {
    addRow(object, state, null);
  }

  /**
   * Adds a row at the end with a filter id (the key of its master row; when null and setIdFilter
   * was called, the key of the master the object links to).
   */
  public void addRow(Object object, DataState state, String idfiltro) {
    if (state == DataState.NEW || state == DataState.EMPTY) {
      applyParameters(object, false);
    }
    if (idfiltro == null) {
      idfiltro = getFiltro(object, state);
    }
    dataList.add(new StructTable(object, state, idfiltro));
    int index = dataList.size() - 1;
    fireTableRowsInserted(index, index);
  }

  /**
   * Makes sure the table holds a blank EMPTY row when rows can be added, and returns its index
   * (-1 when the model is read-only or edit-only).
   */
  public int addEmptyRow() {
    for (int i = dataList.size() - 1; i >= 0; i--) {
      if (dataList.get(i).getState() == DataState.EMPTY) {
        return i;
      }
    }
    if (!canAddRows()) {
      return -1;
    }
    Object object = newObject();
    if (object == null) {
      return -1;
    }
    addRow(object, DataState.EMPTY);
    return dataList.size() - 1;
  }

  /**
   * Removes a row. The id of a stored row (state NONE or UPDATE) is kept in listaEliminar for
   * Save. Nothing happens when the model is read-only or edit-only, nor for the EMPTY row.
   */
  public void removeRow(int index) {
    if (readOnly || editOnly || index < 0 || index >= dataList.size()) {
      return;
    }
    StructTable record = dataList.get(index);
    if (record.getState() == DataState.EMPTY) {
      return;
    }
    Object id = null;
    if (record.getState() == DataState.NONE || record.getState() == DataState.UPDATE) {
      id = getId(record.getObject());
    }
    removeRow(index, id);
  }

  /** Removes a row; a non-null id is kept in listaEliminar for Save to destroy. */
  public void removeRow(int index, Object id) {
    if (id != null) {
      listaEliminar.add(id);
      isDelete = true;
    }
    dataList.remove(index);
    fireTableRowsDeleted(index, index);
  }

  /** Empties the table and forgets pending deletions. */
  public void clearData() {
    dataList.clear();
    listaEliminar.clear();
    isDelete = false;
    isData = false;
    fireTableDataChanged();
  }

  /** The objects of the rows, leaving out the blank EMPTY row. */
  public List getDataList() {
    List<Object> list = new ArrayList<>();
    for (StructTable record : dataList) {
      if (record.getState() != DataState.EMPTY) {
        list.add(record.getObject());
      }
    }
    return list;
  }

  /** The object of a row. */
  public Object getObject(int row) {
    return dataList.get(row).getObject();
  }

  /** The state of a row. */
  public DataState getState(int row) {
    return dataList.get(row).getState();
  }

  /** The wrapper of a row. */
  public StructTable getRow(int row) {
    return dataList.get(row);
  }

  /** The value of a field (by name, case ignored) of a row's object, or null. */
  public Object getFieldValue(int row, String fieldname) {
    Object object = dataList.get(row).getObject();
    if (object == null || fieldname == null) {
      return null;
    }
    Field field = findField(object.getClass(), fieldname);
    if (field == null) {
      return null;
    }
    return readValue(object, field);
  }

  /** True when there are rows to create, edit or destroy. */
  public boolean isModified() {
    if (isDelete && !listaEliminar.isEmpty()) {
      return true;
    }
    for (StructTable record : dataList) {
      if (record.getState() == DataState.NEW || record.getState() == DataState.UPDATE) {
        return true;
      }
    }
    return false;
  }

  /** True when the last load returned at least one row. */
  public boolean isData() {
    return isData;
  }

  // ---------------------------------------------------------------- master-detail hooks

  /**
   * Hook of detail models that load the rows of one master object at a time, tagging them with
   * filter. The base model has nothing to add.
   */
  public void addData(Object object, String filter) {
  }

  /**
   * Hook of detail models: a new object for the master root based on the given row. The base
   * model returns a new instance of its class taking the parameter fields and linked to root
   * through the setIdFilter field.
   */
  public Object getNewObject(Object root, int row) {
    Object object = newObject();
    if (object != null) {
      applyParameters(object, false);
      if (idFilter != null) {
        setRawField(object, idFilter, root, false);
      }
    }
    return object;
  }

  /**
   * Hook of detail models: removes the first row with this filter id whose object equals object.
   */
  public void removeObject(String filter, Object object) {
    for (int index = 0; index < dataList.size(); index++) {
      StructTable record = dataList.get(index);
      if (Objects.equals(filter, record.getIdfiltro()) && Objects.equals(object, record.getObject())) {
        removeRow(index);
        return;
      }
    }
  }

  // ---------------------------------------------------------------- parameters

  /**
   * Sets the value new rows start with for a field (an enum field takes the constant's int
   * value). The blank EMPTY rows take it at once; for the setIdFilter field (the master object)
   * they also take the master's key as filter id.
   */
  public void setParameterField(String field, Object value) {
    parameterField.put(field, value);
    boolean link = field != null && field.equalsIgnoreCase(idFilter);
    for (int i = 0; i < dataList.size(); i++) {
      StructTable record = dataList.get(i);
      if (record.getState() == DataState.EMPTY) {
        setRawField(record.getObject(), field, value, false);
        if (link) {
          record.setIdfiltro(getFilter(value));
          fireTableRowsUpdated(i, i);
        }
      }
    }
  }

  /** The value set with setParameterField, or null. */
  public Object getParameterField(String field) {
    return parameterField.get(field);
  }

  /** Forgets the parameter fields. */
  public void clearParameterField() {
    parameterField.clear();
  }

  // ---------------------------------------------------------------- loading

  /** Loads every row of the entity class, ordered by id. */
  public void cargarDatos() {
    if (dClass == null || dataBaseManager == null || dClass.getAnnotation(Entity.class) == null) {
      clearData();
      return;
    }
    EntityManager em = dataBaseManager.getEntityManagerFactory().createEntityManager();
    try {
      StringBuilder jpql = new StringBuilder("SELECT e FROM ").append(getEntityName()).append(" e");
      Field idfield = getIdField();
      if (idfield != null && idfield.getAnnotation(Id.class) != null) {
        jpql.append(" ORDER BY e.").append(idfield.getName());
      }
      Query qr = em.createQuery(jpql.toString(), dClass);
      cargarDatos(qr.getResultList());
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, null, ex);
    } finally {
      em.close();
    }
  }

  /**
   * Replaces the rows with the objects of the list (state NONE) and, when rows can be added,
   * a blank EMPTY row at the end.
   */
  public void cargarDatos(List<?> list) {
    dataList.clear();
    listaEliminar.clear();
    isDelete = false;
    if (list != null) {
      for (Object object : list) {
        dataList.add(new StructTable(object, DataState.NONE, getFiltro(object, DataState.NONE)));
      }
    }
    isData = !dataList.isEmpty();
    if (canAddRows()) {
      Object object = newObject();
      if (object != null) {
        applyParameters(object, false);
        dataList.add(new StructTable(object, DataState.EMPTY, getFiltro(object, DataState.EMPTY)));
      }
    }
    fireTableDataChanged();
  }

  /** A command key of the list form that shows the model; a model that acts on one overrides this. */
  public void Evento(String key) {
  }

  // ---------------------------------------------------------------- saving

  /**
   * Validates the changed rows and saves them with Save (which does nothing in a read-only
   * model unless a subclass says otherwise). Returns false, after telling the user, when
   * validation fails or the database refuses a change.
   */
  public boolean saveData() {
    if (!DataValidate()) {
      return false;
    }
    try {
      Save();
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, null, ex);
      JOptionPane.showMessageDialog(null, "No se pudieron guardar los datos.\n" + getMessage(ex),
          "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    for (StructTable record : dataList) {
      if (record.getState() == DataState.NEW || record.getState() == DataState.UPDATE) {
        record.setState(DataState.NONE);
      }
    }
    listaEliminar.clear();
    isDelete = false;
    fireTableDataChanged();
    return true;
  }

  /**
   * Writes the changes through the entity's JpaController: destroys the removed ids, then
   * creates the NEW rows (giving a null, not generated id the next id of the DataBaseManager)
   * and edits the UPDATE rows. Each row written goes back to NONE.
   */
  public void Save() {
    if (readOnly) {
      return;
    }
    JpaController jpa = dataBaseManager.getJpaController(dClass);
    if (jpa == null) {
      throw new IllegalStateException("No hay controlador para " + getEntityName());
    }
    if (isDelete) {
      while (!listaEliminar.isEmpty()) {
        jpa.destroy(listaEliminar.get(0));
        listaEliminar.remove(0);
      }
      isDelete = false;
    }
    for (StructTable record : dataList) {
      if (record.getState() == DataState.NEW) {
        assignId(record.getObject());
        jpa.create(record.getObject());
        record.setState(DataState.NONE);
      } else if (record.getState() == DataState.UPDATE) {
        jpa.edit(record.getObject());
        record.setState(DataState.NONE);
      }
    }
  }

  /** Destroys the removed ids right away through the entity's JpaController. */
  public void DeleteData() {
    if (!listaEliminar.isEmpty() && dataBaseManager != null) {
      JpaController jpa = dataBaseManager.getJpaController(dClass);
      while (jpa != null && !listaEliminar.isEmpty()) {
        jpa.destroy(listaEliminar.get(0));
        listaEliminar.remove(0);
      }
    }
    isDelete = false;
  }

  /**
   * Checks the NEW and UPDATE rows against their javax.validation constraints. When some fail,
   * shows their messages to the user and returns false.
   */
  public boolean DataValidate() {
    Validator val = getValidator();
    if (val == null) {
      return true;
    }
    StringBuilder message = new StringBuilder();
    int count = 0;
    for (int i = 0; i < dataList.size(); i++) {
      StructTable record = dataList.get(i);
      if (record.getState() != DataState.NEW && record.getState() != DataState.UPDATE) {
        continue;
      }
      Set<ConstraintViolation<Object>> violations = val.validate(record.getObject());
      if (count < 20) {
        message.append(getMessage("Fila " + (i + 1) + ": ", violations));
      }
      count += violations.size();
    }
    if (count > 0) {
      if (count > 20) {
        message.append("... (").append(count - 20).append(" más)");
      }
      JOptionPane.showMessageDialog(null, message.toString(), "Validación", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  // ---------------------------------------------------------------- settings

  public DataBaseManager getDataBaseManager() {
    return dataBaseManager;
  }

  /** The entity class of the rows. */
  public Class<?> getDataClass() {
    return dClass;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /** Read-only models refuse every edit; turning it on drops the blank EMPTY rows. */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    if (readOnly) {
      for (int i = dataList.size() - 1; i >= 0; i--) {
        if (dataList.get(i).getState() == DataState.EMPTY) {
          dataList.remove(i);
          fireTableRowsDeleted(i, i);
        }
      }
    }
  }

  /** True when rows can only be edited, not added nor removed. */
  public boolean isEditOnly() {
    return editOnly;
  }

  public void setEditOnly(boolean editOnly) {
    this.editOnly = editOnly;
  }

  /** True for a detail model with the "filtro" column. */
  public boolean isFilter() {
    return filter;
  }

  /** The key field of the master (root) objects, whose value is the rows' filter id. */
  public void setIdRoot(String idRoot) {
    this.idRoot = idRoot;
  }

  public String getIdRoot() {
    return idRoot;
  }

  /** The field of the rows' objects that links them to their master. */
  public void setIdFilter(String idFilter) {
    this.idFilter = idFilter;
  }

  public String getIdFilter() {
    return idFilter;
  }

  /**
   * The filter id of a master object: the value of its setIdRoot field (else of its @Id field),
   * or the value itself when it is already a key (number, text); null for null.
   */
  public String getFilter(Object root) {
    if (root == null) {
      return null;
    }
    if (root instanceof Number || root instanceof CharSequence || root instanceof Boolean
        || root instanceof Enum || root instanceof Character) {
      return root.toString();
    }
    Field field = idRoot == null ? null : findField(root.getClass(), idRoot);
    if (field == null) {
      for (Field f : getAllFields(root.getClass())) {
        if (f.getAnnotation(Id.class) != null || f.getAnnotation(EmbeddedId.class) != null) {
          field = f;
          break;
        }
      }
    }
    if (field == null) {
      return root.toString();
    }
    try {
      field.setAccessible(true);
      Object key = field.get(root);
      return key == null ? null : key.toString();
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.FINE, null, ex);
      return null;
    }
  }

  /** The field holding the id removeRow keeps for deletion (by default the @Id field). */
  public void setIdKey(String idKey) {
    this.idKey = idKey;
  }

  public String getIdKey() {
    Field field = getIdField();
    return field == null ? idKey : field.getName();
  }

  /** The id of a row's object (the idKey field), or null. */
  public Object getId(int row) {
    return getId(dataList.get(row).getObject());
  }

  /** The name under which forms keep this model's column settings. */
  public String getModelName() {
    if (modelName != null) {
      return modelName;
    }
    return dClass != null ? dClass.getSimpleName() : getClass().getSimpleName();
  }

  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  // ---------------------------------------------------------------- internals

  private boolean canAddRows() {
    return !readOnly && !editOnly && dClass != null;
  }

  private boolean isFilterColumn(int column) {
    return filter && column == 0 && columnNames != null && columnNames.length > 0
        && FILTRO.equals(columnNames[0]);
  }

  /**
   * The filter id of a row's object: the key of the master its setIdFilter field links to; for a
   * blank row without link, the key of the master set as parameter field. Null without idFilter.
   */
  private String getFiltro(Object object, DataState state) {
    if (idFilter == null || object == null) {
      return null;
    }
    Field field = findField(object.getClass(), idFilter);
    Object master = null;
    if (field != null) {
      try {
        field.setAccessible(true);
        master = field.get(object);
      } catch (ReflectiveOperationException | RuntimeException ex) {
        LOG.log(Level.FINE, null, ex);
      }
    }
    if (master == null && state == DataState.EMPTY) {
      for (Map.Entry<String, Object> e : parameterField.entrySet()) {
        if (e.getKey().equalsIgnoreCase(idFilter)) {
          master = e.getValue();
        }
      }
    }
    return getFilter(master);
  }

  /** A new instance of the entity class, or null when it has no usable constructor. */
  private Object newObject() {
    if (dClass == null || dClass.isInterface() || Modifier.isAbstract(dClass.getModifiers())) {
      return null;
    }
    try {
      Constructor<?> constructor = dClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.FINE, "Sin constructor vacío: " + dClass.getName(), ex);
      return null;
    }
  }

  private void applyParameters(Object object, boolean onlyNull) {
    if (object == null) {
      return;
    }
    for (Map.Entry<String, Object> e : parameterField.entrySet()) {
      setRawField(object, e.getKey(), e.getValue(), onlyNull);
    }
  }

  /** Stores a raw value (ints for enum fields) straight in a field of the object. */
  private void setRawField(Object object, String fieldname, Object value, boolean onlyNull) {
    if (object == null || fieldname == null) {
      return;
    }
    Field field = findField(object.getClass(), fieldname);
    if (field == null) {
      return;
    }
    try {
      field.setAccessible(true);
      if (onlyNull && field.get(object) != null && !field.getType().isPrimitive()) {
        return;
      }
      Object raw = rawValue(value, field.getType());
      if (raw == null && field.getType().isPrimitive()) {
        return;
      }
      if (raw == null || box(field.getType()).isInstance(raw)) {
        field.set(object, raw);
      }
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.FINE, "No se pudo asignar " + fieldname, ex);
    }
  }

  private Field getColumnFieldInfo(int column) {
    String name = getColumnField(column);
    if (name == null) {
      return null;
    }
    Field field = fieldMap.get(name.toLowerCase());
    if (field == null || !field.getName().equals(name) || field.getAnnotation(DisplayName.class) == null) {
      return null;
    }
    return field;
  }

  private Field getIdField() {
    if (dClass == null) {
      return null;
    }
    if (idKey != null) {
      Field field = findField(dClass, idKey);
      if (field != null) {
        return field;
      }
    }
    for (Field field : getAllFields(dClass)) {
      if (field.getAnnotation(Id.class) != null || field.getAnnotation(EmbeddedId.class) != null) {
        return field;
      }
    }
    return null;
  }

  private Object getId(Object object) {
    if (object == null) {
      return null;
    }
    Field field = null;
    if (idKey != null) {
      field = findField(object.getClass(), idKey);
    }
    if (field == null) {
      field = getIdField();
    }
    if (field == null || !field.getDeclaringClass().isInstance(object)) {
      return null;
    }
    try {
      field.setAccessible(true);
      return field.get(object);
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.FINE, null, ex);
      return null;
    }
  }

  /** Gives a NEW object without id the next id of the DataBaseManager, unless it is generated. */
  private void assignId(Object object) {
    Field field = null;
    for (Field f : getAllFields(object.getClass())) {
      if (f.getAnnotation(Id.class) != null) {
        field = f;
        break;
      }
    }
    if (field == null || field.getAnnotation(GeneratedValue.class) != null) {
      return;
    }
    Class<?> type = box(field.getType());
    if (type != Integer.class && type != Long.class) {
      return;
    }
    try {
      field.setAccessible(true);
      if (field.get(object) != null) {
        return;
      }
      Integer id = dataBaseManager.getIdClass(dClass);
      if (id != null) {
        field.set(object, type == Long.class ? (Object) Long.valueOf(id) : (Object) id);
      }
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.FINE, null, ex);
    }
  }

  private String getEntityName() {
    Entity entity = dClass.getAnnotation(Entity.class);
    if (entity != null && !entity.name().isEmpty()) {
      return entity.name();
    }
    return dClass.getSimpleName();
  }

  /**
   * The value of a field: an enum constant for @DisplayEnum fields, else the field's value (read
   * through its getter when the getter has the field's type).
   */
  private static Object readValue(Object object, Field field) {
    if (object == null) {
      return null;
    }
    DisplayEnum denum = field.getAnnotation(DisplayEnum.class);
    try {
      Method getter = findGetter(object.getClass(), field.getName());
      if (denum != null) {
        if (getter != null && getter.getReturnType() == denum.enumClass()) {
          return getter.invoke(object);
        }
        field.setAccessible(true);
        return toEnum(denum.enumClass(), field.get(object));
      }
      if (getter != null && box(getter.getReturnType()) == box(field.getType())) {
        return getter.invoke(object);
      }
      field.setAccessible(true);
      return field.get(object);
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.FINE, "No se pudo leer " + field.getName(), ex);
      return null;
    }
  }

  /**
   * Stores a value in a field, through the setter when it takes the value's type, else straight
   * in the field (enum constants as their int value).
   */
  private static void writeValue(Object object, Field field, Object value)
      throws ReflectiveOperationException {
    DisplayEnum denum = field.getAnnotation(DisplayEnum.class);
    Method setter = findSetter(object.getClass(), field.getName());
    if (denum != null) {
      if (setter != null && setter.getParameterTypes()[0] == denum.enumClass()) {
        try {
          setter.invoke(object, value);
          return;
        } catch (ReflectiveOperationException | RuntimeException ex) {
          if (value != null) {
            throw ex;
          }
        }
      }
      field.setAccessible(true);
      Object raw = rawValue(value, field.getType());
      if (raw == null && field.getType().isPrimitive()) {
        return;
      }
      field.set(object, raw);
      return;
    }
    if (value == null && field.getType().isPrimitive()) {
      return;
    }
    if (setter != null && box(setter.getParameterTypes()[0]) == box(field.getType())) {
      setter.invoke(object, value);
      return;
    }
    field.setAccessible(true);
    field.set(object, value);
  }

  private static Method findGetter(Class<?> c, String fieldname) {
    for (Method m : c.getMethods()) {
      if (m.getParameterCount() == 0 && m.getReturnType() != void.class
          && (m.getName().equalsIgnoreCase("get" + fieldname) || m.getName().equalsIgnoreCase("is" + fieldname))) {
        return m;
      }
    }
    return null;
  }

  private static Method findSetter(Class<?> c, String fieldname) {
    for (Method m : c.getMethods()) {
      if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + fieldname)) {
        return m;
      }
    }
    return null;
  }

  /** The fields of a class and its superclasses, superclass fields first. */
  private static List<Field> getAllFields(Class<?> c) {
    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
      chain.add(0, k);
    }
    List<Field> fields = new ArrayList<>();
    for (Class<?> k : chain) {
      for (Field f : k.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
          fields.add(f);
        }
      }
    }
    return fields;
  }

  /** The field of that name in the class or its superclasses (exact name first, then any case). */
  private static Field findField(Class<?> c, String name) {
    Field found = null;
    for (Field f : getAllFields(c)) {
      if (f.getName().equals(name)) {
        return f;
      }
      if (found == null && f.getName().equalsIgnoreCase(name)) {
        found = f;
      }
    }
    return found;
  }

  /** The constant of enumClass for a stored value (its getValue(), else its ordinal). */
  private static Object toEnum(Class<?> enumClass, Object value) {
    if (value == null || enumClass == null) {
      return null;
    }
    if (enumClass.isInstance(value)) {
      return value;
    }
    Object[] constants = enumClass.getEnumConstants();
    if (constants == null) {
      return null;
    }
    if (value instanceof Number) {
      long number = ((Number) value).longValue();
      for (Object constant : constants) {
        Object v = enumValue(constant);
        if (v instanceof Number && ((Number) v).longValue() == number) {
          return constant;
        }
      }
      return null;
    }
    String text = value.toString();
    for (Object constant : constants) {
      if (((Enum<?>) constant).name().equalsIgnoreCase(text) || constant.toString().equalsIgnoreCase(text)) {
        return constant;
      }
    }
    return null;
  }

  /** The stored value of an enum constant: its getValue() when it has one, else its ordinal. */
  private static Object enumValue(Object constant) {
    try {
      Method m = constant.getClass().getMethod("getValue");
      m.setAccessible(true);
      return m.invoke(constant);
    } catch (ReflectiveOperationException | RuntimeException ex) {
      return ((Enum<?>) constant).ordinal();
    }
  }

  /** A value as stored in a field of that type: enum constants become their value. */
  private static Object rawValue(Object value, Class<?> type) {
    if (value instanceof Enum && !type.isInstance(value)) {
      Object v = type == String.class ? ((Enum<?>) value).name() : enumValue(value);
      return convert(v, type);
    }
    return convert(value, type);
  }

  /** Converts a value (for example the text of an editor) to the given type when it can. */
  private static Object convert(Object value, Class<?> type) {
    Class<?> target = box(type);
    // An emptied text is no value, whatever the type: a blank required cell stays null.
    if (value instanceof String && ((String) value).trim().isEmpty()) {
      return null;
    }
    if (value == null || target.isInstance(value)) {
      return value;
    }
    if (value instanceof Number) {
      Number n = (Number) value;
      if (target == Integer.class) {
        return n.intValue();
      } else if (target == Long.class) {
        return n.longValue();
      } else if (target == Double.class) {
        return n.doubleValue();
      } else if (target == Float.class) {
        return n.floatValue();
      } else if (target == Short.class) {
        return n.shortValue();
      } else if (target == Byte.class) {
        return n.byteValue();
      } else if (target == BigDecimal.class) {
        return new BigDecimal(n.toString());
      } else if (target == BigInteger.class) {
        return new BigDecimal(n.toString()).toBigInteger();
      } else if (target == String.class) {
        return n.toString();
      }
      return value;
    }
    if (target == String.class) {
      return value.toString();
    }
    if (value instanceof String) {
      String text = ((String) value).trim();
      if (target == Integer.class) {
        return Integer.valueOf(text);
      } else if (target == Long.class) {
        return Long.valueOf(text);
      } else if (target == Double.class) {
        return Double.valueOf(text);
      } else if (target == Float.class) {
        return Float.valueOf(text);
      } else if (target == Short.class) {
        return Short.valueOf(text);
      } else if (target == Byte.class) {
        return Byte.valueOf(text);
      } else if (target == BigDecimal.class) {
        return new BigDecimal(text);
      } else if (target == BigInteger.class) {
        return new BigInteger(text);
      } else if (target == Boolean.class) {
        return Boolean.valueOf(text);
      } else if (target == Character.class) {
        return text.charAt(0);
      }
    }
    return value;
  }

  private static Class<?> box(Class<?> type) {
    if (!type.isPrimitive()) {
      return type;
    }
    if (type == int.class) {
      return Integer.class;
    } else if (type == long.class) {
      return Long.class;
    } else if (type == double.class) {
      return Double.class;
    } else if (type == boolean.class) {
      return Boolean.class;
    } else if (type == float.class) {
      return Float.class;
    } else if (type == short.class) {
      return Short.class;
    } else if (type == byte.class) {
      return Byte.class;
    } else if (type == char.class) {
      return Character.class;
    }
    return type;
  }

  /**
   * The text of an error for the user: the messages of the entities' constraints when a
   * validation refused the change, else the message of the root cause.
   */
  public static String getMessage(Throwable ex) {
    Throwable cause = ex;
    while (!(cause instanceof ConstraintViolationException) && cause.getCause() != null
        && cause.getCause() != cause) {
      cause = cause.getCause();
    }
    if (cause instanceof ConstraintViolationException) {
      return getMessage("", ((ConstraintViolationException) cause).getConstraintViolations());
    }
    return cause.getMessage() != null ? cause.getMessage() : cause.toString();
  }

  /** The messages of the constraint violations, one a line, each after the prefix. */
  private static String getMessage(String prefix, Set<? extends ConstraintViolation<?>> violations) {
    StringBuilder message = new StringBuilder();
    for (ConstraintViolation<?> cv : violations) {
      message.append(prefix).append(cv.getMessage()).append("\n");
    }
    return message.toString();
  }

  private static synchronized Validator getValidator() {
    if (validator == null && !validatorFailed) {
      try {
        validator = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator())
            .buildValidatorFactory().getValidator();
      } catch (RuntimeException | LinkageError ex) {
        try {
          validator = Validation.buildDefaultValidatorFactory().getValidator();
        } catch (RuntimeException | LinkageError ex2) {
          LOG.log(Level.WARNING, "Validación no disponible", ex2);
          validatorFailed = true;
        }
      }
    }
    return validator;
  }
}
