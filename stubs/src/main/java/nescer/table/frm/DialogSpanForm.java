package nescer.table.frm;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import nescer.table.spn.SpanModel;
import nescer.table.spn.SpanTable;

/**
 * Replacement of the outside nescer.table library: a modal dialog with the grid of a SpanModel
 * (a new client, a payment document, a cash payment, ...) and the buttons Aceptar and Cancelar.
 *
 * <p>Enter edits the selected cell or moves to the next editable one. Aceptar ends the edit in
 * progress, asks the model whether its object is complete (isUpdate, which tells the user what is
 * missing) and saves it with the model's Save (which may write it to the database or leave that
 * to the caller); a failure is shown and the dialog stays open. After setVisible returns, isDone
 * tells whether the dialog was accepted and getObject gives the model's object. Cancelar, Escape
 * or closing the window end it without it.
 */
public class DialogSpanForm extends javax.swing.JDialog {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(DialogSpanForm.class.getName());

  private final SpanModel model;
  private boolean done;

  /** A modal dialog titled title editing the model's object. */
  public DialogSpanForm(String title, SpanModel model) {
    super((java.awt.Frame) null, true);
    this.model = model;
    initComponents();
    setTitle(title);
    tabDatos = new SpanTable(model);
    tabDatos.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), SpanTable.SELECT_COLUMN_CELL);
    tabDatos.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    jScrollPane1.setViewportView(tabDatos);
    tabDatos.setPreferredScrollableViewportSize(new java.awt.Dimension(600,
        Math.max(1, model.getRowCount()) * tabDatos.getRowHeight()));
    initListeners();
    pack();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    jScrollPane1 = new javax.swing.JScrollPane();
    pnlBotones = new javax.swing.JPanel();
    btnAceptar = new javax.swing.JButton();
    btnCancelar = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    getContentPane().setLayout(new java.awt.BorderLayout());

    jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 5, 10));
    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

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
      public void windowOpened(java.awt.event.WindowEvent evt) {
        tabDatos.requestFocusInWindow();
        if (tabDatos.getSelectedRow() < 0) {
          tabDatos.getActionMap().get(SpanTable.SELECT_COLUMN_CELL)
              .actionPerformed(new ActionEvent(tabDatos, ActionEvent.ACTION_PERFORMED, null));
        }
      }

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

  /** True when the dialog was accepted and the model's Save ran. */
  public boolean isDone() {
    return done;
  }

  /** The model's object. */
  public Object getObject() {
    return model.getObject();
  }

  private void aceptar() {
    ListForm.detenerEdicion(tabDatos);
    if (!model.isUpdate()) {
      return;
    }
    try {
      model.Save();
    } catch (RuntimeException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      JOptionPane.showMessageDialog(this, "No se pudo guardar.\n" + ObjectForm.mensaje(ex),
          "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    done = true;
    setVisible(false);
  }

  private void cancelar() {
    ListForm.cancelarEdicion(tabDatos);
    done = false;
    setVisible(false);
  }

  private javax.swing.JButton btnAceptar;
  private javax.swing.JButton btnCancelar;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JPanel pnlBotones;
  private SpanTable tabDatos;
}
