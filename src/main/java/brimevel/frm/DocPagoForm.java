/*
 * A caller constructs the dialog and prepares it with either setNotaCredito or setMovBanco. It
 * then shows the dialog and reads isDone once it is hidden. The buttons, F10 and Escape all end in
 * aceptar or cancelar, and these only hide the dialog, so the caller still owns it afterwards. The
 * nota field tells the two modes apart: while it is null, accepting checks nothing, and once set,
 * accepting validates the form and writes into that same object. Each setter hides the other
 * mode's components before pack sizes the window.
 */
package brimevel.frm;

import com.toedter.calendar.JDateChooser;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import nescer.system.enu.TipoEstado;
import nescer.table.spn.SpanTable;
import nescer.table.utl.SpanCellRenderer;

import brimevel.com.DBM;
import brimevel.ent.ChequesC;
import brimevel.ent.MovBanco;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoPago;
import brimevel.spm.DocPagoSpanModel;
import brimevel.spm.MovBancoSpanModel;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;

/**
 * Modal dialog of a payment document. setNotaCredito completes a new client credit note: its
 * document and number, date and observations are chosen here (client and amount come from the
 * caller), and the note given is the one filled when accepted. setMovBanco only shows a saved bank
 * movement and the cheque deposited with it, read-only.
 */
public class DocPagoForm extends javax.swing.JDialog {

    /**
     * Outcome read through isDone(). It is false from construction and after cancelar, and it
     * becomes true only when aceptar gets past its checks.
     */
    private boolean isDone;
    /**
     * Stays null in the bank-movement mode, which is how aceptar chooses what to do. It is the
     * caller's own object, so a successful accept changes it in place.
     */
    private NotasCreditoC nota;

