package nescer.table.frm;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import com.toedter.calendar.JDateChooserCellEditor;

import net.coderazzi.filters.gui.IParserModel;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;

import nescer.system.DataBaseManager;
import nescer.table.mod.DynamicTableModel;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.TabSettings;

/**
 * Replacement of the outside nescer.table library: an internal frame with the list of one
 * DynamicTableModel, edited in place (the catalogues of the program: warehouses, cash desks,
 * banks, prices, users, ...).
 *
 * <p>The rows are edited in the table; the model keeps a blank row at the end for a new record
 * (Nuevo selects it). Eliminar takes the selected rows out of the list, and Guardar writes every
 * change (new, edited and removed rows) through the model's saveData, which validates the rows
 * first, and then loads the list again; Cancelar loads the list again, dropping the changes. The same four actions are the
 * frame's buttons and the commands the main form sends (nuevo, guardar, eliminar, cancelar).
 *
 * <p>Before cargarDatos the caller sets the column editors: a combo box with the constants of an
 * enum, the rows of an entity class, a list of objects or a combo model (setComboBox), any editor
 * (setEditor), a hidden-text column (setPasswordChar) or a date chooser (setDateChooser). A
 * column is named by its field name or by its title, the case ignored. A filter row over the
 * headers filters the list; built with asterisco, what is typed there may match anywhere in the
 * values, otherwise from their start. The column widths and the size of the frame are kept
 * through TabSettings under the model's name.
 */
public class ListForm extends InternalForm {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(ListForm.class.getName());

  private final DynamicTableModel model;
  private final TableFilterHeader filterHeader;
  private final Map<Integer, TableCellEditor> editores = new HashMap<>();
  private final Map<Integer, TableCellRenderer> renderers = new HashMap<>();
  private boolean anchosCambiados;

  /** A list of the model's rows, whose filter matches from the start of the values. */
  public ListForm(DynamicTableModel model) {
    this(model, false);
  }

