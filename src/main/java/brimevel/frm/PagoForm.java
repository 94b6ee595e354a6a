package brimevel.frm;

import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JDateChooserCellEditor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellRenderer;

import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.bns.CuentasCredito;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.ChequesC;
import brimevel.ent.Compras;
import brimevel.ent.ComprasCredito;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.Entidades;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.ent.NotasCreditoC;
import brimevel.ent.TarjetasC;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoPago;
import brimevel.enu.TipoTarjeta;
import brimevel.spm.MovBancoSpanModel;
import brimevel.spm.OperacionCajaSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.ChequesCTableModel;
import brimevel.tbm.CuentasCTableModel;
import brimevel.tbm.CuentasCreditoModel;
import brimevel.tbm.DepositosTableModel;
import brimevel.tbm.NotasCreditoCTableModel;
import brimevel.tbm.SearchDocsPagoTableModel;
import brimevel.tbm.TarjetasCTableModel;
import brimevel.utl.Tools;

/**
 * Modal payment of a sale, of a purchase or of the selected credit accounts. The amount is paid in
 * cash, by card, by cheque, by bank deposit or with the client's credit notes (a supplier is paid
 * in cash or from a bank account); a sale to a client with credit, or a purchase, can leave the
 * rest on credit. Nothing is written here: when accepted, the caller saves the cash operation with
 * the cash and bank movements, the account movements that apply them to each account and, for a
 * credit sale or purchase, the new account.
 *
 * <p>Every payment line has its own orden within the operation, shared by the cash (MovCaja) and
 * bank (MovBanco) movements; each account movement takes the orden of the line it comes from and
 * its class name as type, which is how receipts and balances in collection find that line again.
 */
public class PagoForm extends javax.swing.JDialog {

    private boolean isOK;
    /**
     * INGRESO for a sale, EGRESO for a purchase, CUENTAC or CUENTAP for client or supplier
     * accounts.
     */
    private TipoPago tipo;
    private Ventas venta;
    private Compras compra;
    private CuentasCreditoModel modeloCuentas;
    private Clientes cliente;
    private OperacionesCaja operacion;
    private BigDecimal total;
    private Double efectivo;
    private Double vuelto;
    private Date fechaven;
    private VentasCredito ventaCredito;
    private ComprasCredito compraCredito;
    private List<MovCaja> movcajaList;
    private List<MovBanco> movbancoList;
    private List<MovCuentaC> movcuentacList;
    private List<MovCuentaP> movcuentapList;
    private OperacionCajaSpanModel modeloOperacion;
    private SpanTable tabOperacion;
    private MovBancoSpanModel modeloMovBanco;
    private SpanTable tabMovBanco;
    private TarjetasCTableModel modeloTarjetas;
    private ChequesCTableModel modeloCheques;
    private DepositosTableModel modeloDepositos;
    private NotasCreditoCTableModel modeloNotas;

    public PagoForm(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        initListeners();
        setIconImage(new ImageIcon(getClass().getResource("/img/Efectivo.png")).getImage());
        isOK = false;
        efectivo = 0.0;
        vuelto = 0.0;
        txtEfectivo.setValue(0.0);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jspOperacion = new javax.swing.JScrollPane();
        lblTotal = new javax.swing.JLabel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        pnlEfectivo = new javax.swing.JPanel();
        lblEfectivo = new javax.swing.JLabel();
        txtEfectivo = new javax.swing.JFormattedTextField();
        pnlTarjeta = new javax.swing.JPanel();
        jspTarjetas = new javax.swing.JScrollPane();
        tabTarjetas = new javax.swing.JTable();
        pnlCheque = new javax.swing.JPanel();
        jspCheques = new javax.swing.JScrollPane();
        tabCheques = new javax.swing.JTable();
        pnlDeposito = new javax.swing.JPanel();
        jspDepositos = new javax.swing.JScrollPane();
        tabDepositos = new javax.swing.JTable();
        pnlNotas = new javax.swing.JPanel();
        jspNotas = new javax.swing.JScrollPane();
        tabNotas = new javax.swing.JTable();
        pnlCredito = new javax.swing.JPanel();
        chkCredito = new javax.swing.JCheckBox();
        lblFechaVen = new javax.swing.JLabel();
        jdcFechaVen = new JDateChooser();
        lblCredito = new javax.swing.JLabel();
        lblPagado = new javax.swing.JLabel();
        lblVuelto = new javax.swing.JLabel();
        btnAceptar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Pago");
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jspOperacion.setMinimumSize(new java.awt.Dimension(23, 100));
        jspOperacion.setPreferredSize(new java.awt.Dimension(700, 100));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 5, 30);
        getContentPane().add(jspOperacion, gridBagConstraints);

