package nescer.table.spn;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import nescer.system.DataBaseManager;
import nescer.system.JpaController;
import nescer.table.utl.SpanCellEditor;
import nescer.table.utl.SpanCellRenderer;

/**
 * Replacement of the outside nescer.table library: the model of a form laid out as a grid, shown
 * by a SpanTable. Each cell is a label cell (fixed text, addToLabelMap), a data cell (a key naming
 * the value it shows, addToDataMap) or an empty filler. A cell may cover several columns to its
 * right (addToSpanMap), and a data cell may be locked (addToNoEditableList).
 *
 * <p>The model edits one object, an instance of the class given to the constructor: the
 * constructor creates a first one and clearData replaces it with a new one. Subclasses usually
 * map each data key to that object in getValueAt and setValueAt; the base versions read and write
 * the property of the object named by the key. The per-cell editors go in cellEditor (a
 * SpanCellEditor that the table uses as its editor) and an optional renderer in cellRenderer.
 * A model built with a DataBaseManager saves its object through it (Save).
 */
public class SpanModel extends AbstractTableModel {

  private static final Logger LOGGER = Logger.getLogger(SpanModel.class.getName());

  /** The class of the object the form edits, or null for a model that edits no object. */
  protected Class dclass;
  /** The per-cell editors; subclasses build it in their setCellEditor. */
  protected SpanCellEditor cellEditor;
  /** The renderer the table uses for this model instead of its own, when set. */
  protected SpanCellRenderer cellRenderer;

  private String[] columnNames;
  private final Map<Cell, String> labelMap = new HashMap<>();
  private final Map<Cell, String> dataMap = new HashMap<>();
  private final Map<Cell, Integer> spanMap = new HashMap<>();
  private final Set<Cell> noEditableList = new HashSet<>();
  private Object object;
  private boolean readOnly;
  private DataBaseManager dataBaseManager;

  /** A model whose columns are set later with setColumns, editing no object. */
  public SpanModel() {
    this(null, null);
  }

  /** A model with these column names that edits no object. */
  public SpanModel(String[] columns) {
    this(columns, null);
  }

  /**
   * A model with these column names that edits objects of this class, which needs a public
   * constructor without arguments. The first object is created here.
   */
  public SpanModel(String[] columns, Class dclass) {
    this(columns, dclass, null);
  }

  /** As SpanModel(columns, dclass), saving the object through this database manager. */
  public SpanModel(String[] columns, Class dclass, DataBaseManager dbm) {
    this.columnNames = columns != null ? columns.clone() : new String[0];
    this.dclass = dclass;
    this.dataBaseManager = dbm;
    this.object = newObject();
  }

  // ------------------------------------------------------------------------------- layout

  /** Replaces the column names, which also sets the number of columns of the grid. */
  public void setColumns(String[] columns) {
    columnNames = columns != null ? columns.clone() : new String[0];
    fireTableStructureChanged();
  }

  /** Makes the cell a label with this text, replacing any label or data key it had. */
  public void addToLabelMap(int row, int column, String label) {
    Cell cell = new Cell(row, column);
    dataMap.remove(cell);
    labelMap.put(cell, label != null ? label : "");
  }

  /** Makes the cell a data cell showing the value named by this key. */
  public void addToDataMap(int row, int column, String dato) {
    Cell cell = new Cell(row, column);
    labelMap.remove(cell);
    dataMap.put(cell, dato);
  }

  /**
   * Makes the cell cover this number of columns, itself included: (1, 3, 3) joins (1,3), (1,4)
   * and (1,5) into one cell. A count below 2 leaves the cell on its own column.
   */
  public void addToSpanMap(int row, int column, int columns) {
    Cell cell = new Cell(row, column);
    if (columns > 1) {
      spanMap.put(cell, columns);
    } else {
      spanMap.remove(cell);
    }
  }

  /** Locks a data cell: it shows its value but cannot be edited. */
  public void addToNoEditableList(int row, int column) {
    noEditableList.add(new Cell(row, column));
  }

  /** Changes the text of a label cell and repaints it. */
  public void setLabelMap(int row, int column, String label) {
    addToLabelMap(row, column, label);
    fireTableCellUpdated(row, column);
  }

  /** Changes the key of a data cell and repaints it. */
  public void setDataMap(int row, int column, String dato) {
    addToDataMap(row, column, dato);
    fireTableCellUpdated(row, column);
  }

  /** The text of the label cell, or null when the cell is no label. */
  public String getLabelMap(int row, int column) {
    return labelMap.get(new Cell(row, column));
  }

  /** The key of the data cell, or null when the cell is no data cell. */
  public String getDataMap(int row, int column) {
    return dataMap.get(new Cell(row, column));
  }

