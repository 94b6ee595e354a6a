/*
 * Drives one internal window for entering, loading, saving, annulling and printing warehouse
 * movements; the selected document type can turn the same screen into a quotation editor or an
 * inventory count editor instead. The header span table and its OperacionesSpanModel hold the
 * operation header and a product entry row. Edits there fire a model listener that looks products
 * up and hands them to agregarDetalle, which fills the detail table model, whose own listener
 * writes the running total into the one-row footer. Loading goes through cargarOperacion,
 * cargarPedido, cargarConteo or cargarEnvio, each of which resets all three models with
 * inicializarDatos before filling them, and guardar picks one of three JPA controllers by document
 * type. The header model, detail model, footer model, series list and column-width flag are shared
 * state that these paths read and reset.
 */
package brimevel.frm;

import com.toedter.calendar.JDateChooserCellEditor;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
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
import nescer.system.enu.TipoOpcion;
import nescer.system.frm.DialogDataForm;
import nescer.system.frm.MenuForm;
import nescer.system.utl.NsrTools;
import nescer.table.frm.InternalForm;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.ListTableModel;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.DetalleConciliacion;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.bns.DetallePedidoWS;
import brimevel.bns.PedidosWS;
import brimevel.cli.ctr.CotizacionesJPA;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ctr.ConteosJPA;
import brimevel.ctr.OperacionesJPA;
import brimevel.dsm.ConciliacionesDS;
import brimevel.dsm.CotizacionDS;
import brimevel.dsm.OperacionesDS;
import brimevel.ent.ConteoInventario;
import brimevel.ent.DetalleConteo;
import brimevel.enu.TipoDespacho;
import brimevel.prd.ctr.ProductosJpaController;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Series;
import brimevel.prd.ent.Servicios;
import brimevel.prd.enu.TipoSerie;
import brimevel.spm.OperacionesSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoAgrupacion;
import brimevel.stm.enu.TipoBusqueda;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoExistencia;
import brimevel.stm.enu.TipoOrdenDet;
import brimevel.tbm.DetalleConciliacionTableModel;
import brimevel.tbm.DetalleOperacionTableModel;
import brimevel.tbm.FooterTableModel;
import brimevel.tbm.SearchConteosTableModel;
import brimevel.tbm.SearchCotizacionesTableModel;
import brimevel.tbm.SearchOperacionesTableModel;
import brimevel.utl.TextFieldLimit;
import brimevel.utl.Tools;
import brimevel.utl.WebServiceData;

/**
 * The movement type and the entity class are fixed at construction and decide, for the window's
 * whole life, which detail model, search filters, quantity field (entrada or salida) and save path
 * apply. Actions arrive through the InternalForm overrides nuevo, cancelar, guardar, eliminar and
 * evento, and through the listeners wired in initListeners.
 */
@SuppressWarnings({"serial", "rawtypes"})
public class OperacionesForm extends InternalForm
{
    // Detail lines of the current operation. For CONCILIACION it holds a
    // DetalleConciliacionTableModel, and the count branch of guardar, which casts every line to
    // DetalleConciliacion, depends on that. Its read-only flag is switched together with the
    // header model's.
    private final DetalleOperacionTableModel modeloDetalle;
    // One-row totals table built with the same column count as the detail model, so the width
    // listener can copy widths column by column and inicializarDatos can put the total in the last
    // cell.
    private final FooterTableModel modeloFooter;
    // The code treats header row 2 as the product entry row: focus goes to its column 1 for a new
    // product and to its column 4 for the quantity, and the identifier of its column 1 is saved
    // with the session settings on close.
    private final SpanTable tabOperacion;
    private final OperacionesSpanModel modeloOperacion;
    // Serial number placeholders built by numerosSerie, one per unit of each serialized article,
    // and handed to OperacionesJPA on save; inicializarDatos sets it back to null.
    private List<Series> seriesList;
    // Names of additional print layouts. A name counts for the current document when it contains
    // the document's file name, ignoring case, and its second underscore-separated part becomes
    // the menu label in opcionesImprimir.
    private List<String> docList;
    // Set by ColumnListener when a detail column's preferred width changes; the detail column
    // layout is written back on close only when this is true.
    private boolean saveConfig;
    private TipoOperacion tipo;
    // Operation entity class given to the constructor; buscarOperacion uses it to tell transfers
    // apart, and SeriesForm receives it.
    private Class dClass;
    
    // Uses the general operation entity with the chosen movement type.
    public OperacionesForm(TipoOperacion tipo) 
    {
        this(OperacionesAlmacen.class, tipo);
    }
    
    // Defaults the movement type to SALIDA for the given entity class.
    public OperacionesForm (Class operacionclass)
    {
        this(operacionclass, TipoOperacion.SALIDA);
    }

    // Builds the window in a fixed order. Components come first, then the header and detail
    // models, which must exist before inicializarDatos clears them, then the listeners. Width
    // listeners are attached only after the saved column layouts are restored, so restoring widths
    // does not mark the layout as changed.
    public OperacionesForm (Class operacionclass, TipoOperacion tipo)
    {
        initComponents();

        SistemaSTM.getInstance().setDate();
        // Clears the placeholder text given to the message label during component setup, so the
        // red banner shows nothing until an annulled operation is loaded.
        lblMensaje.setText("");

        modeloOperacion = new OperacionesSpanModel(operacionclass, tipo);
        tabOperacion = new SpanTable(modeloOperacion);
        // Enter inside the header table runs the table's selectColumnCell action in place of the
        // standard JTable Enter binding, which moves to the next row.
        tabOperacion.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosOperacion.setViewportView(tabOperacion);
        // Every header cell, whatever its class, is drawn by the span renderer and edited with the
        // editor the header model supplies.
        tabOperacion.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabOperacion.setDefaultEditor(Object.class, modeloOperacion.getCellEditor());

        // Conciliation uses its own detail model and hides the totals bar; every other type gets
        // the operation detail model for that type.
        if (tipo == TipoOperacion.CONCILIACION)
        {
            modeloDetalle = new DetalleConciliacionTableModel();
            tabFooter.setVisible(false);
        }
        else
            modeloDetalle = new DetalleOperacionTableModel(tipo);
        // Footer width must match the detail model's column count, because columnMarginChanged
        // indexes footer columns by detail column positions.
        modeloFooter = new FooterTableModel(modeloDetalle.getColumnCount());
        tabDetOperacion.setModel(modeloDetalle);
        tabFooter.setModel(modeloFooter);
        // The footer is a display-only total bar: no header and no selection, drawn with an etched
        // border for both text and numbers.
        tabFooter.setTableHeader(null);
        tabFooter.setRowSelectionAllowed(false);
        tabFooter.setColumnSelectionAllowed(false);
        FormatCellRenderer render = new FormatCellRenderer(BorderFactory.createEtchedBorder());
        tabFooter.setDefaultRenderer(Double.class, render);
        tabFooter.setDefaultRenderer(String.class, render);
        // TextFieldLimit with 99 caps what can be typed into the observations box.
        txaObservaciones.setDocument(new TextFieldLimit(99));
        this.tipo = tipo;
        dClass = operacionclass;

        // The first reset runs before initListeners, so the footer total row is created directly
        // and not through the detail listener.
        inicializarDatos();
        initListeners();
        saveConfig = false;
        // Restores saved detail column widths and order under the key DetOperacion, the same key
        // formInternalFrameClosed writes.
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabDetOperacion, "DetOperacion");

        // Width listeners go on after the restore above, so only a later manual resize of a column
        // sets saveConfig.
        for (int cont = 0; cont < tabDetOperacion.getColumnCount(); cont++)
        {
            TableColumn col = tabDetOperacion.getColumnModel().getColumn(cont);
            col.addPropertyChangeListener(new ColumnListener());
        }

        // Header table layout is keyed by the header model's name, so each model variant keeps its
        // own layout; this class loads it here but never saves it.
        TabSettings.loadColsSet(tabOperacion, modeloOperacion.getModelName());
        //Se aplica el alineamiento
        int colc = tabDetOperacion.convertColumnIndexToView(modeloDetalle.findColumn("Cantidad"));
        Border border = new LineBorder(Color.LIGHT_GRAY);
        render = new FormatCellRenderer(border, null, 14);
        FormatCellEditor editor = new FormatCellEditor();
        render.setColAlignment(colc, JLabel.CENTER);
        editor.setColAlignment(colc, JLabel.CENTER);
        tabDetOperacion.setDefaultEditor(String.class, editor);
        tabDetOperacion.setDefaultEditor(Double.class, editor);
        tabDetOperacion.setDefaultEditor(Integer.class, editor);
        tabDetOperacion.setDefaultRenderer(String.class, render);
        tabDetOperacion.setDefaultRenderer(Double.class, render);
        tabDetOperacion.setDefaultRenderer(Integer.class, render);
        tabDetOperacion.setRowSelectionAllowed(true);
        tabDetOperacion.setColumnSelectionAllowed(true);
        // With ROWSORTER ordering the user can sort the detail table, which is why the key handler
        // converts view indices to model indices before touching rows.
        if (Sistema.getInstance().getOrdenDetalle() == TipoOrdenDet.ROWSORTER)
            tabDetOperacion.setAutoCreateRowSorter(true);

        // Only detail models that have a FechaVen column get the date chooser editor; findColumn
        // returns -1 otherwise and the step is skipped.
        int index = modeloDetalle.findColumn("FechaVen");
        if (index >= 0)
        {
            TableColumn column = tabDetOperacion.getColumnModel().getColumn(tabDetOperacion.convertColumnIndexToView(index));
            column.setCellEditor(new JDateChooserCellEditor());
        }

        // Unless stock is checked across the whole operation, the case agregarDetalle handles for
        // new exits, the header model is asked once at start to refresh existences with the true
        // flag.
        if (Sistema.getInstance().getExistencia() != TipoExistencia.TODA_OPERACION)
            modeloOperacion.actualizarExistencias(true);

