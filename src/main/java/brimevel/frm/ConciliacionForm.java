/*
 * Runs a bank reconciliation screen made of two tables: a span table whose model holds the filter,
 * and a plain JTable that lists documents. A listener on the filter model calls cargarDocumentos
 * when a filter cell is edited. That method picks the issued or received document model, loads it
 * with the account, state and date range, and refreshes both totals. Both document models share a
 * second listener that recomputes the totals on any change to them. guardar saves through the
 * shown model, records the account with guardarBitacora and lists again; imprimirConciliacion
 * turns the shown table into a Jasper report.
 */
package brimevel.frm;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.DynamicReport;

import com.toedter.calendar.JDateChooserCellEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.view.JasperViewer;

import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.ent.Bancos;
import brimevel.ent.ChequesC;
import brimevel.ent.MovBanco;
import brimevel.enu.TipoEstadoDoc;
import brimevel.rpt.DynamicTableReport;
import brimevel.spm.ConciliacionesSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.tbm.DocsBancoTableModel;

/**
 * Internal form for the reconciliation of a bank account. The span table is the filter (account,
 * its balance, document type, state and dates); once it is complete, the documents of the account
 * are listed: the cheques issued (MovBanco) or the cheques received (ChequesC). The user marks a
 * document's date and state as the bank statement shows them and saves, and can tick documents to
 * add them up.
 */
@SuppressWarnings("serial")
public class ConciliacionForm extends InternalForm {

    // Two decimals with thousands separators, so 1234.5 shows as 1,234.50.
    private static final DecimalFormat FORMATO = new DecimalFormat("#,##0.00");
    /**
     * Shows the filter; its model is modeloConciliacion, and its cell editor comes from that
     * model.
     */
    private final SpanTable tabConciliacion;
    /**
     * Holds the filter values; its isUpdate result decides whether documents are loaded and
     * whether printing is allowed.
     */
    private final ConciliacionesSpanModel modeloConciliacion;
    /**
     * Built once and kept for the life of the form, so the totals listener added in initListeners
     * stays attached when the user switches document type.
     */
    private final DocsBancoTableModel modeloEmitidos;
    private final DocsBancoTableModel modeloRecibidos;
    /**
     * Always one of the two final models above, set only by setDocumentos; every load, save, total
     * and clear works on it.
     */
    private DocsBancoTableModel modeloDocs;

    /**
     * Order matters: initComponents creates the tables and scroll panes used below, and
     * setDocumentos sets modeloDocs before initListeners lets filter edits reach cargarDocumentos.
     */
    public ConciliacionForm() {
        initComponents();

        SistemaSTM.getInstance().setDate();

        modeloConciliacion = new ConciliacionesSpanModel();
        tabConciliacion = new SpanTable(modeloConciliacion);
        // Enter runs "selectColumnCell" instead of moving to the next row.
        tabConciliacion.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosConciliacion.setViewportView(tabConciliacion);
        // Object.class covers every filter column, so all of them use the span renderer and the
        // editor supplied by the filter model.
        tabConciliacion.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabConciliacion.setDefaultEditor(Object.class, modeloConciliacion.getCellEditor());

        // "Documentos Emitidos" lists the cheques written on the account, "Documentos Recibidos"
        // the cheques deposited in it.
        modeloEmitidos = new DocsBancoTableModel(MovBanco.class);
        modeloRecibidos = new DocsBancoTableModel(ChequesC.class);
        // One renderer instance serves four column classes; columns of any other class keep the
        // JTable defaults.
        FormatCellRenderer render = new FormatCellRenderer();
        tabDocumentos.setDefaultRenderer(Double.class, render);
        tabDocumentos.setDefaultRenderer(Long.class, render);
        tabDocumentos.setDefaultRenderer(String.class, render);
        tabDocumentos.setDefaultRenderer(Date.class, render);
        setDocumentos(modeloEmitidos);

        initListeners();

        // The path is set first so that the column settings below are loaded from the templates
        // location under the filter model's name.
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabConciliacion, modeloConciliacion.getModelName());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jspDatosConciliacion = new JScrollPane();
        jspDocumentos = new JScrollPane();
        tabDocumentos = new JTable();
        lblTotal = new JLabel();
        lblTotalDocs = new JLabel();
        lblSeleccion = new JLabel();
        lblTotalSeleccion = new JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Grid rows: 0 the filter, 1 the documents, which take any extra height, and 2 the totals.
        getContentPane().setLayout(new GridBagLayout());

