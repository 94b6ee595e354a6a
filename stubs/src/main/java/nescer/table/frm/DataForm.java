package nescer.table.frm;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import com.toedter.calendar.JDateChooser;

import nescer.system.DataBaseManager;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

/**
 * Replacement of the outside nescer.table library: a modal dialog that creates one record of an
 * entity class from its fields (a new supplier or client found missing while typing an
 * operation).
 *
 * <p>The dialog shows a label and an input for each editable @DisplayName field of the class
 * (a text field, a combo box for enums and related entities, a check box, a date chooser), except
 * the fields named in the comma separated list given to the constructor. setFieldValue fills an
 * input before the dialog is shown; setParameterField gives a field (usually a hidden one, like
 * the state) the value every new record takes. Guardar builds the record, validates it and
 * creates it through the DataBaseManager (both by a DynamicTableModel of the class, which reports
 * what fails); after setVisible returns getSelectObject gives the new record, or null when the
 * dialog was cancelled.
 */
public class DataForm extends javax.swing.JDialog {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(DataForm.class.getName());
  private static final int ANCHO_ETIQUETA = 120;

  private final Class<?> dClass;
  private final DynamicTableModel model;
  private final Map<Integer, JComponent> campos = new LinkedHashMap<>();
  private Object selectObject;

  /** A dialog titled title creating a record of dClass, without the fields in ocultos. */
  public DataForm(String title, Class<?> dClass, DataBaseManager dbm, String ocultos) {
    this(title, dClass, dbm, ocultos, ANCHO_ETIQUETA);
  }