  /**
   * The key of the data cell, or "" when the cell holds no data: unlike getDataMap it never
   * returns null, so a listener can compare it with a key directly, whatever cell (or whole-row
   * event, column -1) it was given.
   */
  public String getIdDato(int row, int column) {
    String dato = getDataMap(row, column);
    return dato != null ? dato : "";
  }

  public boolean isLabelCell(int row, int column) {
    return labelMap.containsKey(new Cell(row, column));
  }

  public boolean isDataCell(int row, int column) {
    return dataMap.containsKey(new Cell(row, column));
  }

  /** True for a data cell locked with addToNoEditableList. */
  public boolean isNoEditable(int row, int column) {
    return noEditableList.contains(new Cell(row, column));
  }

  /** The number of columns covered by the cell that starts at (row, column), at least 1. */
  public int getSpan(int row, int column) {
    Integer columns = spanMap.get(new Cell(row, column));
    return columns != null ? columns : 1;
  }

  /**
   * The column where the cell covering (row, column) starts: the column itself, or the first
   * column of a spanning cell to its left that reaches it.
   */
  public int getSpanStart(int row, int column) {
    for (int start = column - 1; start >= 0; start--) {
      Integer columns = spanMap.get(new Cell(row, start));
      if (columns != null && start + columns > column) {
        return start;
      }
    }
    return column;
  }

