package nescer.table.frm;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;
import nescer.table.spn.SpanModel;
import nescer.table.spn.SpanTable;

/**
 * Replacement of the outside nescer.table library: the modal record card of one object (a new
 * product, for example): the object's fields in the grid of a SpanModel, below them the object's
 * detail rows in a DynamicTableModel (its prices) and, when the form is given an image folder,
 * the object's picture.
 *
 * <p>setDetailRoot names the field of the detail rows that links them to the object: the blank
 * row of the detail (and each row typed in it) takes the object there, and only the rows of the
 * object are shown (the rows whose filter id is the object's key; none of a new object has one
 * yet). setComboBox gives a detail column a combo box.
 *
 * <p>Aceptar asks the model whether the object is complete (isUpdate), saves it with the model's
 * Save, links the new detail rows to it again (through the setter of the link field's type, so
 * composite keys take the new id), gives them the object's key as filter id and saves the
 * detail's changes. After setVisible returns, isDone tells whether it was saved and getObject
 * gives the object. Cancelar (or closing) drops the detail rows added in the form.
 *
 * <p>The picture is the file {@code <folder>/<code>.jpg} when the folder is not empty, otherwise
 * the object's own image bytes (its imagen property); Cargar Imagen replaces it with a file the
 * user chooses (copied into the folder, or read into the object, saved with it).
 */
public class ObjectForm extends javax.swing.JDialog {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(ObjectForm.class.getName());

  private final SpanModel modelo;
  private final DynamicTableModel detalle;
  private final String carpeta;
  private final Set<StructTable> filasIniciales =
      Collections.newSetFromMap(new IdentityHashMap<>());
  private TableRowSorter<TableModel> sorter;
  private PanelImagen panelImagen;
  private String detailRoot;
  private boolean done;