    /**
     * The dialog starts in neither mode. If neither setter is called before showing, every section
     * stays visible, the combo stays empty and aceptar simply closes with isDone true.
     */
    public DocPagoForm(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        initListeners();
        setIconImage(new ImageIcon(getClass().getResource("/img/DocPago.png")).getImage());
        setTitle("Documento de Pago");
        isDone = false;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pnlNota = new javax.swing.JPanel();
        lblDocumento = new javax.swing.JLabel();
        cmbDocumento = new javax.swing.JComboBox();
        lblNumero = new javax.swing.JLabel();
        txtNumero = new javax.swing.JTextField();
        lblFecha = new javax.swing.JLabel();
        jdcFecha = new JDateChooser();
        lblCliente = new javax.swing.JLabel();
        txtCliente = new javax.swing.JTextField();
        lblMonto = new javax.swing.JLabel();
        txtMonto = new javax.swing.JFormattedTextField();
        lblObservaciones = new javax.swing.JLabel();
        txtObservaciones = new javax.swing.JTextField();
        jspMovBanco = new javax.swing.JScrollPane();
        jspCheque = new javax.swing.JScrollPane();
        btnAceptar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();

        // Closing from the window frame disposes the dialog without passing through cancelar.
        // isDone therefore keeps its last value, which is false unless aceptar already ran.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        pnlNota.setLayout(new java.awt.GridBagLayout());

        lblDocumento.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblDocumento.setText("Documento:");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(lblDocumento, gridBagConstraints);

        cmbDocumento.setPreferredSize(new java.awt.Dimension(250, 26));
        cmbDocumento.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbDocumentoActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(cmbDocumento, gridBagConstraints);

        lblNumero.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblNumero.setText("Número:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(lblNumero, gridBagConstraints);

        txtNumero.setPreferredSize(new java.awt.Dimension(120, 26));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(txtNumero, gridBagConstraints);

        lblFecha.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblFecha.setText("Fecha:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(lblFecha, gridBagConstraints);

        jdcFecha.setPreferredSize(new java.awt.Dimension(150, 26));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(jdcFecha, gridBagConstraints);

        lblMonto.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblMonto.setText("Monto:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(lblMonto, gridBagConstraints);

        // The amount comes from the caller and is shown with two decimals and thousands
        // separators.
        txtMonto.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#,##0.00"))));
        txtMonto.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // The amount is display-only. aceptar never reads this field back, so nothing typed or set
        // here would reach the note.
        txtMonto.setEditable(false);
        txtMonto.setPreferredSize(new java.awt.Dimension(120, 26));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(txtMonto, gridBagConstraints);

        lblCliente.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblCliente.setText("Cliente:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(lblCliente, gridBagConstraints);

        // Only the client's name is shown. The client itself stays whatever the caller put on the
        // note.
        txtCliente.setEditable(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(txtCliente, gridBagConstraints);

        lblObservaciones.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblObservaciones.setText("Observaciones:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(lblObservaciones, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pnlNota.add(txtObservaciones, gridBagConstraints);

        // The content pane has four rows: the note panel, the movement table, the cheque table and
        // the buttons. GridBagLayout ignores hidden components, so a hidden row takes no space
        // after pack.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 10, 30);
        getContentPane().add(pnlNota, gridBagConstraints);

        jspMovBanco.setPreferredSize(new java.awt.Dimension(700, 90));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 5, 30);
        getContentPane().add(jspMovBanco, gridBagConstraints);

        jspCheque.setPreferredSize(new java.awt.Dimension(700, 65));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 10, 30);
        getContentPane().add(jspCheque, gridBagConstraints);

        btnAceptar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnAceptar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/OK.png"))); // NOI18N
        btnAceptar.setText("Aceptar");
        btnAceptar.setPreferredSize(new java.awt.Dimension(120, 41));
        btnAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // This cell takes all spare width and anchors to the east, which keeps both buttons
        // together at the right edge.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 20, 10);
        getContentPane().add(btnAceptar, gridBagConstraints);

        btnCancelar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnCancelar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/Cancel.png"))); // NOI18N
        btnCancelar.setText("Cancelar");
        btnCancelar.setPreferredSize(new java.awt.Dimension(120, 41));
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 20, 30);
        getContentPane().add(btnCancelar, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnAceptarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAceptarActionPerformed
        aceptar();
    }//GEN-LAST:event_btnAceptarActionPerformed

    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        cancelar();
    }//GEN-LAST:event_btnCancelarActionPerformed

    private void cmbDocumentoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbDocumentoActionPerformed
        // The document's correlativo is offered as the number. A document numbered by hand
        // (correlativo 0) lets the number be typed; otherwise the save assigns the next free one.
        Documentos documento = (Documentos) cmbDocumento.getSelectedItem();
        // The selection is null while the combo is empty. In that case the number field keeps its
        // previous text.
        if (documento != null) {
            txtNumero.setText(documento.getCorrelativo().toString());
            txtNumero.setEditable(documento.getCorrelativo() == 0);
        }
    }//GEN-LAST:event_cmbDocumentoActionPerformed

    /**
     * Shows the new note of the caller to be completed. The enabled client credit note documents
     * are offered, the note's own document first selected when it has one.
     */
    public void setNotaCredito(NotasCreditoC nota) {
        this.nota = nota;
        setTitle("Nota de Crédito");
        jspMovBanco.setVisible(false);
        jspCheque.setVisible(false);
        // A new EntityManager is opened for this one query and closed in finally. A failing query
        // is only logged, which leaves the combo empty, so aceptar will then refuse with the
        // missing-document message.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Only client credit note documents in the enabled state are listed, ordered by their
            // description.
            Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("tipo", TipoDocumento.NOTA_CREDITO_CL.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Documentos> resultlist = qr.getResultList();
            for (Documentos documento : resultlist) {
                // The first item added to the empty combo becomes its selection and fires
                // cmbDocumentoActionPerformed. Right after loading, the number field therefore
                // already shows the first document's correlativo.
                cmbDocumento.addItem(documento);
            }
        } catch (Exception ex) {
            Logger.getLogger(DocPagoForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        // A non-editable combo only selects an item equal to one in its list. If the note's
        // document is not among the listed ones, the first document stays selected along with its
        // proposed number.
        if (nota.getDocumento() != null) {
            cmbDocumento.setSelectedItem(nota.getDocumento());
        }
        // Selecting an item fires cmbDocumentoActionPerformed, which proposes the number; a
        // number the note already carries replaces it.
        if (nota.getNumero() != null) {
            txtNumero.setText(nota.getNumero().toString());
        }
        // A note without a date leaves the chooser empty, and aceptar then asks for one.
        jdcFecha.setDate(nota.getFecha());
        // The value is formatted with the default locale's symbols. For example, 1234.5 shows as
        // 1,234.50 where a comma groups thousands and a point marks decimals.
        txtMonto.setValue(nota.getMonto());
        // A note without a client shows an empty name rather than failing.
        txtCliente.setText(nota.getCliente() != null ? nota.getCliente().getNombre() : "");
        txtObservaciones.setText(nota.getObservaciones());
        // Packs again now that both tables are hidden, so the window shrinks to the note panel and
        // the buttons.
        pack();
    }

    /**
     * Shows a saved bank movement and, when one was deposited with it, its cheque. Nothing can be
     * changed.
     */
    public void setMovBanco(MovBanco movbanco) {
        // With Cancel hidden, the button only offers accepting. Escape is still bound to cancelar,
        // though, so isDone can still come back false in this mode.
        pnlNota.setVisible(false);
        btnCancelar.setVisible(false);
        // The movement model shows the amount on the side of its payment type.
        TipoPago tipo = movbanco.getIngreso() > 0 ? TipoPago.INGRESO : TipoPago.EGRESO;
        MovBancoSpanModel modeloMovBanco = new MovBancoSpanModel(tipo);
        modeloMovBanco.setMovBanco(movbanco);
        modeloMovBanco.setReadOnly(true);
        SpanTable tabMovBanco = new SpanTable(modeloMovBanco);
        // Cells whose class has no renderer of its own are drawn by SpanCellRenderer, which the
        // span models are displayed with.
        tabMovBanco.setDefaultRenderer(Object.class, new SpanCellRenderer());
        jspMovBanco.setViewportView(tabMovBanco);
        setTitle("Movimiento Bancario " + movbanco.getTipo());
        // instanceof is false for null. A movement with no payment document, or with one that is
        // not a ChequesC, therefore hides the cheque table.
        if (movbanco.getDocPago() instanceof ChequesC) {
            DocPagoSpanModel modeloCheque = new DocPagoSpanModel(ChequesC.class);
            modeloCheque.setObject(movbanco.getDocPago());
            modeloCheque.setReadOnly(true);
            SpanTable tabCheque = new SpanTable(modeloCheque);
            tabCheque.setDefaultRenderer(Object.class, new SpanCellRenderer());
            jspCheque.setViewportView(tabCheque);
        } else {
            jspCheque.setVisible(false);
        }
        // Sizes the window to the movement table, plus the cheque table when it was left visible.
        pack();
    }

    /**
     * True when the dialog was accepted; for a credit note, its data were then written to it.
     */
    public boolean isDone() {
        return isDone;
    }

    private void initListeners() {
        // F10 accepts and Escape cancels from anywhere in the dialog.
        getRootPane().registerKeyboardAction((ActionEvent e) -> {
            aceptar();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction((ActionEvent e) -> {
            cancelar();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * A credit note needs a document, a whole number and a date before it is written; the first
     * one missing is told to the user and the dialog stays open. A bank movement is only closed.
     */
    private void aceptar() {
        // When nota is null this block is skipped, and accepting only records the outcome and
        // hides the dialog.
        if (nota != null) {
            Documentos documento = (Documentos) cmbDocumento.getSelectedItem();
            Long numero;
            try {
                // Surrounding spaces are trimmed, so " 0042 " gives 42. Blank text, letters, a
                // decimal such as 12.5 or a value beyond the long range all leave numero null.
                numero = Long.parseLong(txtNumero.getText().trim());
            } catch (NumberFormatException ex) {
                numero = null;
            }
            String mensaje = null;
            if (documento == null) {
                mensaje = "Debe seleccionar un Documento.";
            } else if (numero == null) {
                mensaje = "Debe asignar un Número.";
            } else if (jdcFecha.getDate() == null) {
                mensaje = "Debe asignar una Fecha.";
            }
            if (mensaje != null) {
                JOptionPane.showMessageDialog(this, mensaje, "Nota de Crédito", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Nothing is written until all three checks pass. A refused accept therefore leaves
            // the caller's note exactly as it was.
            nota.setDocumento(documento);
            nota.setNumero(numero);
            nota.setFecha(jdcFecha.getDate());
            // Observations are stored trimmed, and an empty field is stored as an empty string,
            // not as null.
            nota.setObservaciones(txtObservaciones.getText().trim());
        }
        // Hiding a modal dialog returns control to the caller's setVisible(true), where isDone is
        // then read.
        isDone = true;
        setVisible(false);
    }

    /**
     * The note is never touched here. Any document, number or date chosen in the form is
     * discarded.
     */
    private void cancelar() {
        isDone = false;
        setVisible(false);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAceptar;
    private javax.swing.JButton btnCancelar;
    /**
     * Holds Documentos objects without a type parameter, so every read casts the selected item.
     */
    private javax.swing.JComboBox cmbDocumento;
    private JDateChooser jdcFecha;
    private javax.swing.JScrollPane jspCheque;
    private javax.swing.JScrollPane jspMovBanco;
    private javax.swing.JLabel lblCliente;
    private javax.swing.JLabel lblDocumento;
    private javax.swing.JLabel lblFecha;
    private javax.swing.JLabel lblMonto;
    private javax.swing.JLabel lblNumero;
    private javax.swing.JLabel lblObservaciones;
    private javax.swing.JPanel pnlNota;
    private javax.swing.JTextField txtCliente;
    private javax.swing.JFormattedTextField txtMonto;
    private javax.swing.JTextField txtNumero;
    private javax.swing.JTextField txtObservaciones;
    // End of variables declaration//GEN-END:variables

}