  /** A list of the model's rows; asterisco lets the filter match anywhere in the values. */
  public ListForm(DynamicTableModel model, boolean asterisco) {
    this.model = model;
    initComponents();
    tabLista.setModel(model);
    configurarTabla(tabLista);
    filterHeader = crearFiltro(tabLista, asterisco);
    initListeners();
    TabSettings.loadColsSet(tabLista, model.getModelName());
    if (TabSettings.getSizeForm() != null) {
      setSize(TabSettings.getSizeForm());
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    pnlBotones = new javax.swing.JPanel();
    btnNuevo = new javax.swing.JButton();
    btnGuardar = new javax.swing.JButton();
    btnEliminar = new javax.swing.JButton();
    btnCancelar = new javax.swing.JButton();
    jScrollPane1 = new javax.swing.JScrollPane();
    tabLista = new javax.swing.JTable();

    setClosable(true);
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    getContentPane().setLayout(new java.awt.BorderLayout());

    pnlBotones.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

    btnNuevo.setText("Nuevo");
    btnNuevo.setToolTipText("Agregar un registro");
    btnNuevo.setFocusable(false);
    btnNuevo.addActionListener(evt -> nuevo());
    pnlBotones.add(btnNuevo);

    btnGuardar.setText("Guardar");
    btnGuardar.setToolTipText("Guardar los cambios");
    btnGuardar.setFocusable(false);
    btnGuardar.addActionListener(evt -> guardar());
    pnlBotones.add(btnGuardar);

    btnEliminar.setText("Eliminar");
    btnEliminar.setToolTipText("Eliminar los registros seleccionados");
    btnEliminar.setFocusable(false);
    btnEliminar.addActionListener(evt -> eliminar());
    pnlBotones.add(btnEliminar);

    btnCancelar.setText("Cancelar");
    btnCancelar.setToolTipText("Descartar los cambios y cargar de nuevo la lista");
    btnCancelar.setFocusable(false);
    btnCancelar.addActionListener(evt -> cancelar());
    pnlBotones.add(btnCancelar);

    getContentPane().add(pnlBotones, java.awt.BorderLayout.NORTH);

    jScrollPane1.setViewportView(tabLista);

    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

    setPreferredSize(new java.awt.Dimension(700, 400));
    pack();
  }

  private void initListeners() {
    addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {
      @Override
      public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
        cerrar();
      }

      @Override
      public void internalFrameClosed(javax.swing.event.InternalFrameEvent evt) {
        guardarAnchos();
      }
    });
    tabLista.getColumnModel().addColumnModelListener(new AnchosListener());
    // A new column structure drops the editors and renderers of the columns: set them again.
    model.addTableModelListener(e -> {
      if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
        SwingUtilities.invokeLater(() -> aplicarColumnas(tabLista, editores, renderers));
      }
    });
  }

  // --------------------------------------------------------------------------- commands

  /** Loads the rows of the model. */
  public void cargarDatos() {
    model.cargarDatos();
  }

  /** Selects the blank row at the end of the list and starts editing its first editable cell. */
  @Override
  public void nuevo() {
    detenerEdicion(tabLista);
    if (model.isReadOnly()) {
      return;
    }
    int fila = model.addEmptyRow();
    if (fila < 0) {
      JOptionPane.showMessageDialog(this, "En esta lista no se pueden agregar registros.",
          "Aviso", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    editarFila(tabLista, filterHeader, fila);
  }

  /**
   * Saves the changes of the list (the model validates them first and reports what fails) and
   * loads it again, so it shows what was stored.
   */
  @Override
  public void guardar() {
    detenerEdicion(tabLista);
    try {
      if (model.saveData()) {
        cargarDatos();
        JOptionPane.showMessageDialog(this, "Datos guardados.", "Guardar",
            JOptionPane.INFORMATION_MESSAGE);
      }
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      JOptionPane.showMessageDialog(this, "No se pudieron guardar los datos.\n" + ex.getMessage(),
          "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /** Takes the selected rows out of the list; they are deleted when the list is saved. */
  @Override
  public void eliminar() {
    detenerEdicion(tabLista);
    eliminarFilas(this, tabLista, model);
  }

  /** Loads the list again, dropping the changes not saved (after asking, when there are). */
  @Override
  public void cancelar() {
    cancelarEdicion(tabLista);
    if (model.isModified() && JOptionPane.showConfirmDialog(this,
        "¿Desea descartar los cambios no guardados?", "Cancelar", JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    cargarDatos();
  }

  /**
   * "CARGAR" and "ACTUALIZAR" load the list again and, unless the user kept the changes not
   * saved, hand the key to the model (Empresas takes the certifiers' data on "CARGAR"); other
   * keys are ignored.
   */
  @Override
  public void evento(String key) {
    if (key == null) {
      return;
    }
    switch (key.toUpperCase()) {
      case "CARGAR":
      case "ACTUALIZAR":
        cancelar();
        if (!model.isModified()) {
          model.Evento(key.toUpperCase());
        }
        break;
      default:
        break;
    }
  }

  @Override
  public DynamicTableModel getModel() {
    return model;
  }

  // ---------------------------------------------------------------------------- columns

  /**
   * The column edits with a combo box: the constants of an enum class, or every row of an
   * entity class (read through the model's DataBaseManager).
   */
  public void setComboBox(Class<?> dClass, String column) {
    setComboBox(opciones(dClass, model.getDataBaseManager()), column);
  }

  /** The column edits with a combo box holding these objects. */
  public void setComboBox(Object[] list, String column) {
    setEditor(new DefaultCellEditor(new JComboBox<>(list != null ? list : new Object[0])), column);
  }

  /** The column edits with a combo box over this model (a DynamicComboModel, for example). */
  public void setComboBox(ComboBoxModel comboModel, String column) {
    setEditor(new DefaultCellEditor(new JComboBox<>(comboModel)), column);
  }

  /** The column edits with this editor. An unknown column is ignored. */
  public void setEditor(TableCellEditor editor, String column) {
    ponerEditor(tabLista, model, editores, editor, column);
  }

  /** The column shows its text hidden and edits it in a password field. */
  public void setPasswordChar(String column) {
    ponerEditor(tabLista, model, editores, new DefaultCellEditor(new JPasswordField()), column);
    ponerRenderer(tabLista, model, renderers, new ClaveRenderer(), column);
  }

  /** The column edits its date with a date chooser. */
  public void setDateChooser(String column) {
    ponerEditor(tabLista, model, editores, new JDateChooserCellEditor(), column);
  }

  // ----------------------------------------------------------------------------- closing

  /** Closing with changes not saved asks whether to save them first. */
  private void cerrar() {
    detenerEdicion(tabLista);
    if (model.isModified()) {
      int opcion = JOptionPane.showConfirmDialog(this, "¿Desea guardar los cambios?",
          getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (opcion == JOptionPane.CANCEL_OPTION || opcion == JOptionPane.CLOSED_OPTION) {
        return;
      }
      if (opcion == JOptionPane.YES_OPTION && !model.saveData()) {
        return;
      }
    }
    dispose();
  }

  private void guardarAnchos() {
    if (anchosCambiados) {
      anchosCambiados = false;
      TabSettings.saveColsSet(tabLista, model.getModelName(), isMaximum() ? null : getSize());
    }
  }

  /** Marks the widths as changed when the user drags a column border. */
  private final class AnchosListener implements TableColumnModelListener {

    @Override
    public void columnMarginChanged(ChangeEvent e) {
      if (tabLista.getTableHeader() != null
          && tabLista.getTableHeader().getResizingColumn() != null) {
        anchosCambiados = true;
      }
    }

    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
    }
  }

  // ------------------------------------------------------------- helpers of the list forms

  /**
   * The common set-up of an editable list: number and text editors that give back the column's
   * class, formatted numbers and dates, Enter moving to the next cell, edits ended when the table
   * loses the focus, and horizontal scrolling for wide lists.
   */
  static void configurarTabla(JTable table) {
    FormatCellEditor editor = new FormatCellEditor();
    table.setDefaultEditor(String.class, editor);
    table.setDefaultEditor(Double.class, editor);
    table.setDefaultEditor(Float.class, editor);
    table.setDefaultEditor(Integer.class, editor);
    table.setDefaultEditor(Long.class, editor);
    table.setDefaultEditor(Short.class, editor);
    table.setDefaultEditor(BigDecimal.class, editor);
    FormatCellRenderer renderer = new FormatCellRenderer();
    table.setDefaultRenderer(Object.class, renderer);
    table.setDefaultRenderer(String.class, renderer);
    table.setDefaultRenderer(Number.class, renderer);
    table.setDefaultRenderer(Double.class, renderer);
    table.setDefaultRenderer(Float.class, renderer);
    table.setDefaultRenderer(Integer.class, renderer);
    table.setDefaultRenderer(Long.class, renderer);
    table.setDefaultRenderer(BigDecimal.class, renderer);
    table.setDefaultRenderer(Date.class, renderer);
    table.setSurrendersFocusOnKeystroke(true);
    table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
    if (table.getColumnCount() > 8) {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
  }

  /**
   * The filter row over the table's headers; asterisco lets what is typed match anywhere in the
   * values, otherwise it matches from their start. Case is ignored.
   */
  static TableFilterHeader crearFiltro(JTable table, boolean asterisco) {
    IParserModel parser = asterisco ? new LooseParserModel() : new ParserModel();
    parser.setIgnoreCase(true);
    return new TableFilterHeader(table, parser);
  }

  /**
   * The choices of a combo box for a class: the constants of an enum, or every row of an entity
   * (read through the DataBaseManager), sorted by their text. Any other class gives none.
   */
  static Object[] opciones(Class<?> dClass, DataBaseManager dbm) {
    if (dClass == null) {
      return new Object[0];
    }
    if (dClass.isEnum()) {
      return dClass.getEnumConstants();
    }
    Entity entity = dClass.getAnnotation(Entity.class);
    if (entity == null || dbm == null) {
      LOGGER.log(Level.WARNING, "Sin opciones para {0}", dClass.getName());
      return new Object[0];
    }
    String nombre = entity.name().isEmpty() ? dClass.getSimpleName() : entity.name();
    EntityManager em = dbm.getEntityManagerFactory().createEntityManager();
    try {
      List<?> resultado = em.createQuery("SELECT e FROM " + nombre + " e").getResultList();
      List<Object> lista = new ArrayList<>(resultado);
      lista.sort((a, b) -> String.valueOf(a).compareToIgnoreCase(String.valueOf(b)));
      return lista.toArray();
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      return new Object[0];
    } finally {
      em.close();
    }
  }

  /** The table's column showing this model column, or null when it is not shown. */
  static TableColumn columnaDe(JTable table, int modelColumn) {
    for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
      TableColumn col = table.getColumnModel().getColumn(i);
      if (col.getModelIndex() == modelColumn) {
        return col;
      }
    }
    return null;
  }

  /** Gives the named column (field name or title) this editor, and remembers it. */
  static void ponerEditor(JTable table, DynamicTableModel model,
      Map<Integer, TableCellEditor> editores, TableCellEditor editor, String column) {
    int indice = model.getColumnIndex(column);
    if (indice < 0) {
      LOGGER.log(Level.WARNING, "No existe la columna {0}", column);
      return;
    }
    editores.put(indice, editor);
    TableColumn col = columnaDe(table, indice);
    if (col != null) {
      col.setCellEditor(editor);
    }
  }

  /** Gives the named column (field name or title) this renderer, and remembers it. */
  static void ponerRenderer(JTable table, DynamicTableModel model,
      Map<Integer, TableCellRenderer> renderers, TableCellRenderer renderer, String column) {
    int indice = model.getColumnIndex(column);
    if (indice < 0) {
      LOGGER.log(Level.WARNING, "No existe la columna {0}", column);
      return;
    }
    renderers.put(indice, renderer);
    TableColumn col = columnaDe(table, indice);
    if (col != null) {
      col.setCellRenderer(renderer);
    }
  }

  /** Sets again the remembered editors and renderers on the table's current columns. */
  static void aplicarColumnas(JTable table, Map<Integer, TableCellEditor> editores,
      Map<Integer, TableCellRenderer> renderers) {
    for (Map.Entry<Integer, TableCellEditor> e : editores.entrySet()) {
      TableColumn col = columnaDe(table, e.getKey());
      if (col != null) {
        col.setCellEditor(e.getValue());
      }
    }
    for (Map.Entry<Integer, TableCellRenderer> e : renderers.entrySet()) {
      TableColumn col = columnaDe(table, e.getKey());
      if (col != null) {
        col.setCellRenderer(e.getValue());
      }
    }
  }

  /** Ends the edit in progress, keeping its value (or dropping it when it is not valid). */
  static void detenerEdicion(JTable table) {
    if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
      table.getCellEditor().cancelCellEditing();
    }
  }

  /** Ends the edit in progress, dropping its value. */
  static void cancelarEdicion(JTable table) {
    if (table.isEditing()) {
      table.getCellEditor().cancelCellEditing();
    }
  }

  /**
   * Shows and selects a model row (clearing the filter when it hides the row) and starts editing
   * its first editable cell.
   */
  static void editarFila(JTable table, TableFilterHeader filter, int fila) {
    int vista = table.convertRowIndexToView(fila);
    if (vista < 0 && filter != null) {
      filter.resetFilter();
      vista = table.convertRowIndexToView(fila);
    }
    if (vista < 0) {
      return;
    }
    table.setRowSelectionInterval(vista, vista);
    table.scrollRectToVisible(table.getCellRect(vista, 0, true));
    for (int col = 0; col < table.getColumnCount(); col++) {
      if (table.isCellEditable(vista, col)) {
        table.setColumnSelectionInterval(col, col);
        table.requestFocusInWindow();
        if (table.editCellAt(vista, col)) {
          Component editor = table.getEditorComponent();
          if (editor != null) {
            editor.requestFocusInWindow();
          }
        }
        return;
      }
    }
    table.requestFocusInWindow();
  }

  /**
   * Asks and takes the selected rows of the table out of its model; the model deletes the stored
   * ones when it is saved. Returns the model rows removed, in descending order.
   */
  static int[] eliminarFilas(Component parent, JTable table, DynamicTableModel model) {
    int[] vistas = table.getSelectedRows();
    if (vistas.length == 0 || model.isReadOnly()) {
      JOptionPane.showMessageDialog(parent, "Seleccione los registros a eliminar.", "Eliminar",
          JOptionPane.INFORMATION_MESSAGE);
      return new int[0];
    }
    if (JOptionPane.showConfirmDialog(parent,
        "¿Desea eliminar los registros seleccionados?\nSe eliminarán al guardar los cambios.",
        "Eliminar", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
        != JOptionPane.YES_OPTION) {
      return new int[0];
    }
    int[] filas = new int[vistas.length];
    for (int i = 0; i < vistas.length; i++) {
      filas[i] = table.convertRowIndexToModel(vistas[i]);
    }
    Arrays.sort(filas);
    int[] removidas = new int[filas.length];
    int cuenta = 0;
    for (int i = filas.length - 1; i >= 0; i--) {
      int antes = model.getRowCount();
      model.removeRow(filas[i]);
      if (model.getRowCount() < antes) {
        removidas[cuenta++] = filas[i];
      }
    }
    return Arrays.copyOf(removidas, cuenta);
  }

  /** Shows a hidden text (a password) as a row of dots. */
  static final class ClaveRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    protected void setValue(Object value) {
      setText(value == null || value.toString().isEmpty() ? "" : "\u2022\u2022\u2022\u2022\u2022\u2022");
    }
  }

  private javax.swing.JButton btnCancelar;
  private javax.swing.JButton btnEliminar;
  private javax.swing.JButton btnGuardar;
  private javax.swing.JButton btnNuevo;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JPanel pnlBotones;
  private javax.swing.JTable tabLista;
}
