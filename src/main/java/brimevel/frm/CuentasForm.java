/*
 * Shows and settles the credit accounts of one customer or one supplier in a Swing internal
 * window. The constructor connects a supplied CuentasCreditoModel to the accounts table. It also
 * builds a totals footer, a payments table and two history tables, and prepares a customer search
 * dialog and a supplier search dialog. Typing in the search field opens the matching dialog, and
 * the chosen party fills the accounts, history and footer totals; selecting an account row then
 * fills its payments. The public nuevo, cancelar, guardar, eliminar and evento methods act on that
 * loaded state, and they do nothing while flagpago marks a payment dialog as open. Column widths
 * are loaded at start and written back on close only if a width changed.
 */
package brimevel.frm;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.DynamicReport;

import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JDateChooserCellEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import nescer.print.bns.DocoPrint;
import nescer.print.bns.PrinterDoco;
import nescer.print.enu.TipoImpresion;
import nescer.print.utl.PrintTools;
import nescer.system.frm.MenuForm;
import nescer.table.frm.InternalForm;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.TabSettings;

import net.coderazzi.filters.gui.IFilterEditor;
import net.coderazzi.filters.gui.IFilterHeaderObserver;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.view.JasperViewer;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.CuentasCredito;
import brimevel.bns.PagosCuenta;
import brimevel.bns.ResultList;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.cli.tbm.SearchClientesTableModel;
import brimevel.com.DBM;
import brimevel.ctr.CuentasCreditoJPA;
import brimevel.ctr.OperacionesJPA;
import brimevel.dsm.RecibosDS;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.Proveedores;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoPago;
import brimevel.rpt.DynamicTableReport;
import brimevel.spm.OperacionesSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Bitacora;
import brimevel.stm.ent.Indicadores;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoRegimen;
import brimevel.tbm.CuentasCTableModel;
import brimevel.tbm.CuentasCreditoModel;
import brimevel.tbm.CuentasPTableModel;
import brimevel.tbm.FooterTableModel;
import brimevel.tbm.HistorialTableModel;
import brimevel.tbm.PagosCuentaTableModel;
import brimevel.tbm.SearchPagosTableModel;
import brimevel.tbm.SearchProveedoresTableModel;
import brimevel.utl.Tools;

/**
 * Keeps the state that the event handlers share: the table models, the two search dialogs, the
 * party type and the user and time of the loaded operation, which the receipt printout uses.
 */
public class CuentasForm extends InternalForm {

    /**
     * Set by the caller. Whether it is a CuentasCTableModel decides if the form works with
     * customers or suppliers, and jdcFechaPropertyChange casts it on that same test.
     */
    private CuentasCreditoModel modeloCuentas;
    private PagosCuentaTableModel modeloPagos;
    private HistorialTableModel modeloHistorial;
    private HistorialTableModel modeloDetHistorial;
    /**
     * One-row totals table. Its column count is taken from modeloCuentas, and the column model
     * listener keeps its widths equal to those of tabCuentas.
     */
    private final FooterTableModel modeloFooter;
    private final SearchForm busquedaCliente;
    private final SearchForm busquedaProveedor;
    /**
     * CUENTAC for customer accounts, otherwise CUENTAP. It picks the footer column offset under
     * FEL, the document type used to find a cash box, which movement list is saved and which class
     * is recorded in the audit log.
     */
    private TipoPago tipo;
    /**
     * True only between the start and end of the payment dialog in guardar. nuevo, cancelar,
     * guardar and eliminar all return without acting while it is set.
     */
    private boolean flagpago;
    /**
     * The filter header observer sets this flag and the table property listener clears it. That
     * split means totals are recomputed once per filter change rather than on every table property
     * change.
     */
    private boolean flagfilter;
    /**
     * Together with usuariop, holds who recorded the loaded operation and when, read from the
     * audit log by setDatosOperacion. Both are passed to the receipt and stay null unless
     * cargarPago loaded a past payment.
     */
    private Date horaop;
    private String usuariop;
    /**
     * Name of the indicator column reported by the model, or null when there is none. When set,
     * that column gets a combo editor and each footer row gets one extra trailing cell.
     */
    private String descripind;
    /**
     * Becomes true when any tracked column changes its preferred width. Column settings are saved
     * on close only when this flag is true.
     */
    private boolean saveConfig;
    /**
     * Filter header for tabCuentas. Its updates drive the recalculation of footer totals through
     * flagfilter.
     */
    private final TableFilterHeader filter;
    private final TableFilterHeader filterh;
    private final TableFilterHeader filterd;

