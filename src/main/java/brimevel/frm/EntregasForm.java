/*
 * Runs an internal window that records deliveries of pending orders, either as a dispatch that
 * groups orders under a delivery document or as a settlement that ties orders to a cash operation.
 * A header span table holds the delivery or operation being edited. A pending-orders table lists
 * the orders for the chosen warehouse and date. Selecting an order loads its lines into a detail
 * table, and every detail change recomputes the footer total. The inherited nuevo, guardar,
 * cancelar, eliminar and evento entry points drive loading, saving, deleting and printing. All of
 * them read shared state kept in the header model, such as the delivery type, document, number,
 * warehouse and read-only flag.
 */
package brimevel.frm;

import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import nescer.print.bns.DocoPrint;
import nescer.system.frm.DialogDataForm;
import nescer.system.frm.MenuForm;
import nescer.system.utl.NsrTools;
import nescer.table.frm.DialogSpanForm;
import nescer.table.frm.InternalForm;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ctr.VentasJpaController;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ctr.EntregasJPA;
import brimevel.ent.Entregas;
import brimevel.enu.TipoEntrega;
import brimevel.spm.EntregasSpanModel;
import brimevel.spm.FooterPedidosSpanModel;
import brimevel.spm.PagoSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.DetalleVentaTableModel;
import brimevel.tbm.PedidosEsperaTableModel;
import brimevel.tbm.SearchEntregasTableModel;
import brimevel.tbm.SearchOpeCajaTableModel;
import brimevel.utl.Tools;

/**
 * Screen that keeps four table models in step: the header model (modeloEntrega), the pending
 * orders (modeloPedidosEsp), the detail lines of the selected order (modeloDetalle) and the footer
 * total (modeloFooter).
 */
public class EntregasForm extends InternalForm {

    /**
     * Lines of the order last selected in the pending-orders table; filled by cargarDetalle and
     * cleared by inicializarDatos.
     */
    private DetalleVentaTableModel modeloDetalle;
    /**
     * Single-row footer showing the sum of the detail lines, refreshed by the detail table's model
     * listener.
     */
    private FooterPedidosSpanModel modeloFooter;
    /**
     * Header table built on modeloEntrega; row 2 of this table is the hand-off point for keyboard
     * navigation into tabDetVenta.
     */
    private SpanTable tabVenta;
    private SpanTable tabFooter;
    /**
     * Holds the delivery type, document, number, warehouse, date and read-only and edit flags that
     * almost every method here branches on.
     */
    private EntregasSpanModel modeloEntrega;
    /**
     * Orders waiting for delivery; its selected rows (getSelectList) are what guardar saves,
     * eliminar deletes and imprimirOperacion prints.
     */
    private PedidosEsperaTableModel modeloPedidosEsp;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Set to true by ColumnListener when a column width changes, so column layouts are written
     * back only when the user actually resized something.
     */
    private boolean saveConfig;
    /**
     * Report template file names read once at construction; opcionesImprimir offers the ones whose
     * name contains the current document's file name.
     */
    private List<String> docList;
    private final TableFilterHeader filter;

