package nescer.system.frm;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Replacement of the outside nescer.system library: a modal dialog that shows a text (for
 * example the observations of a detail row) under the given title and lets the user edit it.
 * isDone tells whether the dialog was accepted and getData returns the text then. Built read
 * only, the text cannot be changed and getData returns it unchanged.
 */
public class DialogDataForm extends javax.swing.JDialog {

  private boolean isDone;

  public DialogDataForm(String titulo, String data) {
    this(titulo, data, true);
  }

  public DialogDataForm(String titulo, String data, boolean editable) {
    super((java.awt.Frame) null, true);
    initComponents();
    initListeners();
    setTitle(titulo);
    txtData.setText(data == null ? "" : data);
    txtData.setCaretPosition(0);
    txtData.setEditable(editable);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    jScrollPane1 = new javax.swing.JScrollPane();
    txtData = new javax.swing.JTextArea();
    btnAceptar = new javax.swing.JButton();
    btnCancelar = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new java.awt.GridBagLayout());

    txtData.setColumns(40);
    txtData.setLineWrap(true);
    txtData.setRows(4);
    txtData.setWrapStyleWord(true);
    txtData.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
    jScrollPane1.setViewportView(txtData);

    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
    getContentPane().add(jScrollPane1, gridBagConstraints);

    btnAceptar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
    btnAceptar.setText("Aceptar");
    btnAceptar.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnAceptarActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
    getContentPane().add(btnAceptar, gridBagConstraints);

    btnCancelar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
    btnCancelar.setText("Cancelar");
    btnCancelar.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCancelarActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
    getContentPane().add(btnCancelar, gridBagConstraints);

    pack();
  }

  private void initListeners() {
    // Escape cancels; Ctrl+Enter accepts (a plain Enter adds a line to the text).
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelar");
    getRootPane().getActionMap().put("cancelar", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnCancelarActionPerformed(e);
      }
    });
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "aceptar");
    getRootPane().getActionMap().put("aceptar", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnAceptarActionPerformed(e);
      }
    });
  }

  private void btnAceptarActionPerformed(java.awt.event.ActionEvent evt) {
    isDone = true;
    setVisible(false);
  }

  private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {
    isDone = false;
    setVisible(false);
  }

  /** True when the dialog was closed with Aceptar. */
  public boolean isDone() {
    return isDone;
  }

  /** The text in the dialog (unchanged when the dialog was built read only). */
  public String getData() {
    return txtData.getText();
  }

  private javax.swing.JButton btnAceptar;
  private javax.swing.JButton btnCancelar;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTextArea txtData;
}
