/*
 * Builds, saves, loads, annuls and prints service orders. The header span model holds the current
 * order, and a null idcotizacion marks it as new, which is what guardar, eliminar and
 * imprimirOrden check. Listeners chain the parts together: an update of the header's entry line
 * calls agregarDetalle, any change of the detail model writes the new total into the footer's
 * single row, and width changes of the detail columns are copied to the footer columns.
 * cargarOrden and eliminar end in inicializarDatos, as does a successful guardar unless the print
 * menu is closed, so editing is enabled again after each of them. The footer row must exist before
 * the detail listener fires, which is why inicializarDatos runs in the constructor.
 */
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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import nescer.print.bns.DocoPrint;
import nescer.print.bns.PrinterDoco;
import nescer.print.enu.TipoImpresion;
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

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ctr.CotizacionesJPA;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.com.DBM;
import brimevel.ctr.OrdenesServicioJpaController;
import brimevel.dsm.CotizacionDS;
import brimevel.ent.OrdenesServicio;
import brimevel.prd.ent.Productos;
import brimevel.spm.OrdenSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Usuarios;
import brimevel.tbm.FooterTableModel;
import brimevel.tbm.SearchCotizacionesTableModel;
import brimevel.utl.TextFieldLimit;
import brimevel.utl.Tools;

/**
 * Internal form for one service order. A span table holds the header (document, warehouse,
 * client, dates, seller) and the entry cells for a service and its quantity; each entered service
 * becomes a line of the detail table, and a one-row footer holds the total. The order is an
 * OrdenesServicio, a Cotizaciones subtype, so it is saved with its lines through CotizacionesJPA
 * and printed with CotizacionDS.
 */
@SuppressWarnings({"serial", "rawtypes"})
public class OrdenesForm extends InternalForm {

    // Built in the constructor over modeloOrden instead of in initComponents, and placed in
    // jspDatosOrden.
    private final SpanTable tabOrden;
    private final OrdenSpanModel modeloOrden;
    // Holds the lines of the order on screen; guardar passes its list to CotizacionesJPA.
    private final DetalleOrdenTableModel modeloDetalle;
    // Holds one row only, and its last column carries the total.
    private final FooterTableModel modeloFooter;

    public OrdenesForm() {
        initComponents();

        SistemaSTM.getInstance().setDate();
        // initComponents leaves the placeholder "Mensaje" in the label.
        lblMensaje.setText("");

        modeloOrden = new OrdenSpanModel();
        tabOrden = new SpanTable(modeloOrden);
        // Enter runs "selectColumnCell" on the header instead of moving to the next row.
        tabOrden.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosOrden.setViewportView(tabOrden);
        // Registered for Object, so the span renderer and the span model's editor apply to every
        // header cell.
        tabOrden.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabOrden.setDefaultEditor(Object.class, modeloOrden.getCellEditor());

        modeloDetalle = new DetalleOrdenTableModel();
        tabDetOrden.setModel(modeloDetalle);
        FormatCellEditor editor = new FormatCellEditor();
        FormatCellRenderer render = new FormatCellRenderer();
        // Column 0, the quantity, is centred both while editing and while displayed.
        editor.setColAlignment(0, SwingConstants.CENTER);
        render.setColAlignment(0, SwingConstants.CENTER);
        // The editor is only needed for Double, the class of the two editable columns, quantity
        // and price.
        tabDetOrden.setDefaultEditor(Double.class, editor);
        tabDetOrden.setDefaultRenderer(String.class, render);
        tabDetOrden.setDefaultRenderer(Double.class, render);

        // The footer has the detail's column count, so the margin listener can copy widths index
        // by index and the total goes in the last column.
        modeloFooter = new FooterTableModel(modeloDetalle.getColumnCount());
        tabFooter.setModel(modeloFooter);
        // Without a header the footer row sits directly under the detail, lined up by the width
        // listener in initListeners.
        tabFooter.setTableHeader(null);
        tabFooter.setRowSelectionAllowed(false);
        tabFooter.setColumnSelectionAllowed(false);
        render = new FormatCellRenderer(BorderFactory.createEtchedBorder());
        tabFooter.setDefaultRenderer(Double.class, render);
        tabFooter.setDefaultRenderer(String.class, render);

        // The columns of ordeneservicio and cotizaciones hold 200 and 250 characters.
        txtEquipo.setDocument(new TextFieldLimit(200));
        txaDescripcion.setDocument(new TextFieldLimit(200));
        txaObservaciones.setDocument(new TextFieldLimit(250));

        // Besides clearing, this adds the footer's single row, which the detail listener writes
        // into from then on.
        inicializarDatos();
        // Listeners go on the models set above, not on the placeholders of initComponents.
        initListeners();

        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        // Only the header table restores saved column settings; the detail and footer keep their
        // default widths.
        TabSettings.loadColsSet(tabOrden, modeloOrden.getModelName());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jspDatosOrden = new JScrollPane();
        lblMensaje = new JLabel();
        lblEquipo = new JLabel();
        txtEquipo = new JTextField();
        lblDescripcion = new JLabel();
        jScrollPane4 = new JScrollPane();
        txaDescripcion = new JTextArea();
        jScrollPane2 = new JScrollPane();
        tabDetOrden = new JTable();
        jScrollPane3 = new JScrollPane();
        tabFooter = new JTable();
        jLabel5 = new JLabel();
        jScrollPane1 = new JScrollPane();
        txaObservaciones = new JTextArea();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Grid rows: 0 header table, 1 message, 2 equipment, 3 description, 4 detail, 5 footer and
        // 6 observations. Only the detail has weighty, so it takes any extra height.
        getContentPane().setLayout(new GridBagLayout());

        jspDatosOrden.setMaximumSize(new Dimension(32767, 100));
        jspDatosOrden.setMinimumSize(new Dimension(23, 100));
        jspDatosOrden.setPreferredSize(new Dimension(2, 100));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosOrden, gridBagConstraints);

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

