package nescer.table.frm;

import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanModel;
import nescer.table.spn.SpanTable;

/**
 * Replacement of the outside nescer.table library: an internal frame with the grid of a
 * SpanModel, a form of one record (the system properties, the user's own data, a debit or credit
 * note, ...).
 *
 * <p>Enter edits the selected cell or moves to the next editable one. Guardar ends the edit in
 * progress, asks the model whether its object is complete (isUpdate) and saves it with the
 * model's Save; Nuevo starts a new record (the model's clearData); Cancelar drops the edit in
 * progress and loads the model's data again (cargarDatos). The same actions are the frame's
 * buttons and the commands the main form sends.
 */
public class SpanForm extends InternalForm {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(SpanForm.class.getName());

  private final SpanModel model;

  /** A frame editing the model's object. */
  public SpanForm(SpanModel model) {
    this.model = model;
    initComponents();
    tabDatos = new SpanTable(model);
    tabDatos.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), SpanTable.SELECT_COLUMN_CELL);
    tabDatos.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    jScrollPane1.setViewportView(tabDatos);
    tabDatos.setPreferredScrollableViewportSize(new java.awt.Dimension(600,
        Math.max(1, model.getRowCount()) * tabDatos.getRowHeight()));
    pack();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    pnlBotones = new javax.swing.JPanel();
    btnNuevo = new javax.swing.JButton();
    btnGuardar = new javax.swing.JButton();
    btnCancelar = new javax.swing.JButton();
    jScrollPane1 = new javax.swing.JScrollPane();

    setClosable(true);
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);
    getContentPane().setLayout(new java.awt.BorderLayout());

    pnlBotones.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

    btnNuevo.setText("Nuevo");
    btnNuevo.setToolTipText("Nuevo registro");
    btnNuevo.setFocusable(false);
    btnNuevo.addActionListener(evt -> nuevo());
    pnlBotones.add(btnNuevo);

    btnGuardar.setText("Guardar");
    btnGuardar.setToolTipText("Guardar los datos");
    btnGuardar.setFocusable(false);
    btnGuardar.addActionListener(evt -> guardar());
    pnlBotones.add(btnGuardar);

    btnCancelar.setText("Cancelar");
    btnCancelar.setToolTipText("Descartar la edición y cargar de nuevo los datos");
    btnCancelar.setFocusable(false);
    btnCancelar.addActionListener(evt -> cancelar());
    pnlBotones.add(btnCancelar);

    getContentPane().add(pnlBotones, java.awt.BorderLayout.NORTH);

    jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);
  }

  /** Loads the model's data. */
  public void cargarDatos() {
    model.cargarDatos();
  }

  /** Starts a new record. */
  @Override
  public void nuevo() {
    ListForm.cancelarEdicion(tabDatos);
    model.clearData();
  }

  /** Drops the edit in progress and loads the model's data again. */
  @Override
  public void cancelar() {
    ListForm.cancelarEdicion(tabDatos);
    model.cargarDatos();
  }

  /** Saves the model's object when the model finds it complete. */
  @Override
  public void guardar() {
    ListForm.detenerEdicion(tabDatos);
    if (model.isReadOnly() || !model.isUpdate()) {
      return;
    }
    try {
      model.Save();
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      JOptionPane.showMessageDialog(this, "No se pudieron guardar los datos.\n"
          + ObjectForm.mensaje(ex), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    model.fireTableDataChanged();
    JOptionPane.showMessageDialog(this, "Datos guardados.", "Guardar",
        JOptionPane.INFORMATION_MESSAGE);
  }

  /** A form of one record has nothing to delete: does nothing. */
  @Override
  public void eliminar() {
  }

  /** "CARGAR" and "ACTUALIZAR" load the model's data again; other keys are ignored. */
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

  /** A form of one record has no list model. */
  @Override
  public DynamicTableModel getModel() {
    return null;
  }

  private javax.swing.JButton btnCancelar;
  private javax.swing.JButton btnGuardar;
  private javax.swing.JButton btnNuevo;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JPanel pnlBotones;
  private SpanTable tabDatos;
}
