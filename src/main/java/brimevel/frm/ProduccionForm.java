/*
 * Swing internal frame for entering, loading, editing, saving and deleting production operations.
 * A span table at the top (tabOperacion over ProduccionSpanModel) collects the base product, each
 * product and its quantity. Committing a quantity fires a model listener that calls
 * agregarDetalle, which appends a DetalleOperacion to the detail table. Each change to the detail
 * table writes totals back into the header model. When production is not POR_CANTIDAD, a third
 * table of prices is built and filtered to the product of the selected detail row. The three
 * models share a read-only state, which inicializarDatos resets, and guardar and eliminar persist
 * through OperacionesJPA and write a log entry through SistemaSTM.
 */
package brimevel.frm;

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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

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
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Produccion;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.enu.TipoMovProduccion;
import brimevel.enu.TipoProduccion;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.spm.ProduccionSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.tbm.AsignacionPreciosTableModel;
import brimevel.tbm.DetalleProduccionTableModel;
import brimevel.tbm.SearchOperacionesTableModel;

public class ProduccionForm extends InternalForm {
   
    /**
     * Detail lines of the operation. Its table-model listener pushes unit or cost totals back into
     * modeloOperacion on every change.
     */
    private final DetalleProduccionTableModel modeloDetalle;
    /**
     * Header table, built in the constructor rather than in initComponents; only its viewport
     * comes from the generated layout.
     */
    private final SpanTable tabOperacion;
    /**
     * Stays null when production is POR_CANTIDAD, because setPrecios is never called then; every
     * use below is guarded by a null check.
     */
    private AsignacionPreciosTableModel modeloPrecios;
    private final ProduccionSpanModel modeloOperacion;
    /**
     * Set to true by ColumnListener when a column width changes; on close only the tabDetalle
     * layout is written back.
     */
    private boolean saveConfig;
    /**
     * Created only in setPrecios; changeRow filters the price table through it, and changeRow is
     * only reached when modeloPrecios is non-null.
     */
    private TableRowSorter sorter;
    /**
     * True when production is POR_CANTIDAD. It decides the layout, the entrada/salida direction of
     * new lines, which linked operation is loaded and whether costs are updated on save.
     */
    private boolean flags;
    