  /**
   * The card of the model's object with the rows of detalle (may be null: no detail) and, when
   * pathImage is not null, the object's picture (see the class comment; "" keeps it in the
   * object).
   */
  public ObjectForm(SpanModel modelo, DynamicTableModel detalle, java.awt.Frame parent,
      String pathImage) {
    super(parent, true);
    this.modelo = modelo;
    this.detalle = detalle;
    this.carpeta = pathImage;
    initComponents();
    tabObjeto = new SpanTable(modelo);
    tabObjeto.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), SpanTable.SELECT_COLUMN_CELL);
    tabObjeto.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    jScrollPane1.setViewportView(tabObjeto);
    tabObjeto.setPreferredScrollableViewportSize(new java.awt.Dimension(650,
        Math.max(1, modelo.getRowCount()) * tabObjeto.getRowHeight()));
    if (detalle != null) {
      tabDetalle.setModel(detalle);
      ListForm.configurarTabla(tabDetalle);
      sorter = new TableRowSorter<>(detalle);
      sorter.setRowFilter(new FiltroObjeto());
      tabDetalle.setRowSorter(sorter);
      ocultarFiltro();
      for (int i = 0; i < detalle.getRowCount(); i++) {
        filasIniciales.add(detalle.getRow(i));
      }
    } else {
      pnlDetalle.setVisible(false);
    }
    if (carpeta != null) {
      panelImagen = new PanelImagen(carpeta);
      panelImagen.setFuente(() -> {
        Object codigo = leerPropiedad(modelo.getObject(), "codigo");
        return codigo == null ? null : codigo + ".jpg";
      }, () -> {
        Object imagen = leerPropiedad(modelo.getObject(), "imagen");
        return imagen instanceof byte[] ? (byte[]) imagen : null;
      }, bytes -> escribirPropiedad(modelo.getObject(), "imagen", bytes));
      getContentPane().add(panelImagen, java.awt.BorderLayout.EAST);
      panelImagen.actualizar();
    }
    initListeners();
    pack();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    jScrollPane1 = new javax.swing.JScrollPane();
    pnlDetalle = new javax.swing.JPanel();
    jScrollPane2 = new javax.swing.JScrollPane();
    tabDetalle = new javax.swing.JTable();
    pnlBotones = new javax.swing.JPanel();
    btnAceptar = new javax.swing.JButton();
    btnCancelar = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    getContentPane().setLayout(new java.awt.BorderLayout(5, 5));

    getContentPane().add(jScrollPane1, java.awt.BorderLayout.NORTH);

    pnlDetalle.setBorder(javax.swing.BorderFactory.createTitledBorder("Detalle"));
    pnlDetalle.setLayout(new java.awt.BorderLayout());

    jScrollPane2.setPreferredSize(new java.awt.Dimension(650, 200));
    jScrollPane2.setViewportView(tabDetalle);

    pnlDetalle.add(jScrollPane2, java.awt.BorderLayout.CENTER);

    getContentPane().add(pnlDetalle, java.awt.BorderLayout.CENTER);

    pnlBotones.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

    btnAceptar.setText("Aceptar");
    btnAceptar.addActionListener(evt -> aceptar());
    pnlBotones.add(btnAceptar);

    btnCancelar.setText("Cancelar");
    btnCancelar.addActionListener(evt -> cancelar());
    pnlBotones.add(btnCancelar);

    getContentPane().add(pnlBotones, java.awt.BorderLayout.SOUTH);
  }

  private void initListeners() {
    addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(java.awt.event.WindowEvent evt) {
        cancelar();
      }
    });
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelar");
    getRootPane().getActionMap().put("cancelar", new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        cancelar();
      }
    });
  }

  /** The title of the detail's frame. */
  public void setDetailTitle(String title) {
    pnlDetalle.setBorder(javax.swing.BorderFactory.createTitledBorder(title));
  }

  /**
   * The field of the detail rows that links them to the object: the blank row takes the object
   * there, and a blank row is added when the detail has none.
   */
  public void setDetailRoot(String field) {
    detailRoot = field;
    if (detalle == null || field == null) {
      return;
    }
    detalle.setIdFilter(field);
    detalle.setParameterField(field, modelo.getObject());
    detalle.addEmptyRow();
    refrescarFiltro();
  }

  /** The detail column (field name or title) edits with a combo box holding these objects. */
  public void setComboBox(Object[] list, String column) {
    if (detalle == null) {
      return;
    }
    int indice = detalle.getColumnIndex(column);
    if (indice < 0) {
      LOGGER.log(Level.WARNING, "No existe la columna {0}", column);
      return;
    }
    setDetailEditor(indice,
        new DefaultCellEditor(new JComboBox<>(list != null ? list : new Object[0])));
  }

  /** True when Aceptar saved the object. */
  public boolean isDone() {
    return done;
  }

  /** The object of the card. */
  public Object getObject() {
    return modelo.getObject();
  }

  /** Gives a detail column (model index) its editor; the list forms pass theirs. */
  void setDetailEditor(int modelColumn, TableCellEditor editor) {
    TableColumn col = ListForm.columnaDe(tabDetalle, modelColumn);
    if (col != null) {
      col.setCellEditor(editor);
    }
  }

  // ---------------------------------------------------------------------------- actions

  private void aceptar() {
    ListForm.detenerEdicion(tabObjeto);
    ListForm.detenerEdicion(tabDetalle);
    if (modelo.isReadOnly() || !modelo.isUpdate()) {
      return;
    }
    String filtroAntes = filtro();
    try {
      modelo.Save();
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      JOptionPane.showMessageDialog(this, "No se pudo guardar.\n" + mensaje(ex), "Error",
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (detalle != null) {
      Object objeto = modelo.getObject();
      String filtroNuevo = detalle.getFilter(objeto);
      for (int i = 0; i < detalle.getRowCount(); i++) {
        StructTable fila = detalle.getRow(i);
        if (Objects.equals(fila.getIdfiltro(), filtroAntes)) {
          if (fila.getState() == DataState.NEW) {
            enlazar(fila.getObject(), objeto);
          }
          fila.setIdfiltro(filtroNuevo);
        }
      }
      if (detailRoot != null) {
        detalle.setParameterField(detailRoot, objeto);
      }
      refrescarFiltro();
      if (detalle.isModified() && !detalle.saveData()) {
        return;
      }
    }
    done = true;
    setVisible(false);
  }

  /** Closes without saving, dropping the detail rows added in the form. */
  private void cancelar() {
    ListForm.cancelarEdicion(tabObjeto);
    ListForm.cancelarEdicion(tabDetalle);
    if (detalle != null) {
      String filtro = filtro();
      for (int i = detalle.getRowCount() - 1; i >= 0; i--) {
        StructTable fila = detalle.getRow(i);
        if (fila.getState() == DataState.NEW && !filasIniciales.contains(fila)
            && Objects.equals(fila.getIdfiltro(), filtro)) {
          detalle.removeRow(i);
        }
      }
    }
    done = false;
    setVisible(false);
  }

  // ---------------------------------------------------------------------------- helpers

  /** The filter id of the object's rows: its key, or null while it has none. */
  private String filtro() {
    return detalle == null ? null : detalle.getFilter(modelo.getObject());
  }

  private void refrescarFiltro() {
    if (sorter != null) {
      sorter.setRowFilter(new FiltroObjeto());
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

  /**
   * Links a detail row to the object: through the row's setter that takes the link field's type
   * (so a composite key copies the object's id), else straight in the field.
   */
  private void enlazar(Object fila, Object objeto) {
    if (fila == null || objeto == null || detailRoot == null) {
      return;
    }
    Field field = campo(fila.getClass(), detailRoot);
    if (field == null || !field.getType().isInstance(objeto)) {
      return;
    }
    Method setter = null;
    int candidatos = 0;
    for (Method m : fila.getClass().getMethods()) {
      if (m.getName().startsWith("set") && m.getParameterCount() == 1
          && m.getParameterTypes()[0] == field.getType()) {
        if (m.getName().equalsIgnoreCase("set" + detailRoot)) {
          setter = m;
          candidatos = 1;
          break;
        }
        setter = m;
        candidatos++;
      }
    }
    try {
      if (setter != null && candidatos == 1) {
        setter.invoke(fila, objeto);
      } else {
        field.setAccessible(true);
        field.set(fila, objeto);
      }
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOGGER.log(Level.WARNING, "No se pudo enlazar el detalle", ex);
    }
  }

  /** Shows the detail rows of the object only. */
  private final class FiltroObjeto extends RowFilter<TableModel, Integer> {

    private final String filtro = filtro();

    @Override
    public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
      int fila = entry.getIdentifier();
      return fila < detalle.getRowCount()
          && Objects.equals(detalle.getRow(fila).getIdfiltro(), filtro);
    }
  }

  /** The error's text as the list screens show it (the entities' messages for a validation). */
  static String mensaje(Throwable ex) {
    return DynamicTableModel.getMessage(ex);
  }

  /** The field of that name (case ignored) in the class or its superclasses, or null. */
  static Field campo(Class<?> clase, String nombre) {
    for (Class<?> c = clase; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equalsIgnoreCase(nombre)) {
          return f;
        }
      }
    }
    return null;
  }

  /** The value of a property (getter getX or isX, else the field), or null. */
  static Object leerPropiedad(Object objeto, String nombre) {
    if (objeto == null) {
      return null;
    }
    try {
      for (Method m : objeto.getClass().getMethods()) {
        if (m.getParameterCount() == 0 && (m.getName().equalsIgnoreCase("get" + nombre)
            || m.getName().equalsIgnoreCase("is" + nombre))) {
          return m.invoke(objeto);
        }
      }
      Field f = campo(objeto.getClass(), nombre);
      if (f != null) {
        f.setAccessible(true);
        return f.get(objeto);
      }
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOGGER.log(Level.FINE, null, ex);
    }
    return null;
  }

  /** Sets a property through its setter setX, else the field; false when there is neither. */
  static boolean escribirPropiedad(Object objeto, String nombre, Object valor) {
    if (objeto == null) {
      return false;
    }
    try {
      for (Method m : objeto.getClass().getMethods()) {
        if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + nombre)
            && (valor == null || m.getParameterTypes()[0].isInstance(valor))) {
          m.invoke(objeto, valor);
          return true;
        }
      }
      Field f = campo(objeto.getClass(), nombre);
      if (f != null) {
        f.setAccessible(true);
        f.set(objeto, valor);
        return true;
      }
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOGGER.log(Level.WARNING, "No se pudo asignar " + nombre, ex);
    }
    return false;
  }

  /**
   * The picture of a record, with a button to replace it. With a folder the picture is the file
   * of the record's name there; without one (null or empty) it is the record's own bytes.
   */
  static final class PanelImagen extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;
    private static final int LADO = 200;

    private final File carpeta;
    private Supplier<String> nombre;
    private Supplier<byte[]> lector;
    private Consumer<byte[]> escritor;
    private final javax.swing.JLabel lblImagen;
    private final javax.swing.JButton btnCargar;

    PanelImagen(String carpeta) {
      this.carpeta = carpeta == null || carpeta.trim().isEmpty() ? null : new File(carpeta);
      setLayout(new java.awt.BorderLayout(0, 5));
      setBorder(javax.swing.BorderFactory.createTitledBorder("Imagen"));
      lblImagen = new javax.swing.JLabel();
      lblImagen.setHorizontalAlignment(SwingConstants.CENTER);
      lblImagen.setPreferredSize(new java.awt.Dimension(LADO, LADO));
      add(lblImagen, java.awt.BorderLayout.CENTER);
      btnCargar = new javax.swing.JButton("Cargar Imagen");
      btnCargar.setFocusable(false);
      btnCargar.addActionListener(evt -> cargar());
      add(btnCargar, java.awt.BorderLayout.SOUTH);
    }

    /**
     * Where the picture comes from: the file name in the folder, the record's bytes and how to
     * store new bytes in the record. Any of them may give null (no record).
     */
    void setFuente(Supplier<String> nombre, Supplier<byte[]> lector, Consumer<byte[]> escritor) {
      this.nombre = nombre;
      this.lector = lector;
      this.escritor = escritor;
    }

    /** Shows the current picture; enabled tells whether there is a record to change. */
    void actualizar(boolean enabled) {
      btnCargar.setEnabled(enabled);
      Image imagen = enabled ? leer() : null;
      if (imagen == null) {
        lblImagen.setIcon(null);
        lblImagen.setText("Sin imagen");
        return;
      }
      int ancho = imagen.getWidth(null);
      int alto = imagen.getHeight(null);
      if (ancho > LADO || alto > LADO) {
        double escala = Math.min((double) LADO / ancho, (double) LADO / alto);
        imagen = imagen.getScaledInstance(Math.max(1, (int) (ancho * escala)),
            Math.max(1, (int) (alto * escala)), Image.SCALE_SMOOTH);
      }
      lblImagen.setText(null);
      lblImagen.setIcon(new ImageIcon(imagen));
    }

    void actualizar() {
      actualizar(true);
    }

    private Image leer() {
      try {
        if (carpeta != null) {
          String archivo = nombre != null ? nombre.get() : null;
          File file = archivo == null ? null : new File(carpeta, archivo);
          return file != null && file.isFile() ? ImageIO.read(file) : null;
        }
        byte[] bytes = lector != null ? lector.get() : null;
        return bytes == null || bytes.length == 0 ? null
            : ImageIO.read(new ByteArrayInputStream(bytes));
      } catch (IOException | RuntimeException ex) {
        LOGGER.log(Level.WARNING, "No se pudo leer la imagen", ex);
        return null;
      }
    }

    private void cargar() {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle("Seleccionar Imagen");
      chooser.setFileFilter(new FileNameExtensionFilter("Imágenes", "jpg", "jpeg", "png", "gif",
          "bmp"));
      if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      File origen = chooser.getSelectedFile();
      try {
        if (carpeta != null) {
          String archivo = nombre != null ? nombre.get() : null;
          if (archivo == null) {
            return;
          }
          if (!carpeta.isDirectory() && !carpeta.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta " + carpeta);
          }
          Files.copy(origen.toPath(), new File(carpeta, archivo).toPath(),
              StandardCopyOption.REPLACE_EXISTING);
        } else if (escritor != null) {
          escritor.accept(Files.readAllBytes(origen.toPath()));
        }
      } catch (IOException | RuntimeException ex) {
        LOGGER.log(Level.WARNING, null, ex);
        JOptionPane.showMessageDialog(this, "No se pudo cargar la imagen.\n" + mensaje(ex),
            "Imagen", JOptionPane.ERROR_MESSAGE);
      }
      actualizar();
    }
  }

  private javax.swing.JButton btnAceptar;
  private javax.swing.JButton btnCancelar;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JPanel pnlBotones;
  private javax.swing.JPanel pnlDetalle;
  private SpanTable tabObjeto;
  private javax.swing.JTable tabDetalle;
}
