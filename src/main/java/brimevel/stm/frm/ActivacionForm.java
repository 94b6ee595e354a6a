/*
 * Builds a non-resizable dialog on a GridBagLayout of three columns and five rows. The title and
 * message span all three columns, each label sits in column 0 with its text field spanning columns
 * 1 and 2, and the two buttons share the last row. The constructor lays out the components before
 * binding Escape, since initListeners works on the root pane of the built dialog. When opened
 * modally, setVisible(true) blocks the caller until Cancelar, Escape or the window's close button
 * ends the dialog, and the caller then reads isDone.
 */
package brimevel.stm.frm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Modal licence activation dialog, shown by DBM when there is no lic.nsr. It asks for the company
 * name and the activation code that the licence server would check. That server cannot be reached
 * from this build and its stand-in always refuses, so pressing Activar only reports that the
 * activation was refused: no key is made, nothing is decoded, no licence file is written and
 * isDone stays false (DBM then ends the program).
 */
public class ActivacionForm extends javax.swing.JDialog {

    /**
     * Result flag the caller reads after the dialog closes; as a field with no initializer it
     * starts false.
     */
    private boolean isDone;

    /**
     * The parent owns the dialog and positions it; the modal flag decides whether showing it
     * blocks the caller until it closes.
     */
    public ActivacionForm(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        initListeners();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        lblTitulo = new javax.swing.JLabel();
        lblMensaje = new javax.swing.JLabel();
        lblEmpresa = new javax.swing.JLabel();
        txtEmpresa = new javax.swing.JTextField();
        lblCodigo = new javax.swing.JLabel();
        txtCodigo = new javax.swing.JTextField();
        btnActivar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();

        // The title-bar close button disposes the window, while Cancelar and Escape only hide it;
        // both end a modal setVisible(true), and in either case the object and its isDone stay
        // readable.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Activación");
        setResizable(false);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Font style 1 is bold and 0 is plain, so the title is bold 14 point and the message below
        // it is plain 12 point.
        lblTitulo.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblTitulo.setText("Activación de Licencia");
        // A fresh GridBagConstraints is made for each component, so no setting of one cell, such
        // as gridwidth or fill, carries over to the next.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // gridwidth 3 spreads the title over all three columns of the grid.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // Insets are top, left, bottom, right: the 30-pixel left and right margins are repeated by
        // the rows below, and the title gets a larger 20-pixel top margin.
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 5, 30);
        getContentPane().add(lblTitulo, gridBagConstraints);

        lblMensaje.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        lblMensaje.setText("No se encontró la licencia de este equipo. Ingrese los datos de activación.");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 30, 10, 30);
        getContentPane().add(lblMensaje, gridBagConstraints);

        lblEmpresa.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblEmpresa.setText("Empresa");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 10);
        getContentPane().add(lblEmpresa, gridBagConstraints);

        txtEmpresa.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        // Twenty columns of text set the preferred width that pack uses; fill HORIZONTAL then
        // stretches the field across both of its columns.
        txtEmpresa.setColumns(24);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        // gridwidth 2 covers columns 1 and 2, the same two columns the buttons occupy on the last
        // row.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 30);
        getContentPane().add(txtEmpresa, gridBagConstraints);

        lblCodigo.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblCodigo.setText("Código de Activación");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 10);
        getContentPane().add(lblCodigo, gridBagConstraints);

        txtCodigo.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        txtCodigo.setColumns(24);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 30);
        getContentPane().add(txtCodigo, gridBagConstraints);

        btnActivar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnActivar.setText("Activar");
        // The anonymous listener only forwards to btnActivarActionPerformed, which holds the
        // logic.
        btnActivar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnActivarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Activar sits in column 1 and Cancelar in column 2, both anchored east, so the pair lines
        // up at the right under the text fields.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 20, 10);
        getContentPane().add(btnActivar, gridBagConstraints);

        btnCancelar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 20, 30);
        getContentPane().add(btnCancelar, gridBagConstraints);

        // pack sizes the dialog to the preferred sizes of the grid; with setResizable(false) that
        // size then stays fixed.
        pack();
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes the binding fire whichever component of the dialog has focus,
     * such as either text field.
     */
    private void initListeners() {
        // Escape closes the dialog, as Cancelar does.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelar");
        // The action key "cancelar" must match the name put in the input map above, or Escape
        // would find no action.
        getRootPane().getActionMap().put("cancelar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding rather than disposing ends a modal setVisible(true) call while leaving
                // the dialog able to be shown again.
                setVisible(false);
            }
        });
    }

    private void btnActivarActionPerformed(ActionEvent evt) {
        // Trimming treats input of only spaces as empty: "  " in either field shows the warning
        // and returns before the error message.
        if (txtEmpresa.getText().trim().isEmpty() || txtCodigo.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Debe ingresar la empresa y el código de activación.", "Activación", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The licence server is not available, so the activation is always refused and the
        // dialog stays open; isDone is never set.
        JOptionPane.showMessageDialog(this, "La activación fue rechazada: no se pudo contactar al servidor de licencias.", "Activación", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same effect as Escape: hides the dialog without touching isDone.
     */
    private void btnCancelarActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Always false: the activation cannot complete in this build.
     */
    public boolean isDone() {
        return isDone;
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnActivar;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JLabel lblCodigo;
    private javax.swing.JLabel lblEmpresa;
    private javax.swing.JLabel lblMensaje;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JTextField txtCodigo;
    private javax.swing.JTextField txtEmpresa;
    // End of variables declaration
}
