/*
 * Lists pending orders for a chosen warehouse and date, shows the lines of the order picked in the
 * list, and pays or deletes the orders whose boxes are checked. The constructor must build the
 * components, then the models, renderers and listeners, then the saved column widths, in that
 * order. nuevo fills the list model. A selection in the list calls cargarDetalle, and each change
 * to the detail model pushes a new total into the footer. guardar and eliminar read the checked
 * orders from the list model, then call nuevo to reload the list. ColumnListener sets saveConfig,
 * which is read when the frame closes.
 */
package brimevel.frm;

import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nescer.system.enu.TipoEstado;
import nescer.system.utl.NsrTools;
import nescer.table.frm.DialogSpanForm;
import nescer.table.frm.InternalForm;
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
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ctr.VentasJpaController;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ctr.EntregasJPA;
import brimevel.spm.FooterPedidosSpanModel;
import brimevel.spm.PagoSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.tbm.DetalleVentaTableModel;
import brimevel.tbm.PedidosEsperaTableModel;
import brimevel.utl.Tools;

/**
 * Internal form for the orders waiting (sales EN_SOLICITUD) when dispatch is not by routes. The
 * warehouse and date above choose the orders listed, the detail table shows the lines of the
 * order selected in the list, and the footer their total. Saving pays the checked orders in cash
 * on a cash box, which leaves them OPERADO; deleting removes the checked orders.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class PedidosForm extends InternalForm {

    // Lines of the single order last picked in the list; initListeners ties the footer total to
    // this model's change events.
    private final DetalleVentaTableModel modeloDetalle;
    private final FooterPedidosSpanModel modeloFooter;
    // Holds the listed orders and their check flags; guardar and eliminar take getSelectList from
    // it, and guardar takes getMonto.
    private final PedidosEsperaTableModel modeloPedidosEsp;
    private final SpanTable tabFooter;
    private final TableFilterHeader filter;
    // Set by ColumnListener and read only in formInternalFrameClosed; the constructor resets it to
    // false after the saved widths are loaded.
    private boolean saveConfig;

    // initComponents must run first, because every component field is created there and the later
    // steps use them.
    public PedidosForm() {
        initComponents();
        // The date chooser starts on the date SistemaSTM holds right after setDate runs.
        SistemaSTM.getInstance().setDate();
        jdcFecha.setDate(SistemaSTM.getInstance().getDate());
        cargarAlmacenes();
        // The filter header needs tabPedidosEspera, so it can only be created after
        // initComponents. It also installs the row sorter the selection uses.
        filter = new TableFilterHeader(tabPedidosEspera, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(), AutoChoices.DISABLED);

        modeloDetalle = new DetalleVentaTableModel();
        modeloFooter = new FooterPedidosSpanModel();
        // The footer is display only: it has no row or column selection and its cells use the span
        // renderer.
        tabFooter = new SpanTable(modeloFooter, 25);
        tabFooter.setRowSelectionAllowed(false);
        tabFooter.setColumnSelectionAllowed(false);
        jspFooter.setViewportView(tabFooter);
        tabFooter.setDefaultRenderer(Object.class, new SpanCellRenderer(18));

        FormatCellRenderer render = new FormatCellRenderer(null, null, 14);
        FormatCellEditor editor = new FormatCellEditor();
        tabDetPedido.setModel(modeloDetalle);
        // The "Cantidad" column index is taken right after setModel, and the same view index
        // centres that column in both the renderer and the editor.
        int colc = tabDetPedido.convertColumnIndexToView(modeloDetalle.findColumn("Cantidad"));
        render.setColAlignment(colc, SwingConstants.CENTER);
        editor.setColAlignment(colc, SwingConstants.CENTER);
        // Only String and Double columns get the format editor and renderer; columns of other
        // classes keep the JTable defaults.
        tabDetPedido.setDefaultEditor(String.class, editor);
        tabDetPedido.setDefaultEditor(Double.class, editor);
        tabDetPedido.setDefaultRenderer(String.class, render);
        tabDetPedido.setDefaultRenderer(Double.class, render);

        modeloPedidosEsp = new PedidosEsperaTableModel();
        // Replaces the placeholder model set in initComponents.
        tabPedidosEspera.setModel(modeloPedidosEsp);
        tabPedidosEspera.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Binds Enter in the ancestor map to the table's own selectNextRowCell action, so Enter
        // moves down a row, and through the selection listener loads that order's lines.
        tabPedidosEspera.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectNextRowCell");

        // Cleared before the listeners are attached, so the first reset fires none of them.
        inicializarDatos();
        // Must come after setModel at the detail table, because the model listener attaches to
        // whatever model the table holds at that moment.
        initListeners();
        // Saved widths are loaded before the column listeners are attached, so only a resize by
        // the user marks the layout to be saved.
        saveConfig = false;
        // The path has to be set before any loadColsSet call reads a layout.
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabDetPedido, "DetPedidos");
        TabSettings.loadColsSet(tabPedidosEspera, "DetPedidosEsp");
        // The footer's layout is loaded here, but closing saves only the other two tables.
        TabSettings.loadColsSet(tabFooter, modeloFooter.getModelName());
        // Only the columns that exist at this point get a width listener.
        for (int i = 0; i < tabDetPedido.getColumnCount(); i++) {
            TableColumn col = tabDetPedido.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
        for (int i = 0; i < tabPedidosEspera.getColumnCount(); i++) {
            TableColumn col = tabPedidosEspera.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
    }

    /**
     * Grid rows: 0 warehouse and date, 1 the orders list with the select-all box beside it, 2 the
     * detail and 3 the footer. Only the orders list takes extra height.
     */
    private void initComponents() {

        jpDatos = new JPanel();
        lblAlmacen = new JLabel();
        cmbAlmacen = new JComboBox();
        lblFecha = new JLabel();
        jdcFecha = new JDateChooser();
        jScrollPane4 = new JScrollPane();
        tabPedidosEspera = new JTable();
        chkSelect = new JCheckBox();
        jScrollPane2 = new JScrollPane();
        tabDetPedido = new JTable();
        jspFooter = new JScrollPane();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Of all the frame events, only the close does any work.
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

        jpDatos.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
        lblAlmacen.setFont(new Font("Tahoma", 1, 12));
        lblAlmacen.setText("Almacen:");
        jpDatos.add(lblAlmacen);
        cmbAlmacen.setFont(new Font("Tahoma", 0, 14));
        cmbAlmacen.setPreferredSize(new Dimension(300, 27));
        jpDatos.add(cmbAlmacen);
        lblFecha.setFont(new Font("Tahoma", 1, 12));
        lblFecha.setText("Fecha:");
        jpDatos.add(lblFecha);
        jdcFecha.setFont(new Font("Tahoma", 0, 14));
        jdcFecha.setPreferredSize(new Dimension(150, 27));
        jpDatos.add(jdcFecha);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 25, 5, 30);
        getContentPane().add(jpDatos, gridBagConstraints);

        tabPedidosEspera.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Detalle"}));
        tabPedidosEspera.setRowHeight(27);
        jScrollPane4.setViewportView(tabPedidosEspera);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // ipadx adds 1000 pixels of internal padding to the list's width, so pack opens the form
        // wide.
        gridBagConstraints.ipadx = 1000;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 5, 5);
        getContentPane().add(jScrollPane4, gridBagConstraints);

        chkSelect.setFont(new Font("Tahoma", 0, 14));
        chkSelect.setText("Seleccionar Todo");
        chkSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkSelectActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 0, 0, 30);
        getContentPane().add(chkSelect, gridBagConstraints);

        // With equal minimum and preferred heights and no weighty, the detail pane stays 200
        // pixels high, and extra height goes to the orders list.
        jScrollPane2.setMaximumSize(new Dimension(32767, 200));
        jScrollPane2.setMinimumSize(new Dimension(23, 200));
        jScrollPane2.setPreferredSize(new Dimension(452, 200));

        tabDetPedido.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"Detalle"}));
        tabDetPedido.setRowHeight(27);
        jScrollPane2.setViewportView(tabDetPedido);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 0, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        // The footer is held at 40 pixels high in the same way.
        jspFooter.setMaximumSize(new Dimension(32767, 40));
        jspFooter.setMinimumSize(new Dimension(23, 40));
        jspFooter.setPreferredSize(new Dimension(2, 40));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 30, 30);
        getContentPane().add(jspFooter, gridBagConstraints);

        // pack sizes the frame from the preferred sizes, including the ipadx padding above.
        pack();
    }

    /**
     * Column widths are written only if a user changed a width while the form was open.
     */
    private void formInternalFrameClosed(InternalFrameEvent evt) {
        if (saveConfig) {
            TabSettings.saveColsSet(tabDetPedido, "DetPedidos");
            TabSettings.saveColsSet(tabPedidosEspera, "DetPedidosEsp");
        }
    }

    /**
     * Walks the view rows, so only the orders visible through the filter header are checked or
     * unchecked.
     */
    private void chkSelectActionPerformed(ActionEvent evt) {
        // row is declared outside the loop so that afterwards it holds the visible row count; with
        // no visible rows nothing fires.
        int row = 0;
        for (; row < tabPedidosEspera.getRowCount(); row++) {
            // View rows are mapped to model rows through the sorter the filter header installed.
            // For example, with 10 orders and a filter that shows 3, only those 3 change.
            int index = tabPedidosEspera.getRowSorter().convertRowIndexToModel(row);
            modeloPedidosEsp.getObject(index).setSelect(chkSelect.isSelected());
        }
        if (row > 0) {
            // A full data change also makes JTable clear its selection; the selection listener
            // ignores the cleared state, so the detail keeps the last order shown.
            modeloPedidosEsp.fireTableDataChanged();
        }
    }

    /**
     * The enabled warehouses, after a blank entry that lists the orders of every warehouse.
     */
    private void cargarAlmacenes() {
        // The entity manager is closed in finally, whether the query succeeds or fails.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Almacenes> almaceneslist = qr.getResultList();
            // The null entry is added only after the query returns, so a failed query leaves the
            // combo empty, without the blank choice.
            cmbAlmacen.addItem(null);
            for (Almacenes almacen : almaceneslist) {
                cmbAlmacen.addItem(almacen);
            }
        } catch (Exception ex) {
            Logger.getLogger(PedidosForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Shows an order's lines, read-only. They are loaded once and kept on the sale, so selecting
     * it again does not query.
     */
    private void cargarDetalle(Ventas venta) {
        EntityManager em = null;
        try {
            // The table is cleared first, so a failed load leaves it empty or partly filled
            // instead of showing a previous order.
            modeloDetalle.clearData();
            modeloDetalle.setOperacion(venta);
            // A null list means the lines were never loaded; an empty list that was loaded before
            // is reused without a new query.
            if (venta.getDetalleList() == null) {
                em = DBM.getEntityManagerFactory().createEntityManager();
                // Lines come sorted by their orden key part, so they appear in the order they were
                // entered.
                Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                qr.setParameter("operacion", venta);
                List<DetalleOperacion> detalleventa = qr.getResultList();
                venta.setDetalleList(detalleventa);
            }
            for (DetalleOperacion detalle : venta.getDetalleList()) {
                modeloDetalle.addRow(detalle);
            }
        } catch (Exception ex) {
            Logger.getLogger(PedidosForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // An entity manager exists only when a query ran.
            if (em != null) {
                em.close();
            }
        }
    }

    // Resets all three models and the select-all box; nuevo and cancelar both start here.
    private void inicializarDatos() {
        modeloDetalle.clearData();
        modeloFooter.clearData();
        modeloPedidosEsp.clearData();
        modeloDetalle.setReadOnly(true);
        // setSelected fires no action event, so the check flags in the list model are left as they
        // are.
        chkSelect.setSelected(false);
    }

    /**
     * Lists the orders of the chosen warehouse dated up to the chosen date.
     */
    @Override
    public void nuevo() {
        inicializarDatos();
        // A blank warehouse entry passes null here.
        modeloPedidosEsp.cargarDatos((Almacenes) cmbAlmacen.getSelectedItem(), jdcFecha.getDate());
        if (modeloPedidosEsp.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "No hay Pedidos pendientes.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @Override
    public void cancelar() {
        // Clears the tables but keeps the chosen warehouse and date, so nuevo lists the same
        // orders again.
        inicializarDatos();
    }

    /**
     * Pays the checked orders in cash: the payment dialog takes the cash box, the description and
     * the cash received, with their amount preset. The orders keep their document and number.
     * Closing the dialog without finishing changes nothing.
     */
    @Override
    public void guardar() {
        // Works on the checked orders, not on the row highlighted in the table.
        List<Ventas> ventaslist = modeloPedidosEsp.getSelectList();
        if (ventaslist.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Debe seleccionar al menos un Pedido.", "Aviso", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The payment model gets the chosen warehouse, which is null when the blank entry is
        // selected.
        PagoSpanModel modelo = new PagoSpanModel((Almacenes) cmbAlmacen.getSelectedItem());
        modelo.getOperacion().setFecha(SistemaSTM.getInstance().getDate());
        // With one order the description names it through its toString; with two or more a fixed
        // text is used.
        if (ventaslist.size() > 1) {
            modelo.getOperacion().setDescripcion("Pago Varios Pedidos");
        } else {
            modelo.getOperacion().setDescripcion("Pago " + ventaslist.get(0).toString());
        }
        modelo.getOperacion().setEstado(TipoEstadoOpe.OPERADO);
        DialogSpanForm pagoform = new DialogSpanForm("Pago Efectivo", modelo);
        pagoform.setName("Pago");
        pagoform.setSize(500, 225);
        modelo.setTotal(modeloPedidosEsp.getMonto());
        modelo.setEfectivo(modeloPedidosEsp.getMonto());
        pagoform.setLocationRelativeTo(null);
        // isDone and getObject are read as soon as setVisible returns, and the dialog is disposed
        // whether or not it finished.
        pagoform.setVisible(true);
        OperacionesCaja operacioncaja = null;
        if (pagoform.isDone()) {
            operacioncaja = (OperacionesCaja) pagoform.getObject();
        }
        pagoform.dispose();
        if (operacioncaja == null) {
            return;
        }
        EntregasJPA entregasjpa = new EntregasJPA(DBM.getDataBaseManager());
        // On success the log records the new cash operation's id, and nuevo reloads the same
        // warehouse and date, showing the "no pending orders" notice if the list comes back empty.
        if (entregasjpa.saveData(operacioncaja, null, ventaslist)) {
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                    operacioncaja.getIdoperacion(), OperacionesCaja.class, "Pago de Pedidos, " + operacioncaja.getDescripcion());
            nuevo();
        } else {
            JOptionPane.showMessageDialog(this, "No se pudo Guardar la Operación.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Deletes the checked orders after the privilege check and a confirmation. A single log entry
     * with id 0 records the batch.
     */
    @Override
    public void eliminar() {
        // With nothing checked this returns silently, unlike guardar, which warns.
        List<Ventas> ventaslist = modeloPedidosEsp.getSelectList();
        if (ventaslist.isEmpty()) {
            return;
        }
        if (Tools.validarUsuario("Usuario sin privilegio para eliminar pedidos.")) {
            String[] selections = {"Si", "No"};
            // The choices are "Si" and "No", with "No" as the default, so only an explicit "Si"
            // deletes.
            String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea eliminar los Pedidos seleccionados?", "Aviso",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);
            if (opcion.equalsIgnoreCase("si")) {
                VentasJpaController ventasjpa = new VentasJpaController(DBM.getEntityManagerFactory());
                // Each order is destroyed by its id, one after another.
                for (Ventas venta : ventaslist) {
                    ventasjpa.destroy(venta.getIdventa());
                }
                // A single log entry covers the whole batch instead of one per order.
                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                        0, Ventas.class, "Eliminación de Pedidos ");
                nuevo();
            }
        }
    }

    // This form responds to no event keys.
    @Override
    public void evento(String key) {
    }

    /**
     * This form has no single dynamic table model.
     */
    public DynamicTableModel getModel() {
        // Callers get null, not a model.
        return null;
    }

    private void initListeners() {
        tabPedidosEspera.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate selection events and cleared selections.
                if (!e.getValueIsAdjusting() && tabPedidosEspera.getSelectedRow() > -1) {
                    // The view row is mapped to the model, because the filter header can hide or
                    // reorder rows.
                    int row = tabPedidosEspera.convertRowIndexToModel(tabPedidosEspera.getSelectedRow());
                    if (row >= 0) {
                        cargarDetalle(modeloPedidosEsp.getObject(row));
                    }
                }
            }
        });
        // The footer total follows every change to the detail model.
        tabDetPedido.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Every detail change, including a clear, recomputes the footer from the detail's
                // price total.
                modeloFooter.setTotal(modeloDetalle.getTotalPrecio());
            }
        });
        // The listener is on the frame, so a click on an empty part of the form moves focus to the
        // frame itself.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component component = e.getComponent();
                component.requestFocus();
            }
        });
    }

    /**
     * Marks the column layout for saving whenever a column's preferred width changes.
     */
    class ColumnListener implements PropertyChangeListener {

        /**
         * Only preferredWidth changes count; every other column property is ignored.
         */
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("preferredWidth")) {
                saveConfig = true;
            }
        }
    }

    // Component fields are created in initComponents and are null until it runs.
    private JCheckBox chkSelect;
    private JComboBox cmbAlmacen;
    private JDateChooser jdcFecha;
    private JPanel jpDatos;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane4;
    private JScrollPane jspFooter;
    private JLabel lblAlmacen;
    private JLabel lblFecha;
    private JTable tabDetPedido;
    // After the constructor, this table holds modeloPedidosEsp and carries the filter header and
    // its row sorter.
    private JTable tabPedidosEspera;
}
