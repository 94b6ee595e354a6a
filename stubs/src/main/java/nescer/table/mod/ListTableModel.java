package nescer.table.mod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.swing.table.AbstractTableModel;

import nescer.system.DataBaseManager;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

/**
 * Replacement of the outside nescer.table library: a table model over a plain list of objects,
 * {@code dataList}, one object per row (no row states, nothing is saved from here).
 * <p>
 * Built from an entity class (or after setVarList), the columns are the class's fields annotated
 * with {@link DisplayName}, superclass fields first: {@code columnNames} holds the field names and
 * {@code columnTitles} the titles shown; cells are read from those fields (a
 * {@link DisplayEnum} field shows its enum constant) and cargarDatos loads every row of the
 * entity. Subclasses (the search lists) usually replace both arrays with their own columns, give
 * the cells through getValueAt/getColumnClass and fill {@code dataList} in their own cargarDatos,
 * using {@code date} (the first day of the searched period, set by the search form or left null
 * for the subclass to choose) and getDataBaseManager.
 * <p>
 * getRow gives the object of a row, which is how the search forms and search editors hand the
 * chosen row back. getModelName is the key under which the tables keep their column layout.
 */
public class ListTableModel extends AbstractTableModel {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(ListTableModel.class.getName());

  /** The field names of the columns (or, in subclasses, their own column names). */
  protected String[] columnNames;
  /** The column headers shown by the table. */
  protected String[] columnTitles;
  /** The objects of the rows; may be null, which shows no rows. */
  protected List dataList;
  /** First day of the searched period; null until a date is chosen or a subclass sets it. */
  protected Date date;

  private Class modelClass;
  private DataBaseManager dataBaseManager;
  private String modelName;
  private boolean readOnly;
  private final Map<String, Field> fieldMap;

  /** An empty model: subclasses call setVarList and set their columns. */
  public ListTableModel() {
    dataList = new ArrayList();
    columnNames = new String[0];
    columnTitles = columnNames;
    fieldMap = new HashMap<>();
  }

  /** A model over the rows of dClass, with columns from its @DisplayName fields. */
  public ListTableModel(Class dClass, DataBaseManager dbm) {
    this();
    setVarList(dClass, dbm);
  }