        lblEquipo.setFont(new Font("Tahoma", 1, 12));
        lblEquipo.setText("Equipo");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 30, 0, 0);
        getContentPane().add(lblEquipo, gridBagConstraints);

        txtEquipo.setFont(new Font("Tahoma", 0, 14));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 0, 30);
        getContentPane().add(txtEquipo, gridBagConstraints);

        lblDescripcion.setFont(new Font("Tahoma", 1, 12));
        lblDescripcion.setText("Descripción");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 30, 0, 0);
        getContentPane().add(lblDescripcion, gridBagConstraints);

        jScrollPane4.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane4.setMinimumSize(new Dimension(6, 50));
        jScrollPane4.setPreferredSize(new Dimension(206, 50));

        txaDescripcion.setColumns(20);
        txaDescripcion.setFont(new Font("Tahoma", 0, 14));
        txaDescripcion.setLineWrap(true);
        txaDescripcion.setRows(2);
        txaDescripcion.setWrapStyleWord(true);
        jScrollPane4.setViewportView(txaDescripcion);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 0, 30);
        getContentPane().add(jScrollPane4, gridBagConstraints);

        // Placeholder model, replaced by DetalleOrdenTableModel in the constructor; the key
        // listener below is on the table, so it survives that replacement.
        tabDetOrden.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Detalle"
            }));
        tabDetOrden.setRowHeight(27);
        tabDetOrden.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabDetOrdenKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabDetOrden);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 30, 0, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        // The footer is 30 pixels high, enough for its single 27-pixel row, and never scrolls.
        jScrollPane3.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane3.setMaximumSize(new Dimension(32767, 30));
        jScrollPane3.setMinimumSize(new Dimension(23, 30));
        jScrollPane3.setPreferredSize(new Dimension(452, 30));

        // Placeholder model, replaced by the FooterTableModel in the constructor.
        tabFooter.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Total"
            }));
        tabFooter.setRowHeight(27);
        jScrollPane3.setViewportView(tabFooter);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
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
        gridBagConstraints.gridy = 6;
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
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 20, 30);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void tabDetOrdenKeyPressed(KeyEvent evt) {//GEN-FIRST:event_tabDetOrdenKeyPressed
        int row = tabDetOrden.getSelectedRow();
        // Keys pressed with no line selected are ignored.
        if (row == -1) {
            return;
        }
        // Delete removes the selected line of an editable order, and Up from the first line goes
        // back to the service cell of the header.
        if (!modeloDetalle.isReadOnly() && evt.getKeyCode() == KeyEvent.VK_DELETE) {
            // The delete event reaches the detail listener, which rewrites the footer total.
            modeloDetalle.removeRow(row);
        } else if (evt.getKeyCode() == KeyEvent.VK_UP && row == 0) {
            // Cell (2, 1) is the service cell of the entry line, the same cell the header listener
            // returns to after adding a line.
            tabOrden.changeSelection(2, 1, false, false);
            tabOrden.requestFocusInWindow();
        }
    }//GEN-LAST:event_tabDetOrdenKeyPressed

    /**
     * Adds a line for the service at its current price. A service already in the detail only has
     * its quantity increased.
     */
    private void agregarDetalle(Productos producto, double cantidad) {
        // A null product adds nothing.
        if (producto != null) {
            // Matching uses Productos.equals. sumCantidad goes through setValueAt, so the summed
            // quantity is converted with the unit's decimals and dropped unless it is positive.
            int row = modeloDetalle.getDetalleRow(producto);
            if (row != -1) {
                modeloDetalle.sumCantidad(cantidad, row);
                return;
            }
            DetalleCotizacion detalle = new DetalleCotizacion();
            detalle.setProducto(producto);
            detalle.setCantidad(cantidad);
            // New lines start at the product's current price with no discount, in line with the
            // zero order discount set in guardar.
            detalle.setPrecio(Tools.getPrecio(producto));
            detalle.setDescuento(0.);
            // The insert event reaches the detail listener, so the footer total is updated before
            // the scrolling below.
            modeloDetalle.addRow(detalle);

            // Shows the line just added.
            row = tabDetOrden.getRowCount() - 1;
            Rectangle rect = tabDetOrden.getCellRect(row, 0, true);
            tabDetOrden.scrollRectToVisible(rect);
        }
    }

    /**
     * With no order given, the user picks one of the header's document in a search. The order is
     * shown read-only; an annulled one also shows a notice.
     */
    private void cargarOrden(OrdenesServicio orden) {
        EntityManager em = null;
        try {
            if (orden == null) {
                // The search lists only orders of the document currently chosen in the header.
                SearchCotizacionesTableModel modelo = new SearchCotizacionesTableModel(OrdenesServicio.class);
                SearchForm busqueda = new SearchForm(modelo, 3, Sistema.getInstance().isAsterisco(), true);
                modelo.setDocumento(modeloOrden.getOrden().getDocumento());
                modelo.cargarDatos();
                busqueda.setLocationRelativeTo(this);
                busqueda.setVisible(true);
                // When the search yields null, nothing below runs and the screen is left as it
                // was.
                orden = (OrdenesServicio) busqueda.getSelectObject();
                busqueda.dispose();
            }
            if (orden != null) {
                // Clearing first drops the previous lines and any read-only state before the
                // loaded order is shown.
                inicializarDatos();
                modeloOrden.setOrden(orden);
                modeloOrden.fireTableDataChanged();
                txtEquipo.setText(orden.getEquipo());
                txaDescripcion.setText(orden.getDescripcion());
                txaObservaciones.setText(orden.getObservaciones());

                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr;
                // The line order follows a system setting: by product code, by description, or by
                // the stored line number when neither is set.
                switch (Sistema.getInstance().getOrdenDetalle()) {
                    case CODIGO:
                        qr = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion = :orden ORDER BY d.idproducto.codigo", DetalleCotizacion.class);
                        break;
                    case DESCRIPCION:
                        qr = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion = :orden ORDER BY d.idproducto.descripcion", DetalleCotizacion.class);
                        break;
                    default:
                        qr = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion = :orden ORDER BY d.iddetallepk.orden", DetalleCotizacion.class);
                        break;
                }
                qr.setParameter("orden", orden);
                List<DetalleCotizacion> detallelist = qr.getResultList();
                for (DetalleCotizacion detalle : detallelist) {
                    // Each added line fires an insert event, so the footer total builds up to the
                    // saved amount as the lines arrive.
                    modeloDetalle.addRow(detalle);
                }

                // The flags are set after the lines are added. guardar refuses the order in any
                // case, because its idcotizacion is set.
                modeloOrden.setReadOnly(true);
                modeloDetalle.setReadOnly(true);
                txtEquipo.setEditable(false);
                txaDescripcion.setEditable(false);
                txaObservaciones.setEditable(false);

                if (orden.getEstado() == TipoEstadoOpe.ANULADO) {
                    lblMensaje.setText("ORDEN ANULADA");
                }
            }
        } catch (Exception ex) {
            // Failures are only logged; the EntityManager may still be null if the failure came
            // from the search.
            Logger.getLogger(OrdenesForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Clears the header (which keeps its first document and warehouse as defaults), the entry
     * cells, the lines and the text fields, and makes everything editable again.
     */
    private void inicializarDatos() {
        modeloOrden.clearData();
        modeloOrden.clearProducto();
        modeloOrden.setReadOnly(false);
        // The detail is cleared while the footer still has its row, because the detail listener
        // writes the total into footer row 0.
        modeloDetalle.clearData();
        modeloDetalle.setReadOnly(false);
        modeloFooter.clearData();

        // Blank cells, then "TOTAL" in the next to last column and the amount in the last one.
        Object[] objectFooter = new Object[modeloDetalle.getColumnCount()];
        int index;
        for (index = 0; index < modeloDetalle.getColumnCount() - 2; index++) {
            objectFooter[index] = "";
        }
        objectFooter[index++] = "TOTAL";
        objectFooter[index] = 0.;
        modeloFooter.addRow(objectFooter);

        txtEquipo.setText("");
        txaDescripcion.setText("");
        txaObservaciones.setText("");
        // Undoes the read-only state left by cargarOrden.
        txtEquipo.setEditable(true);
        txaDescripcion.setEditable(true);
        txaObservaciones.setEditable(true);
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

    @Override
    public void guardar() {
        // A loaded order is read-only; only a new one is saved.
        if (modeloOrden.getOrden().getIdcotizacion() == null) {
            OrdenesServicio orden = modeloOrden.getOrden();
            // Blank texts are stored as null, others trimmed.
            orden.setEquipo(getTexto(txtEquipo.getText()));
            orden.setDescripcion(getTexto(txaDescripcion.getText()));
            orden.setObservaciones(getTexto(txaObservaciones.getText()));
            // The amount is the detail total, already rounded to 2 decimals by getTotal.
            orden.setMonto(modeloDetalle.getTotal());
            orden.setDescuento(0.);
            // New orders start PENDIENTE, a state eliminar accepts for annulment.
            orden.setEstado(TipoEstadoOpe.PENDIENTE);
            // Without a seller chosen, the one linked to the session user is stored.
            modeloOrden.setVendedor(modeloOrden.getVendedor());

            PrinterDoco printerdoco = null;
            if (orden.getDocumento() != null) {
                // The print layout is looked up by the file name of the order's document; with no
                // document there is no layout, so nothing is printed after saving.
                printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), orden.getDocumento().getFileName());
                // A print layout without its own doco takes the one of the order's document.
                if (printerdoco != null && printerdoco.getDoco() == null) {
                    printerdoco.setDoco(orden.getDocumento().getDoco());
                }
            }

            // The order is new, so CotizacionesJPA numbers every line from 1.
            CotizacionesJPA ordenjpa = new CotizacionesJPA(DBM.getDataBaseManager());
            // When saveData fails, nothing is reset and the order stays on screen so it can be
            // saved again.
            if (ordenjpa.saveData(orden, modeloDetalle.getDetalleList())) {
                // The log entry uses the id the save has just assigned.
                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                        orden.getIdcotizacion(), OrdenesServicio.class, orden.toString());

                // An immediate layout prints at once; any other layout offers the menu, and closing
                // that menu keeps the saved order on screen.
                boolean flag = true;
                if (printerdoco != null && printerdoco.isInmediato()) {
                    // The layout already loaded is passed on, so imprimirOrden does not look it up
                    // again.
                    imprimirOrden(printerdoco);
                } else if (printerdoco != null) {
                    flag = opcionesOrden();
                }
                // flag stays true when there is no layout, so the screen is cleared without
                // printing.
                if (flag) {
                    inicializarDatos();
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "La orden en pantalla es solo de lectura.", "Orden de Servicio", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Annuls the saved order on screen: its state becomes ANULADO. Orders already annulled or
     * concluded are refused, and so are orders made in another database.
     */
    @Override
    public void eliminar() {
        OrdenesServicio orden = modeloOrden.getOrden();
        // An unsaved order cannot be annulled, and nothing is shown.
        if (orden.getIdcotizacion() != null) {
            if (orden.getEstado() == TipoEstadoOpe.ANULADO) {
                JOptionPane.showMessageDialog(this, "La Orden ya fue Anulada.", "Anular Orden", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (orden.getEstado() == TipoEstadoOpe.OPERADO) {
                JOptionPane.showMessageDialog(this, "La Orden ya fue Concluida, no se puede anular.", "Anular Orden", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The checks below only run when Tools.validarUsuario returns true.
            if (Tools.validarUsuario("Usuario sin privilegio para anular operaciones.")) {
                Integer identidad = orden.getIdcotizacion();
                // The id must fall within this database's range; with a range of 1000 to 1999, for
                // example, an order with id 2500 is refused.
                if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB()) {
                    JOptionPane.showMessageDialog(this, "Solo se puede anular la Orden donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // "No" is the preselected answer.
                String[] selections = {"Si", "No"};
                String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea anular la orden en pantalla?",
                        "Anular Orden", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);

                if (opcion.equalsIgnoreCase("si")) {
                    // The previous state is kept so the in-memory order gets it back if the update
                    // or the log entry fails.
                    TipoEstadoOpe estadoAnterior = orden.getEstado();
                    try {
                        orden.setEstado(TipoEstadoOpe.ANULADO);
                        OrdenesServicioJpaController ordenjpa = new OrdenesServicioJpaController(DBM.getEntityManagerFactory());
                        ordenjpa.edit(orden);
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                                identidad, OrdenesServicio.class, "Anulación, " + orden.toString());
                        // After the annulment the screen is cleared for a new order.
                        inicializarDatos();
                    } catch (Exception ex) {
                        orden.setEstado(estadoAnterior);
                        Logger.getLogger(OrdenesForm.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(this, "No se pudo anular la orden.", "Anular Orden", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    @Override
    public void evento(String key) {
        // Keys are matched in upper case, and unknown keys are ignored.
        switch (key.toUpperCase()) {
            case "CARGAR":
                cargarOrden(null);
                break;
            case "IMPRIMIR":
                imprimirOrden(null);
                break;
        }
    }

    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Returns false when the menu is closed without a choice, so guardar keeps the order on
     * screen.
     */
    private boolean opcionesOrden() {
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        // Values 1 and 2 are the option codes returned by getOpcion; LinkedHashMap keeps the
        // options in insertion order.
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Continuar", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        // 0 means the menu was closed without a choice.
        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            // Printing from the menu passes null, so the layout is looked up again; "Continuar"
            // (2) returns true without printing.
            imprimirOrden(null);
        }
        return true;
    }

    /**
     * Prints a saved order with the layout of its document; only a SISTEMA layout is printed.
     */
    private void imprimirOrden(PrinterDoco pdoco) {
        OrdenesServicio orden = modeloOrden.getOrden();
        // Only saved orders print, since the order must have its id and saved data.
        if (orden.getIdcotizacion() == null) {
            JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Imprimir Orden", JOptionPane.ERROR_MESSAGE);
            return;
        }
        PrinterDoco printerdoco = pdoco;
        if (pdoco == null) {
            // Called from evento or from the menu without a layout, so it is looked up by the
            // document's file name.
            printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), orden.getDocumento().getFileName());
        }
        // A missing layout and any layout type other than SISTEMA both end in the warning below.
        if (printerdoco != null && printerdoco.getTipo() == TipoImpresion.SISTEMA) {
            Usuarios usuario = SBSesion.getInstance().getUsuario();
            // Warehouse, client, seller and user are added only when present, so the layout
            // receives no entry rather than a null for them.
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("DOCUMENTO", orden.getDocumento().toString());
            parametros.put("NUMERO", orden.getNumero());
            parametros.put("FECHA", orden.getFecha());
            parametros.put("FECHA_ENTREGA", orden.getFechaEntrega());
            if (orden.getAlmacen() != null) {
                parametros.put("ALMACEN", orden.getAlmacen().getDescripcion());
            }
            if (orden.getCliente() != null) {
                parametros.put("CLIENTE", orden.getCliente().getNombre());
                parametros.put("NIT", orden.getCliente().getNit());
                parametros.put("DIRECCION", orden.getCliente().getDireccion());
                parametros.put("TELEFONO", orden.getCliente().getTelefono());
            }
            if (orden.getVendedor() != null) {
                parametros.put("VENDEDOR", orden.getVendedor().getNombre());
            }
            parametros.put("EQUIPO", orden.getEquipo());
            parametros.put("DESCRIPCION", orden.getDescripcion());
            parametros.put("OBSERVACIONES", orden.getObservaciones());
            parametros.put("TOTAL", orden.getMonto());
            // An operated order reads as concluded, as in the order search.
            if (orden.getEstado() == TipoEstadoOpe.OPERADO) {
                parametros.put("ESTADO", "CONCLUIDA");
            } else {
                parametros.put("ESTADO", orden.getEstado().toString());
            }
            if (usuario != null) {
                parametros.put("USUARIO", usuario.getNombre());
            }

            // The data source is built from the order, and the layout and parameters are passed
            // with it to DocoPrint under the configured print path.
            CotizacionDS ordends = new CotizacionDS(orden);
            DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
            docoprint.toPrint(printerdoco, ordends, parametros);
        } else {
            JOptionPane.showMessageDialog(this, "No se ha definido un documento de impresión.", "Aviso", JOptionPane.WARNING_MESSAGE);
        }
    }

    // Maps null or blank text to null and trims the rest, so "  " gives null and " abc " gives
    // "abc".
    private static String getTexto(String texto) {
        if (texto == null || texto.trim().isEmpty()) {
            return null;
        }
        return texto.trim();
    }

    private void initListeners() {
        tabOrden.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // The service and quantity cells of row 2 work as an entry line: a chosen service
                // gets quantity 1 and the selection moves to the quantity; the quantity adds the
                // line and the selection returns to the service.
                if (e.getType() == TableModelEvent.UPDATE && !modeloOrden.isReadOnly()) {
                    // The model maps the changed cell to the name of its field; only "producto"
                    // and "cantidad" react here.
                    String dato = modeloOrden.getIdDato(e.getFirstRow(), e.getColumn());
                    if (dato.equalsIgnoreCase("producto")) {
                        if (modeloOrden.getProducto() != null) {
                            modeloOrden.setCantidad(1.0);
                            // Cell (2, 4) is the quantity cell of the entry line.
                            tabOrden.changeSelection(2, 4, false, false);
                        }
                    } else if (dato.equalsIgnoreCase("cantidad")) {
                        if (modeloOrden.getProducto() != null) {
                            agregarDetalle(modeloOrden.getProducto(), modeloOrden.getCantidad());
                            // Emptying the entry cells lets the next service start blank.
                            modeloOrden.clearProducto();
                        }
                        // The selection returns to the service cell even when no service was set.
                        tabOrden.changeSelection(2, 1, false, false);
                    }
                }
            }
        });
        tabOrden.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Down on header row 2 moves into the first line, when there is one.
                if (tabOrden.getSelectedRow() == 2 && tabDetOrden.getRowCount() > 0 && e.getKeyCode() == KeyEvent.VK_DOWN) {
                    tabDetOrden.changeSelection(0, 0, false, false);
                    tabDetOrden.requestFocusInWindow();
                }
            }
        });
        // Every change to the lines (insert, delete, edit or clear) rewrites the total into the
        // last cell of footer row 0.
        tabDetOrden.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                modeloFooter.setValueAt(modeloDetalle.getTotal(), 0, modeloFooter.getColumnCount() - 1);
            }
        });
        tabDetOrden.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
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
                // Each footer column is pinned to the width of the detail column above it.
                TableColumnModel tableColumnModel = tabDetOrden.getColumnModel();
                TableColumnModel footerColumnModel = tabFooter.getColumnModel();
                // The loop runs over the detail columns; the footer was created with the same
                // count, so each index exists in both.
                for (int i = 0; i < tableColumnModel.getColumnCount(); i++) {
                    int w = tableColumnModel.getColumn(i).getWidth();
                    // Equal minimum and maximum fix the footer column at that width, whatever the
                    // footer's own resizing does.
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
        // A click on the form gives the focus to the component that received the click.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component componente = e.getComponent();
                componente.requestFocus();
            }
        });
    }

    /**
     * The lines of the order on screen: quantity, code, description, price and amount. Quantity
     * and price can be edited while the order is new.
     */
    private class DetalleOrdenTableModel extends AbstractTableModel {

        /**
         * The order here must match getColumnClass and getValueAt, and the footer takes its column
         * count from this array.
         */
        private final String[] columnNames = {"Cantidad", "Código", "Descripción", "Precio", "Monto"};
        private final List<DetalleCotizacion> detalleList = new ArrayList<>();
        /**
         * False by default, so a new model starts editable; setting it fires no event.
         */
        private boolean readOnly;

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return detalleList.size();
        }

        @Override
        public Class getColumnClass(int column) {
            switch (column) {
                case 0:
                case 3:
                case 4:
                    // Quantity, price and amount are Double, so they use the FormatCellEditor and
                    // FormatCellRenderer registered for Double.
                    return Double.class;
                default:
                    return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only quantity (0) and price (3) can be edited, and only while the order is not
            // read-only.
            return !readOnly && (column == 0 || column == 3);
        }

        @Override
        public Object getValueAt(int row, int column) {
            DetalleCotizacion detalle = detalleList.get(row);
            switch (column) {
                case 0:
                    return detalle.getCantidad();
                case 1:
                    return detalle.getProducto().getCodigo();
                case 2:
                    return detalle.getProducto().getDescripcion();
                case 3:
                    return detalle.getPrecio();
                case 4:
                    // The amount comes from the line entity and is not stored in this model.
                    return detalle.getMontoPrecio();
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            DetalleCotizacion detalle = detalleList.get(row);
            // Text that is not a number, and quantities that are not positive, are ignored.
            if (value == null || !NsrTools.isDouble(value.toString())) {
                return;
            }
            // The plain parse is used for the price; the quantity is parsed again below with the
            // unit's decimals.
            double valor = Double.parseDouble(value.toString());
            if (column == 0) {
                // The number of decimals comes from the product's unit; the result must be
                // positive, so 0 or -1 leaves the line as it was.
                Double cantidad = Tools.convertirDecimal(value.toString(), detalle.getProducto().getUnidad().getDecimales());
                if (cantidad > 0) {
                    detalle.setCantidad(cantidad);
                    // The update event reaches the detail listener, which refreshes the footer
                    // total.
                    fireTableRowsUpdated(row, row);
                }
            } else if (column == 3 && valor >= 0) {
                detalle.setPrecio(valor);
                fireTableRowsUpdated(row, row);
            }
        }

        /**
         * Sum of the line amounts, added through their decimal text and rounded to 2 places.
         */
        public Double getTotal() {
            BigDecimal total = BigDecimal.ZERO;
            for (DetalleCotizacion detalle : detalleList) {
                // Going through the decimal text avoids the binary expansion of the double, so 0.1
                // and 0.2 add up to exactly 0.3.
                total = total.add(new BigDecimal(detalle.getMontoPrecio().toString()));
            }
            // HALF_EVEN rounds a tie to the even digit, so 2.345 becomes 2.34 and 2.355 becomes
            // 2.36.
            return total.setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        }

        /**
         * The first line of this product, or -1.
         */
        public int getDetalleRow(Productos producto) {
            for (int i = 0; i < detalleList.size(); i++) {
                // Compares with Productos.equals, and the first match is returned.
                if (detalleList.get(i).getProducto().equals(producto)) {
                    return i;
                }
            }
            return -1;
        }

        public void sumCantidad(double cantidad, int row) {
            // The sum is passed as a boxed double through setValueAt, so the conversion to the
            // unit's decimals and the positive check apply to it.
            setValueAt(detalleList.get(row).getCantidad() + cantidad, row, 0);
        }

        public void addRow(DetalleCotizacion detalle) {
            // The size before adding is the index the new line takes.
            int row = detalleList.size();
            detalleList.add(detalle);
            fireTableRowsInserted(row, row);
        }

        public void removeRow(int row) {
            detalleList.remove(row);
            fireTableRowsDeleted(row, row);
        }

        public List<DetalleCotizacion> getDetalleList() {
            // The live list is returned, not a copy; guardar hands it to saveData as it stands.
            return detalleList;
        }

        public void clearData() {
            detalleList.clear();
            fireTableDataChanged();
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public void setReadOnly(boolean value) {
            // No event is fired; isCellEditable reads the flag at the next edit.
            readOnly = value;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jspDatosOrden;
    private JLabel lblDescripcion;
    private JLabel lblEquipo;
    private JLabel lblMensaje;
    private JTable tabDetOrden;
    private JTable tabFooter;
    private JTextArea txaDescripcion;
    private JTextArea txaObservaciones;
    private JTextField txtEquipo;
    // End of variables declaration//GEN-END:variables
}