        // Minimum, preferred and maximum height are all 75, so the filter strip keeps its height,
        // and extra space goes to the documents row.
        jspDatosConciliacion.setMaximumSize(new Dimension(32767, 75));
        jspDatosConciliacion.setMinimumSize(new Dimension(23, 75));
        jspDatosConciliacion.setPreferredSize(new Dimension(2, 75));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Adds 1112 pixels to the preferred width of the filter pane, and the same padding is
        // given to the documents pane.
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 30, 5, 30);
        getContentPane().add(jspDatosConciliacion, gridBagConstraints);

        // A one-column placeholder model; the constructor replaces it through setDocumentos.
        tabDocumentos.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Documentos"
            }));
        tabDocumentos.setRowHeight(27);
        jspDocumentos.setViewportView(tabDocumentos);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 0, 30);
        getContentPane().add(jspDocumentos, gridBagConstraints);

        lblTotal.setFont(new Font("Tahoma", 1, 14));
        lblTotal.setText("Total Documentos:");
        gridBagConstraints = new GridBagConstraints();
        // The totals use grid columns 1 to 4, and column 0 stays empty. Only this label has
        // weightx, so it takes the spare width, and the EAST anchors push both label pairs to the
        // right.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 30, 20, 0);
        getContentPane().add(lblTotal, gridBagConstraints);

        lblTotalDocs.setFont(new Font("Tahoma", 1, 14));
        lblTotalDocs.setHorizontalAlignment(SwingConstants.RIGHT);
        lblTotalDocs.setText("0.00");
        lblTotalDocs.setBorder(BorderFactory.createEtchedBorder());
        lblTotalDocs.setMinimumSize(new Dimension(150, 25));
        lblTotalDocs.setPreferredSize(new Dimension(150, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 10, 20, 0);
        getContentPane().add(lblTotalDocs, gridBagConstraints);

        lblSeleccion.setFont(new Font("Tahoma", 1, 14));
        lblSeleccion.setText("Total Seleccionados:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 30, 20, 0);
        getContentPane().add(lblSeleccion, gridBagConstraints);

        lblTotalSeleccion.setFont(new Font("Tahoma", 1, 14));
        lblTotalSeleccion.setHorizontalAlignment(SwingConstants.RIGHT);
        lblTotalSeleccion.setText("0.00");
        lblTotalSeleccion.setBorder(BorderFactory.createEtchedBorder());
        lblTotalSeleccion.setMinimumSize(new Dimension(150, 25));
        lblTotalSeleccion.setPreferredSize(new Dimension(150, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 10, 20, 30);
        getContentPane().add(lblTotalSeleccion, gridBagConstraints);

        // Sizes the frame from the preferred sizes and paddings set above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Shows the documents of this model. The table builds its columns again, so the date and
     * state editors are put back each time.
     */
    private void setDocumentos(DocsBancoTableModel modelo) {
        // Assigned before setModel so that any listener reacting to the new model already sees the
        // matching modeloDocs.
        modeloDocs = modelo;
        tabDocumentos.setModel(modelo);
        tabDocumentos.getColumnModel().getColumn(0).setCellEditor(new JDateChooserCellEditor());
        // The combo is filled from TipoEstadoDoc.values(), so the state column can only be set to
        // one of those constants.
        tabDocumentos.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(new JComboBox<>(TipoEstadoDoc.values())));
    }

    /**
     * Lists the documents that match the filter, or none while the filter is incomplete.
     */
    private void cargarDocumentos() {
        // While the filter is incomplete, the shown model is emptied instead of loaded.
        if (modeloConciliacion.isUpdate()) {
            // Only the exact text "Documentos Emitidos" selects the issued cheques; any other
            // value selects the received ones.
            if (modeloConciliacion.getTipoDocumento().equals("Documentos Emitidos")) {
                // Compared by reference. setModel rebuilds the columns, so it is skipped when the
                // right model is already shown, which keeps the current columns and editors.
                if (modeloDocs != modeloEmitidos) {
                    setDocumentos(modeloEmitidos);
                }
            } else if (modeloDocs != modeloRecibidos) {
                setDocumentos(modeloRecibidos);
            }
            // The end date may be null, a case imprimirConciliacion also handles when it builds
            // the subtitle.
            modeloDocs.cargarDatos(modeloConciliacion.getCuenta(), modeloConciliacion.getEstado(),
                    modeloConciliacion.getFechaIni(), modeloConciliacion.getFechaFin());
        } else {
            modeloDocs.clearData();
        }
        // Called directly, so both labels match whichever model is now shown, including right
        // after a switch of models.
        actualizarTotales();
    }

    private void actualizarTotales() {
        // getMonto() feeds the total of the list and getMonto(true) feeds the selected total. For
        // example, 1500 and 250.5 show as 1,500.00 and 250.50.
        lblTotalDocs.setText(FORMATO.format(modeloDocs.getMonto()));
        lblTotalSeleccion.setText(FORMATO.format(modeloDocs.getMonto(true)));
    }

    private void inicializarDatos() {
        // Empties the filter and the shown document model, then sets the labels from the emptied
        // model's totals.
        modeloConciliacion.clearData();
        modeloDocs.clearData();
        actualizarTotales();
    }

    @Override
    public void nuevo() {
        // Opening a new reconciliation and cancelling have the same effect: both reset the filter
        // and the list.
        inicializarDatos();
    }

    @Override
    public void cancelar() {
        inicializarDatos();
    }

    /**
     * Writes the dates and states changed in the list, then lists again with the same filter, so
     * the documents whose state no longer matches drop out.
     */
    @Override
    public void guardar() {
        // With no pending edits nothing is written, and the user only gets a notice.
        if (!modeloDocs.isModified()) {
            JOptionPane.showMessageDialog(this, "No hay cambios que guardar.", "Conciliación Bancos", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The log entry and the new listing happen only when saveData returns true; otherwise the
        // list keeps the edited values.
        if (modeloDocs.saveData()) {
            // The account comes from the filter; its id and name identify the entry written by
            // guardarBitacora for the current user and terminal.
            Bancos cuenta = modeloConciliacion.getCuenta();
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                    cuenta.getIdcuenta(), Bancos.class, "Conciliación, " + cuenta.getNombreCuenta());
            cargarDocumentos();
        }
    }

    /**
     * A reconciliation annuls nothing: the states of the documents are changed in the list.
     */
    @Override
    public void eliminar() {
    }

    @Override
    public void evento(String key) {
        // Keys are matched in upper case, and unknown keys are ignored.
        switch (key.toUpperCase()) {
            case "CARGAR":
                cargarDocumentos();
                break;
            case "IMPRIMIR":
                imprimirConciliacion();
                break;
        }
    }

    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * Shows the list on screen as a report: the account and document type as title, the state and
     * dates as subtitle. Only the amounts are added up.
     */
    private void imprimirConciliacion() {
        // Uses the same completeness test as cargarDocumentos, so a report is never built from a
        // partial filter.
        if (!modeloConciliacion.isUpdate()) {
            JOptionPane.showMessageDialog(this, "Debe completar los datos de la conciliación.", "Imprimir Conciliación", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            DynamicTableReport dtr = new DynamicTableReport();
            // MMM gives the abbreviated month name in the default locale.
            SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy");
            String titulo = "Conciliación " + modeloConciliacion.getCuenta().getNombreCuenta() + " - " + modeloConciliacion.getTipoDocumento();
            // The subtitle reads as the state, five spaces, then "Del" and the start date; " Al"
            // and the end date follow only when an end date is set.
            String subtitulo = modeloConciliacion.getEstado().toString() + "     Del " + dateformat.format(modeloConciliacion.getFechaIni());
            if (modeloConciliacion.getFechaFin() != null) {
                subtitulo += " Al " + dateformat.format(modeloConciliacion.getFechaFin());
            }
            // The company name is appended only when one is configured.
            if (Sistema.getInstance().getNombreEmpresa() != null) {
                subtitulo += "        " + Sistema.getInstance().getNombreEmpresa();
            }
            DynamicReport dr = dtr.buildReport(tabDocumentos, titulo, subtitulo, new String[]{"Numero"});
            // The data source reads the table model returned by the report builder, not
            // tabDocumentos' model directly.
            JRDataSource ds = new JRTableModelDataSource(dtr.getTableModel());
            JasperPrint jp = DynamicJasperHelper.generateJasperPrint(dr, new ClassicLayoutManager(), ds);
            // Passing false means closing the viewer window does not exit the application.
            JasperViewer.viewReport(jp, false);
        } catch (Exception ex) {
            // Any failure while building or showing the report is only logged; the user sees no
            // message.
            Logger.getLogger(ConciliacionForm.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void initListeners() {
        tabConciliacion.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Any change of the filter lists again; the balance cell is only shown.
                if (e.getType() == TableModelEvent.UPDATE) {
                    // getIdDato maps the edited row and column to a data name, and only the five
                    // names below trigger a new listing.
                    String dato = modeloConciliacion.getIdDato(e.getFirstRow(), e.getColumn());
                    if (dato.equals("cuenta") || dato.equals("tipodocs") || dato.equals("estado")
                            || dato.equals("fechaini") || dato.equals("fechafin")) {
                        cargarDocumentos();
                    }
                }
            }
        });
        // Shared by both document models, so ticking a row or reloading updates the labels
        // whichever model is shown.
        TableModelListener totales = new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                actualizarTotales();
            }
        };
        modeloEmitidos.addTableModelListener(totales);
        modeloRecibidos.addTableModelListener(totales);
        // The listener is on the form itself, so a click on an empty area of the form asks for
        // focus on the form.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component componente = e.getComponent();
                componente.requestFocus();
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jspDatosConciliacion;
    private JScrollPane jspDocumentos;
    private JLabel lblSeleccion;
    private JLabel lblTotal;
    private JLabel lblTotalDocs;
    private JLabel lblTotalSeleccion;
    private JTable tabDocumentos;
    // End of variables declaration//GEN-END:variables
}
