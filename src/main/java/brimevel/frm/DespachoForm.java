/*
 * Runs a dispatch screen inside an internal frame, built from a span table for the dispatch
 * header, a list of pending dispatches, a detail grid with a one-row totals footer, and an
 * observations box. Selecting a pending entry fills the detail grid with the outstanding balance
 * per product and unit, summed from stored movements. A search instead loads a saved dispatch
 * read-only, with cumulative totals for each line. Saving validates the header, may raise a credit
 * note for returned goods, persists through DespachosJPA, logs to the bitácora, then prints or
 * offers a print menu before resetting. The Sistema dispatch mode (POR_ALMACEN or POR_CLIENTE)
 * decides how pending lists and balances are queried.
 */
package brimevel.frm;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import nescer.print.bns.DocoPrint;
import nescer.print.bns.PrinterDoco;
import nescer.print.utl.PrintTools;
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

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.DatosClientes;
import brimevel.com.DBM;
import brimevel.ctr.DespachosJPA;
import brimevel.dsm.DespachoDS;
import brimevel.ent.Despachos;
import brimevel.ent.DetalleDespacho;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoDespacho;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Unidades;
import brimevel.spm.DespachoSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Usuarios;
import brimevel.tbm.DespachosEsperaTableModel;
import brimevel.tbm.DetalleDespachoTableModel;
import brimevel.tbm.FooterTableModel;
import brimevel.tbm.SearchDespachosTableModel;

/**
 * Form lifecycle: the constructor wires models and listeners, and the inherited actions nuevo,
 * cancelar, guardar, eliminar and evento drive the screen. guardar and the edit action refuse to
 * act while the header model is read-only, which happens after a saved dispatch is loaded.
 */
public class DespachoForm extends InternalForm {

    /**
     * Detail lines of the current dispatch; its total feeds the footer, and its list is what
     * guardar persists and what printing sends to the report.
     */
    private final DetalleDespachoTableModel modeloDetalle;
    /**
     * Header table built in code rather than in initComponents, so the constructor places it into
     * jspDatosDespacho itself.
     */
    private final SpanTable tabDespacho;
    /**
     * Holds the dispatch entity plus header values (date, document, number, warehouse, client),
     * and acts as both model and cell editor source for tabDespacho.
     */
    private final DespachoSpanModel modeloDespacho;
    /**
     * Pending dispatches shown in tabDespachosEspera, reloaded by warehouse or globally depending
     * on the Sistema dispatch mode.
     */
    private final DespachosEsperaTableModel modeloEspera;
    /**
     * Single-row totals model whose last column holds the detail total and whose next-to-last
     * column shows the TOTAL label.
     */
    private final FooterTableModel modeloFooter;
    /**
     * Set only by ColumnListener after a user changes a detail column width, so closing the frame
     * writes the layout back only when it changed.
     */
    private boolean saveConfig;