        lblTotal.setFont(new java.awt.Font("Tahoma", 1, 24)); // NOI18N
        lblTotal.setText("Total:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 30, 10, 30);
        getContentPane().add(lblTotal, gridBagConstraints);

        pnlEfectivo.setLayout(new java.awt.GridBagLayout());

        lblEfectivo.setFont(new java.awt.Font("Tahoma", 1, 24)); // NOI18N
        lblEfectivo.setText("Efectivo:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(30, 30, 30, 30);
        pnlEfectivo.add(lblEfectivo, gridBagConstraints);

        // Two decimals with thousands separators: 1234.5 shows as 1,234.50.
        txtEfectivo.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#,##0.00"))));
        txtEfectivo.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        txtEfectivo.setFont(new java.awt.Font("Tahoma", 0, 24)); // NOI18N
        txtEfectivo.setPreferredSize(new java.awt.Dimension(250, 40));
        txtEfectivo.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txtEfectivoFocusGained(evt);
            }
        });
        txtEfectivo.addPropertyChangeListener("value", new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                recalcular();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(30, 0, 30, 30);
        pnlEfectivo.add(txtEfectivo, gridBagConstraints);

        // The tabs that do not apply to the payment are removed in setPago.
        jTabbedPane1.addTab("Efectivo", new ImageIcon(getClass().getResource("/img/Efectivo.png")), pnlEfectivo);

        pnlTarjeta.setLayout(new java.awt.BorderLayout());
        tabTarjetas.setRowHeight(25);
        jspTarjetas.setViewportView(tabTarjetas);
        pnlTarjeta.add(jspTarjetas, java.awt.BorderLayout.CENTER);
        jTabbedPane1.addTab("Tarjeta", new ImageIcon(getClass().getResource("/img/Tarjeta.png")), pnlTarjeta);

        pnlCheque.setLayout(new java.awt.BorderLayout());
        tabCheques.setRowHeight(25);
        jspCheques.setViewportView(tabCheques);
        pnlCheque.add(jspCheques, java.awt.BorderLayout.CENTER);
        jTabbedPane1.addTab("Cheque", new ImageIcon(getClass().getResource("/img/Cheques.png")), pnlCheque);

        pnlDeposito.setLayout(new java.awt.BorderLayout());
        tabDepositos.setRowHeight(25);
        jspDepositos.setViewportView(tabDepositos);
        pnlDeposito.add(jspDepositos, java.awt.BorderLayout.CENTER);
        jTabbedPane1.addTab("Deposito", new ImageIcon(getClass().getResource("/img/Deposito.png")), pnlDeposito);

        pnlNotas.setLayout(new java.awt.BorderLayout());
        tabNotas.setRowHeight(25);
        jspNotas.setViewportView(tabNotas);
        pnlNotas.add(jspNotas, java.awt.BorderLayout.CENTER);
        jTabbedPane1.addTab("Nota Credito", new ImageIcon(getClass().getResource("/img/DocPago.png")), pnlNotas);

        pnlCredito.setLayout(new java.awt.GridBagLayout());

        chkCredito.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        chkCredito.setText("Dejar el saldo al crédito");
        chkCredito.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                recalcular();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(30, 30, 10, 30);
        pnlCredito.add(chkCredito, gridBagConstraints);

        lblFechaVen.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblFechaVen.setText("Fecha de Vencimiento:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 30, 10, 10);
        pnlCredito.add(lblFechaVen, gridBagConstraints);

        jdcFechaVen.setPreferredSize(new java.awt.Dimension(150, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 10, 30);
        pnlCredito.add(jdcFechaVen, gridBagConstraints);

        lblCredito.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblCredito.setText("");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 30, 30, 30);
        pnlCredito.add(lblCredito, gridBagConstraints);

        jTabbedPane1.addTab("Crédito", new ImageIcon(getClass().getResource("/img/DocPago.png")), pnlCredito);

        jTabbedPane1.setPreferredSize(new java.awt.Dimension(700, 250));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 30);
        getContentPane().add(jTabbedPane1, gridBagConstraints);

        lblPagado.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lblPagado.setText("Pagado:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 30, 10, 10);
        getContentPane().add(lblPagado, gridBagConstraints);

        lblVuelto.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lblVuelto.setText("Vuelto:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 30);
        getContentPane().add(lblVuelto, gridBagConstraints);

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
        gridBagConstraints.gridy = 4;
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
        gridBagConstraints.gridy = 4;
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

    private void txtEfectivoFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txtEfectivoFocusGained
        // Selects the whole amount, so typing replaces it.
        txtEfectivo.setSelectionStart(0);
        txtEfectivo.setSelectionEnd(txtEfectivo.getText().length());
    }//GEN-LAST:event_txtEfectivoFocusGained

    /**
     * Payment of a sale on cash box caja, dated as the sale. With soloEfectivo only cash is
     * offered. The credit tab is shown only to a client with credit: days or limit set, and
     * neither of them 0.
     */
    public void setPago(Ventas venta, Cajas caja, boolean soloEfectivo) {
        this.venta = venta;
        this.tipo = TipoPago.INGRESO;
        this.cliente = venta.getCliente();
        total = redondear(venta.getMonto());
        operacion = new OperacionesCaja();
        operacion.setCaja(caja);
        operacion.setFecha(venta.getFecha());
        operacion.setEstado(TipoEstadoOpe.OPERADO);
        operacion.setMoneda(venta.getMoneda());
        setTitle("Pago de Venta");
        jspOperacion.setVisible(false);
        if (soloEfectivo) {
            jTabbedPane1.remove(pnlCredito);
            jTabbedPane1.remove(pnlNotas);
            jTabbedPane1.remove(pnlDeposito);
            jTabbedPane1.remove(pnlCheque);
            jTabbedPane1.remove(pnlTarjeta);
        } else {
            setTarjetas();
            setCheques();
            setDepositos();
            setNotas();
            setCredito();
        }
        lblTotal.setText("Total: " + formato(total));
        recalcular();
        pack();
    }

    /**
     * Payment of a purchase from cash box caja, dated as the purchase: in cash or from a bank
     * account, and what is not paid on credit to the supplier, due on the date chosen in the
     * credit tab.
     */
    public void setPago(Compras compra, Cajas caja) {
        this.compra = compra;
        this.tipo = TipoPago.EGRESO;
        total = redondear(compra.getMonto());
        operacion = new OperacionesCaja();
        operacion.setCaja(caja);
        operacion.setFecha(compra.getFecha());
        operacion.setEstado(TipoEstadoOpe.OPERADO);
        operacion.setMoneda(compra.getMoneda());
        setTitle("Pago de Compra");
        jspOperacion.setVisible(false);
        jTabbedPane1.remove(pnlNotas);
        jTabbedPane1.remove(pnlDeposito);
        jTabbedPane1.remove(pnlTarjeta);
        setMovBanco(compra.getProveedor().getNombre());
        lblTotal.setText("Total: " + formato(total));
        recalcular();
        pack();
    }

    /**
     * Payment of the accounts chosen in modelo (checked or given an amount in "Este Pago") on cash
     * box caja. A client accounts model is paid by its client; any other is a supplier's. Each
     * account takes its amount in "Este Pago", or its whole balance when it is only checked.
     */
    public void setPago(CuentasCreditoModel modelo, Cajas caja) {
        this.modeloCuentas = modelo;
        this.tipo = modelo instanceof CuentasCTableModel ? TipoPago.CUENTAC : TipoPago.CUENTAP;
        total = BigDecimal.ZERO;
        for (CuentasCredito cuenta : modelo.getSelectDataList()) {
            total = total.add(getMontoCuenta(cuenta));
        }
        setOperacion(caja, modelo.getDescripcion());
        jTabbedPane1.remove(pnlCredito);
        if (tipo == TipoPago.CUENTAC) {
            cliente = ((CuentasCTableModel) modelo).getCliente();
            setTitle("Pago a Cuenta " + modelo.getNombre());
            setTarjetas();
            setCheques();
            setDepositos();
            setNotas();
        } else {
            // A supplier is paid in cash or from a bank account (cheque or transfer).
            setTitle("Pago a Proveedor " + modelo.getNombre());
            jTabbedPane1.remove(pnlNotas);
            jTabbedPane1.remove(pnlDeposito);
            jTabbedPane1.remove(pnlTarjeta);
            setMovBanco(modelo.getNombre());
        }
        lblTotal.setText("Total: " + formato(total));
        recalcular();
        pack();
    }

    /**
     * True when the dialog was accepted and the getters hold the payment.
     */
    public boolean isOK() {
        return isOK;
    }

    public OperacionesCaja getOperacion() {
        return operacion;
    }

    public List<MovCaja> getMovCajaList() {
        return movcajaList;
    }

    public List<MovBanco> getMovBancoList() {
        return movbancoList;
    }

    /**
     * The client account movements, or null when no client account is paid (a sale without
     * credit).
     */
    public List<MovCuentaC> getMovCuentaCList() {
        return movcuentacList;
    }

    public List<MovCuentaP> getMovCuentaPList() {
        return movcuentapList;
    }

    /**
     * The new account of a sale left on credit, or null.
     */
    public VentasCredito getVentaCredito() {
        return ventaCredito;
    }

    /**
     * The new payable of a purchase left on credit, or null.
     */
    public ComprasCredito getCompraCredito() {
        return compraCredito;
    }

    /**
     * The due date of a sale or purchase left on credit, or null.
     */
    public Date getFechaVen() {
        return fechaven;
    }

    /**
     * The cash received, change included.
     */
    public Double getEfectivo() {
        return efectivo;
    }

    public Double getVuelto() {
        return vuelto;
    }

    private void initListeners() {
        // F10 accepts and Escape cancels from anywhere in the dialog.
        getRootPane().registerKeyboardAction((ActionEvent e) -> {
            aceptar();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction((ActionEvent e) -> {
            cancelar();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                txtEfectivo.requestFocusInWindow();
            }
        });
    }

    /**
     * Header of an account payment: cash box, date, description and the receipt document, the
     * first cash document assigned to the box (the predetermined one first) when there is one.
     */
    private void setOperacion(Cajas caja, String descripcion) {
        modeloOperacion = new OperacionCajaSpanModel(MovCaja.class, TipoPago.INGRESO);
        tabOperacion = new SpanTable(modeloOperacion);
        tabOperacion.setDefaultEditor(Object.class, modeloOperacion.getCellEditor());
        tabOperacion.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabOperacion.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspOperacion.setViewportView(tabOperacion);
        // Through setValueAt, so the box's balance is shown as when it is picked.
        modeloOperacion.setValueAt(caja, 1, 1);
        modeloOperacion.getOperacion().setDescripcion(descripcion);
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a WHERE a.idcaja = :caja AND "
                    + "a.iddocumento.tipo = :tipo AND a.iddocumento.estado = :estado ORDER BY a.preo DESC", Documentos.class);
            qr.setParameter("caja", caja);
            qr.setParameter("tipo", TipoDocumento.CAJA.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            qr.setMaxResults(1);
            List<Documentos> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                modeloOperacion.setValueAt(resultlist.get(0), 0, 1);
            }
        } catch (Exception ex) {
            Logger.getLogger(PagoForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        operacion = modeloOperacion.getOperacion();
    }

    /**
     * Card vouchers of the client, kept in collection until the card company pays them.
     */
    private void setTarjetas() {
        modeloTarjetas = new TarjetasCTableModel(false);
        modeloTarjetas.setParameterField("estado", TipoEstadoDoc.EN_COBRO.getValue());
        modeloTarjetas.setParameterField("fecha", operacion.getFecha());
        modeloTarjetas.setParameterField("idcliente", cliente);
        modeloTarjetas.addRow(new TarjetasC(), DataState.EMPTY);
        tabTarjetas.setModel(modeloTarjetas);
        setTabla(tabTarjetas);
        // The type column is declared Long by the model, so its combo is set on the column.
        tabTarjetas.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox(TipoTarjeta.values())));
        modeloTarjetas.addTableModelListener(new Recalcular());
    }

    /**
     * Cheques received from the client, in collection until the bank pays them.
     */
    private void setCheques() {
        modeloCheques = new ChequesCTableModel(false);
        modeloCheques.inicializarDatos();
        modeloCheques.setParameterField("idcliente", cliente);
        tabCheques.setModel(modeloCheques);
        setTabla(tabCheques);
        getColumna(tabCheques, modeloCheques.findColumn("Fecha")).setCellEditor(new JDateChooserCellEditor());
        getColumna(tabCheques, modeloCheques.findColumn("Banco")).setCellEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Entidades.class))));
        modeloCheques.addTableModelListener(new Recalcular());
    }

    /**
     * Deposits of the client to the company's accounts. A cheque deposited can be attached with
     * the row's Documento button.
     */
    private void setDepositos() {
        modeloDepositos = new DepositosTableModel(cliente);
        modeloDepositos.inicializarDatos();
        tabDepositos.setModel(modeloDepositos);
        setTabla(tabDepositos);
        getColumna(tabDepositos, 0).setCellEditor(new JDateChooserCellEditor());
        getColumna(tabDepositos, 1).setCellEditor(new DefaultCellEditor(new JComboBox(getCuentasBanco())));
        // The Documento cell is a button: it is painted as such, never edited, and a click runs
        // it.
        tabDepositos.setDefaultRenderer(JButton.class, new FormatCellRenderer());
        tabDepositos.setDefaultEditor(JButton.class, new DefaultCellEditor(new JTextField()) {
            @Override
            public boolean isCellEditable(java.util.EventObject e) {
                return false;
            }
        });
        tabDepositos.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = tabDepositos.rowAtPoint(e.getPoint());
                int column = tabDepositos.columnAtPoint(e.getPoint());
                if (row >= 0 && column >= 0) {
                    Object value = tabDepositos.getValueAt(row, column);
                    if (value instanceof JButton) {
                        ((JButton) value).doClick();
                    }
                }
            }
        });
        modeloDepositos.addTableModelListener(new Recalcular());
    }

    /**
     * Credit notes with balance, applied for the amount typed in each row.
     */
    private void setNotas() {
        SearchDocsPagoTableModel modelodocs = new SearchDocsPagoTableModel();
        modelodocs.cargarDatos();
        modeloNotas = new NotasCreditoCTableModel(false);
        modeloNotas.inicializarDatos();
        tabNotas.setModel(modeloNotas);
        setTabla(tabNotas);
        getColumna(tabNotas, modeloNotas.findColumn("Documento")).setCellEditor(new SearchCellEditor(modelodocs));
        modeloNotas.addTableModelListener(new Recalcular());
    }

    /**
     * A supplier payment from one of the company's bank accounts, to the supplier's name.
     */
    private void setMovBanco(String nombre) {
        modeloMovBanco = new MovBancoSpanModel(TipoPago.EGRESO);
        modeloMovBanco.getMovBanco().setNombre(nombre);
        tabMovBanco = new SpanTable(modeloMovBanco);
        tabMovBanco.setDefaultEditor(Object.class, modeloMovBanco.getCellEditor());
        tabMovBanco.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabMovBanco.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspCheques.setViewportView(tabMovBanco);
        modeloMovBanco.addTableModelListener(new Recalcular());
    }

    /**
     * The credit tab, for clients with credit: days or limit set and neither of them 0. The due
     * date starts at the sale date plus the client's days; without days it has to be chosen.
     */
    private void setCredito() {
        Integer diascre = cliente.getDiasCredito();
        Double montolim = cliente.getLimiteCredito();
        if ((diascre == null && montolim == null) || (diascre != null && diascre == 0)
                || (montolim != null && montolim == 0)) {
            jTabbedPane1.remove(pnlCredito);
            return;
        }
        if (diascre != null && diascre > 0) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(venta.getFecha());
            calendar.add(Calendar.DATE, diascre);
            jdcFechaVen.setDate(calendar.getTime());
        }
    }

    /**
     * Editors and renderers shared by the payment tables; Enter moves along the row.
     */
    private void setTabla(JTable tabla) {
        FormatCellRenderer render = new FormatCellRenderer();
        tabla.setDefaultRenderer(Object.class, render);
        tabla.setDefaultRenderer(String.class, render);
        tabla.setDefaultRenderer(Double.class, render);
        tabla.setDefaultRenderer(Long.class, render);
        tabla.setDefaultRenderer(Date.class, render);
        tabla.setDefaultEditor(Double.class, new FormatCellEditor());
        tabla.setDefaultEditor(Long.class, new FormatCellEditor());
        tabla.setCellSelectionEnabled(true);
        tabla.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
    }

    /**
     * The view column showing a model column.
     */
    private TableColumn getColumna(JTable tabla, int column) {
        return tabla.getColumnModel().getColumn(tabla.convertColumnIndexToView(column));
    }

    /**
     * The company's enabled bank accounts, by account name.
     */
    private Object[] getCuentasBanco() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT b FROM Bancos b WHERE b.estado = :estado ORDER BY b.nombrecuenta", Bancos.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            return qr.getResultList().toArray();
        } catch (Exception ex) {
            Logger.getLogger(PagoForm.class.getName()).log(Level.SEVERE, null, ex);
            return new Object[0];
        } finally {
            em.close();
        }
    }

    /**
     * Refreshes the amount paid and, against the total, the change or what is still owed; with
     * the credit box ticked, what is owed is shown as the amount on credit.
     */
    private void recalcular() {
        if (total == null) {
            return;
        }
        BigDecimal pagado = getEfectivoTexto().add(getMontoDocumentos());
        BigDecimal diferencia = pagado.subtract(total);
        lblPagado.setText("Pagado: " + formato(pagado));
        if (diferencia.signum() >= 0) {
            lblVuelto.setText("Vuelto: " + formato(diferencia));
            lblCredito.setText("");
        } else if (chkCredito.isSelected() && jTabbedPane1.indexOfComponent(pnlCredito) >= 0) {
            lblVuelto.setText("Crédito: " + formato(diferencia.negate()));
            lblCredito.setText("Monto al crédito: " + formato(diferencia.negate()));
        } else {
            lblVuelto.setText("Pendiente: " + formato(diferencia.negate()));
            lblCredito.setText("");
        }
    }

    /**
     * The cash typed, 0 when empty.
     */
    private BigDecimal getEfectivoTexto() {
        Object value = txtEfectivo.getValue();
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return redondear(((Number) value).doubleValue());
    }

    /**
     * Everything paid other than cash: cards, cheques, deposits, credit notes and the supplier's
     * bank payment.
     */
    private BigDecimal getMontoDocumentos() {
        BigDecimal monto = BigDecimal.ZERO;
        if (modeloTarjetas != null) {
            List<TarjetasC> tarjetaslist = modeloTarjetas.getDataList();
            for (TarjetasC tarjeta : tarjetaslist) {
                monto = monto.add(redondear(tarjeta.getMonto()));
            }
        }
        if (modeloCheques != null) {
            monto = monto.add(redondear(modeloCheques.getMonto()));
        }
        if (modeloDepositos != null) {
            monto = monto.add(redondear(modeloDepositos.getMonto()));
        }
        if (modeloNotas != null) {
            monto = monto.add(redondear(modeloNotas.getMonto()));
        }
        if (modeloMovBanco != null) {
            monto = monto.add(redondear(modeloMovBanco.getMovBanco().getEgreso()));
        }
        return monto;
    }

    /**
     * The amount of an account in this payment: its "Este Pago" when given, else its balance.
     */
    private BigDecimal getMontoCuenta(CuentasCredito cuenta) {
        if (cuenta.getPago() != null && cuenta.getPago() > 0) {
            return redondear(cuenta.getPago());
        }
        return redondear(cuenta.getSaldo());
    }

    /**
     * Checks the payment and turns it into the movements the caller saves. Cash may exceed what
     * is owed (the excess is the change), the other forms of payment may not. A sale must be paid
     * in full unless the rest goes on credit; accounts may be paid in part, in the order they are
     * listed.
     */
    private void aceptar() {
        detenerEdicion(tabTarjetas);
        detenerEdicion(tabCheques);
        detenerEdicion(tabDepositos);
        detenerEdicion(tabNotas);
        if (tabOperacion != null) {
            detenerEdicion(tabOperacion);
        }
        if (tabMovBanco != null) {
            detenerEdicion(tabMovBanco);
        }
        try {
            txtEfectivo.commitEdit();
        } catch (ParseException ex) {
            // An amount that does not parse keeps the last valid value.
        }
        if (modeloOperacion != null && modeloOperacion.getOperacion().getCaja() == null) {
            JOptionPane.showMessageDialog(this, "Debe seleccionar una Caja.", "Pago", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        BigDecimal bigefectivo = getEfectivoTexto();
        BigDecimal documentos = getMontoDocumentos();
        BigDecimal pagado = bigefectivo.add(documentos);
        if (documentos.compareTo(total) > 0) {
            JOptionPane.showMessageDialog(this, "Los pagos con documentos exceden el total.", "Pago", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (!validarDocumentos()) {
            return;
        }
        boolean credito = false;
        if (tipo == TipoPago.INGRESO || tipo == TipoPago.EGRESO) {
            if (pagado.compareTo(total) < 0) {
                if (!chkCredito.isSelected() || jTabbedPane1.indexOfComponent(pnlCredito) < 0) {
                    JOptionPane.showMessageDialog(this, "El pago no cubre el total.", "Pago", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                if (!validarCredito(total.subtract(pagado))) {
                    return;
                }
                credito = true;
            }
        } else {
            if (pagado.signum() <= 0) {
                JOptionPane.showMessageDialog(this, "Debe ingresar un Monto.", "Pago", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (pagado.compareTo(total) < 0 && JOptionPane.showConfirmDialog(this,
                    "El pago es menor al total, se abonará a las cuentas en el orden listado.\n¿Desea continuar?",
                    "Pago", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // Only cash gives change, and it never exceeds the cash since the documents do not exceed
        // the total.
        BigDecimal bigvuelto = pagado.subtract(total).max(BigDecimal.ZERO);
        efectivo = bigefectivo.doubleValue();
        vuelto = bigvuelto.doubleValue();
        List<Linea> lineas = asignarMovimientos(bigefectivo.subtract(bigvuelto));
        if (tipo == TipoPago.INGRESO) {
            fechaven = null;
            ventaCredito = null;
            movcuentacList = null;
            if (credito) {
                // The new account is of the whole sale; what is paid now is its first payment.
                fechaven = jdcFechaVen.getDate();
                ventaCredito = new VentasCredito();
                ventaCredito.setVenta(venta);
                ventaCredito.setCliente(cliente);
                ventaCredito.setMonto(total.doubleValue());
                ventaCredito.setFechaven(fechaven);
                ventaCredito.setEstado(TipoEstado.HABILITADO);
                movcuentacList = new ArrayList<>();
                aplicarPago(lineas, ventaCredito, total);
            }
        } else if (tipo == TipoPago.EGRESO) {
            fechaven = null;
            compraCredito = null;
            movcuentapList = null;
            if (credito) {
                // The new payable is of the whole purchase; what is paid now is its first payment.
                fechaven = jdcFechaVen.getDate();
                compraCredito = new ComprasCredito();
                compraCredito.setCompra(compra);
                compraCredito.setProveedor(compra.getProveedor());
                compraCredito.setMonto(total.doubleValue());
                compraCredito.setFechaven(fechaven);
                compraCredito.setEstado(TipoEstado.HABILITADO);
                movcuentapList = new ArrayList<>();
                aplicarPago(lineas, compraCredito, total);
            }
        } else if (tipo == TipoPago.CUENTAC) {
            movcuentacList = new ArrayList<>();
            for (CuentasCredito cuenta : modeloCuentas.getSelectDataList()) {
                aplicarPago(lineas, cuenta.getCuentaCliente(), getMontoCuenta(cuenta));
            }
        } else {
            movcuentapList = new ArrayList<>();
            for (CuentasCredito cuenta : modeloCuentas.getSelectDataList()) {
                aplicarPago(lineas, cuenta.getCuentaProveedor(), getMontoCuenta(cuenta));
            }
        }
        if (modeloNotas != null) {
            // The notes lose the amount applied; one used up is collected.
            modeloNotas.updateSaldoNotas();
            List<NotasCreditoC> notaslist = modeloNotas.getDataList();
            for (NotasCreditoC nota : notaslist) {
                if (nota.getSaldo() != null && nota.getSaldo() <= 0) {
                    nota.setEstado(TipoEstadoDoc.COBRADO);
                }
            }
        }
        isOK = true;
        setVisible(false);
    }

    /**
     * Every card needs its type, every cheque its bank and number, every deposit its account and
     * number, and a supplier's bank payment its account and type. Rows without amount are left
     * out.
     */
    private boolean validarDocumentos() {
        String mensaje = null;
        if (modeloTarjetas != null) {
            List<TarjetasC> tarjetaslist = modeloTarjetas.getDataList();
            for (TarjetasC tarjeta : tarjetaslist) {
                if (tarjeta.getMonto() > 0 && tarjeta.getTipo() == null) {
                    mensaje = "Debe seleccionar el tipo de Tarjeta.";
                }
            }
        }
        if (modeloCheques != null) {
            List<ChequesC> chequeslist = modeloCheques.getDataList();
            for (ChequesC cheque : chequeslist) {
                if (cheque.getMonto() > 0 && (cheque.getEntidad() == null || cheque.getNumero() == null)) {
                    mensaje = "Debe asignar el Banco y el Número del Cheque.";
                }
            }
        }
        if (modeloDepositos != null) {
            List<MovBanco> depositoslist = modeloDepositos.getDataList();
            for (MovBanco deposito : depositoslist) {
                if (deposito.getIngreso() > 0 && (deposito.getCuenta() == null || deposito.getNumero() == null)) {
                    mensaje = "Debe asignar la Cuenta y el Número del Depósito.";
                }
            }
        }
        if (modeloMovBanco != null) {
            MovBanco movbanco = modeloMovBanco.getMovBanco();
            if (movbanco.getEgreso() > 0 && (movbanco.getCuenta() == null || movbanco.getTipo() == null)) {
                mensaje = "Debe asignar la Cuenta y el Tipo de Movimiento.";
            }
        }
        if (mensaje != null) {
            JOptionPane.showMessageDialog(this, mensaje, "Pago", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * The credit rules for leaving monto on credit: a due date after the sale or purchase date;
     * for a sale also, over the client's credit limit, the user's confirmation and privilege; and
     * no more pending credit sales than the client's maximum.
     */
    private boolean validarCredito(BigDecimal monto) {
        Date fecha = jdcFechaVen.getDate();
        if (fecha == null || !fecha.after(operacion.getFecha())) {
            JOptionPane.showMessageDialog(this, "Fecha de vencimiento no válida.", "Crédito", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        if (tipo == TipoPago.EGRESO) {
            return true;
        }
        Double montolim = cliente.getLimiteCredito();
        if (montolim != null && montolim > 0) {
            double saldoc = Tools.getSaldoCuentaC(cliente);
            // Example: balance 800 plus 300 on credit is 1100, over a limit of 1000.
            if (saldoc + monto.doubleValue() > montolim) {
                if (JOptionPane.showConfirmDialog(this, "El Cliente ha excedido el limite de Crédito.\n ¿Desea continuar?",
                        "Pago de Venta", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return false;
                }
                if (!Tools.validarUsuario("Usuario sin privilegio para conceder credito")) {
                    return false;
                }
            }
        }
        Integer maxventasc = cliente.getMaxVentasCredito();
        if (maxventasc != null && maxventasc > 0 && Tools.getCuentasPendientesC(cliente) >= maxventasc) {
            JOptionPane.showMessageDialog(this, "El Cliente ha llegado al Máximo de Ventas al Crédito.", "Venta Crédito", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Builds the cash and bank movements, one per payment line, numbered in one sequence, and
     * returns the lines with their amounts for the accounts. montoEfectivo is the cash kept
     * (change taken out). A supplier or a purchase is paid with egresos, everyone else with
     * ingresos.
     */
    private List<Linea> asignarMovimientos(BigDecimal montoEfectivo) {
        List<Linea> lineas = new ArrayList<>();
        movcajaList = new ArrayList<>();
        movbancoList = new ArrayList<>();
        short orden = 0;
        if (montoEfectivo.signum() > 0) {
            MovCaja movcaja = nuevoMovCaja(orden);
            if (tipo == TipoPago.CUENTAP || tipo == TipoPago.EGRESO) {
                movcaja.setEgreso(montoEfectivo.doubleValue());
            } else {
                movcaja.setIngreso(montoEfectivo.doubleValue());
            }
            movcajaList.add(movcaja);
            lineas.add(new Linea(orden++, "MovCaja", montoEfectivo));
        }
        if (modeloTarjetas != null) {
            List<TarjetasC> tarjetaslist = modeloTarjetas.getDataList();
            for (TarjetasC tarjeta : tarjetaslist) {
                if (tarjeta.getMonto() > 0) {
                    tarjeta.setSaldo(tarjeta.getMonto());
                    MovCaja movcaja = nuevoMovCaja(orden);
                    movcaja.setIngreso(tarjeta.getMonto());
                    movcaja.setDocPago(tarjeta);
                    movcajaList.add(movcaja);
                    lineas.add(new Linea(orden++, "MovCaja", redondear(tarjeta.getMonto())));
                }
            }
        }
        if (modeloCheques != null) {
            List<ChequesC> chequeslist = modeloCheques.getDataList();
            for (ChequesC cheque : chequeslist) {
                if (cheque.getMonto() > 0) {
                    MovCaja movcaja = nuevoMovCaja(orden);
                    movcaja.setIngreso(cheque.getMonto());
                    movcaja.setDocPago(cheque);
                    movcajaList.add(movcaja);
                    lineas.add(new Linea(orden++, "MovCaja", redondear(cheque.getMonto())));
                }
            }
        }
        if (modeloNotas != null) {
            List<NotasCreditoC> notaslist = modeloNotas.getDataList();
            for (NotasCreditoC nota : notaslist) {
                if (nota.getMontoDebitar() != null && nota.getMontoDebitar() > 0) {
                    MovCaja movcaja = nuevoMovCaja(orden);
                    movcaja.setIngreso(nota.getMontoDebitar());
                    movcaja.setDocPago(nota);
                    movcajaList.add(movcaja);
                    lineas.add(new Linea(orden++, "MovCaja", redondear(nota.getMontoDebitar())));
                }
            }
        }
        if (modeloDepositos != null) {
            List<MovBanco> depositoslist = modeloDepositos.getDataList();
            for (MovBanco deposito : depositoslist) {
                if (deposito.getIngreso() > 0) {
                    deposito.setOrden(orden);
                    movbancoList.add(deposito);
                    lineas.add(new Linea(orden++, "MovBanco", redondear(deposito.getIngreso())));
                }
            }
        }
        if (modeloMovBanco != null && modeloMovBanco.getMovBanco().getEgreso() > 0) {
            MovBanco movbanco = modeloMovBanco.getMovBanco();
            movbanco.setOrden(orden);
            movbanco.setFecha(operacion.getFecha());
            movbancoList.add(movbanco);
            lineas.add(new Linea(orden++, "MovBanco", redondear(movbanco.getEgreso())));
        }
        return lineas;
    }

    private MovCaja nuevoMovCaja(short orden) {
        MovCaja movcaja = new MovCaja();
        movcaja.setOrden(orden);
        movcaja.setCaja(operacion.getCaja());
        movcaja.setFecha(operacion.getFecha());
        return movcaja;
    }

    /**
     * Applies up to monto of the lines' remaining amounts to one account, in line order, with one
     * account movement per line used. For example, cash 100 and a cheque 50 paying accounts of 120
     * and 30 give the first 100 (cash) and 20 (cheque), the second 30 (cheque).
     */
    private void aplicarPago(List<Linea> lineas, Object cuenta, BigDecimal monto) {
        BigDecimal resta = monto;
        for (Linea linea : lineas) {
            if (resta.signum() <= 0) {
                break;
            }
            if (linea.saldo.signum() <= 0) {
                continue;
            }
            BigDecimal aplicado = resta.min(linea.saldo);
            linea.saldo = linea.saldo.subtract(aplicado);
            resta = resta.subtract(aplicado);
            if (tipo == TipoPago.CUENTAP || tipo == TipoPago.EGRESO) {
                MovCuentaP movcuenta = new MovCuentaP();
                movcuenta.setCuenta((CuentaProveedores) cuenta);
                movcuenta.setMonto(aplicado.doubleValue());
                movcuenta.setOrden(linea.orden);
                movcuenta.setType(linea.tipo);
                movcuentapList.add(movcuenta);
            } else {
                MovCuentaC movcuenta = new MovCuentaC();
                movcuenta.setCuenta((CuentaClientes) cuenta);
                movcuenta.setMonto(aplicado.doubleValue());
                movcuenta.setOrden(linea.orden);
                movcuenta.setType(linea.tipo);
                movcuentacList.add(movcuenta);
            }
        }
    }

    private void cancelar() {
        isOK = false;
        setVisible(false);
    }

    private void detenerEdicion(JTable tabla) {
        if (tabla.isEditing()) {
            tabla.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Amounts are handled to the cent, rounded half-even; null counts as 0.
     */
    private static BigDecimal redondear(Double monto) {
        if (monto == null) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(monto.toString()).setScale(2, RoundingMode.HALF_EVEN);
    }

    private static String formato(BigDecimal monto) {
        return new DecimalFormat("#,##0.00").format(monto);
    }

    /**
     * One payment line: the orden of its cash or bank movement, that movement's class name and
     * the amount still to apply to accounts.
     */
    private static class Linea {

        private final short orden;
        private final String tipo;
        private BigDecimal saldo;

        Linea(short orden, String tipo, BigDecimal saldo) {
            this.orden = orden;
            this.tipo = tipo;
            this.saldo = saldo;
        }
    }

    /**
     * Any change in a payment table refreshes the amounts.
     */
    private class Recalcular implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent e) {
            recalcular();
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAceptar;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JCheckBox chkCredito;
    private javax.swing.JTabbedPane jTabbedPane1;
    private JDateChooser jdcFechaVen;
    private javax.swing.JScrollPane jspCheques;
    private javax.swing.JScrollPane jspDepositos;
    private javax.swing.JScrollPane jspNotas;
    private javax.swing.JScrollPane jspOperacion;
    private javax.swing.JScrollPane jspTarjetas;
    private javax.swing.JLabel lblCredito;
    private javax.swing.JLabel lblEfectivo;
    private javax.swing.JLabel lblFechaVen;
    private javax.swing.JLabel lblPagado;
    private javax.swing.JLabel lblTotal;
    private javax.swing.JLabel lblVuelto;
    private javax.swing.JPanel pnlCheque;
    private javax.swing.JPanel pnlCredito;
    private javax.swing.JPanel pnlDeposito;
    private javax.swing.JPanel pnlEfectivo;
    private javax.swing.JPanel pnlNotas;
    private javax.swing.JPanel pnlTarjeta;
    private javax.swing.JTable tabCheques;
    private javax.swing.JTable tabDepositos;
    private javax.swing.JTable tabNotas;
    private javax.swing.JTable tabTarjetas;
    private javax.swing.JFormattedTextField txtEfectivo;
    // End of variables declaration//GEN-END:variables

}
