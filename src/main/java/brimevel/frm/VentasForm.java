package brimevel.frm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nescer.print.bns.DocoPrint;
import nescer.print.bns.PrinterDoco;
import nescer.print.enu.TipoImpresion;
import nescer.print.utl.PrintTools;
import nescer.print.utl.Ticket;
import nescer.system.enu.TipoOpcion;
import nescer.system.frm.DialogDataForm;
import nescer.system.frm.MenuForm;
import nescer.system.utl.NsrTools;
import nescer.table.frm.InternalForm;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ctr.CotizacionesJPA;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.DatosClientes;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.cli.ent.Ventas;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.dsm.CotizacionDS;
import brimevel.dsm.VentaDS;
import brimevel.enu.TipoDespacho;
import brimevel.fel.ToolsFEL;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.DetalleCombo;
import brimevel.prd.ent.Productos;
import brimevel.spm.FooterVentasSpanModel;
import brimevel.spm.VentaSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.TiposClientes;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoAgrupacion;
import brimevel.stm.enu.TipoDTE;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoExistencia;
import brimevel.stm.enu.TipoOrdenDet;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.tbm.DetalleVentaTableModel;
import brimevel.tbm.SearchCotizacionesTableModel;
import brimevel.tbm.SearchOperacionesTableModel;
import brimevel.utl.TextFieldLimit;
import brimevel.utl.Tools;

