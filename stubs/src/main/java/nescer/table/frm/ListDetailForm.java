package nescer.table.frm;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.coderazzi.filters.gui.TableFilterHeader;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;
import nescer.table.spn.SpanModel;
import nescer.table.utl.TabSettings;

/**
 * Replacement of the outside nescer.table library: an internal frame with a master list and,
 * below it, the detail rows of the selected master (warehouses and their cash desks, products
 * and their prices, groups and their permissions, ...). Table 1 is the master (setDatos), table
 * 2 the detail (setDetalle); both are DynamicTableModels edited in place, as in ListForm.
 *
 * <p>The detail model holds the rows of every master, each tagged with the key of its master
 * (its filter id); the form shows those of the selected master. setFields names the master's
 * key field and the detail's field that links to the master (they become the detail model's
 * idRoot and idFilter). When a stored master is selected the detail model receives it as the
 * parameter of the link field, so its blank row (added when it has none) belongs to that master
 * and the rows typed there take it. With setAddData (or setDetalle(model, true)) the detail is
 * loaded one master at a time: its addData(master, filter id) is called whenever a master is
 * selected (the model loads that master's rows when it does not have them yet). The detail of a
 * master not saved yet cannot be edited. With setChangeRow, moving to another master while the
 * detail has changes not saved asks whether to save them.
 *
 * <p>Nuevo adds a row to the table last used (the detail or the master); with an object model
 * (setObjectModel) a new master is entered in an ObjectForm card instead, with its detail rows,
 * and the Ficha button opens the card of the selected master. Eliminar takes the selected rows of
 * the table last used out (for masters, with their detail rows). Guardar writes the detail's
 * deletions, then the master's changes, then the detail's other changes, so that detail rows are
 * removed before their master and created after it. Cancelar loads both lists again.
 *
 * <p>When the detail model offers getNewObject and removeObject of its own (a detail that can be
 * shared by several masters, like the stock settings of a product in each warehouse), the frame
 * shows two more buttons: "Copiar a seleccionados" copies the selected detail rows (through
 * getNewObject) to the other masters selected, replacing their matching rows, and "Quitar de
 * seleccionados" removes the matching rows (through removeObject) from every selected master.
 *
 * <p>Built with an image folder (the four-argument constructor, even with a null folder), the
 * frame shows the picture of the selected master beside the detail: the file named by the
 * master model's getImageName(row) in the folder, or, without folder, the bytes of its
 * getImage(row); Cargar Imagen copies a file into the folder, or passes its bytes to the model's
 * setImage(bytes, row) to be saved with the master.
 *
 * <p>The number given to the constructor is the weight of the master list: it takes that many
 * parts of the height for each part of the detail (1 halves it).
 */
public class ListDetailForm extends InternalForm {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(ListDetailForm.class.getName());
  private static final int ALTO = 450;

  private final String tituloDatos;
  private final String tituloDetalle;
  private final boolean conImagen;
  private final String pathImage;
  private DynamicTableModel datos;
  private DynamicTableModel detalle;
  private TableFilterHeader filterHeader;
  private TableRowSorter<TableModel> sorterDetalle;
  private final Map<Integer, TableCellEditor> editoresDatos = new HashMap<>();
  private final Map<Integer, TableCellRenderer> renderersDatos = new HashMap<>();
  private final Map<Integer, TableCellEditor> editoresDetalle = new HashMap<>();
  private final Map<Integer, TableCellRenderer> renderersDetalle = new HashMap<>();
  private String campoDatos;
  private String campoDetalle;
  private SpanModel objectModel;
  private boolean addData;
  private boolean changeRow;
  private Object maestro;
  private String filtroActual;
  private boolean mostrarDetalle;
  private boolean cambiando;
  private boolean anchosDatos;
  private boolean anchosDetalle;
  private JTable ultimaTabla;
  private ObjectForm.PanelImagen panelImagen;

  /**
   * A master list titled tituloDatos over a detail titled tituloDetalle; the master takes
   * proporcion parts of the height for each part of the detail.
   */
  public ListDetailForm(String tituloDatos, String tituloDetalle, int proporcion) {
    this(tituloDatos, tituloDetalle, proporcion, null, false);
  }

  /**
   * As above, with the picture of the selected master beside the detail, kept as files in
   * pathImage or, when it is null, in the master rows themselves.
   */
  public ListDetailForm(String tituloDatos, String tituloDetalle, int proporcion,
      String pathImage) {
    this(tituloDatos, tituloDetalle, proporcion, pathImage, true);
  }