  /**
   * Sets the class of the rows and the database manager (may be null for lists filled by hand),
   * and builds the columns from the class's @DisplayName fields.
   */
  public void setVarList(Class dClass, DataBaseManager dbm) {
    this.modelClass = dClass;
    this.dataBaseManager = dbm;
    fieldMap.clear();
    List<String> names = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    if (dClass != null) {
      for (Field field : getAllFields(dClass)) {
        fieldMap.putIfAbsent(field.getName(), field);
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

  /** The class of the rows given to setVarList. */
  public Class getModelClass() {
    return modelClass;
  }

  /** The database manager given to setVarList. */
  public DataBaseManager getDataBaseManager() {
    return dataBaseManager;
  }

  // ---------------------------------------------------------------- table model

  @Override
  public int getRowCount() {
    return dataList == null ? 0 : dataList.size();
  }

  @Override
  public int getColumnCount() {
    return columnNames == null ? 0 : columnNames.length;
  }

  /** The title of the column (its name when it has no title). */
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

  /** For field columns the enum class of @DisplayEnum fields, else the field's (boxed) type. */
  @Override
  public Class getColumnClass(int column) {
    Field field = getColumnFieldInfo(column);
    if (field == null) {
      return Object.class;
    }
    DisplayEnum denum = field.getAnnotation(DisplayEnum.class);
    if (denum != null) {
      return denum.enumClass();
    }
    return box(field.getType());
  }

  /** False when read-only; else only field columns whose @DisplayName allows editing. */
  @Override
  public boolean isCellEditable(int row, int column) {
    if (readOnly) {
      return false;
    }
    Field field = getColumnFieldInfo(column);
    if (field == null) {
      return false;
    }
    DisplayName display = field.getAnnotation(DisplayName.class);
    return display != null && display.edit();
  }

  /** The value of the column's field in the row's object. */
  @Override
  public Object getValueAt(int row, int column) {
    Field field = getColumnFieldInfo(column);
    if (field == null || row < 0 || row >= getRowCount()) {
      return null;
    }
    return readValue(dataList.get(row), field);
  }

  /**
   * Stores the value in the column's field of the row's object (in memory only) and notifies the
   * table. A value that does not fit the field is ignored.
   */
  @Override
  public void setValueAt(Object value, int row, int column) {
    Field field = getColumnFieldInfo(column);
    if (field == null || row < 0 || row >= getRowCount()) {
      return;
    }
    Object object = dataList.get(row);
    try {
      if (Objects.equals(readValue(object, field), value)) {
        return;
      }
      writeValue(object, field, value);
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.WARNING, "No se pudo asignar " + field.getName(), ex);
      return;
    }
    fireTableCellUpdated(row, column);
  }

  // ---------------------------------------------------------------- rows

  /** The object of a row. */
  public Object getRow(int row) {
    return dataList.get(row);
  }

  /** Empties the table. */
  public void clearData() {
    dataList = new ArrayList();
    fireTableDataChanged();
  }

  /** True when the table holds at least one row. */
  public boolean isData() {
    return dataList != null && !dataList.isEmpty();
  }

  /**
   * Loads every row of the entity class, ordered by its first String column (its description),
   * and notifies the table. Subclasses replace it with their own query. On a failure the error
   * is logged and the table stays empty.
   */
  public void cargarDatos() {
    clearData();
    if (modelClass == null || dataBaseManager == null
        || modelClass.getAnnotation(Entity.class) == null) {
      return;
    }
    EntityManager em = dataBaseManager.getEntityManagerFactory().createEntityManager();
    try {
      CriteriaBuilder cb = em.getCriteriaBuilder();
      CriteriaQuery<Object> cq = cb.createQuery(modelClass);
      Root<Object> root = cq.from(modelClass);
      cq.select(root);
      String orden = getOrderField();
      if (orden != null) {
        cq.orderBy(cb.asc(root.get(orden)));
      }
      dataList = new ArrayList(em.createQuery(cq).getResultList());
      fireTableDataChanged();
    } catch (RuntimeException ex) {
      LOG.log(Level.SEVERE, null, ex);
    } finally {
      em.close();
    }
  }

  // ---------------------------------------------------------------- settings

  /** The name under which the tables keep this model's layout: the one set, else the class's. */
  public String getModelName() {
    if (modelName != null) {
      return modelName;
    }
    if (modelClass != null) {
      return modelClass.getSimpleName();
    }
    return getClass().getSimpleName();
  }

  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /** A read-only model lets no cell be edited. */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public Date getDate() {
    return date;
  }

  /** The first day of the period the next cargarDatos searches (null lets the model choose). */
  public void setDate(Date date) {
    this.date = date;
  }

  // ---------------------------------------------------------------- reflection

  /** The field of the row class named by the column, or null (custom columns). */
  private Field getColumnFieldInfo(int column) {
    if (columnNames == null || column < 0 || column >= columnNames.length
        || columnNames[column] == null) {
      return null;
    }
    return fieldMap.get(columnNames[column]);
  }

  /** The first @DisplayName String field, to sort the rows by, or null. */
  private String getOrderField() {
    for (String name : columnNames) {
      Field field = fieldMap.get(name);
      if (field != null && field.getType() == String.class
          && field.getAnnotation(DisplayEnum.class) == null) {
        return name;
      }
    }
    return null;
  }

  /** The instance fields of the class and its superclasses, superclass fields first. */
  private static List<Field> getAllFields(Class<?> dClass) {
    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> c = dClass; c != null && c != Object.class; c = c.getSuperclass()) {
      chain.add(0, c);
    }
    List<Field> fields = new ArrayList<>();
    for (Class<?> c : chain) {
      for (Field field : c.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
          fields.add(field);
        }
      }
    }
    return fields;
  }

