/*
 * Runs the cash-register sales screen. It picks a warehouse and cash box for the session's
 * terminal and lists pending sales for them. The chosen sale is shown across linked models for
 * header, detail lines, totals footer and extra data. Saving opens PagoForm, persists through
 * OperacionesJPA, certifies through ToolsFEL when the document has a DTE type, and offers
 * printing. Other paths split a sale, merge pending sales of one client, copy an annulled sale, or
 * annul or delete one. Per-sale flags are reset by inicializarDatos, and most actions end by
 * reloading the pending list.
 */
package brimevel.frm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nescer.print.bns.DocoPrint;
import nescer.print.bns.PrinterDoco;
import nescer.print.enu.TipoImpresion;
import nescer.print.utl.PrintTools;
import nescer.print.utl.Ticket;
import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.system.frm.DialogDataForm;
import nescer.system.frm.MenuForm;
import nescer.system.utl.NsrTools;
import nescer.table.frm.InternalForm;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanTable;
import nescer.table.utl.SpanCellEditor;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.AsignacionCajas;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.DatosOperacion;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.DatosClientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.dsm.VentaDS;
import brimevel.fel.ToolsFEL;
import brimevel.prd.ent.Servicios;
import brimevel.spm.CajaVentaSpanModel;
import brimevel.spm.DatosVentaSpanModel;
import brimevel.spm.FooterVentasSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoDTE;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoImpuesto;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.tbm.DetalleVentaTableModel;
import brimevel.tbm.SearchOperacionesTableModel;
import brimevel.tbm.VentasEsperaTableModel;
import brimevel.utl.Tools;

/**
 * Toolbar actions arrive through the overridden nuevo, cancelar, guardar and eliminar, and through
 * evento, whose key is upper-cased before matching, so "cargar" and "CARGAR" behave alike.
 */
public class CajaVentaForm extends InternalForm {

    /**
     * Detail lines of the sale on screen; each change it reports recomputes the footer subtotal
     * through the listener in initListeners, and guardarOperacion hands its list to the save and
     * split routines.
     */
    private DetalleVentaTableModel modeloDetalle;
    /**
     * Totals footer: subtotal comes from the detail listener, discount from cargarVenta, cash and
     * change from the payment dialog; the CF limit check and the printed SUBTOTAL, EFECTIVO and
     * VUELTO read it back.
     */
    private FooterVentasSpanModel modeloFooter;
    /**
     * Header table over modeloVenta; its row 2 is where the arrow-key handlers pass focus to and
     * from the detail table.
     */
    private SpanTable tabVenta;
    private SpanTable tabDatosVarios;
    private SpanTable tabFooter;
    /**
     * Holds the sale, document, number, warehouse and cash box on screen; its read-only flag,
     * together with isReadOnly, picks which branch of guardarOperacion runs.
     */
    private CajaVentaSpanModel modeloVenta;
    /**
     * Extra operation data; each entry is added to the print parameters under its own key, and its
     * descripTP decides whether the footer also shows unit totals.
     */
    private DatosVentaSpanModel modeloDatosVarios;
    /**
     * Pending sales for the current warehouse and cash box, reloaded with cargarDatos after most
     * actions that change sales.
     */
    private VentasEsperaTableModel modeloEspera;
    /**
     * Set true only by CTRL+EDITAR while the header is unlocked, so guardarOperacion skips the
     * full-save branch and falls through to certification or document-number editing.
     */
    private boolean isReadOnly;
    //-- Lista de Documentos
    private List<String> docList;
    /**
     * Day-month-year format used only for the ticket FECHA value.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Twelve-hour time with an AM/PM marker, used for the printed HORA.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Becomes true when a column width changes; only then does closing the frame save the detail
     * and pending table layouts.
     */
    private boolean saveConfig;
    /**
     * True when the loaded sale mixes lines whose product tax type is NINGUNO with other lines;
     * guardarOperacion then offers a two-way split.
     */
    private boolean isDividirVn;
    private boolean flagPrint;   // indica accion de imprimir_reimprimir
    /**
     * Credit days between sale date and due date, printed as DIASCREDITO; null unless a credit
     * record or a payment due date exists.
     */
    private Integer diascre;
    /**
     * Due date from the sale's credit record or from the payment dialog; an FCAM document cannot
     * be saved without it.
     */
    private Date fechaven;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane4;
    private JScrollPane jspDatosVarios;
    private JScrollPane jspDatosVenta;
    private JScrollPane jspFooter;
    /**
     * Red banner for status text such as an annulled sale or edit-only mode; inicializarDatos
     * blanks it.
     */
    private JLabel lblMensaje;
    private JTable tabDetVenta;
    private JTable tabVentasEspera;

