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
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.dsm.OperacionesDS;
import brimevel.ent.Compras;
import brimevel.ent.Costos;
import brimevel.ent.CostosCompra;
import brimevel.ent.DetalleOrdenCompra;
import brimevel.ent.OrdenesCompra;
import brimevel.enu.TipoCosto;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Series;
import brimevel.prd.enu.TipoSerie;
import brimevel.spm.CompraSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoAgrupacion;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoOrdenDet;
import brimevel.tbm.DetalleCompraTableModel;
import brimevel.tbm.FooterTableModel;
import brimevel.tbm.SearchOperacionesTableModel;
import brimevel.utl.TextFieldLimit;
import brimevel.utl.Tools;

/**
 * Internal form for purchases (Compras). A span table holds the header (document, number, serie,
 * date, supplier, warehouse and the product being entered), a detail table holds the lines and a
 * one-row footer holds the total under the Monto column. A purchase is an ENTRADA paid through the
 * payment form (cash from the cash box of its document, a bank account, or the rest on credit to
 * the supplier) and saved through OperacionesJPA with its costs, updating the products' costs;
 * once saved it is read-only and can only be annulled or printed. A purchase-order
 * document saves the lines as an OrdenesCompra instead, which is later loaded by its number into
 * a new purchase.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class ComprasForm extends InternalForm {

    private final CompraSpanModel modeloCompra;
    private final DetalleCompraTableModel modeloDetalle;
    private final FooterTableModel modeloFooter;
    private final SpanTable tabCompra;
    private List<Series> seriesList;
    private List<String> docList;
    private boolean saveConfig;

    public ComprasForm() {
        initComponents();
        SistemaSTM.getInstance().setDate();
        lblMensaje.setText("");

        modeloCompra = new CompraSpanModel();
        tabCompra = new SpanTable(modeloCompra);
        tabCompra.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosCompra.setViewportView(tabCompra);
        tabCompra.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabCompra.setDefaultEditor(Object.class, modeloCompra.getCellEditor());

        modeloDetalle = new DetalleCompraTableModel();
        // The footer has as many columns as the detail, so widths are copied index by index and
        // the total sits under the Monto column.
        modeloFooter = new FooterTableModel(modeloDetalle.getColumnCount());
        tabDetCompra.setModel(modeloDetalle);
        tabFooter.setModel(modeloFooter);
        tabFooter.setTableHeader(null);
        tabFooter.setRowSelectionAllowed(false);
        tabFooter.setColumnSelectionAllowed(false);
        FormatCellRenderer render = new FormatCellRenderer(BorderFactory.createEtchedBorder());
        tabFooter.setDefaultRenderer(Double.class, render);
        tabFooter.setDefaultRenderer(String.class, render);
        txaObservaciones.setDocument(new TextFieldLimit(99));

        inicializarDatos();
        // Listeners go after setModel, so the detail listener is bound to modeloDetalle and not
        // to the placeholder model of initComponents.
        initListeners();
        // Saved widths are loaded before the column listeners are attached, so only a resize by
        // the user marks the layout to be saved.
        saveConfig = false;
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabDetCompra, "DetCompra");
        for (int i = 0; i < tabDetCompra.getColumnCount(); i++) {
            TableColumn col = tabDetCompra.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        TabSettings.loadColsSet(tabCompra, modeloCompra.getModelName());

        int colc = tabDetCompra.convertColumnIndexToView(modeloDetalle.findColumn("Cantidad"));
        Border border = new LineBorder(Color.LIGHT_GRAY);
        render = new FormatCellRenderer(border, null, 14);
        FormatCellEditor editor = new FormatCellEditor();
        render.setColAlignment(colc, JLabel.CENTER);
        editor.setColAlignment(colc, JLabel.CENTER);
        tabDetCompra.setDefaultEditor(String.class, editor);
        tabDetCompra.setDefaultEditor(Double.class, editor);
        tabDetCompra.setDefaultEditor(Integer.class, editor);
        tabDetCompra.setDefaultRenderer(String.class, render);
        tabDetCompra.setDefaultRenderer(Double.class, render);
        tabDetCompra.setDefaultRenderer(Integer.class, render);
        tabDetCompra.setRowSelectionAllowed(true);
        tabDetCompra.setColumnSelectionAllowed(true);
        if (Sistema.getInstance().getOrdenDetalle() == TipoOrdenDet.ROWSORTER) {
            tabDetCompra.setAutoCreateRowSorter(true);
        }
        // FechaVen exists only when expiry dates are enabled.
        int index = modeloDetalle.findColumn("FechaVen");
        if (index >= 0) {
            TableColumn column = tabDetCompra.getColumnModel().getColumn(tabDetCompra.convertColumnIndexToView(index));
            column.setCellEditor(new JDateChooserCellEditor());
        }
        // A null docList disables the extra print documents.
        docList = Tools.getDocosList();
    }

    /**
     * Grid rows: 0 the header table, 1 the message label, 2 the detail table, 3 the footer and 4
     * the observations. Only the detail table has weighty, so it takes any extra height.
     */
    private void initComponents() {

        jspDatosCompra = new JScrollPane();
        lblMensaje = new JLabel();
        jScrollPane2 = new JScrollPane();
        tabDetCompra = new JTable();
        jScrollPane3 = new JScrollPane();
        tabFooter = new JTable();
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

        jspDatosCompra.setMaximumSize(new Dimension(32767, 100));
        jspDatosCompra.setMinimumSize(new Dimension(23, 100));
        jspDatosCompra.setPreferredSize(new Dimension(2, 100));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosCompra, gridBagConstraints);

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

        tabDetCompra.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Detalle"}));
        tabDetCompra.setRowHeight(27);
        tabDetCompra.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabDetCompraKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabDetCompra);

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

        // The footer is fixed at 30 pixels, enough for its single 27-pixel row.
        jScrollPane3.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane3.setMaximumSize(new Dimension(32767, 30));
        jScrollPane3.setMinimumSize(new Dimension(23, 30));
        jScrollPane3.setPreferredSize(new Dimension(452, 30));

        tabFooter.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Total"}));
        tabFooter.setRowHeight(27);
        jScrollPane3.setViewportView(tabFooter);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane3, gridBagConstraints);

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
        gridBagConstraints.insets = new Insets(5, 10, 13, 30);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        pack();
    }

    /**
     * Column widths are saved only when the user resized a column.
     */
    private void formInternalFrameClosed(InternalFrameEvent evt) {
        if (saveConfig) {
            TabSettings.saveColsSet(tabDetCompra, "DetCompra");
        }
    }

    private void tabDetCompraKeyPressed(KeyEvent evt) {
        int row = tabDetCompra.getSelectedRow();
        int col = tabDetCompra.getSelectedColumn();
        if (row == -1 || col == -1) {
            return;
        }
        row = tabDetCompra.convertRowIndexToModel(row);
        col = tabDetCompra.convertColumnIndexToModel(col);
        // Delete removes a line only from the Descripción column, so the other columns keep Delete
        // for editing.
        if (!modeloDetalle.isReadOnly() && modeloDetalle.getColumnName(col).equals("Descripción") && evt.getKeyCode() == KeyEvent.VK_DELETE) {
            modeloDetalle.removeRow(row);
        } else if (evt.getKeyCode() == KeyEvent.VK_UP && tabDetCompra.getSelectedRow() == 0) {
            tabCompra.changeSelection(2, 1, false, false);
            tabCompra.requestFocusInWindow();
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

    /**
     * Adds a product as a new line, or adds to its line when grouping is on. The line starts with
     * the product's cost as both price and cost; the user then types the purchase price.
     */
    private void agregarDetalle(Productos producto, double cantidad) {
        if (producto == null) {
            return;
        }
        if (modeloDetalle.isAgrupar()) {
            int row = modeloDetalle.getDetalleRow(producto);
            if (row != -1) {
                // The quantity goes through setValueAt, found by name because a Serie column may
                // come first.
                modeloDetalle.setValueAt(modeloDetalle.getRow(row).getCantidad() + cantidad, row, modeloDetalle.findColumn("Cantidad"));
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
        detalle.setEntrada(cantidad);
        detalle.setCosto(producto.getCosto());
        detalle.setPrecio(producto.getCosto(), Sistema.getInstance().getDecimalesPre());
        modeloDetalle.addRow(detalle);
        //MOSTRAR EL ULTIMO REGISTRO INGRESADO
        int row = tabDetCompra.getRowCount() - 1;
        Rectangle rect = tabDetCompra.getCellRect(row, 0, true);
        tabDetCompra.scrollRectToVisible(rect);
    }

    /**
     * Opens the purchase search, limited to the header's document.
     */
    private void buscarCompra() {
        SearchOperacionesTableModel modelo = new SearchOperacionesTableModel(Compras.class);
        SearchForm busqueda = new SearchForm(modelo, 3, false, true);
        modelo.setDocumento(modeloCompra.getDocumento());
        modelo.cargarDatos();
        busqueda.setLocationRelativeTo(this);
        busqueda.setVisible(true);
        Compras compra = (Compras) busqueda.getSelectObject();
        busqueda.dispose();
        if (compra != null) {
            cargarCompra(compra);
        }
    }

    /**
     * Looks up the number typed in the header. A purchase-order document loads that order into a
     * new purchase; any other document loads the saved purchase. With no match, an auto-numbered
     * document gets its next number back.
     */
    private void buscarNumero() {
        // Cleared first, so the lookup runs once per typed number.
        modeloCompra.setNumDoc(false);
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            if (modeloCompra.getDocumento().getTipo() == TipoDocumento.ORDEN_COMPRA) {
                qr = em.createQuery("SELECT o FROM OrdenesCompra o WHERE o.numero = :numero AND o.iddocumento = :documento", OrdenesCompra.class);
            } else {
                qr = em.createQuery("SELECT c FROM Compras c WHERE c.numero = :numero AND c.iddocumento = :documento", Compras.class);
            }
            qr.setParameter("numero", modeloCompra.getCompra().getNumero());
            qr.setParameter("documento", modeloCompra.getDocumento());
            qr.setMaxResults(1);
            List resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                if (resultlist.get(0) instanceof OrdenesCompra) {
                    cargarOrden((OrdenesCompra) resultlist.get(0));
                } else {
                    cargarCompra((Compras) resultlist.get(0));
                }
            } else if (modeloCompra.getDocumento().getCorrelativo() > 0) {
                modeloCompra.setDocumento(modeloCompra.getDocumento());
            }
        } catch (Exception ex) {
            Logger.getLogger(ComprasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Shows a saved purchase, read-only. The form is cleared before the purchase is set, so
     * nothing of the previous one remains.
     */
    private void cargarCompra(Compras compra) {
        EntityManager em = null;
        try {
            inicializarDatos();
            modeloCompra.setOperacion(compra);
            modeloDetalle.setOperacion(compra);
            txaObservaciones.setText(compra.getObservaciones());
            em = DBM.getEntityManagerFactory().createEntityManager();
            Query qr;
            switch (Sistema.getInstance().getOrdenDetalle()) {
                case CODIGO:
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.idproducto.codigo", DetalleOperacion.class);
                    break;
                case DESCRIPCION:
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.idproducto.descripcion", DetalleOperacion.class);
                    break;
                default:
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                    break;
            }
            qr.setParameter("operacion", compra);
            List<DetalleOperacion> detallelist = qr.getResultList();
            for (DetalleOperacion detalle : detallelist) {
                modeloDetalle.addRow(detalle);
            }
            modeloCompra.setReadOnly(true);
            modeloDetalle.setReadOnly(true);
            if (compra.getEstado() == TipoEstadoOpe.ANULADO) {
                lblMensaje.setText("COMPRA ANULADA");
            }
        } catch (Exception ex) {
            Logger.getLogger(ComprasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Starts a new purchase from an order: supplier, warehouse and lines are copied and stay
     * editable. The order's document and number stay in the header until a purchase document is
     * chosen; with a manually numbered one the number is kept (see CompraSpanModel).
     */
    private void cargarOrden(OrdenesCompra orden) {
        EntityManager em = null;
        try {
            inicializarDatos();
            modeloCompra.setOrdenCompra(orden);
            modeloCompra.getCompra().setProveedor(orden.getProveedor());
            if (orden.getAlmacen() != null) {
                modeloCompra.setValueAt(orden.getAlmacen(), 1, 8);
            }
            modeloCompra.getCompra().setNumero(orden.getNumero());
            em = DBM.getEntityManagerFactory().createEntityManager();
            Query qr = em.createQuery("SELECT d FROM DetalleOrdenCompra d WHERE d.idorden = :orden ORDER BY d.iddetallepk.orden", DetalleOrdenCompra.class);
            qr.setParameter("orden", orden);
            List<DetalleOrdenCompra> detallelist = qr.getResultList();
            for (DetalleOrdenCompra detalleo : detallelist) {
                DetalleOperacion detalle = new DetalleOperacion();
                detalle.setProducto(detalleo.getProducto());
                detalle.setEntrada(detalleo.getCantidad());
                detalle.setCosto(detalleo.getPrecio());
                detalle.setPrecio(detalleo.getPrecio(), Sistema.getInstance().getDecimalesPre());
                modeloDetalle.addRow(detalle);
            }
            modeloCompra.fireTableDataChanged();
            lblMensaje.setText("Orden de Compra No. " + orden.getNumero());
        } catch (Exception ex) {
            Logger.getLogger(ComprasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    private void inicializarDatos() {
        modeloDetalle.clearData();
        modeloCompra.clearData();
        modeloFooter.clearData();
        // The footer row is blank except "TOTAL" before the Monto column and the total under it.
        int colmonto = modeloDetalle.findColumn("Monto");
        Object[] objectFooter = new Object[modeloDetalle.getColumnCount()];
        for (int index = 0; index < objectFooter.length; index++) {
            objectFooter[index] = "";
        }
        objectFooter[colmonto - 1] = "TOTAL";
        objectFooter[colmonto] = 0.;
        modeloFooter.addRow(objectFooter);

        txaObservaciones.setText("");
        modeloCompra.setReadOnly(false);
        modeloDetalle.setReadOnly(false);
        modeloCompra.actualizarExistencias();
        // After modeloCompra.clearData, so the detail points at the header's fresh purchase.
        modeloDetalle.setOperacion(modeloCompra.getCompra());
        seriesList = null;
        // Lines of a purchase are grouped by product only under TODA_OPERACION; SOLO_OPERACIONES
        // is for the warehouse operations screen.
        modeloDetalle.setAgrupar(Sistema.getInstance().getAgrupar() == TipoAgrupacion.TODA_OPERACION);
        lblMensaje.setText("");
    }

    /**
     * Serial numbers listed by hand are asked for each whole unit of a serialized article of a new
     * purchase. false means the series dialog was closed without finishing.
     */
    private boolean numerosSerie() {
        boolean result = true;
        if (Sistema.getInstance().getSeries() == TipoSerie.POR_LISTADO) {
            seriesList = new ArrayList<>();
            for (DetalleOperacion detalle : modeloDetalle.getDetalleList()) {
                if (detalle.getProducto() instanceof Articulos && ((Articulos) detalle.getProducto()).isSerie()) {
                    for (int cont = 0; cont < detalle.getCantidad().intValue(); cont++) {
                        Series serie = new Series();
                        serie.setProducto(detalle.getProducto());
                        seriesList.add(serie);
                    }
                }
            }
            if (!seriesList.isEmpty()) {
                result = false;
                SeriesForm seriesform = new SeriesForm(null, Compras.class, TipoOperacion.ENTRADA);
                seriesform.cargarDatos(seriesList);
                seriesform.setLocationRelativeTo(null);
                seriesform.setVisible(true);
                if (seriesform.isDone()) {
                    result = true;
                }
                seriesform.dispose();
            }
        }
        return result;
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
     * Saves a new purchase, paid through the payment form, or a new purchase order when the
     * header's document is one. A saved purchase on screen is read-only.
     */
    @Override
    public void guardar() {
        if (modeloCompra.getCompra().getIdcompra() != null) {
            JOptionPane.showMessageDialog(this, "La Compra en pantalla es solo de lectura.", "Compra", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (modeloCompra.getDocumento() == null) {
            JOptionPane.showMessageDialog(this, "Debe asignar un documento.", "Compra", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Blank observations are stored as null, and any other text is trimmed.
        modeloCompra.getCompra().setObservaciones(null);
        if (!txaObservaciones.getText().trim().isEmpty()) {
            modeloCompra.getCompra().setObservaciones(txaObservaciones.getText().trim());
        }
        if (modeloCompra.getDocumento().getTipo() == TipoDocumento.ORDEN_COMPRA) {
            if (guardarOrden()) {
                inicializarDatos();
            }
            return;
        }
        // The payment is made to the supplier, so it is asked for before the payment form.
        if (modeloCompra.getCompra().getProveedor() == null) {
            JOptionPane.showMessageDialog(this, "Debe asignar un proveedor.", "Compra", JOptionPane.ERROR_MESSAGE);
            return;
        }
        PrinterDoco printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloCompra.getDocumento().getFileName());
        // A print definition without its own doco takes the one from the document.
        if (printerdoco != null && printerdoco.getDoco() == null) {
            printerdoco.setDoco(modeloCompra.getDocumento().getDoco());
        }
        if (!numerosSerie()) {
            return;
        }
        Compras compra = modeloCompra.getCompra();
        compra.setMonto(modeloDetalle.getTotalPrecio());
        PagoForm pago = new PagoForm(null, true);
        pago.setPago(compra, Tools.getCajaDoc(compra.getDocumento()));
        pago.setLocationRelativeTo(null);
        pago.setVisible(true);
        if (pago.isOK()) {
            asignarCostos(compra);
            OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
            operacionjpa.setSaveData(compra, modeloDetalle.getDetalleList(), pago.getOperacion(), getCostosList(), pago.getMovCajaList(),
                    pago.getMovBancoList(), pago.getCompraCredito(), pago.getMovCuentaPList());
            operacionjpa.setSeriesList(seriesList);
            operacionjpa.setActualizarCostos(true);
            if (operacionjpa.saveData()) {
                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                        compra.getIdcompra(), Compras.class, "Compra, " + compra);
                // An immediate print document prints at once with its extra documents; any other
                // is offered in a menu, and closing that menu keeps the purchase on screen.
                boolean limpiar = true;
                if (printerdoco != null && printerdoco.isInmediato()) {
                    imprimirCompra(printerdoco, true);
                } else if (printerdoco != null) {
                    limpiar = opcionesCompra();
                }
                if (limpiar) {
                    inicializarDatos();
                }
            }
        }
        pago.dispose();
    }

    /**
     * The costs the purchase leaves on its products (the derivado of a derivado line), by the
     * system's costing method: the temporary cost is what Tools.getCostoProducto gives for the
     * line's quantity and cost and, with net costs on, the temporary net cost what it gives for
     * the line's price. OperacionesJPA stores them under setActualizarCostos.
     */
    private void asignarCostos(Compras compra) {
        for (DetalleOperacion detalle : modeloDetalle.getDetalleList()) {
            Productos producto = detalle.getDerivado() != null ? detalle.getDerivado() : detalle.getProducto();
            producto.setCostoTemp(Tools.getCostoProducto(compra.getAlmacen(), producto, detalle.getCantidad(), detalle.getCosto()));
            if (Sistema.getInstance().isCostoNeto()) {
                producto.setCostoNetoTemp(Tools.getCostoProducto(compra.getAlmacen(), producto, detalle.getCantidad(), detalle.getPrecio(), true));
            }
        }
    }

    /**
     * The purchase's costs from the costs assigned to its products (Asignacion de Costos), one per
     * cost: a fixed cost is its value for each unit bought, a percentage that share of the line's
     * amount. A freight of 0.50 on 10 units and a 5% duty on a line of 200 give 5.00 and 10.00.
     */
    private List<CostosCompra> getCostosList() {
        Map<Costos, BigDecimal> montos = new LinkedHashMap<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a.idcosto FROM AsignacionCostos a WHERE a.idproducto = :producto", Costos.class);
            for (DetalleOperacion detalle : modeloDetalle.getDetalleList()) {
                qr.setParameter("producto", detalle.getProducto());
                List<Costos> costoslist = qr.getResultList();
                for (Costos costo : costoslist) {
                    BigDecimal valor = new BigDecimal(costo.getValor().toString());
                    BigDecimal monto;
                    if (costo.getTipo() == TipoCosto.PORCENTAJE) {
                        monto = valor.multiply(new BigDecimal(detalle.getMontoPrecio().toString())).divide(new BigDecimal("100"));
                    } else {
                        monto = valor.multiply(new BigDecimal(detalle.getCantidad().toString()));
                    }
                    montos.merge(costo, monto, BigDecimal::add);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(ComprasForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        List<CostosCompra> costoslist = new ArrayList<>();
        for (BigDecimal monto : montos.values()) {
            CostosCompra costo = new CostosCompra();
            costo.setMonto(monto.setScale(2, RoundingMode.HALF_EVEN).doubleValue());
            costoslist.add(costo);
        }
        return costoslist;
    }

    /**
     * Stores the header and lines as a purchase order in one transaction. The number is the one
     * in the header; with automatic numbering a taken number is raised until free and the
     * document counter follows it, with manual numbering a taken number is refused.
     */
    private boolean guardarOrden() {
        Compras compra = modeloCompra.getCompra();
        List<DetalleOperacion> detallelist = modeloDetalle.getDetalleList();
        if (detallelist == null || detallelist.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Debe agregar un detalle a la operación.", "Orden de Compra", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        EntityManager em = null;
        try {
            em = DBM.getEntityManagerFactory().createEntityManager();
            long numero = compra.getNumero() != null ? compra.getNumero() : 0L;
            if (numero == 0) {
                JOptionPane.showMessageDialog(this, "El número de documento debe ser diferente de 0.", "Orden de Compra", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            boolean valid = false;
            while (!valid) {
                Query qr = em.createQuery("SELECT o FROM OrdenesCompra o WHERE o.numero = :numero AND o.iddocumento = :documento", OrdenesCompra.class);
                qr.setParameter("numero", numero);
                qr.setParameter("documento", compra.getDocumento());
                if (qr.getResultList().isEmpty()) {
                    valid = true;
                } else if (compra.getDocumento().getCorrelativo() == 0) {
                    JOptionPane.showMessageDialog(this, "El número de documento ya fue ingresado.", "Orden de Compra", JOptionPane.ERROR_MESSAGE);
                    return false;
                } else {
                    numero++;
                }
            }
            em.getTransaction().begin();
            if (compra.getDocumento().getCorrelativo() > 0 && numero >= compra.getDocumento().getCorrelativo()) {
                compra.getDocumento().setCorrelativo(numero + 1);
                em.merge(compra.getDocumento());
            }
            OrdenesCompra orden = new OrdenesCompra();
            orden.setIdorden(DBM.getDataBaseManager().getIdClass(OrdenesCompra.class));
            orden.setProveedor(compra.getProveedor());
            orden.setAlmacen(compra.getAlmacen());
            orden.setDocumento(compra.getDocumento());
            orden.setNumero(numero);
            orden.setFecha(compra.getFecha());
            em.persist(orden);
            short index = 1;
            for (DetalleOperacion detalle : detallelist) {
                DetalleOrdenCompra detalleo = new DetalleOrdenCompra();
                detalleo.setOrdenCompra(orden);
                detalleo.setOrden(index);
                detalleo.setProducto(detalle.getProducto());
                detalleo.setCantidad(detalle.getCantidad());
                detalleo.setPrecio(detalle.getPrecio());
                em.persist(detalleo);
                index++;
            }
            em.getTransaction().commit();
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                    orden.getIdorden(), OrdenesCompra.class, "Orden de Compra, " + orden);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(ComprasForm.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "No se pudo Guardar la Orden de Compra.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Annuls the saved purchase on screen after the privilege check and a confirmation. Only a
     * purchase made in this database, by its id range, can be annulled here.
     */
    @Override
    public void eliminar() {
        Compras compra = modeloCompra.getCompra();
        if (compra.getIdcompra() == null) {
            return;
        }
        if (Tools.isOperacionAnulada(compra)) {
            JOptionPane.showMessageDialog(this, "La Compra ya fue Anulada.", "Anular Compra", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (Tools.validarUsuario("Usuario sin privilegio para anular compras.")) {
            Integer identidad = compra.getIdcompra();
            if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB()) {
                JOptionPane.showMessageDialog(this, "Solo se puede anular la Compra donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String[] selections = {"Si", "No"};
            String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea anular la compra en pantalla?", "Anulación de Compra",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);
            if (opcion.equalsIgnoreCase(selections[0])) {
                // An empty reason or a cancelled dialog stops the annulment when the document asks
                // for one.
                if (compra.getDocumento() != null && compra.getDocumento().getMotivoA() == TipoOpcion.SI) {
                    String motivoa = JOptionPane.showInputDialog(null, "Motivo de la Anulación:", "Anulación", JOptionPane.QUESTION_MESSAGE);
                    if (motivoa == null || motivoa.trim().isEmpty()) {
                        return;
                    }
                    compra.setNotasOp(motivoa.trim());
                }
                String descripcion = compra.toString();
                OperacionesJPA anularjpa = new OperacionesJPA(DBM.getDataBaseManager());
                anularjpa.setDeleteData(compra, compra.getFecha());
                if (anularjpa.annulData()) {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            identidad, Compras.class, "Anulación, " + descripcion);
                    inicializarDatos();
                }
            }
        }
    }

    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR":
                buscarCompra();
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
     * Post-save menu. Closing it returns false, so guardar keeps the purchase on screen.
     */
    private boolean opcionesCompra() {
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Nueva compra", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        menuform.dispose();
        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            return opcionesImprimir();
        }
        return true;
    }

    /**
     * Option 1 prints the purchase's own document. Every docList entry advances the index, so a
     * matching template's option is its docList position plus 2.
     */
    private boolean opcionesImprimir() {
        PrinterDoco printerdoco = null;
        if (modeloCompra.getDocumento() == null) {
            return false;
        }
        if (docList != null) {
            MenuForm menuform = new MenuForm(null, true);
            menuform.setLocationRelativeTo(null);
            LinkedHashMap opcionesMap = new LinkedHashMap();
            opcionesMap.put("Imprimir " + modeloCompra.getDocumento(), 1);
            int index = 2;
            for (String doc : docList) {
                if (doc.toLowerCase().contains(modeloCompra.getDocumento().getFileName().toLowerCase())) {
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
            printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), modeloCompra.getDocumento().getFileName());
        }
        imprimirCompra(printerdoco, false);
        return true;
    }

    /**
     * Prints the saved purchase through its document's SISTEMA print definition. With mdoco, every
     * docList template whose name contains the document's file name is printed too.
     */
    private void imprimirCompra(PrinterDoco printerdoco, boolean mdoco) {
        Compras compra = modeloCompra.getCompra();
        if (compra.getIdcompra() == null) {
            JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Imprimir Compra", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (printerdoco == null || printerdoco.getTipo() != TipoImpresion.SISTEMA) {
            JOptionPane.showMessageDialog(this, "No se ha definido un documento de impresión.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The amount in words is built in quetzales, replaced by the purchase currency when set.
        String enletras = NsrTools.getLetterOfNumber(compra.getMonto(), "quetzales");
        if (compra.getMoneda() != null) {
            enletras = enletras.replace("quetzales", compra.getMoneda().getDescripcion());
        }
        Usuarios usuario = SBSesion.getInstance().getUsuario();
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("ALMACEN", compra.getAlmacen().getDescripcion());
        parametros.put("TIPO", compra.getTipo().toString());
        parametros.put("PROVEEDOR", compra.getProveedor().getNombre());
        parametros.put("NIT", compra.getProveedor().getNit());
        parametros.put("FECHA", compra.getFecha());
        parametros.put("NUMERO", compra.getNumero());
        parametros.put("SERIE", compra.getSerie());
        parametros.put("TOTAL", compra.getMonto());
        parametros.put("OBSERVACIONES", compra.getObservaciones());
        parametros.put("ESTADO", compra.getEstado().toString());
        parametros.put("DOCUMENTO", compra.getDocumento().toString());
        parametros.put("USUARIO_OPERACION", modeloCompra.getUsuarioOperacion());
        parametros.put("HORA_OPERACION", modeloCompra.getHoraOperacion());
        if (usuario != null) {
            parametros.put("USUARIO", usuario.getNombre());
        }
        parametros.put("TOTAL_EN_LETRAS", enletras);
        DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
        docoprint.toPrint(printerdoco, new OperacionesDS(compra), parametros);
        if (docList != null && mdoco) {
            for (String doc : docList) {
                if (doc.toLowerCase().contains(compra.getDocumento().getFileName().toLowerCase())) {
                    docoprint.toPrint(doc, new OperacionesDS(compra), parametros);
                }
            }
        }
    }

    private void initListeners() {
        tabCompra.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only cell updates are handled, keyed by the id of the edited header cell.
                if (e.getType() != TableModelEvent.UPDATE) {
                    return;
                }
                String dato = modeloCompra.getIdDato(e.getFirstRow(), e.getColumn());
                if (dato.equalsIgnoreCase("documento")) {
                    // The document decides how many detail lines are allowed.
                    if (modeloCompra.getDocumento() != null) {
                        modeloDetalle.setMaxRows(modeloCompra.getDocumento().getMaxLines());
                    }
                } else if (dato.equalsIgnoreCase("producto") || dato.equalsIgnoreCase("codigo")) {
                    if (!modeloCompra.isReadOnly()) {
                        // Description search: the typed text opens the quick search.
                        if (modeloCompra.getProductoDescrip() != null) {
                            BusquedaRapidaForm busqueda = new BusquedaRapidaForm(null, Compras.class, null, modeloCompra.getCompra().getAlmacen());
                            busqueda.setLocationRelativeTo(null);
                            busqueda.cargarDatos(modeloCompra.getProductoDescrip());
                            busqueda.setVisible(true);
                            if (busqueda.isDone()) {
                                for (Productos producto : busqueda.getProductosList()) {
                                    agregarDetalle(producto, producto.getValorTemp());
                                    producto.setValorTemp(0.);
                                }
                            }
                            busqueda.dispose();
                            modeloCompra.clearProducto();
                            tabCompra.requestFocus();
                        } else if (modeloCompra.getProducto() != null) {
                            // A product found directly presets quantity 1 and moves to the
                            // quantity cell.
                            modeloCompra.setCantidad(1.0);
                            tabCompra.changeSelection(2, 4, false, false);
                        } else {
                            tabCompra.requestFocus();
                        }
                    }
                } else if (dato.equalsIgnoreCase("codbar")) {
                    // A barcode adds the product at once, with the header quantity or 1.
                    if (modeloCompra.getProducto() != null) {
                        double cantidad = 1;
                        if (modeloCompra.getCantidad() != null) {
                            cantidad = modeloCompra.getCantidad();
                        }
                        agregarDetalle(modeloCompra.getProducto(), cantidad);
                        modeloCompra.clearProducto();
                    } else {
                        tabCompra.requestFocus();
                    }
                } else if (dato.equalsIgnoreCase("cantidad")) {
                    if (modeloCompra.getProducto() != null) {
                        agregarDetalle(modeloCompra.getProducto(), modeloCompra.getCantidad());
                        modeloCompra.clearProducto();
                    }
                    // Back to the product cell for the next line.
                    tabCompra.changeSelection(2, 1, false, false);
                } else if (dato.equalsIgnoreCase("numerodoc")) {
                    if (modeloCompra.isNumDoc() && modeloCompra.getDocumento() != null) {
                        buscarNumero();
                    }
                }
            }
        });
        tabCompra.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // F2 on header row 2 switches the product search between description, code and
                // barcode.
                if (tabCompra.getSelectedRow() == 2 && e.getKeyCode() == KeyEvent.VK_F2) {
                    modeloCompra.cambiarTipoBusqueda();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Down on header row 2 moves into the first detail row when there is one.
                if (tabCompra.getSelectedRow() == 2 && tabDetCompra.getRowCount() > 0 && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    tabDetCompra.changeSelection(0, 0, false, false);
                    tabDetCompra.requestFocusInWindow();
                }
            }
        });
        // The total is recomputed on every detail change and written under the Monto column.
        tabDetCompra.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                modeloFooter.setValueAt(modeloDetalle.getTotalPrecio(), 0, modeloDetalle.findColumn("Monto"));
            }
        });
        tabDetCompra.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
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
                // Footer column i takes the width of detail column i; min and max pin it.
                TableColumnModel tableColumnModel = tabDetCompra.getColumnModel();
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
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component componente = e.getComponent();
                componente.requestFocus();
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
    private JScrollPane jScrollPane3;
    private JScrollPane jspDatosCompra;
    private JLabel lblMensaje;
    private JTable tabDetCompra;
    private JTable tabFooter;
    private JTextArea txaObservaciones;
}