        // The layout name list is read once per window; opcionesImprimir and imprimirOperacion
        // both use it.
        docList = Tools.getDocosList();
    }

    @SuppressWarnings("unchecked")
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane3 = new JScrollPane();
        tabFooter = new JTable();
        jScrollPane1 = new JScrollPane();
        txaObservaciones = new JTextArea();
        jLabel5 = new JLabel();
        jspDatosOperacion = new JScrollPane();
        jScrollPane2 = new JScrollPane();
        tabDetOperacion = new JTable();
        lblMensaje = new JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Of all frame events only the closed event is handled, to persist settings.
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

        // The footer bar is a 30-pixel strip without vertical scrolling, as it only ever holds the
        // single total row.
        jScrollPane3.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane3.setAutoscrolls(true);
        jScrollPane3.setMaximumSize(new Dimension(32767, 30));
        jScrollPane3.setMinimumSize(new Dimension(23, 30));
        jScrollPane3.setPreferredSize(new Dimension(452, 30));

        tabFooter.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Total"
            }));
        tabFooter.setAutoscrolls(false);
        tabFooter.setMaximumSize(new Dimension(2147483647, 30));
        tabFooter.setMinimumSize(new Dimension(15, 30));
        tabFooter.setPreferredSize(new Dimension(75, 30));
        tabFooter.setRowHeight(27);
        jScrollPane3.setViewportView(tabFooter);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane3, gridBagConstraints);

        // The observations box is held to a 30-pixel height with no scroll bars in either
        // direction.
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane1.setMaximumSize(new Dimension(32767, 30));
        jScrollPane1.setMinimumSize(new Dimension(6, 30));
        jScrollPane1.setPreferredSize(new Dimension(206, 30));

        txaObservaciones.setColumns(20);
        txaObservaciones.setFont(new Font("Tahoma", 0, 14));
        txaObservaciones.setRows(5);
        txaObservaciones.setMaximumSize(new Dimension(2147483647, 30));
        txaObservaciones.setMinimumSize(new Dimension(4, 30));
        jScrollPane1.setViewportView(txaObservaciones);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1139;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 13, 30);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        jLabel5.setFont(new Font("Tahoma", 1, 12));
        jLabel5.setText("Observaciones");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 30, 0, 0);
        getContentPane().add(jLabel5, gridBagConstraints);

        jspDatosOperacion.setMaximumSize(new Dimension(32767, 100));
        jspDatosOperacion.setMinimumSize(new Dimension(23, 100));
        jspDatosOperacion.setPreferredSize(new Dimension(2, 100));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosOperacion, gridBagConstraints);

        tabDetOperacion.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Detalle"
            }));
        tabDetOperacion.setRowHeight(27);
        tabDetOperacion.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabDetOperacionKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabDetOperacion);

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

        // Banner with an opaque red background; inicializarDatos clears its text and
        // cargarOperacion fills it for annulled operations.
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
    }// </editor-fold>//GEN-END:initComponents

    // On close the detail column layout is written only if a width was changed by hand, while the
    // header entry cell identifier is stored and the session settings saved every time.
    private void formInternalFrameClosed(InternalFrameEvent evt)//GEN-FIRST:event_formInternalFrameClosed
    {//GEN-HEADEREND:event_formInternalFrameClosed
        if (saveConfig)
            TabSettings.saveColsSet(tabDetOperacion, "DetOperacion");

        SBSesion.getInstance().getFormSettings().setOperacionesProd(modeloOperacion.getIdDato(2, 1));
        SBSesion.getInstance().saveFormSettings();
    }//GEN-LAST:event_formInternalFrameClosed

    private void tabDetOperacionKeyPressed(KeyEvent evt)//GEN-FIRST:event_tabDetOperacionKeyPressed
    {//GEN-HEADEREND:event_tabDetOperacionKeyPressed
        // Nothing happens without a selected cell; indices are then converted because the table
        // may be sorted or have reordered columns.
        int row = tabDetOperacion.getSelectedRow();
        int col = tabDetOperacion.getSelectedColumn();

        if (col == -1 || row == -1)
            return;

        row = tabDetOperacion.convertRowIndexToModel(row);
        col = tabDetOperacion.convertColumnIndexToModel(col);

        String colname = modeloDetalle.getColumnName(col);

        // Delete drops the line only when the cursor is on the Descripción column and the detail
        // is editable; Delete in any other column leaves lines alone.
        if (!modeloDetalle.isReadOnly() && colname.equals("Descripción") && evt.getKeyCode() == KeyEvent.VK_DELETE)
        {
            modeloDetalle.removeRow(row);
        }
        else if (evt.getKeyCode() == KeyEvent.VK_UP && tabDetOperacion.getSelectedRow() == 0)
        {
            // Up arrow on the first visible row hands focus back to the header entry row, column
            // 1; the check uses the view row, not the converted model row.
            tabOperacion.changeSelection(2, 1, false, false);
            tabOperacion.requestFocusInWindow();
        }
        else if (evt.getKeyCode() == KeyEvent.VK_F7 && row >= 0)
        {
            // F7 opens the line's observations in a dialog, editable only when the detail is; the
            // text is written back only if the dialog finished, the detail is editable and the
            // result is not null, and the dialog is disposed in every case.
            String observaciones = modeloDetalle.getRow(row).getObservaciones();
            DialogDataForm obform = new DialogDataForm("Observaciones", observaciones, !modeloDetalle.isReadOnly());
            obform.setLocationRelativeTo(null);
            obform.setSize(500, 200);
            obform.setVisible(true);
            if (obform.isDone())
            {
                observaciones = obform.getData();
                if (!modeloDetalle.isReadOnly() && observaciones != null)
                    modeloDetalle.getRow(row).setObservaciones(observaciones);
            }
            obform.dispose();
        }
    }//GEN-LAST:event_tabDetOperacionKeyPressed
    
    // Adds a product to the detail or merges it into an existing line. With grouping on, a product
    // already present only gets its quantity raised, e.g. 2 units plus a scanned 1 gives 3 on the
    // same row and no new line. Otherwise a new line is built after an optional stock check; a
    // null product does nothing.
    private void agregarDetalle(Productos producto, double cantidad)
    {
        if (producto != null)
        {
            //Se busca si el producto ya está en el detalle
            int row = -1;

            if (modeloDetalle.isAgrupar())
            {
                row = modeloDetalle.getDetalleRow(producto);
                if (row != -1)
                {
                    modeloDetalle.sumCantidad(cantidad, row);
                    return;
                }
            }

            if (row == -1)
            {
                DetalleOperacion detalle = null;

                boolean flag = true;


                // Stock is checked only for a new, unsaved exit when existences are verified
                // across the whole operation and the document is not a quotation; a failed check
                // leaves the detail unchanged. This condition reads the header document, so it
                // needs a document selected.
                if (tipo == TipoOperacion.SALIDA &&
                    Sistema.getInstance().getExistencia() == TipoExistencia.TODA_OPERACION &&
                    modeloOperacion.getOperacion().getIdoperacion() == null &&
                    modeloOperacion.getDocumento().getTipo() != TipoDocumento.COTIZACION)
                {
                    flag = Tools.verificarExistencia(modeloOperacion.getOperacion().getAlmacen(), producto, cantidad, null);
                }

                if (flag)
                {
                    // Conciliation lines accept only base products in units: a derived product
                    // gets a warning and no line, leaving detalle null so nothing is added.
                    if (modeloDetalle.getModelClass().equals(DetalleConciliacion.class))
                    {
                        if (!(producto instanceof Derivados))
                        {
                            detalle = new DetalleConciliacion();
                            detalle.setProducto(producto);
                            ((DetalleConciliacion)detalle).setCantidad(cantidad);
                        }
                        else
                            JOptionPane.showMessageDialog(this, "La Conciliación debe ser el Producto Base en unidades.", "Aviso", JOptionPane.WARNING_MESSAGE);
                    }
                    else
                    {
                        detalle = new DetalleOperacion();
                        // A derived product is stored as its base article plus the derived
                        // reference. The quantity goes to the entry field only for ENTRADA; every
                        // other type records it as an exit.
                        if (producto instanceof Derivados)
                        {
                            Derivados derivado = (Derivados)producto;
                            detalle.setProducto(derivado.getArticulo());
                            detalle.setDerivado(derivado);
                        }
                        else
                        detalle.setProducto(producto);
                        if (tipo == TipoOperacion.ENTRADA)
                            detalle.setEntrada(cantidad);
                        else
                            detalle.setSalida(cantidad);
                    }
                    if (detalle != null)
                    {
                        // Cost comes from the product passed in, so a derived product keeps its
                        // own cost. When prices are shown in entries and exits, the list price is
                        // set with the configured price decimals.
                        detalle.setCosto(producto.getCosto());
                        if (Sistema.getInstance().isPrecioInEg())
                        {
                            double precio = Tools.getPrecio(producto);
                            detalle.setPrecio(precio, Sistema.getInstance().getDecimalesPre());
                        }
                        modeloDetalle.addRow(detalle);

                        //MOSTRAR EL ULTIMO REGISTRO INGRESADO
                        row = tabDetOperacion.getRowCount() - 1;
                        // Scrolls so the newest line is visible by taking the last row in view
                        // order.
                        Rectangle rect = tabDetOperacion.getCellRect(row, 0, true);
                        tabDetOperacion.scrollRectToVisible(rect);
                    }
                }
            }
        }
    }

    // The no-argument form lets the user pick the operation in a search dialog.
    private void cargarOperacion()
    {
        cargarOperacion(null);
    }

    // Loads a saved operation into the screen. With a null argument the user picks one from a
    // search dialog, and cancelling leaves the screen as it was. The operation found is put into
    // both models, its lines are read in the configured order, and the screen ends read-only.
    private void cargarOperacion(OperacionesAlmacen operacion)
    {
        EntityManager em = null;

        try
        {
            if (operacion == null)
            {
                // The search lists operations of the same entity class as the one on screen; the
                // movement type filter is left off for transfers.
                SearchOperacionesTableModel modelo = new SearchOperacionesTableModel(modeloOperacion.getOperacion().getClass());
                SearchForm busquedaOperacion = new SearchForm(modelo, 3, false, true);
                if (!modeloOperacion.getOperacion().getClass().equals(Traspasos.class))
                    modelo.setTipo(tipo);
                modelo.cargarDatos();
                busquedaOperacion.setLocationRelativeTo(this);
                busquedaOperacion.setVisible(true);
                // The selected row, or null when nothing was chosen, becomes the operation to
                // load.
                operacion = (OperacionesAlmacen)busquedaOperacion.getSelectObject();
                busquedaOperacion.dispose();
            }
            if (operacion != null)
            {
                // The reset comes before setOperacion, so lines, series and the banner from the
                // previous screen are gone before the loaded record is shown.
                inicializarDatos();
                modeloOperacion.setOperacion(operacion);
                modeloDetalle.setOperacion(operacion);
                txaObservaciones.setText(operacion.getObservaciones());

                // The EntityManager is opened only when there is something to load, so em stays
                // null after a cancelled search and the finally block checks for that.
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr;
                // Line order follows the configured detail order: CODIGO and DESCRIPCION sort by
                // product code or description, and any other setting, ROWSORTER included, falls to
                // the default branch listed first, which keeps the stored line order.
                switch (Sistema.getInstance().getOrdenDetalle())
                {
                    default:
                        qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                        break;
                    case CODIGO:
                        qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.idproducto.codigo", DetalleOperacion.class);
                        break;
                    case DESCRIPCION:
                        qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.idproducto.descripcion", DetalleOperacion.class);
                        break;
                }
                qr.setParameter("operacion", operacion);
                List<DetalleOperacion> detallelist = qr.getResultList();
                for (DetalleOperacion detalle : detallelist) {
                    // maxOrden ends as the largest orden among the loaded lines, or keeps its
                    // reset value if that is larger; guardar later passes it to the quotation and
                    // count controllers.
                    if (detalle.getOrden() > modeloDetalle.getMaxOrden())
                        modeloDetalle.setMaxOrden(detalle.getOrden());
                    modeloDetalle.addRow(detalle);
                }

                // A loaded operation cannot be changed: both models turn read-only, and guardar
                // refuses it because it carries an id.
                modeloOperacion.setReadOnly(true);
                modeloDetalle.setReadOnly(true);

                // Annulled operations stay viewable but carry the red banner.
                if (operacion.getEstado() == TipoEstadoOpe.ANULADO)
                    lblMensaje.setText("OPERACION ANULADA");
            }
        }
        catch (Exception ex)
        { Logger.getLogger(OperacionesForm.class.getName()).log(Level.SEVERE, null, ex); }
        finally
        {
            if (em != null)
                em.close();
        }
    }
    
    private void cargarPedido()
    {
        cargarPedido(null);
    }
    
    // Loads one or more quotations as an operation. Without an argument the source is chosen by
    // dialog: in PEDIDOS dispatch mode the user may consolidate every pending request at once or
    // search among pending ones, and in other modes any quotation can be searched. Picking several
    // quotations for an exit asks to consolidate them, and refusing abandons the load. A quotation
    // passed in becomes a one-item list.
    private void cargarPedido(Cotizaciones cotizacion)
    {
        // Opened before any dialog, so every early return still reaches the finally that closes
        // it.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try
        {
            boolean agrupar = false;
            List<Cotizaciones> pedidoslist = null;

            if (cotizacion == null)
            {
                SearchCotizacionesTableModel modelo = null;
                if (Sistema.getInstance().getDespacho() == TipoDespacho.PEDIDOS)
                {
                    if (JOptionPane.showConfirmDialog(this, "Desea consolidar todos los Pedidos?", "Consolidar Pedidos", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                    {
                        // Consolidate-all query: every EN_SOLICITUD quotation ordered by client,
                        // the first supplying the header data. If none match, cotizacion stays
                        // null and nothing is loaded even though agrupar was set.
                        Query qr = em.createQuery("SELECT c From Cotizaciones c WHERE c.estado = :estado ORDER BY c.idcliente",Cotizaciones.class);
                        qr.setParameter("estado", (int)TipoEstadoOpe.EN_SOLICITUD.getValue());
                        pedidoslist = qr.getResultList();
                        if (!pedidoslist.isEmpty())
                            cotizacion = pedidoslist.get(0);
                        agrupar = true;
                    }
                    else
                        modelo = new SearchCotizacionesTableModel(TipoEstadoOpe.EN_SOLICITUD);
                }
                else
                    modelo = new SearchCotizacionesTableModel();

                if (modelo != null)
                {
                    // The search may allow several selections; getListObjects returns everything
                    // picked and getSelectObject the one that feeds the header.
                    SearchForm busquedaForm = new SearchForm(modelo, 3, Sistema.getInstance().isAsterisco(), true);
                    modelo.setDocumento(modeloOperacion.getDocumento());
                    modelo.cargarDatos();
                    
                    busquedaForm.setLocationRelativeTo(this);
                    busquedaForm.setVisible(true);
                    cotizacion = (Cotizaciones)busquedaForm.getSelectObject();
                    pedidoslist = busquedaForm.getListObjects();
                    busquedaForm.dispose();

                    // Consolidation of several picks is asked only for exits; for other types the
                    // whole list is still loaded, but without the grouping flag, and the result
                    // ends read-only.
                    if (pedidoslist != null && pedidoslist.size() > 1 && tipo == TipoOperacion.SALIDA)
                    {
                        if (JOptionPane.showConfirmDialog(this, "Se consolidaran las Operaciones seleccionadas, desea continuar?",
                            "Consolidar", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                        {
                            agrupar = true;
                        }
                        else
                            return;
                    }
                }
            }
            else
            {
                // A quotation given directly, such as one found by number in buscarOperacion, is
                // wrapped in a single-item list.
                pedidoslist = new ArrayList<Cotizaciones>();
                pedidoslist.add(cotizacion);
            }

            if (cotizacion != null)
            {
                inicializarDatos();
                // The header copies warehouse, number, document and date from the first quotation
                // and is marked OPERADO with this window's type.
                OperacionesAlmacen operacion = modeloOperacion.getOperacion();
                operacion.setAlmacen(cotizacion.getAlmacen());
                operacion.setNumero(cotizacion.getNumero());
                operacion.setDocumento(cotizacion.getDocumento());
                operacion.setEstado(TipoEstadoOpe.OPERADO);
                operacion.setFecha(cotizacion.getFecha());
                operacion.setTipo(tipo);

                modeloOperacion.setPedidosList(pedidoslist);
                modeloDetalle.setOperacion(operacion);

                // Every quotation in the list contributes its lines. Each new line keeps the
                // quotation id and its order as its key, its quantity as entry for ENTRADA and
                // exit otherwise, and the base product's cost, not the derived product's.
                for (Cotizaciones pedido : modeloOperacion.getPedidosList())
                {
                    Query qr;
                    switch (Sistema.getInstance().getOrdenDetalle())
                    {
                        default:
                            qr = em.createQuery("SELECT d From DetalleCotizacion d WHERE d.idcotizacion = :cotizacion ORDER BY d.iddetallepk.orden", DetalleCotizacion.class);
                            break;
                        case CODIGO:
                            qr = em.createQuery("SELECT d From DetalleCotizacion d WHERE d.idcotizacion = :cotizacion ORDER BY d.idproducto.codigo", DetalleCotizacion.class);
                            break;
                        case DESCRIPCION:
                            qr = em.createQuery("SELECT d From DetalleCotizacion d WHERE d.idcotizacion = :cotizacion ORDER BY d.idproducto.descripcion", DetalleCotizacion.class);
                            break;
                    }
                    qr.setParameter("cotizacion", pedido);
                    List<DetalleCotizacion> detallelist = qr.getResultList();

                    for (DetalleCotizacion detalle : detallelist)
                    {
                        if (detalle.getOrden() > modeloDetalle.getMaxOrden())
                            modeloDetalle.setMaxOrden(detalle.getOrden());

                        DetalleOperacion newdetalle = new DetalleOperacion(pedido.getIdcotizacion(), detalle.getOrden());
                        newdetalle.setProducto(detalle.getProducto());
                        newdetalle.setDerivado(detalle.getDerivado());
                        if (tipo == TipoOperacion.ENTRADA)
                            newdetalle.setEntrada(detalle.getCantidad());
                        else
                            newdetalle.setSalida(detalle.getCantidad());
                        newdetalle.setPrecio(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
                        newdetalle.setOrden(detalle.getOrden());
                        newdetalle.setDescuento(detalle.getDescuento(), Sistema.getInstance().getDecimalesPre());
                        newdetalle.setObservaciones(detalle.getObservaciones());
                        newdetalle.setOperacion(operacion);
                        newdetalle.setCosto(detalle.getProducto().getCosto());

                        // With prices in entries and exits, the first price assignment found for
                        // the line's quantity is attached, looked up on the derived product when
                        // there is one and limited to the header warehouse when prices are per
                        // warehouse; no match leaves it unset.
                        if (Sistema.getInstance().isPrecioInEg())
                        {
                            Productos producto;
                            if (detalle.getDerivado() != null)
                                producto = detalle.getDerivado();
                            else
                                producto = detalle.getProducto();

                            List<AsignacionPrecios> asignacionlist;
                            if (Sistema.getInstance().isPreciosAlm())
                                asignacionlist = Tools.getAsignacionPrecios(producto, detalle.getCantidad(), null, modeloOperacion.getOperacion().getAlmacen());
                            else
                                asignacionlist = Tools.getAsignacionPrecios(producto, detalle.getCantidad(), null, null);
                            
                            if (!asignacionlist.isEmpty())
                                newdetalle.setAsgPrecio(asignacionlist.get(0));
                        }

                        // Lines go in through the two-argument addRow with the consolidation flag,
                        // so several quotations can feed one detail model.
                        modeloDetalle.addRow(newdetalle, agrupar);
                    }
                }
                // A single quotation ends read-only, as a copy to look at. A consolidation stays
                // editable and takes today's system date, being a new combined operation.
                if (!agrupar)
                {
                    modeloOperacion.setReadOnly(true);
                    modeloDetalle.setReadOnly(true);
                }
                else
                    operacion.setFecha(SistemaSTM.getInstance().getDate());
            }
        }
        catch (Exception ex)
        { Logger.getLogger(OperacionesForm.class.getName()).log(Level.SEVERE, null, ex); }
        finally
        { em.close(); }
    }

    // Fills the screen from an order received through the web service. Number, date, observations
    // and type come from the order and the state is OPERADO; each line's product is fetched by id,
    // while quantity, price, discount, order and cost come from the order line. A null order does
    // nothing, and the result is read-only.
    private void cargarEnvio(PedidosWS pedido)
    {
        if (pedido != null)
        {
            inicializarDatos();
            OperacionesAlmacen operacion = modeloOperacion.getOperacion();
            operacion.setNumero(pedido.getNumero());
            operacion.setEstado(TipoEstadoOpe.OPERADO);
            operacion.setFecha(pedido.getFecha());
            operacion.setTipo(tipo);
            operacion.setObservaciones(pedido.getObservaciones());

            modeloDetalle.setOperacion(operacion);
            txaObservaciones.setText(operacion.getObservaciones());
            
            ProductosJpaController productosjpa = new ProductosJpaController(DBM.getEntityManagerFactory());
                
            for (DetallePedidoWS detalle : pedido.getDetalleList())
            {
                DetalleOperacion newdetalle = new DetalleOperacion();
                Productos producto = productosjpa.findProductos(detalle.getIdproducto());
                newdetalle.setProducto(producto);
                if (tipo == TipoOperacion.ENTRADA)
                    newdetalle.setEntrada(detalle.getCantidad());
                else
                    newdetalle.setSalida(detalle.getCantidad());
                newdetalle.setPrecio(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
                newdetalle.setOrden(detalle.getOrden());
                newdetalle.setDescuento(detalle.getDescuento(), Sistema.getInstance().getDecimalesPre());
                newdetalle.setObservaciones(detalle.getObservaciones());
                newdetalle.setOperacion(operacion);
                // Cost here comes from the incoming line, unlike the quotation path, which uses
                // the product's current cost.
                newdetalle.setCosto(detalle.getCosto());
                modeloDetalle.addRow(newdetalle);
            }
            modeloOperacion.setReadOnly(true);
            modeloDetalle.setReadOnly(true);
        }
    }

    private void cargarConteo()
    {
        cargarConteo(null);
    }

    // Loads one or more inventory counts as a conciliation. The only caller in this class passes
    // null, so the count comes from a search dialog; picking several asks to consolidate whatever
    // the type, and refusing abandons the load. Each count line becomes a conciliation line with
    // its counted quantity and price.
    private void cargarConteo(ConteoInventario conteo)
    {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try
        {
            boolean agrupar = false;
            List<ConteoInventario> pedidoslist = null;

            if (conteo == null)
            {
                SearchConteosTableModel modelo = new SearchConteosTableModel();
                SearchForm busquedaForm = new SearchForm(modelo, 3, Sistema.getInstance().isAsterisco(), true);
                modelo.setDocumento(modeloOperacion.getDocumento());
                modelo.cargarDatos();
                
                busquedaForm.setLocationRelativeTo(this);
                busquedaForm.setVisible(true);
                conteo = (ConteoInventario)busquedaForm.getSelectObject();
                pedidoslist = busquedaForm.getListObjects();
                busquedaForm.dispose();

                if (pedidoslist != null && pedidoslist.size() > 1)
                {
                    if (JOptionPane.showConfirmDialog(this, "Se consolidaran las Operaciones seleccionadas, desea continuar?",
                        "Consolidar", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                    {
                        agrupar = true;
                    }
                    else
                        return;
                }
            }

            // The first selected count supplies the header: warehouse, number, document and date,
            // with state OPERADO.
            if (conteo != null)
            {
                inicializarDatos();
                OperacionesAlmacen operacion = modeloOperacion.getOperacion();
                operacion.setAlmacen(conteo.getAlmacen());
                operacion.setNumero(conteo.getNumero());
                operacion.setDocumento(conteo.getDocumento());
                operacion.setEstado(TipoEstadoOpe.OPERADO);
                operacion.setFecha(conteo.getFecha());
                operacion.setTipo(tipo);

                // The selected list is stored first because the loop below reads it back from the
                // header model.
                modeloOperacion.setConteoList(pedidoslist);
                modeloDetalle.setOperacion(operacion);

                for (ConteoInventario pedido : modeloOperacion.getConteoList())
                {
                    Query qr;
                    switch (Sistema.getInstance().getOrdenDetalle())
                    {
                        default:
                            qr = em.createQuery("SELECT d From DetalleConteo d WHERE d.idconteo = :conteo ORDER BY d.iddetallepk.orden", DetalleConteo.class);
                            break;
                        case CODIGO:
                            qr = em.createQuery("SELECT d From DetalleConteo d WHERE d.idconteo = :conteo ORDER BY d.idproducto.codigo", DetalleConteo.class);
                            break;
                        case DESCRIPCION:
                            qr = em.createQuery("SELECT d From DetalleConteo d WHERE d.idconteo = :conteo ORDER BY d.idproducto.descripcion", DetalleConteo.class);
                            break;
                    }
                    qr.setParameter("conteo", pedido);
                    List<DetalleConteo> detallelist = qr.getResultList();

                    for (DetalleConteo detalle : detallelist)
                    {
                        if (detalle.getOrden() > modeloDetalle.getMaxOrden())
                            modeloDetalle.setMaxOrden(detalle.getOrden());

                        // Cost is the base product's current cost; the derived reference and
                        // counted quantity are kept on the conciliation line.
                        DetalleConciliacion newdetalle = new DetalleConciliacion();
                        newdetalle.setProducto(detalle.getProducto());
                        newdetalle.setDerivado(detalle.getDerivado());
                        newdetalle.setCantidad(detalle.getCantidad());
                        newdetalle.setPrecio(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
                        newdetalle.setOrden(detalle.getOrden());
                        newdetalle.setObservaciones(detalle.getObservaciones());
                        newdetalle.setOperacion(operacion);
                        newdetalle.setCosto(detalle.getProducto().getCosto());

                        if (Sistema.getInstance().isPrecioInEg())
                        {
                            Productos producto;
                            if (detalle.getDerivado() != null)
                                producto = detalle.getDerivado();
                            else
                                producto = detalle.getProducto();

                            List<AsignacionPrecios> asignacionlist;
                            if (Sistema.getInstance().isPreciosAlm())
                                asignacionlist = Tools.getAsignacionPrecios(producto, detalle.getCantidad(), null, modeloOperacion.getOperacion().getAlmacen());
                            else
                                asignacionlist = Tools.getAsignacionPrecios(producto, detalle.getCantidad(), null, null);
                            
                            if (!asignacionlist.isEmpty())
                                newdetalle.setAsgPrecio(asignacionlist.get(0));
                        }

                        // Unlike cargarPedido, lines are added without the grouping flag, even
                        // when counts are consolidated.
                        modeloDetalle.addRow(newdetalle);
                    }
                }
                // Same ending as quotations: one count is read-only, while a consolidation stays
                // editable with today's date.
                if (!agrupar)
                {
                    modeloOperacion.setReadOnly(true);
                    modeloDetalle.setReadOnly(true);
                }
                else
                    operacion.setFecha(SistemaSTM.getInstance().getDate());
            }
        }
        catch (Exception ex)
        { Logger.getLogger(OperacionesForm.class.getName()).log(Level.SEVERE, null, ex); }
        finally
        { em.close(); }
    }

    // Returns the screen to an empty, editable operation. The footer row is rebuilt with blanks,
    // the word TOTAL in the second-to-last column and 0 in the last: with six detail columns,
    // cells 0 to 3 are blank, cell 4 says TOTAL and cell 5 holds 0.0. The detail model needs at
    // least two columns for this layout.
    private void inicializarDatos()
    {
        modeloDetalle.clearData();
        modeloOperacion.clearData();
        modeloFooter.clearData();
        
        Object[] objectFooter = new Object[modeloDetalle.getColumnCount()];
        int index;
        for (index = 0; index < modeloDetalle.getColumnCount() - 2; index++)
            objectFooter[index] = "";
        objectFooter[index++] = "TOTAL";
        objectFooter[index] = 0.;

        modeloFooter.addRow(objectFooter);
        
        txaObservaciones.setText("");
        // Both models become editable again, so a reset also undoes the read-only state left by
        // any load.
        modeloOperacion.setReadOnly(false);
        modeloDetalle.setReadOnly(false);
        // Existences are refreshed without the flag used in the constructor, then the detail model
        // is pointed at the header's operation so new lines belong to it.
        modeloOperacion.actualizarExistencias();
        modeloDetalle.setOperacion(modeloOperacion.getOperacion());
        seriesList = null;
        // Grouping of repeated products is on when the configured grouping covers the whole
        // operation or operations only; agregarDetalle reads it.
        modeloDetalle.setAgrupar(Sistema.getInstance().getAgrupar() == TipoAgrupacion.TODA_OPERACION ||
                Sistema.getInstance().getAgrupar() == TipoAgrupacion.SOLO_OPERACIONES);

        lblMensaje.setText("");
    }
    
    // Starts a new operation from whatever is on screen. A loaded quotation becomes an unsaved
    // copy: it is detached, made editable, given the same document again and today's date, and
    // each line loses its link to the old operation. A saved operation is copied by
    // nuevaOperacion, anything else is simply reset, and for conciliation the product preload menu
    // follows.
    @Override
    public void nuevo()
    {
        if (modeloOperacion.getPedido() != null)
        {
            modeloOperacion.setPedido(null);
            modeloOperacion.setReadOnly(false);
            modeloDetalle.setReadOnly(false);
            modeloOperacion.setDocumento(modeloOperacion.getDocumento());
            modeloOperacion.setFecha(SistemaSTM.getInstance().getDate());

            List<DetalleOperacion> detallelist = modeloDetalle.getDetalleList();
            for (DetalleOperacion detalle : detallelist) {
                detalle.setOperacion(null);
                detalle.getIddetalle().setIdoperacion(null);
            }
        }
        else if (modeloOperacion.getOperacion().getIdoperacion() != null)
            nuevaOperacion(modeloOperacion.getOperacion());
        else
            inicializarDatos();

        if (tipo == TipoOperacion.CONCILIACION)
            opcionesConciliacion();
    }

    // Discards the screen without saving.
    @Override
    public void cancelar()
    {
        inicializarDatos();
    }

    // Saves only an unsaved screen, one with no operation id; otherwise it just reports read-only.
    // The document type picks the target: a quotation, an inventory count, or a warehouse
    // operation with serial numbers. After a successful save the document's layout decides whether
    // to print at once, show the print menu or just reset.
    @Override
    public void guardar()
    {
        if (modeloOperacion.getOperacion().getIdoperacion() == null)
        {
            // Observations are cleared first and set only when the box holds non-blank text, so a
            // blank box is stored as null and surrounding spaces are trimmed.
            modeloOperacion.getOperacion().setObservaciones(null);
            if (!txaObservaciones.getText().trim().isEmpty())
                modeloOperacion.getOperacion().setObservaciones(txaObservaciones.getText().trim());

            // The layout for the document is loaded from the printer layouts path by file name; a
            // layout without its own doco takes the document's.
            PrinterDoco printerdoco = null;
            if (modeloOperacion.getDocumento() != null)
            {
                printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(),
                    modeloOperacion.getDocumento().getFileName());
                if (printerdoco != null && printerdoco.getDoco() == null)
                    printerdoco.setDoco(modeloOperacion.getDocumento().getDoco());
            }

            boolean flag;

            if (modeloOperacion.getDocumento() != null &&
                    modeloOperacion.getDocumento().getTipo() == TipoDocumento.COTIZACION)
            {
                // A quotation already on screen is updated, otherwise a new one is made. The
                // amount is the detail's price total with no discount, and the state is PENDIENTE,
                // or EN_SOLICITUD in PEDIDOS dispatch mode.
                Cotizaciones pedido = modeloOperacion.getPedido();
                if (pedido == null)
                    pedido = new Cotizaciones();
                pedido.setAlmacen(modeloOperacion.getOperacion().getAlmacen());
                pedido.setFecha(modeloOperacion.getOperacion().getFecha());
                pedido.setMonto(modeloDetalle.getTotalPrecio());
                pedido.setDescuento(0.);
                pedido.setObservaciones(modeloOperacion.getOperacion().getObservaciones());
                pedido.setDocumento(modeloOperacion.getOperacion().getDocumento());
                pedido.setNumero(modeloOperacion.getOperacion().getNumero());
                pedido.setEstado(TipoEstadoOpe.PENDIENTE);

                if (Sistema.getInstance().getDespacho() == TipoDespacho.PEDIDOS)
                    pedido.setEstado(TipoEstadoOpe.EN_SOLICITUD);
                
                List<DetalleCotizacion> detallelist = new ArrayList<DetalleCotizacion>();

                // Deleted lines are sent first, carrying their order and delete flag, then the
                // live lines; lines that have a root id are left out of both.
                List<DetalleOperacion> resultlist = modeloDetalle.getDeleteList();
                if (resultlist != null)
                {
                    for (DetalleOperacion detalle : resultlist)
                    {
                        if (detalle.getIdRaiz() == null)
                        {
                            DetalleCotizacion detallec = new DetalleCotizacion(pedido.getIdcotizacion(), detalle.getOrden());
                            detallec.setCotizacion(pedido);
                            detallec.setProducto(detalle.getProducto());
                            detallec.setDerivado(detalle.getDerivado());
                            detallec.setCantidad(detalle.getCantidad().doubleValue());
                            detallec.setObservaciones(detalle.getObservaciones());
                            detallec.setPrecio(detalle.getPrecio());
                            detallec.setVendedor(detalle.getVendedor());
                            detallec.setOrden(detalle.getOrden());
                            detallec.setDelete(detalle.isDelete());
                            detallelist.add(detallec);
                        }
                    }
                }
                resultlist = modeloDetalle.getDetalleList();
                for (DetalleOperacion detalle : resultlist)
                {
                    if (detalle.getIdRaiz() == null)
                    {
                        DetalleCotizacion detallec = new DetalleCotizacion(pedido.getIdcotizacion(), detalle.getOrden());
                        detallec.setCotizacion(pedido);
                        detallec.setProducto(detalle.getProducto());
                        detallec.setDerivado(detalle.getDerivado());
                        detallec.setCantidad(detalle.getCantidad().doubleValue());
                        detallec.setObservaciones(detalle.getObservaciones());
                        detallec.setPrecio(detalle.getPrecio());
                        detallec.setVendedor(detalle.getVendedor());
                        detallelist.add(detallec);
                    }
                }
                modeloOperacion.setPedido(pedido);
                CotizacionesJPA cotizacionjpa = new CotizacionesJPA(DBM.getDataBaseManager());
                // The controller receives the highest line order known to the detail model.
                cotizacionjpa.setMaxOrden(modeloDetalle.getMaxOrden());
                flag = cotizacionjpa.saveData(pedido, detallelist);
                // The audit entry is written only after a successful save.
                if (flag)
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            pedido.getIdcotizacion(), Cotizaciones.class, pedido.toString());
            }
            else if (modeloOperacion.getDocumento() != null &&
                    modeloOperacion.getDocumento().getTipo() == TipoDocumento.CONTEO_INVENTARIO)
            {
                // Count branch: lines are cast to DetalleConciliacion, so it relies on the detail
                // model being the conciliation one; the physical quantity is stored and the count
                // is marked EN_SOLICITUD under the session user.
                ConteoInventario conteo = modeloOperacion.getConteo();
                if (conteo == null)
                    conteo = new ConteoInventario();
                conteo.setAlmacen(modeloOperacion.getOperacion().getAlmacen());
                conteo.setFecha(modeloOperacion.getOperacion().getFecha());
                conteo.setObservaciones(modeloOperacion.getOperacion().getObservaciones());
                conteo.setDocumento(modeloOperacion.getOperacion().getDocumento());
                conteo.setNumero(modeloOperacion.getOperacion().getNumero());
                conteo.setUsuario(SBSesion.getInstance().getUsuario());
                conteo.setEstado(TipoEstadoOpe.EN_SOLICITUD);
                
                List<DetalleConteo> detallelist = new ArrayList<DetalleConteo>();

                List<DetalleOperacion> resultlist = modeloDetalle.getDeleteList();
                int index = 0;

                if (resultlist != null)
                {
                    for (; index < resultlist.size(); index++)
                    {
                        DetalleConciliacion detalle = (DetalleConciliacion)resultlist.get(index);
                        if (detalle.getIdRaiz() == null)
                        {
                            DetalleConteo detallec = new DetalleConteo(conteo.getIdconteo(), detalle.getOrden());
                            detallec.setConteoInventario(conteo);
                            detallec.setProducto(detalle.getProducto());
                            detallec.setDerivado(detalle.getDerivado());
                            detallec.setCantidad(detalle.getCantidadFisica());
                            detallec.setObservaciones(detalle.getObservaciones());        
                            detallec.setPrecio(detalle.getPrecio());
                            detallec.setOrden(detalle.getOrden());
                            detallec.setDelete(detalle.isDelete());
                            detallelist.add(detallec);
                        }
                    }
                }
                resultlist = modeloDetalle.getDetalleList();
                for (index = 0; index < resultlist.size(); index++)
                {
                    DetalleConciliacion detalle = (DetalleConciliacion)resultlist.get(index);
                    if (detalle.getIdRaiz() == null)
                    {
                        DetalleConteo detallec = new DetalleConteo(conteo.getIdconteo(), detalle.getOrden());
                        detallec.setConteoInventario(conteo);
                        detallec.setProducto(detalle.getProducto());
                        detallec.setDerivado(detalle.getDerivado());
                        detallec.setCantidad(detalle.getCantidadFisica());
                        detallec.setObservaciones(detalle.getObservaciones());
                        detallec.setPrecio(detalle.getPrecio());
                        detallelist.add(detallec);
                    }
                }
                modeloOperacion.setConteo(conteo);
                ConteosJPA conteojpa = new ConteosJPA(DBM.getDataBaseManager());
                conteojpa.setMaxOrden(modeloDetalle.getMaxOrden());
                flag = conteojpa.saveData(conteo, detallelist);
                if (flag)
                {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                        conteo.getIdconteo(), ConteoInventario.class, conteo.toString());
                }
            }
            else
            {
                // Serial capture can stop the save: if the serial form is not finished, nothing is
                // written.
                if (!numerosSerie())
                    return;
                
                OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
                operacionjpa.setSaveData(modeloOperacion.getOperacion(), modeloDetalle.getDetalleList());
                operacionjpa.setSeriesList(seriesList);
                // Quotations loaded into this operation are passed along with the state PENDIENTE.
                operacionjpa.setPedidosList(modeloOperacion.getPedidosList(), TipoEstadoOpe.PENDIENTE);
                flag = operacionjpa.saveData();
                if (flag)
                {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            modeloOperacion.getOperacion().getIdoperacion(), OperacionesAlmacen.class,
                            tipo.toString() + ", " + modeloOperacion.getOperacion().toString());
                }
            }
            // After a successful save, an immediate layout prints with extra layouts included and
            // resets. A non-immediate layout opens the post-save menu; dismissing it keeps the
            // saved data on screen, while choosing Nueva operación resets. Without a layout the
            // screen resets at once.
            if (flag)
            {
                if (printerdoco != null && printerdoco.isInmediato())
                    imprimirOperacion(printerdoco, true);
                else if (printerdoco != null)
                    flag = opcionesOperacion();
                if (flag)
                    inicializarDatos();
            }
        }
        else
        {
            JOptionPane.showMessageDialog(this, "La operación en pantalla es solo de lectura", "Edición de Operación", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // Removes what is on screen. A loaded count is deleted outright; a saved operation is
    // annulled. Both need a privileged user, an id inside this database's id range, and a Si
    // answer in a confirmation that defaults to No.
    @Override
    public void eliminar()
    {
        if (modeloOperacion.getConteo() != null)
        {
            if (Tools.validarUsuario("Usuario sin privilegio para anular operaciones."))
            {
                Integer identidad = modeloOperacion.getConteo().getIdconteo();
                // Range check: with a range of 1000 to 1999, id 2500 is refused, since records can
                // only be removed where they were created.
                if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB())
                {
                    JOptionPane.showMessageDialog(this, "Solo se puede eliminar la Operación donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                String[] selections = { "Si", "No" };
                String opcion = (String)NsrTools.optionDialog(this,
                    "Confirma que desea eliminar la operacion en pantalla?", "Eliminar Operación",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);

                if (opcion.equalsIgnoreCase("si"))
                {
                    String descripcion = modeloOperacion.getConteo().toString();

                    ConteosJPA anularjpa = new ConteosJPA(DBM.getDataBaseManager());
                    if (anularjpa.deleteData(modeloOperacion.getConteo()))
                    {
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            identidad, ConteoInventario.class, "Eliminación, " + descripcion);
                        inicializarDatos();
                    }
                }
            }
        }
        else if (modeloOperacion.getOperacion().getIdoperacion() != null)
        {
            // An already annulled operation is rejected before any privilege check; ids out of
            // range are rejected inside the block below.
            if (Tools.isOperacionAnulada(modeloOperacion.getOperacion()))
            {
                JOptionPane.showMessageDialog(this, "La Operación ya fue Anulada.", "Anular Operación", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (Tools.validarUsuario("Usuario sin privilegio para anular operaciones."))
            {
                Integer identidad = modeloOperacion.getOperacion().getIdoperacion();
                if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB())
                {
                    JOptionPane.showMessageDialog(this, "Solo se puede anular la Operación donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                String[] selections = { "Si", "No" };
                String opcion = (String)NsrTools.optionDialog(this,
                    "Confirma que desea anular la operacion en pantalla?", "Anulación de Operación",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);

                if (opcion.equalsIgnoreCase("si"))
                {
                    // When the document requires a reason, an empty or cancelled reason stops the
                    // annulment; the trimmed reason is stored in the operation's notes.
                    if (modeloOperacion.getOperacion().getDocumento().getMotivoA() == TipoOpcion.SI)
                    {
                        String motivoa = JOptionPane.showInputDialog(null, "Motivo de la Anulación:", "Anulación", JOptionPane.QUESTION_MESSAGE);
                        if (motivoa == null || motivoa.trim().isEmpty())
                            return;
                        modeloOperacion.getOperacion().setNotasOp(motivoa.trim());
                    }

                    // The audit description is captured before annulling, so it reflects the
                    // record as it was.
                    String descripcion = modeloOperacion.getOperacion().getTipo().toString() + " " + modeloOperacion.getOperacion().toString();

                    OperacionesJPA anularjpa = new OperacionesJPA(DBM.getDataBaseManager());
                    anularjpa.setDeleteData(modeloOperacion.getOperacion(), modeloOperacion.getOperacion().getFecha());
                    if (anularjpa.annulData())
                    {
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            identidad, OperacionesAlmacen.class, "Anulación, " + descripcion);
                        inicializarDatos();
                    }
                }
            }
        }
    }

    // Handles named actions, upper-casing the key first; unknown keys fall through and do nothing.
    @Override
    public void evento(String key)
    {
        switch (key.toUpperCase())
        {
            case "CARGAR":
                opcionesCargar();
                break;
            case "EDITAR":
                // Editing is allowed only for saved quotations and saved counts, never for
                // warehouse operations or annulled records.
                if (modeloOperacion.getOperacion().getEstado() == TipoEstadoOpe.ANULADO)
                {
                    JOptionPane.showMessageDialog(this, "Operación Anulada, no se puede editar.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    break;
                }

                if (modeloOperacion.getPedido() != null && modeloOperacion.getPedido().getIdcotizacion() != null)
                {
                    modeloOperacion.setReadOnly(false);
                    modeloDetalle.setReadOnly(false);
                }
                else if (modeloOperacion.getConteo() != null && modeloOperacion.getConteo().getIdconteo() != null)
                {
                    modeloOperacion.setReadOnly(false);
                    modeloDetalle.setReadOnly(false);
                }
                else
                    JOptionPane.showMessageDialog(this, "No se puede editar la Operación en Pantalla.", "Edición de Operación", JOptionPane.INFORMATION_MESSAGE);
                break;
            case "IMPRIMIR":
                opcionesImprimir();
                break;
            case "BUSQUEDA":
                // Product search, not offered in conciliation. If a Descripción or Código cell is
                // selected, its text pre-fills the full search; the quick search variant starts
                // from the header description instead.
                if (tipo != TipoOperacion.CONCILIACION)
                {
                    String text = null;
                    if (tabDetOperacion.getSelectedRow() != -1 &&
                    (tabDetOperacion.getColumnName(tabDetOperacion.getSelectedColumn()).toLowerCase().equals("descripción") ||
                    tabDetOperacion.getColumnName(tabDetOperacion.getSelectedColumn()).toLowerCase().equals("código")))
                    {
                        Object dato = tabDetOperacion.getValueAt(tabDetOperacion.getSelectedRow(), tabDetOperacion.getSelectedColumn());
                        if (dato != null)
                            text = dato.toString();
                    }

                    if (Sistema.getInstance().getTipoBusqueda() == TipoBusqueda.DESCRIPCION_F1)
                        busquedaRapida();
                    else
                    {
                        BusquedaForm busqueda = new BusquedaForm(null, tipo, null);
                        if (text != null)
                            busqueda.cargarDatos(text);
                        busqueda.setLocationRelativeTo(null);
                        busqueda.setVisible(true);
                        // Chosen articles are added only when the search finished and the detail
                        // is editable; each one's temporary value is used as the quantity and
                        // reset to 0 afterwards.
                        if (busqueda.isDone() && !modeloDetalle.isReadOnly())
                        {
                            List<Articulos> articuloslist = busqueda.getArticulosList();
                            for (Articulos articulo : articuloslist) {
                                agregarDetalle(articulo, articulo.getValorTemp());
                                articulo.setValorTemp(0.);
                            }
                        }
                        busqueda.dispose();
                    }
                }
                break;
            case "IMPORTAR":
                importarOperacion();
                break;
            case "ELIMINAR":
                // Hard delete of a saved, non-annulled operation, with the same privilege, range
                // and confirmation checks as annulment, but through deleteData in place of
                // annulData.
                if (modeloOperacion.getOperacion().getIdoperacion() != null &&
                    modeloOperacion.getOperacion().getEstado() != TipoEstadoOpe.ANULADO)
                {
                    if (Tools.validarUsuario("Usuario sin privilegio para eliminar operaciones."))
                    {
                        Integer identidad = modeloOperacion.getOperacion().getIdoperacion();
                        if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB())
                        {
                            JOptionPane.showMessageDialog(this, "Solo se puede eliminar la Operación donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                            break;
                        }

                        String[] selections = { "Si", "No" };
                        String opcion = (String)NsrTools.optionDialog(this,
                            "Confirma que desea eliminar la operacion en pantalla?", "Eliminar Operación",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);

                        if (opcion.equalsIgnoreCase("si"))
                        {
                            String descripcion = modeloOperacion.getOperacion().getTipo().toString() + " " + modeloOperacion.getOperacion().toString();

                            OperacionesJPA anularjpa = new OperacionesJPA(DBM.getDataBaseManager());
                            anularjpa.setDeleteData(modeloOperacion.getOperacion(), modeloOperacion.getOperacion().getFecha());
                            if (anularjpa.deleteData())
                            {
                                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                                identidad, OperacionesAlmacen.class, "Eliminación, " + descripcion);
                                inicializarDatos();
                            }
                        }
                    }
                }
                break;
        }
    }
    
    // This form exposes no dynamic table model and returns null.
    public DynamicTableModel getModel()
    {
        return null;
    }

    // Offers to preload the conciliation: option 2 lists one family's products, option 3 all
    // products, each added with quantity 0 for counting. Services, combos and derived products are
    // excluded, matching agregarDetalle's refusal of derived products here. Option 1 has no case,
    // so like a dismissed menu it adds nothing and yields false.
    private boolean opcionesConciliacion()
    {
        boolean result = true;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try
        {
            MenuForm menuform = new MenuForm(null, true);
            menuform.setLocationRelativeTo(null);
            LinkedHashMap opcionesMap = new LinkedHashMap();
            opcionesMap.put("Por Producto", 1);
            opcionesMap.put("Por Familia", 2);
            opcionesMap.put("Todos", 3);
            menuform.setOpciones(opcionesMap, 300);
            menuform.setVisible(true);
            int opcion = menuform.getOpcion();
            menuform.dispose();

            switch (opcion)
            {
                case 2:
                    ListTableModel modelo;
                    modelo = new ListTableModel(Familias.class, DBM.getDataBaseManager());
                    modelo.cargarDatos();
                    SearchForm form = new SearchForm(modelo);
                    form.setLocationRelativeTo(null);
                    form.setSize(300, 300);
                    form.setVisible(true);
                    if (form.getSelectObject() != null)
                    {
                        Familias familia = (Familias)form.getSelectObject();
                        Query qr;
                        // Product order follows CODIGO; every other order setting sorts by
                        // description.
                        if (Sistema.getInstance().getOrdenDetalle() == TipoOrdenDet.CODIGO)
                            qr = em.createQuery("SELECT p FROM Productos p WHERE p.idfamilia = :familia AND TYPE(p) != :type1 AND TYPE(p) != :type2 AND TYPE(p) != :type3 ORDER BY p.codigo", Productos.class);
                        else
                            qr = em.createQuery("SELECT p FROM Productos p WHERE p.idfamilia = :familia AND TYPE(p) != :type1 AND TYPE(p) != :type2 AND TYPE(p) != :type3 ORDER BY p.descripcion", Productos.class);
                        qr.setParameter("familia", familia);
                        qr.setParameter("type1", Servicios.class);
                        qr.setParameter("type2", Combos.class);
                        qr.setParameter("type3", Derivados.class);
                        List<Productos> productoslist = qr.getResultList();
                        for (Productos producto : productoslist) {
                            agregarDetalle(producto, 0.);
                        }
                    }
                    form.dispose();
                    break;
                case 3:
                    Query qr;
                    if (Sistema.getInstance().getOrdenDetalle() == TipoOrdenDet.CODIGO)
                        qr = em.createQuery("SELECT p FROM Productos p WHERE TYPE(p) != :type1 AND TYPE(p) != :type2 AND TYPE(p) != :type3 ORDER BY p.codigo", Productos.class);
                    else
                        qr = em.createQuery("SELECT p FROM Productos p WHERE TYPE(p) != :type1 AND TYPE(p) != :type2 AND TYPE(p) != :type3 ORDER BY p.descripcion", Productos.class);
                    qr.setParameter("type1", Servicios.class);
                    qr.setParameter("type2", Combos.class);
                    qr.setParameter("type3", Derivados.class);
                    List<Productos> productoslist = qr.getResultList();
                    for (Productos producto : productoslist) {
                        agregarDetalle(producto, 0.);
                    }
                    break;
                default:
                    result = false;
                    break;
            }
        }
        catch (Exception ex)
        { Logger.getLogger(OperacionesForm.class.getName()).log(Level.SEVERE, null, ex); }
        finally
        { em.close(); }
        
        return result;
    }

    // Post-save menu. Dismissing it (0) returns false, so guardar keeps the saved data on screen;
    // Imprimir returns whatever the print menu returns; Nueva operación returns true and lets
    // guardar reset.
    private boolean opcionesOperacion()
    {
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Nueva operación", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        menuform.dispose();

        if (opcion == 0)
            return false;
        else if (opcion == 1)
            return opcionesImprimir();

        return true;
    }

    // Picks a layout and prints. Option 1 is the document's own layout, and each docList entry
    // advances the option counter whether or not it matches, so option n maps back to docList
    // entry n - 2. For example, with docList [a, b_c] and only b_c matching, the menu offers 1 and
    // 3, and choosing 3 prints entry 1. Matching names need an underscore for the label; a
    // dismissed menu returns false without printing.
    private boolean opcionesImprimir()
    {
        PrinterDoco printerdoco = null;

        if (docList != null)
        {
            MenuForm menuform = new MenuForm(null, true);
            menuform.setLocationRelativeTo(null);
            LinkedHashMap opcionesMap = new LinkedHashMap();
            opcionesMap.put("Imprimir " + modeloOperacion.getDocumento(), 1);

            int index = 2;
            for (String doc : docList) {
                if (doc.toLowerCase().contains(modeloOperacion.getDocumento().getFileName().toLowerCase()))
                {
                    String[] docname = doc.split("_");
                    opcionesMap.put("Imprimir " + docname[1], index);
                }
                index++;
            }
            menuform.setOpciones(opcionesMap, 300);
            menuform.setVisible(true);
            int opcion = menuform.getOpcion();
            menuform.dispose();

            if (opcion < 1)
                return false;
            else if (opcion > 1)
            {
                index = opcion - 2;
                printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(),
                   docList.get(index));
            }
        }

        // Without a docList, or when option 1 was chosen, the document's own layout is used.
        if (printerdoco == null)
            printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(),
                modeloOperacion.getDocumento().getFileName());

        imprimirOperacion(printerdoco, false);
        
        return true;
    }
    
    // Chooses how to load. Only entries with a remote host get the menu to search or import; every
    // other case goes straight to a search chosen by document type. Returns false only when the
    // menu was dismissed.
    private boolean opcionesCargar ()
    {
        int opcion = 1;
        
        if (tipo == TipoOperacion.ENTRADA && Sistema.getInstance().getRemoteHost() != null)
        {
            MenuForm menuform = new MenuForm(null, true);
            menuform.setLocationRelativeTo(null);
            LinkedHashMap opcionesMap = new LinkedHashMap();
            opcionesMap.put("Buscar Operación", 1);
            opcionesMap.put("Importar Operación", 2);
            menuform.setOpciones(opcionesMap, 300);
            menuform.setVisible(true);
            opcion = menuform.getOpcion();
            menuform.dispose();
        }
        
        if (opcion == 1)
        {
            if (modeloOperacion.getDocumento() != null &&
                    modeloOperacion.getDocumento().getTipo() == TipoDocumento.COTIZACION)
                cargarPedido();
            else if (modeloOperacion.getDocumento() != null &&
                    modeloOperacion.getDocumento().getTipo() == TipoDocumento.CONTEO_INVENTARIO)
                cargarConteo();
            else
                cargarOperacion();
        }
        else if (opcion == 2)
            importarOperacion();

        return opcion != 0;
    }

    // Imports an exit through the web service as this entry, only for ENTRADA with a web service
    // configured and an editable screen. Warehouse, document and number must already be filled,
    // otherwise nothing happens and no message appears; the exit is fetched by document
    // description and number.
    private void importarOperacion()
    {
        if (Sistema.getInstance().getWebService() != null && tipo == TipoOperacion.ENTRADA)
        {
            if (!modeloOperacion.isReadOnly())
            {
                WebServiceData webservice = new WebServiceData();
                Long numero = modeloOperacion.getOperacion().getNumero();

                if (modeloOperacion.getOperacion().getAlmacen() != null &&
                    modeloOperacion.getDocumento() != null &&    
                    numero != null)
                {
                    PedidosWS pedido = webservice.getEgreso(modeloOperacion.getDocumento().getDescripcion(), numero);
                    if (pedido != null)
                      cargarEnvio(pedido);
                    else
                      JOptionPane.showMessageDialog(this, "No se encontró " + modeloOperacion.getDocumento().getDescripcion() + " No. " + numero, "Importar Datos", JOptionPane.WARNING_MESSAGE);
                }
            }
            else
              JOptionPane.showMessageDialog(this, "La Operación ya se cargó.", "Importar Datos", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // Prints the saved screen. Anything without an operation id and without a saved quotation is
    // refused. Only layouts of type SISTEMA are printed here; any other type, or no layout, gives
    // a warning.
    private void imprimirOperacion(PrinterDoco pdoco, boolean mdoco)
    {
        if (modeloOperacion.getOperacion().getIdoperacion() == null &&
            (modeloOperacion.getPedido() == null || modeloOperacion.getPedido().getIdcotizacion() == null))
        {
            JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Imprimir Operación", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());

            PrinterDoco printerdoco = pdoco;
            if (pdoco == null)
                printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(),
                    modeloOperacion.getDocumento().getFileName());
            if (printerdoco != null && printerdoco.getTipo() == TipoImpresion.SISTEMA)
            {
                Double total;

                // The total is the price sum when prices are shown in entries and exits, otherwise
                // the cost sum, and it is also spelled out in words.
                if (Sistema.getInstance().isPrecioInEg())
                    total = modeloDetalle.getTotalPrecio();
                else
                    total = modeloDetalle.getTotalCosto();

                // The amount in words uses a default currency word, replaced by the operation's
                // currency description when the operation has a currency.
                String enletras = NsrTools.getLetterOfNumber(total, "quetzales");
                if (modeloOperacion.getOperacion().getMoneda() != null)
                    enletras = enletras.replace("quetzales", modeloOperacion.getOperacion().getMoneda().getDescripcion());

                Usuarios usuario = SBSesion.getInstance().getUsuario();
                Map<String, Object> parametros = new HashMap<String, Object>();
                parametros.put("ALMACEN", modeloOperacion.getOperacion().getAlmacen().getDescripcion());

                if (modeloOperacion.getOperacion().getIdoperacion() != null)
                {
                    // Transfers add the destination warehouse name.
                    if (modeloOperacion.getOperacion() instanceof Traspasos)
                        parametros.put("ALMACEN_DESTINO", ((Traspasos)modeloOperacion.getOperacion()).getAlmacenDestino().getDescripcion());
                }
                parametros.put("TIPO", modeloOperacion.getOperacion().getTipo().toString());

                // For quotations, date, number, total, discount, observations, state and seller
                // come from the quotation; otherwise they come from the operation, with the
                // computed total.
                if (modeloOperacion.getDocumento().getTipo() == TipoDocumento.COTIZACION)
                {
                    parametros.put("FECHA", modeloOperacion.getPedido().getFecha());
                    parametros.put("NUMERO", modeloOperacion.getPedido().getNumero());
                    parametros.put("TOTAL", modeloOperacion.getPedido().getMonto());
                    parametros.put("DESCUENTO", modeloOperacion.getPedido().getDescuento());
                    parametros.put("OBSERVACIONES", modeloOperacion.getPedido().getObservaciones());
                    parametros.put("ESTADO", modeloOperacion.getPedido().getEstado().toString());
                    if (modeloOperacion.getPedido().getVendedor() != null)
                        parametros.put("VENDEDOR", modeloOperacion.getPedido().getVendedor().getNombre());
                }
                else
                {
                    parametros.put("FECHA", modeloOperacion.getOperacion().getFecha());
                    parametros.put("NUMERO", modeloOperacion.getOperacion().getNumero());
                    parametros.put("TOTAL", total);
                    parametros.put("OBSERVACIONES", modeloOperacion.getOperacion().getObservaciones());
                    parametros.put("ESTADO", modeloOperacion.getOperacion().getEstado().toString());
                }
                parametros.put("DOCUMENTO", modeloOperacion.getDocumento().toString());
                parametros.put("USUARIO_OPERACION", modeloOperacion.getUsuarioOperacion());
                parametros.put("HORA_OPERACION", modeloOperacion.getHoraOperacion());
                if (usuario != null)
                    parametros.put("USUARIO", usuario.getNombre());
                parametros.put("TOTAL_EN_LETRAS", enletras);

                OperacionesDS operacionds = null;
                ConciliacionesDS conciliacionds = null;
                // The data source follows the document and type: quotation, conciliation or
                // operation lines.
                if (modeloOperacion.getDocumento().getTipo() == TipoDocumento.COTIZACION)
                {
                    CotizacionDS pedidods = new CotizacionDS(modeloOperacion.getPedido());
                    docoprint.toPrint(printerdoco, pedidods, parametros);
                }
                else
                {
                    if (tipo == TipoOperacion.CONCILIACION)
                    {
                        conciliacionds = new ConciliacionesDS(modeloOperacion.getOperacion());
                        docoprint.toPrint(printerdoco, conciliacionds, parametros);
                    }
                    else
                    {
                        operacionds = new OperacionesDS(modeloOperacion.getOperacion());
                        docoprint.toPrint(printerdoco, operacionds, parametros);
                    }
                }
                
                // With mdoco, every extra layout matching the document is printed as well, each
                // with a fresh data source whose kind follows the source printed above.
                if (docList != null && mdoco)
                {
                    for (String doc : docList) {
                        if (doc.toLowerCase().contains(modeloOperacion.getDocumento().getFileName().toLowerCase()))
                        {
                            if (conciliacionds != null)
                            {
                                conciliacionds = new ConciliacionesDS(modeloOperacion.getOperacion());
                                docoprint.toPrint(doc, conciliacionds, parametros);
                            }
                            else if (operacionds != null)
                            {
                                operacionds = new OperacionesDS(modeloOperacion.getOperacion());
                                docoprint.toPrint(doc, operacionds, parametros);
                            }
                            else
                            {
                                CotizacionDS pedidods = new CotizacionDS(modeloOperacion.getPedido());
                                docoprint.toPrint(doc, pedidods, parametros);
                            }
                        }
                    }
                }
            }
            else
            {
                JOptionPane.showMessageDialog(this, "No se ha definido un documento de impresión.", "Aviso", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    // Copies a saved operation into a new unsaved one: same warehouse, observations, type and
    // document, today's date, and each line's product, cost, price, discount, root id, seller and
    // quantity, but no line order or key.
    private void nuevaOperacion(OperacionesAlmacen operacion)
    {
        // The line list is taken before inicializarDatos resets the detail model.
        List<DetalleOperacion> detallelist = modeloDetalle.getDetalleList();

        inicializarDatos();
        modeloOperacion.getOperacion().setAlmacen(operacion.getAlmacen());
        modeloOperacion.getOperacion().setObservaciones(operacion.getObservaciones());
        modeloOperacion.getOperacion().setTipo(operacion.getTipo());
        modeloOperacion.setDocumento(operacion.getDocumento());
        modeloOperacion.setFecha(SistemaSTM.getInstance().getDate());
        for (DetalleOperacion detalle : detallelist)
        {
            DetalleOperacion newdetalle = new DetalleOperacion();
            newdetalle.setCosto(detalle.getCosto());
            newdetalle.setDerivado(detalle.getDerivado());
            newdetalle.setDescuento(detalle.getDescuento(), Sistema.getInstance().getDecimalesPre());
            newdetalle.setIdRaiz(detalle.getIdRaiz());
            newdetalle.setObservaciones(detalle.getObservaciones());
            newdetalle.setPrecio(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
            newdetalle.setProducto(detalle.getProducto());
            // Quantities go through setEntradaT or setSalidaT, chosen by the copied operation's
            // own type.
            if (operacion.getTipo() == TipoOperacion.ENTRADA)
                newdetalle.setEntradaT(detalle.getEntrada());
            else
                newdetalle.setSalidaT(detalle.getSalida());
            newdetalle.setVendedor(detalle.getVendedor());

            modeloDetalle.addRow(newdetalle);
        }
        modeloOperacion.setReadOnly(false);
        modeloDetalle.setReadOnly(false);
    }

    // Wires the listeners that drive data entry: header updates are dispatched by the id of the
    // changed cell, detail changes refresh the footer total, column resizes are mirrored to the
    // footer, and clicks give focus.
    private void initListeners()
    {
        tabOperacion.getModel().addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                if (e.getType() == TableModelEvent.UPDATE)
                {
                    // Each header update is routed by the field id of the changed cell, e.g. a
                    // barcode entry reports codbar and a typed quantity reports cantidad.
                    String dato = modeloOperacion.getIdDato(e.getFirstRow(), e.getColumn());
                    if (dato.equalsIgnoreCase("documento"))
                    {
                        // Choosing a document sets the detail's maximum line count to that
                        // document's limit.
                        if (modeloOperacion.getDocumento() != null)
                            modeloDetalle.setMaxRows(modeloOperacion.getDocumento().getMaxLines());
                    }
                    else if (dato.equalsIgnoreCase("producto") || dato.equalsIgnoreCase("codigo"))
                    {
                        if (!modeloOperacion.isReadOnly())
                        {
                            //Búsqueda por descripción del producto
                            if (modeloOperacion.getProductoDescrip() != null)
                            {
                                // Typed description text opens the quick search, limited to the
                                // current product's classification when collections are on and a
                                // product is already set; picks are added with their temporary
                                // quantity, then the entry row is cleared.
                                BusquedaRapidaForm busqueda;
                                if (modeloOperacion.getProducto() != null && Sistema.getInstance().isColeccion())
                                    busqueda = new BusquedaRapidaForm(null, OperacionesAlmacen.class, null, modeloOperacion.getOperacion().getAlmacen(), modeloOperacion.getProducto().getClasificacion());
                                else
                                    busqueda = new BusquedaRapidaForm(null, OperacionesAlmacen.class, null, modeloOperacion.getOperacion().getAlmacen());

                                busqueda.setLocationRelativeTo(null);
                                busqueda.cargarDatos(modeloOperacion.getProductoDescrip());
                                busqueda.setVisible(true);
                                if (busqueda.isDone())
                                {
                                    List<Productos> productoslist = busqueda.getProductosList();
                                    for (Productos producto : productoslist) {
                                        agregarDetalle(producto, producto.getValorTemp());
                                        producto.setValorTemp(0.);
                                    }
                                }
                                busqueda.dispose();
                                modeloOperacion.clearProducto();

                                tabOperacion.requestFocus();
                            }
                            else if (modeloOperacion.getProducto() != null)
                            {
                                // A product found by code gets quantity 1 and the cursor moves to
                                // the quantity cell in column 4, where confirming reaches the
                                // cantidad branch.
                                modeloOperacion.setCantidad(1.0);
                                tabOperacion.changeSelection(2, 4, false, false);
                            }
                            else
                                tabOperacion.requestFocus();
                        }
                    }
                    else if (dato.equalsIgnoreCase("codbar"))
                    {
                        // A barcode adds the product at once with quantity 1 unless a quantity was
                        // entered; scanning the same item twice with grouping on gives one line of
                        // 2.
                        if (modeloOperacion.getProducto() != null)
                        {
                            double cantidad = 1;
                            if (modeloOperacion.getCantidad() != null)
                                cantidad = modeloOperacion.getCantidad();
    
                            agregarDetalle(modeloOperacion.getProducto(), cantidad);
                            modeloOperacion.clearProducto();
                        }
                        else
                            tabOperacion.requestFocus();
                    }
                    else if (dato.equalsIgnoreCase("cantidad"))
                    {
                        // A confirmed quantity adds the pending product and returns the cursor to
                        // the code cell.
                        if (modeloOperacion.getProducto() != null)
                        {
                            agregarDetalle(modeloOperacion.getProducto(), modeloOperacion.getCantidad());
                            tabOperacion.changeSelection(2, 1, false, false);
                            modeloOperacion.clearProducto();
                        }
                        else
                            tabOperacion.changeSelection(2, 1, false, false);
                    }
                    else if (dato.equalsIgnoreCase("numerodoc")) //Para buscar la operación cuando se ingreso el documento
                    {
                        // When the header flags a document number entry, the matching record is
                        // looked up and loaded.
                        if (modeloOperacion.isNumDoc())
                            buscarOperacion();
                    }
                }
            }
        });
        tabOperacion.addKeyListener(new KeyListener()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
            }
            
            @Override
            public void keyPressed(KeyEvent e)
            {
                // F2 on the entry row switches the header's search type.
                if (tabOperacion.getSelectedRow() == 2 && e.getKeyCode() == KeyEvent.VK_F2)
                    modeloOperacion.cambiarTipoBusqueda();
            }
            
            @Override
            public void keyReleased(KeyEvent e)
            {
                // Down released on the entry row moves into the first detail cell, if there are
                // lines.
                if (tabOperacion.getSelectedRow() == 2 && tabDetOperacion.getRowCount() > 0 &&
                    e.getKeyCode() == KeyEvent.VK_DOWN)
                {
                    tabDetOperacion.changeSelection(0, 0, false, false);
                    tabDetOperacion.requestFocusInWindow();
                }
            }
        });
        // Any detail change rewrites the footer total: the price total when prices are shown in
        // entries and exits, otherwise the cost total.
        tabDetOperacion.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                double total;
                if (Sistema.getInstance().isPrecioInEg())
                    total = modeloDetalle.getTotalPrecio();
                else
                    total = modeloDetalle.getTotalCosto();
                modeloFooter.setValueAt(total, 0, modeloFooter.getColumnCount() - 1);
            }
        });
        // Width changes in the detail header are copied to the footer column at the same position,
        // setting both min and max width so the footer cannot drift, after which the footer is
        // laid out and repainted.
        tabDetOperacion.getColumnModel().addColumnModelListener(new TableColumnModelListener()
        {
            @Override
            public void columnAdded(TableColumnModelEvent e)
            {
            }
            
            @Override
            public void columnRemoved(TableColumnModelEvent e)
            {
            }
            
            @Override
            public void columnMoved(TableColumnModelEvent e)
            {
            }
            
            @Override
            public void columnMarginChanged(ChangeEvent e)
            {
                TableColumnModel tableColumnModel = tabDetOperacion.getColumnModel();
                TableColumnModel footerColumnModel = tabFooter.getColumnModel();
                for (int i = 0; i < tableColumnModel.getColumnCount(); i++)
                {
                    int w = tableColumnModel.getColumn(i).getWidth();
                    footerColumnModel.getColumn(i).setMinWidth(w);
                    footerColumnModel.getColumn(i).setMaxWidth(w);
                }
                tabFooter.doLayout();
                tabFooter.repaint();
                repaint();
            }
            
            @Override
            public void columnSelectionChanged(ListSelectionEvent e)
            {
            }
        });
        // Clicking anywhere on the form asks focus for the clicked component.
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                Component componente = e.getComponent();
                componente.requestFocus();
            }
        });
    }

    // Flags the detail layout as changed when a column's preferredWidth changes; other property
    // changes are ignored.
    class ColumnListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            if (e.getPropertyName().equals("preferredWidth"))
                saveConfig = true;
        }
    }

    // Finds a record by the document number typed in the header and loads it without a dialog,
    // taking only the first match. The numDoc flag is cleared first, so the listener's numerodoc
    // branch only reaches here again after the header model sets it anew.
    private void buscarOperacion()
    {
        modeloOperacion.setNumDoc(false);
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try
        {
            if (modeloOperacion.getDocumento() != null &&
                    modeloOperacion.getDocumento().getTipo() == TipoDocumento.COTIZACION)
            {
                Query qr = em.createQuery("SELECT c FROM Cotizaciones c WHERE c.numero = :numero AND c.iddocumento = :documento",
                        Cotizaciones.class);
                qr.setParameter("numero", modeloOperacion.getOperacion().getNumero());
                qr.setParameter("documento", modeloOperacion.getDocumento());
                qr.setMaxResults(1);

                List<Cotizaciones> resultlist = qr.getResultList();
                if (!resultlist.isEmpty())
                    cargarPedido(resultlist.get(0));
            }
            else
            {
                Query qr;
                // Transfers are matched by entity type and always as exits, whatever this window's
                // type; other classes match this window's type.
                if (dClass.equals(Traspasos.class))
                {
                    qr = em.createQuery("SELECT o FROM OperacionesAlmacen o WHERE TYPE(o) = :type AND o.tipo = :tipo AND o.numero = :numero AND o.iddocumento = :documento",
                            OperacionesAlmacen.class);
                    qr.setParameter("tipo", (int)TipoOperacion.SALIDA.getValue());
                    qr.setParameter("type", Traspasos.class);
                }
                else
                {
                    qr = em.createQuery("SELECT o FROM OperacionesAlmacen o WHERE o.numero = :numero AND o.iddocumento = :documento AND o.tipo = :tipo",
                            OperacionesAlmacen.class);
                    qr.setParameter("tipo", (int)tipo.getValue());
                }
                qr.setParameter("numero", modeloOperacion.getOperacion().getNumero());
                qr.setParameter("documento", modeloOperacion.getDocumento());
                qr.setMaxResults(1);

                List<OperacionesAlmacen> resultlist = qr.getResultList();
                // When nothing is found and the document has a correlativo above 0, the document
                // is set on the header again.
                if (!resultlist.isEmpty())
                    cargarOperacion(resultlist.get(0));
                else if (modeloOperacion.getDocumento() != null &&
                        modeloOperacion.getDocumento().getCorrelativo() > 0)
                    modeloOperacion.setDocumento(modeloOperacion.getDocumento());
            }
        }
        catch (Exception ex)
        { Logger.getLogger(OperacionesForm.class.getName()).log(Level.SEVERE, null, ex); }
        finally
        { em.close(); }
    }

    // In POR_LISTADO serial mode, for a new non-conciliation operation, builds one empty serial
    // entry per unit of each serialized article and requires the serial form to be finished; false
    // stops guardar. Quantities are truncated, e.g. 2.5 units give 2 entries.
    private boolean numerosSerie()
    {
        boolean result = true;
        
        if (Sistema.getInstance().getSeries() == TipoSerie.POR_LISTADO &&
                tipo != TipoOperacion.CONCILIACION && modeloOperacion.getOperacion().getIdoperacion() == null)
         {
            // The list is replaced on each attempt, so a retry after a cancelled form starts
            // fresh.
            seriesList = new ArrayList<Series>();

            List<DetalleOperacion> detallelist = modeloDetalle.getDetalleList();
            for (DetalleOperacion detalle : detallelist) {
                if (detalle.getProducto() instanceof Articulos &&
                        ((Articulos)detalle.getProducto()).isSerie() )
                {
                    for (int cont = 0; cont < detalle.getCantidad().intValue(); cont++)
                    {
                        Series serie = new Series();
                        serie.setProducto(detalle.getProducto());
                        seriesList.add(serie);
                    }
                }
            }

            // With no serialized articles the list stays empty and the save goes on.
            if (!seriesList.isEmpty())
            {
                result = false;

                SeriesForm seriesform = new SeriesForm(null, dClass, tipo);
                seriesform.cargarDatos(seriesList);
                seriesform.setLocationRelativeTo(null);
                seriesform.setVisible(true);
                if (seriesform.isDone())
                    result = true;
                seriesform.dispose();
            }
        }
        
        return result;
    }

    // Quick search in the sales context, seeded with the header description; picks are added with
    // their temporary quantity, then the entry row is cleared and focus returns to the header.
    private void busquedaRapida()
    {
        BusquedaRapidaForm busqueda = new BusquedaRapidaForm(null, Ventas.class, null, modeloOperacion.getOperacion().getAlmacen());
        busqueda.setLocationRelativeTo(null);
        busqueda.cargarDatos(modeloOperacion.getProductoDescrip());
        busqueda.setVisible(true);
        if (busqueda.isDone())
        {
            List<Productos> productoslist = busqueda.getProductosList();
            for (Productos producto : productoslist) {
                agregarDetalle(producto, producto.getValorTemp());
                producto.setValorTemp(0.);
            }
        }
        busqueda.dispose();
        modeloOperacion.clearProducto();
        tabOperacion.requestFocus();
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jspDatosOperacion;
    private JLabel lblMensaje;
    private JTable tabDetOperacion;
    private JTable tabFooter;
    private JTextArea txaObservaciones;
    // End of variables declaration//GEN-END:variables
}