    /**
     * Creates new form EntregasForm
     */
    public EntregasForm() {
        // Must run first so tabPedidosEspera and the scroll panes exist before the filter header
        // and custom tables are attached to them.
        initComponents();
        SistemaSTM.getInstance().setDate();
        // Uses the loose parser when the system asterisk setting is on, otherwise the strict
        // parser; auto choices stay disabled in both cases.
        filter = new TableFilterHeader(tabPedidosEspera, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(), AutoChoices.DISABLED);

        modeloEntrega = new EntregasSpanModel();
        tabVenta = new SpanTable(modeloEntrega);
        // Rebinds Enter in the header table to the model's column-cell action instead of the
        // default move to the next row.
        tabVenta.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosVenta.setViewportView(tabVenta);
        tabVenta.setDefaultRenderer(Object.class, new SpanCellRenderer());
        // The header model supplies its own editor, so editing behaviour per cell is decided
        // inside EntregasSpanModel, not here.
        tabVenta.setDefaultEditor(Object.class, modeloEntrega.getCellEditor());

        modeloDetalle = new DetalleVentaTableModel();
        modeloFooter = new FooterPedidosSpanModel();
        // The footer uses a fixed row height of 25 and rejects all selection because it only
        // displays the total.
        tabFooter = new SpanTable(modeloFooter, 25);
        tabFooter.setRowSelectionAllowed(false);
        tabFooter.setColumnSelectionAllowed(false);
        jspFooter.setViewportView(tabFooter);
        tabFooter.setDefaultRenderer(Object.class, new SpanCellRenderer(18));

        // One shared renderer and editor serve the String, Double and Integer columns, so the
        // centre alignment set for "Cantidad" applies to both display and editing.
        FormatCellRenderer render = new FormatCellRenderer(null, null, 14);
        FormatCellEditor editor = new FormatCellEditor();
        tabDetVenta.setModel(modeloDetalle);
        // The alignment is keyed to the view index found here, before the saved column layouts are
        // loaded further below.
        int colc = tabDetVenta.convertColumnIndexToView(modeloDetalle.findColumn("Cantidad"));
        render.setColAlignment(colc, SwingConstants.CENTER);
        editor.setColAlignment(colc, SwingConstants.CENTER);
        tabDetVenta.setDefaultEditor(String.class, editor);
        tabDetVenta.setDefaultEditor(Double.class, editor);
        tabDetVenta.setDefaultEditor(Integer.class, editor);
        tabDetVenta.setDefaultRenderer(String.class, render);
        tabDetVenta.setDefaultRenderer(Double.class, render);
        tabDetVenta.setDefaultRenderer(Integer.class, render);

        //PEDIDOS ESPERA
        modeloPedidosEsp = new PedidosEsperaTableModel();
        tabPedidosEspera.setModel(modeloPedidosEsp);
        // Single selection is needed because the selection listener loads the details of exactly
        // one order at a time.
        tabPedidosEspera.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Enter moves to the next row, which fires the selection listener and loads that order's
        // details.
        tabPedidosEspera.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectNextRowCell");

        // Resets all four models and both read-only flags before listeners exist, so this first
        // clear triggers no lookups.
        inicializarDatos();
        initListeners();
        // Cleared before the saved layouts load, and the ColumnListeners are attached only after
        // loading, so restoring widths does not mark the configuration as changed.
        saveConfig = false;
        // The settings path must be set before any loadColsSet call, since each layout is read
        // from under it.
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabDetVenta, "DetVenta");
        TabSettings.loadColsSet(tabPedidosEspera, "DetPedidosEsp");
        TabSettings.loadColsSet(tabFooter, modeloFooter.getModelName());
        // Width listeners are attached only to the two tables whose layouts
        // formInternalFrameClosed saves.
        for (int i = 0; i < tabDetVenta.getColumnCount(); i++) {
            TableColumn col = tabDetVenta.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        for (int i = 0; i < tabPedidosEspera.getColumnCount(); i++) {
            TableColumn col = tabPedidosEspera.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        TabSettings.loadColsSet(tabVenta, modeloEntrega.getModelName());
        // Template list used later by opcionesImprimir; if it is null, printing falls back to the
        // document's own file name.
        docList = Tools.getDocosList();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated layout: row 0 holds the header, row 1 the pending orders with the select-all
        // box beside them, row 2 the detail lines and row 3 the footer.
        jspDatosVenta = new javax.swing.JScrollPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        tabDetVenta = new javax.swing.JTable();
        jScrollPane4 = new javax.swing.JScrollPane();
        tabPedidosEspera = new javax.swing.JTable();
        jspFooter = new javax.swing.JScrollPane();
        chkSelect = new javax.swing.JCheckBox();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Only the closed event is handled; it persists column widths after the window goes away.
        addInternalFrameListener(new javax.swing.event.InternalFrameListener() {
            public void internalFrameActivated(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameClosed(javax.swing.event.InternalFrameEvent evt) {
                formInternalFrameClosed(evt);
            }
            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameIconified(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameOpened(javax.swing.event.InternalFrameEvent evt) {
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Fixed 70-pixel height keeps the header band from growing when the frame is resized.
        jspDatosVenta.setMaximumSize(new java.awt.Dimension(32767, 70));
        jspDatosVenta.setMinimumSize(new java.awt.Dimension(23, 70));
        jspDatosVenta.setPreferredSize(new java.awt.Dimension(2, 70));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosVenta, gridBagConstraints);

        jScrollPane2.setMaximumSize(new java.awt.Dimension(32767, 200));
        jScrollPane2.setMinimumSize(new java.awt.Dimension(23, 200));
        jScrollPane2.setPreferredSize(new java.awt.Dimension(452, 200));

        tabDetVenta.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Detalle"
            }
        ));
        // Placeholder model; the constructor replaces it with DetalleVentaTableModel right after
        // this method returns.
        tabDetVenta.setRowHeight(27);
        tabDetVenta.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                tabDetVentaKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabDetVenta);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        // Fixed 550-pixel width; the orders list grows only vertically because its constraints
        // below use weighty and VERTICAL fill.
        jScrollPane4.setMaximumSize(new java.awt.Dimension(550, 32767));
        jScrollPane4.setMinimumSize(new java.awt.Dimension(550, 23));
        jScrollPane4.setPreferredSize(new java.awt.Dimension(550, 402));

        tabPedidosEspera.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Detalle"
            }
        ));
        tabPedidosEspera.setRowHeight(27);
        tabPedidosEspera.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                tabPedidosEsperaKeyPressed(evt);
            }
        });
        jScrollPane4.setViewportView(tabPedidosEspera);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 500;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 5);
        getContentPane().add(jScrollPane4, gridBagConstraints);

        jspFooter.setMaximumSize(new java.awt.Dimension(32767, 40));
        jspFooter.setMinimumSize(new java.awt.Dimension(23, 40));
        jspFooter.setPreferredSize(new java.awt.Dimension(2, 40));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 30, 30);
        getContentPane().add(jspFooter, gridBagConstraints);

        chkSelect.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        chkSelect.setText("Seleccionar Todo");
        chkSelect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkSelectActionPerformed(evt);
            }
        });
        // Column 2 of row 1 places the checkbox to the right of the orders table, which spans
        // columns 0 and 1.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        getContentPane().add(chkSelect, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Saves only the detail and pending-order layouts; the header and footer layouts are loaded at
     * start but never written from here.
     */
    private void formInternalFrameClosed(javax.swing.event.InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosed
        if (saveConfig) {
            TabSettings.saveColsSet(tabDetVenta, "DetVenta");
            TabSettings.saveColsSet(tabPedidosEspera, "DetPedidosEsp");
        }
    }//GEN-LAST:event_formInternalFrameClosed

    /**
     * Handles keyboard navigation and pop-ups for the detail table; the model row is computed up
     * front and reused by the F7 and F2 branches.
     */
    private void tabDetVentaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tabDetVentaKeyPressed
        int row = tabDetVenta.convertRowIndexToModel(tabDetVenta.getSelectedRow());
        int col = tabDetVenta.getSelectedColumn();
        // Up on the first detail row jumps back to cell (2,1) of the header, which mirrors the
        // Down handler on header row 2 in initListeners.
        if (evt.getKeyCode() == KeyEvent.VK_UP) {
            if (tabDetVenta.getSelectedRow() == 0) {
                tabVenta.changeSelection(2, 1, false, false);
                tabVenta.requestFocusInWindow();
            }
        } else if (evt.getKeyCode() == KeyEvent.VK_F7 && row >= 0) {
            // F7 opens the selected line's remarks; a row of -1 means nothing is selected, so the
            // dialog is skipped.
            String observaciones = modeloDetalle.getRow(row).getObservaciones();
            DialogDataForm obform = new DialogDataForm("Observaciones", observaciones);
            obform.setLocationRelativeTo(null);
            obform.setSize(500, 200);
            obform.setVisible(true);
            // The remarks are written back only when the dialog was confirmed, the detail is
            // editable and the text is not null, so read-only views can show remarks but never
            // change them.
            if (obform.isDone()) {
                observaciones = obform.getData();
                if (!modeloDetalle.isReadOnly() && observaciones != null) {
                    modeloDetalle.getRow(row).setObservaciones(observaciones);
                }
            }
            obform.dispose();
        } else if (evt.getKeyCode() == KeyEvent.VK_F2 && col == 3) {
            // F2 on view column 3 shows the product detail text, taken from the derived product
            // when the line has one and from the base product otherwise; a missing text shows as
            // an empty string.
            DetalleOperacion detalle = modeloDetalle.getDetalleList().get(row);
            String mensaje = "";
            if (detalle.getDerivado() == null) {
                if (detalle.getProducto().getDetalle() != null) {
                    mensaje = detalle.getProducto().getDetalle();
                }
            } else if (detalle.getDerivado().getDetalle() != null) {
                mensaje = detalle.getDerivado().getDetalle();
            }
            JOptionPane.showMessageDialog(this, "Detalle: " + mensaje, "Detalle", JOptionPane.INFORMATION_MESSAGE, null);
        }
    }//GEN-LAST:event_tabDetVentaKeyPressed

    private void tabPedidosEsperaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tabPedidosEsperaKeyPressed

    }//GEN-LAST:event_tabPedidosEsperaKeyPressed

    /**
     * Applies the checkbox state to each row the filtered, sorted table currently shows,
     * converting each view index to a model index through the row sorter.
     */
    private void chkSelectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkSelectActionPerformed
        int row = 0;
        for (; row < tabPedidosEspera.getRowCount(); row++) {
            int index = tabPedidosEspera.getRowSorter().convertRowIndexToModel(row);
            modeloPedidosEsp.getObject(index).setSelect(chkSelect.isSelected());
        }
        // The loop counter doubles as the visible row count, so no refresh event is fired when the
        // filter hides every row.
        if (row > 0) {
            modeloPedidosEsp.fireTableDataChanged();
        }
    }//GEN-LAST:event_chkSelectActionPerformed

    /**
     * Shows the lines of one order; a null order leaves the detail table untouched.
     */
    private void cargarDetalle(Ventas venta) {
        EntityManager em = null;
        try {
            if (venta != null) {
                modeloDetalle.clearData();
                modeloDetalle.setOperacion(venta);
                // The lines are fetched once, ordered by their position field, and cached on the
                // Ventas object, so later selections of the same order reuse the stored list
                // without a query.
                if (venta.getDetalleList() == null) {
                    em = DBM.getEntityManagerFactory().createEntityManager();
                    Query qr = em.createQuery("SELECT d From DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("operacion", venta);
                    List<DetalleOperacion> detalleventa = qr.getResultList();
                    venta.setDetalleList(detalleventa);
                }
                for (DetalleOperacion detalle : venta.getDetalleList()) {
                    modeloDetalle.addRow(detalle);
                }
                // Lines are editable only for a non-read-only settlement; setZero is the inverse
                // of read-only, so for example a loaded dispatch gives readOnly=true and
                // zero=false.
                modeloDetalle.setReadOnly(modeloEntrega.isReadOnly() || modeloEntrega.getTipo() == TipoEntrega.DESPACHO);
                modeloDetalle.setZero(!modeloDetalle.isReadOnly());
            }
        } catch (Exception ex) {
            Logger.getLogger(EntregasForm.class.getName()).log(Level.SEVERE, null, ex);
            // Errors are logged only; the detail table may stay partly filled with the lines added
            // before the failure.
            return;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Shows a saved delivery; inicializarDatos clears the read-only flags first, and the final
     * setReadOnly(true) locks the loaded record again.
     */
    private void cargarEntrega(Entregas entrega) {
        if (entrega != null) {
            inicializarDatos();
            modeloEntrega.setEntrega(entrega);
            modeloPedidosEsp.cargarDatos(entrega);
            if (modeloPedidosEsp.getRowCount() > 0) {
                // The warehouse is taken from the first pending order, so it stays unset when the
                // delivery has no orders.
                modeloEntrega.setAlmacen(modeloPedidosEsp.getObject(0).getAlmacen());
            }
            modeloEntrega.setReadOnly(true);
        }
    }

    /**
     * Same sequence as cargarEntrega, but fills the header and order list from a cash operation.
     */
    private void cargarOpeCaja(OperacionesCaja operacion) {
        if (operacion != null) {
            inicializarDatos();
            modeloEntrega.setOperacion(operacion);
            modeloPedidosEsp.cargarDatos(operacion);
            if (modeloPedidosEsp.getRowCount() > 0) {
                modeloEntrega.setAlmacen(modeloPedidosEsp.getObject(0).getAlmacen());
            }
            modeloEntrega.setReadOnly(true);
        }
    }

    /**
     * Lists cash operations for the document currently set in the header and loads the one the
     * user picks.
     */
    private void buscarOpeCaja() {
        SearchOpeCajaTableModel modelo = new SearchOpeCajaTableModel();
        SearchForm busqueda = new SearchForm(modelo, 2, false, true);
        modelo.setDocumento(modeloEntrega.getDocumento());
        modelo.cargarDatos();

        busqueda.setLocationRelativeTo(this);
        busqueda.setVisible(true);
        // The selection is read after setVisible returns; a null result means nothing was chosen,
        // and the screen is left as it was.
        OperacionesCaja opetmp = (OperacionesCaja) busqueda.getSelectObject();
        busqueda.dispose();
        if (opetmp != null) {
            modeloPedidosEsp.clearData();
            cargarOpeCaja(opetmp);
        }
    }

    /**
     * Lists deliveries for the current header document and loads the chosen one, mirroring
     * buscarOpeCaja.
     */
    private void buscarEntregas() {
        SearchEntregasTableModel modelo = new SearchEntregasTableModel();
        SearchForm busqueda = new SearchForm(modelo, 2, false, true);
        modelo.setDocumento(modeloEntrega.getDocumento());
        modelo.cargarDatos();

        busqueda.setLocationRelativeTo(this);
        busqueda.setVisible(true);
        Entregas entregatmp = (Entregas) busqueda.getSelectObject();
        busqueda.dispose();
        if (entregatmp != null) {
            modeloPedidosEsp.clearData();
            cargarEntrega(entregatmp);
        }
    }

    /**
     * Empties all four models and makes the header and detail editable again; it is the common
     * reset after load, save, delete and cancel.
     */
    private void inicializarDatos() {
        modeloDetalle.clearData();
        modeloEntrega.clearData();
        modeloFooter.clearData();
        modeloPedidosEsp.clearData();

        modeloEntrega.setReadOnly(false);
        modeloDetalle.setReadOnly(false);
    }

    @Override
    public void nuevo() {
        // F5 and nuevo fill the pending list only for dispatches, using the header's warehouse and
        // date; settlements get their orders from loaded operations instead.
        if (modeloEntrega.getTipo() == TipoEntrega.DESPACHO) {
            modeloPedidosEsp.cargarDatos(modeloEntrega.getAlmacen(), modeloEntrega.getFecha());
            if (modeloPedidosEsp.getRowCount() == 0) {
                JOptionPane.showMessageDialog(this, "No hay Pedidos pendientes para Despacho.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Discards whatever is on screen without saving.
     */
    @Override
    public void cancelar() {
        inicializarDatos();
    }

    /**
     * Saves the selected orders; validarDatos runs first and guarantees at least one selected
     * order, so ventaslist.get(0) below always has an element.
     */
    @Override
    public void guardar() {
        if (validarDatos()) {
            try {
                OperacionesCaja operacioncaja = null;
                List<Ventas> ventaslist = modeloPedidosEsp.getSelectList();
                // A settlement needs a cash payment unless its document is a credit sale; credit
                // settlements save with a null cash operation.
                if (modeloEntrega.getTipo() == TipoEntrega.LIQUIDACION && (modeloEntrega.getDocumento() == null || modeloEntrega.getDocumento().getTipo() != TipoDocumento.VENTA_CREDITO)) {
                    PagoSpanModel modelo = new PagoSpanModel(modeloEntrega.getAlmacen());
                    modelo.getOperacion().setFecha(modeloEntrega.getFecha());
                    // One order gives a description built from that order's text, and two or more
                    // give the fixed "Pago Varias Ventas".
                    if (ventaslist.size() > 1) {
                        modelo.getOperacion().setDescripcion("Pago Varias Ventas");
                    } else {
                        modelo.getOperacion().setDescripcion("Pago " + ventaslist.get(0).toString());
                    }
                    modelo.getOperacion().setEstado(TipoEstadoOpe.OPERADO);
                    DialogSpanForm pagoform = new DialogSpanForm("Pago Efectivo", modelo);
                    pagoform.setName("Pago");
                    pagoform.setSize(500, 225);

                    // Both the total and the cash amount start at the sum of the selected orders,
                    // so confirming without edits pays in full.
                    modelo.setTotal(modeloPedidosEsp.getMonto());
                    modelo.setEfectivo(modeloPedidosEsp.getMonto());

                    pagoform.setLocationRelativeTo(null);
                    pagoform.setVisible(true);
                    if (pagoform.isDone()) {
                        operacioncaja = (OperacionesCaja) pagoform.getObject();
                    }
                    pagoform.dispose();

                    // Leaves the method without saving when the payment dialog was cancelled or
                    // produced no operation.
                    if (operacioncaja == null) {
                        return;
                    }
                }

                EntregasJPA entregasjpa = new EntregasJPA(DBM.getDataBaseManager());
                boolean flag;
                // Dispatches save the header delivery with its orders; settlements save the cash
                // operation with the document and orders.
                if (modeloEntrega.getTipo() == TipoEntrega.DESPACHO) {
                    flag = entregasjpa.saveData(modeloEntrega.getEntrega(), ventaslist);
                } else {
                    flag = entregasjpa.saveData(operacioncaja, modeloEntrega.getDocumento(), ventaslist);
                }
                // The screen resets only when the save succeeded and the follow-up menu returned
                // true; otherwise the saved data stays visible.
                if (flag && opcionesOperacion()) {
                    inicializarDatos();
                }
            } catch (HeadlessException ex) {
                Logger.getLogger(EntregasForm.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void eliminar() {
        // Chooses one of three deletions, checked in order: a saved delivery, then a loaded cash
        // operation, then selected pending orders in dispatch mode.
        if (modeloEntrega.getEntrega().getIdentrega() != null) {
            if (Tools.validarUsuario("Usuario sin privilegio para eliminar entregas.")) {
                Integer identidad = modeloEntrega.getEntrega().getIdentrega();
                String[] selections = {"Si", "No"};
                // The dialog defaults to "No", and only an answer equal to "si", ignoring case,
                // proceeds.
                String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea eliminar la operacion en pantalla?", "Aviso", 0, 3, selections, selections[1]);
                if (opcion.equalsIgnoreCase("si")) {
                    EntregasJPA anularjpa = new EntregasJPA(DBM.getDataBaseManager());
                    if (anularjpa.deleteData(modeloEntrega.getEntrega())) {
                        // The audit entry records the delivery id captured before deletion,
                        // together with the delivery's text.
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), identidad, Entregas.class, "Anulación de Entrega, " + modeloEntrega.getEntrega());
                        inicializarDatos();
                    } else {
                        JOptionPane.showMessageDialog(this, "No se pudo eliminar la Operación.", "Aviso", 0);
                    }
                }
            }
        } else if (modeloEntrega.getOperacion() != null) {
            // Deletes the loaded cash operation and logs its id and description in the audit
            // trail.
            if (Tools.validarUsuario("Usuario sin privilegio para eliminar operaciones.")) {
                Integer identidad = modeloEntrega.getOperacion().getIdoperacion();
                String[] selections = {"Si", "No"};
                String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea eliminar la operacion en pantalla?", "Aviso", 0, 3, selections, selections[1]);
                if (opcion.equalsIgnoreCase("si")) {
                    EntregasJPA anularjpa = new EntregasJPA(DBM.getDataBaseManager());
                    if (anularjpa.deleteData(modeloEntrega.getOperacion())) {
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), identidad, OperacionesCaja.class, "Anulación de Operación, " + modeloEntrega.getOperacion().getDescripcion());
                        inicializarDatos();
                    } else {
                        JOptionPane.showMessageDialog(this, "No se pudo eliminar la Operación.", "Aviso", 0);
                    }
                }
            }
        } else if (modeloEntrega.getTipo() == TipoEntrega.DESPACHO) {
            // With nothing saved on screen, a dispatch deletes each selected pending order one by
            // one.
            if (Tools.validarUsuario("Usuario sin privilegio para eliminar operaciones.")) {
                String[] selections = {"Si", "No"};
                String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea eliminar los Pedidos seleccionados?", "Aviso", 0, 3, selections, selections[1]);
                if (opcion.equalsIgnoreCase("si")) {
                    VentasJpaController ventasjpa = new VentasJpaController(DBM.getEntityManagerFactory());
                    List<Ventas> ventaslist = modeloPedidosEsp.getSelectList();
                    for (Ventas venta : ventaslist) {
                        ventasjpa.destroy(venta.getIdventa());
                    }
                    // A single audit entry with id 0 covers the whole batch, since no single
                    // record id applies.
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), 0, Ventas.class, "Eliminación de Pedidos ");
                    inicializarDatos();
                }
            }
        }
    }

    /**
     * Menu and shortcut dispatcher; keys are matched without regard to case, and unknown keys do
     * nothing.
     */
    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR":
                // Loading looks up deliveries for dispatches and cash operations for settlements.
                if (modeloEntrega.getTipo() == TipoEntrega.DESPACHO) {
                    buscarEntregas();
                } else {
                    buscarOpeCaja();
                }
                break;
            case "EDITAR":
                // Editing unlocks the header and detail only for a delivery that already has an
                // id, and turns on the model's edit mode.
                if (modeloEntrega.getEntrega().getIdentrega() != null) {
                    modeloEntrega.setEdicion(true);
                    modeloEntrega.setReadOnly(false);
                    modeloDetalle.setReadOnly(false);
                    modeloDetalle.setZero(true);
                }
                break;
            case "IMPRIMIR":
                // Printing from the menu is offered only for dispatches.
                if (modeloEntrega.getTipo() == TipoEntrega.DESPACHO) {
                    opcionesImprimir();
                }
                break;
            case "F5":
                nuevo();
                break;
        }
    }

    /**
     * Returns null, so this form supplies no dynamic table model to its caller.
     */
    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Post-save menu; settlements return true at once, so the screen always resets after a
     * successful settlement save.
     */
    private boolean opcionesOperacion() {
        if (modeloEntrega.getTipo() == TipoEntrega.LIQUIDACION) {
            return true;
        }
        // Offers "Imprimir" (1) and "Continuar" (2); option 0, which neither entry maps to,
        // returns false and keeps the saved data on screen.
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Continuar", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            // Printing returns false only when its own template menu is dismissed, which also
            // keeps the screen from resetting.
            return opcionesImprimir();
        }
        return true;
    }

    /**
     * Picks a report template and prints; option 1 always means the document's own file name.
     */
    private boolean opcionesImprimir() {
        String documento = null;
        if (docList != null) {
            LinkedHashMap opcionesMap = new LinkedHashMap();
            // Numbers map to docList positions plus 2: with three templates where only the second
            // and third contain the document name, they get 3 and 4, so picking 4 yields
            // docList.get(2).
            opcionesMap.put("" + modeloEntrega.getDocumento(), 1);
            int index = 2;
            for (String doc : docList) {
                if (doc.toLowerCase().contains(modeloEntrega.getDocumento().getFileName().toLowerCase())) {
                    String[] docname = doc.split("_");
                    // The menu label is the second underscore-separated part of the file name;
                    // because labels are map keys, a later template with the same label replaces
                    // the earlier one's number.
                    opcionesMap.put("" + docname[1], index);
                }
                // The counter advances for every template, matching or not, which keeps each
                // number tied to its position in docList.
                ++index;
            }
            // With no matching template the menu is skipped and the default file is printed
            // directly.
            if (opcionesMap.size() > 1) {
                MenuForm menuform = new MenuForm(null, true);
                menuform.setLocationRelativeTo(null);
                menuform.setOpciones(opcionesMap, 300);
                menuform.setVisible(true);
                int opcion = menuform.getOpcion();
                menuform.dispose();
                // Any option below 1 cancels printing and returns false.
                if (opcion < 1) {
                    return false;
                } else if (opcion > 1) {
                    index = opcion - 2;
                    documento = docList.get(index);
                }
            }
        }
        // Reached when docList is null, no template matched, or option 1 was chosen.
        if (documento == null) {
            documento = modeloEntrega.getDocumento().getFileName();
        }
        imprimirOperacion(documento);
        return true;
    }

    /**
     * Prints only a saved delivery, since the report is keyed by its id; unsaved data gets an
     * informational message instead.
     */
    private void imprimirOperacion(String documento) {
        if (modeloEntrega.getEntrega().getIdentrega() != null) {
            EntityManager em = null;
            try {
                Usuarios usuario = SBSesion.getInstance().getUsuario();
                // Report parameters come from the header model and the current session user;
                // USUARIO is null when no user is logged in.
                Map<String, Object> parametros = new HashMap<>();
                parametros.put("IDENTREGA", modeloEntrega.getEntrega().getIdentrega());
                parametros.put("ALMACEN", modeloEntrega.getAlmacen().getDescripcion());
                parametros.put("UENTREGA", modeloEntrega.getUnidadEntrega().getDescripcion());
                parametros.put("FECHA", modeloEntrega.getFecha());
                parametros.put("DOCUMENTO", modeloEntrega.getDocumento().toString());
                parametros.put("NUMERO", modeloEntrega.getNumero());
                if (usuario != null) {
                    parametros.put("USUARIO", usuario.getNombre());
                } else {
                    parametros.put("USUARIO", null);
                }
                parametros.put("OBSERVACIONES", modeloEntrega.getEntrega().getObservaciones());
                // Builds a comma list of the selected order ids, for example 12,15,20, and uses
                // "0" when none are selected so the parameter is never empty.
                String idvalues = "";
                for (Ventas venta : modeloPedidosEsp.getSelectList()) {
                    if (idvalues.isEmpty()) {
                        idvalues = venta.getIdventa().toString();
                    } else {
                        idvalues += "," + venta.getIdventa();
                    }
                }
                if (idvalues.isEmpty()) {
                    idvalues = "0";
                }
                parametros.put("VENTAS_LIST", idvalues);

                // The report runs inside a transaction on this entity manager's JDBC connection,
                // and the transaction is committed after printing.
                em = DBM.getEntityManagerFactory().createEntityManager();
                if (!em.getTransaction().isActive()) {
                    em.getTransaction().begin();
                }
                java.sql.Connection con = em.unwrap(java.sql.Connection.class);
                DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());

                docoprint.toPrint(documento, con, parametros);

                em.getTransaction().commit();
            } catch (Exception ex) {
                Logger.getLogger(EntregasForm.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "No se pudo imprimir.", "Aviso", JOptionPane.ERROR_MESSAGE);
            } finally {
                if (em != null) {
                    em.close();
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Checks run in order, and only the first failing one shows its message: a read-only screen, a
     * dispatch without a document, an already saved dispatch, then no selected order.
     */
    private boolean validarDatos() {
        boolean result = false;
        if (modeloEntrega.isReadOnly()) {
            JOptionPane.showMessageDialog(this, "La Operación en Pantalla es solo de lectura.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
        } else if (modeloEntrega.getTipo() == TipoEntrega.DESPACHO && modeloEntrega.getDocumento() == null) {
            JOptionPane.showMessageDialog(this, "Debe asignar un documento.", "Aviso", JOptionPane.ERROR_MESSAGE);
        } else if (modeloEntrega.getEntrega().getIdentrega() != null && modeloEntrega.getTipo() == TipoEntrega.DESPACHO) {
            JOptionPane.showMessageDialog(this, "La Operación en pantalla ya fue guardada.", "Aviso", JOptionPane.ERROR_MESSAGE);
        } else if (modeloPedidosEsp.getSelectList().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Debe seleccionar al menos una Venta.", "Aviso", JOptionPane.ERROR_MESSAGE);
        } else {
            result = true;
        }
        return result;
    }

    private Entregas getEntrega() {
        return getEntrega(null);
    }

    /**
     * Looks up a delivery by id when one is given, otherwise by the header's number and document;
     * it returns the first match, or null when there is no match or the query fails.
     */
    private Entregas getEntrega(Integer identrega) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Entregas entrega = null;
        try {
            Query qr;
            if (identrega != null) {
                qr = em.createQuery("SELECT e FROM Entregas e WHERE e.identrega = :identrega", Entregas.class);
                qr.setParameter("identrega", identrega);
            } else {
                qr = em.createQuery("SELECT e FROM Entregas e WHERE e.numero = :numero AND e.iddocumento = :documento", Entregas.class);
                qr.setParameter("numero", modeloEntrega.getNumero());
                qr.setParameter("documento", modeloEntrega.getDocumento());
            }
            // Only one row is fetched even if several deliveries share the number and document.
            qr.setMaxResults(1);
            List<Entregas> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                entrega = resultlist.get(0);
            }
        } catch (Exception ex) {
            Logger.getLogger(EntregasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return entrega;
    }

    private OperacionesCaja getOpeCaja() {
        return getOpeCaja(null);
    }

    /**
     * Returns the cash operation linked to a sale, found by the given id or else by the header's
     * number and document; null when none is found or on error.
     */
    private OperacionesCaja getOpeCaja(Integer idventa) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        OperacionesCaja operacion = null;
        try {
            Query qr;
            if (idventa != null) {
                // The query projects the sale's cash-operation field, so the result is the
                // operation itself, not the sale.
                qr = em.createQuery("SELECT v.idoperacioncaja FROM Ventas v WHERE v.idoperacion = :idventa", OperacionesCaja.class);
                qr.setParameter("idventa", idventa);
            } else {
                qr = em.createQuery("SELECT v.idoperacioncaja FROM Ventas v WHERE v.numero = :numero AND v.iddocumento = :documento", OperacionesCaja.class);
                qr.setParameter("numero", modeloEntrega.getNumero());
                qr.setParameter("documento", modeloEntrega.getDocumento());
            }
            qr.setMaxResults(1);
            List<OperacionesCaja> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                operacion = resultlist.get(0);
            }
        } catch (Exception ex) {
            Logger.getLogger(VentasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return operacion;
    }

    private void initListeners() {
        // Reacts to edits of the header's document number cell by loading the matching saved
        // record.
        tabVenta.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {
                    String dato = modeloEntrega.getIdDato(e.getFirstRow(), e.getColumn());
                    // The isNumDoc flag gates the lookup, and clearing it afterwards makes one
                    // number entry trigger at most one load.
                    if (dato.equalsIgnoreCase("numerodoc") && modeloEntrega.isNumDoc()) {
                        // Dispatch documents look up a delivery and sale documents look up a cash
                        // operation; any other document type loads nothing.
                        if (modeloEntrega.getDocumento() != null && modeloEntrega.getDocumento().getTipo() == TipoDocumento.DESPACHO) {
                            Entregas entrega = getEntrega();
                            if (entrega != null) {
                                cargarEntrega(entrega);
                            }
                        } else if (modeloEntrega.getDocumento() != null && modeloEntrega.getDocumento().getTipo() == TipoDocumento.VENTA) {
                            OperacionesCaja operacion = getOpeCaja();
                            if (operacion != null) {
                                cargarOpeCaja(operacion);
                            }
                        }
                        modeloEntrega.setNumDoc(false);
                    }
                }
            }
        });

        // Key released rather than pressed, so the table has already moved its selection before
        // the focus hand-off below is checked.
        tabVenta.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Down on header row 2 moves focus to the first detail cell, but only when the
                // detail table has rows.
                if (tabVenta.getSelectedRow() == 2 && tabDetVenta.getRowCount() > 0 && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    tabDetVenta.changeSelection(0, 0, false, false);
                    tabDetVenta.requestFocusInWindow();
                }
            }

        });

        // Loads the details of the newly selected order once the selection settles, skipping the
        // intermediate adjusting events.
        tabPedidosEspera.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting() && tabPedidosEspera.getSelectedRow() > -1) {
                    int row = tabPedidosEspera.convertRowIndexToModel(tabPedidosEspera.getSelectedRow());
                    if (row >= 0) {
                        Ventas venta = modeloPedidosEsp.getObject(row);
                        cargarDetalle(venta);
                    }
                }
            }
        });

        // Any detail change, including clears and row additions, recomputes the footer total from
        // the detail model.
        tabDetVenta.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                double total = modeloDetalle.getTotalPrecio();
                modeloFooter.setTotal(total);
            }
        });

        // Clicking anywhere on the frame's own surface gives it keyboard focus.
        this.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                java.awt.Component component = e.getComponent();
                component.requestFocus();
            }
        });
    }

    /**
     * Marks the layout as changed when a column's preferred width changes, which is the event a
     * user resize produces.
     */
    class ColumnListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("preferredWidth")) {
                saveConfig = true;
            }
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JCheckBox chkSelect;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jspDatosVenta;
    private javax.swing.JScrollPane jspFooter;
    private javax.swing.JTable tabDetVenta;
    private javax.swing.JTable tabPedidosEspera;
    // End of variables declaration//GEN-END:variables
}