  private ListDetailForm(String tituloDatos, String tituloDetalle, int proporcion,
      String pathImage, boolean conImagen) {
    this.tituloDatos = tituloDatos;
    this.tituloDetalle = tituloDetalle;
    this.pathImage = pathImage;
    this.conImagen = conImagen;
    initComponents();
    pnlDatos.setBorder(javax.swing.BorderFactory.createTitledBorder(tituloDatos));
    pnlDetalle.setBorder(javax.swing.BorderFactory.createTitledBorder(tituloDetalle));
    int peso = Math.max(1, proporcion);
    jSplitPane1.setResizeWeight(peso / (peso + 1.0));
    int altoDatos = ALTO * peso / (peso + 1);
    jScrollPane1.setPreferredSize(new java.awt.Dimension(800, altoDatos));
    jScrollPane2.setPreferredSize(new java.awt.Dimension(800, Math.max(120, ALTO - altoDatos)));
    btnFicha.setVisible(false);
    btnCopiar.setVisible(false);
    btnQuitar.setVisible(false);
    if (conImagen) {
      panelImagen = new ObjectForm.PanelImagen(pathImage);
      panelImagen.setFuente(() -> (String) invocarImagen("getImageName"),
          () -> (byte[]) invocarImagen("getImage"), this::guardarImagen);
      pnlDetalle.add(panelImagen, java.awt.BorderLayout.EAST);
      panelImagen.actualizar(false);
    }
    ultimaTabla = tabDatos;
    initListeners();
    pack();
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
    btnFicha = new javax.swing.JButton();
    btnCopiar = new javax.swing.JButton();
    btnQuitar = new javax.swing.JButton();
    jSplitPane1 = new javax.swing.JSplitPane();
    pnlDatos = new javax.swing.JPanel();
    jScrollPane1 = new javax.swing.JScrollPane();
    tabDatos = new javax.swing.JTable();
    pnlDetalle = new javax.swing.JPanel();
    lblAviso = new javax.swing.JLabel();
    jScrollPane2 = new javax.swing.JScrollPane();
    tabDetalle = new javax.swing.JTable();

    setClosable(true);
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    getContentPane().setLayout(new java.awt.BorderLayout());

    pnlBotones.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

    btnNuevo.setText("Nuevo");
    btnNuevo.setToolTipText("Agregar un registro a la lista seleccionada");
    btnNuevo.setFocusable(false);
    btnNuevo.addActionListener(evt -> nuevo());
    pnlBotones.add(btnNuevo);

    btnGuardar.setText("Guardar");
    btnGuardar.setToolTipText("Guardar los cambios");
    btnGuardar.setFocusable(false);
    btnGuardar.addActionListener(evt -> guardar());
    pnlBotones.add(btnGuardar);

    btnEliminar.setText("Eliminar");
    btnEliminar.setToolTipText("Eliminar los registros seleccionados de la lista seleccionada");
    btnEliminar.setFocusable(false);
    btnEliminar.addActionListener(evt -> eliminar());
    pnlBotones.add(btnEliminar);

    btnCancelar.setText("Cancelar");
    btnCancelar.setToolTipText("Descartar los cambios y cargar de nuevo las listas");
    btnCancelar.setFocusable(false);
    btnCancelar.addActionListener(evt -> cancelar());
    pnlBotones.add(btnCancelar);

    btnFicha.setText("Ficha");
    btnFicha.setToolTipText("Ver y editar el registro seleccionado");
    btnFicha.setFocusable(false);
    btnFicha.addActionListener(evt -> ficha());
    pnlBotones.add(btnFicha);

    btnCopiar.setText("Copiar a seleccionados");
    btnCopiar.setToolTipText("Copiar el detalle seleccionado a los demás registros seleccionados");
    btnCopiar.setFocusable(false);
    btnCopiar.addActionListener(evt -> copiarDetalle());
    pnlBotones.add(btnCopiar);

    btnQuitar.setText("Quitar de seleccionados");
    btnQuitar.setToolTipText("Quitar el detalle seleccionado de los registros seleccionados");
    btnQuitar.setFocusable(false);
    btnQuitar.addActionListener(evt -> quitarDetalle());
    pnlBotones.add(btnQuitar);

    getContentPane().add(pnlBotones, java.awt.BorderLayout.NORTH);

    jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
    jSplitPane1.setContinuousLayout(true);

    pnlDatos.setLayout(new java.awt.BorderLayout());
    jScrollPane1.setViewportView(tabDatos);
    pnlDatos.add(jScrollPane1, java.awt.BorderLayout.CENTER);

    jSplitPane1.setTopComponent(pnlDatos);

    pnlDetalle.setLayout(new java.awt.BorderLayout());

    lblAviso.setForeground(new java.awt.Color(153, 0, 0));
    lblAviso.setText("Guarde el registro para editar su detalle.");
    lblAviso.setVisible(false);
    pnlDetalle.add(lblAviso, java.awt.BorderLayout.NORTH);

    jScrollPane2.setViewportView(tabDetalle);
    pnlDetalle.add(jScrollPane2, java.awt.BorderLayout.CENTER);

    jSplitPane1.setBottomComponent(pnlDetalle);

    getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);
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
    tabDatos.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) {
        seleccionarMaestro(false);
      }
    });
    tabDatos.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        ultimaTabla = tabDatos;
      }
    });
    tabDetalle.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        ultimaTabla = tabDetalle;
      }
    });
    tabDatos.getColumnModel().addColumnModelListener(new AnchosListener(tabDatos));
    tabDetalle.getColumnModel().addColumnModelListener(new AnchosListener(tabDetalle));
  }

  // ------------------------------------------------------------------------------ set-up

  /**
   * The master's key field and the detail's field that links each detail row to its master.
   */
  public void setFields(String campoDatos, String campoDetalle) {
    this.campoDatos = campoDatos;
    this.campoDetalle = campoDetalle;
    aplicarCampos();
  }

  /** The master list; its filter row matches from the start of the values. */
  public void setDatos(DynamicTableModel datos) {
    setDatos(datos, false);
  }

  /** The master list; asterisco lets its filter row match anywhere in the values. */
  public void setDatos(DynamicTableModel datos, boolean asterisco) {
    this.datos = datos;
    tabDatos.setModel(datos);
    ListForm.configurarTabla(tabDatos);
    if (filterHeader == null) {
      filterHeader = ListForm.crearFiltro(tabDatos, asterisco);
    }
    datos.addTableModelListener(e -> {
      if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
        SwingUtilities.invokeLater(
            () -> ListForm.aplicarColumnas(tabDatos, editoresDatos, renderersDatos));
      }
    });
    TabSettings.loadColsSet(tabDatos, datos.getModelName());
  }

  /** The detail list, holding the rows of every master. */
  public void setDetalle(DynamicTableModel detalle) {
    this.detalle = detalle;
    tabDetalle.setModel(detalle);
    ListForm.configurarTabla(tabDetalle);
    sorterDetalle = new TableRowSorter<>(detalle);
    sorterDetalle.setRowFilter(new FiltroDetalle());
    tabDetalle.setRowSorter(sorterDetalle);
    ocultarFiltro();
    detalle.addTableModelListener(e -> {
      if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
        SwingUtilities.invokeLater(() -> {
          ocultarFiltro();
          ListForm.aplicarColumnas(tabDetalle, editoresDetalle, renderersDetalle);
        });
      }
    });
    aplicarCampos();
    boolean propios = metodoPropio(detalle, "getNewObject", Object.class, int.class)
        && metodoPropio(detalle, "removeObject", String.class, Object.class);
    btnCopiar.setVisible(propios);
    btnQuitar.setVisible(propios);
    TabSettings.loadColsSet(tabDetalle, detalle.getModelName());
  }

  /**
   * The detail list; with addData true it is loaded one master at a time through its addData
   * (see setAddData).
   */
  public void setDetalle(DynamicTableModel detalle, boolean addData) {
    setDetalle(detalle);
    setAddData(addData);
  }

  /**
   * True loads the detail of each master when the master is selected, through the detail
   * model's addData(master, filter id), instead of all at once in cargarDatos.
   */
  public void setAddData(boolean addData) {
    this.addData = addData;
  }

  /** True asks to save the detail's changes when another master is selected. */
  public void setChangeRow(boolean changeRow) {
    this.changeRow = changeRow;
  }

  /**
   * The card model of a master: new masters are entered in an ObjectForm with it, and Ficha
   * shows the selected one.
   */
  public void setObjectModel(SpanModel objectModel) {
    this.objectModel = objectModel;
    btnFicha.setVisible(objectModel != null);
  }

  /** The column (field name or title) of table 1 (master) or 2 (detail) edits with editor. */
  public void setEditor(int tabla, TableCellEditor editor, String column) {
    if (tabla == 2) {
      if (detalle != null) {
        ListForm.ponerEditor(tabDetalle, detalle, editoresDetalle, editor, column);
      }
    } else if (datos != null) {
      ListForm.ponerEditor(tabDatos, datos, editoresDatos, editor, column);
    }
  }

  /**
   * The column of table 1 or 2 edits with a combo box: the constants of an enum, or every row
   * of an entity class.
   */
  public void setComboBox(int tabla, Class<?> dClass, String column) {
    DynamicTableModel modelo = tabla == 2 ? detalle : datos;
    setComboBox(tabla, ListForm.opciones(dClass,
        modelo != null ? modelo.getDataBaseManager() : null), column);
  }

  /** The column of table 1 or 2 edits with a combo box holding these objects. */
  public void setComboBox(int tabla, Object[] list, String column) {
    setEditor(tabla, new DefaultCellEditor(new JComboBox<>(list != null ? list : new Object[0])),
        column);
  }

  /** Loads the master list and the detail, and selects the first master. */
  public void cargarDatos() {
    ListForm.cancelarEdicion(tabDatos);
    ListForm.cancelarEdicion(tabDetalle);
    cambiando = true;
    try {
      if (datos != null) {
        datos.cargarDatos();
      }
      if (detalle != null) {
        detalle.cargarDatos();
      }
    } finally {
      cambiando = false;
    }
    maestro = null;
    if (tabDatos.getRowCount() > 0) {
      tabDatos.setRowSelectionInterval(0, 0);
    }
    seleccionarMaestro(true);
  }

  // --------------------------------------------------------------------------- commands

  /**
   * Adds a row to the table last used: the blank row of the detail of the selected master, or a
   * new master (in the card of the object model when there is one).
   */
  @Override
  public void nuevo() {
    ListForm.detenerEdicion(tabDatos);
    ListForm.detenerEdicion(tabDetalle);
    if (ultimaTabla == tabDetalle && detalle != null) {
      if (!mostrarDetalle) {
        JOptionPane.showMessageDialog(this, "Seleccione un registro guardado de " + tituloDatos
            + ".", "Aviso", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      int fila = detalle.addEmptyRow();
      if (fila < 0) {
        JOptionPane.showMessageDialog(this, "En " + tituloDetalle
            + " no se pueden agregar registros.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      refrescarDetalle();
      ListForm.editarFila(tabDetalle, null, fila);
    } else if (datos != null) {
      if (objectModel != null) {
        abrirFicha(null);
        return;
      }
      int fila = datos.addEmptyRow();
      if (fila < 0) {
        JOptionPane.showMessageDialog(this, "En " + tituloDatos
            + " no se pueden agregar registros.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      ListForm.editarFila(tabDatos, filterHeader, fila);
    }
  }

  /**
   * Saves the detail's deletions, the master's changes and then the detail's other changes.
   */
  @Override
  public void guardar() {
    ListForm.detenerEdicion(tabDatos);
    ListForm.detenerEdicion(tabDetalle);
    if (guardarCambios()) {
      JOptionPane.showMessageDialog(this, "Datos guardados.", "Guardar",
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Takes the selected rows of the table last used out; masters go with their detail rows. They
   * are deleted when the changes are saved.
   */
  @Override
  public void eliminar() {
    ListForm.detenerEdicion(tabDatos);
    ListForm.detenerEdicion(tabDetalle);
    if (ultimaTabla == tabDetalle && detalle != null) {
      ListForm.eliminarFilas(this, tabDetalle, detalle);
      return;
    }
    if (datos == null) {
      return;
    }
    int[] vistas = tabDatos.getSelectedRows();
    if (vistas.length == 0 || datos.isReadOnly()) {
      JOptionPane.showMessageDialog(this, "Seleccione los registros a eliminar.", "Eliminar",
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    if (JOptionPane.showConfirmDialog(this,
        "¿Desea eliminar los registros seleccionados y su detalle?\n"
            + "Se eliminarán al guardar los cambios.", "Eliminar", JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    List<Integer> filas = new ArrayList<>();
    for (int vista : vistas) {
      filas.add(tabDatos.convertRowIndexToModel(vista));
    }
    filas.sort((a, b) -> b - a);
    cambiando = true;
    try {
      for (int fila : filas) {
        DataState estado = datos.getState(fila);
        if (detalle != null && (estado == DataState.NONE || estado == DataState.UPDATE)) {
          quitarDetalleDe(datos.getObject(fila));
        }
        datos.removeRow(fila);
      }
    } finally {
      cambiando = false;
    }
    seleccionarMaestro(true);
  }

  /** Loads both lists again, dropping the changes not saved (after asking, when there are). */
  @Override
  public void cancelar() {
    ListForm.cancelarEdicion(tabDatos);
    ListForm.cancelarEdicion(tabDetalle);
    if (hayCambios() && JOptionPane.showConfirmDialog(this,
        "¿Desea descartar los cambios no guardados?", "Cancelar", JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    cargarDatos();
  }

  /** "CARGAR" and "ACTUALIZAR" load the lists again; other keys are ignored. */
  @Override
  public void evento(String key) {
    if (key == null) {
      return;
    }
    switch (key.toUpperCase()) {
      case "CARGAR":
      case "ACTUALIZAR":
        cancelar();
        break;
      default:
        break;
    }
  }

  /** The master list's model. */
  @Override
  public DynamicTableModel getModel() {
    return datos;
  }

  // ------------------------------------------------------------------------ master rows

  /**
   * Shows the detail of the selected master. The master shown stays while it is among the
   * selected rows; otherwise it becomes the row last clicked.
   */
  private void seleccionarMaestro(boolean forzar) {
    if (cambiando || datos == null) {
      return;
    }
    ListForm.detenerEdicion(tabDetalle);
    Object nuevo = null;
    int fila = -1;
    int[] vistas = tabDatos.getSelectedRows();
    for (int vista : vistas) {
      int f = tabDatos.convertRowIndexToModel(vista);
      if (f < datos.getRowCount() && datos.getObject(f) == maestro) {
        nuevo = maestro;
        fila = f;
      }
    }
    if (nuevo == null && vistas.length > 0) {
      int lead = tabDatos.getSelectionModel().getLeadSelectionIndex();
      int vista = lead >= 0 && tabDatos.isRowSelected(lead) ? lead : vistas[0];
      fila = tabDatos.convertRowIndexToModel(vista);
      nuevo = fila < datos.getRowCount() ? datos.getObject(fila) : null;
    }
    if (nuevo == maestro && !forzar) {
      return;
    }
    if (changeRow && maestro != null && nuevo != maestro && detalle != null
        && detalle.isModified()) {
      preguntarGuardar();
      // Saving reloads the tables' rows, which drops the selection: select the new master again.
      fila = seleccionarFila(nuevo);
    }
    maestro = nuevo;
    mostrarDetalle = false;
    filtroActual = null;
    boolean guardado = false;
    boolean pendiente = false;
    if (maestro != null && fila >= 0) {
      DataState estado = datos.getState(fila);
      guardado = estado == DataState.NONE || estado == DataState.UPDATE;
      pendiente = estado == DataState.NEW;
    }
    if (detalle != null && maestro != null && guardado) {
      cambiando = true;
      try {
        filtroActual = detalle.getFilter(maestro);
        if (addData) {
          detalle.addData(maestro, filtroActual);
        }
        if (campoDetalle != null) {
          detalle.setParameterField(campoDetalle, valorEnlace(maestro));
        }
        mostrarDetalle = true;
        detalle.addEmptyRow();
      } finally {
        cambiando = false;
      }
    }
    lblAviso.setVisible(detalle != null && pendiente);
    refrescarDetalle();
    if (panelImagen != null) {
      panelImagen.actualizar(maestro != null);
    }
  }

  /** Asks whether to save the detail's changes before another master is shown. */
  private void preguntarGuardar() {
    if (JOptionPane.showConfirmDialog(this, "¿Desea guardar los cambios de " + tituloDetalle
        + "?", "Guardar", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
        == JOptionPane.YES_OPTION) {
      cambiando = true;
      try {
        guardarCambios();
      } finally {
        cambiando = false;
      }
    }
  }

  /**
   * The detail's deletions, the master's changes, the detail's other changes. The master shown
   * stays selected.
   */
  private boolean guardarCambios() {
    Object anterior = maestro;
    boolean previo = cambiando;
    cambiando = true;
    try {
      if (detalle != null) {
        detalle.DeleteData();
      }
      if (datos != null && !datos.saveData()) {
        return false;
      }
      if (detalle != null && !detalle.saveData()) {
        return false;
      }
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      JOptionPane.showMessageDialog(this, "No se pudieron guardar los datos.\n"
          + ObjectForm.mensaje(ex), "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    } finally {
      cambiando = previo;
      if (!previo) {
        seleccionarFila(anterior);
        seleccionarMaestro(true);
      }
    }
    return true;
  }

  /**
   * Selects the master row of an object without reacting to it, and returns its model row (-1
   * when the object is not in the list).
   */
  private int seleccionarFila(Object objeto) {
    if (objeto == null || datos == null) {
      return -1;
    }
    for (int i = 0; i < datos.getRowCount(); i++) {
      if (datos.getObject(i) == objeto) {
        int vista = tabDatos.convertRowIndexToView(i);
        if (vista >= 0 && !tabDatos.isRowSelected(vista)) {
          boolean previo = cambiando;
          cambiando = true;
          try {
            tabDatos.setRowSelectionInterval(vista, vista);
          } finally {
            cambiando = previo;
          }
        }
        return i;
      }
    }
    return -1;
  }

  private boolean hayCambios() {
    return (datos != null && datos.isModified()) || (detalle != null && detalle.isModified());
  }

  /** Takes the detail rows of a master out of the detail (loading them first with addData). */
  private void quitarDetalleDe(Object objeto) {
    String filtro = detalle.getFilter(objeto);
    if (addData) {
      detalle.addData(objeto, filtro);
    }
    for (int i = detalle.getRowCount() - 1; i >= 0; i--) {
      StructTable fila = detalle.getRow(i);
      if (fila.getState() != DataState.EMPTY && Objects.equals(fila.getIdfiltro(), filtro)) {
        detalle.removeRow(i);
      }
    }
  }

  /**
   * The value the detail's link field takes for a master: the master itself when the field holds
   * objects of its class, else the master's key.
   */
  private Object valorEnlace(Object objeto) {
    Class<?> clase = detalle.getDataClass();
    Field field = clase != null ? ObjectForm.campo(clase, campoDetalle) : null;
    if (field == null || field.getType().isInstance(objeto)) {
      return objeto;
    }
    Object clave = campoDatos != null ? ObjectForm.leerPropiedad(objeto, campoDatos) : null;
    return clave != null ? clave : objeto;
  }

  private void aplicarCampos() {
    if (detalle != null && campoDatos != null) {
      detalle.setIdRoot(campoDatos);
      detalle.setIdFilter(campoDetalle);
    }
  }

  private void refrescarDetalle() {
    if (sorterDetalle != null) {
      sorterDetalle.setRowFilter(new FiltroDetalle());
    }
  }

  /** Hides the detail's "filtro" column (the rows' filter ids). */
  private void ocultarFiltro() {
    if (detalle.getColumnCount() > 0 && ("filtro".equalsIgnoreCase(detalle.getColumnField(0))
        || "filtro".equalsIgnoreCase(detalle.getColumnName(0)))) {
      TableColumn col = ListForm.columnaDe(tabDetalle, 0);
      if (col != null) {
        tabDetalle.removeColumn(col);
      }
    }
  }

  /** Shows the detail rows of the master shown, none while it is not saved. */
  private final class FiltroDetalle extends RowFilter<TableModel, Integer> {

    private final boolean mostrar = mostrarDetalle;
    private final String filtro = filtroActual;

    @Override
    public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
      int fila = entry.getIdentifier();
      return mostrar && fila < detalle.getRowCount()
          && Objects.equals(detalle.getRow(fila).getIdfiltro(), filtro);
    }
  }

  // ------------------------------------------------------------------------ object card

  private void ficha() {
    if (objectModel == null || maestro == null) {
      JOptionPane.showMessageDialog(this, "Seleccione un registro de " + tituloDatos + ".",
          "Aviso", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    if (!mostrarDetalle) {
      JOptionPane.showMessageDialog(this, "Guarde el registro antes de ver su ficha.", "Aviso",
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    abrirFicha(maestro);
  }

  /** Opens the card of a master (a new one when objeto is null). */
  private void abrirFicha(Object objeto) {
    ListForm.detenerEdicion(tabDatos);
    ListForm.detenerEdicion(tabDetalle);
    if (objeto == null) {
      objectModel.clearData();
    } else {
      objectModel.setObject(objeto);
      objectModel.fireTableDataChanged();
    }
    String carpeta = conImagen ? (pathImage != null ? pathImage : "") : null;
    ObjectForm form = new ObjectForm(objectModel, detalle, null, carpeta);
    form.setTitle((objeto == null ? "Nuevo - " : "Ficha - ") + tituloDatos);
    if (detalle != null) {
      form.setDetailTitle(tituloDetalle);
      for (Map.Entry<Integer, TableCellEditor> e : editoresDetalle.entrySet()) {
        form.setDetailEditor(e.getKey(), e.getValue());
      }
      form.setDetailRoot(campoDetalle);
    }
    form.setLocationRelativeTo(this);
    form.setVisible(true);
    boolean hecho = form.isDone();
    Object resultado = form.getObject();
    form.dispose();
    if (hecho && objeto == null && resultado != null) {
      datos.addRow(resultado, DataState.NONE);
      int vista = tabDatos.convertRowIndexToView(datos.getRowCount() - 1);
      if (vista >= 0) {
        tabDatos.setRowSelectionInterval(vista, vista);
        tabDatos.scrollRectToVisible(tabDatos.getCellRect(vista, 0, true));
      }
    } else if (hecho) {
      datos.fireTableDataChanged();
    }
    seleccionarMaestro(true);
  }

  // ----------------------------------------------------------------- shared detail rows

  /** Copies the selected detail rows to the other selected masters. */
  private void copiarDetalle() {
    List<Object> otros = otrosMaestros();
    int[] filas = filasDetalle();
    if (otros == null || filas == null) {
      return;
    }
    List<Object> fuentes = new ArrayList<>();
    for (int fila : filas) {
      fuentes.add(detalle.getObject(fila));
    }
    cambiando = true;
    try {
      for (Object otro : otros) {
        String filtro = detalle.getFilter(otro);
        if (addData) {
          detalle.addData(otro, filtro);
        }
        if (campoDetalle != null) {
          detalle.setParameterField(campoDetalle, valorEnlace(otro));
        }
        for (Object fuente : fuentes) {
          detalle.removeObject(filtro, fuente);
          int indice = indiceDe(fuente);
          Object copia = indice >= 0 ? detalle.getNewObject(otro, indice) : null;
          if (copia != null) {
            detalle.addRow(copia, DataState.NEW, filtro);
          }
        }
      }
    } finally {
      cambiando = false;
    }
    seleccionarMaestro(true);
  }

  /** Removes the rows matching the selected detail rows from every selected master. */
  private void quitarDetalle() {
    List<Object> otros = otrosMaestros();
    int[] filas = filasDetalle();
    if (otros == null || filas == null) {
      return;
    }
    if (JOptionPane.showConfirmDialog(this, "¿Desea quitar el detalle seleccionado de todos los "
        + "registros seleccionados?\nSe eliminará al guardar los cambios.", "Quitar",
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    List<Object> fuentes = new ArrayList<>();
    for (int fila : filas) {
      fuentes.add(detalle.getObject(fila));
    }
    otros.add(0, maestro);
    cambiando = true;
    try {
      for (Object otro : otros) {
        String filtro = detalle.getFilter(otro);
        if (addData) {
          detalle.addData(otro, filtro);
        }
        for (Object fuente : fuentes) {
          detalle.removeObject(filtro, fuente);
        }
      }
    } finally {
      cambiando = false;
    }
    seleccionarMaestro(true);
  }

  /** The stored masters selected besides the one shown, or null (after telling the user). */
  private List<Object> otrosMaestros() {
    ListForm.detenerEdicion(tabDetalle);
    List<Object> otros = new ArrayList<>();
    if (detalle != null && mostrarDetalle) {
      for (int vista : tabDatos.getSelectedRows()) {
        int fila = tabDatos.convertRowIndexToModel(vista);
        DataState estado = datos.getState(fila);
        Object objeto = datos.getObject(fila);
        if (objeto != maestro && (estado == DataState.NONE || estado == DataState.UPDATE)) {
          otros.add(objeto);
        }
      }
    }
    if (otros.isEmpty()) {
      JOptionPane.showMessageDialog(this, "Seleccione varios registros guardados de "
          + tituloDatos + ".", "Aviso", JOptionPane.INFORMATION_MESSAGE);
      return null;
    }
    return otros;
  }

  /** The model rows of the selected detail rows (blank row left out), or null. */
  private int[] filasDetalle() {
    List<Integer> filas = new ArrayList<>();
    for (int vista : tabDetalle.getSelectedRows()) {
      int fila = tabDetalle.convertRowIndexToModel(vista);
      if (detalle.getState(fila) != DataState.EMPTY) {
        filas.add(fila);
      }
    }
    if (filas.isEmpty()) {
      JOptionPane.showMessageDialog(this, "Seleccione las filas de " + tituloDetalle + ".",
          "Aviso", JOptionPane.INFORMATION_MESSAGE);
      return null;
    }
    return filas.stream().mapToInt(Integer::intValue).toArray();
  }

  private int indiceDe(Object objeto) {
    for (int i = 0; i < detalle.getRowCount(); i++) {
      if (detalle.getObject(i) == objeto) {
        return i;
      }
    }
    return -1;
  }

  /** True when the model's class (not DynamicTableModel) declares the method. */
  private static boolean metodoPropio(DynamicTableModel modelo, String nombre,
      Class<?>... tipos) {
    try {
      return modelo.getClass().getMethod(nombre, tipos).getDeclaringClass()
          != DynamicTableModel.class;
    } catch (NoSuchMethodException | RuntimeException ex) {
      return false;
    }
  }

  // ----------------------------------------------------------------------------- picture

  /** Calls getImageName(row) or getImage(row) of the master model for the master shown. */
  private Object invocarImagen(String nombre) {
    int fila = filaMaestro();
    if (fila < 0) {
      return null;
    }
    try {
      Method metodo = datos.getClass().getMethod(nombre, int.class);
      return metodo.invoke(datos, fila);
    } catch (NoSuchMethodException ex) {
      return null;
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOGGER.log(Level.WARNING, null, ex);
      return null;
    }
  }

  /** Passes a new picture to the master model's setImage(bytes, row). */
  private void guardarImagen(byte[] imagen) {
    int fila = filaMaestro();
    if (fila < 0) {
      return;
    }
    try {
      datos.getClass().getMethod("setImage", byte[].class, int.class).invoke(datos, imagen, fila);
    } catch (NoSuchMethodException ex) {
      JOptionPane.showMessageDialog(this, "Esta lista no guarda imágenes.", "Imagen",
          JOptionPane.INFORMATION_MESSAGE);
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOGGER.log(Level.WARNING, null, ex);
    }
  }

  private int filaMaestro() {
    if (datos == null || maestro == null) {
      return -1;
    }
    for (int i = 0; i < datos.getRowCount(); i++) {
      if (datos.getObject(i) == maestro) {
        return i;
      }
    }
    return -1;
  }

  // ----------------------------------------------------------------------------- closing

  /** Closing with changes not saved asks whether to save them first. */
  private void cerrar() {
    ListForm.detenerEdicion(tabDatos);
    ListForm.detenerEdicion(tabDetalle);
    if (hayCambios()) {
      int opcion = JOptionPane.showConfirmDialog(this, "¿Desea guardar los cambios?",
          getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (opcion == JOptionPane.CANCEL_OPTION || opcion == JOptionPane.CLOSED_OPTION) {
        return;
      }
      if (opcion == JOptionPane.YES_OPTION && !guardarCambios()) {
        return;
      }
    }
    dispose();
  }

  private void guardarAnchos() {
    if (anchosDatos && datos != null) {
      TabSettings.saveColsSet(tabDatos, datos.getModelName());
    }
    if (anchosDetalle && detalle != null) {
      TabSettings.saveColsSet(tabDetalle, detalle.getModelName());
    }
    anchosDatos = false;
    anchosDetalle = false;
  }

  /** Marks a table's widths as changed when the user drags a column border. */
  private final class AnchosListener implements TableColumnModelListener {

    private final JTable tabla;

    AnchosListener(JTable tabla) {
      this.tabla = tabla;
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
      if (tabla.getTableHeader() != null && tabla.getTableHeader().getResizingColumn() != null) {
        if (tabla == tabDatos) {
          anchosDatos = true;
        } else {
          anchosDetalle = true;
        }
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

  private javax.swing.JButton btnCancelar;
  private javax.swing.JButton btnCopiar;
  private javax.swing.JButton btnEliminar;
  private javax.swing.JButton btnFicha;
  private javax.swing.JButton btnGuardar;
  private javax.swing.JButton btnNuevo;
  private javax.swing.JButton btnQuitar;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JSplitPane jSplitPane1;
  private javax.swing.JLabel lblAviso;
  private javax.swing.JPanel pnlBotones;
  private javax.swing.JPanel pnlDatos;
  private javax.swing.JPanel pnlDetalle;
  private javax.swing.JTable tabDatos;
  private javax.swing.JTable tabDetalle;
}