/**
 * Internal form for sales. The header span table holds document, number, date, client, warehouse
 * and the product being entered; the detail table holds the lines and the footer shows subtotal,
 * line discounts and total. With the "VENTA" entry of a central cash box the sale is saved pending,
 * with a pending cash operation, so the cash box form charges it; any other document is charged
 * here through the payment form, and a quotation document saves a Cotizaciones instead. A saved
 * sale is read-only and can only be annulled or printed.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class VentasForm extends InternalForm {

    private final VentaSpanModel modeloVenta;
    private final DetalleVentaTableModel modeloDetalle;
    private final FooterVentasSpanModel modeloFooter;
    private final SpanTable tabVenta;
    private final SpanTable tabFooter;
    private List<String> docList;
    private boolean saveConfig;
    /**
     * The quotation saved from this screen, kept so it can be printed until the screen is cleared.
     */
    private Cotizaciones cotizacion;
    /**
     * Due date and credit days of a credit sale, from the payment form or the loaded sale; null
     * otherwise. Printing passes them on.
     */
    private Date fechaven;
    private Integer diascre;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public VentasForm() {
        initComponents();
        SistemaSTM.getInstance().setDate();
        lblMensaje.setText("");

        modeloVenta = new VentaSpanModel();
        tabVenta = new SpanTable(modeloVenta);
        tabVenta.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosVenta.setViewportView(tabVenta);
        tabVenta.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabVenta.setDefaultEditor(Object.class, modeloVenta.getCellEditor());

        modeloDetalle = new DetalleVentaTableModel();
        modeloFooter = new FooterVentasSpanModel(null);
        tabFooter = new SpanTable(modeloFooter, 25);
        tabFooter.setRowSelectionAllowed(false);
        tabFooter.setColumnSelectionAllowed(false);
        jspFooter.setViewportView(tabFooter);
        tabFooter.setDefaultRenderer(Object.class, new SpanCellRenderer(18));

        tabDetVenta.setModel(modeloDetalle);
        txaObservaciones.setDocument(new TextFieldLimit(99));

        inicializarDatos();
        // After inicializarDatos, so the first clear fires no listener, and after setModel, so the
        // detail listener is bound to modeloDetalle.
        initListeners();
        // Saved widths are loaded before the column listeners are attached, so only a resize by
        // the user marks the layout to be saved.
        saveConfig = false;
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabDetVenta, "DetVenta");
        TabSettings.loadColsSet(tabFooter, modeloFooter.getModelName());
        for (int i = 0; i < tabDetVenta.getColumnCount(); i++) {
            TableColumn col = tabDetVenta.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        TabSettings.loadColsSet(tabVenta, modeloVenta.getModelName());

        int colc = tabDetVenta.convertColumnIndexToView(modeloDetalle.findColumn("Cantidad"));
        Border border = new LineBorder(Color.LIGHT_GRAY);
        FormatCellRenderer render = new FormatCellRenderer(border, null, 14);
        FormatCellEditor editor = new FormatCellEditor();
        render.setColAlignment(colc, JLabel.CENTER);
        editor.setColAlignment(colc, JLabel.CENTER);
        tabDetVenta.setDefaultEditor(String.class, editor);
        tabDetVenta.setDefaultEditor(Double.class, editor);
        tabDetVenta.setDefaultEditor(Integer.class, editor);
        tabDetVenta.setDefaultRenderer(String.class, render);
        tabDetVenta.setDefaultRenderer(Double.class, render);
        tabDetVenta.setDefaultRenderer(Integer.class, render);
        tabDetVenta.setRowSelectionAllowed(true);
        tabDetVenta.setColumnSelectionAllowed(true);
        if (Sistema.getInstance().getOrdenDetalle() == TipoOrdenDet.ROWSORTER) {
            tabDetVenta.setAutoCreateRowSorter(true);
        }
        // Under TODA_OPERACION stock is checked line by line instead of being listed here.
        if (Sistema.getInstance().getExistencia() != TipoExistencia.TODA_OPERACION) {
            modeloVenta.actualizarExistencias(true);
        }
        // A null docList disables the extra print documents.
        docList = Tools.getDocosList();
    }

    /**
     * Grid rows: 0 the header, 1 the message label, 2 the detail, 3 the footer and 4 the
     * observations. Only the detail table takes extra height.
     */
    private void initComponents() {

        jspDatosVenta = new JScrollPane();
        lblMensaje = new JLabel();
        jScrollPane2 = new JScrollPane();
        tabDetVenta = new JTable();
        jspFooter = new JScrollPane();
        jLabel5 = new JLabel();
        jScrollPane1 = new JScrollPane();
        txaObservaciones = new JTextArea();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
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
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosVenta, gridBagConstraints);

        // The red background only shows while the label has text.
        lblMensaje.setBackground(Color.red);
        lblMensaje.setFont(new Font("Tahoma", 1, 14));
        lblMensaje.setHorizontalAlignment(SwingConstants.CENTER);
        lblMensaje.setText("Mensaje");
        lblMensaje.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 30, 0, 30);
        getContentPane().add(lblMensaje, gridBagConstraints);

        tabDetVenta.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Detalle"}));
        tabDetVenta.setRowHeight(27);
        tabDetVenta.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabDetVentaKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabDetVenta);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        jspFooter.setMaximumSize(new Dimension(32767, 85));
        jspFooter.setMinimumSize(new Dimension(23, 85));
        jspFooter.setPreferredSize(new Dimension(2, 85));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 5, 30);
        getContentPane().add(jspFooter, gridBagConstraints);

        jLabel5.setFont(new Font("Tahoma", 1, 12));
        jLabel5.setText("Observaciones");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 30, 0, 0);
        getContentPane().add(jLabel5, gridBagConstraints);

        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane1.setMaximumSize(new Dimension(32767, 30));
        jScrollPane1.setMinimumSize(new Dimension(6, 30));
        jScrollPane1.setPreferredSize(new Dimension(206, 30));

        txaObservaciones.setColumns(20);
        txaObservaciones.setFont(new Font("Tahoma", 0, 14));
        txaObservaciones.setRows(5);
        jScrollPane1.setViewportView(txaObservaciones);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1139;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 20, 30);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        pack();
    }

    /**
     * Column widths are saved only when the user resized a column.
     */
    private void formInternalFrameClosed(InternalFrameEvent evt) {
        if (saveConfig) {
            TabSettings.saveColsSet(tabDetVenta, "DetVenta");
        }
    }

    private void tabDetVentaKeyPressed(KeyEvent evt) {
        int row = tabDetVenta.getSelectedRow();
        int col = tabDetVenta.getSelectedColumn();
        if (row == -1 || col == -1) {
            return;
        }
        row = tabDetVenta.convertRowIndexToModel(row);
        col = tabDetVenta.convertColumnIndexToModel(col);
        // Delete removes a line only from the Descripción column, so the other columns keep Delete
        // for editing.
        if (!modeloDetalle.isReadOnly() && modeloDetalle.getColumnName(col).equals("Descripción") && evt.getKeyCode() == KeyEvent.VK_DELETE) {
            modeloDetalle.removeRow(row);
        } else if (evt.getKeyCode() == KeyEvent.VK_UP && tabDetVenta.getSelectedRow() == 0) {
            // Up on the first line returns to the product cell of the header.
            tabVenta.changeSelection(2, 1, false, false);
            tabVenta.requestFocusInWindow();
        } else if (evt.getKeyCode() == KeyEvent.VK_F7) {
            String observaciones = modeloDetalle.getRow(row).getObservaciones();
            DialogDataForm obform = new DialogDataForm("Observaciones", observaciones, !modeloDetalle.isReadOnly());
            obform.setLocationRelativeTo(null);
            obform.setSize(500, 200);
            obform.setVisible(true);
            if (obform.isDone()) {
                observaciones = obform.getData();
                if (!modeloDetalle.isReadOnly() && observaciones != null) {
                    modeloDetalle.getRow(row).setObservaciones(observaciones);
                }
            }
            obform.dispose();
        }
    }

    private TiposClientes getTipoCliente() {
        if (modeloVenta.getVenta().getCliente() != null) {
            return modeloVenta.getVenta().getCliente().getTipo();
        }
        return null;
    }

    /**
     * Adds a product as a new line priced by its price assignment for the quantity and the
     * client's type, or adds to its line when grouping is on. A combo also adds one line per
     * component, at price 0, whose quantity follows the combo's.
     */
    private void agregarDetalle(Productos producto, double cantidad) {
        if (producto == null) {
            return;
        }
        if (modeloDetalle.isAgrupar()) {
            int row = modeloDetalle.getDetalleRow(producto);
            if (row != -1) {
                // Through setValueAt, so the stock check and the price tiers apply to the sum.
                modeloDetalle.setValueAt(modeloDetalle.getRow(row).getCantidad() + cantidad, row, modeloDetalle.findColumn("Cantidad"));
                return;
            }
        }
        // Stock is checked only under whole-operation stock control, and never for quotations,
        // account sales or NDI sales, as the detail model does on quantity edits.
        TipoDocumento tipodoc = modeloVenta.getDocumento() != null ? modeloVenta.getDocumento().getTipo() : null;
        if (Sistema.getInstance().getExistencia() == TipoExistencia.TODA_OPERACION && !(producto instanceof Combos)
                && tipodoc != TipoDocumento.COTIZACION && tipodoc != TipoDocumento.VENTA_CUENTA && tipodoc != TipoDocumento.VENTA_NDI) {
            if (!Tools.verificarExistencia(modeloVenta.getVenta().getAlmacen(), producto, cantidad, null)) {
                return;
            }
        }
        DetalleOperacion detalle = new DetalleOperacion();
        // A derivado is stored as its base article plus the derivado itself.
        if (producto instanceof Derivados) {
            Derivados derivado = (Derivados) producto;
            detalle.setProducto(derivado.getArticulo());
            detalle.setDerivado(derivado);
        } else {
            detalle.setProducto(producto);
        }
        detalle.setCosto(producto.getCosto());
        List<AsignacionPrecios> asignacionlist;
        if (Sistema.getInstance().isPreciosAlm()) {
            asignacionlist = Tools.getAsignacionPrecios(producto, cantidad, getTipoCliente(), modeloVenta.getVenta().getAlmacen());
        } else {
            asignacionlist = Tools.getAsignacionPrecios(producto, cantidad, getTipoCliente(), null);
        }
        if (asignacionlist != null && !asignacionlist.isEmpty()) {
            Tools.calcularPrecio(detalle, asignacionlist.get(0));
        }
        detalle.setSalida(cantidad);
        modeloDetalle.addRow(detalle);
        if (producto instanceof Combos) {
            for (DetalleCombo dcombo : ((Combos) producto).getDetalleComboList()) {
                DetalleOperacion dcomponente = new DetalleOperacion();
                dcomponente.setProducto(dcombo.getProducto());
                dcomponente.setIdRaiz(producto.getIdproducto());
                // valorTemp holds the units per combo, so sumDetalleCombo rescales the line.
                dcomponente.setValorTemp(dcombo.getCantidad());
                dcomponente.setSalida(cantidad * dcombo.getCantidad());
                dcomponente.setCosto(dcombo.getProducto().getCosto());
                modeloDetalle.addDetalleCombo(dcomponente);
                modeloDetalle.addRow(dcomponente);
            }
        }
        //MOSTRAR EL ULTIMO REGISTRO INGRESADO
        int row = tabDetVenta.getRowCount() - 1;
        Rectangle rect = tabDetVenta.getCellRect(row, 0, true);
        tabDetVenta.scrollRectToVisible(rect);
    }

    /**
     * Loads quotation idcotizacion into a new sale. Sistema calls it before the tab is shown, for
     * the action "cargarCotizacion,<id>". An id with no quotation changes nothing.
     */
    public void cargarCotizacion(int idcotizacion) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Cotizaciones cotizacionc = em.find(Cotizaciones.class, idcotizacion);
            if (cotizacionc != null) {
                cargarCotizacion(cotizacionc);
            }
        } catch (Exception ex) {
            Logger.getLogger(VentasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Starts a new sale from the quotation: client, warehouse, seller, notes and lines are copied
     * and stay editable. The quotation stays linked to the sale, and saving the sale marks it
     * OPERADO. A quotation already billed is not loaded again.
     */
    private void cargarCotizacion(Cotizaciones cotizacionc) {
        if (cotizacionc.getEstado() == TipoEstadoOpe.OPERADO) {
            JOptionPane.showMessageDialog(this, "La Cotización ya fue facturada.", "Venta", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        EntityManager em = null;
        try {
            inicializarDatos();
            // The warehouse goes through the header so the cash box and documents follow it.
            if (cotizacionc.getAlmacen() != null) {
                modeloVenta.setValueAt(cotizacionc.getAlmacen(), 1, 7);
            }
            Ventas venta = modeloVenta.getVenta();
            modeloVenta.setCotizacion(cotizacionc);
            venta.setCliente(cotizacionc.getCliente());
            if (cotizacionc.getCliente() != null) {
                modeloVenta.setDatosVarios(cotizacionc.getCliente());
            }
            if (cotizacionc.getVendedor() != null) {
                venta.setVendedor(cotizacionc.getVendedor());
            }
            venta.setObservaciones(cotizacionc.getObservaciones());
            txaObservaciones.setText(cotizacionc.getObservaciones());
            em = DBM.getEntityManagerFactory().createEntityManager();
            Query qr = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion = :cotizacion ORDER BY d.iddetallepk.orden", DetalleCotizacion.class);
            qr.setParameter("cotizacion", cotizacionc);
            List<DetalleCotizacion> detallelist = qr.getResultList();
            for (DetalleCotizacion detallec : detallelist) {
                DetalleOperacion detalle = new DetalleOperacion();
                detalle.setProducto(detallec.getProducto());
                detalle.setDerivado(detallec.getDerivado());
                detalle.setUnidad(detallec.getUnidad());
                detalle.setSalida(detallec.getCantidad());
                detalle.setPrecio(detallec.getPrecio(), Sistema.getInstance().getDecimalesPre());
                if (detallec.getDescuento() != null) {
                    detalle.setDescuento(detallec.getDescuento(), Sistema.getInstance().getDecimalesPre());
                }
                detalle.setObservaciones(detallec.getObservaciones());
                detalle.setVendedor(detallec.getVendedor());
                // Cost and price assignment come from the derivado when the line has one.
                if (detallec.getDerivado() != null) {
                    detalle.setCosto(detallec.getDerivado().getCosto());
                    detalle.setAsgPrecio(Tools.getAsignacionPrecio(detallec.getDerivado()));
                } else {
                    detalle.setCosto(detallec.getProducto().getCosto());
                    detalle.setAsgPrecio(Tools.getAsignacionPrecio(detallec.getProducto()));
                }
                modeloDetalle.addRow(detalle);
            }
            modeloVenta.fireTableDataChanged();
            lblMensaje.setText("Cotización No. " + cotizacionc.getNumero());
        } catch (Exception ex) {
            Logger.getLogger(VentasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Shows a saved sale, read-only. The screen is cleared first so nothing of the previous sale
     * remains.
     */
    private void cargarVenta(Ventas venta) {
        EntityManager em = null;
        try {
            inicializarDatos();
            modeloVenta.setOperacion(venta);
            modeloDetalle.setOperacion(venta);
            if (venta.getCliente() != null) {
                modeloVenta.setDatosVarios(venta.getCliente());
            }
            txaObservaciones.setText(venta.getObservaciones());
            em = DBM.getEntityManagerFactory().createEntityManager();
            Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
            qr.setParameter("operacion", venta);
            List<DetalleOperacion> detallelist = qr.getResultList();
            for (DetalleOperacion detalle : detallelist) {
                modeloDetalle.addRow(detalle);
            }
            modeloVenta.setReadOnly(true);
            modeloDetalle.setReadOnly(true);
            modeloFooter.setReadOnly(true);
            modeloVenta.fireTableDataChanged();
            if (venta.getEstado() == TipoEstadoOpe.ANULADO) {
                lblMensaje.setText("VENTA ANULADA");
            } else if (venta.getEstado() == TipoEstadoOpe.PENDIENTE) {
                lblMensaje.setText("VENTA PENDIENTE DE COBRO");
            }
            // Credit data for printing.
            qr = em.createQuery("SELECT c FROM VentasCredito c WHERE c.idventa = :venta", VentasCredito.class);
            qr.setParameter("venta", venta);
            qr.setMaxResults(1);
            List<VentasCredito> creditolist = qr.getResultList();
            if (!creditolist.isEmpty()) {
                fechaven = creditolist.get(0).getFechaven();
                diascre = NsrTools.getDaysDiff(venta.getFecha(), fechaven);
            }
        } catch (Exception ex) {
            Logger.getLogger(VentasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * With a quotation document, searches the quotations of that document and loads the chosen
     * one into a new sale; otherwise searches the sales of the header's document, or of every
     * document for the cash box's "VENTA" entry.
     */
    private void buscarVenta() {
        if (modeloVenta.getDocumento() != null && modeloVenta.getDocumento().getTipo() == TipoDocumento.COTIZACION) {
            SearchCotizacionesTableModel modelo = new SearchCotizacionesTableModel();
            SearchForm busqueda = new SearchForm(modelo, 3, Sistema.getInstance().isAsterisco(), true);
            modelo.setDocumento(modeloVenta.getDocumento());
            modelo.cargarDatos();
            busqueda.setLocationRelativeTo(this);
            busqueda.setVisible(true);
            Cotizaciones cotizacionc = (Cotizaciones) busqueda.getSelectObject();
            busqueda.dispose();
            if (cotizacionc != null) {
                cargarCotizacion(cotizacionc);
            }
        } else {
            SearchOperacionesTableModel modelo = new SearchOperacionesTableModel(Ventas.class);
            SearchForm busqueda = new SearchForm(modelo, 3, false, true);
            if (modeloVenta.getDocumento() != null && modeloVenta.getDocumento().getIddocumento() != null) {
                modelo.setDocumento(modeloVenta.getDocumento());
            }
            modelo.cargarDatos();
            busqueda.setLocationRelativeTo(this);
            busqueda.setVisible(true);
            Ventas venta = (Ventas) busqueda.getSelectObject();
            busqueda.dispose();
            if (venta != null) {
                cargarVenta(venta);
            }
        }
    }

    /**
     * Looks up the number typed in the header: a quotation of a quotation document is loaded into
     * a new sale, a sale of any other document is shown. With no match, an auto-numbered document
     * gets its next number back.
     */
    private void buscarNumero() {
        // Cleared first, so the lookup runs once per typed number.
        modeloVenta.setNumDoc(false);
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            if (modeloVenta.getDocumento().getTipo() == TipoDocumento.COTIZACION) {
                qr = em.createQuery("SELECT c FROM Cotizaciones c WHERE c.numero = :numero AND c.iddocumento = :documento", Cotizaciones.class);
            } else {
                qr = em.createQuery("SELECT v FROM Ventas v WHERE v.numero = :numero AND v.iddocumento = :documento", Ventas.class);
            }
            qr.setParameter("numero", modeloVenta.getVenta().getNumero());
            qr.setParameter("documento", modeloVenta.getDocumento());
            qr.setMaxResults(1);
            List resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                if (resultlist.get(0) instanceof Cotizaciones) {
                    cargarCotizacion((Cotizaciones) resultlist.get(0));
                } else {
                    cargarVenta((Ventas) resultlist.get(0));
                }
            } else if (modeloVenta.getDocumento().getCorrelativo() > 0) {
                modeloVenta.setDocumento(modeloVenta.getDocumento());
            }
        } catch (Exception ex) {
            Logger.getLogger(VentasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    private void inicializarDatos() {
        modeloDetalle.clearData();
        modeloVenta.clearData();
        modeloFooter.clearData();
        txaObservaciones.setText("");
        modeloVenta.setReadOnly(false);
        modeloDetalle.setReadOnly(false);
        modeloFooter.setReadOnly(false);
        modeloVenta.actualizarExistencias();
        // After modeloVenta.clearData, so the detail points at the header's fresh sale.
        modeloDetalle.setOperacion(modeloVenta.getVenta());
        // Lines of a sale are grouped by product only under TODA_OPERACION; SOLO_OPERACIONES is
        // for the warehouse operations screen.
        modeloDetalle.setAgrupar(Sistema.getInstance().getAgrupar() == TipoAgrupacion.TODA_OPERACION);
        cotizacion = null;
        fechaven = null;
        diascre = null;
        lblMensaje.setText("");
    }

    @Override
    public void nuevo() {
        inicializarDatos();
    }

    @Override
    public void cancelar() {
        inicializarDatos();
    }

    /**
     * Checks the sale, then saves it by its document: the cash box's "VENTA" entry leaves it
     * pending, a quotation document saves a quotation, and any other document is charged here.
     */
    @Override
    public void guardar() {
        Ventas venta = modeloVenta.getVenta();
        if (venta.getIdventa() != null || cotizacion != null) {
            JOptionPane.showMessageDialog(this, "La Venta en pantalla es solo de lectura.", "Venta", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (modeloVenta.getDocumento() == null) {
            JOptionPane.showMessageDialog(this, "Debe asignar un documento.", "Venta", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (venta.getCliente() == null) {
            JOptionPane.showMessageDialog(this, "Debe asignar un cliente.", "Venta", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (modeloVenta.isPedirVendedor() && modeloVenta.getVendedor() == null) {
            JOptionPane.showMessageDialog(this, "Debe asignar un vendedor.", "Venta", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (modeloDetalle.getDetalleList() == null || modeloDetalle.getDetalleList().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Debe agregar un detalle a la venta.", "Venta", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Blank observations are stored as null, and any other text is trimmed.
        venta.setObservaciones(null);
        if (!txaObservaciones.getText().trim().isEmpty()) {
            venta.setObservaciones(txaObservaciones.getText().trim());
        }
        venta.setVendedor(modeloVenta.getVendedor());
        venta.setMonto(modeloDetalle.getTotalPrecio());
        venta.setMontoSer(modeloDetalle.getTotalSer());
        if (modeloVenta.getDocumento().getTipo() == TipoDocumento.COTIZACION) {
            guardarCotizacion();
        } else if (modeloVenta.getDocumento().getIddocumento() == null) {
            guardarEspera();
        } else {
            guardarVenta();
        }
    }

    /**
     * Saves the sale pending, without a document, with a pending cash operation on the central
     * cash box, where it waits to be charged. Its stock moves now.
     */
    private void guardarEspera() {
        Ventas venta = modeloVenta.getVenta();
        OperacionesCaja operacioncaja = new OperacionesCaja();
        operacioncaja.setCaja(modeloVenta.getCaja());
        operacioncaja.setFecha(venta.getFecha());
        operacioncaja.setEstado(TipoEstadoOpe.PENDIENTE);
        venta.setDocumento(null);
        venta.setNumero(null);
        venta.setEstado(TipoEstadoOpe.PENDIENTE);
        OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
        operacionjpa.setSaveData(venta, modeloDetalle.getDetalleList(), operacioncaja);
        if (operacionjpa.saveData()) {
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                    venta.getIdventa(), Ventas.class, "Venta en Espera, " + venta);
            inicializarDatos();
        } else {
            // The cash box entry goes back on the header so the sale can be saved again.
            venta.setEstado(null);
            modeloVenta.setDocCaja();
            tabVenta.repaint();
        }
    }

    /**
     * Charges the sale through the payment form and saves it with its payment. After the save the
     * DTE is certified when the document has a DTE type, and the sale is printed; the screen is
     * cleared unless certification fails or the print menu is dismissed.
     */
    private void guardarVenta() {
        Ventas venta = modeloVenta.getVenta();
        // A DTE sale to the final consumer (NIT CF) may not exceed the session limit; a limit of 0
        // or less turns the check off.
        if (modeloVenta.getDocumento().getTipoDTE() != null && "CF".equalsIgnoreCase(venta.getCliente().getNit())
                && SBSesion.getInstance().getMontoCF() > 0 && venta.getMonto() > SBSesion.getInstance().getMontoCF()) {
            JOptionPane.showMessageDialog(this, "Venta CF mayor a " + SBSesion.getInstance().getMontoCF(), "Venta", JOptionPane.WARNING_MESSAGE);
            return;
        }
        PrinterDoco printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloVenta.getDocumento().getFileName());
        if (printerdoco != null && printerdoco.getDoco() == null) {
            printerdoco.setDoco(modeloVenta.getDocumento().getDoco());
        }
        PagoForm pago = new PagoForm(null, true);
        pago.setPago(venta, modeloVenta.getCaja(), false);
        pago.setLocationRelativeTo(null);
        pago.setVisible(true);
        if (pago.isOK()) {
            modeloFooter.setEfectivo(pago.getEfectivo());
            modeloFooter.setVuelto(pago.getVuelto());
            fechaven = pago.getFechaVen();
            if (fechaven != null) {
                diascre = NsrTools.getDaysDiff(venta.getFecha(), fechaven);
            }
            // A cambiaria invoice needs a payment date; without one the sale stays on screen.
            if (modeloVenta.getDocumento().getTipoDTE() == TipoDTE.FCAM) {
                if (fechaven == null) {
                    JOptionPane.showMessageDialog(this, "La Factura Cambiaria debe contener una Fecha de Pago.", "Aviso", JOptionPane.WARNING_MESSAGE);
                    pago.dispose();
                    return;
                }
                venta.setFechaTmp(fechaven);
            }
            venta.setEstado(TipoEstadoOpe.OPERADO);
            OperacionesJPA ventajpa = new OperacionesJPA(DBM.getDataBaseManager());
            ventajpa.setSaveData(venta, modeloDetalle.getDetalleList(), pago.getOperacion(), pago.getMovCajaList(), pago.getMovBancoList(), pago.getVentaCredito(), pago.getMovCuentaCList());
            if (ventajpa.saveData()) {
                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                        venta.getIdventa(), Ventas.class, "Venta, " + venta);
                boolean limpiar = true;
                if (modeloVenta.getDocumento().getTipoDTE() != null) {
                    limpiar = ToolsFEL.certificarDTE(venta);
                }
                if (printerdoco != null && printerdoco.isInmediato()) {
                    imprimirVenta(printerdoco, true);
                } else if (modeloVenta.getDocumento().getDoco() != null) {
                    limpiar = opcionesVenta() && limpiar;
                }
                if (limpiar) {
                    inicializarDatos();
                } else {
                    // The saved sale stays on screen, read-only.
                    modeloVenta.setReadOnly(true);
                    modeloDetalle.setReadOnly(true);
                    modeloFooter.setReadOnly(true);
                }
            } else {
                venta.setEstado(null);
            }
        }
        pago.dispose();
    }

    /**
     * Saves the header and lines as a quotation, PENDIENTE or, when dispatch works by orders,
     * EN_SOLICITUD. Combo component lines are not part of it.
     */
    private void guardarCotizacion() {
        Ventas venta = modeloVenta.getVenta();
        Cotizaciones pedido = new Cotizaciones();
        pedido.setCliente(venta.getCliente());
        pedido.setVendedor(venta.getVendedor());
        pedido.setAlmacen(venta.getAlmacen());
        pedido.setFecha(venta.getFecha());
        pedido.setMonto(venta.getMonto());
        pedido.setDescuento(0.);
        pedido.setObservaciones(venta.getObservaciones());
        pedido.setDocumento(venta.getDocumento());
        pedido.setNumero(venta.getNumero());
        pedido.setEstado(TipoEstadoOpe.PENDIENTE);
        if (Sistema.getInstance().getDespacho() == TipoDespacho.PEDIDOS) {
            pedido.setEstado(TipoEstadoOpe.EN_SOLICITUD);
        }
        List<DetalleCotizacion> detallelist = new ArrayList<>();
        for (DetalleOperacion detalle : modeloDetalle.getDetalleList()) {
            if (detalle.getIdRaiz() == null) {
                DetalleCotizacion detallec = new DetalleCotizacion();
                detallec.setCotizacion(pedido);
                detallec.setProducto(detalle.getProducto());
                detallec.setDerivado(detalle.getDerivado());
                detallec.setUnidad(detalle.getUnidad());
                detallec.setCantidad(detalle.getCantidad());
                detallec.setPrecio(detalle.getPrecio());
                detallec.setDescuento(detalle.getDescuento());
                detallec.setObservaciones(detalle.getObservaciones());
                detallec.setVendedor(detalle.getVendedor());
                detallelist.add(detallec);
            }
        }
        CotizacionesJPA cotizacionjpa = new CotizacionesJPA(DBM.getDataBaseManager());
        if (cotizacionjpa.saveData(pedido, detallelist)) {
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                    pedido.getIdcotizacion(), Cotizaciones.class, pedido.toString());
            cotizacion = pedido;
            modeloVenta.getVenta().setNumero(pedido.getNumero());
            modeloVenta.setReadOnly(true);
            modeloDetalle.setReadOnly(true);
            modeloFooter.setReadOnly(true);
            modeloVenta.fireTableDataChanged();
            PrinterDoco printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), pedido.getDocumento().getFileName());
            boolean limpiar = true;
            if (printerdoco != null && printerdoco.isInmediato()) {
                imprimirCotizacion(printerdoco);
            } else if (printerdoco != null) {
                limpiar = opcionesVenta();
            }
            if (limpiar) {
                inicializarDatos();
            }
        }
    }

    /**
     * Annuls the saved sale on screen after the privilege check and a confirmation. Only a sale
     * whose id falls in this application's or this database's id range can be annulled here. A
     * certified DTE is annulled first with the certifier.
     */
    @Override
    public void eliminar() {
        Ventas venta = modeloVenta.getVenta();
        if (venta.getIdventa() != null && venta.getEstado() != TipoEstadoOpe.ANULADO && Tools.validarUsuario("Usuario sin privilegio para anular ventas.")) {
            Integer identidad = venta.getIdventa();
            boolean flag = identidad < Sistema.getInstance().getMinAppID() || identidad > Sistema.getInstance().getMaxAppID();
            if (flag && (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB())) {
                JOptionPane.showMessageDialog(this, "Solo se puede anular la Venta donde se Operó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String[] selections = {"Si", "No"};
            String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea anular la venta en pantalla?", "Anulación de Venta",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);
            if (opcion.equalsIgnoreCase(selections[0])) {
                CertificacionFEL certificacion = ToolsFEL.anularDTE(venta);
                OperacionesJPA anularventa = new OperacionesJPA(DBM.getDataBaseManager());
                anularventa.setDeleteData(venta, venta.getFecha());
                anularventa.setCertificacion(certificacion);
                // The document may ask for a reason; an empty one or a cancelled dialog stops.
                if (certificacion == null && venta.getDocumento() != null && venta.getDocumento().getMotivoA() == TipoOpcion.SI) {
                    String motivoa = JOptionPane.showInputDialog(null, "Motivo de la Anulación:", "Anulación", JOptionPane.QUESTION_MESSAGE);
                    if (motivoa == null || motivoa.trim().isEmpty()) {
                        return;
                    }
                    venta.setNotasOp(motivoa.trim());
                }
                if (anularventa.annulData()) {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            identidad, Ventas.class, "Anulación Venta, " + venta);
                    inicializarDatos();
                } else {
                    JOptionPane.showMessageDialog(this, "No se pudo anular la venta.", "Anulación de Venta", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR":
                buscarVenta();
                break;
            case "IMPRIMIR":
                opcionesImprimir();
                break;
            default:
                break;
        }
    }

    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Post-save menu. Closing it returns false, so the sale stays on screen.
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
     * Option 1 prints the sale's (or the saved quotation's) own document. Every docList entry
     * advances the index, so a matching template's option is its docList position plus 2.
     */
    private boolean opcionesImprimir() {
        if (cotizacion == null && (modeloVenta.getVenta().getIdventa() == null || modeloVenta.getVenta().getDocumento() == null)) {
            JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Imprimir Venta", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        String filename = cotizacion != null ? cotizacion.getDocumento().getFileName() : modeloVenta.getVenta().getDocumento().getFileName();
        PrinterDoco printerdoco = null;
        if (docList != null) {
            MenuForm menuform = new MenuForm(null, true);
            menuform.setLocationRelativeTo(null);
            LinkedHashMap opcionesMap = new LinkedHashMap<>();
            opcionesMap.put("Imprimir " + modeloVenta.getDocumento(), 1);
            int index = 2;
            for (String doc : docList) {
                if (doc.toLowerCase().contains(filename.toLowerCase())) {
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
                printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), docList.get(opcion - 2));
            }
        }
        if (printerdoco == null) {
            printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), filename);
        }
        if (cotizacion != null) {
            imprimirCotizacion(printerdoco);
        } else {
            imprimirVenta(printerdoco, false);
        }
        return true;
    }

    /**
     * Prints the saved sale with its print definition: a SISTEMA report through VentaDS, or a
     * ticket line by line. With mdoco every docList template whose name contains the document's
     * file name is printed too, for SISTEMA printing only.
     */
    private void imprimirVenta(PrinterDoco printerdoco, boolean mdoco) {
        Ventas venta = modeloVenta.getVenta();
        if (printerdoco == null) {
            JOptionPane.showMessageDialog(this, "No se ha definido una impresora.", "Impresión", JOptionPane.WARNING_MESSAGE);
            return;
        }
        EntityManager em = null;
        try {
            // The amount in words is built in quetzales, replaced by the sale currency when set.
            String enletras = NsrTools.getLetterOfNumber(venta.getMonto(), "quetzales");
            if (venta.getMoneda() != null) {
                enletras = enletras.replace("quetzales", venta.getMoneda().getDescripcion());
            }
            Usuarios usuario = SBSesion.getInstance().getUsuario();
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("CLIENTE", venta.getCliente().getNombre());
            parametros.put("EMPRESA", venta.getCliente().getEmpresa());
            parametros.put("NIT", venta.getCliente().getNit());
            parametros.put("DIRECCION", venta.getCliente().getDireccion());
            parametros.put("TELEFONO", venta.getCliente().getTelefono());
            parametros.put("FECHA", venta.getFecha());
            parametros.put("HORA", timeFormat.format(Calendar.getInstance().getTime()));
            parametros.put("DOCUMENTO", venta.getDocumento().toString());
            parametros.put("NUMERO", venta.getNumero());
            parametros.put("TOTAL", venta.getMonto());
            parametros.put("SUBTOTAL", modeloFooter.getSubTotal());
            parametros.put("DESCUENTO", modeloFooter.getDescuento());
            parametros.put("TOTAL_EN_LETRAS", enletras);
            parametros.put("ESTADO", venta.getEstado().toString());
            parametros.put("ALMACEN", venta.getAlmacen().getDescripcion());
            if (venta.getAlmacen().getEmpresa() != null) {
                parametros.put("NOMBRE_EMISOR", venta.getAlmacen().getEmpresa().getNombre());
                parametros.put("NOMBREC_EMISOR", venta.getAlmacen().getEmpresa().getNombreComercial());
                parametros.put("NIT_EMISOR", venta.getAlmacen().getEmpresa().getNit());
            }
            if (venta.getAutorizacion() != null) {
                parametros.put("AUTORIZACION", venta.getAutorizacion());
                parametros.put("SERIE_FEL", venta.getSerieFEL());
                parametros.put("NUMERO_FEL", venta.getNumeroFEL());
                parametros.put("FECHA_FEL", venta.getFechaFEL());
                parametros.put("CERTIFICADOR", venta.getCertificador().getNombre());
                parametros.put("NIT_CERTIFICADOR", venta.getCertificador().getNit());
                String frases = venta.getFrases();
                if (frases == null) {
                    frases = String.join(",", ToolsFEL.getFrases(venta.getAlmacen().getEmpresa(), venta.getCliente(), modeloDetalle.getDetalleList()));
                }
                parametros.put("FRASES", ToolsFEL.getDescripFrases(frases));
            }
            parametros.put("EFECTIVO", modeloFooter.getEfectivo());
            parametros.put("VUELTO", modeloFooter.getVuelto());
            parametros.put("USUARIO", usuario != null ? usuario.getNombre() : null);
            if (modeloVenta.getVendedor() != null) {
                parametros.put("VENDEDOR", modeloVenta.getVendedor().getNombre());
                parametros.put("CODIGO_VEN", modeloVenta.getVendedor().getCodigo());
            } else {
                parametros.put("VENDEDOR", null);
                parametros.put("CODIGO_VEN", null);
            }
            parametros.put("OBSERVACIONES", venta.getObservaciones());
            if (Tools.isVentaCredito(venta)) {
                parametros.put("FORMAPAGO", "CREDITO");
            } else {
                parametros.put("FORMAPAGO", "CONTADO");
            }
            parametros.put("DIASCREDITO", diascre);
            parametros.put("FECHAVEN", fechaven);
            // Client data can override the fixed keys above.
            for (DatosClientes dato : modeloVenta.getDatosList()) {
                parametros.put(dato.getDato().getKey(), dato.getValor());
            }
            if (printerdoco.getTipo() == TipoImpresion.SISTEMA) {
                DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
                docoprint.toPrint(printerdoco, new VentaDS(venta), parametros);
                if (docList != null && mdoco) {
                    for (String doc : docList) {
                        if (doc.toLowerCase().contains(venta.getDocumento().getFileName().toLowerCase())) {
                            docoprint.toPrint(doc, new VentaDS(venta), parametros);
                        }
                    }
                }
            } else {
                // Tickets get FECHA as dd-MM-yyyy text. Only lines without idraiz are printed.
                parametros.put("FECHA", dateFormat.format(venta.getFecha()));
                Ticket ticket = new Ticket(printerdoco.getDoco(), printerdoco.getImpresora());
                ticket.printHeader(parametros);
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion AND d.idraiz IS NULL ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                qr.setParameter("operacion", venta);
                List<DetalleOperacion> detallelist = qr.getResultList();
                Map<String, Object> fields = new HashMap<>();
                for (DetalleOperacion detalle : detallelist) {
                    fields.put("cantidad", detalle.getCantidad());
                    // A derived item's unit, code and description replace the product's.
                    Productos producto = detalle.getDerivado() != null ? detalle.getDerivado() : detalle.getProducto();
                    fields.put("umedida", producto.getUnidad().getDescripcion());
                    fields.put("codigo", producto.getCodigo());
                    fields.put("descripcion", producto.getDescripcion());
                    fields.put("precio", detalle.getPrecio());
                    fields.put("monto", detalle.getMontoPrecio());
                    ticket.printDetail(fields);
                }
                ticket.printFooter(parametros);
            }
        } catch (Exception ex) {
            Logger.getLogger(VentasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Prints the saved quotation through its document's SISTEMA print definition.
     */
    private void imprimirCotizacion(PrinterDoco printerdoco) {
        if (printerdoco == null || printerdoco.getTipo() != TipoImpresion.SISTEMA) {
            JOptionPane.showMessageDialog(this, "No se ha definido un documento de impresión.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String enletras = NsrTools.getLetterOfNumber(cotizacion.getMonto(), "quetzales");
        Usuarios usuario = SBSesion.getInstance().getUsuario();
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("CLIENTE", cotizacion.getCliente().getNombre());
        parametros.put("NIT", cotizacion.getCliente().getNit());
        parametros.put("DIRECCION", cotizacion.getCliente().getDireccion());
        parametros.put("ALMACEN", cotizacion.getAlmacen().getDescripcion());
        parametros.put("FECHA", cotizacion.getFecha());
        parametros.put("DOCUMENTO", cotizacion.getDocumento().toString());
        parametros.put("NUMERO", cotizacion.getNumero());
        parametros.put("TOTAL", cotizacion.getMonto());
        parametros.put("DESCUENTO", cotizacion.getDescuento());
        parametros.put("TOTAL_EN_LETRAS", enletras);
        parametros.put("OBSERVACIONES", cotizacion.getObservaciones());
        parametros.put("ESTADO", cotizacion.getEstado().toString());
        if (cotizacion.getVendedor() != null) {
            parametros.put("VENDEDOR", cotizacion.getVendedor().getNombre());
        }
        parametros.put("USUARIO", usuario != null ? usuario.getNombre() : null);
        DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
        docoprint.toPrint(printerdoco, new CotizacionDS(cotizacion), parametros);
    }

    private void initListeners() {
        tabVenta.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only cell updates are handled, keyed by the id of the edited header cell.
                if (e.getType() != TableModelEvent.UPDATE) {
                    return;
                }
                String dato = modeloVenta.getIdDato(e.getFirstRow(), e.getColumn());
                if (dato.equalsIgnoreCase("documento")) {
                    // The document decides how many detail lines are allowed.
                    if (modeloVenta.getDocumento() != null) {
                        modeloDetalle.setMaxRows(modeloVenta.getDocumento().getMaxLines());
                    }
                } else if (dato.equalsIgnoreCase("cliente")) {
                    // A new client reprices the lines by its client type. The NIT cell refresh that
                    // the header fires along with it is left out by isFireTable.
                    if (!modeloVenta.isFireTable() && !modeloVenta.isReadOnly() && modeloDetalle.getRowCount() > 0) {
                        modeloDetalle.recargarPrecios(getTipoCliente());
                    }
                } else if (dato.equalsIgnoreCase("producto") || dato.equalsIgnoreCase("codigo")) {
                    if (!modeloVenta.isReadOnly()) {
                        // Description search: the typed text opens the quick search.
                        if (modeloVenta.getProductoDescrip() != null) {
                            BusquedaRapidaForm busqueda = new BusquedaRapidaForm(null, Ventas.class, getTipoCliente(), modeloVenta.getVenta().getAlmacen());
                            busqueda.setLocationRelativeTo(null);
                            busqueda.cargarDatos(modeloVenta.getProductoDescrip());
                            busqueda.setVisible(true);
                            if (busqueda.isDone()) {
                                for (Productos producto : busqueda.getProductosList()) {
                                    agregarDetalle(producto, producto.getValorTemp());
                                    producto.setValorTemp(0.);
                                }
                            }
                            busqueda.dispose();
                            modeloVenta.clearProducto();
                            tabVenta.requestFocus();
                        } else if (modeloVenta.getProducto() != null) {
                            // A product found directly presets quantity 1 and moves to the
                            // quantity cell.
                            modeloVenta.setCantidad(1.0);
                            tabVenta.changeSelection(2, 4, false, false);
                        } else {
                            tabVenta.requestFocus();
                        }
                    }
                } else if (dato.equalsIgnoreCase("codbar")) {
                    // A barcode adds the product at once, with the header quantity or 1.
                    if (modeloVenta.getProducto() != null) {
                        double cantidad = 1;
                        if (modeloVenta.getCantidad() != null) {
                            cantidad = modeloVenta.getCantidad();
                        }
                        agregarDetalle(modeloVenta.getProducto(), cantidad);
                        modeloVenta.clearProducto();
                    } else {
                        tabVenta.requestFocus();
                    }
                } else if (dato.equalsIgnoreCase("cantidad")) {
                    if (modeloVenta.getProducto() != null) {
                        agregarDetalle(modeloVenta.getProducto(), modeloVenta.getCantidad());
                        modeloVenta.clearProducto();
                    }
                    // Back to the product cell for the next line.
                    tabVenta.changeSelection(2, 1, false, false);
                } else if (dato.equalsIgnoreCase("numerodoc")) {
                    if (modeloVenta.isNumDoc() && modeloVenta.getDocumento() != null && modeloVenta.getDocumento().getIddocumento() != null) {
                        buscarNumero();
                    }
                }
            }
        });
        tabVenta.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // F2 on header row 2 switches the product search between description, code and
                // barcode.
                if (tabVenta.getSelectedRow() == 2 && e.getKeyCode() == KeyEvent.VK_F2) {
                    modeloVenta.cambiarTipoBusqueda();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Down on header row 2 moves into the first detail row when there is one.
                if (tabVenta.getSelectedRow() == 2 && tabDetVenta.getRowCount() > 0 && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    tabDetVenta.changeSelection(0, 0, false, false);
                    tabDetVenta.requestFocusInWindow();
                }
            }
        });
        // Every detail change recomputes the footer: the line discounts and the total, from which
        // the footer derives the subtotal.
        tabDetVenta.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                modeloFooter.setDescuento(modeloDetalle.getTotalDescuento());
                modeloFooter.setTotal(modeloDetalle.getTotalPrecio());
                tabFooter.repaint();
            }
        });
        // A discount percentage typed in the footer is spread over the prices of every line.
        tabFooter.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == 1 && e.getColumn() == 4 && !modeloDetalle.isReadOnly()) {
                    modeloDetalle.distribuirPrecios(modeloFooter.getPrcDescuento());
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component component = e.getComponent();
                component.requestFocus();
            }
        });
    }

    /**
     * Marks the column layout for saving on close when a width changes.
     */
    class ColumnListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("preferredWidth")) {
                saveConfig = true;
            }
        }
    }

    private JLabel jLabel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jspDatosVenta;
    private JScrollPane jspFooter;
    private JLabel lblMensaje;
    private JTable tabDetVenta;
    private JTextArea txaObservaciones;
}