  /**
   * Reads a field through its getter when there is one (so lazy relations are fetched), else
   * straight from the field. A @DisplayEnum field gives its enum constant.
   */
  private static Object readValue(Object object, Field field) {
    if (object == null) {
      return null;
    }
    try {
      Object value;
      Method getter = findMethod(object.getClass(), field.getName(), "get", "is");
      if (getter != null) {
        value = getter.invoke(object);
      } else {
        field.setAccessible(true);
        value = field.get(object);
      }
      DisplayEnum denum = field.getAnnotation(DisplayEnum.class);
      if (denum != null && value != null && !denum.enumClass().isInstance(value)) {
        return toEnum(denum.enumClass(), value);
      }
      return value;
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.FINE, "No se pudo leer " + field.getName(), ex);
      return null;
    }
  }

  /**
   * Stores a value in a field, through its setter when it takes the value, else straight in the
   * field. Text and numbers are converted to the field's number type; an enum constant goes into
   * a @DisplayEnum field as its int value.
   */
  private static void writeValue(Object object, Field field, Object value)
      throws ReflectiveOperationException {
    Object nuevo = value;
    if (value instanceof Enum && field.getAnnotation(DisplayEnum.class) != null
        && !field.getType().isInstance(value)) {
      nuevo = enumValue((Enum<?>) value);
    }
    nuevo = convert(nuevo, field.getType());
    for (Method method : object.getClass().getMethods()) {
      if (method.getName().equalsIgnoreCase("set" + field.getName())
          && method.getParameterCount() == 1
          && (nuevo == null ? !method.getParameterTypes()[0].isPrimitive()
              : box(method.getParameterTypes()[0]).isInstance(nuevo))) {
        method.invoke(object, nuevo);
        return;
      }
    }
    if (nuevo == null && field.getType().isPrimitive()) {
      return;
    }
    field.setAccessible(true);
    field.set(object, nuevo);
  }

  /** The public no-argument method prefix+name (name's case ignored), or null. */
  private static Method findMethod(Class<?> dClass, String name, String... prefixes) {
    for (Method method : dClass.getMethods()) {
      if (method.getParameterCount() != 0) {
        continue;
      }
      for (String prefix : prefixes) {
        if (method.getName().equalsIgnoreCase(prefix + name)) {
          return method;
        }
      }
    }
    return null;
  }

  /** The constant of the enum whose getValue() (or ordinal) equals the stored number. */
  private static Object toEnum(Class<?> enumClass, Object value) {
    if (!(value instanceof Number)) {
      try {
        value = Integer.valueOf(value.toString().trim());
      } catch (NumberFormatException ex) {
        return null;
      }
    }
    int numero = ((Number) value).intValue();
    for (Object constant : enumClass.getEnumConstants()) {
      if (enumValue((Enum<?>) constant) == numero) {
        return constant;
      }
    }
    return null;
  }

  /** The int value of an enum constant: its getValue() when it has one, else its ordinal. */
  private static int enumValue(Enum<?> constant) {
    try {
      Method getter = constant.getClass().getMethod("getValue");
      Object value = getter.invoke(constant);
      if (value instanceof Number) {
        return ((Number) value).intValue();
      }
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOG.log(Level.FINEST, null, ex);
    }
    return constant.ordinal();
  }

  /** Converts text and numbers to the number (or boolean) type of a field; else the value. */
  private static Object convert(Object value, Class<?> type) {
    Class<?> target = box(type);
    if (value == null || target.isInstance(value)) {
      return value;
    }
    String texto = value.toString().trim();
    if (texto.isEmpty() && Number.class.isAssignableFrom(target)) {
      return null;
    }
    if (target == Integer.class) {
      return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(texto);
    } else if (target == Long.class) {
      return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(texto);
    } else if (target == Double.class) {
      return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(texto);
    } else if (target == Float.class) {
      return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(texto);
    } else if (target == Short.class) {
      return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(texto);
    } else if (target == BigDecimal.class) {
      return new BigDecimal(texto);
    } else if (target == Boolean.class) {
      return Boolean.valueOf(texto);
    } else if (target == String.class) {
      return value.toString();
    }
    return value;
  }

  /** The wrapper class of a primitive type, or the type itself. */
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
    } else if (type == float.class) {
      return Float.class;
    } else if (type == boolean.class) {
      return Boolean.class;
    } else if (type == short.class) {
      return Short.class;
    } else if (type == byte.class) {
      return Byte.class;
    } else if (type == char.class) {
      return Character.class;
    }
    return type;
  }
}