    /**
     * Creates new form DespachoForm
     */
    public DespachoForm() {
        // initComponents must run first because it creates the JTables and scroll panes that every
        // following line configures.
        initComponents();
        modeloDespacho = new DespachoSpanModel();
        tabDespacho = new SpanTable(modeloDespacho);
        // Binds Enter in the header table to the "selectColumnCell" action, so Enter there
        // triggers that action instead of the table's row-oriented default.
        tabDespacho.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosDespacho.setViewportView(tabDespacho);
        tabDespacho.setDefaultRenderer(Object.class, new SpanCellRenderer());
        // The span model supplies its own editor, so header cells are edited however
        // DespachoSpanModel decides per cell.
        tabDespacho.setDefaultEditor(Object.class, modeloDespacho.getCellEditor());

        modeloDetalle = new DetalleDespachoTableModel();
        // Replaces the placeholder model set by initComponents.
        tabDetDespacho.setModel(modeloDetalle);
        modeloEspera = new DespachosEsperaTableModel();
        tabDespachosEspera.setModel(modeloEspera);
        // Single selection keeps the selection listener simple: one selected pending dispatch
        // always maps to one detail load.
        tabDespachosEspera.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Enter moves down to the next row of the pending list.
        tabDespachosEspera.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectNextRowCell");
        // Adds a filter row to the pending list header; the loose parser is used when the system
        // enables asterisk matching, and AutoChoices.DISABLED keeps the filter from offering value
        // choice lists.
        new TableFilterHeader(tabDespachosEspera, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(), AutoChoices.DISABLED);
        FormatCellEditor editor = new FormatCellEditor();
        FormatCellRenderer render = new FormatCellRenderer();
        // Column 0 is centred both when shown and while edited; column 1 is centred only in
        // display.
        editor.setColAlignment(0, SwingConstants.CENTER);
        render.setColAlignment(0, SwingConstants.CENTER);
        render.setColAlignment(1, SwingConstants.CENTER);
        tabDetDespacho.setDefaultEditor(Double.class, editor);
        tabDetDespacho.setDefaultRenderer(String.class, render);
        tabDetDespacho.setDefaultRenderer(Double.class, render);

        // The footer gets as many columns as the detail grid, which the column-width listener
        // relies on when it copies widths index by index.
        modeloFooter = new FooterTableModel(modeloDetalle.getColumnCount());
        tabFooter.setModel(modeloFooter);
        // Removing the header leaves the footer as a bare totals strip under the detail grid.
        tabFooter.setTableHeader(null);
        tabFooter.setRowSelectionAllowed(false);
        tabFooter.setColumnSelectionAllowed(false);
        // A fresh renderer with an etched border separates footer cells from each other; the
        // earlier renderer stays with the detail grid.
        render = new FormatCellRenderer(BorderFactory.createEtchedBorder());
        tabFooter.setDefaultRenderer(Double.class, render);
        tabFooter.setDefaultRenderer(String.class, render);
        // inicializarDatos builds the footer row before initListeners attaches the detail
        // listener, which writes the total into row 0 of the footer.
        inicializarDatos();
        initListeners();
        // The initial pending list follows the same rule as nuevo: per warehouse in POR_ALMACEN
        // mode, otherwise all pending dispatches.
        if (Sistema.getInstance().getDespacho() == TipoDespacho.POR_ALMACEN) {
            modeloEspera.cargarDatos(modeloDespacho.getAlmacen());
        } else {
            modeloEspera.cargarDatos();
        }
        //Colocar todo en Settings
        saveConfig = false;
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        // Saved widths are loaded before any ColumnListener is attached, so restoring the layout
        // does not itself set saveConfig.
        TabSettings.loadColsSet(tabDetDespacho, "DetDespacho");
        // Each detail column gets a width listener; columns added later would not be tracked.
        for (int i = 0; i < tabDetDespacho.getColumnCount(); i++) {
            TableColumn col = tabDetDespacho.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        // The header table layout is keyed by the span model's name and is only loaded here, never
        // saved by this form.
        TabSettings.loadColsSet(tabDespacho, modeloDespacho.getModelName());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jspDatosDespacho = new javax.swing.JScrollPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        tabDetDespacho = new javax.swing.JTable();
        jScrollPane4 = new javax.swing.JScrollPane();
        tabDespachosEspera = new javax.swing.JTable();
        jScrollPane3 = new javax.swing.JScrollPane();
        tabFooter = new javax.swing.JTable();
        jLabel5 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txaObservaciones = new javax.swing.JTextArea();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Only the closed event is handled, to persist the detail grid layout; the other frame
        // events are empty.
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
        // Grid rows: 0 header table, 1 pending list, 2 detail grid, 3 totals footer, 4
        // observations label and text; only the detail row has vertical weight, so it takes the
        // extra height on resize.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jspDatosDespacho.setMaximumSize(new java.awt.Dimension(32767, 75));
        jspDatosDespacho.setMinimumSize(new java.awt.Dimension(23, 75));
        jspDatosDespacho.setPreferredSize(new java.awt.Dimension(2, 75));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosDespacho, gridBagConstraints);

        // Placeholder model; the constructor replaces it with DetalleDespachoTableModel.
        tabDetDespacho.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Detalle"
            }
        ));
        tabDetDespacho.setRowHeight(27);
        tabDetDespacho.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                tabDetDespachoKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabDetDespacho);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        jScrollPane4.setMaximumSize(new java.awt.Dimension(500, 150));
        jScrollPane4.setMinimumSize(new java.awt.Dimension(500, 150));
        jScrollPane4.setPreferredSize(new java.awt.Dimension(500, 150));

        tabDespachosEspera.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Detalle"
            }
        ));
        tabDespachosEspera.setRowHeight(27);
        tabDespachosEspera.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                tabDespachosEsperaKeyPressed(evt);
            }
        });
        jScrollPane4.setViewportView(tabDespachosEspera);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 200;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 30);
        getContentPane().add(jScrollPane4, gridBagConstraints);

        // The footer scroll pane is 30 pixels tall and hides its vertical bar, enough for one row
        // of height 27.
        jScrollPane3.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane3.setAutoscrolls(true);
        jScrollPane3.setMaximumSize(new java.awt.Dimension(32767, 30));
        jScrollPane3.setMinimumSize(new java.awt.Dimension(23, 30));
        jScrollPane3.setPreferredSize(new java.awt.Dimension(452, 30));

        tabFooter.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Total"
            }
        ));
        tabFooter.setAutoscrolls(false);
        tabFooter.setMaximumSize(new java.awt.Dimension(2147483647, 30));
        tabFooter.setMinimumSize(new java.awt.Dimension(15, 30));
        tabFooter.setPreferredSize(new java.awt.Dimension(75, 30));
        tabFooter.setRowHeight(27);
        jScrollPane3.setViewportView(tabFooter);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane3, gridBagConstraints);

        jLabel5.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel5.setText("Observaciones");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 0, 0);
        getContentPane().add(jLabel5, gridBagConstraints);

        // Both bars are hidden and the height is 30 pixels, so the observations area shows about
        // one line even though it is set to 5 rows.
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane1.setMaximumSize(new java.awt.Dimension(32767, 30));
        jScrollPane1.setMinimumSize(new java.awt.Dimension(6, 30));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(206, 30));

        txaObservaciones.setColumns(20);
        txaObservaciones.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        txaObservaciones.setRows(5);
        txaObservaciones.setMaximumSize(new java.awt.Dimension(2147483647, 30));
        txaObservaciones.setMinimumSize(new java.awt.Dimension(4, 30));
        jScrollPane1.setViewportView(txaObservaciones);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1139;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 20, 30);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formInternalFrameClosed(javax.swing.event.InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosed
        // Saves under the same "DetDespacho" key the constructor loads from, and only when a
        // column width actually changed.
        if (saveConfig) {
            TabSettings.saveColsSet(tabDetDespacho, "DetDespacho");
        }
    }//GEN-LAST:event_formInternalFrameClosed

    private void tabDetDespachoKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tabDetDespachoKeyPressed
        // Converts the view row to a model row so the F2 lookup finds the right detail even when
        // the grid is sorted or filtered.
        int row = tabDetDespacho.convertRowIndexToModel(tabDetDespacho.getSelectedRow());
        // The column stays a view index, so the F2 check below is against the fifth visible
        // position after any reordering of columns.
        int col = tabDetDespacho.getSelectedColumn();
        // Up arrow on the first detail row moves focus back to header cell (2,1), pairing with the
        // header key listener that jumps down from row 2.
        if (evt.getKeyCode() == KeyEvent.VK_UP && tabDetDespacho.getSelectedRow() == 0) {
            tabDespacho.changeSelection(2, 1, false, false);
            tabDespacho.requestFocusInWindow();
        } else if (evt.getKeyCode() == KeyEvent.VK_F2 && col == 5) {
            DetalleDespacho detalle = (DetalleDespacho) modeloDetalle.getDetalleList().get(row);
            String mensaje = detalle.getProducto().getDetalle();
            JOptionPane.showMessageDialog(this, "Detalle: " + mensaje, "Detalle", JOptionPane.INFORMATION_MESSAGE, null);
        }
    }//GEN-LAST:event_tabDetDespachoKeyPressed

    private void tabDespachosEsperaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tabDespachosEsperaKeyPressed
    }//GEN-LAST:event_tabDespachosEsperaKeyPressed

    private void cargarDetalleDespacho(Despachos despacho) {
        cargarDetalleDespacho(despacho, null);
    }

    private void cargarDetalleDespacho(Clientes cliente) {
        cargarDetalleDespacho(null, cliente);
    }

    /**
     * Fills the detail grid with pending balances, either for one dispatch's operation or for
     * every dispatch of a client; with both arguments null nothing happens, not even clearing the
     * screen.
     */
    private void cargarDetalleDespacho(Despachos despacho, Clientes cliente) {
        EntityManager em = null;
        try {
            if (despacho != null || cliente != null) {
                // Clears the screen before loading, so a new selection replaces the previous lines
                // instead of appending.
                inicializarDatos();
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr;
                // A dispatch argument wins over a client argument; the overloads above pass only
                // one of them.
                if (despacho != null) {
                    qr = em.createQuery("SELECT d FROM DetalleDespacho d WHERE d.iddespacho.idoperacion = :operacion "
                            + "ORDER BY d.idproducto, d.idunidad");
                    qr.setParameter("operacion", despacho.getOperacion());
                    modeloDespacho.setCliente(despacho.getCliente());
                    // Copies the operation onto the header's dispatch so the new dispatch
                    // continues that same operation.
                    modeloDespacho.getDespacho().setOperacion(despacho.getOperacion());
                } else {
                    qr = em.createQuery("SELECT d FROM DetalleDespacho d WHERE d.iddespacho.idcliente = :cliente "
                            + "ORDER BY d.idproducto, d.idunidad");
                    qr.setParameter("cliente", cliente);
                    modeloDespacho.setCliente(cliente);
                }
                // Rows arrive sorted by product and then unit, which the grouping loop below
                // depends on to see each group as one contiguous run.
                List<DetalleDespacho> detallelist = qr.getResultList();
                // Running sums of debe and haber for the current product and unit group, and the
                // price of that group's first movement.
                Double totald = 0.0, totalh = 0.0, precio = 0d;
                Productos producto = null;
                Unidades unidad = null;
                // Agrupa los movimientos por producto y unidad, agregando solo los que tienen saldo pendiente
                for (DetalleDespacho detalletmp : detallelist) {
                    // A new group starts when the product changes, or when the product is the same
                    // but the unit is a different instance; within one EntityManager the same row
                    // yields the same entity instance, so identity comparison detects the change.
                    // On the first row producto is null, so this branch runs only to reset the
                    // sums.
                    if (detalletmp.getProducto() != producto || (detalletmp.getProducto().equals(producto) && detalletmp.getUnidad() != unidad)) {
                        // Emits the finished group only when it still has a positive balance; for
                        // example debe 10 and haber 4 give 6 and produce a line, while 10 and 10
                        // produce none.
                        if (producto != null && (totald - totalh) > 0) {
                            DetalleDespacho detalle = new DetalleDespacho();
                            detalle.setProducto(producto);
                            detalle.setUnidad(unidad);
                            detalle.setTotalDebe(totald);
                            detalle.setTotalHaber(totalh);
                            // The new line's haber is set from its computed balance, so the
                            // pending amount is shown as the quantity to dispatch.
                            detalle.setHaber(detalle.getSaldo());
                            detalle.updateToView();
                            detalle.setPrecio(precio);
                            modeloDetalle.addRow(detalle);
                        }
                        totald = 0.0;
                        totalh = 0.0;
                        // Price comes from the first movement of the new group, since this branch
                        // runs only when a group begins.
                        precio = detalletmp.getPrecio();
                    }
                    producto = detalletmp.getProducto();
                    unidad = detalletmp.getUnidad();
                    totald += detalletmp.getDebe();
                    totalh += detalletmp.getHaber();
                }
                // The loop emits a group only when the next one starts, so the last group is
                // flushed here; with no rows producto stays null and nothing is added.
                if (producto != null && (totald - totalh) > 0) {
                    DetalleDespacho detalle = new DetalleDespacho();
                    detalle.setProducto(producto);
                    detalle.setUnidad(unidad);
                    detalle.setTotalDebe(totald);
                    detalle.setTotalHaber(totalh);
                    detalle.setHaber(detalle.getSaldo());
                    detalle.updateToView();
                    detalle.setPrecio(precio);
                    modeloDetalle.addRow(detalle);
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged; the grid may be left partly filled.
            Logger.getLogger(DespachoForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The EntityManager is closed even on failure, and is null only when nothing was
            // loaded.
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Loads a saved dispatch for viewing: header, observations and its lines in stored order, each
     * line annotated with the totals accumulated before it, then locks the screen against editing.
     */
    private void cargarDespacho(Despachos despacho) {
        EntityManager em = null;
        try {
            if (despacho != null) {
                inicializarDatos();
                modeloDespacho.setDespacho(despacho);
                txaObservaciones.setText(despacho.getObservaciones());
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT d From DetalleDespacho d "
                        + "WHERE d.iddespacho = :despacho "
                        + "ORDER BY d.iddetallepk.orden", DetalleDespacho.class);
                qr.setParameter("despacho", despacho);
                List<DetalleDespacho> detallelist = qr.getResultList();
                // The totals query depends on the dispatch mode: per client across dispatches, or
                // per operation.
                if (Sistema.getInstance().getDespacho() == TipoDespacho.POR_CLIENTE) {
                    for (DetalleDespacho detalle : detallelist) {
                        // A null unit needs IS NULL, because comparing a column with a null
                        // parameter using = matches no rows in JPQL.
                        if (detalle.getUnidad() != null) {
                            qr = em.createQuery("SELECT SUM(d.debe), SUM(d.haber) From DetalleDespacho d "
                                    + "WHERE d.iddespacho.idcliente = :cliente AND d.idproducto = :producto AND d.idunidad = :unidad "
                                    + "AND d.iddespacho.fecha <= :fecha AND d.iddespacho.fechacr < :fechacr");
                            qr.setParameter("unidad", detalle.getUnidad());
                        } else {
                            qr = em.createQuery("SELECT SUM(d.debe), SUM(d.haber) From DetalleDespacho d "
                                    + "WHERE d.iddespacho.idcliente = :cliente AND d.idproducto = :producto AND d.idunidad IS NULL "
                                    + "AND d.iddespacho.fecha <= :fecha AND d.iddespacho.fechacr < :fechacr");
                        }
                        qr.setParameter("cliente", despacho.getCliente());
                        qr.setParameter("producto", detalle.getProducto());
                        qr.setParameter("fecha", despacho.getFecha());
                        qr.setParameter("fechacr", despacho.getFechaCr());
                        // An aggregate query without GROUP BY returns exactly one row, so the loop
                        // sets the totals once.
                        List<Object[]> objectlist = qr.getResultList();
                        for (Object[] object : objectlist) {
                            detalle.setTotalDebe((Double) object[0]);
                            detalle.setTotalHaber((Double) object[1]);
                        }
                        detalle.updateToView();
                        modeloDetalle.addRow(detalle);
                    }
                } else {
                    // Per-operation mode filters only by creation time, without the date bound
                    // used per client.
                    for (DetalleDespacho detalle : detallelist) {
                        if (detalle.getUnidad() != null) {
                            qr = em.createQuery("SELECT SUM(d.debe), SUM(d.haber) From DetalleDespacho d "
                                    + "WHERE d.iddespacho.idoperacion = :operacion AND d.idproducto = :producto AND d.idunidad = :unidad "
                                    + "AND d.iddespacho.fechacr < :fechacr");
                            qr.setParameter("unidad", detalle.getUnidad());
                        } else {
                            qr = em.createQuery("SELECT SUM(d.debe), SUM(d.haber) From DetalleDespacho d "
                                    + "WHERE d.iddespacho.idoperacion = :operacion AND d.idproducto = :producto AND d.idunidad IS NULL "
                                    + "AND d.iddespacho.fechacr < :fechacr");
                        }
                        qr.setParameter("operacion", despacho.getOperacion());
                        qr.setParameter("producto", detalle.getProducto());
                        qr.setParameter("fechacr", despacho.getFechaCr());
                        List<Object[]> objectlist = qr.getResultList();
                        for (Object[] object : objectlist) {
                            detalle.setTotalDebe((Double) object[0]);
                            detalle.setTotalHaber((Double) object[1]);
                        }
                        detalle.updateToView();
                        modeloDetalle.addRow(detalle);
                    }
                }
                // Locking both models and the text area makes guardar show its read-only message
                // and keeps the loaded dispatch from being edited in place.
                modeloDetalle.setReadOnly(true);
                modeloDespacho.setReadOnly(true);
                txaObservaciones.setEditable(false);
            }
        } catch (Exception ex) {
            Logger.getLogger(DespachoForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Opens the dispatch search filtered by the header's current document and loads the chosen
     * dispatch; a null selection leaves the screen unchanged.
     */
    private void buscarDespacho() {
        SearchDespachosTableModel modelo = new SearchDespachosTableModel();
        SearchForm busqueda = new SearchForm(modelo, 3, false, true);
        modelo.setDocumento(modeloDespacho.getDocumento());
        modelo.cargarDatos();
        busqueda.setLocationRelativeTo(this);
        busqueda.setVisible(true);
        Despachos despachotmp = (Despachos) busqueda.getSelectObject();
        if (despachotmp != null) {
            // The pending list is emptied, so it does not sit next to a loaded read-only dispatch
            // it does not belong to.
            modeloEspera.clearData();
            cargarDespacho(despachotmp);
        }
        busqueda.dispose();
    }

    /**
     * Resets the header, details, observations and footer to an empty editable state; the pending
     * list is not touched here.
     */
    private void inicializarDatos() {
        modeloDetalle.clearData();
        modeloDespacho.clearData();
        modeloDespacho.setReadOnly(false);
        modeloFooter.clearData();
        txaObservaciones.setText(null);
        txaObservaciones.setEditable(true);
        // Footer row layout: empty strings, then "TOTAL" in the next-to-last column and 0.0 in the
        // last. With 7 detail columns, indices 0 to 4 are "", index 5 is "TOTAL" and index 6 is
        // 0.0. At least two columns are needed for both writes to fit.
        Object[] objectFooter = new Object[modeloDetalle.getColumnCount()];
        int index = 0;
        for (index = 0; index < modeloDetalle.getColumnCount() - 2; index++) {
            objectFooter[index] = "";
        }
        objectFooter[index] = "TOTAL";
        objectFooter[index + 1] = 0d;
        modeloFooter.addRow(objectFooter);
    }

    @Override
    public void nuevo() {
        inicializarDatos();
        if (Sistema.getInstance().getDespacho() == TipoDespacho.POR_ALMACEN) {
            modeloEspera.cargarDatos(modeloDespacho.getAlmacen());
        } else {
            modeloEspera.cargarDatos();
        }
    }

    @Override
    public void cancelar() {
        nuevo();
    }

    @Override
    public void guardar() {
        if (!modeloDespacho.isReadOnly()) {
            // The date entered in the header is copied onto the entity before validation and the
            // credit note use it.
            modeloDespacho.getDespacho().setFecha(modeloDespacho.getFecha());
            DespachosJPA despachojpa = new DespachosJPA(DBM.getDataBaseManager());
            // A positive returned amount marks this dispatch as a return, which also makes the
            // warehouse mandatory in validarDatos.
            double montodev = modeloDetalle.getTotalMontoDev();
            if (!validarDatos(montodev > 0)) {
                return;
            }
            if (montodev > 0) {
                // For a return, a credit note for the client, date and returned amount is prepared
                // and shown for confirmation; closing it without completing aborts the whole save.
                DocPagoForm notaform = new DocPagoForm(null, true);
                NotasCreditoC nota = new NotasCreditoC();
                nota.setCliente(modeloDespacho.getDespacho().getCliente());
                nota.setFecha(modeloDespacho.getFecha());
                nota.setMonto(montodev);
                nota.setObservaciones("Devolución de Producto");
                notaform.setNotaCredito(nota);
                notaform.setLocationRelativeTo(null);
                notaform.setVisible(true);
                boolean flag = notaform.isDone();
                notaform.dispose();
                if (!flag) {
                    return;
                }
                // The JPA helper receives the confirmed note so it can be stored with the
                // dispatch.
                despachojpa.setDevolucion(true);
                despachojpa.setNota(nota);
            }
            modeloDespacho.getDespacho().setDocumento(modeloDespacho.getDocumento());
            modeloDespacho.getDespacho().setNumero(modeloDespacho.getNumero());
            // Observations are stored trimmed and only when not blank; otherwise the entity keeps
            // whatever observations it already had.
            if (txaObservaciones.getText() != null && !txaObservaciones.getText().trim().isEmpty()) {
                modeloDespacho.getDespacho().setObservaciones(txaObservaciones.getText().trim());
            }
            if (despachojpa.saveData(modeloDespacho.getDespacho(), modeloDetalle.getDetalleList(), modeloDespacho.getAlmacen())) {
                // On success the action is logged with the session user, terminal, new dispatch id
                // and its text form.
                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                        modeloDespacho.getDespacho().getIddespacho(), Despachos.class, modeloDespacho.getDespacho().toString());
                boolean limpiar = true;
                PrinterDoco printerdoco = null;
                if (modeloDespacho.getDespacho().getDocumento() != null) {
                    // Looks up the printer layout for the document's file name, falling back to
                    // the document's own layout when the printer entry has none.
                    printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloDespacho.getDespacho().getDocumento().getFileName());
                    if (printerdoco != null && printerdoco.getDoco() == null) {
                        printerdoco.setDoco(modeloDespacho.getDespacho().getDocumento().getDoco());
                    }
                }
                // An immediate-print layout prints at once; otherwise, if the document has a
                // layout, the user is asked whether to print.
                if (printerdoco != null && printerdoco.isInmediato()) {
                    imprimirDespacho(printerdoco);
                } else if (modeloDespacho.getDespacho().getDocumento().getDoco() != null) {
                    limpiar = opcionesDespacho();
                }
                // limpiar is false only when the options menu returns 0, which leaves the saved
                // dispatch on screen.
                if (limpiar) {
                    inicializarDatos();
                    if (Sistema.getInstance().getDespacho() == TipoDespacho.POR_ALMACEN) {
                        modeloEspera.cargarDatos(modeloDespacho.getAlmacen());
                    } else {
                        modeloEspera.cargarDatos();
                    }
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "El despacho en pantalla es solo de lectura.", "Despacho", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void eliminar() {
        if (modeloDespacho.getDespacho().getIddespacho() != null) {
            Integer identidad = modeloDespacho.getDespacho().getIddespacho();
            // Ids outside this database's configured range are refused, so only dispatches created
            // here can be deleted. For example, with a range of 1000 to 1999, id 2500 is rejected.
            if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB()) {
                JOptionPane.showMessageDialog(this, "Solo se puede eliminar el Despacho donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // "No" is the default choice, so confirming needs an explicit "Si".
            String[] selections = {"Si", "No"};
            String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea eliminar el despacho en pantalla?",
                    "Eliminar Despacho", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);
            if (opcion.equalsIgnoreCase("si")) {
                DespachosJPA deldespacho = new DespachosJPA(DBM.getDataBaseManager());
                if (deldespacho.deleteData(modeloDespacho.getDespacho())) {
                    // identidad was captured before the delete, so the log still has the id.
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            identidad, Despachos.class, "Eliminación Despacho, " + modeloDespacho.getDespacho());
                    inicializarDatos();
                    if (Sistema.getInstance().getDespacho() == TipoDespacho.POR_ALMACEN) {
                        modeloEspera.cargarDatos(modeloDespacho.getAlmacen());
                    } else {
                        modeloEspera.cargarDatos();
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "No se pudo eliminar el despacho.", "Eliminar Despacho", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR":
                buscarDespacho();
                break;
            case "EDITAR":
                JOptionPane.showMessageDialog(this, "El despacho en pantalla no se puede editar.", "Despacho", JOptionPane.ERROR_MESSAGE);
                break;
            case "IMPRIMIR":
                imprimirDespacho();
                break;
            case "F5":
                nuevo();
                break;
        }
    }

    /**
     * Returns null; this form exposes no DynamicTableModel.
     */
    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Shows a Print/Continue menu after saving. Option 1 prints; option 2 continues; both return
     * true so guardar clears the screen. Option 0 returns false and keeps the dispatch on screen.
     */
    private boolean opcionesDespacho() {
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        // LinkedHashMap keeps the options in insertion order, so Imprimir is listed before
        // Continuar.
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Continuar", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        if (opcion == 0) {
            return false;
        }
        if (opcion == 1) {
            imprimirDespacho();
        }
        return true;
    }

    /**
     * Prints with the printer layout that matches the current document's file name; without a
     * document it does nothing.
     */
    private void imprimirDespacho() {
        if (modeloDespacho.getDespacho().getDocumento() != null) {
            PrinterDoco printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloDespacho.getDespacho().getDocumento().getFileName());
            imprimirDespacho(printerdoco);
        }
    }

    private void imprimirDespacho(PrinterDoco printerdoco) {
        // Only a saved dispatch can be printed, because it needs an id; otherwise an error message
        // asks the user to save first.
        if (modeloDespacho.getDespacho().getIddespacho() != null) {
            // The report rows come from the detail grid, not from the database, so they show what
            // is on screen.
            DespachoDS despachods = new DespachoDS(modeloDetalle.getDetalleList());
            DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
            Usuarios usuario = SBSesion.getInstance().getUsuario();
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("CLIENTE", modeloDespacho.getDespacho().getCliente().getNombre());
            parametros.put("CODIGO", modeloDespacho.getDespacho().getCliente().getCodigo());
            parametros.put("NIT", modeloDespacho.getDespacho().getCliente().getNit());
            parametros.put("DIRECCION", modeloDespacho.getDespacho().getCliente().getDireccion());
            parametros.put("TELEFONO", modeloDespacho.getDespacho().getCliente().getTelefono());
            parametros.put("FECHA", modeloDespacho.getDespacho().getFecha());
            parametros.put("DOCUMENTO", modeloDespacho.getDespacho().getDocumento().toString());
            parametros.put("NUMERO", modeloDespacho.getDespacho().getNumero());
            parametros.put("TOTAL", modeloDetalle.getTotalMonto());
            // USUARIO is always present in the map, as null when no user is in the session.
            if (usuario != null) {
                parametros.put("USUARIO", usuario.getNombre());
            } else {
                parametros.put("USUARIO", null);
            }
            // Extra client data are added under their own keys after the fixed ones; a key equal
            // to a fixed name such as CLIENTE replaces that value.
            for (DatosClientes dato : modeloDespacho.getDatosList()) {
                parametros.put(dato.getDato().getKey(), dato.getValor());
            }
            docoprint.toPrint(printerdoco, despachods, parametros);
        } else {
            JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Imprimir Despacho", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Connects the tables: header changes, keyboard hops between header and detail, pending
     * selection, footer total and footer column widths.
     */
    private void initListeners() {
        tabDespacho.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only cell updates are checked; a change to the header cell whose data id is
                // "almacen" restarts the form so the pending list follows the new warehouse.
                if (e.getType() == TableModelEvent.UPDATE) {
                    String dato = modeloDespacho.getIdDato(e.getFirstRow(), e.getColumn());
                    if (dato.equalsIgnoreCase("almacen")) {
                        nuevo();
                    }
                }
            }
        });
        tabDespacho.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Down arrow released on header row 2 jumps to the first detail cell, but only
                // when there are detail rows to land on.
                if (tabDespacho.getSelectedRow() == 2 && tabDetDespacho.getRowCount() > 0 && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    tabDetDespacho.changeSelection(0, 0, false, false);
                    tabDetDespacho.requestFocusInWindow();
                }
            }
        });
        tabDespachosEspera.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Waits until the selection settles, and ignores the cleared state (-1) fired when
                // the list empties.
                if (!e.getValueIsAdjusting() && tabDespachosEspera.getSelectedRow() >= 0) {
                    int row = tabDespachosEspera.convertRowIndexToModel(tabDespachosEspera.getSelectedRow());
                    Despachos despacho = modeloEspera.getDespacho(row);
                    // In client mode the pending balances of the whole client are loaded;
                    // otherwise only those of the selected dispatch's operation.
                    if (Sistema.getInstance().getDespacho() == TipoDespacho.POR_CLIENTE) {
                        cargarDetalleDespacho(despacho.getCliente());
                    } else {
                        cargarDetalleDespacho(despacho);
                    }
                }
            }
        });
        tabDetDespacho.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Any change to the detail model recomputes the total into the last footer column
                // of row 0, the cell inicializarDatos filled with 0.0.
                modeloFooter.setValueAt(modeloDetalle.getTotalMonto(), 0, modeloFooter.getColumnCount() - 1);
            }
        });
        tabDetDespacho.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                TableColumnModel tableColumnModel = tabDetDespacho.getColumnModel();
                TableColumnModel footerColumnModel = tabFooter.getColumnModel();
                for (int i = 0; i < tableColumnModel.getColumnCount(); i++) {
                    int w = tableColumnModel.getColumn(i).getWidth();
                    footerColumnModel.getColumn(i).setMinWidth(w);
                    footerColumnModel.getColumn(i).setMaxWidth(w);
                }
                tabFooter.doLayout();
                tabFooter.repaint();
                repaint();
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
        // Clicking the frame gives focus to the component that received the click, which is this
        // frame.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component component = e.getComponent();
                component.requestFocus();
            }
        });
    }

    /**
     * Marks the detail layout as changed whenever a tracked column's preferred width changes;
     * other column properties are ignored.
     */
    class ColumnListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("preferredWidth")) {
                saveConfig = true;
            }
        }
    }

    /**
     * Checks the header before saving: a document is always required, and a warehouse only for a
     * return. The first failing rule is shown, and true is returned only when no message was set.
     */
    private boolean validarDatos(boolean isdev) {
        boolean result = false;
        String mensaje = "";
        if (modeloDespacho.getDocumento() == null) {
            mensaje = "Debe seleccionar un Documento";
        } else if (isdev && modeloDespacho.getAlmacen() == null) {
            mensaje = "Debe seleccionar un Almacen";
        }
        if (mensaje.isEmpty()) {
            result = true;
        } else {
            JOptionPane.showMessageDialog(this, mensaje, "Aviso", JOptionPane.INFORMATION_MESSAGE);
        }
        return result;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    /**
     * Scroll pane for tabDespacho, whose view is set in the constructor.
     */
    private javax.swing.JScrollPane jspDatosDespacho;
    /**
     * Pending dispatches; selecting one drives the detail load.
     */
    private javax.swing.JTable tabDespachosEspera;
    /**
     * Detail grid whose column widths are saved under "DetDespacho" and mirrored onto tabFooter.
     */
    private javax.swing.JTable tabDetDespacho;
    /**
     * One-row totals strip with no header; its column widths are driven by the detail grid's
     * column model listener.
     */
    private javax.swing.JTable tabFooter;
    /**
     * Observations saved with the dispatch; made read-only when a saved dispatch is loaded.
     */
    private javax.swing.JTextArea txaObservaciones;
    // End of variables declaration//GEN-END:variables
}