    /** Creates new form CuentasForm */
    public CuentasForm(CuentasCreditoModel modelo) {
        // Must run first, because every component field used below is created there.
        initComponents();
        modeloCuentas = modelo;
        // Supplier mode is the default. It is switched to customer mode only when the model is a
        // CuentasCTableModel.
        tipo = TipoPago.CUENTAP;
        lblBusqueda.setText("Proveedor");
        
        if (modelo instanceof CuentasCTableModel) {
            lblBusqueda.setText("Cliente");
            tipo = TipoPago.CUENTAC;
        }
        
        // One plain renderer is shared by every column type of the accounts table. A bordered
        // renderer replaces it below for the other tables.
        FormatCellRenderer render = new FormatCellRenderer();
        tabCuentas.setModel(modeloCuentas);
        tabCuentas.setDefaultEditor(String.class, new FormatCellEditor());
        tabCuentas.setDefaultEditor(Double.class, new FormatCellEditor());
        tabCuentas.setDefaultEditor(Integer.class, new FormatCellEditor());
        tabCuentas.setDefaultRenderer(String.class, render);
        tabCuentas.setDefaultRenderer(Double.class, render);
        tabCuentas.setDefaultRenderer(Integer.class, render);
        tabCuentas.setDefaultRenderer(Long.class, render);
        tabCuentas.setDefaultRenderer(Date.class,render);

        // Takes the model index of "Fecha Vencimiento" and converts it to a view index, so the
        // date editor is attached to the right TableColumn even if the column order differs from
        // the model.
        TableColumn column = tabCuentas.getColumnModel().getColumn(
                tabCuentas.convertColumnIndexToView(modeloCuentas.
                findColumn("Fecha Vencimiento")));
        column.setCellEditor(new JDateChooserCellEditor());
        
        List<Indicadores> indlist = modeloCuentas.getIndicadores();
        descripind = modeloCuentas.getDescripInd();
        // The combo editor is added only when the model names an indicator column. Its choices are
        // the model's Indicadores in list order.
        if (descripind != null) {
            JComboBox combo = new JComboBox();
            for (Indicadores ind : indlist) {
                combo.addItem(ind);
            }
            TableColumn col = tabCuentas.getColumnModel().getColumn(
                    tabCuentas.convertColumnIndexToView(modeloCuentas.
                    findColumn(descripind)));
            col.setCellEditor(new DefaultCellEditor(combo));
        }

        tabCuentas.setCellSelectionEnabled(true);
        // Enter is bound to selectNextColumnCell, so pressing it moves one cell to the right
        // instead of down to the next row.
        tabCuentas.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "selectNextColumnCell");
        // With the asterisk option a LooseParserModel is used, otherwise a ParserModel. Automatic
        // choice lists are turned off for this and the other two filter headers.
        filter = new TableFilterHeader(tabCuentas, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(),
                AutoChoices.DISABLED);

        // Built with the same column count as the accounts table, so footer column i can sit under
        // account column i.
        modeloFooter = new FooterTableModel(modeloCuentas.getColumnCount());
        tabFooter.setModel(modeloFooter);
        tabFooter.setTableHeader(null);
        tabFooter.setRowSelectionAllowed(false);
        tabFooter.setColumnSelectionAllowed(false);
        // From here on the etched-border renderer is used for the footer, payments and both
        // history tables.
        render = new FormatCellRenderer(BorderFactory.createEtchedBorder());
        tabFooter.setDefaultRenderer(Double.class, render);
        tabFooter.setDefaultRenderer(String.class, render);        

        modeloPagos = new PagosCuentaTableModel();
        tabDetPagos.setModel(modeloPagos);
        tabDetPagos.setDefaultRenderer(String.class, render);
        tabDetPagos.setDefaultRenderer(Double.class, render);
        tabDetPagos.setDefaultRenderer(Integer.class, render);
        tabDetPagos.setDefaultRenderer(Date.class,render);
        
        // The history table uses the model built with true, while the detail history table uses
        // the no-argument constructor.
        modeloHistorial = new HistorialTableModel(true);
        tabHistorial.setModel(modeloHistorial);
        tabHistorial.setDefaultRenderer(String.class, render);
        tabHistorial.setDefaultRenderer(Double.class, render);
        tabHistorial.setDefaultRenderer(Integer.class, render);
        tabHistorial.setDefaultRenderer(Long.class, render);
        tabHistorial.setDefaultRenderer(Date.class,render);
        
        modeloDetHistorial = new HistorialTableModel();
        tabDetHistorial.setModel(modeloDetHistorial);
        tabDetHistorial.setDefaultRenderer(String.class, render);
        tabDetHistorial.setDefaultRenderer(Double.class, render);
        tabDetHistorial.setDefaultRenderer(Integer.class, render);
        tabDetHistorial.setDefaultRenderer(Long.class, render);
        tabDetHistorial.setDefaultRenderer(Date.class,render);
        
        // filterd is attached to tabHistorial and filterh to tabDetHistorial.
        filterd = new TableFilterHeader(tabHistorial, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(),
                AutoChoices.DISABLED);
        
        filterh = new TableFilterHeader(tabDetHistorial, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(),
                AutoChoices.DISABLED);
        
        SearchClientesTableModel modeloClientes = new SearchClientesTableModel(DBM.getDataBaseManager());
        busquedaCliente = new SearchForm(modeloClientes,
                1,Sistema.getInstance().isAsterisco());
        // The state is set to BLOQUEADO before the first load of the customer list.
        modeloClientes.setEstado(TipoEstadoC.BLOQUEADO);
        modeloClientes.cargarDatos();
        
        SearchProveedoresTableModel modeloProveedores = new SearchProveedoresTableModel();
        busquedaProveedor = new SearchForm(modeloProveedores,
                1,Sistema.getInstance().isAsterisco());
        modeloProveedores.cargarDatos();
        