  /** As above, with labels anchoEtiqueta pixels wide. */
  public DataForm(String title, Class<?> dClass, DataBaseManager dbm, String ocultos,
      int anchoEtiqueta) {
    super((java.awt.Frame) null, true);
    this.dClass = dClass;
    this.model = new DynamicTableModel(dClass, dbm);
    initComponents();
    setTitle(title);
    Set<String> excluidos = new HashSet<>();
    if (ocultos != null) {
      for (String campo : ocultos.split(",")) {
        excluidos.add(campo.trim().toLowerCase(Locale.ROOT));
      }
    }
    crearCampos(excluidos, anchoEtiqueta, dbm);
    initListeners();
    pack();
    setLocationRelativeTo(null);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    jScrollPane1 = new javax.swing.JScrollPane();
    pnlCampos = new javax.swing.JPanel();
    pnlBotones = new javax.swing.JPanel();
    btnGuardar = new javax.swing.JButton();
    btnCancelar = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
    getContentPane().setLayout(new java.awt.BorderLayout());

    pnlCampos.setLayout(new java.awt.GridBagLayout());
    jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 5, 10));
    jScrollPane1.setViewportView(pnlCampos);

    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

    pnlBotones.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

    btnGuardar.setText("Guardar");
    btnGuardar.addActionListener(evt -> guardar());
    pnlBotones.add(btnGuardar);

    btnCancelar.setText("Cancelar");
    btnCancelar.addActionListener(evt -> cancelar());
    pnlBotones.add(btnCancelar);

    getContentPane().add(pnlBotones, java.awt.BorderLayout.SOUTH);
  }

  private void initListeners() {
    getRootPane().setDefaultButton(btnGuardar);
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

  /** One label and input per editable field not excluded, in the order of the class. */
  private void crearCampos(Set<String> excluidos, int anchoEtiqueta, DataBaseManager dbm) {
    int fila = 0;
    for (int col = 0; col < model.getColumnCount(); col++) {
      String campo = model.getColumnField(col);
      if (campo == null || excluidos.contains(campo.toLowerCase(Locale.ROOT))
          || !model.isCellEditable(0, col)) {
        continue;
      }
      JComponent input = crearInput(model.getColumnClass(col), dbm);
      campos.put(col, input);

      javax.swing.JLabel etiqueta = new javax.swing.JLabel(model.getColumnName(col) + ":");
      etiqueta.setHorizontalAlignment(SwingConstants.LEFT);
      etiqueta.setPreferredSize(new java.awt.Dimension(Math.max(40, anchoEtiqueta),
          etiqueta.getPreferredSize().height));
      java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = fila;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(3, 0, 3, 5);
      pnlCampos.add(etiqueta, gridBagConstraints);

      input.setPreferredSize(new java.awt.Dimension(280, input.getPreferredSize().height));
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = fila;
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new java.awt.Insets(3, 0, 3, 0);
      pnlCampos.add(input, gridBagConstraints);
      fila++;
    }
  }

  /** The input for a field of this class. */
  private JComponent crearInput(Class<?> tipo, DataBaseManager dbm) {
    if (tipo.isEnum()) {
      JComboBox<Object> combo = new JComboBox<>(tipo.getEnumConstants());
      combo.setSelectedIndex(-1);
      return combo;
    }
    if (tipo.getAnnotation(Entity.class) != null) {
      List<Object> opciones = new ArrayList<>();
      opciones.add(null);
      opciones.addAll(Arrays.asList(ListForm.opciones(tipo, dbm)));
      return new JComboBox<>(opciones.toArray());
    }
    if (tipo == Boolean.class) {
      return new JCheckBox();
    }
    if (Date.class.isAssignableFrom(tipo)) {
      return new JDateChooser();
    }
    JTextField texto = new JTextField();
    if (Number.class.isAssignableFrom(tipo)) {
      texto.setHorizontalAlignment(SwingConstants.RIGHT);
    }
    return texto;
  }

  /** Fills the input of a field (by field name or title) before the dialog is shown. */
  public void setFieldValue(String field, Object value) {
    int col = model.getColumnIndex(field);
    JComponent input = campos.get(col);
    if (input == null) {
      LOGGER.log(Level.WARNING, "No existe el campo {0}", field);
      return;
    }
    if (input instanceof JComboBox) {
      ((JComboBox<?>) input).setSelectedItem(value);
    } else if (input instanceof JCheckBox) {
      ((JCheckBox) input).setSelected(Boolean.TRUE.equals(value));
    } else if (input instanceof JDateChooser) {
      ((JDateChooser) input).setDate(value instanceof Date ? (Date) value : null);
    } else if (input instanceof JTextField) {
      ((JTextField) input).setText(value == null ? "" : value.toString());
    }
  }

  /**
   * The value a field of every new record takes (an enum field takes the constant's int value),
   * for the fields the dialog does not show.
   */
  public void setParameterField(String field, Object value) {
    model.setParameterField(field, value);
  }

  /** The record created, or null when the dialog was cancelled or not shown. */
  public Object getSelectObject() {
    return selectObject;
  }

  /** Builds, validates and creates the record; on success closes the dialog. */
  private void guardar() {
    Object objeto;
    try {
      objeto = dClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      JOptionPane.showMessageDialog(this, "No se pudo crear el registro.", "Error",
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    Map<Integer, Object> valores = new LinkedHashMap<>();
    for (Map.Entry<Integer, JComponent> e : campos.entrySet()) {
      int col = e.getKey();
      JComponent input = e.getValue();
      Object valor;
      if (input instanceof JComboBox) {
        valor = ((JComboBox<?>) input).getSelectedItem();
      } else if (input instanceof JCheckBox) {
        valor = ((JCheckBox) input).isSelected();
      } else if (input instanceof JDateChooser) {
        valor = ((JDateChooser) input).getDate();
      } else {
        String texto = ((JTextField) input).getText().trim();
        valor = texto.isEmpty() ? null : texto;
        if (valor != null && Number.class.isAssignableFrom(model.getColumnClass(col))) {
          try {
            valor = new BigDecimal(texto.replace(",", ""));
          } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "El valor de " + model.getColumnName(col)
                + " no es un número.", "Aviso", JOptionPane.WARNING_MESSAGE);
            input.requestFocusInWindow();
            return;
          }
        }
      }
      valores.put(col, valor);
    }
    model.clearData();
    model.addRow(objeto, DataState.NEW);
    for (Map.Entry<Integer, Object> e : valores.entrySet()) {
      if (e.getValue() != null) {
        model.setValueAt(e.getValue(), 0, e.getKey());
      }
    }
    if (!model.saveData()) {
      model.clearData();
      return;
    }
    selectObject = objeto;
    setVisible(false);
  }

  private void cancelar() {
    selectObject = null;
    setVisible(false);
  }

  private javax.swing.JButton btnCancelar;
  private javax.swing.JButton btnGuardar;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JPanel pnlBotones;
  private javax.swing.JPanel pnlCampos;
}
