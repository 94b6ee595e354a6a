/*
 * Swing internal window that records, reloads, deletes and prints a cash or bank operation: a span
 * table edits the OperacionesCaja header, and a tab pane below holds the cash amount, a bank
 * movement table, credit notes or a cheque list, depending on the mode. The constructor builds
 * both span tables and sets isMovCaja and tipo; setOperacionCaja then removes the tabs that do not
 * fit the mode and attaches listeners, and inicializarDatos resets everything to an editable blank
 * state. The host window drives it through nuevo, cancelar, guardar, eliminar and evento. guardar
 * runs validarDatos, then asignarDatos turns the screen into movcajaList, movbancoList and
 * movgastoList, which OperacionesJPA persists before optional printing. cargarOperacion fills the
 * form from a searched movement and makes it read-only; guardar acts only while the header
 * operation has no id.
 */
package brimevel.frm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import nescer.print.bns.DocoPrint;
import nescer.print.bns.PrinterDoco;
import nescer.print.enu.TipoImpresion;
import nescer.print.utl.PrintTools;
import nescer.system.frm.MenuForm;
import nescer.system.utl.NsrTools;
import nescer.table.frm.InternalForm;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanModel;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.dsm.ChequesDS;
import brimevel.dsm.RecibosDS;
import brimevel.ent.Entidades;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.ent.MovGasto;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoMovBanco;
import brimevel.enu.TipoPago;
import brimevel.spm.AnticiposSpanModel;
import brimevel.spm.MovBancoSpanModel;
import brimevel.spm.OperacionCajaSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.tbm.ChequesCTableModel;
import brimevel.tbm.NotasCreditoCTableModel;
import brimevel.tbm.SearchDocsPagoTableModel;
import brimevel.tbm.SearchMovBancoTableModel;
import brimevel.tbm.SearchMovCajaTableModel;

public class OperacionCajaForm extends InternalForm {

    /**
     * Header table; its model is either the OperacionCajaSpanModel built here or the SpanModel
     * handed to the one-argument constructor.
     */
    private final SpanTable tabOperacionCaja;
    private final SpanTable tabMovBanco;
    /**
     * Stays null when a SpanModel is passed in. Then cargarOperacion finds nothing to load,
     * guardar shows only the read-only message and eliminar does nothing.
     */
    private OperacionCajaSpanModel modeloOperacionCaja;
    /**
     * Bank movement editor. It is always built, but it is only shown in the Cheque or Deposito tab
     * when the form works on bank movements.
     */
    private final MovBancoSpanModel modeloMovBanco;
    /**
     * Created only by setNotas (cash EGRESO mode); every use is guarded by a null check except the
     * note loop in asignarDatos, which runs only in that same mode.
     */
    private NotasCreditoCTableModel modeloNotas;
    /**
     * Created only by setChequesEx, i.e. when the header model is an AnticiposSpanModel; that is
     * also the only mode that keeps the Cheques tab and its delete button.
     */
    private ChequesCTableModel modeloChequesC;
    private final TipoPago tipo;
    /**
     * True for the one-argument constructor or when movClass is MovCaja; it picks cash versus bank
     * handling in tab setup, loading, validation, assignment and printing.
     */
    private boolean isMovCaja;
    /**
     * The lists below are rebuilt by asignarDatos just before each save and passed to
     * OperacionesJPA. inicializarDatos clears the first two; movgastoList is reset only by
     * asignarDatos.
     */
    private List<MovCaja> movcajaList = null;
    private List<MovBanco> movbancoList = null;
    private List<MovGasto> movgastoList = null;
    
    /**
     * Wraps an externally supplied header model; it is treated as a cash operation of type INGRESO
     * with no movement class.
     */
    public OperacionCajaForm(SpanModel modelo) {
        this(modelo, null, TipoPago.INGRESO);
    }

    public OperacionCajaForm(Class movClass, TipoPago tipo) {
        this(null, movClass, tipo);
    }

