/*
 * Drives a desktop form that records customer credit operations: returns against a sale, discounts
 * on a sale, cash refunds, and standalone internal credit notes. Three span or table models hold
 * its state: a header model for type, document, number, sale, client and cash box; a detail model
 * of product lines; and a footer model for totals, balance, state and observations. The chosen
 * return type decides which fields can be edited, what `guardar` persists and what `eliminar`
 * deletes or annuls. Loading or saving an operation puts all three models into read-only mode
 * together, and `inicializarDatos` returns them to a blank, editable form.
 */
package brimevel.frm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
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
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import nescer.print.bns.DocoPrint;
import nescer.system.frm.MenuForm;
import nescer.system.utl.ImageViewer;
import nescer.system.utl.NsrTools;
import nescer.table.frm.InternalForm;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SpanCellEditor;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.DatosClientes;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.dsm.OperacionesDS;
import brimevel.ent.Devoluciones;
import brimevel.ent.DocumentosPago;
import brimevel.ent.MovCaja;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoDevolucion;
import brimevel.enu.TipoEstadoDoc;
import brimevel.fel.ToolsFEL;
import brimevel.fel.WebServiceDF;
import brimevel.fel.WebServiceG4;
import brimevel.fel.WebServiceIF;
import brimevel.fel.WebServiceMP;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Series;
import brimevel.prd.ent.Servicios;
import brimevel.prd.enu.TipoSerie;
import brimevel.prd.enu.TipoUnidades;
import brimevel.spm.DatosDevolucionesSpanModel;
import brimevel.spm.DevolucionesSpanModel;
import brimevel.spm.NotasCliSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.stm.fel.UrlsFEL;
import brimevel.tbm.DetalleOperacionDnTableModel;
import brimevel.tbm.SearchDevolucionesTableModel;
import brimevel.tbm.SearchNotasCliTableModel;
import brimevel.utl.Tools;

/**
 * Internal frame that coordinates the header table (`tabVenta`), the detail table (`tabDetVenta`)
 * and the footer table (`tabDatosVarios`), plus a red message label used for annulled operations.
 */
public class NotasCreditoCForm extends InternalForm {

    private final DetalleOperacionDnTableModel modeloDetalle;
    private final SpanTable tabVenta;
    private final SpanTable tabDatosVarios;
    private final DevolucionesSpanModel modeloOperacion;
    private final DatosDevolucionesSpanModel modeloDatosVarios;
    /**
     * Rebuilt by `numerosSerie` on every save and handed to `OperacionesJPA`, so it describes only
     * the serial units of the operation being saved.
     */
    private List<Series> seriesList;
    /**
     * Set by `ColumnListener` when the user resizes a detail column. It is checked on close so
     * that column widths are written back only after a real change.
     */
    private boolean saveConfig;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jspDatosVarios;
    private javax.swing.JScrollPane jspDatosVenta;
    private javax.swing.JLabel lblMensaje;
    private javax.swing.JTable tabDetVenta;
    // End of variables declaration//GEN-END:variables

    public NotasCreditoCForm() {
        initComponents();
        lblMensaje.setText("");
        modeloOperacion = new DevolucionesSpanModel();
        tabVenta = new SpanTable(modeloOperacion);
        // In the header table Enter runs the action named "selectColumnCell". The footer table
        // binds Enter to "selectNextColumnCell", so the two tables move differently on Enter.
        tabVenta.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosVenta.setViewportView(tabVenta);
        tabVenta.setDefaultRenderer(Object.class, new SpanCellRenderer());
        // The header model supplies its own cell editor rather than the plain `SpanCellEditor`
        // used by the footer table, so header cells can be edited per row.
        tabVenta.setDefaultEditor(Object.class, modeloOperacion.getCellEditor());
        tabVenta.setBorder(BorderFactory.createEmptyBorder());
        tabVenta.getRootPane().setBorder(BorderFactory.createEmptyBorder());

        modeloDatosVarios = new DatosDevolucionesSpanModel();
        tabDatosVarios = new SpanTable(modeloDatosVarios);
        tabDatosVarios.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
        jspDatosVarios.setViewportView(tabDatosVarios);
        tabDatosVarios.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabDatosVarios.setDefaultEditor(Object.class, new SpanCellEditor());

        modeloDetalle = new DetalleOperacionDnTableModel();
        Border border = new LineBorder(Color.LIGHT_GRAY);
        FormatCellRenderer render = new FormatCellRenderer(border, null, 14);
        // Looks up the quantity column by its header name so the renderer and the editor align the
        // same column even if the column order in the model changes.
        int colc = modeloDetalle.findColumn("Cantidad");
        render.setColAlignment(colc, 0);
        FormatCellEditor editor = new FormatCellEditor();
        editor.setColAlignment(colc, 0);
        tabDetVenta.setModel(modeloDetalle);
        tabDetVenta.setDefaultEditor(String.class, editor);
        tabDetVenta.setDefaultEditor(Double.class, editor);
        tabDetVenta.setDefaultEditor(Integer.class, editor);
        tabDetVenta.setDefaultRenderer(String.class, render);
        tabDetVenta.setDefaultRenderer(Double.class, render);
        tabDetVenta.setDefaultRenderer(Integer.class, render);

        // Runs before the listeners are attached, so clearing the models at startup does not
        // trigger sale loading or total recalculation.
        inicializarDatos();
        initListeners();

        // Cleared before the saved layout is loaded. `ColumnListener` is attached only after
        // `loadColsSet`, so applying the stored widths does not count as a user change.
        saveConfig = false;
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabDetVenta, "DetDev");
        for (int i = 0; i < tabDetVenta.getColumnCount(); i++) {
            TableColumn col = tabDetVenta.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        // The header table layout is loaded under the model's own name but never saved here. Only
        // the detail layout ("DetDev") is written back when the frame closes.
        TabSettings.loadColsSet(tabVenta, modeloOperacion.getModelName());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jspDatosVenta = new javax.swing.JScrollPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        tabDetVenta = new javax.swing.JTable();
        jspDatosVarios = new javax.swing.JScrollPane();
        lblMensaje = new javax.swing.JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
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

        jspDatosVenta.setMaximumSize(new java.awt.Dimension(32767, 130));
        jspDatosVenta.setMinimumSize(new java.awt.Dimension(23, 130));
        jspDatosVenta.setPreferredSize(new java.awt.Dimension(2, 130));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosVenta, gridBagConstraints);