        // Runs after every model exists, because it clears them all and adds the single footer row
        // that all later totals write into.
        inicializarDatos();
        // Must come after tabCuentas has its final model, since the update listener is registered
        // on tabCuentas.getModel().
        initListeners();
        // saveConfig is cleared before the saved widths are loaded, so the form starts with
        // nothing to save.
        saveConfig = false;
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabCuentas, "DetCuenta");
        TabSettings.loadColsSet(tabHistorial, "DetHistorial");
        TabSettings.loadColsSet(tabDetHistorial, "DetDetHistorial");
        
        // Width listeners are added only after loadColsSet, so restoring saved widths does not
        // mark the settings as changed.
        for (int i = 0; i < tabCuentas.getColumnCount(); i++) {
            TableColumn col = tabCuentas.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        
        for (int i = 0; i < tabHistorial.getColumnCount(); i++) {
            TableColumn col = tabHistorial.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        
        for (int i = 0; i < tabDetHistorial.getColumnCount(); i++) {
            TableColumn col = tabDetHistorial.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        lblBusqueda = new JLabel();
        txtBusqueda = new JTextField();
        jdcFecha = new JDateChooser();
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        jScrollPane2 = new JScrollPane();
        tabCuentas = new JTable();
        jScrollPane3 = new JScrollPane();
        tabFooter = new JTable();
        jScrollPane4 = new JScrollPane();
        tabDetPagos = new JTable();
        jScrollPane6 = new JScrollPane();
        tabHistorial = new JTable();
        jScrollPane7 = new JScrollPane();
        tabDetHistorial = new JTable();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Of the frame events, only internalFrameClosed does anything; the others are empty.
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

        lblBusqueda.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        lblBusqueda.setText("Proveedor");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 30, 0, 0);
        getContentPane().add(lblBusqueda, gridBagConstraints);
        lblBusqueda.getAccessibleContext().setAccessibleName("Nombre");

        txtBusqueda.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        txtBusqueda.setHorizontalAlignment(JTextField.LEFT);
        txtBusqueda.setMaximumSize(new Dimension(400, 28));
        txtBusqueda.setMinimumSize(new Dimension(250, 28));
        txtBusqueda.setPreferredSize(new Dimension(250, 28));
        txtBusqueda.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtBusquedaKeyPressed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 200;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 30, 10, 0);
        getContentPane().add(txtBusqueda, gridBagConstraints);

        // The chooser shows dates as day/abbreviated month/four-digit year. Its changes reach
        // jdcFechaPropertyChange through the listener below.
        jdcFecha.setDateFormatString("dd/MMM/yyyy");
        jdcFecha.setFocusable(false);
        jdcFecha.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        jdcFecha.setMaximumSize(new Dimension(30, 23));
        jdcFecha.setMinimumSize(new Dimension(30, 23));
        jdcFecha.setPreferredSize(new Dimension(30, 23));
        jdcFecha.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                jdcFechaPropertyChange(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 140;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(20, 0, 0, 30);
        getContentPane().add(jdcFecha, gridBagConstraints);

        jTabbedPane1.setFont(new Font("Tahoma", 1, 14)); // NOI18N

        jPanel1.setLayout(new GridBagLayout());

        // Placeholder one-column models; the constructor replaces all five of them with the real
        // models.
        tabCuentas.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Cuentas"
            }
        ));
        tabCuentas.setRowHeight(27);
        tabCuentas.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabCuentasKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabCuentas);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1065;
        gridBagConstraints.ipady = 231;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(11, 0, 0, 0);
        jPanel1.add(jScrollPane2, gridBagConstraints);

        // The footer pane never shows a vertical scroll bar, and its 30-pixel height holds the
        // single footer row of height 27.
        jScrollPane3.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane3.setAutoscrolls(true);
        jScrollPane3.setMaximumSize(new Dimension(32767, 30));
        jScrollPane3.setMinimumSize(new Dimension(23, 30));
        jScrollPane3.setPreferredSize(new Dimension(452, 30));

        tabFooter.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Total"
            }
        ));
        tabFooter.setAutoscrolls(false);
        tabFooter.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        tabFooter.setMinimumSize(new Dimension(15, 30));
        tabFooter.setPreferredSize(new Dimension(75, 30));
        tabFooter.setRowHeight(27);
        jScrollPane3.setViewportView(tabFooter);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1070;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        jPanel1.add(jScrollPane3, gridBagConstraints);

        tabDetPagos.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Pagos"
            }
        ));
        tabDetPagos.setRowHeight(27);
        jScrollPane4.setViewportView(tabDetPagos);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1070;
        gridBagConstraints.ipady = 75;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        jPanel1.add(jScrollPane4, gridBagConstraints);

        // Tabs are added in this order, so index 0 is the accounts detail, 1 the history and 2 the
        // history detail. evento's IMPRIMIR branch relies on these indexes.
        jTabbedPane1.addTab("Detalle de Cuentas", jPanel1);

        tabHistorial.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Historial"
            }
        ));
        tabHistorial.setRowHeight(27);
        jScrollPane6.setViewportView(tabHistorial);

        jTabbedPane1.addTab("Historial", jScrollPane6);

        tabDetHistorial.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "DetalleHistorial"
            }
        ));
        tabDetHistorial.setRowHeight(27);
        jScrollPane7.setViewportView(tabDetHistorial);

        jTabbedPane1.addTab("Detalle Historial", jScrollPane7);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 30, 20, 30);
        getContentPane().add(jTabbedPane1, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Column widths are written only when a width listener fired. The two search dialogs built by
     * the constructor are disposed on every close.
     */
    private void formInternalFrameClosed(InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosed
        if (saveConfig) {
            TabSettings.saveColsSet(tabCuentas, "DetCuenta");
            TabSettings.saveColsSet(tabHistorial, "DetHistorial");
            TabSettings.saveColsSet(tabDetHistorial, "DetDetHistorial");
        }
        busquedaCliente.dispose();
        busquedaProveedor.dispose();        
    }//GEN-LAST:event_formInternalFrameClosed

    /**
     * The label text set in the constructor decides which search dialog opens. Either Enter or a
     * single ASCII letter or digit triggers it, and the typed character is passed on as the
     * search's starting character.
     */
    private void txtBusquedaKeyPressed(KeyEvent evt) {//GEN-FIRST:event_txtBusquedaKeyPressed
        char car = evt.getKeyChar();
        Object object = null;
        if (lblBusqueda.getText().equals("Proveedor") && (evt.getKeyCode() == KeyEvent.VK_ENTER ||
                String.valueOf(car).matches("[a-zA-Z0-9]"))) {
            busquedaProveedor.setStartChar(car);
            busquedaProveedor.setLocation(txtBusqueda.getLocationOnScreen());            
            busquedaProveedor.setVisible(true);
            // The selection is read as soon as setVisible returns, and the history tables are
            // loaded with that same result.
            object = (Proveedores)busquedaProveedor.getSelectObject();
            modeloHistorial.cargarDatos((Proveedores)object);
            modeloDetHistorial.cargarDatos((Proveedores)object);
        } else if (lblBusqueda.getText().equals("Cliente") && (evt.getKeyCode() == KeyEvent.VK_ENTER ||
                String.valueOf(car).matches("[a-zA-Z0-9]"))) {
            busquedaCliente.setStartChar(car);
            busquedaCliente.setLocation(txtBusqueda.getLocationOnScreen());
            busquedaCliente.setVisible(true);
            object = (Clientes)busquedaCliente.getSelectObject();
            modeloHistorial.cargarDatos((Clientes)object);
            modeloDetHistorial.cargarDatos((Clientes)object);
        }
        
        // The accounts are reloaded, and the footer filled, only when the search returned a party.
        // The payments table is emptied first because no account row is selected yet.
        if (object != null) {
            modeloPagos.clearData();
            modeloCuentas.cargarDatos(object);
            txtBusqueda.setText(modeloCuentas.getNombre());

            // The footer totals start at column 3, right after the TOTAL label in column 2. For
            // FEL customer accounts the label sits in column 3 and the totals shift by one, so
            // total, payments, in collection and balance go to columns 4, 5, 6 and 7.
            int col = 3;
            if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL &&
                    tipo == TipoPago.CUENTAC) {
                col = 4;
            }
            double monto = modeloCuentas.getTotal();
            modeloFooter.setValueAt(monto, 0, col);
            monto = modeloCuentas.getPagos();
            modeloFooter.setValueAt(monto, 0, col+1);
            monto = modeloCuentas.getEnCobro();
            modeloFooter.setValueAt(monto, 0, col+2);
            monto = modeloCuentas.getSaldo();
            modeloFooter.setValueAt(monto, 0, col+3);
        }
    }//GEN-LAST:event_txtBusquedaKeyPressed

    /**
     * Runs on every property change of the date chooser, not only on date changes. It reloads both
     * history tables for the party held in modeloCuentas, using the chosen date. Any model that is
     * not a CuentasCTableModel is cast to CuentasPTableModel.
     */
    private void jdcFechaPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_jdcFechaPropertyChange
        if (modeloCuentas instanceof CuentasCTableModel) {
            modeloHistorial.cargarDatos(((CuentasCTableModel)
                    modeloCuentas).getCliente(),jdcFecha.getDate());
            modeloDetHistorial.cargarDatos(((CuentasCTableModel)
                    modeloCuentas).getCliente(),jdcFecha.getDate());
        } else {
            modeloHistorial.cargarDatos(((CuentasPTableModel)
                    modeloCuentas).getProveedor(),jdcFecha.getDate());
            modeloDetHistorial.cargarDatos(((CuentasPTableModel)
                    modeloCuentas).getProveedor(),jdcFecha.getDate());
        }
    }//GEN-LAST:event_jdcFechaPropertyChange

    /**
     * Delete empties the selected cell by writing null through the table, which maps the view row
     * and column to the model. The event is consumed so no other Delete handling runs.
     */
    private void tabCuentasKeyPressed(KeyEvent evt) {//GEN-FIRST:event_tabCuentasKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            evt.consume();
            int col = tabCuentas.getSelectedColumn();
            int row = tabCuentas.getSelectedRow();
            if (row >= 0 && col >= 0) {
                tabCuentas.setValueAt(null, row, col);
            }
        }
    }//GEN-LAST:event_tabCuentasKeyPressed

    /**
     * Returns the form to its empty state: flags cleared, search text emptied, every model cleared
     * and the date reset to the system date. It then adds one fresh footer row.
     */
    private void inicializarDatos() {
        flagpago = false;
        flagfilter = false;
        txtBusqueda.setText("");
        modeloCuentas.clearData();
        modeloPagos.clearData();
        modeloHistorial.clearData();
        modeloDetHistorial.clearData();
        modeloFooter.clearData();
        jdcFecha.setDate(SistemaSTM.getInstance().getDate());
        // Builds the footer row layout. FEL customer accounts get an extra leading blank cell, and
        // an indicator column adds one trailing blank. That gives 14 cells for FEL with an
        // indicator, 13 for FEL without one or for non-FEL with one, and 12 otherwise.
        if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL &&
                tipo == TipoPago.CUENTAC) {
            if (descripind != null) {
                modeloFooter.addRow(new Object[]{"","","","TOTAL",
                    0.0,0.0,0.0,0.0,"","",
                    "","","",""});
            } else {
                modeloFooter.addRow(new Object[]{"","","","TOTAL",
                    0.0,0.0,0.0,0.0,"","",
                    "","",""});
            }
        } else {
            if (descripind != null) {
                modeloFooter.addRow(new Object[]{"","","TOTAL",
                    0.0,0.0,0.0,0.0,"","",
                    "","","",""});
            } else {
                modeloFooter.addRow(new Object[]{"","","TOTAL",
                    0.0,0.0,0.0,0.0,"","",
                    "","",""});
            }
        }
        // Cleared so that a receipt printed for a new payment does not carry the user and time of
        // a previously loaded operation.
        horaop = null;
        usuariop = null;
    }

    /**
     * Does nothing while a payment dialog from guardar is open.
     */
    public void nuevo() {
        if (!flagpago) {
            inicializarDatos();
        }
    }

    /**
     * Has the same effect as nuevo: the form is reset unless a payment is in progress.
     */
    public void cancelar() {
        if (!flagpago) {
            inicializarDatos();
        }
    }

    /**
     * Pays the loaded accounts through PagoForm. It saves the operation and its movements, writes
     * an audit entry, and then prints, offers to print or resets the form. Accounts loaded
     * read-only by cargarPago are refused with a message.
     */
    public void guardar() {
        if (!flagpago) {
            if (!modeloCuentas.isReadOnly()) {
                // A zero amount to pay means no amount was entered. After confirmation every
                // account is selected, so the payment is spread over all of them; declining
                // returns before flagpago is set.
                if (modeloCuentas.getMontoPagar().doubleValue() == 0.0) {
                    if (JOptionPane.showConfirmDialog(this, "Se abonará a todas las cuentas, ¿Desea continuar?",
                            "Pago a Cuenta",JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        return;
                    }
                    modeloCuentas.setSelectDataList(true);
                }
                flagpago = true;
                // The session's cash box is used when there is one. Otherwise a box is looked up
                // by document type: COMPRA for supplier accounts and CAJA for customer accounts.
                Cajas caja = SBSesion.getInstance().getCaja();
                if (caja == null) {
                    if (tipo == TipoPago.CUENTAP) {
                        caja = Tools.getCajaDoc(TipoDocumento.COMPRA);
                    } else {
                        caja = Tools.getCajaDoc(TipoDocumento.CAJA);
                    }
                }
                PagoForm pago = new PagoForm(null, true);
                pago.setPago(modeloCuentas, caja);
                pago.setLocationRelativeTo(null);
                pago.setVisible(true);
                
                if (pago.isOK()) {
                    PrinterDoco printerdoco = null;
                    // The print template is found from the operation's document file name. If the
                    // template has no doco of its own, it takes the one from the document.
                    if (pago.getOperacion().getDocumento() != null) {
                        printerdoco = PrintTools.getPrinterDoco(
                                DBM.getDataBaseManager().getPrinterDocoPath(),
                                pago.getOperacion().getDocumento().getFileName());
                        if (printerdoco != null && printerdoco.getDoco() == null) {
                            printerdoco.setDoco(pago.getOperacion().getDocumento().getDoco());
                        }
                    }
                    
                    OperacionesJPA cuentajpa = new OperacionesJPA((DBM.getDataBaseManager()));
                    // The operation, cash movements and bank movements are always saved. The
                    // account movements come from the supplier list or the customer list depending
                    // on tipo.
                    if (tipo == TipoPago.CUENTAP) {
                        cuentajpa.setSaveData(pago.getOperacion(),
                                pago.getMovCajaList(),
                                pago.getMovBancoList(),
                                pago.getMovCuentaPList());
                    } else {
                        cuentajpa.setSaveData(pago.getOperacion(),
                                pago.getMovCajaList(),
                                pago.getMovBancoList(),
                                pago.getMovCuentaCList());
                    }
                    if (cuentajpa.saveData()) {
                        SistemaSTM.getInstance().guardarBitacora(
                                SBSesion.getInstance().getUsuario(),
                                SBSesion.getInstance().getTerminal(),
                                pago.getOperacion().getIdoperacion(),
                                OperacionesCaja.class,
                                pago.getOperacion().getDescripcion());
                        // The saved operation is kept on the model, so IMPRIMIR on the first tab
                        // can reprint its receipt later.
                        modeloCuentas.setOperacion(pago.getOperacion());

                        // With an immediate template the receipt prints and the form resets. With
                        // any other template opcionesCuenta decides, and a false result leaves the
                        // screen as it is. With no template the form resets directly.
                        boolean flag = true;
                        if (printerdoco != null && printerdoco.isInmediato()) {
                            imprimirRecibo(printerdoco);
                        } else if (printerdoco != null) {
                            flag = opcionesCuenta();
                        }
                        if (flag) {
                            inicializarDatos();
                        }
                    }
                }
                // Runs whether or not the dialog was accepted or the save succeeded, so flagpago
                // never stays set after this point.
                pago.dispose();
                flagpago = false;
            } else {
                JOptionPane.showMessageDialog(this, "Las Cuentas en pantalla ya fueron operadas.",
                        "Pago Cuentas", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Works in one of two modes. If the model has a selected account list, those accounts are
     * deleted; otherwise the payment selected in tabDetPagos is annulled. Both modes refuse ids
     * outside Sistema's getMinIdDB to getMaxIdDB range.
     */
    public void eliminar() {
        if (!flagpago) {
            if (modeloCuentas.isSelectDataList()) {
                int identidad = 0;
                List<CuentasCredito> cuentaslist = modeloCuentas.getSelectDataList();
                // The id is taken from the first selected account only: its customer account if
                // set, else its supplier account, else 0.
                if (cuentaslist.get(0).getCuentaCliente() != null) {
                    identidad = cuentaslist.get(0).getCuentaCliente().getIdcuenta();
                } else if (cuentaslist.get(0).getCuentaProveedor() != null) {
                    identidad = cuentaslist.get(0).getCuentaProveedor().getIdcuenta();
                }
                // For example, with a range of 1000 to 1999 an id of 2500 only shows the warning
                // and nothing is deleted.
                if (identidad < Sistema.getInstance().getMinIdDB().intValue() ||
                        identidad > Sistema.getInstance().getMaxIdDB().intValue()) {
                    JOptionPane.showMessageDialog(this, "Solo se puede anular la Operación donde se Realizó.",
                            "Aviso", JOptionPane.WARNING_MESSAGE);
                } else if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar la cuenta seleccionada?", "Eliminar Cuenta",
                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    
                    CuentasCreditoJPA cuentacjpa = new CuentasCreditoJPA((DBM.getEntityManagerFactory()));                    
                    if (cuentacjpa.deleteData(cuentaslist)) {
                        // The audit entry carries no entity id. Its class is CuentaProveedores or
                        // CuentaClientes depending on tipo, and its text is the current search
                        // text.
                        String descripcion = "Eliminación de Cuentas, " + txtBusqueda.getText();
                        SistemaSTM.getInstance().guardarBitacora(
                                SBSesion.getInstance().getUsuario(),
                                SBSesion.getInstance().getTerminal(),
                                null,
                                tipo == TipoPago.CUENTAP ? CuentaProveedores.class : CuentaClientes.class,
                                descripcion);
                        inicializarDatos();
                    }
                }
            } else {
                if (tabDetPagos.getSelectedRow() >= 0) {
                    if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar el pago seleccionado?",
                            "Eliminar Pago", JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        OperacionesJPA cuentajpa = new OperacionesJPA(DBM.getDataBaseManager());
                        // The selected view row is converted to a model index before the payment
                        // is read, so sorting or filtering of the payments table does not pick the
                        // wrong payment.
                        int row = tabDetPagos.convertRowIndexToModel(tabDetPagos.getSelectedRow());
                        OperacionesCaja pago = modeloPagos.getPago(row);
                        Integer identidad = pago.getIdoperacion();
                        // The range check runs only after the user confirms. An out-of-range
                        // payment returns here without annulling anything and without resetting
                        // the form.
                        if (identidad < Sistema.getInstance().getMinIdDB().intValue() ||
                                identidad > Sistema.getInstance().getMaxIdDB().intValue()) {
                            JOptionPane.showMessageDialog(this, "Solo se puede anular el Pago donde se Realizó.",
                                    "Aviso", JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                        String descripcion = "Anulación, " + pago.getDescripcion();
                        // The annulment uses the payment's own date and the EN_COBRO document
                        // state. The form resets only if annulData succeeds.
                        cuentajpa.setDeleteData(pago, pago.getFecha(), TipoEstadoDoc.EN_COBRO);
                        if (cuentajpa.annulData()) {
                            SistemaSTM.getInstance().guardarBitacora(
                                SBSesion.getInstance().getUsuario(),
                                SBSesion.getInstance().getTerminal(),
                                identidad,
                                OperacionesCaja.class,
                                descripcion);
                            inicializarDatos();
                        }
                    }
                }
            }
        }
    }

    /**
     * The key is upper-cased before matching, so "imprimir" and "IMPRIMIR" behave the same. Keys
     * other than CARGAR, EDITAR and IMPRIMIR do nothing.
     */
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR":
                cargarPago();
                break;
            case "EDITAR":
                //Cargar Cheques asociados a Pagos
                if (tabDetPagos.getSelectedRow() != -1) { 
                    // The selected view row is mapped to the model. A document dialog opens only
                    // when that payment has a bank movement.
                    int row = tabDetPagos.convertRowIndexToModel(tabDetPagos.getSelectedRow());
                    PagosCuenta pago = modeloPagos.getRow(row);
                    if (pago.getMovBanco() != null) {
                        DocPagoForm cheque = new DocPagoForm(null,true);
                        cheque.setMovBanco(pago.getMovBanco());
                        cheque.setLocationRelativeTo(null);
                        cheque.setVisible(true);
                        cheque.dispose();
                    }
                }
                break;
            case "IMPRIMIR":
                // On the first tab, a loaded or just-saved operation prints its receipt. With no
                // operation loaded, a report of tabCuentas is built, and a different report is
                // built for each other tab.
                if (jTabbedPane1.getSelectedIndex() == 0) {
                    if (modeloCuentas.getOperacion() != null) {
                        imprimirRecibo(null);
                    } else {
                        try {
                            DynamicTableReport dtr = new DynamicTableReport();
                            SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy");
                            // The subtitle is the search text followed by the chooser date in
                            // dd-MMM-yyyy form, so the month appears as an abbreviated name in the
                            // default locale.
                            String subtitle = txtBusqueda.getText() +
                                    "     Fecha: " + dateformat.format(jdcFecha.getDate());
                            DynamicReport dr = dtr.buildReport(tabCuentas,Sistema.getInstance()
                                    .getNombreEmpresa()+" - Estado de Cuenta "+lblBusqueda.getText(),
                                    subtitle,new String[] {"Numero", "Dias Restantes"});
                            JRDataSource ds = new JRTableModelDataSource(dtr.getTableModel());
                            JasperPrint jp = DynamicJasperHelper.generateJasperPrint(dr,
                                                                new ClassicLayoutManager(), ds);
                            // Passing false for exit-on-close means closing the report viewer does
                            // not end the application.
                            JasperViewer.viewReport(jp,false);
                        } catch (Exception ex) {
                            Logger.getLogger(CuentasForm.class.getName()).
                                    log(Level.SEVERE, null, ex);
                        }
                    }
                } else if (jTabbedPane1.getSelectedIndex() == 1) {
                    try {
                        DynamicTableReport dtr = new DynamicTableReport();
                        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy");
                        String subtitle = txtBusqueda.getText() +
                                "     Fecha: " + dateformat.format(jdcFecha.getDate());
                        DynamicReport dr = dtr.buildReport(tabHistorial,Sistema.getInstance()
                                .getNombreEmpresa()+" - Estado de Cuenta "+lblBusqueda.getText(),
                                subtitle,new String[] {"Numero", "Saldo"});
                        JRDataSource ds = new JRTableModelDataSource(dtr.getTableModel());
                        JasperPrint jp = DynamicJasperHelper.generateJasperPrint(dr,
                                                            new ClassicLayoutManager(), ds);
                        JasperViewer.viewReport(jp,false);
                    } catch (Exception ex) {
                        Logger.getLogger(CuentasForm.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (jTabbedPane1.getSelectedIndex() == 2) {
                    try {
                        DynamicTableReport dtr = new DynamicTableReport();
                        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy");
                        String subtitle = txtBusqueda.getText() +
                                "     Fecha: " + dateformat.format(jdcFecha.getDate());
                        DynamicReport dr = dtr.buildReport(tabDetHistorial,Sistema.getInstance()
                                .getNombreEmpresa()+" - Detalle Estado de Cuenta "+lblBusqueda.getText(),
                                subtitle,new String[] {"Numero", "Saldo"});
                        JRDataSource ds = new JRTableModelDataSource(dtr.getTableModel());
                        JasperPrint jp = DynamicJasperHelper.generateJasperPrint(dr,
                                                            new ClassicLayoutManager(), ds);
                        JasperViewer.viewReport(jp,false);
                    } catch (Exception ex) {
                        Logger.getLogger(CuentasForm.class.getName()).
                                log(Level.SEVERE, null, ex);
                    }
                }
                break;
        }
    }

    /**
     * This form exposes no DynamicTableModel and returns null.
     */
    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Takes a model row index and loads the payments of the account in that row. The account is
     * cast to CuentaProveedores or CuentaClientes according to tipo.
     */
    private void changeRow(int row){
        if (row >= 0) {
            if (tipo == TipoPago.CUENTAP) {
                modeloPagos.cargarDatos((CuentaProveedores)modeloCuentas.getCuenta(row));
            } else {
                modeloPagos.cargarDatos((CuentaClientes)modeloCuentas.getCuenta(row));
            }
            tabDetPagos.setModel(modeloPagos);
        }
    }

    private void initListeners() {
        // When a cell in the "Este Pago" column is edited, the sum from getPago is written to the
        // footer cell at the same model column index. This works because the footer is built
        // column for column from the accounts model.
        tabCuentas.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {
                    String colname = modeloCuentas.getColumnName(e.getColumn());
                    if (colname.equalsIgnoreCase("Este Pago")) {
                        double monto = modeloCuentas.getPago();
                        modeloFooter.setValueAt(monto, 0, e.getColumn());
                    }
                }
            }
        });

        // Any table property change after a filter update recomputes the totals. Each visible view
        // row is first converted to its model index and registered with addRowFilter, and then the
        // four totals are written with the same column offset rule as the search handler.
        tabCuentas.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if (flagfilter) {
                    flagfilter = false;
                    modeloCuentas.clearFilterList();
                    for (int i = 0; i < tabCuentas.getRowCount(); i++) {
                        modeloCuentas.addRowFilter(tabCuentas.convertRowIndexToModel(i));
                    }
                    int col = 3;
                    if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL &&
                            tipo == TipoPago.CUENTAC) {
                        col = 4;
                    }
                    double monto = modeloCuentas.getTotal();
                    modeloFooter.setValueAt(monto, 0, col);
                    monto = modeloCuentas.getPagos();
                    modeloFooter.setValueAt(monto, 0, col+1);
                    monto = modeloCuentas.getEnCobro();
                    modeloFooter.setValueAt(monto, 0, col+2);
                    monto = modeloCuentas.getSaldo();
                    modeloFooter.setValueAt(monto, 0, col+3);
                }
            }
        });

        // Reacts only after the selection has settled. The view row is converted to a model index
        // before its payments are loaded.
        tabCuentas.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        if (!e.getValueIsAdjusting() && tabCuentas.getSelectedRow() >= 0) {
                            int row = tabCuentas.convertRowIndexToModel(tabCuentas.getSelectedRow());
                            changeRow(row);
                        }
                    }
                });

        tabCuentas.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

            public void columnAdded(TableColumnModelEvent e) {

            }

            public void columnRemoved(TableColumnModelEvent e) {

            }

            public void columnMoved(TableColumnModelEvent e) {

            }

            // Each footer column is pinned to the width of the accounts column at the same
            // position by setting both its minimum and maximum width. Resizing an accounts column
            // therefore moves the footer cells with it.
            public void columnMarginChanged(ChangeEvent e) {
                TableColumnModel tableColumnModel =
                        tabCuentas.getColumnModel();
                TableColumnModel footerColumnModel =
                        tabFooter.getColumnModel();
                for (int i = 0; i < tableColumnModel.getColumnCount(); i++) {
                    int w = tableColumnModel.getColumn(i).getWidth();
                    footerColumnModel.getColumn(i).setMinWidth(w);
                    footerColumnModel.getColumn(i).setMaxWidth(w);
                }
                tabFooter.doLayout();
                tabFooter.repaint();
                repaint();
            }

            public void columnSelectionChanged(ListSelectionEvent e) {

            }
        });

        // Clicking on the frame itself gives focus to the clicked component.
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                Component component = e.getComponent();
                component.requestFocus();
            }
        });
        
        filter.addHeaderObserver(new IFilterHeaderObserver() {

            public void tableFilterEditorCreated(TableFilterHeader tableFilterHeader,
                    IFilterEditor tableFilterEditor,
                    TableColumn tableColumn) {
            }

            public void tableFilterEditorExcluded(TableFilterHeader tableFilterHeader,
                    IFilterEditor tableFilterEditor,
                    TableColumn tableColumn) {
            }

            // Only a filter update matters here. It sets flagfilter, and the table property
            // listener then recomputes the totals.
            public void tableFilterUpdated(TableFilterHeader tableFilterHeader,
                    IFilterEditor tableFilterEditor,
                    TableColumn tableColumn) {
                flagfilter = true;
            }
        });
    }
    
    /**
     * Lets the user pick a past payment of this tipo. The accounts of that payment's operation are
     * loaded read-only, so guardar refuses them, and the histories are cleared. The search dialog
     * is disposed whether or not a payment was picked.
     */
    private void cargarPago() {
        SearchPagosTableModel modelo = new SearchPagosTableModel(tipo);
        SearchForm busquedaPagos = new SearchForm(modelo, 2,false,true);
        modelo.cargarDatos();
        busquedaPagos.setLocationRelativeTo(this);
        busquedaPagos.setVisible(true);

        PagosCuenta pagotemp = (PagosCuenta)busquedaPagos.getSelectObject();
        if (pagotemp != null) {
            inicializarDatos();
            // inicializarDatos runs first, so the footer row and flags are fresh before the
            // operation is loaded. setDatosOperacion then fills the user and time that the receipt
            // prints.
            modeloCuentas.cargarDatos(pagotemp.getOperacion());            
            modeloCuentas.setReadOnly(true);
            modeloHistorial.clearData();
            modeloDetHistorial.clearData();
            setDatosOperacion(pagotemp.getOperacion());
        }
        busquedaPagos.dispose();
    }
    
    /**
     * Offers Imprimir (1) and Continuar (2) after a save. An option of 0 returns false, which
     * keeps the current screen. Option 1 prints the receipt first, and both 1 and 2 return true so
     * guardar resets the form.
     */
    private boolean opcionesCuenta() {
        MenuForm menuform = new MenuForm(null,true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Continuar", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        menuform.dispose();
        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            imprimirRecibo(null);
        }
        return true;
    }
    
    /**
     * Prints the receipt of the operation held by modeloCuentas, using the given template or one
     * looked up from that operation.
     */
    private void imprimirRecibo(PrinterDoco pdoco) {
        PrinterDoco printerdoco = pdoco;
        // With no template passed in, it is looked up from the loaded operation's document; with no
        // document the warning below is shown.
        if (pdoco == null && modeloCuentas.getOperacion().getDocumento() != null) {
            printerdoco = PrintTools.getPrinterDoco(
                        DBM.getDataBaseManager().getPrinterDocoPath(),
                        modeloCuentas.getOperacion().getDocumento().getFileName());
        }
        // Only templates of type SISTEMA are printed. A null template, or one of any other type,
        // shows the warning instead.
        if (printerdoco != null &&
                printerdoco.getTipo() == TipoImpresion.SISTEMA) {
            Map parametros = new HashMap();
            // USUARIO is added only when a session user exists. USUARIO_OPERACION and
            // HORA_OPERACION may be null when the operation was not loaded through cargarPago.
            if (SBSesion.getInstance().getUsuario() != null) {
                parametros.put("USUARIO", SBSesion.getInstance().getUsuario().getNombre());
            }
            parametros.put("DOCUMENTO", modeloCuentas.getOperacion().getDocumento().toString());
            parametros.put("NUMERO", modeloCuentas.getOperacion().getNumero());
            parametros.put("CAJA", modeloCuentas.getOperacion().getCaja().getDescripcion());
            parametros.put("DESCRIPCION", modeloCuentas.getOperacion().getDescripcion());
            parametros.put("FECHA", modeloCuentas.getOperacion().getFecha());
            parametros.put("USUARIO_OPERACION", usuariop);
            parametros.put("HORA_OPERACION",horaop);
            // Customer balances are added only when the first account row is a CuentaClientes. The
            // two values from getSaldosCuentaC become MONTO_CLIENTE and SALDO_CLIENTE.
            if (modeloCuentas.getCuenta(0) instanceof CuentaClientes) {
                ResultList saldos = Tools.getSaldosCuentaC(
                        ((CuentaClientes)modeloCuentas.getCuenta(0)).getCliente());
                parametros.put("MONTO_CLIENTE", saldos.getBigValor1().doubleValue());
                parametros.put("SALDO_CLIENTE", saldos.getBigValor2().doubleValue());
            }
            
            RecibosDS recibosDS = new RecibosDS(modeloCuentas.getOperacion());            
            
            DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
            docoprint.toPrint(printerdoco, recibosDS, parametros);
        } else {
            JOptionPane.showMessageDialog(this, "No se ha definido un documento de impresión.",
                    "Aviso", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Looks up the audit entry written for an operation by matching its id and the simple class
     * name OperacionesCaja, which is what guardar and the payment annulment record. It fills
     * usuariop and horaop from the first match.
     */
    private void setDatosOperacion(OperacionesCaja operacion) {
        EntityManager em = null;
        try {
            usuariop = null;
            horaop = null;
            // An operation with no id gets no lookup, and both fields stay null.
            if (operacion.getIdoperacion() != null) {
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT b FROM Bitacora b " +
                        "WHERE b.identidad = :identidad AND b.ctype = :type", Bitacora.class);
                qr.setParameter("identidad", operacion.getIdoperacion());
                qr.setParameter("type", OperacionesCaja.class.getSimpleName());
                // The query has no ordering, so when several entries match, the first one returned
                // is used.
                List<Bitacora> resultlist = qr.getResultList();
                if (!resultlist.isEmpty()) {
                    usuariop = resultlist.get(0).getUsuario().getNombre();
                    horaop = resultlist.get(0).getHora();
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(OperacionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
    
    /**
     * Added to every column of the accounts and both history tables after their saved widths are
     * loaded.
     */
    class ColumnListener implements PropertyChangeListener {
        
        public void propertyChange(PropertyChangeEvent e) {
            // Only preferredWidth changes count. Other column property events leave saveConfig as
            // it is.
            if (e.getPropertyName().equals("preferredWidth")) {
                saveConfig = true;
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel jPanel1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane7;
    /**
     * Holds the three tabs whose selected index chooses which table evento's IMPRIMIR branch
     * reports on.
     */
    private JTabbedPane jTabbedPane1;
    private JDateChooser jdcFecha;
    private JLabel lblBusqueda;
    /**
     * Main editable accounts table. Its model is modeloCuentas, and the footer, filter and
     * selection listeners are attached to it.
     */
    private JTable tabCuentas;
    private JTable tabDetHistorial;
    private JTable tabDetPagos;
    /**
     * Has no header and allows no selection; its single row holds the TOTAL label and the sums.
     */
    private JTable tabFooter;
    private JTable tabHistorial;
    private JTextField txtBusqueda;
    // End of variables declaration//GEN-END:variables
    
}