    /**
     * The step order matters: initComponents must create the widgets first, and isMovCaja and tipo
     * must be set before setOperacionCaja reads them. setOperacionCaja must run before
     * inicializarDatos, because it creates modeloNotas, which inicializarDatos then resets.
     */
    public OperacionCajaForm(SpanModel modelo, Class movClass, TipoPago tipo) {
        initComponents();
        modeloChequesC = null;
        modeloOperacionCaja = null;

        // The final field tabOperacionCaja is assigned in both branches, so it is non-null after
        // this block; its cell editor comes from whichever model backs it.
        if (modelo == null) {
            modeloOperacionCaja = new OperacionCajaSpanModel(movClass, tipo);
            tabOperacionCaja = new SpanTable(modeloOperacionCaja);
            tabOperacionCaja.setDefaultEditor(Object.class, modeloOperacionCaja.getCellEditor());
        } else {
            tabOperacionCaja = new SpanTable(modelo);
            tabOperacionCaja.setDefaultEditor(Object.class, modelo.getCellEditor());
        }

        // Rebinds Enter, while focus is anywhere inside the table, to the action registered under
        // the name selectColumnCell.
        tabOperacionCaja.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosOperacion.setViewportView(tabOperacionCaja);
        tabOperacionCaja.setDefaultRenderer(Object.class, new SpanCellRenderer());
        // Saved column settings are looked up by model name; this only happens when the form built
        // its own header model, because a model passed in is not queried for a name.
        if (modeloOperacionCaja != null) {
            TabSettings.loadColsSet(tabOperacionCaja, modeloOperacionCaja.getModelName());
        }

        // The bank model gets the same tipo as the header, so its columns follow the INGRESO or
        // EGRESO mode.
        modeloMovBanco = new MovBancoSpanModel(tipo);
        tabMovBanco = new SpanTable(modeloMovBanco);
        tabMovBanco.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        tabMovBanco.setDefaultRenderer(Object.class, new SpanCellRenderer());

        tabMovBanco.setDefaultEditor(Object.class, modeloMovBanco.getCellEditor());
        TabSettings.loadColsSet(tabMovBanco, modeloMovBanco.getModelName());

        isMovCaja = false;
        // Any externally supplied model also counts as cash, whatever movClass is.
        if (modelo != null || (movClass != null && movClass.equals(MovCaja.class))) {
            isMovCaja = true;
        }

        this.tipo = tipo;

        setOperacionCaja();
        inicializarDatos();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // NetBeans form code. It builds a scrollable header area on row 0 and a tab pane on row 1
        // of a GridBagLayout; the tab pane takes all extra vertical space (weighty 1).
        jspDatosOperacion = new JScrollPane();
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        lblEfectivo = new JLabel();
        txtEfectivo = new JFormattedTextField();
        jPanel2 = new JPanel();
        jspCheque = new JScrollPane();
        jPanel3 = new JPanel();
        txtNumeroTarjeta = new JTextField();
        lblEfectivo6 = new JLabel();
        txtDescripTarjeta = new JTextField();
        lblEfectivo7 = new JLabel();
        lblEfectivo8 = new JLabel();
        jPanel4 = new JPanel();
        jspDeposito = new JScrollPane();
        pnlNotas = new JPanel();
        jScrollPane5 = new JScrollPane();
        tabNotas = new JTable();
        btnEliminarNt = new JButton();
        pnlCheques = new JPanel();
        jScrollPane3 = new JScrollPane();
        tabCheques = new JTable();
        btnEliminarCh = new JButton();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        getContentPane().setLayout(new GridBagLayout());

        // The header scroll pane is held at 100 pixels high by its minimum, preferred and maximum
        // sizes, so only the tab pane below grows when the window is resized.
        jspDatosOperacion.setMaximumSize(new Dimension(32767, 100));
        jspDatosOperacion.setMinimumSize(new Dimension(23, 100));
        jspDatosOperacion.setPreferredSize(new Dimension(2, 100));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 30, 10, 30);
        getContentPane().add(jspDatosOperacion, gridBagConstraints);

        jTabbedPane1.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        lblEfectivo.setFont(new Font("Tahoma", 1, 24)); // NOI18N
        lblEfectivo.setText("Monto:");
        lblEfectivo.setHorizontalTextPosition(SwingConstants.LEFT);