  // ------------------------------------------------------------------------- table model

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int column) {
    if (column >= 0 && column < columnNames.length) {
      return columnNames[column];
    }
    return super.getColumnName(column);
  }

  /** One row past the last row that has a label, a data cell or a span. */
  @Override
  public int getRowCount() {
    int rows = 0;
    for (Cell cell : labelMap.keySet()) {
      rows = Math.max(rows, cell.row() + 1);
    }
    for (Cell cell : dataMap.keySet()) {
      rows = Math.max(rows, cell.row() + 1);
    }
    for (Cell cell : spanMap.keySet()) {
      rows = Math.max(rows, cell.row() + 1);
    }
    return rows;
  }

  /**
   * Only data cells are editable, and only while the model is not read-only and the cell is not
   * locked with addToNoEditableList.
   */
  @Override
  public boolean isCellEditable(int row, int column) {
    return !readOnly && isDataCell(row, column) && !isNoEditable(row, column);
  }

  /**
   * A label cell gives its text. A data cell gives the property of the object named by its key
   * (getKey(), isKey() or the field, the case ignored), or null when there is none.
   */
  @Override
  public Object getValueAt(int row, int column) {
    if (isLabelCell(row, column)) {
      return getLabelMap(row, column);
    }
    String dato = getDataMap(row, column);
    if (dato == null || dato.isEmpty() || object == null) {
      return null;
    }
    return readProperty(object, dato);
  }

  /**
   * Writes the value into the property of the object named by the key of the data cell (through
   * setKey(value) or the field, converting text to the number type it takes) and repaints the
   * cell. Values that do not fit the property are ignored.
   */
  @Override
  public void setValueAt(Object value, int row, int column) {
    String dato = getDataMap(row, column);
    if (dato == null || dato.isEmpty() || object == null) {
      return;
    }
    if (writeProperty(object, dato, value)) {
      fireTableCellUpdated(row, column);
    }
  }

  // ------------------------------------------------------------------------------- data

  /** The object being edited. */
  public Object getObject() {
    return object;
  }

  /** Puts this object in the form; the caller repaints when it needs to. */
  public void setObject(Object object) {
    this.object = object;
  }

  /** Starts a new record: a new object of the model's class replaces the current one. */
  public void clearData() {
    object = newObject();
    fireTableDataChanged();
  }

  /** Loads the form's data; this base only repaints the grid with the current object. */
  public void cargarDatos() {
    fireTableDataChanged();
  }

  /**
   * Saves the object through the model's database manager: a new entity (no id yet) is created,
   * one with an id is edited. Without a manager, an object or its controller nothing is done;
   * subclasses that save otherwise replace this.
   */
  public void Save() {
    if (object == null || dataBaseManager == null) {
      return;
    }
    JpaController controller = dataBaseManager.getJpaController(object.getClass());
    if (controller == null) {
      return;
    }
    Object id;
    try {
      id = dataBaseManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(object);
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "No es una entidad: " + object.getClass().getName(), ex);
      return;
    }
    if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
      controller.create(object);
    } else {
      controller.edit(object);
    }
  }

  /** The database manager given to the constructor, or null when the model was given none. */
  public DataBaseManager getDataBaseManager() {
    return dataBaseManager;
  }

  /** True when the form holds what it needs to be saved; subclasses check their data. */
  public boolean isUpdate() {
    return true;
  }

  /** The name the form's settings (column widths) are kept under: the class's simple name. */
  public String getModelName() {
    return getClass().getSimpleName();
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /** A read-only model lets no cell be edited; the values can still be set by the program. */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  // ------------------------------------------------------------------ editors and renderer

  /** The per-cell editors; an empty SpanCellEditor (text editing) when the model set none. */
  public SpanCellEditor getCellEditor() {
    if (cellEditor == null) {
      cellEditor = new SpanCellEditor();
    }
    return cellEditor;
  }

  /** The model's renderer, created with the default look when the model set none. */
  public SpanCellRenderer getCellRenderer() {
    if (cellRenderer == null) {
      cellRenderer = new SpanCellRenderer();
    }
    return cellRenderer;
  }

  /** Builds the model's renderer; subclasses replace it to give the form another look. */
  public void setCellRenderer() {
    cellRenderer = new SpanCellRenderer();
  }

  // ---------------------------------------------------------------------------- helpers

  private Object newObject() {
    if (dclass == null) {
      return null;
    }
    try {
      return dclass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "No se pudo crear un objeto de " + dclass.getName(), ex);
      return null;
    }
  }

  private static Object readProperty(Object target, String name) {
    try {
      for (Method method : target.getClass().getMethods()) {
        if (method.getParameterCount() == 0 && method.getReturnType() != void.class
            && (method.getName().equalsIgnoreCase("get" + name)
                || method.getName().equalsIgnoreCase("is" + name))) {
          return method.invoke(target);
        }
      }
      Field field = findField(target.getClass(), name);
      if (field != null) {
        field.setAccessible(true);
        return field.get(target);
      }
    } catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
      LOGGER.log(Level.FINE, "No se pudo leer " + name, ex);
    }
    return null;
  }

  private static boolean writeProperty(Object target, String name, Object value) {
    try {
      for (Method method : target.getClass().getMethods()) {
        if (method.getParameterCount() == 1 && method.getName().equalsIgnoreCase("set" + name)) {
          Object converted = convert(value, method.getParameterTypes()[0]);
          if (converted != NO_FIT) {
            method.invoke(target, converted);
            return true;
          }
        }
      }
      Field field = findField(target.getClass(), name);
      if (field != null) {
        Object converted = convert(value, field.getType());
        if (converted != NO_FIT) {
          field.setAccessible(true);
          field.set(target, converted);
          return true;
        }
      }
    } catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
      LOGGER.log(Level.FINE, "No se pudo escribir " + name, ex);
    }
    return false;
  }

  private static Field findField(Class<?> type, String name) {
    for (Class<?> current = type; current != null && current != Object.class;
        current = current.getSuperclass()) {
      for (Field field : current.getDeclaredFields()) {
        if (field.getName().equalsIgnoreCase(name)) {
          return field;
        }
      }
    }
    return null;
  }

  private static final Object NO_FIT = new Object();

  /** The value as the given type, or NO_FIT when it cannot be turned into it. */
  private static Object convert(Object value, Class<?> type) {
    if (value == null) {
      return type.isPrimitive() ? NO_FIT : null;
    }
    Class<?> boxed = box(type);
    if (boxed.isInstance(value)) {
      return value;
    }
    if (type == String.class) {
      return value.toString();
    }
    String text = value.toString().trim();
    try {
      if (boxed == Integer.class) {
        return text.isEmpty() ? nullFor(type) : (Object) new BigDecimal(text).intValueExact();
      } else if (boxed == Long.class) {
        return text.isEmpty() ? nullFor(type) : (Object) new BigDecimal(text).longValueExact();
      } else if (boxed == Short.class) {
        return text.isEmpty() ? nullFor(type) : (Object) new BigDecimal(text).shortValueExact();
      } else if (boxed == Double.class) {
        return text.isEmpty() ? nullFor(type) : (Object) Double.valueOf(text);
      } else if (boxed == Float.class) {
        return text.isEmpty() ? nullFor(type) : (Object) Float.valueOf(text);
      } else if (boxed == BigDecimal.class) {
        return text.isEmpty() ? null : new BigDecimal(text);
      } else if (boxed == Boolean.class) {
        return text.isEmpty() ? nullFor(type) : (Object) Boolean.valueOf(text);
      }
    } catch (NumberFormatException | ArithmeticException ex) {
      return NO_FIT;
    }
    return NO_FIT;
  }

  private static Object nullFor(Class<?> type) {
    return type.isPrimitive() ? NO_FIT : null;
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
    } else if (type == float.class) {
      return Float.class;
    } else if (type == short.class) {
      return Short.class;
    } else if (type == boolean.class) {
      return Boolean.class;
    } else if (type == byte.class) {
      return Byte.class;
    }
    return Character.class;
  }

  /** The coordinates of a cell, the key of the maps. */
  private record Cell(int row, int column) {
  }
}