    public CajaVentaForm() {
        initComponents();
        SistemaSTM.getInstance().setDate();
        EntityManager em = null;
        try {
            Cajas caja = null;
            Almacenes almacen = null;
            // Without a terminal in the session no query runs and both almacen and caja stay null,
            // so the header model starts with no defaults.
            if (SBSesion.getInstance().getTerminal() != null) {
                em = DBM.getEntityManagerFactory().createEntityManager();
                //-- Buscar caja por defecto
                Query qr;
                if (SBSesion.getInstance().getUser() != null) {
                    // With a logged-in user only that user's assignments on this terminal match;
                    // otherwise any assignment of the terminal counts.
                    qr = em.createQuery("SELECT a FROM AsignacionCajas a WHERE a.idterminal = :terminal AND a.usernm = :user", AsignacionCajas.class);
                    qr.setParameter("user", SBSesion.getInstance().getUser());
                } else {
                    qr = em.createQuery("SELECT a FROM AsignacionCajas a WHERE a.idterminal = :terminal", AsignacionCajas.class);
                }
                qr.setParameter("terminal", SBSesion.getInstance().getTerminal());
                List<AsignacionCajas> asglist = qr.getResultList();
                // A warehouse is preset only when exactly one assignment matches; with several it
                // stays null, yet the cash box of the first returned row is still used, and the
                // query has no ORDER BY to fix which row that is.
                if (!asglist.isEmpty()) {
                    //-- Asignar bodega si hay una sola
                    if (asglist.size() == 1) {
                        almacen = asglist.get(0).getAlmacen();
                    }
                    //-- Asignar Caja
                    caja = asglist.get(0).getCaja();
                } else {
                    //-- Usar Cajas Centrales
                    qr = em.createQuery("SELECT c FROM Cajas c WHERE c.tipo = :tipo AND c.estado = :estado ORDER BY C.descripcion", Cajas.class);
                    // Without any assignment the fallback is the first enabled central cash box
                    // ordered by description, with no warehouse preset; if none exists the cash
                    // box stays null too.
                    qr.setParameter("tipo", TipoCaja.CENTRAL.getValue());
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    List<Cajas> cajaslist = qr.getResultList();
                    if (!cajaslist.isEmpty()) {
                        caja = cajaslist.get(0);
                    }
                }
            }
            // The header model is built with those defaults, either of which may be null, and its
            // own cell editor becomes the header table's default editor.
            modeloVenta = new CajaVentaSpanModel(almacen, caja);
            tabVenta = new SpanTable(modeloVenta);
            // Enter inside the header is bound to the action key selectColumnCell, unlike the
            // extra-data table (selectNextColumnCell) and the pending list (selectNextRowCell).
            tabVenta.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
            jspDatosVenta.setViewportView(tabVenta);
            tabVenta.setDefaultRenderer(Object.class, new SpanCellRenderer());
            tabVenta.setDefaultEditor(Object.class, modeloVenta.getCellEditor());

            modeloDatosVarios = new DatosVentaSpanModel();
            tabDatosVarios = new SpanTable(modeloDatosVarios);
            tabDatosVarios.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
            jspDatosVarios.setViewportView(tabDatosVarios);
            tabDatosVarios.setDefaultRenderer(Object.class, new SpanCellRenderer());
            tabDatosVarios.setDefaultEditor(Object.class, new SpanCellEditor());

            modeloDetalle = new DetalleVentaTableModel();

            // The footer receives the extra-data descripTP at construction; the detail listener
            // pushes unit totals only when that value is non-null.
            modeloFooter = new FooterVentasSpanModel(modeloDatosVarios.getDescripTP());
            tabFooter = new SpanTable(modeloFooter, 25);
            tabFooter.setRowSelectionAllowed(false);
            tabFooter.setColumnSelectionAllowed(false);
            jspFooter.setViewportView(tabFooter);
            tabFooter.setDefaultRenderer(Object.class, new SpanCellRenderer(18));

            // Replaces the placeholder model built by initComponents; initListeners later reads
            // this model back through getModel to attach the subtotal listener.
            tabDetVenta.setModel(modeloDetalle);
            modeloEspera = new VentasEsperaTableModel();
            tabVentasEspera.setModel(modeloEspera);
            // The pending list gets a row sorter, so its selection listener and consolidarVentas
            // convert view rows to model rows before reading sales.
            tabVentasEspera.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectNextRowCell");
            tabVentasEspera.setAutoCreateRowSorter(true);
            //-- Ajustar Modelos --//
            modeloDetalle.setReadOnly(true);
            // With the detail model read-only, the F7 observations dialog shows text but does not
            // store edits.
            modeloDatosVarios.setReadOnly(true);
            // Clearing runs before initListeners, so this first reset fires none of the listener
            // code.
            inicializarDatos();
            initListeners();
            modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
            // The flag is reset and the ColumnListener attached only after the saved widths are
            // applied, so loading a stored layout does not count as a user change.
            saveConfig = false;
            TabSettings.setPath(Sistema.TEMPLATES_PATH);
            TabSettings.loadColsSet(tabDetVenta, "DetVenta");
            TabSettings.loadColsSet(tabVentasEspera, "DetVentaEsp");
            // Footer and header widths are loaded but get no ColumnListener, and the close handler
            // saves only DetVenta and DetVentaEsp.
            TabSettings.loadColsSet(tabFooter, modeloFooter.getModelName());
            for (int i = 0; i < tabDetVenta.getColumnCount(); i++) {
                TableColumn col = tabDetVenta.getColumnModel().getColumn(i);
                col.addPropertyChangeListener(new ColumnListener());
            }
            for (int i = 0; i < tabVentasEspera.getColumnCount(); i++) {
                TableColumn col = tabVentasEspera.getColumnModel().getColumn(i);
                col.addPropertyChangeListener(new ColumnListener());
            }
            TabSettings.loadColsSet(tabVenta, modeloVenta.getModelName());
            // Names of printable formats; opcionesImprimir and imprimirVenta use the entries whose
            // name contains the document's file name. If anything above throws, this line is
            // skipped and docList stays null, which sends opcionesImprimir straight to the
            // document's own format.
            docList = Tools.getDocosList();
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Lays out one GridBag column: header at grid row 0, message banner 1, pending list 2, detail
     * 3, footer 4 and extra data 5; both JTables get placeholder models that the constructor
     * replaces.
     */
    private void initComponents() {

        jspDatosVenta = new JScrollPane();
        jScrollPane2 = new JScrollPane();
        tabDetVenta = new JTable();
        jScrollPane4 = new JScrollPane();
        tabVentasEspera = new JTable();
        jspFooter = new JScrollPane();
        jspDatosVarios = new JScrollPane();
        lblMensaje = new JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Only the closed event has work, saving column layouts; every other frame event is
        // ignored.
        addInternalFrameListener(new InternalFrameListener() {
            public void internalFrameActivated(InternalFrameEvent evt) {
            }

            public void internalFrameClosed(InternalFrameEvent evt) {
                formInternalFrameClosed(evt);
            }

            public void internalFrameClosing(InternalFrameEvent evt) {
            }

            public void internalFrameDeactivated(InternalFrameEvent evt) {
            }

            public void internalFrameDeiconified(InternalFrameEvent evt) {
            }

            public void internalFrameIconified(InternalFrameEvent evt) {
            }

            public void internalFrameOpened(InternalFrameEvent evt) {
            }
        });
        getContentPane().setLayout(new GridBagLayout());

        jspDatosVenta.setMaximumSize(new Dimension(32767, 100));
        jspDatosVenta.setMinimumSize(new Dimension(23, 100));
        jspDatosVenta.setPreferredSize(new Dimension(2, 100));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosVenta, gridBagConstraints);

        tabDetVenta.setModel(new DefaultTableModel(
                new Object[][]{
                },
                new String[]{
                    "Detalle"
                }
        ));
        tabDetVenta.setRowHeight(27);
        tabDetVenta.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabDetVentaKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabDetVenta);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        // The pending list is held at 500 pixels wide while it stretches vertically with the
        // frame.
        jScrollPane4.setMaximumSize(new Dimension(500, 32767));
        jScrollPane4.setMinimumSize(new Dimension(500, 23));
        jScrollPane4.setPreferredSize(new Dimension(500, 402));

        tabVentasEspera.setModel(new DefaultTableModel(
                new Object[][]{
                },
                new String[]{
                    "Detalle"
                }
        ));
        tabVentasEspera.setRowHeight(27);
        tabVentasEspera.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabVentasEsperaKeyPressed(evt);
            }
        });
        jScrollPane4.setViewportView(tabVentasEspera);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 200;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 5, 30);
        getContentPane().add(jScrollPane4, gridBagConstraints);

        jspFooter.setMaximumSize(new Dimension(32767, 85));
        jspFooter.setMinimumSize(new Dimension(23, 85));
        jspFooter.setPreferredSize(new Dimension(2, 85));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 5, 30);
        getContentPane().add(jspFooter, gridBagConstraints);

        jspDatosVarios.setMaximumSize(new Dimension(32767, 70));
        jspDatosVarios.setMinimumSize(new Dimension(23, 70));
        jspDatosVarios.setPreferredSize(new Dimension(2, 70));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 30, 20, 30);
        getContentPane().add(jspDatosVarios, gridBagConstraints);

        lblMensaje.setBackground(Color.red);
        lblMensaje.setFont(new Font("Tahoma", 1, 14));
        lblMensaje.setHorizontalAlignment(SwingConstants.CENTER);
        lblMensaje.setText("Mensaje");
        lblMensaje.setToolTipText("");
        lblMensaje.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 30, 0, 30);
        getContentPane().add(lblMensaje, gridBagConstraints);

        pack();
    }

    /**
     * Saves only the detail and pending table column sets, and only when ColumnListener saw a
     * width change.
     */
    private void formInternalFrameClosed(InternalFrameEvent evt) {
        if (saveConfig) {
            TabSettings.saveColsSet(tabDetVenta, "DetVenta");
            TabSettings.saveColsSet(tabVentasEspera, "DetVentaEsp");
        }
    }

    private void tabDetVentaKeyPressed(KeyEvent evt) {
        // tabDetVenta has no row sorter, so with no selection the row stays -1; the F7 branch
        // checks for that before reading a line.
        int row = tabDetVenta.convertRowIndexToModel(tabDetVenta.getSelectedRow());
        int col = tabDetVenta.getSelectedColumn();
        // Up on the first detail row returns focus to header row 2, column 1, the reverse of the
        // Down-arrow handler in initListeners.
        if (evt.getKeyCode() == KeyEvent.VK_UP && tabDetVenta.getSelectedRow() == 0) {
            tabVenta.changeSelection(2, 1, false, false);
            tabVenta.requestFocusInWindow();
        } else if (evt.getKeyCode() == KeyEvent.VK_F7 && row >= 0) {
            // F7 edits the selected line's observations in a dialog; the text is written back only
            // when the dialog reports done, the model is editable and the text is non-null.
            String observaciones = modeloDetalle.getRow(row).getObservaciones();
            DialogDataForm obform = new DialogDataForm("Observaciones", observaciones);
            obform.setLocationRelativeTo(null);
            obform.setSize(500, 200);
            obform.setVisible(true);
            if (obform.isDone()) {
                observaciones = obform.getData();
                //-- Guardar datos de detalle --//
                if (!modeloDetalle.isReadOnly() && observaciones != null) {
                    modeloDetalle.getRow(row).setObservaciones(observaciones);
                }
            }
            obform.dispose();
        } else if (evt.getKeyCode() == KeyEvent.VK_F2 && col == 3) {
            // F2 in view column 3 shows the detail text of the line's derived item when there is
            // one, else of its product; a missing text shows as an empty string after the label.
            DetalleOperacion detalle = (DetalleOperacion) modeloDetalle.getDetalleList().get(row);
            String mensaje = "";
            if (detalle.getDerivado() == null) {
                if (detalle.getProducto().getDetalle() != null) {
                    mensaje = detalle.getProducto().getDetalle();
                }
            } else {
                if (detalle.getDerivado().getDetalle() != null) {
                    mensaje = detalle.getDerivado().getDetalle();
                }
            }
            JOptionPane.showMessageDialog(this, "Detalle: " + mensaje, "Detalle", JOptionPane.INFORMATION_MESSAGE, null);
        }
    }

    private void tabVentasEsperaKeyPressed(KeyEvent evt) {
    }

    /**
     * Replaces the screen with the given sale; a null sale leaves everything as it was, because
     * the reset happens inside the null check.
     */
    private void cargarVenta(Ventas venta) {
        EntityManager em = null;
        try {
            if (venta != null) {
                inicializarDatos();
                modeloVenta.setVenta(venta);
                modeloDetalle.setOperacion(venta);
                modeloDatosVarios.cargarDatos(venta);
                // The detail lines are read fresh from the database in their stored order rather
                // than taken from the sale object.
                em = DBM.getEntityManagerFactory().createEntityManager();
                //-- Datos de Detalle --//
                Query qr = em.createQuery("SELECT d From DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                qr.setParameter("operacion", venta);
                List<DetalleOperacion> detalleventa = qr.getResultList();
                boolean hayConImpuesto = false;
                boolean hayProductoEspecial = false;
                for (DetalleOperacion detalle : detalleventa) {
                    // A line counts as special when its product has a tax whose type is NINGUNO; a
                    // product with no tax at all counts as taxed. Example: one taxed line and one
                    // NINGUNO line set both flags, so isDividirVn becomes true; two NINGUNO lines
                    // only show the special-product banner.
                    if (detalle.getProducto().getImpuesto() != null && detalle.getProducto().getImpuesto().getTipo() == TipoImpuesto.NINGUNO) {
                        hayProductoEspecial = true;
                    } else {
                        hayConImpuesto = true;
                    }
                    modeloDetalle.addRow(detalle);
                }
                //-- Actualizar Totales --//
                modeloFooter.setDescuento(modeloVenta.getVenta().getDescuento());
                // A split is offered only for mixed sales. For messages, the annulled banner wins
                // over the special-product banner when both apply.
                isDividirVn = hayConImpuesto && hayProductoEspecial;
                //-- Mensajes --//
                if (venta.getEstado() == TipoEstadoOpe.ANULADO) {
                    lblMensaje.setText("VENTA ANULADA");
                } else if (hayProductoEspecial) {
                    lblMensaje.setText("Venta con Producto Especial");
                }
                // A sale that already has a document locks the header, which sends later saves to
                // the certification or document-edit branches.
                if (modeloVenta.getVenta().getDocumento() != null) {
                    modeloVenta.setReadOnly(true);
                }
                //-- Ventas a Credito
                VentasCredito ventac = getVentaCredito(venta);
                // Credit data restores the due date and the credit days, as NsrTools.getDaysDiff
                // computes them from the sale date, so a later print shows the same credit terms.
                if (ventac != null) {
                    fechaven = ventac.getFechaven();
                    diascre = NsrTools.getDaysDiff(venta.getFecha(), fechaven);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Lets the user pick any saved sale of the current document; the search model is filtered by
     * that document before loading.
     */
    private void buscarVenta() {
        SearchOperacionesTableModel modelo = new SearchOperacionesTableModel(Ventas.class);
        SearchForm busquedaVenta = new SearchForm(modelo, 3, false, true);
        modelo.setDocumento(modeloVenta.getDocumento());
        modelo.cargarDatos();
        busquedaVenta.setLocationRelativeTo(this);
        busquedaVenta.setVisible(true);
        // Null means the search closed without a choice, and the screen stays as it was.
        Ventas ventatmp = (Ventas) busquedaVenta.getSelectObject();
        if (ventatmp != null) {
            //-- Limpiar Espera --//
            modeloEspera.clearData();
            // The pending list is emptied first and stays empty until nuevo, cancelar or a save
            // reloads it.
            cargarVenta(ventatmp);
        }
        busquedaVenta.dispose();
    }

    /**
     * Resets all four models and every per-sale flag, then unlocks the header; cargarVenta calls
     * it first so credit terms, split and print flags of the previous sale never carry over.
     */
    private void inicializarDatos() {
        modeloDetalle.clearData();
        modeloVenta.clearData();
        modeloDatosVarios.clearData();
        modeloFooter.clearData();
        modeloVenta.setReadOnly(false);
        lblMensaje.setText("");
        diascre = null;
        fechaven = null;
        isReadOnly = false;
        isDividirVn = false;
        flagPrint = false;
    }

    /**
     * Three outcomes: an annulled sale on screen may be copied as a new pending sale; otherwise a
     * multi-row pending selection may be merged; then the screen is reset and the pending list
     * reloaded. Declining the copy returns before the reset, keeping the annulled sale shown.
     */
    @Override
    public void nuevo() {
        if (modeloVenta.getVenta().getIdventa() != null && modeloVenta.getVenta().getEstado() == TipoEstadoOpe.ANULADO) {
            // showConfirmDialog returns 0 only for Yes, so No or closing the dialog both cancel.
            if (JOptionPane.showConfirmDialog(this, "Se creará una copia de la Venta Anulada, Desea Continuar?", "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
                return;
            }
            //-- Clonar Venta --//
            nuevaVenta(modeloVenta.getVenta());
        } else if (tabVentasEspera.getSelectedRowCount() > 1) {
            // Consolidation is offered only when no annulled sale is shown and at least two
            // pending rows are selected.
            if (JOptionPane.showConfirmDialog(this, "Desea Consolidar las Ventas seleccionadas?", "Consolidar Ventas", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) {
                consolidarVentas();
            }
        }
        inicializarDatos();
        modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
    }

    /**
     * Drops whatever is on screen and reloads pending sales for the same warehouse and cash box.
     */
    @Override
    public void cancelar() {
        inicializarDatos();
        modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
    }

    @Override
    public void guardar() {
        guardarOperacion(null);
    }

    /**
     * comando is null from guardar and "dividircf" from CTRL+GUARDAR. Four branches: an editable
     * header with isReadOnly false does a full save; otherwise an OPERADO sale with a DTE document
     * and no authorization is certified; an OPERADO sale whose document has no DTE type gets its
     * number rewritten; anything else is reported as read-only.
     */
    public void guardarOperacion(String comando) {
        //-- Guardar Venta --//
        if (!modeloVenta.isReadOnly() && !isReadOnly) {
            // Plain saves of a DTE document for client NIT CF (any case) stop when the footer
            // total exceeds the session's montoCF. Example: montoCF 2500 and total 3000 warn and
            // return; montoCF 0 disables the check. CTRL+GUARDAR skips this test and reaches the
            // split by amount further down.
            if (comando == null && modeloVenta.getDocumento() != null && modeloVenta.getDocumento().getTipoDTE() != null && modeloVenta.getVenta().getCliente().getNit().equalsIgnoreCase("CF") && modeloFooter.getTotal() > SBSesion.getInstance().getMontoCF() && SBSesion.getInstance().getMontoCF() > 0) {
                JOptionPane.showMessageDialog(this, "Venta CF mayor a " + SBSesion.getInstance().getMontoCF(), "Venta", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (modeloVenta.getVenta() != null && modeloVenta.getDocumento() != null) {
                List<DetalleOperacion> detallelist = modeloDetalle.getDetalleList();
                // The tax split comes first: Cancel aborts, Yes splits and reloads pending sales
                // without clearing the screen, and No goes on to save all lines as one sale.
                if (isDividirVn) {
                    int res = JOptionPane.showConfirmDialog(this, "Venta con producto Especial\n¿Desea dividir la Venta en DOS Operaciones?", "Venta", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (res == JOptionPane.CANCEL_OPTION) {
                        //-- No guardar --//
                        return;
                    } else if (res == JOptionPane.YES_OPTION) {
                        //-- Dividir Venta --//
                        dividirVenta(modeloDetalle.getDetalleList());
                        modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
                        return;
                    }
                }
                //-- Formato de impresión del documento
                PrinterDoco printerdoco = null;
                // The print format is read from the document's file; a format without its own doco
                // takes the document's.
                if (modeloVenta.getDocumento() != null) {
                    printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloVenta.getDocumento().getFileName());
                    if (printerdoco != null && printerdoco.getDoco() == null) {
                        printerdoco.setDoco(modeloVenta.getDocumento().getDoco());
                    }
                }
                // Line limit example: 23 lines with maxlines 10 give ceil(2.3) = 3 documents and
                // ask to split; 10 lines or fewer give 1 and continue. A limit of 0 or less never
                // splits. Both answers to the prompt return without paying.
                int maxlines = modeloVenta.getDocumento().getMaxLines();
                int result = 0;
                if (maxlines > 0) {
                    result = (int) Math.ceil((double) detallelist.size() / (double) maxlines);
                }
                if (result > 1) {
                    if (JOptionPane.showConfirmDialog(this, modeloVenta.getDocumento().getDescripcion() + ": El número de filas excede al máximo establecido\nSe generarán " + result + " documentos  ¿Desea Continuar?", "Venta", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) {
                        dividirVenta(detallelist, maxlines);
                        modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
                    }
                    return;
                }
                // The amount split needs CTRL+GUARDAR, a positive montoCF and a sale monto above
                // it; it compares the sale's stored monto, not the footer total. When not met,
                // CTRL+GUARDAR continues as a normal save.
                if (comando != null && comando.equals("dividircf") && modeloVenta.getVenta().getMonto() > SBSesion.getInstance().getMontoCF() && SBSesion.getInstance().getMontoCF() > 0) {
                    if (JOptionPane.showConfirmDialog(this, "¿Desea generar multiples documentos?", "Venta", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) {
                        dividirVenta(detallelist, SBSesion.getInstance().getMontoCF().doubleValue());
                        modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
                    }
                    return;
                }
                // The date typed in the header is copied onto the sale before PagoForm receives
                // it.
                modeloVenta.getVenta().setFecha(modeloVenta.getFecha());
                PagoForm pago = new PagoForm(null, true);
                pago.setPago(modeloVenta.getVenta(), modeloVenta.getCaja(), false);
                pago.setLocationRelativeTo(null);
                pago.setVisible(true);
                // isOK is read after setVisible returns; if payment is not accepted nothing is
                // saved and only the dialog is disposed.
                if (pago.isOK()) {
                    modeloFooter.setEfectivo(pago.getEfectivo());
                    modeloFooter.setVuelto(pago.getVuelto());
                    OperacionesJPA ventajpa = new OperacionesJPA(DBM.getDataBaseManager());
                    // State, document and number are set on the in-memory sale only after payment
                    // is accepted, just before persisting.
                    modeloVenta.getVenta().setEstado(TipoEstadoOpe.OPERADO);
                    modeloVenta.getVenta().setDocumento(modeloVenta.getDocumento());
                    modeloVenta.getVenta().setNumero(modeloVenta.getNumero());
                    // The payment due date replaces any earlier one; credit days are recomputed
                    // only when a due date was given.
                    fechaven = pago.getFechaVen();
                    if (fechaven != null) {
                        diascre = NsrTools.getDaysDiff(modeloVenta.getVenta().getFecha(), fechaven);
                    }
                    // FCAM documents need a due date; without it the method returns before
                    // anything is persisted, leaving the sale on screen.
                    if (modeloVenta.getDocumento().getTipoDTE() == TipoDTE.FCAM) {
                        if (fechaven == null) {
                            JOptionPane.showMessageDialog(this, "La Factura Cambiaria debe contener una Fecha de Pago.", "Aviso", JOptionPane.WARNING_MESSAGE);
                            pago.dispose();
                            return;
                        }
                        modeloVenta.getVenta().setFechaTmp(fechaven);
                    }
                    // The sale, its lines and each payment result from PagoForm are handed to one
                    // OperacionesJPA instance and saved by a single saveData call.
                    ventajpa.setSaveData(modeloVenta.getVenta(), detallelist, pago.getOperacion(), pago.getMovCajaList(), pago.getMovBancoList(), pago.getVentaCredito(), pago.getMovCuentaCList());
                    ventajpa.setSaveDoc(true);
                    // After a successful save the cash operation is logged, then certification
                    // runs for DTE documents; a failed certification keeps the sale on screen so
                    // it can be certified later through the second branch.
                    if (ventajpa.saveData()) {
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), pago.getOperacion().getIdoperacion(), OperacionesCaja.class, "Cobro Venta, " + modeloVenta.getVenta());
                        boolean limpiar = true;
                        if (modeloVenta.getDocumento().getTipoDTE() != null) {
                            limpiar = ToolsFEL.certificarDTE(modeloVenta.getVenta());
                        }
                        // An immediate-print format prints at once, including matching extra
                        // formats, and skips the menu; otherwise the menu appears only when the
                        // document has a doco, and leaving it with option 0 keeps the screen.
                        if (printerdoco != null && printerdoco.isInmediato()) {
                            imprimirVenta(printerdoco, true);
                        } else if (modeloVenta.getDocumento().getDoco() != null) {
                            limpiar &= opcionesVenta();
                        }
                        if (limpiar) {
                            inicializarDatos();
                            modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
                        }
                    }
                }
                pago.dispose();
            } else {
                // Reached when the sale or the document is missing; nothing is saved.
                JOptionPane.showMessageDialog(this, "Debe asignar un documento.", "Venta", JOptionPane.ERROR_MESSAGE);
            }
        } //-- Certificar Venta --//
        else if (modeloVenta.getDocumento().getTipoDTE() != null && modeloVenta.getVenta().getAutorizacion() == null && modeloVenta.getVenta().getEstado() == TipoEstadoOpe.OPERADO) {
            // Certification of a saved sale that lacks an authorization; the document number is
            // recomputed before certifying.
            if (JOptionPane.showConfirmDialog(this, "Venta sin Número de Autorización, ¿Desea Certificarla Ahora?", "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) {
                //-- Generar Número de operación --//
                modeloVenta.getVenta().setDocumento(modeloVenta.getDocumento());
                modeloVenta.getVenta().setNumero(modeloVenta.getNumero());
                // Renumbering runs only with a positive correlativo; getNumeroOpe returning -1
                // keeps the header number. Example: correlativo 120 and number 125 store 125 and
                // move correlativo to 126; number 100 leaves correlativo at 120.
                if (modeloVenta.getVenta().getDocumento().getCorrelativo() > 0L) {
                    long numero = Tools.getNumeroOpe(modeloVenta.getVenta());
                    if (numero != -1) {
                        if (numero >= modeloVenta.getVenta().getDocumento().getCorrelativo()) {
                            //-- Aumentar correlativo --//
                            modeloVenta.getDocumento().setCorrelativo(numero + 1);
                        }
                        modeloVenta.getVenta().setNumero(numero);
                    }
                }
                if (modeloVenta.getDocumento().getTipoDTE() == TipoDTE.FCAM) {
                    modeloVenta.getVenta().setFechaTmp(fechaven);
                }
                // A sale with a UUID first tries actualizarDTE; a new certification is requested
                // only when there is no UUID or that update fails, and only then is the document
                // saved and the edit logged.
                boolean flag = false;
                //-- Verificar si se requiere actualizar --
                if (modeloVenta.getVenta().getUUID() != null) {
                    flag = ToolsFEL.actualizarDTE(modeloVenta.getVenta());
                }
                //-- NUEVA --
                if (!flag) {
                    if (ToolsFEL.certificarDTE(modeloVenta.getVenta())) {
                        DBM.getDataBaseManager().getJpaController(Documentos.class).edit(modeloVenta.getVenta().getDocumento());
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), modeloVenta.getVenta().getIdoperacion(), Ventas.class, "Edición, " + modeloVenta.getVenta());
                        flag = true;
                    }
                }
                // The screen clears only when certification succeeded and the print menu returned
                // a choice; the pending list is not reloaded in this branch.
                if (flag && opcionesVenta()) {
                    inicializarDatos();
                }
            }
        } //-- Editar Número de Documento --//
        else if (modeloVenta.getDocumento().getTipoDTE() == null && modeloVenta.getVenta().getEstado() == TipoEstadoOpe.OPERADO) {
            // Document-number editing for documents without a DTE type, reached after CTRL+EDITAR
            // or for any OPERADO sale shown read-only; it uses the same renumbering as
            // certification.
            modeloVenta.getVenta().setDocumento(modeloVenta.getDocumento());
            modeloVenta.getVenta().setNumero(modeloVenta.getNumero());
            if (modeloVenta.getVenta().getDocumento().getCorrelativo() > 0L) {
                long numero = Tools.getNumeroOpe(modeloVenta.getVenta());
                if (numero != -1) {
                    if (numero >= modeloVenta.getVenta().getDocumento().getCorrelativo()) {
                        //-- Aumentar correlativo --//
                        modeloVenta.getDocumento().setCorrelativo(numero + 1);
                    }
                    modeloVenta.getVenta().setNumero(numero);
                }
            }
            // The document is edited before the sale so its raised correlativo is stored alongside
            // the new number.
            DBM.getDataBaseManager().getJpaController(Documentos.class).edit(modeloVenta.getVenta().getDocumento());
            DBM.getDataBaseManager().getJpaController(Ventas.class).edit(modeloVenta.getVenta());
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), modeloVenta.getVenta().getIdoperacion(), Ventas.class, "Cambio de Documento, " + modeloVenta.getVenta());
            if (opcionesVenta()) {
                inicializarDatos();
            }
        } else {
            JOptionPane.showMessageDialog(this, "La Operación en pantalla es solo de lectura.", "Venta", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** True when the sale's id lies outside both this application's and this database's id ranges. */
    private static boolean deOtroSitio(Integer identidad) {
        // Example: app ids 1000–1999 and database ids 5000–5999; id 1500 or 5200 is local, id 7000
        // is from another site.
        boolean flag = identidad < Sistema.getInstance().getMinAppID() || identidad > Sistema.getInstance().getMaxAppID();
        return flag && (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB());
    }

    /**
     * Annuls a saved, not yet annulled sale after a privilege check, refusing sales whose id lies
     * outside this site's ranges. NsrTools.optionDialog is given No as its initial choice and its
     * answer is compared with Si.
     */
    @Override
    public void eliminar() {
        //-- Anular Operacion --//
        if (modeloVenta.getVenta().getIdventa() != null && modeloVenta.getVenta().getEstado() != TipoEstadoOpe.ANULADO && Tools.validarUsuario("Usuario sin privilegio para anular ventas.")) {
            Integer identidad = modeloVenta.getVenta().getIdventa();
            if (deOtroSitio(identidad)) {
                JOptionPane.showMessageDialog(this, "Solo se puede anular la Venta donde se Operó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String[] selections = {"Si", "No"};
            String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea anular la venta en pantalla?", "Anulación de Venta", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);
            if (opcion.equalsIgnoreCase(selections[0])) {
                //-- Anular el DTE certificado --//
                CertificacionFEL certificacion = ToolsFEL.anularDTE(modeloVenta.getVenta());
                // anularDTE runs before the local annulment and its result travels with it; a null
                // result means no certification came back, and then a document marked MotivoA SI
                // asks for a reason, aborting on an empty answer or cancel.
                OperacionesJPA anularventa = new OperacionesJPA(DBM.getDataBaseManager());
                anularventa.setDeleteData(modeloVenta.getVenta(), modeloVenta.getVenta().getFecha());
                anularventa.setCertificacion(certificacion);
                if (certificacion == null) {
                    //-- Solicitar dato de motivo --//
                    if (modeloVenta.getVenta().getDocumento() != null && modeloVenta.getVenta().getDocumento().getMotivoA() == TipoOpcion.SI) {
                        String motivoa = JOptionPane.showInputDialog(null, "Motivo de la Anulación:", "Anulación", JOptionPane.QUESTION_MESSAGE);
                        if (motivoa == null || motivoa.trim().isEmpty()) {
                            return;
                        }
                        modeloVenta.getVenta().setNotasOp(motivoa.trim());
                    }
                }
                // On success the annulment is logged under the sale id and the screen and pending
                // list are reset; on failure the sale stays shown with an error.
                if (anularventa.annulData()) {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), identidad, Ventas.class, "Anulación Venta en Espera, " + modeloVenta.getVenta());
                    inicializarDatos();
                    modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
                } else {
                    JOptionPane.showMessageDialog(this, "No se pudo anular la venta.", "Anulación de Venta", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Dispatches named actions from the toolbar; unknown keys fall into an empty default.
     */
    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR" -> buscarVenta();
            case "CTRL+GUARDAR" -> guardarOperacion("dividircf");
            case "EDITAR" -> {
                JOptionPane.showMessageDialog(this, "La venta en pantalla no se puede editar.", "Venta", JOptionPane.ERROR_MESSAGE);
            }
            // CTRL+EDITAR unlocks the header for a VENTA-type document without authorization, yet
            // sets isReadOnly so guardarOperacion skips the full save. Because authorization is
            // null, a DTE document then reaches the certification branch and any other document
            // the number-edit branch.
            case "CTRL+EDITAR" -> {
                //-- Modificar Numero de Documento --//
                if (modeloVenta.getDocumento() != null && modeloVenta.getDocumento().getTipo() == TipoDocumento.VENTA && modeloVenta.getVenta().getAutorizacion() == null) {
                    if (Tools.validarUsuario("Usuario sin privilegio para editar la operacion")) {
                        modeloVenta.setReadOnly(false);
                        isReadOnly = true;
                        lblMensaje.setText("Unicamente para edición de documento...");
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "La venta en pantalla no se puede editar, es solo de lectura.", "Venta", JOptionPane.ERROR_MESSAGE);
                }
            }
            // flagPrint marks the copy as a reprint (REIMPRESION) and is cleared once this print ends.
            case "IMPRIMIR" -> {
                flagPrint = true;
                opcionesImprimir();
                flagPrint = false;
            }
            case "F5" -> cancelar();
            // Deletion follows the same checks as eliminar but calls deleteData instead of
            // annulData, with no DTE annulment and no reason prompt.
            case "ELIMINAR" -> {
                //-- Eliminar de ventas en espera --//
                if (modeloVenta.getVenta().getIdventa() != null && modeloVenta.getVenta().getEstado() != TipoEstadoOpe.ANULADO && Tools.validarUsuario("Usuario sin privilegio para eliminar ventas.")) {
                    Integer identidad = modeloVenta.getVenta().getIdventa();
                    if (deOtroSitio(identidad)) {
                        JOptionPane.showMessageDialog(this, "Solo se puede eliminar la Venta donde se Operó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    String[] selections = {"Si", "No"};
                    String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea eliminar la venta en pantalla?", "Eliminar Venta", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);
                    if (opcion.equalsIgnoreCase(selections[0])) {
                        OperacionesJPA anularventa = new OperacionesJPA(DBM.getDataBaseManager());
                        anularventa.setDeleteData(modeloVenta.getVenta(), modeloVenta.getVenta().getFecha());
                        if (anularventa.deleteData()) {
                            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), identidad, Ventas.class, "Eliminación Venta en Espera, " + modeloVenta.getVenta());
                            inicializarDatos();
                            modeloEspera.cargarDatos(modeloVenta.getAlmacen(), modeloVenta.getCaja());
                        } else {
                            JOptionPane.showMessageDialog(this, "No se pudo eliminar la venta.", "Eliminar Venta", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
            // Only a sale with an authorization can be queried; consultarDTE's boolean picks the
            // success or warning message.
            case "CTRL+BUSQUEDA" -> {
                if (modeloVenta.getVenta().getAutorizacion() != null) {
                    if (JOptionPane.showConfirmDialog(this, "Se generará un archivo XML de esta Venta, ¿Desea Continuar?", "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) {
                        if (ToolsFEL.consultarDTE(modeloVenta.getVenta())) {
                            JOptionPane.showMessageDialog(this, "Archivo generado correctamente.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(this, "NO se pudo generar el archivo.", "Aviso", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Shows an Imprimir/Continuar menu after a save. Returns false only for option 0, which
     * callers take as keep the screen; option 1 prints and option 2 just continues, both returning
     * true.
     */
    private boolean opcionesVenta() {
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap<>();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Continuar", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        menuform.dispose();
        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            opcionesImprimir();
        }
        return true;
    }

    /**
     * Builds a menu whose option 1 is the sale's own document and whose other options are docList
     * entries matching its file name; option values below 1 return false without printing.
     */
    private boolean opcionesImprimir() {
        PrinterDoco printerdoco = null;
        if (docList != null) {
            MenuForm menuform = new MenuForm(null, true);
            menuform.setLocationRelativeTo(null);
            LinkedHashMap opcionesMap = new LinkedHashMap<>();
            opcionesMap.put("Imprimir " + modeloVenta.getDocumento(), 1);
            // index advances for every docList entry, matched or not, so option n maps back to
            // docList position n-2. Example: file name "fact" and docList [rpt_a, fact_copia,
            // fact_extra] give options 1, 3 (copia) and 4 (extra); choosing 4 loads
            // docList.get(2).
            int index = 2;
            for (String doc : docList) {
                if (doc.toLowerCase().contains(modeloVenta.getDocumento().getFileName().toLowerCase())) {
                    String[] docname = doc.split("_");
                    opcionesMap.put("Imprimir " + docname[1], index);
                }
                index++;
            }
            menuform.setOpciones(opcionesMap, 300);
            menuform.setVisible(true);
            int opcion = menuform.getOpcion();
            menuform.dispose();
            if (opcion < 1) {
                return false;
            } else if (opcion > 1) {
                index = opcion - 2;
                printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), docList.get(index));
            }
        }
        // Option 1, or a null docList, prints with the document's own format; extra formats are
        // not added because mdoco is false here.
        if (printerdoco == null) {
            printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloVenta.getDocumento().getFileName());
        }
        imprimirVenta(printerdoco, false);
        return true;
    }

    /**
     * Prints the saved sale on screen through a system report or a ticket printer. pdoco may be
     * null, and mdoco also prints each matching docList format after a system report.
     */
    private void imprimirVenta(PrinterDoco pdoco, boolean mdoco) {
        EntityManager em = null;
        try {
            if (modeloVenta.getVenta().getIdventa() != null && modeloVenta.getVenta().getDocumento() != null) {
                VentaDS ventads = new VentaDS(modeloVenta.getVenta());
                DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
                // The amount in words is built in quetzales, and that word is swapped for the
                // sale's currency description when one is set.
                String enletras = NsrTools.getLetterOfNumber(modeloVenta.getVenta().getMonto(), "quetzales");
                if (modeloVenta.getVenta().getMoneda() != null) {
                    enletras = enletras.replace("quetzales", modeloVenta.getVenta().getMoneda().getDescripcion());
                }
                Usuarios usuario = SBSesion.getInstance().getUsuario();
                //-- Datos Extras --//
                Map<String, Object> parametros = new HashMap<>();
                // Standard keys are filled first; the datos loops below use put with each dato
                // key, so a dato whose key equals a standard key overwrites it in the HashMap.
                parametros.put("CLIENTE", modeloVenta.getVenta().getCliente().getNombre());
                parametros.put("EMPRESA", modeloVenta.getVenta().getCliente().getEmpresa());
                parametros.put("NIT", modeloVenta.getVenta().getCliente().getNit());
                parametros.put("DIRECCION", modeloVenta.getVenta().getCliente().getDireccion());
                parametros.put("TELEFONO", modeloVenta.getVenta().getCliente().getTelefono());
                parametros.put("FECHA", modeloVenta.getVenta().getFecha());
                parametros.put("HORA", timeFormat.format(Calendar.getInstance().getTime()));
                parametros.put("DOCUMENTO", modeloVenta.getVenta().getDocumento().toString());
                parametros.put("NUMERO", modeloVenta.getVenta().getNumero());
                parametros.put("TOTAL", modeloVenta.getVenta().getMonto());
                parametros.put("SUBTOTAL", modeloFooter.getSubTotal());
                parametros.put("DESCUENTO", modeloVenta.getVenta().getDescuento());
                parametros.put("TOTAL_EN_LETRAS", enletras);
                parametros.put("ESTADO", modeloVenta.getVenta().getEstado().toString());
                parametros.put("ALMACEN", modeloVenta.getVenta().getAlmacen().getDescripcion());
                if (modeloVenta.getVenta().getAlmacen().getEmpresa() != null) {
                    parametros.put("NOMBRE_EMISOR", modeloVenta.getVenta().getAlmacen().getEmpresa().getNombre());
                    parametros.put("NOMBREC_EMISOR", modeloVenta.getVenta().getAlmacen().getEmpresa().getNombreComercial());
                    parametros.put("NIT_EMISOR", modeloVenta.getVenta().getAlmacen().getEmpresa().getNit());
                }
                // FEL fields are added only for an authorized sale; stored frases are used as they
                // are, otherwise they are computed from issuer, client and lines and joined with
                // commas.
                if (modeloVenta.getVenta().getAutorizacion() != null) {
                    parametros.put("AUTORIZACION", modeloVenta.getVenta().getAutorizacion());
                    parametros.put("SERIE_FEL", modeloVenta.getVenta().getSerieFEL());
                    parametros.put("NUMERO_FEL", modeloVenta.getVenta().getNumeroFEL());
                    parametros.put("FECHA_FEL", modeloVenta.getVenta().getFechaFEL());
                    parametros.put("CERTIFICADOR", modeloVenta.getVenta().getCertificador().getNombre());
                    parametros.put("NIT_CERTIFICADOR", modeloVenta.getVenta().getCertificador().getNit());
                    String frases = modeloVenta.getVenta().getFrases();
                    if (frases == null) {
                        List<String> fraseslist = ToolsFEL.getFrases(modeloVenta.getVenta().getAlmacen().getEmpresa(), modeloVenta.getVenta().getCliente(), modeloDetalle.getDetalleList());
                        frases = String.join(",", fraseslist);
                    }
                    parametros.put("FRASES", ToolsFEL.getDescripFrases(frases));
                }
                parametros.put("EFECTIVO", modeloFooter.getEfectivo());
                parametros.put("VUELTO", modeloFooter.getVuelto());
                if (usuario != null) {
                    parametros.put("USUARIO", usuario.getNombre());
                } else {
                    parametros.put("USUARIO", null);
                }
                if (modeloVenta.getVenta().getVendedor() != null) {
                    parametros.put("VENDEDOR", modeloVenta.getVenta().getVendedor().getNombre());
                    parametros.put("CODIGO_VEN", modeloVenta.getVenta().getVendedor().getCodigo());
                } else {
                    parametros.put("VENDEDOR", null);
                    parametros.put("CODIGO_VEN", null);
                }
                parametros.put("OBSERVACIONES", modeloVenta.getVenta().getObservaciones());
                if (modeloVenta.getVenta().getIndicador() != null) {
                    parametros.put("INDICADOR", modeloVenta.getVenta().getIndicador().getDescripcion());
                }
                //-- Información de crédito --//
                if (Tools.isVentaCredito(modeloVenta.getVenta())) {
                    // FORMAPAGO comes from Tools.isVentaCredito, while DIASCREDITO and FECHAVEN
                    // come from the form's fields and may be null.
                    parametros.put("FORMAPAGO", "CREDITO");
                } else {
                    parametros.put("FORMAPAGO", "CONTADO");
                }
                parametros.put("DIASCREDITO", diascre);
                parametros.put("FECHAVEN", fechaven);
                for (DatosOperacion dato : modeloDatosVarios.getDatosList()) {
                    parametros.put(dato.getDato().getKey(), dato.getValor());
                }
                //-- Agregar datos del cliente --//
                for (DatosClientes dato : modeloVenta.getDatosList()) {
                    parametros.put(dato.getDato().getKey(), dato.getValor());
                }
                // REIMPRESION is always present, blank unless flagPrint was set by the IMPRIMIR
                // action.
                parametros.put("REIMPRESION", "");
                if (flagPrint) {
                    parametros.put("REIMPRESION", "---REIMPRESION---");
                }
                PrinterDoco printerdoco = pdoco;
                if (printerdoco == null) {
                    printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloVenta.getDocumento().getFileName());
                }
                if (printerdoco != null) {
                    // A SISTEMA format goes through DocoPrint; a new VentaDS is built for each
                    // extra matching format rather than reusing the one already printed.
                    if (printerdoco.getTipo() == TipoImpresion.SISTEMA) {
                        docoprint.toPrint(printerdoco, ventads, parametros);
                        if (docList != null && mdoco) {
                            for (String doc : docList) {
                                if (doc.toLowerCase().contains(modeloVenta.getDocumento().getFileName().toLowerCase())) {
                                    ventads = new VentaDS(modeloVenta.getVenta());
                                    docoprint.toPrint(doc, ventads, parametros);
                                }
                            }
                        }
                    } else {
                        // Ticket printing replaces FECHA with a dd-MM-yyyy string and refreshes
                        // HORA, then prints header, one detail per line and footer.
                        parametros.put("FECHA", dateFormat.format(modeloVenta.getVenta().getFecha()));
                        parametros.put("HORA", timeFormat.format(Calendar.getInstance().getTime()));
                        Ticket ticket = new Ticket(printerdoco.getDoco(), printerdoco.getImpresora());
                        ticket.printHeader(parametros);
                        Map<String, Object> fields = new HashMap<>();
                        em = DBM.getEntityManagerFactory().createEntityManager();
                        // Only lines with no idraiz are printed, in stored order; the fields map
                        // is reused, and each of its keys is overwritten for every line.
                        Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion AND d.idraiz IS NULL ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                        qr.setParameter("operacion", modeloVenta.getVenta());
                        List<DetalleOperacion> detallelist = qr.getResultList();
                        for (DetalleOperacion detalle : detallelist) {
                            fields.put("cantidad", detalle.getCantidad());
                            if (detalle.getDerivado() != null) {
                                fields.put("umedida", detalle.getDerivado().getUnidad().getDescripcion());
                                fields.put("codigo", detalle.getDerivado().getCodigo());
                                fields.put("descripcion", detalle.getDerivado().getDescripcion());
                            } else {
                                fields.put("umedida", detalle.getProducto().getUnidad().getDescripcion());
                                fields.put("codigo", detalle.getProducto().getCodigo());
                                fields.put("descripcion", detalle.getProducto().getDescripcion());
                            }
                            fields.put("precio", detalle.getPrecio());
                            fields.put("monto", detalle.getMontoPrecio());
                            ticket.printDetail(fields);
                        }
                        ticket.printFooter(parametros);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "No se ha definido una impresora.", "Impresión", JOptionPane.WARNING_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Imprimir Venta", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaForm.class
                    .getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Wires the form's reactions: header number lookup, header-to-detail focus, pending selection
     * and subtotal updates.
     */
    private void initListeners() {
        //-- Listener para cargar información del documento --//
        tabVenta.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only UPDATE events count; getIdDato names the header cell that changed, and only
                // numerodoc is acted on.
                if (e.getType() == TableModelEvent.UPDATE) {
                    String dato = modeloVenta.getIdDato(e.getFirstRow(), e.getColumn());
                    // Reacts only to the document-number cell and only while isNumDoc is set. The
                    // flag is cleared first, so loading the sale (which sets the number again)
                    // does not look it up once more.
                    if (dato.equalsIgnoreCase("numerodoc") && modeloVenta.isNumDoc()) {
                        modeloVenta.setNumDoc(false);
                        if (modeloVenta.getDocumento() != null) {
                            // getVenta looks up a sale by the header's number and document; no
                            // match leaves the header as typed.
                            Ventas venta = getVenta();
                            if (venta != null) {
                                cargarVenta(venta);
                            }
                        }
                    }
                }
            }
        });
        //-- Mover foco al detalle con flecha abajo
        tabVenta.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // keyReleased on header row 2 moves focus to the first detail cell when there is
                // at least one line.
                if (tabVenta.getSelectedRow() == 2 && tabDetVenta.getRowCount() > 0 && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    tabDetVenta.changeSelection(0, 0, false, false);
                    tabDetVenta.requestFocusInWindow();
                }
            }
        });
        tabVentasEspera.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events are skipped so one click loads the sale once. With several rows
                // selected getSelectedRow gives the lowest one, so that sale is shown while nuevo
                // can merge them all.
                if (!e.getValueIsAdjusting()) {
                    int row = tabVentasEspera.getSelectedRow();
                    if (row >= 0) {
                        Ventas venta = modeloEspera.getVenta(tabVentasEspera.convertRowIndexToModel(row));
                        cargarVenta(venta);
                        // The client's total across pending sales is set after cargarVenta, which
                        // clears the header model at its start.
                        modeloVenta.setTotalCliente(modeloEspera.getTotalCliente(venta.getCliente()));
                    }
                }
            }
        });
        //-- Actualizar total --//
        tabDetVenta.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Any detail change, clearing included, recomputes the subtotal; unit totals are
                // pushed only when descripTP is set.
                double total = modeloDetalle.getTotalPrecio();
                modeloFooter.setSubTotal(total);
                if (modeloDatosVarios.getDescripTP() != null) {
                    modeloFooter.setTotalPro(modeloDetalle.getTotalUnidades());
                }
            }
        });
        // Clicking on the frame's own area requests focus for the frame.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component component = e.getComponent();
                component.requestFocus();
            }
        });
    }

    /**
     * Splits by tax type in one transaction: lines whose product tax type is NINGUNO move to a new
     * pending sale, the rest stay on the current one. Example: a taxed line of 100 and a NINGUNO
     * service line of 50 leave monto 100 and montoSer 0 on the current sale and give the new sale
     * monto 50 and montoSer 50.
     */
    private boolean dividirVenta(List<DetalleOperacion> detallelist) {
        EntityManager em = null;
        double monto1 = 0, montoser1 = 0, monto2 = 0, montoser2 = 0;
        int index = 0;
        boolean result = false;
        boolean error = false;
        try {
            em = DBM.getEntityManagerFactory().createEntityManager();
            em.getTransaction().begin();
            //-- Guardar detalle --//
            List<DetalleOperacion> newlist = null;
            List<DetalleOperacion> deletelist = new ArrayList<>();
            for (; index < detallelist.size(); index++) {
                if (detallelist.get(index).getProducto().getImpuesto() != null && detallelist.get(index).getProducto().getImpuesto().getTipo() == TipoImpuesto.NINGUNO) {
                    deletelist.add(detallelist.get(index));
                    if (newlist == null) {
                        newlist = new ArrayList<>();
                    }
                    DetalleOperacion detalle = new DetalleOperacion();
                    detalle.clonar(detallelist.get(index));
                    newlist.add(detalle);
                    monto2 += detallelist.get(index).getMontoPrecio();
                    // On each side montoSer counts only lines whose product is a Servicios
                    // instance.
                    if (detallelist.get(index).getProducto() instanceof Servicios) {
                        montoser2 += detallelist.get(index).getMontoPrecio();
                    }
                } else {
                    monto1 += detallelist.get(index).getMontoPrecio();
                    if (detallelist.get(index).getProducto() instanceof Servicios) {
                        montoser1 += detallelist.get(index).getMontoPrecio();
                    }
                }
            }
            Ventas newventa = modeloVenta.getVenta();

            //-- Salida 1 --//
            if (newventa.getDescuento() > 0) {
                // A discount blocks the split; the work continues but error stops the commit, so
                // nothing is written and false is returned.
                JOptionPane.showMessageDialog(this, "Venta con descuento, no se pueden generar multiples documentos.", "Venta", JOptionPane.ERROR_MESSAGE);
                error = true;
            }
            newventa.setMonto(monto1);
            newventa.setMontoSer(montoser1);
            em.merge(newventa);

            //-- Salida 2 --//
            if (newlist != null) {
                // The new sale copies warehouse, client, date, notes, type, user and seller,
                // starts PENDIENTE and has no document or number; it gets a cash operation only
                // when the original has one.
                newventa = new Ventas();
                newventa.setAlmacen(modeloVenta.getVenta().getAlmacen());
                newventa.setCliente(modeloVenta.getVenta().getCliente());
                newventa.setFecha(modeloVenta.getVenta().getFecha());
                newventa.setMonto(monto2);
                newventa.setMontoSer(montoser2);
                newventa.setObservaciones(modeloVenta.getVenta().getObservaciones());
                newventa.setTipo(modeloVenta.getVenta().getTipo());
                newventa.setUsuario(modeloVenta.getVenta().getUsuario());
                newventa.setVendedor(modeloVenta.getVenta().getVendedor());
                newventa.setEstado(TipoEstadoOpe.PENDIENTE);
                if (modeloVenta.getVenta().getOperacionCaja() != null) {
                    OperacionesCaja operacioncaja = new OperacionesCaja();
                    operacioncaja.setCaja(modeloVenta.getVenta().getOperacionCaja().getCaja());
                    operacioncaja.setFecha(modeloVenta.getVenta().getFecha());
                    operacioncaja.setEstado(TipoEstadoOpe.PENDIENTE);
                    operacioncaja.setIdoperacion(DBM.getDataBaseManager().getIdClass(OperacionesCaja.class));
                    em.persist(operacioncaja);
                    newventa.setOperacionCaja(operacioncaja);
                }
                // The new sale's id comes from getIdClass for OperacionesAlmacen, as the cash
                // operation's came from OperacionesCaja.
                newventa.setIdoperacion(DBM.getDataBaseManager().getIdClass(OperacionesAlmacen.class));
                em.persist(newventa);

                // Moved lines are renumbered from 1 and their key is pointed at the new sale's id
                // before persisting.
                Short orden = 1;
                for (DetalleOperacion detalle : newlist) {
                    detalle.setOperacion(newventa);
                    detalle.getIddetalle().setIdoperacion(newventa.getIdoperacion());
                    detalle.setOrden(orden);
                    em.persist(detalle);
                    orden++;
                }
            }
            // Originals of the moved lines are removed by id in the same transaction, after their
            // clones are persisted.
            if (!error) {
                for (DetalleOperacion detalle : deletelist) {
                    DetalleOperacion detalledel = (DetalleOperacion) em.getReference(DetalleOperacion.class, detalle.getIddetalle());
                    em.remove(detalledel);
                }
                em.getTransaction().commit();
                result = true;
            }
            return result;
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaForm.class
                    .getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "No se pudo Guardar la Operación.", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return result;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    private boolean dividirVenta(List<DetalleOperacion> detallelist, int maxlines) {
        EntityManager em = null;
        double monto = 0, montoser = 0;
        int index = 0;
        boolean result = false;
        boolean error = false;
        // Ids are fetched once before the loop and incremented locally, so new sales and cash
        // operations get consecutive ids.
        Integer idoperacion = DBM.getDataBaseManager().getIdClass(OperacionesAlmacen.class);
        Integer idoperacionc = DBM.getDataBaseManager().getIdClass(OperacionesCaja.class);
        try {
            em = DBM.getEntityManagerFactory().createEntityManager();
            em.getTransaction().begin();
            //-- Guardar detalle --//
            List<DetalleOperacion> newlist = new ArrayList<>();
            List<DetalleOperacion> deletelist = new ArrayList<>();
            while (index < detallelist.size()) {
                // Lines from position maxlines on are cloned and their originals queued for
                // removal; the first maxlines lines are reused as they are.
                if (index >= maxlines) {
                    deletelist.add(detallelist.get(index));
                    DetalleOperacion detalle = new DetalleOperacion();
                    detalle.clonar(detallelist.get(index));
                    newlist.add(detalle);
                } else {
                    newlist.add(detallelist.get(index));
                }
                // Every line, kept or cloned, adds to the open chunk's totals; montoSer counts
                // only Servicios products.
                monto += detallelist.get(index).getMontoPrecio();
                if (detallelist.get(index).getProducto() instanceof Servicios) {
                    montoser += detallelist.get(index).getMontoPrecio();
                }
                index++;
                // A chunk closes when it is full or the list ends; index > maxlines is false only
                // for the first chunk, which therefore updates the current sale.
                if (index >= detallelist.size() || newlist.size() >= maxlines) {
                    Ventas newventa;
                    if (index > maxlines) {
                        newventa = new Ventas();
                        newventa.setAlmacen(modeloVenta.getVenta().getAlmacen());
                        newventa.setCliente(modeloVenta.getVenta().getCliente());
                        newventa.setFecha(modeloVenta.getVenta().getFecha());
                        newventa.setMonto(monto);
                        newventa.setMontoSer(montoser);
                        newventa.setObservaciones(modeloVenta.getVenta().getObservaciones());
                        newventa.setTipo(modeloVenta.getVenta().getTipo());
                        newventa.setUsuario(modeloVenta.getVenta().getUsuario());
                        newventa.setVendedor(modeloVenta.getVenta().getVendedor());
                        newventa.setEstado(TipoEstadoOpe.PENDIENTE);
                        if (modeloVenta.getVenta().getOperacionCaja() != null) {
                            OperacionesCaja operacioncaja = new OperacionesCaja();
                            operacioncaja.setCaja(modeloVenta.getVenta().getOperacionCaja().getCaja());
                            operacioncaja.setFecha(modeloVenta.getVenta().getFecha());
                            operacioncaja.setEstado(TipoEstadoOpe.PENDIENTE);
                            operacioncaja.setIdoperacion(idoperacionc);
                            idoperacionc++;
                            em.persist(operacioncaja);
                            newventa.setOperacionCaja(operacioncaja);
                        }
                    } else {
                        newventa = modeloVenta.getVenta();
                        // The discount check runs at the first flush; break skips the commit and
                        // false is returned.
                        if (newventa.getDescuento() > 0) {
                            JOptionPane.showMessageDialog(this, "Venta con descuento, no se pueden generar multiples documentos.", "Venta", JOptionPane.ERROR_MESSAGE);
                            error = true;
                            break;
                        }
                        newventa.setMonto(monto);
                        newventa.setMontoSer(montoser);
                    }
                    // A sale without id is persisted with the next reserved id; the existing sale
                    // is merged.
                    if (newventa.getIdoperacion() == null) {
                        newventa.setIdoperacion(idoperacion);
                        idoperacion++;
                        em.persist(newventa);
                    } else {
                        em.merge(newventa);
                    }

                    // Only lines without an operation yet are attached and numbered from 1; lines
                    // that already belong to a sale are left as they are.
                    short orden = 1;
                    for (DetalleOperacion detalle : newlist) {
                        if (detalle.getOperacion() == null) {
                            detalle.setOperacion(newventa);
                            detalle.getIddetalle().setIdoperacion(newventa.getIdoperacion());
                            detalle.setOrden(orden);
                            em.persist(detalle);
                            orden++;
                        }
                    }
                    // Totals and the chunk list start over for the next chunk.
                    monto = 0;
                    montoser = 0;
                    newlist = new ArrayList<>();
                }
            }
            if (!error) {
                for (DetalleOperacion detalle : deletelist) {
                    DetalleOperacion detalledel = (DetalleOperacion) em.getReference(DetalleOperacion.class, detalle.getIddetalle());
                    em.remove(detalledel);
                }
                em.getTransaction().commit();
                result = true;
            }
            return result;
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaForm.class
                    .getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "No se pudo Guardar la Operación.", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return result;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Packs lines into documents whose totals stay under montomax, scanning the whole list once
     * per document. The first pass's lines stay on the current sale; each later pass clones its
     * lines into a new pending sale and removes the originals at commit.
     */
    private boolean dividirVenta(List<DetalleOperacion> detallelist, double montomax) {
        EntityManager em = null;
        boolean result = false;
        boolean error = false;
        // A discount rejects the split before any id is reserved or transaction opened.
        if (modeloVenta.getVenta().getDescuento() > 0) {
            JOptionPane.showMessageDialog(this, "Venta con descuento, no se pueden generar multiples documentos.", "Venta", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        Integer idoperacion = DBM.getDataBaseManager().getIdClass(OperacionesAlmacen.class);
        Integer idoperacionc = DBM.getDataBaseManager().getIdClass(OperacionesCaja.class);
        try {
            em = DBM.getEntityManagerFactory().createEntityManager();
            em.getTransaction().begin();
            //-- Guardar detalle --//
            List<DetalleOperacion> countlist = new ArrayList<>();
            List<DetalleOperacion> newlist;
            List<DetalleOperacion> deletelist = new ArrayList<>();
            Ventas newventa = null;
            // The outer loop ends once every line is in countlist; each pass places at least its
            // first unused line.
            while (countlist.size() < detallelist.size()) {
                int index = 0;
                double monto = 0, montoser = 0;
                boolean flagcount = false;
                newlist = new ArrayList<>();
                while (monto < montomax && index < detallelist.size()) {
                    // countlist is checked with contains, so lines placed in earlier passes are
                    // skipped.
                    if (countlist.contains(detallelist.get(index))) {
                        index++;
                        continue;
                    }
                    //-- Un detalle que por sí solo excede el máximo va en su propio documento
                    if (monto == 0 && detallelist.get(index).getMontoPrecio() > montomax) {
                        // On the first pass the oversized line simply stays on the current sale;
                        // in later passes it is cloned into its own new sale.
                        monto = detallelist.get(index).getMontoPrecio();
                        if (detallelist.get(index).getProducto() instanceof Servicios) {
                            montoser = monto;
                        }
                        countlist.add(detallelist.get(index));
                        if (newventa != null) {
                            DetalleOperacion detalle = new DetalleOperacion();
                            detalle.clonar(detallelist.get(index));
                            newlist.add(detalle);
                            deletelist.add(detallelist.get(index));
                        }
                        break;
                    }
                    // iscountmax is true when exactly one line is still unplaced.
                    boolean ismontomax = monto + detallelist.get(index).getMontoPrecio() > montomax;
                    boolean iscountmax = countlist.size() == detallelist.size() - 1;
                    // With a non-zero running total, a line that would push it above montomax is
                    // skipped and left for a later pass.
                    if (ismontomax && (flagcount || !iscountmax || monto != 0)) {
                        index++;
                        continue;
                    }
                    // On the first pass newventa is null, so lines are only counted; clones are
                    // made only in later passes.
                    if (newventa != null) {
                        DetalleOperacion detalle = new DetalleOperacion();
                        detalle.clonar(detallelist.get(index));
                        newlist.add(detalle);
                        deletelist.add(detallelist.get(index));
                    }
                    monto += detallelist.get(index).getMontoPrecio();
                    if (detallelist.get(index).getProducto() instanceof Servicios) {
                        montoser += detallelist.get(index).getMontoPrecio();
                    }
                    countlist.add(detallelist.get(index));
                    if (iscountmax || ismontomax) {
                        flagcount = true;
                    }
                    index++;
                }
                // A pass with zero total creates no sale.
                if (monto > 0) {
                    // The first non-empty pass rewrites the current sale's monto and montoSer;
                    // each later pass builds a PENDIENTE copy, with its own cash operation when
                    // the original has one.
                    if (newventa == null) {
                        newventa = modeloVenta.getVenta();
                        newventa.setMonto(monto);
                        newventa.setMontoSer(montoser);
                        em.merge(newventa);
                    } else {
                        newventa = new Ventas();
                        newventa.setAlmacen(modeloVenta.getVenta().getAlmacen());
                        newventa.setCliente(modeloVenta.getVenta().getCliente());
                        newventa.setFecha(modeloVenta.getVenta().getFecha());
                        newventa.setMonto(monto);
                        newventa.setMontoSer(montoser);
                        newventa.setObservaciones(modeloVenta.getVenta().getObservaciones());
                        newventa.setTipo(modeloVenta.getVenta().getTipo());
                        newventa.setUsuario(modeloVenta.getVenta().getUsuario());
                        newventa.setVendedor(modeloVenta.getVenta().getVendedor());
                        newventa.setEstado(TipoEstadoOpe.PENDIENTE);
                        if (modeloVenta.getVenta().getOperacionCaja() != null) {
                            OperacionesCaja operacioncaja = new OperacionesCaja();
                            operacioncaja.setCaja(modeloVenta.getVenta().getOperacionCaja().getCaja());
                            operacioncaja.setFecha(modeloVenta.getVenta().getFecha());
                            operacioncaja.setEstado(TipoEstadoOpe.PENDIENTE);
                            operacioncaja.setIdoperacion(idoperacionc);
                            idoperacionc++;
                            em.persist(operacioncaja);
                            newventa.setOperacionCaja(operacioncaja);
                        }
                        newventa.setIdoperacion(idoperacion);
                        idoperacion++;
                        em.persist(newventa);

                        short orden = 1;
                        for (DetalleOperacion detalle : newlist) {
                            if (detalle.getOperacion() == null) {
                                detalle.setOperacion(newventa);
                                detalle.getIddetalle().setIdoperacion(newventa.getIdoperacion());
                                detalle.setOrden(orden);
                                em.persist(detalle);
                                orden++;
                            }
                        }
                    }
                }
            }
            if (!error) {
                for (DetalleOperacion detalle : deletelist) {
                    DetalleOperacion detalledel = (DetalleOperacion) em.getReference(DetalleOperacion.class, detalle.getIddetalle());
                    em.remove(detalledel);
                }
                em.getTransaction().commit();
                result = true;
            }
            return result;
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaForm.class
                    .getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "No se pudo Guardar la Operación.", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return result;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Attached in the constructor to each column of the detail and pending tables; any
     * preferredWidth change marks the layout for saving on close.
     */
    class ColumnListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("preferredWidth")) {
                saveConfig = true;
            }
        }
    }

    private Ventas getVenta() {
        return getVenta(null);
    }

    /**
     * With an id the query matches idoperacion; without one it uses the header's number and
     * document. Only the first match is returned, and null on no match or on error.
     */
    private Ventas getVenta(Integer idventa) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Ventas venta = null;
        try {
            Query qr;
            if (idventa != null) {
                qr = em.createQuery("SELECT v FROM Ventas v WHERE v.idoperacion = :idventa", Ventas.class);
                qr.setParameter("idventa", idventa);
            } else {
                qr = em.createQuery("SELECT v FROM Ventas v WHERE v.numero = :numero AND v.iddocumento = :documento", Ventas.class);
                qr.setParameter("numero", modeloVenta.getNumero());
                qr.setParameter("documento", modeloVenta.getDocumento());
            }
            qr.setMaxResults(1);
            List<Ventas> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                venta = resultlist.get(0);
            }
        } catch (Exception ex) {
            Logger.getLogger(VentasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return venta;
    }

    /**
     * Returns the first credit record tied to the sale, or null when there is none or the query
     * fails.
     */
    private VentasCredito getVentaCredito(Ventas venta) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        VentasCredito ventac = null;
        try {
            Query qr = em.createQuery("SELECT c FROM VentasCredito c WHERE c.idventa = :venta", VentasCredito.class);
            qr.setParameter("venta", venta);
            qr.setMaxResults(1);
            List<VentasCredito> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                ventac = resultlist.get(0);
            }
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return ventac;
    }

    //-- Seleccionar Ventas de Espera; se deben seleccionar varias
    private void consolidarVentas() {
        // One transaction moves each detail line of the selected pending sales whose client equals
        // the first selected sale's client onto that first sale; selected sales of other clients
        // are left untouched.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.getTransaction().begin();
            int rows[] = tabVentasEspera.getSelectedRows();
            Clientes cliente = null;
            Ventas venta = null;
            List<DetalleOperacion> detallelist = new ArrayList<>();
            for (int index = 0; index < rows.length; index++) {
                int row = tabVentasEspera.convertRowIndexToModel(rows[index]);
                // The first selected row in view order becomes the target, and the detail on
                // screen is cleared at that point.
                if (venta == null) {
                    venta = modeloEspera.getVenta(row);
                    cliente = venta.getCliente();
                    modeloDetalle.clearData();
                }
                if (modeloEspera.getVenta(row).getCliente().equals(cliente)) {
                    //-- Cargar información de detalle --//
                    Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :venta ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("venta", modeloEspera.getVenta(row));
                    List<DetalleOperacion> resultlist = qr.getResultList();
                    // Lines, the target's own included, are cloned and the originals removed, so
                    // all of them are re-added with new order numbers.
                    for (DetalleOperacion detalle : resultlist) {
                        DetalleOperacion newdetalle = new DetalleOperacion();
                        newdetalle.clonar(detalle);
                        detallelist.add(newdetalle);
                        em.remove(detalle);
                    }
                }
                // The first selected sale is the target and is kept. Every later selected sale is
                // deleted with its caja operation, only when its client matched.
                if (index > 0 && modeloEspera.getVenta(row).getCliente().equals(cliente)) {
                    //-- Eliminar Datos --//
                    OperacionesCaja opecajadel = (OperacionesCaja) em.getReference(OperacionesCaja.class, modeloEspera.getVenta(row).getOperacionCaja().getIdoperacion());
                    Ventas ventadel = (Ventas) em.getReference(Ventas.class, modeloEspera.getVenta(row).getIdventa());
                    em.remove(ventadel);
                    em.remove(opecajadel);
                }
            }
            short orden = 1;
            double monto = 0, montos = 0;
            // Example: a target with 3 lines and a second sale with 2 give orden 1 to 5, and the
            // target's monto becomes the sum of all five.
            for (DetalleOperacion detalle : detallelist) {
                monto += detalle.getMontoPrecio();
                if (detalle.getProducto() instanceof Servicios) {
                    montos += detalle.getMontoPrecio();
                }
                detalle.setOperacion(venta);
                detalle.setOrden(orden);
                em.merge(detalle);
                orden++;
            }
            if (venta != null) {
                venta.setMonto(monto);
                venta.setMontoSer(montos);
                em.merge(venta);
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaForm.class.getName()).log(Level.SEVERE, null, ex);
            // On failure the transaction is rolled back if still active and an error is shown.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "No se pudo Guardar la Operación.", "Error",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            em.close();
        }
    }

    /**
     * Copies the given sale as a new PENDIENTE sale dated by SistemaSTM, with a new PENDIENTE cash
     * operation on the current cash box; no number is copied.
     */
    private void nuevaVenta(Ventas venta) {
        List<DetalleOperacion> detallelist = modeloDetalle.getDetalleList();
        OperacionesCaja operacioncaja = new OperacionesCaja();
        operacioncaja.setCaja(modeloVenta.getCaja());
        operacioncaja.setFecha(SistemaSTM.getInstance().getDate());
        operacioncaja.setEstado(TipoEstadoOpe.PENDIENTE);
        //-- Guardar Venta --//
        Ventas newventa = new Ventas();
        newventa.setAlmacen(venta.getAlmacen());
        newventa.setCliente(venta.getCliente());
        newventa.setDescuento(venta.getDescuento());
        newventa.setMonto(venta.getMonto());
        newventa.setMontoSer(venta.getMontoSer());
        newventa.setObservaciones(venta.getObservaciones());
        newventa.setMoneda(venta.getMoneda());
        newventa.setTipo(TipoOperacion.SALIDA);
        // When the current cash box is CENTRAL the copy gets no document; otherwise it keeps the
        // original's.
        if (modeloVenta.getCaja() != null && modeloVenta.getCaja().getTipo() == TipoCaja.CENTRAL) {
            newventa.setDocumento(null);
        } else {
            newventa.setDocumento(venta.getDocumento());
        }
        newventa.setFecha(SistemaSTM.getInstance().getDate());
        newventa.setVendedor(venta.getVendedor());
        newventa.setOperacionCaja(operacioncaja);
        newventa.setEstado(TipoEstadoOpe.PENDIENTE);
        List<DetalleOperacion> newdetallelist = new ArrayList<>();
        // Each line is copied field by field, with price and discount set through Sistema's price
        // decimals and the price assignment reloaded for the derived item or, failing that, the
        // product.
        for (DetalleOperacion detalle : detallelist) {
            DetalleOperacion newdetalle = new DetalleOperacion();
            newdetalle.setCosto(detalle.getCosto());
            newdetalle.setDerivado(detalle.getDerivado());
            newdetalle.setDescuento(detalle.getDescuento(), Sistema.getInstance().getDecimalesPre());
            newdetalle.setIdRaiz(detalle.getIdRaiz());
            newdetalle.setObservaciones(detalle.getObservaciones());
            newdetalle.setPrecio(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
            newdetalle.setProducto(detalle.getProducto());
            newdetalle.setSalidaT(detalle.getSalida());
            newdetalle.setVendedor(detalle.getVendedor());
            newdetalle.setUnidad(detalle.getUnidad());
            if (detalle.getDerivado() != null) {
                newdetalle.setAsgPrecio(Tools.getAsignacionPrecio(detalle.getDerivado()));
            } else {
                newdetalle.setAsgPrecio(Tools.getAsignacionPrecio(detalle.getProducto()));
            }
            newdetallelist.add(newdetalle);
        }
        OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
        operacionjpa.setSaveData(newventa, newdetallelist, operacioncaja);
        // A failed save only shows an error; nuevo resets the screen either way.
        if (!operacionjpa.saveData()) {
            JOptionPane.showMessageDialog(null, "No se pudo Guardar la Operación.", "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

}