        // Shows and parses the cash amount with two decimals and a thousands separator; for
        // example, 1234.5 displays as 1,234.50. The parsed value is what validarDatos and
        // asignarDatos read through getValue.
        txtEfectivo.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#,##0.00"))));
        txtEfectivo.setHorizontalAlignment(SwingConstants.RIGHT);
        txtEfectivo.setFont(new Font("Tahoma", 0, 24)); // NOI18N
        txtEfectivo.setMinimumSize(new Dimension(6, 40));
        txtEfectivo.setPreferredSize(new Dimension(6, 40));
        // Selecting the whole text on focus means a typed amount replaces the old one instead of
        // being appended to it.
        txtEfectivo.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                txtEfectivoFocusGained(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // In these GroupLayout calls, -2 and -1 are GroupLayout.PREFERRED_SIZE and DEFAULT_SIZE,
        // so the amount field keeps a fixed preferred width of 250 pixels.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(62, 62, 62)
                .addComponent(lblEfectivo)
                .addGap(38, 38, 38)
                .addComponent(txtEfectivo, -2, 250, -2)
                .addContainerGap(1211, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(35, 35, 35)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblEfectivo)
                    .addComponent(txtEfectivo, -2, -1, -2))
                .addContainerGap(455, Short.MAX_VALUE))
        );

        // Tabs are added in the fixed order Efectivo 0, Cheque 1, Tarjeta 2, Deposito 3, Nota
        // Credito 4, Cheques 5; setOperacionCaja removes tabs by these indices.
        jTabbedPane1.addTab("Efectivo", new ImageIcon(getClass().getResource("/img/Efectivo.png")), jPanel1);

        // The Cheque and Deposito panels are empty scroll panes here; setCheques or setDepositos
        // later places the bank movement table in one of them.
        jPanel2.setLayout(new BorderLayout());
        jPanel2.add(jspCheque, BorderLayout.CENTER);

        jTabbedPane1.addTab("Cheque", new ImageIcon(getClass().getResource("/img/Cheques.png")), jPanel2);

        // The card fields and labels are laid out but never read by any method in this class.
        txtNumeroTarjeta.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        txtNumeroTarjeta.setHorizontalAlignment(SwingConstants.LEFT);

        lblEfectivo6.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        lblEfectivo6.setText("Número:");
        lblEfectivo6.setHorizontalTextPosition(SwingConstants.RIGHT);

        txtDescripTarjeta.setFont(new Font("Tahoma", 0, 12)); // NOI18N
        txtDescripTarjeta.setHorizontalAlignment(SwingConstants.LEFT);

        lblEfectivo7.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        lblEfectivo7.setText("Descripcion:");
        lblEfectivo7.setHorizontalTextPosition(SwingConstants.RIGHT);

        lblEfectivo8.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        lblEfectivo8.setText("Monto:");
        lblEfectivo8.setHorizontalTextPosition(SwingConstants.RIGHT);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel3Layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(lblEfectivo7)
                            .addComponent(lblEfectivo6))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                .addComponent(txtNumeroTarjeta, -2, 191, -2)
                                .addGap(0, 1342, Short.MAX_VALUE))
                            .addComponent(txtDescripTarjeta)))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(lblEfectivo8)
                        .addGap(178, 178, 178)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(27, 27, 27)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(txtNumeroTarjeta, -2, -1, -2)
                    .addComponent(lblEfectivo6))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(txtDescripTarjeta, -2, -1, -2)
                    .addComponent(lblEfectivo7))
                .addGap(22, 22, 22)
                .addComponent(lblEfectivo8)
                .addContainerGap(402, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Tarjeta", new ImageIcon(getClass().getResource("/img/Tarjeta.png")), jPanel3);

        jPanel4.setLayout(new BorderLayout());
        jPanel4.add(jspDeposito, BorderLayout.CENTER);

        jTabbedPane1.addTab("Deposito", new ImageIcon(getClass().getResource("/img/Deposito.png")), jPanel4);

        // A placeholder one-column model; in cash EGRESO mode setNotas replaces it with
        // NotasCreditoCTableModel.
        tabNotas.setModel(new DefaultTableModel(
            new Object [][] {},
            new String [] {
                "Datos"
            }
        ));
        tabNotas.setRowHeight(27);
        jScrollPane5.setViewportView(tabNotas);

        btnEliminarNt.setText("Eliminar");
        btnEliminarNt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEliminarNtActionPerformed(evt);
            }
        });

        GroupLayout pnlNotasLayout = new GroupLayout(pnlNotas);
        pnlNotas.setLayout(pnlNotasLayout);
        pnlNotasLayout.setHorizontalGroup(
            pnlNotasLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlNotasLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlNotasLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane5, -1, 1626, Short.MAX_VALUE)
                    .addGroup(pnlNotasLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnEliminarNt)))
                .addContainerGap())
        );
        pnlNotasLayout.setVerticalGroup(
            pnlNotasLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlNotasLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnEliminarNt)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane5, -1, 479, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("Nota Credito", new ImageIcon(getClass().getResource("/img/DocPago.png")), pnlNotas);

        // A placeholder model; setChequesEx swaps in ChequesCTableModel when the header is an
        // anticipo.
        tabCheques.setModel(new DefaultTableModel(
            new Object [][] {},
            new String [] {
                "Datos"
            }
        ));
        tabCheques.setRowHeight(27);
        jScrollPane3.setViewportView(tabCheques);

        btnEliminarCh.setText("Eliminar");
        btnEliminarCh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEliminarChActionPerformed(evt);
            }
        });

        GroupLayout pnlChequesLayout = new GroupLayout(pnlCheques);
        pnlCheques.setLayout(pnlChequesLayout);
        pnlChequesLayout.setHorizontalGroup(
            pnlChequesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlChequesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlChequesLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane3, -1, 1626, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, pnlChequesLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnEliminarCh)))
                .addContainerGap())
        );
        pnlChequesLayout.setVerticalGroup(
            pnlChequesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlChequesLayout.createSequentialGroup()
                .addComponent(btnEliminarCh)
                .addGap(4, 4, 4)
                .addComponent(jScrollPane3, -1, 492, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("Cheques", new ImageIcon(getClass().getResource("/img/Cheques.png")), pnlCheques);

        // The tab pane spans one grid column, while the header spans two (gridwidth 2).
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 30, 30, 30);
        getContentPane().add(jTabbedPane1, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnEliminarNtActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEliminarNtActionPerformed
        // getSelectedRow returns -1 when nothing is selected, so the click is ignored then. The
        // view row index is passed straight to the model as the row to remove.
        if (tabNotas.getSelectedRow() >= 0) {
            modeloNotas.removeRow(tabNotas.getSelectedRow());
        }
    }//GEN-LAST:event_btnEliminarNtActionPerformed

    private void btnEliminarChActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEliminarChActionPerformed
        // Same guard as for notes; this button sits only on the Cheques tab, which survives only
        // in anticipo mode, where modeloChequesC exists.
        if (tabCheques.getSelectedRow() >= 0) {
            modeloChequesC.removeRow(tabCheques.getSelectedRow());
        }
    }//GEN-LAST:event_btnEliminarChActionPerformed

    private void txtEfectivoFocusGained(FocusEvent evt) {//GEN-FIRST:event_txtEfectivoFocusGained
        // Selects the whole current text so the next keystroke overwrites it.
        txtEfectivo.setSelectionStart(0);
        txtEfectivo.setSelectionEnd(txtEfectivo.getText().length());
    }//GEN-LAST:event_txtEfectivoFocusGained

    /**
     * Lets the user pick a saved movement in a search window and shows its operation read-only.
     * Cash mode searches MovCaja; bank mode searches MovBanco. The choice is read after setVisible
     * returns, and the window is then disposed. Any exception is logged, and the entity manager is
     * closed in finally in every case.
     */
    public void cargarOperacion() {
        Object mov = null;
        EntityManager em = null;

        try {
            if (isMovCaja) {
                // With an externally supplied model there is no OperacionCajaSpanModel to fill, so
                // no search is offered and mov stays null.
                if (modeloOperacionCaja != null) {

                    SearchMovCajaTableModel modelo = new SearchMovCajaTableModel(tipo);
                    SearchForm busquedaOperacion = new SearchForm(modelo, 1, Sistema.getInstance().isAsterisco(), true);
                    modelo.cargarDatos();
                    busquedaOperacion.setLocationRelativeTo(this);
                    busquedaOperacion.setVisible(true);
                    mov = (MovCaja) busquedaOperacion.getSelectObject();
                    busquedaOperacion.dispose();
                }
            } else {
                SearchMovBancoTableModel modelo = new SearchMovBancoTableModel(tipo);
                SearchForm busquedaOperacion = new SearchForm(modelo, 1, Sistema.getInstance().isAsterisco(), true);
                modelo.cargarDatos();
                busquedaOperacion.setLocationRelativeTo(this);
                busquedaOperacion.setVisible(true);
                mov = (MovBanco) busquedaOperacion.getSelectObject();
                busquedaOperacion.dispose();
            }

            // A cancelled search leaves mov null, and the current screen is then left untouched.
            if (mov != null) {
                OperacionesCaja operacion;
                // The form is reset first so that data from an earlier load does not mix with the
                // new one; the read-only flags are applied after the data is filled in.
                inicializarDatos();

                if (mov instanceof MovCaja) {
                    MovCaja movcaja = (MovCaja) mov;
                    operacion = movcaja.getOperacion();

                    // Only a plain cash line shows its amount. Ingreso and egreso are summed
                    // because a line carries its value in one of them; for example, egreso 150
                    // with ingreso 0 shows 150. Lines tied to a payment document leave the amount
                    // at the 0 set by inicializarDatos.
                    if (movcaja.getDocPago() == null) {
                        txtEfectivo.setValue(movcaja.getEgreso() + movcaja.getIngreso());
                    }

                } else {
                    MovBanco movbanco = (MovBanco) mov;
                    operacion = movbanco.getOperacion();
                    modeloMovBanco.setMovBanco(movbanco);
                }

                // modeloOperacionCaja is non-null here: a MovCaja is found only when it exists,
                // and the bank path is only reachable with the two-argument constructor, which
                // always builds it.
                modeloOperacionCaja.clearData();
                modeloOperacionCaja.setOperacion(operacion);

                em = DBM.getEntityManagerFactory().createEntityManager();
                // Fetches the expense movements stored with this operation; each one's gasto is
                // handed to the header model in result order.
                Query qr = em.createQuery("SELECT m FROM MovGasto m WHERE m.idoperacion = :operacion", MovGasto.class);
                qr.setParameter("operacion", operacion);
                List<MovGasto> movgastolist = qr.getResultList();
                for (MovGasto movgasto : movgastolist) {
                    modeloOperacionCaja.setGasto(movgasto.getGasto());
                }

                // Every editor is locked and both delete buttons are disabled so the loaded
                // operation cannot be changed; nuevo or cancelar unlock it again through
                // inicializarDatos.
                modeloOperacionCaja.setReadOnly(true);
                modeloMovBanco.setReadOnly(true);
                txtEfectivo.setEditable(false);

                if (modeloNotas != null) {
                    modeloNotas.setReadOnly(true);
                    modeloNotas.cargarDatos(operacion);
                }

                btnEliminarNt.setEnabled(false);
                btnEliminarCh.setEnabled(false);

            }

        } catch (Exception ex) {
            Logger.getLogger(OperacionCajaForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }

    }

    /**
     * Restores the editable blank state: amount 0, header and bank tables cleared and unlocked,
     * movement lists dropped, notes reset and delete buttons enabled. It is used at construction,
     * after a load, a save or a delete, and by nuevo and cancelar.
     */
    private void inicializarDatos() {
        txtEfectivo.setValue(new Double(0));
        // Goes through the table rather than modeloOperacionCaja, so the reset also works when an
        // external model backs the header.
        tabOperacionCaja.getSpanModel().clearData();
        tabOperacionCaja.getSpanModel().setReadOnly(false);
        modeloMovBanco.clearData();
        modeloMovBanco.setReadOnly(false);
        txtEfectivo.setEditable(true);
        movcajaList = null;
        movbancoList = null;

        if (modeloNotas != null) {
            modeloNotas.setReadOnly(false);
            modeloNotas.inicializarDatos();
        }

        btnEliminarNt.setEnabled(true);
        btnEliminarCh.setEnabled(true);
    }

    /**
     * Both nuevo and cancelar simply discard the screen contents.
     */
    @Override
    public void nuevo() {
        inicializarDatos();
    }

    @Override
    public void cancelar() {
        inicializarDatos();
    }

    @Override
    public void guardar() {
        // Saving is allowed only for a new operation, one whose id is still null. Loaded
        // operations, and forms without their own header model, get the read-only message instead.
        if (modeloOperacionCaja != null && modeloOperacionCaja.getOperacion().getIdoperacion() == null) {

            if (validarDatos()) {

                // asignarDatos must run after validation and before setSaveData, because it
                // rebuilds the lists that are passed there.
                asignarDatos();

                PrinterDoco printerdoco = null;

                // The print layout is looked up by the file name of the operation's document type.
                // If the stored layout has no doco of its own, the document's doco is used.
                if (modeloOperacionCaja.getOperacion().getDocumento() != null) {
                    printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloOperacionCaja.getOperacion().getDocumento().getFileName());
                    if (printerdoco != null && printerdoco.getDoco() == null) {
                        printerdoco.setDoco(modeloOperacionCaja.getOperacion().getDocumento().getDoco());
                    }
                }

                OperacionesJPA gastojpa = new OperacionesJPA(DBM.getDataBaseManager());
                gastojpa.setSaveData(modeloOperacionCaja.getOperacion(), movcajaList, movbancoList, movgastoList);

                // updateSaldoNotas runs before the note list is handed over, so the saved notes
                // carry their updated balances.
                if (modeloNotas != null) {
                    modeloNotas.updateSaldoNotas();
                    gastojpa.setNotasCList(modeloNotas.getDataList());
                }

                // Persisting happens inside OperacionesJPA. The audit entry is written only when
                // saveData reports success, with the operation's id and description.
                if (gastojpa.saveData()) {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),
                            SBSesion.getInstance().getTerminal(), modeloOperacionCaja.getOperacion().getIdoperacion(),
                            OperacionesCaja.class, modeloOperacionCaja.getOperacion().getDescripcion());

                    // flag decides whether the screen is cleared. A layout marked inmediato prints
                    // the receipt directly; otherwise a menu is offered, and option 0 from it
                    // keeps the saved data on screen. With no layout, nothing is printed and the
                    // screen is cleared.
                    boolean flag = true;
                    if (printerdoco != null && printerdoco.isInmediato()) {
                        imprimirRecibo(printerdoco);
                    } else if (printerdoco != null) {
                        if (isMovCaja) {
                            flag = opcionesMovCaja();
                        } else {
                            flag = opcionesMovBanco();
                        }
                    }

                    if (flag) {
                        inicializarDatos();
                    }

                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "La operación en pantalla es sólo de lectura", "Edición de Movimientos", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Deletes the operation on screen. It acts only when it has an id, that id lies inside this
     * installation's id range, and the user answers Si.
     */
    @Override
    public void eliminar() {
        if (modeloOperacionCaja != null) {

            String descripcion = modeloOperacionCaja.getOperacion().getDescripcion();
            Integer identidad = modeloOperacionCaja.getOperacion().getIdoperacion();

            if (identidad != null) {

                // The id must lie inside [getMinIdDB, getMaxIdDB]; for example, with a range of
                // 1000 to 1999, id 2500 is refused with the warning and nothing is deleted.
                if ((identidad.intValue() < Sistema.getInstance().getMinIdDB().intValue()) || (identidad.intValue() > Sistema.getInstance().getMaxIdDB().intValue())) {
                    JOptionPane.showMessageDialog(this, "Solo se puede eliminar la Operación donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // The default button is "No", so simply confirming the dialog does not delete.
                String[] selections = {"Si", "No"};

                String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea eliminar la operación en pantalla?\n", "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);

                if (opcion.equalsIgnoreCase("si")) {
                    OperacionesJPA anularjpa = new OperacionesJPA(DBM.getDataBaseManager());
                    // Deletion also receives the operation date. The description is captured
                    // before the delete so the audit entry can still name the operation
                    // afterwards.
                    anularjpa.setDeleteData(modeloOperacionCaja.getOperacion(), modeloOperacionCaja.getOperacion().getFecha());
                    if (anularjpa.deleteData()) {

                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),
                                SBSesion.getInstance().getTerminal(), identidad,
                                OperacionesCaja.class, "Eliminación, " + descripcion);

                        inicializarDatos();
                    } else {
                        JOptionPane.showMessageDialog(this, "No se pudo eliminar la operación.", "Aviso", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

        }
    }

    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR":
                cargarOperacion();
                break;
            case "EDITAR":
                JOptionPane.showMessageDialog(this, "Opción no disponible", "Edición de Operación", JOptionPane.INFORMATION_MESSAGE);
                break;
            case "CONFIGURAR":
                // Opens the printer setup for the cheque layout of the chosen account. Its name is
                // "ch" plus the account number, the same name imprimirMovBanco prints with; for
                // example, account 12345 gives "ch12345". Nothing happens until an account is
                // selected.
                if (modeloMovBanco != null && modeloMovBanco.getMovBanco().getCuenta() != null) {
                    DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
                    docoprint.setPrinter("ch" + modeloMovBanco.getMovBanco().getCuenta().getNumero());
                }
                break;
            case "IMPRIMIR":
                // Cash operations print only the receipt. Bank operations get the menu with
                // receipt, cheque and continue options.
                if (isMovCaja) {
                    imprimirRecibo(null);
                } else {
                    opcionesMovBanco();
                }
                break;
        }
    }

    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Wires navigation and amount syncing. It must run after setNotas or setChequesEx have swapped
     * table models, because each listener attaches to the model the table has at that moment.
     */
    private void initListeners() {
        tabOperacionCaja.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // After each cell edit, the selection moves to the next field to fill, following
                // the header's fixed cell layout. In EGRESO mode, caja or cuenta jumps to row 1,
                // column 3; otherwise it jumps to row 2, column 1. Finishing descripcion moves on
                // to the first editable cell of the bank table.
                if (e.getType() == TableModelEvent.UPDATE) {

                    // getIdDato maps an edited cell back to the name of its data field, so the
                    // navigation does not depend on column positions.
                    String dato = tabOperacionCaja.getSpanModel().getIdDato(e.getFirstRow(), e.getColumn());
                    if (dato.equalsIgnoreCase("fecha")) {
                        tabOperacionCaja.changeSelection(1, 1, false, false);
                    } else if (dato.equalsIgnoreCase("caja") || dato.equalsIgnoreCase("cuenta")) {
                        if (tipo == TipoPago.EGRESO) {
                            tabOperacionCaja.changeSelection(1, 3, false, false);
                        } else {
                            tabOperacionCaja.changeSelection(2, 1, false, false);
                        }
                    } else if (dato.equalsIgnoreCase("gasto")) {
                        tabOperacionCaja.changeSelection(2, 1, false, false);
                    } else if (dato.equalsIgnoreCase("descripcion")) {
                        tabMovBanco.changeSelection(0, 1, false, false);                      
                    }
                }
            }
        });

        tabOperacionCaja.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });

        tabMovBanco.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Moves through the bank table in the order cuenta, tipo, numero, nombre, using
                // the same cell-to-field mapping as the header.
                if (e.getType() == TableModelEvent.UPDATE) {
                    String dato = modeloMovBanco.getIdDato(e.getFirstRow(), e.getColumn());
                    if (dato.equalsIgnoreCase("cuenta")) {
                        tabMovBanco.changeSelection(1, 1, false, false);
                    } else if (dato.equalsIgnoreCase("tipo")) {
                        tabMovBanco.changeSelection(1, 4, false, false);
                    } else if (dato.equalsIgnoreCase("numero")) {
                        tabMovBanco.changeSelection(2, 1, false, false);
                    } else if (dato.equalsIgnoreCase("nombre")) {
                        tabMovBanco.changeSelection(2, 4, false, false);
                    } 
                }
            }
        });

        // Links the cash amount to the credit notes while the form is editable. A positive note
        // total locks the amount at that value; for example, monto 200 sets 200 and makes the
        // field non-editable. A total of 0 or less resets the amount to 0 and unlocks it. In modes
        // without notes the table keeps its placeholder model.
        tabNotas.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (!modeloNotas.isReadOnly()) {

                    double monto = modeloNotas.getMonto();

                    if (monto > 0) {
                        txtEfectivo.setValue(monto);
                        txtEfectivo.setEditable(false);
                    } else {
                        txtEfectivo.setValue(0);
                        txtEfectivo.setEditable(true);
                    }
                }
            }
        });

        // A click on the window itself moves keyboard focus to the clicked component.
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component componente = e.getComponent();
                componente.requestFocus();
            }
        });

    }

    /**
     * Keeps only the tabs the mode needs, removing them in descending index order so the indices
     * still left stay valid. Anticipo cash keeps Efectivo and Cheques. Other cash keeps Efectivo,
     * plus Nota Credito for EGRESO. Bank INGRESO ends with only Deposito, and bank EGRESO with
     * only Cheque, after tab 0 (Efectivo) is removed.
     */
    private void setOperacionCaja() {
        modeloNotas = null;
        if (isMovCaja) {
            // An anticipo header model is recognised by its class. It is handled apart from other
            // cash modes and gets the editable cheque list.
            if (tabOperacionCaja.getSpanModel() instanceof AnticiposSpanModel) {
                jTabbedPane1.remove(4);
                jTabbedPane1.remove(3);
                jTabbedPane1.remove(2);
                jTabbedPane1.remove(1);
                setChequesEx();
                modeloChequesC.inicializarDatos();
            } else {
                jTabbedPane1.remove(5);
                // For cash INGRESO the Nota Credito tab goes, because credit notes are only
                // applied to payments out.
                if (tipo == TipoPago.INGRESO) {
                    jTabbedPane1.remove(4);
                } else {
                    setNotas();
                }

                jTabbedPane1.remove(3);
                jTabbedPane1.remove(2);
                jTabbedPane1.remove(1);
            }
        } else {
            jTabbedPane1.remove(5);
            jTabbedPane1.remove(4);

            // For bank INGRESO the bank table goes into the Deposito tab; for EGRESO it goes into
            // the Cheque tab. In both cases the cash tab is removed afterwards, because bank
            // operations do not use txtEfectivo for input.
            if (tipo == TipoPago.INGRESO) {
                jTabbedPane1.remove(2);
                jTabbedPane1.remove(1);
                setDepositos();
            }

            if (tipo == TipoPago.EGRESO) {
                jTabbedPane1.remove(3);
                jTabbedPane1.remove(2);
                setCheques();
            }

            jTabbedPane1.remove(0);
        }
        initListeners();
    }

    /**
     * The same tabMovBanco instance is shown here or in setDepositos, never in both.
     */
    private void setCheques() {
        jspCheque.setViewportView(tabMovBanco);
    }

    /**
     * Makes the cheque list editable: Fecha uses a date chooser, Banco a combo of all entities
     * sorted by description, and numbers use FormatCellEditor; Enter moves to the next column. A
     * query error is logged and the table keeps its placeholder model, and the entity manager is
     * closed in every case.
     */
    private void setChequesEx() {

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try {
            Query qr = em.createQuery("SELECT e FROM Entidades e ORDER BY e.descripcion", Entidades.class);
            JComboBox combo = new JComboBox<>();
            List<Entidades> resultlist = qr.getResultList();
            for (Entidades entidad : resultlist) {
                combo.addItem(entidad);
            }
            modeloChequesC = new ChequesCTableModel(false);
            tabCheques.setModel(modeloChequesC);
            // Columns are found by header name and converted to view indices, so the editors still
            // land on the right columns if the columns are reordered.
            TableColumn column = tabCheques.getColumnModel().getColumn(tabCheques.convertColumnIndexToView(modeloChequesC.findColumn("Fecha")));
            column.setCellEditor(new JDateChooserCellEditor());
            column = tabCheques.getColumnModel().getColumn(tabCheques.convertColumnIndexToView(modeloChequesC.findColumn("Banco")));
            column.setCellEditor(new DefaultCellEditor(combo));
            tabCheques.setDefaultEditor(Double.class, new FormatCellEditor());
            tabCheques.setDefaultEditor(Long.class, new FormatCellEditor());
            tabCheques.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");

        } catch (Exception ex) {
            Logger.getLogger(OperacionCajaForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    private void setDepositos() {
        jspDeposito.setViewportView(tabMovBanco);
    }

// VARIABLES DECLARATION - DO NOT MODIFY//GEN-BEGIN:variables
    private JButton btnEliminarCh;
    private JButton btnEliminarNt;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane5;
    /**
     * The order in which tabs are added to this pane is what the numeric remove calls in
     * setOperacionCaja rely on.
     */
    private JTabbedPane jTabbedPane1;
    private JScrollPane jspCheque;
    private JScrollPane jspDatosOperacion;
    private JScrollPane jspDeposito;
    private JLabel lblEfectivo;
    private JLabel lblEfectivo6;
    private JLabel lblEfectivo7;
    private JLabel lblEfectivo8;
    private JPanel pnlCheques;
    private JPanel pnlNotas;
    private JTable tabCheques;
    private JTable tabNotas;
    private JTextField txtDescripTarjeta;
    private JFormattedTextField txtEfectivo;
    private JTextField txtNumeroTarjeta;
    // End of variables declaration//GEN-END:variables

    private void setNotas() {
        SearchDocsPagoTableModel modelonotas = new SearchDocsPagoTableModel();
        modelonotas.cargarDatos();
        
        modeloNotas = new NotasCreditoCTableModel(false);
        tabNotas.setModel(modeloNotas);
        
        TableColumn column = tabNotas.getColumnModel().getColumn(tabNotas.convertColumnIndexToView(modeloNotas.findColumn("Documento")));
        column.setCellEditor(new SearchCellEditor(modelonotas));
        // Long and Double cells get FormatCellEditor; Enter moves to the next column, as in the
        // cheque table.
        tabNotas.setDefaultEditor(Long.class, new FormatCellEditor());
        tabNotas.setDefaultEditor(Double.class, new FormatCellEditor());
        tabNotas.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
    }

    /**
     * Checks the amount before saving. Cash mode requires txtEfectivo to be above 0; bank mode
     * requires ingreso plus egreso above 0, and the negated test also rejects NaN. A warning is
     * shown on failure, and an unparsable value or headless environment is logged and also returns
     * false.
     */
    private boolean validarDatos() {

        try {
            if (isMovCaja) {
                // The value is parsed from its string form, so an Integer left by a listener and a
                // Double from the field are handled the same way.
                double efectivo = Double.parseDouble(txtEfectivo.getValue().toString());             
                if (efectivo <= 0) {
                    JOptionPane.showMessageDialog(this, "Debe ingresar un Monto", "Movimientos de Caja", JOptionPane.INFORMATION_MESSAGE);
                    txtEfectivo.requestFocusInWindow();
                    return false;
                }
            } else {
                MovBanco mov = modeloMovBanco.getMovBanco();
                if (!((mov.getIngreso() + mov.getEgreso()) > 0)) {
                    JOptionPane.showMessageDialog(this, "Debe ingresar un Monto válido", "Movimientos de Bancos", JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }
            }

        } catch (HeadlessException | NumberFormatException ex) {
            Logger.getLogger(OperacionCajaForm.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        return true;
    }

    /**
     * Turns the screen into the movement lists for OperacionesJPA. Cash mode creates new MovCaja
     * rows; bank mode reuses the edited MovBanco. If a header gasto is set, one MovGasto is added.
     * A NumberFormatException is only logged, so the lists may be left partly built.
     */
    private void asignarDatos() {
        try {
            short orden = 0;
            double efectivo = Double.parseDouble(txtEfectivo.getValue().toString());
            String descripago = modeloOperacionCaja.getOperacion().getDescripcion();
            MovCaja movcaja;

            // The first cash line (orden 0) carries the amount as egreso for EGRESO and as ingreso
            // otherwise.
            if (isMovCaja) {

                movcajaList = new ArrayList<>();

                movcaja = new MovCaja();

                movcaja.setOrden(orden);
                movcaja.setDescripcion(descripago);
                movcaja.setCaja(modeloOperacionCaja.getOperacion().getCaja());
                movcaja.setFecha(modeloOperacionCaja.getOperacion().getFecha());

                if (tipo == TipoPago.EGRESO) {
                    movcaja.setEgreso(efectivo);
                } else {
                    movcaja.setIngreso(efectivo);
                }

                movcajaList.add(movcaja);

                orden++;

                // For EGRESO each credit note adds an ingreso line for its montoDebitar, tied to
                // the note, with orden increasing. For example, an amount of 150 with notes of 100
                // and 50 gives: orden 0 egreso 150, orden 1 ingreso 100, orden 2 ingreso 50.
                if (tipo == TipoPago.EGRESO) {
                    List<NotasCreditoC> notaslist = modeloNotas.getDataList();

                    for (NotasCreditoC nota : notaslist) {
                        movcaja = new MovCaja();

                        movcaja.setOrden(orden);
                        movcaja.setDescripcion(descripago);
                        movcaja.setCaja(modeloOperacionCaja.getOperacion().getCaja());
                        movcaja.setFecha(modeloOperacionCaja.getOperacion().getFecha());
                        movcaja.setIngreso(nota.getMontoDebitar());
                        movcaja.setDocPago(nota);

                        movcajaList.add(movcaja);
                        orden++;
                    }
                }

            } else {

                // The bank list holds only the one movement edited in tabMovBanco, stamped with
                // orden 0 and the operation's description and date.
                movbancoList = new ArrayList<>();

                modeloMovBanco.getMovBanco().setOrden(orden);
                modeloMovBanco.getMovBanco().setDescripcion(descripago);
                modeloMovBanco.getMovBanco().setFecha(modeloOperacionCaja.getOperacion().getFecha());

                movbancoList.add(modeloMovBanco.getMovBanco());
            }

            // Reset on every call, so a gasto from an earlier save is not sent again when the
            // header has none.
            movgastoList = null;
            if (modeloOperacionCaja.getGasto() != null) {
                orden = 0;

                movgastoList = new ArrayList<>();

                modeloOperacionCaja.getGasto().setDescripcion(descripago);

                MovGasto movgasto = new MovGasto();
                movgasto.setGasto(modeloOperacionCaja.getGasto());
                movgasto.setDescripcion(descripago);
                movgasto.setOrden(orden);
                // The type string records which movement kind the expense belongs to: "MovCaja" in
                // cash mode, "MovBanco" in bank mode.
                movgasto.setType("MovCaja");
                if (!isMovCaja) {
                    movgasto.setType("MovBanco");
                }

                movgastoList.add(movgasto);
            }
        } catch (NumberFormatException ex) {
            Logger.getLogger(OperacionCajaForm.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Shows a modal choice after a bank save or a print request: receipt, cheque, or continue. It
     * returns false only for option 0, which leaves the saved data on screen; options 1 to 3
     * return true.
     */
    private boolean opcionesMovBanco() {

        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap<>();

        opcionesMap.put("Imprimir Recibo", 1);
        opcionesMap.put("Imprimir Cheque", 2);
        opcionesMap.put("Continuar", 3);

        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);

        int opcion = menuform.getOpcion();

        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            imprimirRecibo(null);
        } else if (opcion == 2) {
            imprimirMovBanco();
        }

        return true;
    }

    /**
     * The cash counterpart, with only print and continue; option 0 again returns false so the
     * caller keeps the screen.
     */
    private boolean opcionesMovCaja() {

        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap<>();

        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Continuar", 2);

        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);

        int opcion = menuform.getOpcion();

        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            imprimirRecibo(null);
        }

        return true;
    }

    /**
     * Prints the cheque with the account's "ch" layout (for example "ch12345"), but only once the
     * movement's key has an operation id and its type is CHEQUE; otherwise nothing happens.
     */
    private void imprimirMovBanco() {
        if (modeloMovBanco.getMovBanco().getIdmovbanco().getIdoperacion() != null
                && modeloMovBanco.getMovBanco().getTipo() == TipoMovBanco.CHEQUE) {
            ChequesDS chequesDS = new ChequesDS(modeloMovBanco.getMovBanco());
            DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
            docoprint.toPrint("ch" + modeloMovBanco.getMovBanco().getCuenta().getNumero(), chequesDS);
        }
    }

    /**
     * Prints the operation receipt. If no layout is passed in, it is looked up by the document's
     * file name, as guardar does. Only layouts of type SISTEMA are printed, using the operation as
     * data source and session and header values as parameters; otherwise a warning is shown.
     */
    private void imprimirRecibo(PrinterDoco pdoco) {
        PrinterDoco printerdoco = pdoco;

        if (pdoco == null && modeloOperacionCaja.getOperacion().getDocumento() != null) {
            printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloOperacionCaja.getOperacion().getDocumento().getFileName());
        }

        if (printerdoco != null && printerdoco.getTipo() == TipoImpresion.SISTEMA) {
            Map parametros = new HashMap<>();
            // With no user in the session the USUARIO parameter is an empty string rather than
            // null.
            if (SBSesion.getInstance().getUsuario() != null) {
                parametros.put("USUARIO", SBSesion.getInstance().getUsuario().getUsuario());
            } else {
                parametros.put("USUARIO", "");
            }
            parametros.put("DOCUMENTO", modeloOperacionCaja.getOperacion().getDocumento().getDescripcion());
            parametros.put("NUMERO", modeloOperacionCaja.getOperacion().getNumero());
            parametros.put("CAJA", modeloOperacionCaja.getOperacion().getCaja().getDescripcion());
            parametros.put("DESCRIPCION", modeloOperacionCaja.getOperacion().getDescripcion());
            parametros.put("FECHA", modeloOperacionCaja.getOperacion().getFecha());

            RecibosDS recibosDS = new RecibosDS(modeloOperacionCaja.getOperacion());
            DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
            docoprint.toPrint(printerdoco, recibosDS, parametros);
        } else {
            JOptionPane.showMessageDialog(this, "No se ha definido un documento de impresión.", "Aviso", JOptionPane.WARNING_MESSAGE);
        }
    }

}