    /**
     * Creates new form ProduccionForm
     */
    public ProduccionForm() {
        // Must run first: it creates the scroll panes and tables that the rest of the constructor
        // configures.
        initComponents();        
        
        modeloOperacion = new ProduccionSpanModel();

        tabOperacion = new SpanTable(modeloOperacion);
        
        // Maps Enter, while focus is inside the header table, to the action named
        // "selectColumnCell".
        tabOperacion.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        
        jspDatosOperacion.setViewportView(tabOperacion);
        
        tabOperacion.setDefaultRenderer(Object.class, new SpanCellRenderer());
        // The span model supplies its own editor, so every header cell is edited through it
        // whatever its class.
        tabOperacion.setDefaultEditor(Object.class, modeloOperacion.getCellEditor());
        
        FormatCellRenderer render = new FormatCellRenderer();
        FormatCellEditor editor = new FormatCellEditor();
        
        render.setColAlignment(0, 0);
        editor.setColAlignment(0, 0);
        
        // The model is created after initComponents so that it can replace the placeholder model
        // installed on tabDetalle there.
        modeloDetalle = new DetalleProduccionTableModel();
        
        tabDetalle.setModel(modeloDetalle);
        
        // One editor instance and one renderer instance serve the String, Double and Integer
        // columns alike.
        tabDetalle.setDefaultEditor(String.class, editor);
        tabDetalle.setDefaultEditor(Double.class, editor);
        tabDetalle.setDefaultEditor(Integer.class, editor);
            
        tabDetalle.setDefaultRenderer(String.class, render);
        tabDetalle.setDefaultRenderer(Double.class, render);            
        tabDetalle.setDefaultRenderer(Integer.class, render);
        
        modeloPrecios = null;        
        
        // Computed once here. The tabDetalle listener in initListeners reads the setting from
        // Sistema again on each event instead of using this field.
        flags = Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD;
        
        if (flags) {
            // In quantity mode the price table, the product pane and their label are taken out of
            // the content pane, leaving only the header and detail tables.
            remove(panelPrecios);
            remove(jspDatosProducto);
            remove(lblPrecios);
        } else {          
            setPrecios();
        }        
        
        // Runs after modeloPrecios is decided so that, in price mode, the price model is cleared
        // and unlocked along with the other two.
        inicializarDatos();
        
        initListeners();
        
        // Cleared after all setup, so widths applied while building the form do not count as user
        // changes.
        saveConfig = false;
        
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        // The saved layout is applied before the width listeners are attached, so restoring it
        // does not mark the configuration dirty.
        TabSettings.loadColsSet(tabDetalle, "DetProduccion");

        for (int i = 0; i < tabDetalle.getColumnCount(); i++) {
            TableColumn col = tabDetalle.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        
        // No width listeners are attached to the header table, so its layout is loaded but never
        // saved by this form.
        TabSettings.loadColsSet(tabOperacion, modeloOperacion.getModelName());
    }
    
    /**
     * Attached to the columns of both tabDetalle and tabPrecios. A width change in either sets the
     * flag, but only the tabDetalle layout is saved on close.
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
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jspDatosOperacion = new JScrollPane();
        panelDetalle = new JScrollPane();
        tabDetalle = new JTable();
        lblPrecios = new JLabel();
        panelPrecios = new JScrollPane();
        tabPrecios = new JTable();
        jspDatosProducto = new JScrollPane();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Of all the frame events, only the closed event has a handler; it saves the column
        // layout.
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
        // Grid rows are: 0 for the header table spanning two columns, 2 for the detail table (the
        // only one with weighty, so it takes spare height), 3 for the label, and 4 for the price
        // table and the product pane side by side.
        getContentPane().setLayout(new GridBagLayout());

        jspDatosOperacion.setMaximumSize(new Dimension(32767, 150));
        jspDatosOperacion.setMinimumSize(new Dimension(23, 150));
        jspDatosOperacion.setPreferredSize(new Dimension(2, 150));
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

        // Placeholder model; the constructor replaces it with modeloDetalle.
        tabDetalle.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Detalle"}));
        tabDetalle.setRowHeight(27);
        tabDetalle.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabDetalleKeyPressed(evt);
            }
        });
        panelDetalle.setViewportView(tabDetalle);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 30, 20, 30);
        getContentPane().add(panelDetalle, gridBagConstraints);

        lblPrecios.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        lblPrecios.setText("Precios");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 30, 0, 0);
        getContentPane().add(lblPrecios, gridBagConstraints);

        panelPrecios.setMinimumSize(new Dimension(23, 125));

        // Placeholder; setPrecios replaces it with the price model, and in quantity mode the table
        // is removed from the frame.
        tabPrecios.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Precios"}));
        tabPrecios.setRowHeight(25);
        panelPrecios.setViewportView(tabPrecios);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 800;
        gridBagConstraints.ipady = 50;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 20, 10);
        getContentPane().add(panelPrecios, gridBagConstraints);

        jspDatosProducto.setBorder(null);
        jspDatosProducto.setMaximumSize(new Dimension(32767, 130));
        jspDatosProducto.setMinimumSize(new Dimension(23, 130));
        jspDatosProducto.setPreferredSize(new Dimension(2, 130));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 800;
        gridBagConstraints.ipady = 50;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 20, 30);
        getContentPane().add(jspDatosProducto, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formInternalFrameClosed(InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosed
        // Writes the detail column layout only if a width changed during this session.
        if (saveConfig) {
            TabSettings.saveColsSet(tabDetalle, "DetProduccion");
        }
    }//GEN-LAST:event_formInternalFrameClosed

    private void tabDetalleKeyPressed(KeyEvent evt) {//GEN-FIRST:event_tabDetalleKeyPressed
        // The model row is resolved before the key is checked, so both branches work from the
        // current selection.
        int row = tabDetalle.convertRowIndexToModel(tabDetalle.getSelectedRow());
        int col = tabDetalle.getSelectedColumn();

        // Delete removes the line only when column 2 is selected. Up on the first detail row moves
        // focus to column 1 of the last header row, mirroring the Down handling in initListeners.
        if (col == 2 && evt.getKeyCode() == KeyEvent.VK_DELETE) {
            modeloDetalle.removeRow(row);
        } else if (evt.getKeyCode() == KeyEvent.VK_UP && tabDetalle.getSelectedRow() == 0) {
            tabOperacion.changeSelection(modeloOperacion.getRowCount() - 1, 1, false, false);
            tabOperacion.requestFocusInWindow();
        }
    }//GEN-LAST:event_tabDetalleKeyPressed

    /**
     * Builds a detail line from the product just entered in the header. A null product is ignored.
     * For a Derivados, the line stores its underlying article as the product and keeps the
     * derivative and the derivative's cost. The quantity goes to salida for a divisible product in
     * quantity mode or a final product in price mode, and to entrada otherwise. For example, with
     * flags true and type PRODUCTO_FINAL, the quantity becomes entrada.
     */
    private void agregarDetalle(Productos producto, double cantidad) {        
        if (producto != null) {
            modeloOperacion.setFlagTipo(true);
            modeloDetalle.setTipo(modeloOperacion.getTipo());
            
            DetalleOperacion detalle = new DetalleOperacion();
            
            if (producto instanceof Derivados) {
                Derivados derivado = (Derivados)producto;
                
                detalle.setProducto(derivado.getArticulo());
                detalle.setDerivado(derivado);                
                detalle.setCosto(derivado.getCosto());
            } else {
                detalle.setProducto(producto);
                detalle.setCosto(producto.getCosto());
            }
            
            if (flags && modeloOperacion.getTipo() == TipoMovProduccion.PRODUCTO_DIVISIBLE ||
                    !flags && modeloOperacion.getTipo() == TipoMovProduccion.PRODUCTO_FINAL) {
                detalle.setSalida(cantidad);
            } else {
                detalle.setEntrada(cantidad);
            }
            
            modeloDetalle.addRow(detalle);
            // The new line is the last row, so the view scrolls to it.
            int row = tabDetalle.getRowCount()-1;
            Rectangle rect = tabDetalle.getCellRect(row, 0, true);
            tabDetalle.scrollRectToVisible(rect);
            
            // In price mode, for divisible production, the product's prices are added and the
            // price table is filtered to that new row.
            if (modeloPrecios != null && 
                    modeloOperacion.getTipo() == TipoMovProduccion.PRODUCTO_DIVISIBLE) {
                modeloPrecios.addPrecio(producto);
                changeRow(row);
            }
        }
    }
    
    public void cargarOperacion() {
        EntityManager em = null;
        
        try {
            // The search lists operations of the same class as the operation currently held by the
            // header model.
            SearchOperacionesTableModel modelo = 
                    new SearchOperacionesTableModel(
                            modeloOperacion.getOperacion().getClass());
            SearchForm busquedaOperacion = new SearchForm(
                    modelo, 3, Sistema.getInstance().isAsterisco(), true);
            
            modelo.cargarDatos();
            busquedaOperacion.setLocationRelativeTo(this);
            
            busquedaOperacion.setVisible(true);
            
            // The selection is read as soon as setVisible returns, so this relies on the search
            // dialog blocking until it closes; a cancelled search yields null and leaves the form
            // untouched.
            Produccion produccion = (Produccion)busquedaOperacion.getSelectObject();
            
            if (produccion != null) {
                // Clears the current entry before the loaded operation fills the models.
                inicializarDatos();
                
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = 
                        em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                
                Produccion operacionp;
                
                // A production is stored with a linked traslado operation, and only one of the
                // pair is loaded. In quantity mode the one whose store is not of type PRODUCCION
                // is used; in price mode the one with the smaller id is used, so ids 120 and 121
                // always load 120, whichever of the two was picked.
                if (flags) {
                    if (produccion.getAlmacen().getTipo() != TipoAlmacen.PRODUCCION) {
                        operacionp = produccion;
                    } else {
                        operacionp = produccion.getTraslado();
                    }
                } else {
                    if (produccion.getIdproduccion().compareTo(produccion.getTraslado().getIdproduccion()) < 0) {
                        operacionp = produccion;
                    } else {
                        operacionp = produccion.getTraslado();
                    }
                }
                
                modeloDetalle.setOperacion(operacionp);
                
                qr.setParameter("operacion", operacionp);
                List<DetalleOperacion> detallelist = qr.getResultList();
                
                // Only lines with salida above zero are shown, with saldo set to that salida. The
                // highest orden is tracked over every line, so lines added later get later orders.
                for (DetalleOperacion detalle : detallelist) {
                    if (detalle.getSalida() > 0) {
                        detalle.setSaldo(detalle.getSalida());                        
                        modeloDetalle.addRow(detalle);
                    }
                    
                    if (detalle.getOrden() > modeloDetalle.getMaxOrden()) {
                        modeloDetalle.setMaxOrden(detalle.getOrden());
                    }
                }
                
                // The type is applied after the rows are added; setOperacion then fills the header
                // from the chosen operation.
                modeloDetalle.setTipo(modeloOperacion.getTipo());
                modeloOperacion.setOperacion(operacionp);                                
                
                // For a final-product operation that has a base line, the base product's prices
                // are shown.
                if (modeloOperacion.getDetalleP() != null &&
                        modeloPrecios != null && modeloOperacion.getTipo() == TipoMovProduccion.PRODUCTO_FINAL) {
                    modeloPrecios.addPrecios(modeloOperacion.getDetalleP().getProducto());
                }
                
                // A loaded operation starts locked; the EDITAR event in evento unlocks it.
                modeloOperacion.setReadOnly(true);
                modeloDetalle.setReadOnly(true);
                if (modeloPrecios != null) {
                    modeloPrecios.setReadOnly(true);
                }
            }
            
            // Reached only when no exception occurs; on failure the dialog is not disposed here.
            busquedaOperacion.dispose();
        } catch (Exception ex) {
            Logger.getLogger(ProduccionForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The entity manager exists only if an operation was selected.
            if (em != null) {
                em.close();
            }
        }
    }
    
    /**
     * Resets the form to a blank, editable entry. The header is cleared before the detail model is
     * linked to the header's current operation, so the detail model follows whatever operation the
     * cleared header holds.
     */
    private void inicializarDatos() {
        modeloDetalle.clearData();
        modeloOperacion.clearData();
        modeloOperacion.setReadOnly(false);
        modeloDetalle.setReadOnly(false);
        modeloDetalle.setOperacion(modeloOperacion.getOperacion());
        
        if (modeloPrecios != null) {
            modeloPrecios.clearData();
            modeloPrecios.setReadOnly(false);
        }                
    }
    
    /**
     * Builds the price table for Combos. It installs the model, editors and a row sorter, hides
     * column 0, gives the Descripción column a combo of every Precios ordered by descripcion, and
     * restores the saved layout. The entity manager is opened before the try block and closed in
     * finally, even when setup fails.
     */
    public void setPrecios() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        
        try {
            modeloPrecios = new AsignacionPreciosTableModel(Combos.class);
            modeloPrecios.setIdRoot("idproducto");
            modeloPrecios.setIdFilter("idproducto");
            tabPrecios.setModel(modeloPrecios);    
            tabPrecios.setDefaultEditor(String.class, new FormatCellEditor());
            tabPrecios.setDefaultEditor(Double.class, new FormatCellEditor());
            tabPrecios.setDefaultEditor(Integer.class, new FormatCellEditor());
            
            tabPrecios.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
            
            tabPrecios.setCellSelectionEnabled(true);
            // The sorter exists so that changeRow can restrict the rows to a single product.
            sorter = new TableRowSorter(modeloPrecios);
            tabPrecios.setRowSorter(sorter);
            
            // Column 0 is shrunk to zero width in both the table and its header. It stays in the
            // model as the key that changeRow filters on.
            tabPrecios.getColumnModel().getColumn(0).setMaxWidth(0);
            tabPrecios.getColumnModel().getColumn(0).setMinWidth(0);

            tabPrecios.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(0);
            tabPrecios.getTableHeader().getColumnModel().getColumn(0).setMinWidth(0);
            
            // The column is looked up by its header text and then converted to its view index, so
            // the lookup holds even when columns are reordered.
            TableColumn column = tabPrecios.getColumnModel().getColumn(
                    tabPrecios.convertColumnIndexToView(modeloPrecios.findColumn("Descripción")));
            
            Query qr = 
                    em.createQuery("SELECT p FROM Precios p ORDER BY p.descripcion", Precios.class);
            List<Precios> precioslist = qr.getResultList();
            
            JComboBox combo = new JComboBox();
            
            for (Precios precio : precioslist) {
                combo.addItem(precio);
            }
            
            column.setCellEditor(new DefaultCellEditor(combo));
            TabSettings.setPath(Sistema.TEMPLATES_PATH);
            // The layout key is prefixed with "Pre" so it does not collide with a layout saved
            // under the bare model name.
            TabSettings.loadColsSet(tabPrecios, "Pre" + modeloPrecios.getModelName());

            for (int i = 0; i < tabPrecios.getColumnCount(); i++) {
                TableColumn col = tabPrecios.getColumnModel().getColumn(i);
                col.addPropertyChangeListener(new ColumnListener());
            }
        } catch (Exception ex) {
            Logger.getLogger(ProduccionForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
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
        // A loaded operation that has not been unlocked through EDITAR cannot be saved.
        if (!modeloOperacion.isReadOnly()) {
            // Stores are assigned before the check below reads them. Saving is refused only when
            // both the origin and destination stores are null.
            modeloOperacion.asignarAlmacenes();
            
            if (modeloOperacion.getOperacion().getAlmacen() == null && 
                    modeloOperacion.getOperacion().getAlmacenDestino() == null) {
                JOptionPane.showMessageDialog(this, "Debe asignar los Almacenes para la Operación.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            if (modeloOperacion.getDetalleP() == null) {
                JOptionPane.showMessageDialog(this, "Debe asignar un Producto Base.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            } 
            
            // Three checks run in order: stores, base product, quantity. Each check warns and
            // stops at the first failure, leaving the entry untouched.
            if (!modeloDetalle.verificarCantidad()) {
                JOptionPane.showMessageDialog(this, "Debe asignar una Cantidad para la Operación.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // The base line and its cost are handed to the detail model before its sublist is
            // taken for saving.
            modeloDetalle.setDetalleP(modeloOperacion.getDetalleP(), modeloOperacion.getCostoP());
            
            OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());                        
            operacionjpa.setSaveData(modeloOperacion.getOperacion(), modeloDetalle.getSubList());
            
            // Only in price mode, for final-product production, does the save also update costs.
            if (!flags && modeloOperacion.getTipo() == TipoMovProduccion.PRODUCTO_FINAL) {
                // Flag para indicar que se deben actualizar los costos.
                operacionjpa.setActualizarCostos(true);
            }
            
            // Passes the highest orden, raised in cargarOperacion, so the orders of saved lines
            // continue from those already stored.
            operacionjpa.setMaxOrden(modeloDetalle.getMaxOrden());

            // On success the change is logged, the prices are saved and the form is reset. On
            // failure the entry stays on screen.
            if (operacionjpa.saveData()) {
                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), 
                        modeloOperacion.getOperacion().getIdoperacion(), OperacionesAlmacen.class,  "Producción, " + modeloOperacion.getOperacion().toString());

                if (modeloPrecios != null) {                
                    modeloPrecios.Save();
                }

                inicializarDatos();            
            }                    
        } else {
            JOptionPane.showMessageDialog(this, "La operación en pantalla es solo de lectura", "Edición de Operación", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @Override
    public void eliminar() {
        // Only an operation already stored, one that has an id, can be deleted; a blank entry is
        // ignored silently.
        if (modeloOperacion.getOperacion().getIdoperacion() != null) {
            Integer identidad = modeloOperacion.getOperacion().getIdoperacion();
            
            // The id must fall inside this database's id range. For example, with a range of 1000
            // to 1999, id 2050 belongs to another site and is refused.
            if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB()) {
                JOptionPane.showMessageDialog(this, "Solo se puede eliminar la Operación donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            String[] selections = {"Si", "No"};
            // The confirmation defaults to "No", so deletion needs an explicit "Si".
            String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea eliminar la operacion en pantalla?", "Eliminar Operación",  
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);
                                
            if (opcion.equalsIgnoreCase("si")) {
                // The description is built before deletion so the log entry still has the
                // operation's text afterwards.
                String descripcion = modeloOperacion.getOperacion().getTipo().toString() + " " + modeloOperacion.getOperacion().toString();
                OperacionesJPA anularjpa = new OperacionesJPA(DBM.getDataBaseManager());
                
                anularjpa.setDeleteData(modeloOperacion.getOperacion(), modeloOperacion.getOperacion().getFecha());
        
                if (anularjpa.deleteData()) {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), 
                            identidad, OperacionesAlmacen.class, "Eliminación, " + descripcion);
                    
                    inicializarDatos();
                } else {
                    JOptionPane.showMessageDialog(this, "No se pudo eliminar la operación.", "Aviso", JOptionPane.ERROR_MESSAGE);
                }
            }     
        }
    }

    @Override
    public void evento(String key) {
        // Keys are matched case-insensitively through toUpperCase; any key other than CARGAR or
        // EDITAR is ignored.
        switch (key.toUpperCase()) {
            case "CARGAR":
                cargarOperacion();
                break;                        
            case "EDITAR":
                // Unlocking is allowed only for a stored operation whose state is EN_PROCESO;
                // anything else stays read-only.
                if (modeloOperacion.getOperacion().getIdoperacion() != null && 
                        modeloOperacion.getOperacion().getEstado() == TipoEstadoOpe.EN_PROCESO) {
                    modeloOperacion.setReadOnly(false);
                    modeloDetalle.setReadOnly(false);
                    if (modeloPrecios != null) {
                        modeloPrecios.setReadOnly(false);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "La Operación en pantalla es solo de lectura.", "Edición de Operación", JOptionPane.INFORMATION_MESSAGE);
                }
                break;
        }
    }

    /**
     * Always returns null, so this form exposes no DynamicTableModel.
     */
    public DynamicTableModel getModel() {
        return null;
    }

    private void initListeners() {
        
        // Drives entry in the header. Only UPDATE events are handled, and the data id of the
        // changed cell picks the step. After the base product, prices may load and focus returns
        // to column 1; after a product, focus goes to column 4; after a quantity, the line is
        // added and the product cleared for the next entry.
        tabOperacion.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {                    
                    String dato = modeloOperacion.getIdDato(e.getFirstRow(), e.getColumn());
                    
                    if (dato.equalsIgnoreCase("productop")) {
                        
                        if (modeloOperacion.getDetalleP() != null &&
                                modeloPrecios != null && modeloOperacion.getTipo() == TipoMovProduccion.PRODUCTO_FINAL) {
                            modeloPrecios.addPrecios(modeloOperacion.getDetalleP().getProducto());
                        }
                        
                        tabOperacion.changeSelection(modeloOperacion.getRowCount()-1, 1, false, false);                        
                    } else if (dato.equalsIgnoreCase("producto")) {
                        if (modeloOperacion.getProducto() != null) {                        
                            tabOperacion.changeSelection(modeloOperacion.getRowCount()-1, 4, false, false);
                        }
                    } else if (dato.equalsIgnoreCase("cantidad")) {
                        if (modeloOperacion.getProducto() != null) {
                            // Adds the line before clearProducto runs, since agregarDetalle reads
                            // the product and quantity still held by the header.
                            agregarDetalle(modeloOperacion.getProducto(), modeloOperacion.getCantidad());                                                                                    
                            tabOperacion.changeSelection(modeloOperacion.getRowCount()-1, 1, false, false);    
                            modeloOperacion.clearProducto();
                        } else {
                            tabOperacion.changeSelection(modeloOperacion.getRowCount()-1, 1, false, false);
                        }
                    }
                }
            }
        });
        
        // Down released on the last header row moves focus to the first detail cell, but only when
        // the detail table has rows.
        tabOperacion.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {}
            public void keyPressed(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {
                if (tabOperacion.getSelectedRow() == modeloOperacion.getRowCount()-1 &&
                        tabDetalle.getRowCount() > 0 && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    tabDetalle.changeSelection(0, 0, false, false); 
                    tabDetalle.requestFocusInWindow();
                }
            }   
        });
        
        // Fires on every detail change, including rows added by cargarOperacion. In quantity mode
        // the unit total becomes the base quantity. In price mode, for final production, the cost
        // total goes to the header and the base cost is cleared.
        tabDetalle.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD) {
                    modeloOperacion.setCantidadP(modeloDetalle.getTotalUnidades());
                } else {
                    if (modeloOperacion.getTipo() == TipoMovProduccion.PRODUCTO_FINAL) {
                        modeloOperacion.setCostoTotal(modeloDetalle.getTotalCosto());
                        modeloOperacion.setCostoP(null);
                    }
                }
            }         
        });
        
        tabDetalle.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events are skipped so the price filter is applied once per settled
                // selection, and only for divisible production in price mode.
                if (!e.getValueIsAdjusting() && modeloPrecios != null && 
                        modeloOperacion.getTipo() == TipoMovProduccion.PRODUCTO_DIVISIBLE) {
                    
                    int row = tabDetalle.getSelectedRow();
                    
                    if (row >= 0) {
                        changeRow(tabDetalle.convertRowIndexToModel(row));                    
                    }
                }
            }                
        });
        
        // A click on the frame requests focus for the component the event came from, which is this
        // frame.
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component component = e.getComponent();
                component.requestFocus();
            }
        });
    }
    
    /**
     * Filters the price table to the product of a detail model row by exact match on hidden column
     * 0. For example, id 12 gives the pattern ^12$, which matches 12 but not 112. A negative row
     * leaves the filter unchanged.
     */
    private void changeRow(int row) {
        if (row >= 0) {
            String filtro = modeloDetalle.getRow(row).getProducto().getIdproducto().toString();        
            sorter.setRowFilter(RowFilter.regexFilter("^" + filtro + "$", 0));
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel lblPrecios;
    private JScrollPane jspDatosOperacion;
    private JScrollPane jspDatosProducto;
    private JScrollPane panelDetalle;
    private JTable tabDetalle;
    private javax.swing.JScrollPane panelPrecios;
    private javax.swing.JTable tabPrecios;
    // End of variables declaration//GEN-END:variables
}