        tabDetVenta.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Detalle"
            }
        ));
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
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        jspDatosVarios.setMaximumSize(new java.awt.Dimension(32767, 70));
        jspDatosVarios.setMinimumSize(new java.awt.Dimension(23, 70));
        jspDatosVarios.setPreferredSize(new java.awt.Dimension(2, 70));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 30, 20, 30);
        getContentPane().add(jspDatosVarios, gridBagConstraints);

        lblMensaje.setBackground(new java.awt.Color(255, 0, 0));
        lblMensaje.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblMensaje.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblMensaje.setText("Mensaje");
        lblMensaje.setToolTipText("");
        lblMensaje.setOpaque(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 30, 0, 30);
        getContentPane().add(lblMensaje, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Saves the detail column layout on close only if a width changed since the form opened.
     */
    private void formInternalFrameClosed(javax.swing.event.InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosed
        if (saveConfig) {
            TabSettings.saveColsSet(tabDetVenta, "DetDev");
        }
    }//GEN-LAST:event_formInternalFrameClosed

    /**
     * Keyboard shortcuts on the detail table: Delete removes a line, Up on the first row returns
     * to the header, F7 edits line observations, F2 shows product detail text and F12 opens a
     * product image.
     */
    private void tabDetVentaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tabDetVentaKeyPressed
        int selrow = tabDetVenta.getSelectedRow();
        // The row is converted to a model index because the detail table may be sorted. `selrow`
        // keeps the view index so the selection can be restored after a deletion.
        int row = tabDetVenta.convertRowIndexToModel(tabDetVenta.getSelectedRow());
        int col = tabDetVenta.convertColumnIndexToModel(tabDetVenta.getSelectedColumn());
        // When the system is configured with no units, every column after the first is shifted by
        // one, so selected column 2 becomes 3 and the checks against 3 below still apply.
        if (Sistema.getInstance().getTipoUnidades() == TipoUnidades.NINGUNA && col > 0) {
            col++;
        }

        // Deletion works only while the detail is editable and the adjusted column is 3.
        if (!modeloDetalle.isReadOnly() && col == 3 && evt.getKeyCode() == KeyEvent.VK_DELETE) {
            modeloDetalle.removeRow(row);
            // After the removal the same view row is reselected only if it still exists. For
            // example, deleting view row 3 of 4 leaves 3 rows (0 to 2), so no row is reselected.
            if (selrow < tabDetVenta.getRowCount()) { // Debido a los cambios de filas
                tabDetVenta.setRowSelectionInterval(selrow, selrow);
            }
        } else if (evt.getKeyCode() == KeyEvent.VK_UP && tabDetVenta.getSelectedRow() == 0) {
            // Moves focus to row 3, column 1 of the header. That is the row whose Down key in
            // `initListeners` jumps back into the detail, so the two tables link in both
            // directions.
            tabVenta.changeSelection(3, 1, false, false);
            tabVenta.requestFocusInWindow();
        } else if (evt.getKeyCode() == KeyEvent.VK_F7 && row >= 0) { //Observaciones
            String observaciones = modeloDetalle.getRow(row).getObservaciones();
            // The dialog opens even in read-only mode so notes can be viewed. A returned null
            // means the user cancelled, and any text typed is kept only while the detail is
            // editable.
            observaciones = JOptionPane.showInputDialog(this, "Observaciones", observaciones);
            if (!modeloDetalle.isReadOnly() && observaciones != null) {
                modeloDetalle.getRow(row).setObservaciones(observaciones);
            }
        } else if (evt.getKeyCode() == KeyEvent.VK_F2 && col == 3) { //Detalle
            // Uses the raw detail list with the model row index. A product with no detail text
            // shows "Detalle: " followed by an empty string.
            DetalleOperacion detalle = modeloDetalle.getDetalleList().get(row);
            String mensaje = "";
            if (detalle.getProducto().getDetalle() != null) {
                mensaje = detalle.getProducto().getDetalle();
            }
            JOptionPane.showMessageDialog(this, "Detalle: " + mensaje, "Detalle", JOptionPane.INFORMATION_MESSAGE, null);
        } else if (evt.getKeyCode() == KeyEvent.VK_F12 && col == 3) { //Imagen
            try {
                // Only article products have images. For any other product type, F12 does nothing.
                if (modeloDetalle.getRow(row).getProducto() instanceof Articulos) {
                    Articulos articulo = (Articulos) modeloDetalle.getRow(row).getProducto();
                    int alto = 800, ancho = 1024;
                    ImageViewer viewer;
                    // When a product image folder is configured, the file `<folder>/<codigo>.jpg`
                    // is shown at 1024x800. Otherwise the image bytes stored on the article are
                    // shown at 300x300, or a message appears if there are none.
                    if (Sistema.getInstance().getPathImgPro() != null && !Sistema.getInstance().getPathImgPro().trim().isEmpty()) {
                        String archivo = Sistema.getInstance().getPathImgPro() + "/" + articulo.getCodigo() + ".jpg";
                        viewer = new nescer.system.utl.ImageViewer(archivo);
                    } else if (articulo.getImagen() == null) {
                        JOptionPane.showMessageDialog(this, "No hay imagen para mostrar", "Imagen", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    } else {
                        viewer = new nescer.system.utl.ImageViewer(new ImageIcon(articulo.getImagen()));
                        alto = 300;
                        ancho = 300;
                    }
                    JDialog jdiFondo = new JDialog();
                    jdiFondo.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    jdiFondo.setSize(ancho, alto);
                    jdiFondo.setPreferredSize(new Dimension(ancho, alto));
                    jdiFondo.add(viewer);
                    jdiFondo.pack();
                    jdiFondo.setLocationRelativeTo(null);
                    jdiFondo.setIconImage(new ImageIcon(getClass().getResource("/img/StarBusiness.png")).getImage());
                    // The dialog is modal, so `setVisible` blocks the key handler until the viewer
                    // is closed with the close button or Escape.
                    jdiFondo.setModal(true);
                    jdiFondo.getRootPane().registerKeyboardAction((ActionEvent e) -> {
                        jdiFondo.dispose();
                    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_IN_FOCUSED_WINDOW);
                    jdiFondo.setVisible(true);
                }
            } catch (Exception e) {
            }
        }
    }//GEN-LAST:event_tabDetVentaKeyPressed

    /**
     * Copies a line from the originating sale into the detail. Product and derived item are
     * reused, the returned quantity starts at the given `cantidad`, the sale's `salida` is carried
     * in `saldo`, and the price is rounded to the system's price decimals.
     */
    private void agregarDetalle(DetalleOperacion detalle, double cantidad) {
        if (detalle != null) {
            DetalleOperacion newdetalle = new DetalleOperacion();
            newdetalle.setProducto(detalle.getProducto());
            newdetalle.setDerivado(detalle.getDerivado());
            newdetalle.setEntrada(cantidad);
            newdetalle.setSaldo(detalle.getSalida());
            newdetalle.setPrecio(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());

            modeloDetalle.addRow(newdetalle);
            // Scrolls so the newly added last row is visible. `addRow` appends at the end, so
            // `rowCount - 1` is the new line.
            int row = tabDetVenta.getRowCount() - 1;
            Rectangle rect = tabDetVenta.getCellRect(row, 0, true);
            tabDetVenta.scrollRectToVisible(rect);
        }
    }

    /**
     * Adds a line from a catalog product found by search. A `Derivados` is stored as its base
     * article plus the derived item, and any other product is stored as is.
     */
    private void agregarDetalle(Productos producto, double cantidad) {
        if (producto != null) {
            DetalleOperacion detalle = new DetalleOperacion();
            if (producto instanceof Derivados) {
                Derivados derivado = (Derivados) producto;
                detalle.setProducto(derivado.getArticulo());
                detalle.setDerivado(derivado);
            } else {
                detalle.setProducto(producto);
            }
            detalle.setEntrada(cantidad);
            // `saldo` is set to -1 for lines added from a search, which separates them from lines
            // copied from a sale, where `saldo` is the sale's `salida`.
            detalle.setSaldo(-1d);
            // The price comes from the product's current price through `Tools.getPrecio`, not from
            // a sale, and is rounded to the system's price decimals.
            detalle.setPrecio(Tools.getPrecio(producto), Sistema.getInstance().getDecimalesPre());

            modeloDetalle.addRow(detalle);
            int row = tabDetVenta.getRowCount() - 1;
            Rectangle rect = tabDetVenta.getCellRect(row, 0, true);
            tabDetVenta.scrollRectToVisible(rect);
        }
    }

    /**
     * With no document and number, `cargarOperacion` falls through to the interactive search
     * dialogs.
     */
    private void cargarOperacion() {
        cargarOperacion(null, null);
    }

    /**
     * Finds an existing operation either directly by document and number or through a search
     * dialog. The header's return type chooses the target: `NOTA_INTERNA` looks for credit notes
     * with no sale, and every other type looks for `Devoluciones`. When a direct query matches
     * several rows, only the first is used.
     */
    private void cargarOperacion(Documentos documento, Long numero) {
        EntityManager em = null;
        try {
            NotasCreditoC notac = null;
            Devoluciones operaciondn = null;
            // A connection is opened here only for the direct lookup. The search dialogs load
            // their own data through their table models.
            if (documento != null && numero != null) {
                em = DBM.getEntityManagerFactory().createEntityManager();
                if (modeloOperacion.getTipoDn() != null && modeloOperacion.getTipoDn() == TipoDevolucion.NOTA_INTERNA) {
                    Query qr = em.createQuery("SELECT n From NotasCreditoC n WHERE n.iddocumento = :documento AND n.numero = :numero AND n.idventa IS NULL", NotasCreditoC.class);
                    qr.setParameter("documento", documento);
                    qr.setParameter("numero", numero);
                    List<NotasCreditoC> resultlist = qr.getResultList();
                    if (!resultlist.isEmpty()) {
                        notac = resultlist.get(0);
                    }
                } else {
                    Query qr = em.createQuery("SELECT d From Devoluciones d WHERE d.iddocumento = :documento AND d.numero = :numero", Devoluciones.class);
                    qr.setParameter("documento", documento);
                    qr.setParameter("numero", numero);
                    List<Devoluciones> resultlist = qr.getResultList();
                    if (!resultlist.isEmpty()) {
                        operaciondn = resultlist.get(0);
                    }
                }
            } else {
                if (modeloOperacion.getTipoDn() != null && modeloOperacion.getTipoDn() == TipoDevolucion.NOTA_INTERNA) {
                    SearchNotasCliTableModel modelo = new SearchNotasCliTableModel();
                    // The search dialogs are shown modally. `getSelectObject` is read after
                    // `setVisible` returns, and it is null when nothing was chosen, which leaves
                    // the form unchanged.
                    SearchForm busqueda = new SearchForm(modelo, 4, Sistema.getInstance().isAsterisco(), true);
                    modelo.setDocumento(modeloOperacion.getDocumento());
                    modelo.cargarDatos();
                    busqueda.setLocationRelativeTo(this);
                    busqueda.setVisible(true);
                    notac = (NotasCreditoC) busqueda.getSelectObject();
                    busqueda.dispose();
                } else {
                    SearchDevolucionesTableModel modelo = new SearchDevolucionesTableModel();
                    SearchForm busqueda = new SearchForm(modelo, 3, false, true);
                    modelo.setDocumento(modeloOperacion.getDocumento());
                    modelo.cargarDatos();
                    busqueda.setLocationRelativeTo(this);
                    busqueda.setVisible(true);
                    operaciondn = (Devoluciones) busqueda.getSelectObject();
                    busqueda.dispose();
                }
            }

            // A found return or discount operation replaces the form content: the header takes the
            // operation, the footer takes balance and state from its linked credit note plus the
            // sale amount, and the detail lines are then loaded from the database.
            if (operaciondn != null) {
                inicializarDatos();
                modeloOperacion.setOperacionDn(operaciondn);
                if (operaciondn.getNotaCliente() != null) {
                    modeloDatosVarios.setSaldo(operaciondn.getNotaCliente().getSaldo());
                    modeloDatosVarios.setEstado(operaciondn.getNotaCliente().getEstado().toString());
                }
                modeloDatosVarios.setObservaciones(operaciondn.getObservaciones());
                if (operaciondn.getVenta() != null) {
                    modeloDatosVarios.setMontoVenta(operaciondn.getVenta().getMonto());
                }
                if (operaciondn.getEstado() == TipoEstadoOpe.ANULADO) {
                    lblMensaje.setText("OPERACION ANULADA");
                }
                // The search path has no open connection yet, so one is created lazily here just
                // for the detail query.
                if (em == null) {
                    em = DBM.getEntityManagerFactory().createEntityManager();
                }
                // Lines are ordered by their stored order key so they appear in the same sequence
                // in which they were saved.
                Query qr = em.createQuery("SELECT d From DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                qr.setParameter("operacion", operaciondn);
                List<DetalleOperacion> detallelist = qr.getResultList();
                for (DetalleOperacion detalle : detallelist) {
                    modeloDetalle.addRow(detalle);
                }
                // A loaded operation is always shown read-only. Further changes go through
                // `eliminar` or certification in `guardar`.
                setReadOnly(true);
            } else if (notac != null) {
                inicializarDatos();
                modeloOperacion.getOperacionDn().setNumero(notac.getNumero());
                modeloOperacion.getOperacionDn().setDocumento(notac.getDocumento());
                modeloOperacion.setFecha(notac.getFecha());
                modeloOperacion.setCliente(notac.getCliente());
                modeloOperacion.setNotaC(notac);
                modeloDatosVarios.setTotal(notac.getMonto());
                modeloDatosVarios.setSaldo(notac.getSaldo());
                modeloDatosVarios.setEstado(notac.getEstado().toString());
                modeloDatosVarios.setObservaciones(notac.getObservaciones());
                if (notac.getEstado() == TipoEstadoDoc.ANULADO) {
                    lblMensaje.setText("NOTA ANULADA");
                }
                setReadOnly(true);
            }
        } catch (Exception ex) {
            Logger.getLogger(NotasCreditoCForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Clears the three models and the message label, then re-derives editability from the header's
     * return type. The footer total can be edited only for `NOTA_INTERNA`, and the detail price
     * only for `DESCUENTO`. The form is left editable.
     */
    private void inicializarDatos() {
        modeloDetalle.clearData();
        modeloOperacion.clearData();
        lblMensaje.setText("");
        modeloDatosVarios.clearData();
        modeloDatosVarios.setTotalEditable(modeloOperacion.getTipoDn() != null && modeloOperacion.getTipoDn() == TipoDevolucion.NOTA_INTERNA);
        modeloDetalle.setEditPrecio(modeloOperacion.getTipoDn() != null && modeloOperacion.getTipoDn() == TipoDevolucion.DESCUENTO);
        setReadOnly(false);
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
     * Has three outcomes. An editable form is validated and saved. A saved, operated operation on
     * an electronic document without authorization can be certified now. Anything else is rejected
     * as read-only.
     */
    @Override
    public void guardar() {
        if (!modeloOperacion.isReadOnly()) {
            if (!validarDatos()) {
                return;
            }
            // Observation fallback, for example: blank text on a sale-backed operation becomes the
            // type text, a space, then the sale's text. With no sale, it becomes just the type
            // text.
            String observaciones = "";
            if (modeloDatosVarios.getObservaciones() != null) {
                observaciones = modeloDatosVarios.getObservaciones().trim();
            }
            if (modeloOperacion.getVenta() != null && observaciones.isEmpty()) {
                observaciones = modeloOperacion.getTipoDn().toString() + " " + modeloOperacion.getVenta();
            }
            if (observaciones.isEmpty()) {
                observaciones = modeloOperacion.getTipoDn().toString();
            }
            modeloOperacion.getOperacion().setObservaciones(observaciones);
            // Copies the header's chosen type onto the operation before it is persisted.
            modeloOperacion.getOperacionDn().setTipoDn(modeloOperacion.getTipoDn());
            // May open the serial-number dialog. Closing it without finishing aborts the save
            // before anything is written.
            if (!numerosSerie()) {
                return;
            }
            boolean limpiar = false;
            // A cash refund is stored as the operation plus one cash-box operation with a single
            // egress movement. The egress equals the detail's total price, and the movement's
            // order is 1.
            if (modeloOperacion.getTipoDn() == TipoDevolucion.DEVOLUCION_EFECTIVO) {
                OperacionesJPA devolucionjpa = new OperacionesJPA(DBM.getDataBaseManager());
                OperacionesCaja operacionc = new OperacionesCaja();
                operacionc.setCaja(modeloOperacion.getCaja());
                operacionc.setDescripcion(observaciones);
                operacionc.setFecha(modeloOperacion.getOperacion().getFecha());
                operacionc.setEstado(TipoEstadoOpe.OPERADO);

                MovCaja movcaja = new MovCaja();
                movcaja.setCaja(modeloOperacion.getCaja());
                movcaja.setFecha(modeloOperacion.getOperacion().getFecha());
                movcaja.setDescripcion(observaciones);
                movcaja.setEgreso(modeloDetalle.getTotalPrecio());
                movcaja.setOperacion(operacionc);
                movcaja.setOrden((short) 1);

                List<MovCaja> movcajalist = new ArrayList<>();
                movcajalist.add(movcaja);
                // `removeRows` is called on the detail model before its list is read, so the list
                // persisted is whatever remains after that call.
                modeloDetalle.removeRows();
                devolucionjpa.setSaveData(modeloOperacion.getOperacion(), modeloDetalle.getDetalleList(), operacionc, movcajalist);
                devolucionjpa.setSeriesList(seriesList);
                // The audit log entry is written only after a successful save, and a successful
                // save is what allows the form to be cleared.
                if (devolucionjpa.saveData()) {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),
                            SBSesion.getInstance().getTerminal(), modeloOperacion.getOperacion().getIdoperacion(), OperacionesAlmacen.class, observaciones);
                    limpiar = true;
                }
            } else {
                // For electronic documents a credit note needs a certified origin sale. The check
                // runs before any record is created, so a refusal leaves nothing half-saved.
                if (modeloOperacion.getOperacion().getDocumento().getTipoDTE() != null && modeloOperacion.getVenta() != null
                        && modeloOperacion.getVenta().getAutorizacion() == null) {
                    JOptionPane.showMessageDialog(this, "La Venta Origen no tiene Certificación.\nNo se puede realizar la Operación.", "Aviso", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                NotasCreditoC nota = new NotasCreditoC();
                nota.setFecha(modeloOperacion.getOperacionDn().getFecha());
                nota.setObservaciones(observaciones);
                // New notes always start in the `EN_COBRO` state with the balance equal to the
                // amount. `eliminar` relies on this state to allow deletion.
                nota.setEstado(TipoEstadoDoc.EN_COBRO);
                if (modeloOperacion.getTipoDn() == TipoDevolucion.NOTA_INTERNA) { //Nota de cliente interna.
                    nota.setCliente(modeloOperacion.getCliente());
                    nota.setMonto(modeloDatosVarios.getTotal());
                    nota.setSaldo(nota.getMonto());
                    // Returns the number to use, or 0 when a manual number already exists or the
                    // lookup fails. In either zero case nothing is saved and the form stays
                    // editable.
                    Long numerodoc = getCorrelativo(modeloOperacion.getDocumento(), modeloOperacion.getOperacionDn().getNumero());  // Validar numero
                    if (numerodoc > 0) {
                        nota.setDocumento(modeloOperacion.getDocumento());
                        nota.setNumero(numerodoc);
                        // The note's id is taken from the database manager's id allocator for
                        // payment documents, not generated by JPA. `eliminar` later checks that id
                        // against this database's id range.
                        nota.setIddocpago(DBM.getDataBaseManager().getIdClass(DocumentosPago.class));
                        DBM.getDataBaseManager().getJpaController(NotasCreditoC.class).create(nota);
                        // With automatic numbering the document's counter is moved past the number
                        // just used. For example, if the highest existing note is 41, the new note
                        // gets 42 and the counter is set to 43.
                        if (modeloOperacion.getDocumento().getCorrelativo() > 0) {
                            modeloOperacion.getDocumento().setCorrelativo(numerodoc + 1L);
                            DBM.getDataBaseManager().getJpaController(Documentos.class).edit(modeloOperacion.getDocumento());
                        }
                        limpiar = true;
                    }
                } else {
                    // A return or discount creates a note tied to the sale: the amount is the
                    // detail's total price, the client comes from the sale, and the note is
                    // attached to the operation as its payment document so both are saved
                    // together.
                    nota.setVenta(modeloOperacion.getVenta());
                    nota.setMonto(modeloDetalle.getTotalPrecio());
                    nota.setSaldo(nota.getMonto());
                    nota.setCliente(modeloOperacion.getVenta().getCliente());
                    modeloOperacion.getOperacionDn().setDocPago(nota);
                    modeloDetalle.removeRows();
                    OperacionesJPA devolucionjpa = new OperacionesJPA(DBM.getDataBaseManager());
                    devolucionjpa.setSaveData(modeloOperacion.getOperacion(), modeloDetalle.getDetalleList());
                    devolucionjpa.setSeriesList(seriesList);
                    if (devolucionjpa.saveData()) {
                        limpiar = true;
                        // For electronic documents the origin sale's certification date and
                        // authorization, plus the type as the adjustment reason, are set before
                        // certification. `limpiar` then reflects whether certification succeeded,
                        // even though the data is already saved.
                        if (modeloOperacion.getOperacion().getDocumento().getTipoDTE() != null) {
                            modeloOperacion.getOperacion().setFechaTmp(modeloOperacion.getOperacionDn().getVenta().getFechaFEL());
                            modeloOperacion.getOperacion().setAutorizacionOrigen(modeloOperacion.getOperacionDn().getVenta().getAutorizacion());
                            modeloOperacion.getOperacion().setMotivoAjuste(modeloOperacion.getTipoDn().toString());
                            limpiar = ToolsFEL.certificarDTE(modeloOperacion.getOperacionDn());
                        }
                    }
                }
            }
            // After a successful save the form is locked. When the document has a print template
            // the user picks Print or New, and the form is cleared only if an option was chosen.
            // Otherwise the saved data stays on screen, read-only.
            if (limpiar) {
                setReadOnly(true);
                if (modeloOperacion.getDocumento().getDoco() != null) {
                    limpiar = opcionesNotasC();
                }
                if (limpiar) {
                    inicializarDatos();
                }
            }
        } else if (modeloOperacion.getOperacion().getIdoperacion() != null && modeloOperacion.getDocumento().getTipoDTE() != null
                && modeloOperacion.getOperacion().getAutorizacion() == null
                && modeloOperacion.getOperacion().getEstado() == TipoEstadoOpe.OPERADO) {
            if (JOptionPane.showConfirmDialog(this, "Nota de Crédito sin Número de Autorización, ¿Desea Certificarla Ahora?", "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                if (modeloOperacion.getOperacionDn().getVenta().getAutorizacion() != null) {
                    modeloOperacion.getOperacion().setFechaTmp(modeloOperacion.getOperacionDn().getVenta().getFechaFEL());
                    modeloOperacion.getOperacion().setAutorizacionOrigen(modeloOperacion.getOperacionDn().getVenta().getAutorizacion());
                    modeloOperacion.getOperacion().setMotivoAjuste(modeloOperacion.getTipoDn().toString());
                    if (ToolsFEL.certificarDTE(modeloOperacion.getOperacionDn()) && opcionesNotasC()) {
                        inicializarDatos();
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "La Venta Origen no tiene Certificación.\nNo se puede realizar la Operación.", "Aviso", JOptionPane.WARNING_MESSAGE);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "La Operacion en pantalla es solo de lectura.", "Aviso", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Has two paths. A loaded internal note in `EN_COBRO` is deleted, or annulled if cash
     * movements use it. A loaded return or discount operation that is not yet annulled is
     * annulled, after the electronic document has been voided with its certifier when it carries
     * an authorization.
     */
    @Override
    public void eliminar() {
        if (modeloOperacion.getNotaC() != null && modeloOperacion.isReadOnly()) {
            int identidad = modeloOperacion.getNotaC().getIddocpago();
            // Ids outside this database's configured range were created in another installation,
            // so deletion is refused there.
            if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB()) {
                JOptionPane.showMessageDialog(this, "Solo se puede eliminar la Operación donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (modeloOperacion.getNotaC().getEstado() == TipoEstadoDoc.EN_COBRO) {
                if (JOptionPane.showConfirmDialog(this, "La Operacion en Pantalla se Eliminará, Desea Continuar?", "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    // A note referenced by any cash movement is only marked `ANULADO` so the
                    // movements keep a valid reference. A note with no movements is removed
                    // outright.
                    if (existeMovNota(modeloOperacion.getNotaC())) {
                        modeloOperacion.getNotaC().setEstado(TipoEstadoDoc.ANULADO);
                        DBM.getDataBaseManager().getJpaController(NotasCreditoC.class).edit(modeloOperacion.getNotaC());
                        JOptionPane.showMessageDialog(this, "El documento tiene movimientos, solo se anuló.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        DBM.getDataBaseManager().getJpaController(NotasCreditoC.class).destroy(identidad);
                    }
                    inicializarDatos();
                }
            } else {
                JOptionPane.showMessageDialog(this, "Documento " + modeloOperacion.getNotaC().getEstado() + ", no se puede eliminar.", "Aviso", JOptionPane.WARNING_MESSAGE);
            }
        } else if (modeloOperacion.getOperacionDn().getIdoperacion() != null && modeloOperacion.getOperacion().getEstado() != TipoEstadoOpe.ANULADO) {
            int identidad = modeloOperacion.getOperacionDn().getIdoperacion();
            if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB()) {
                JOptionPane.showMessageDialog(this, "Solo se puede anular la Operación donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String[] selections = {"Si", "No"};
            // Custom Yes/No buttons with No as the default. The answer is matched against "si"
            // ignoring case.
            String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea anular la Operación en pantalla?", "Anulación", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);
            if (opcion.equalsIgnoreCase("si")) {
                // An operation whose credit note has already been fully applied (`COBRADO`) cannot
                // be annulled here.
                if (modeloOperacion.getOperacionDn().getNotaCliente() != null && modeloOperacion.getOperacionDn().getNotaCliente().getEstado() == TipoEstadoDoc.COBRADO) {
                    JOptionPane.showMessageDialog(this, "La nota ya fue aplicada, debe anular la operación previa.", "Aviso", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                CertificacionFEL certificacion = null;
                if (modeloOperacion.getOperacion().getAutorizacion() != null) {
                    // Authorized documents need a reason for voiding. Cancelling the prompt stops
                    // the annulment before any web-service call.
                    String motivoa = JOptionPane.showInputDialog(this, "Motivo de la Anulación:", "Anulación", JOptionPane.QUESTION_MESSAGE);
                    if (motivoa == null) {
                        return;
                    }
                    modeloOperacion.getOperacion().setNotasOp(motivoa);
                    UrlsFEL urls = SBSesion.getInstance().getUrlsFEL(modeloOperacion.getOperacion().getAlmacen().getEmpresa());
                    // Each certifier type builds its own web-service client with the warehouse
                    // company and the session's FEL URLs, and asks it to void the document. A null
                    // result stops the annulment.
                    switch (modeloOperacion.getOperacion().getCertificador().getTipo()) {
                        case MEGAPRINT:
                            WebServiceMP serviciomp = new WebServiceMP(modeloOperacion.getOperacion().getAlmacen().getEmpresa(), urls);
                            certificacion = serviciomp.anulaDocumento(modeloOperacion.getOperacion());
                            break;
                        case DIGIFACT:
                            WebServiceDF serviciodf = new WebServiceDF(modeloOperacion.getOperacion().getAlmacen().getEmpresa(), urls);
                            certificacion = serviciodf.anulaDocumento(modeloOperacion.getOperacion());
                            break;
                        case INFILE:
                            WebServiceIF servicioif = new WebServiceIF(modeloOperacion.getOperacion().getAlmacen().getEmpresa(), urls);
                            certificacion = servicioif.anulaDocumento(modeloOperacion.getOperacion());
                            break;
                        case G4S:
                            WebServiceG4 serviciog4 = new WebServiceG4(modeloOperacion.getOperacion().getAlmacen().getEmpresa(), urls);
                            certificacion = serviciog4.anulaDocumento(modeloOperacion.getOperacion());
                            break;
                    }
                    if (certificacion == null) {
                        return;
                    }
                }
                if (modeloOperacion.getOperacion().getAutorizacion() != null && (modeloOperacion.getOperacion().getAutorizacion() == null || certificacion == null)) {
                    JOptionPane.showMessageDialog(this, "No se pudo anular la Operación.", "Anulación", JOptionPane.ERROR_MESSAGE);
                } else {
                    // The operation's text is captured before annulment and recorded in the audit
                    // entry along with the type.
                    String descripcion = modeloOperacion.getOperacionDn().toString();
                    OperacionesJPA anulardev = new OperacionesJPA(DBM.getDataBaseManager());
                    // Annulment is dated with the operation's own date and carries the voiding
                    // certification, which is null for documents that were never authorized.
                    anulardev.setDeleteData(modeloOperacion.getOperacionDn(), modeloOperacion.getOperacionDn().getFecha());
                    anulardev.setCertificacion(certificacion);
                    if (anulardev.annulData()) {
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),
                                SBSesion.getInstance().getTerminal(), identidad, Devoluciones.class, "Anulación, " + modeloOperacion.getTipoDn() + ", " + descripcion);
                        inicializarDatos();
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
                // Only an operation that has no database id can be made editable again.
                if (modeloOperacion.getOperacionDn().getIdoperacion() == null) {
                    setReadOnly(false);
                } else {
                    JOptionPane.showMessageDialog(this, "La operación en pantalla no se puede editar, es solo de lectura.", "Aviso", JOptionPane.ERROR_MESSAGE);
                }
                break;
            case "IMPRIMIR":
                imprimirOperacion();
                break;
            case "BUSQUEDA":
                // Searching adds lines only while editing with a type chosen. Cash refunds pick
                // articles, discounts pick services, and other types get no search. Each picked
                // item's `valorTemp` becomes its line quantity.
                if (!modeloOperacion.isReadOnly() && modeloOperacion.getTipoDn() != null) {
                    if (modeloOperacion.getTipoDn() == TipoDevolucion.DEVOLUCION_EFECTIVO) {
                        BusquedaForm busqueda = new BusquedaForm(null, TipoOperacion.ENTRADA, null);
                        busqueda.setLocationRelativeTo(null);
                        busqueda.setVisible(true);
                        if (busqueda.isDone()) {
                            List<Articulos> articuloslist = busqueda.getArticulosList();
                            for (Articulos articulo : articuloslist) {
                                agregarDetalle(articulo, articulo.getValorTemp().doubleValue());
                            }
                        }
                        busqueda.dispose();
                    } else if (modeloOperacion.getTipoDn() == TipoDevolucion.DESCUENTO) {
                        BusquedaRapidaForm busqueda = new BusquedaRapidaForm(null, Servicios.class, null, null);
                        busqueda.setLocationRelativeTo(null);
                        busqueda.setVisible(true);
                        if (busqueda.isDone()) {
                            List<Productos> resultlist = busqueda.getProductosList();
                            for (Productos producto : resultlist) {
                                agregarDetalle(producto, producto.getValorTemp().doubleValue());
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * This form exposes no dynamic table model. Callers always receive null.
     */
    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Shows a post-save menu. Option 1 prints and option 2 only continues, and both return true.
     * Closing the menu gives option 0 and returns false, so callers keep the saved operation on
     * screen.
     */
    private boolean opcionesNotasC() {
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Nueva operación", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        menuform.dispose();
        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            imprimirOperacion();
        }
        return true;
    }

    /**
     * Prints through the document's template. Something must be saved first: either an operation
     * id, or an internal note that has a payment-document id.
     */
    private void imprimirOperacion() {
        if (modeloOperacion.getOperacionDn().getIdoperacion() == null && (modeloOperacion.getNotaC() == null || modeloOperacion.getNotaC().getIddocpago() == null)) {
            JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Imprimir Venta", JOptionPane.ERROR_MESSAGE);
        } else {
            DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
            NotasCreditoC notac = null;
            // The note loaded directly (internal notes) takes priority. Otherwise the note linked
            // to the return is used. With neither, the total falls back to the operation's cost
            // amount.
            if (modeloOperacion.getNotaC() != null) {
                notac = modeloOperacion.getNotaC();
            } else if (modeloOperacion.getOperacionDn().getNotaCliente() != null) {
                notac = modeloOperacion.getOperacionDn().getNotaCliente();
            }
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("ALMACEN", modeloOperacion.getOperacion().getAlmacen().getDescripcion());
            if (modeloOperacion.getOperacion().getAlmacen().getEmpresa() != null) {
                parametros.put("NOMBRE_EMISOR", modeloOperacion.getOperacion().getAlmacen().getEmpresa().getNombre());
                parametros.put("NOMBREC_EMISOR", modeloOperacion.getOperacion().getAlmacen().getEmpresa().getNombreComercial());
                parametros.put("NIT_EMISOR", modeloOperacion.getOperacion().getAlmacen().getEmpresa().getNit());
            }
            String enletras;
            if (notac != null) {
                // The total is converted to words using the currency word passed here, and
                // `TOTAL_EN_LETRAS` is filled from it below for both branches.
                enletras = NsrTools.getLetterOfNumber(notac.getMonto().doubleValue(), "quetzales");
                parametros.put("TOTAL", notac.getMonto());

                //datos del cliente.
                parametros.put("CLIENTE", notac.getCliente().getNombre());
                parametros.put("EMPRESA", notac.getCliente().getEmpresa());
                parametros.put("NIT", notac.getCliente().getNit());
                parametros.put("DIRECCION", notac.getCliente().getDireccion());
                parametros.put("TELEFONO", notac.getCliente().getTelefono());

                //datos de la operación origen.
                parametros.put("ESTADO_DOC", notac.getEstado().toString());
                // The origin sale's number, date and seller are added only for sale-backed notes,
                // and its certification fields only if that sale was authorized.
                if (notac.getVenta() != null) {
                    parametros.put("DOCVENTA", notac.getVenta().getDocumento().getDescripcion());
                    parametros.put("NUMVENTA", notac.getVenta().getNumero());
                    parametros.put("FECHAVENTA", notac.getVenta().getFecha());
                    if (notac.getVenta().getVendedor() != null) {
                        parametros.put("VENDEDOR", notac.getVenta().getVendedor().getNombre());
                    }
                    if (notac.getVenta().getAutorizacion() != null) {
                        parametros.put("AUTORIZACION_VENTA", notac.getVenta().getAutorizacion());
                        parametros.put("FECHA_VENTA", notac.getVenta().getFechaFEL());
                        parametros.put("SERIE_VENTA", notac.getVenta().getSerieFEL());
                        parametros.put("NUMERO_VENTA", notac.getVenta().getNumeroFEL());
                    }
                }
            } else {
                enletras = NsrTools.getLetterOfNumber(modeloOperacion.getOperacionDn().getMontoCosto().doubleValue(), "quetzales");
                parametros.put("TOTAL", modeloOperacion.getOperacionDn().getMontoCosto());
            }

            //datos generales.
            Usuarios usuario = SBSesion.getInstance().getUsuario();
            parametros.put("FECHA", modeloOperacion.getOperacionDn().getFecha());
            parametros.put("DOCUMENTO", modeloOperacion.getDocumento().getDescripcion());
            parametros.put("NUMERO", modeloOperacion.getOperacion().getNumero());
            if (modeloOperacion.getOperacionDn().getEstado() != null) {
                parametros.put("ESTADO", modeloOperacion.getOperacionDn().getEstado().toString());
            }
            parametros.put("TOTAL_EN_LETRAS", enletras);
            if (usuario != null) {
                parametros.put("USUARIO", usuario.getNombre());
            } else {
                parametros.put("USUARIO", null);
            }
            parametros.put("OBSERVACIONES", modeloDatosVarios.getObservaciones());

            // The operation's own certification fields and certifier are added only when it has an
            // authorization, so templates must handle these keys being absent.
            if (modeloOperacion.getOperacion().getAutorizacion() != null) {
                parametros.put("AUTORIZACION", modeloOperacion.getOperacion().getAutorizacion());
                parametros.put("SERIE_FEL", modeloOperacion.getOperacion().getSerieFEL());
                parametros.put("NUMERO_FEL", modeloOperacion.getOperacion().getNumeroFEL());
                parametros.put("FECHA_FEL", modeloOperacion.getOperacion().getFechaFEL());
                parametros.put("CERTIFICADOR", modeloOperacion.getOperacion().getCertificador().getNombre());
                parametros.put("NIT_CERTIFICADOR", modeloOperacion.getOperacion().getCertificador().getNit());
            }
            //Datos del Receptor
            for (DatosClientes dato : modeloOperacion.getDatosList()) {
                parametros.put(dato.getDato().getKey(), dato.getValor());
            }

            OperacionesDS devolucionds;
            // Internal notes have no detail lines, so their data source is built from the
            // observation text. Other types use the operation itself.
            if (modeloOperacion.getTipoDn() == TipoDevolucion.NOTA_INTERNA) {
                devolucionds = new OperacionesDS(modeloDatosVarios.getObservaciones());
            } else {
                devolucionds = new OperacionesDS(modeloOperacion.getOperacion());
            }
            docoprint.toPrint(modeloOperacion.getDocumento().getFileName(), modeloOperacion.getDocumento().getDoco(), devolucionds, parametros);
        }
    }

    /**
     * Wires cross-table behaviour. Header edits trigger sale loading, lookup by number or
     * editability changes. Header row 3 keys jump into the detail or switch the search type. Any
     * detail change recalculates the footer total.
     */
    private void initListeners() {
        tabVenta.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {
                    // The header model maps the edited cell to a data id, and that id decides the
                    // reaction. Inserts and deletes are ignored; only updates are handled.
                    String dato = modeloOperacion.getIdDato(e.getFirstRow(), e.getColumn());
                    if (dato.equalsIgnoreCase("numdocventa")) {
                        detalleVenta();
                    } else if (dato.equalsIgnoreCase("numerodoc") && modeloOperacion.isNumDoc()) {
                        // Typing a document number loads the matching operation only when the
                        // header reports numeric-document mode (`isNumDoc`).
                        cargarOperacion(modeloOperacion.getDocumento(), modeloOperacion.getOperacionDn().getNumero());
                    } else if (dato.equalsIgnoreCase("tipodn")) {
                        // Repeats the editability rule from `inicializarDatos` so changing the
                        // type applies it at once without clearing the form.
                        modeloDatosVarios.setTotalEditable(modeloOperacion.getTipoDn() != null && modeloOperacion.getTipoDn() == TipoDevolucion.NOTA_INTERNA);
                        modeloDetalle.setEditPrecio(modeloOperacion.getTipoDn() != null && modeloOperacion.getTipoDn() == TipoDevolucion.DESCUENTO);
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
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Down on header row 3 enters the detail's first cell only if lines exist.
                // `keyReleased` is used so the header has finished its own navigation.
                if (tabVenta.getSelectedRow() == 3 && tabDetVenta.getRowCount() > 0 && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    tabDetVenta.changeSelection(0, 0, false, false);
                    tabDetVenta.requestFocusInWindow();
                }
                if (tabVenta.getSelectedRow() == 3 && e.getKeyCode() == KeyEvent.VK_F2) {
                    modeloOperacion.cambiarTipoBusqueda();
                }
            }
        });
        tabDetVenta.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Every detail change, including clears and single-cell edits, pushes the summed
                // line prices into the footer total. `validarDatos` and internal notes read that
                // total.
                double total = modeloDetalle.getTotalPrecio();
                modeloDatosVarios.setTotal(total);
            }
        });
        // Clicking the frame background gives it focus, which takes focus away from any table
        // cell.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component component = e.getComponent();
                component.requestFocus();
            }
        });
    }

    /**
     * Keeps the three models in the same read-only state, so no table can be edited while the
     * others are locked.
     */
    private void setReadOnly(boolean value) {
        modeloOperacion.setReadOnly(value);
        modeloDetalle.setReadOnly(value);
        modeloDatosVarios.setReadOnly(value);
    }

    /**
     * Marks the layout as changed whenever a detail column's preferred width changes.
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
     * Reacts to a sale number entered in the header. It records the sale amount in the footer and,
     * except for discounts, replaces the detail with the sale's lines at quantity 0 so the user
     * fills in what is returned. Discounts keep lines entered by hand.
     */
    private void detalleVenta() {
        EntityManager em = null;
        try {
            if (modeloOperacion.getVenta() != null) {
                modeloDatosVarios.setMontoVenta(modeloOperacion.getVenta().getMonto());
                if (modeloOperacion.getTipoDn() != TipoDevolucion.DESCUENTO) {
                    modeloDetalle.clearData();
                    em = DBM.getEntityManagerFactory().createEntityManager();
                    Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :venta ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("venta", modeloOperacion.getVenta());
                    List<DetalleOperacion> detallelist = qr.getResultList();
                    for (DetalleOperacion detalle : detallelist) {
                        agregarDetalle(detalle, 0d);
                    }
                    // Selects the first copied line so the user can start entering quantities.
                    tabDetVenta.changeSelection(0, 0, false, false);
                }
            } else {
                // When the entered number matched no sale, focus stays on the header so it can be
                // corrected.
                tabVenta.requestFocusInWindow();
            }
        } catch (Exception ex) {
            Logger.getLogger(NotasCreditoCForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Applies only with list-based serial numbers on an unsaved operation. One empty `Series`
     * entry is created per unit of each serialized article, with the quantity truncated, so 2.7
     * units yield 2 entries.
     */
    private boolean numerosSerie() {
        boolean result = true;
        seriesList = new ArrayList<>();
        if (Sistema.getInstance().getSeries() == TipoSerie.POR_LISTADO && modeloOperacion.getOperacionDn().getIdoperacion() == null) {
            List<DetalleOperacion> detallelist = modeloDetalle.getDetalleList();
            for (DetalleOperacion detalle : detallelist) {
                if (detalle.getProducto() instanceof Articulos && ((Articulos) detalle.getProducto()).isSerie()) {
                    for (int cont = 0; cont < detalle.getCantidad().intValue(); cont++) {
                        Series serie = new Series();
                        serie.setProducto(detalle.getProducto());
                        seriesList.add(serie);
                    }
                }
            }
            // The serial dialog opens only when entries exist and the operation's note is linked
            // to a sale. In every other case the method returns true with whatever list was built.
            if (!seriesList.isEmpty() && modeloOperacion.getOperacionDn().getNotaCliente() != null && modeloOperacion.getOperacionDn().getNotaCliente().getVenta() != null) {
                result = false;
                SeriesForm seriesform = new SeriesForm(null, null, TipoOperacion.ENTRADA, modeloOperacion.getOperacionDn().getNotaCliente().getVenta());
                seriesform.cargarDatos(seriesList);
                seriesform.setLocationRelativeTo(null);
                seriesform.setVisible(true);
                // Only a completed dialog lets the save continue. Closing it leaves `result`
                // false.
                if (seriesform.isDone()) {
                    result = true;
                }
                seriesform.dispose();
            }
        }
        return result;
    }

    /**
     * Chooses the internal note number. With automatic numbering it is the document's highest
     * existing note number plus 1, or 1 when none exist. With manual numbering the given number is
     * returned unless a note already uses it.
     */
    private Long getCorrelativo(Documentos documento, Long numero) {
        long value = 0L;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            if (documento.getCorrelativo() > 0) {
                Query qr = em.createQuery("SELECT MAX(n.numero) FROM NotasCreditoC n WHERE n.iddocumento = :documento", Long.class);
                qr.setParameter("documento", documento);
                Object result = qr.getSingleResult();
                if (result != null) {
                    value = (Long) result;
                }
                value += 1L;
            } else {
                Query qr = em.createQuery("SELECT n.iddocpago FROM NotasCreditoC n WHERE n.iddocumento = :documento AND n.numero = :numero", Integer.class);
                qr.setParameter("numero", numero);
                qr.setParameter("documento", documento);
                List<Integer> result = qr.getResultList();
                if (!result.isEmpty()) {
                    // A duplicate manual number shows a warning and leaves `value` at 0, which
                    // makes the caller skip the save.
                    JOptionPane.showMessageDialog(this, "El número de documento ya existe", "Aviso", JOptionPane.WARNING_MESSAGE);
                } else {
                    value = numero;
                }
            }

        } catch (Exception ex) {
            Logger.getLogger(NotasCliSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return value;
    }

    /**
     * Checks whether any cash movement references the note. A query failure is logged and counts
     * as no movements.
     */
    private boolean existeMovNota(NotasCreditoC notac) {
        boolean result = false;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.iddocpago = :notac", MovCaja.class);
            qr.setParameter("notac", notac);
            if (!qr.getResultList().isEmpty()) {
                result = true;
            }
        } catch (Exception ex) {
            Logger.getLogger(NotasCliSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return result;
    }

    /**
     * Checks run in order and only the first failing message is shown. Returns and discounts need
     * a sale. Every type except internal notes needs detail lines. The total must not exceed the
     * sale amount. A document and a positive number are required, cash refunds need a cash box,
     * and internal notes need a positive amount and a client.
     */
    private boolean validarDatos() {
        String mensaje = null;
        if (modeloOperacion.getTipoDn() == null) {
            mensaje = "Debe seleccionar un Tipo de Operación.";
        } else {
            boolean flagnc = modeloOperacion.getTipoDn() == TipoDevolucion.DEVOLUCION
                    || modeloOperacion.getTipoDn() == TipoDevolucion.DESCUENTO;
            if (flagnc && modeloOperacion.getVenta() == null) {
                mensaje = "Debe asignar una Venta.";
            } else if (modeloOperacion.getTipoDn() != TipoDevolucion.NOTA_INTERNA && (modeloDetalle.getDetalleList() == null || modeloDetalle.getDetalleList().isEmpty())) {
                mensaje = "El detalle de la Operación esta vacio.";
            } else if (flagnc && modeloDatosVarios.getTotal() > modeloOperacion.getVenta().getMonto()) {
                mensaje = "Monto Mayor al Total de la Venta.";
            } else if (modeloOperacion.getDocumento() == null) {
                mensaje = "Debe seleccionar un Documento.";
            } else if (modeloOperacion.getOperacionDn().getNumero() == null || modeloOperacion.getOperacionDn().getNumero() <= 0) {
                mensaje = "Debe asignar un Número.";
            } else if (modeloOperacion.getTipoDn() == TipoDevolucion.DEVOLUCION_EFECTIVO && modeloOperacion.getCaja() == null) {
                mensaje = "Debe seleccionar una Caja.";
            } else if (modeloOperacion.getTipoDn() == TipoDevolucion.NOTA_INTERNA) {
                if (modeloDatosVarios.getTotal() == null || modeloDatosVarios.getTotal() <= 0) {
                    mensaje = "Debe asignar un Monto.";
                } else if (modeloOperacion.getCliente() == null) {
                    mensaje = "Debe seleccionar un Cliente.";
                }
            }
        }
        if (mensaje != null) {
            JOptionPane.showMessageDialog(this, mensaje, "Aviso", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }
}
