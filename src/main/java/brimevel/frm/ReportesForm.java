/*
 * Builds an internal window where the user picks a report category and a report, sets the filters,
 * and loads the result into one shared JTable that has a filter header above it and a totals strip
 * below it. The filters are a date range and, for some reports, a warehouse or a sale document.
 * The category combo fills the report combo, and the report combo's handler shows or hides the
 * filter controls. generarReporte switches on the report's text, installs the matching table
 * model, and sets the print column list, the layout name and the totals. evento reads that same
 * state, along with the date choosers, to print through DynamicJasper and JasperReports or to open
 * a search.
 */
package brimevel.frm;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.DynamicReport;

import com.toedter.calendar.JDateChooser;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nescer.system.enu.TipoEstado;
import nescer.system.frm.MenuForm;
import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SpanCellEditor;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.view.JasperViewer;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.bns.CategoriaReporte;
import brimevel.bns.ReportesList;
import brimevel.cli.ent.CuentaClientes;
import brimevel.com.DBM;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoProceso;
import brimevel.rpt.AjustesTM;
import brimevel.rpt.BitacoraTM;
import brimevel.rpt.ClientesTM;
import brimevel.rpt.ClientesVendedorTM;
import brimevel.rpt.ComprasTM;
import brimevel.rpt.ConsolidadoProductosTM;
import brimevel.rpt.CotizacionesTM;
import brimevel.rpt.CuentasCreditoTM;
import brimevel.rpt.CuentasVendedorTM;
import brimevel.rpt.DetalleComprasTM;
import brimevel.rpt.DetalleCotizacionTM;
import brimevel.rpt.DetalleCuentasCreditoTM;
import brimevel.rpt.DetalleOperacionesTM;
import brimevel.rpt.DetalleOrdenCompraTM;
import brimevel.rpt.DetallePagosCuentaTM;
import brimevel.rpt.DetalleVentasTM;
import brimevel.rpt.DynamicTableReport;
import brimevel.rpt.ExistenciasTM;
import brimevel.rpt.FechasVencimientoTM;
import brimevel.rpt.InventarioTM;
import brimevel.rpt.KardexAlmacenTM;
import brimevel.rpt.KardexArticulosTM;
import brimevel.rpt.KardexSubProductosTM;
import brimevel.rpt.MovBancoTM;
import brimevel.rpt.MovCajaTM;
import brimevel.rpt.MovGastoTM;
import brimevel.rpt.NotasCreditoCTM;
import brimevel.rpt.NotasCreditoPTM;
import brimevel.rpt.NotasDebitoCTM;
import brimevel.rpt.NotasDebitoPTM;
import brimevel.rpt.OperacionesTM;
import brimevel.rpt.OrdenesServicioTM;
import brimevel.rpt.PreciosDescripcionTM;
import brimevel.rpt.PreciosTM;
import brimevel.rpt.ResumenVentasTM;
import brimevel.rpt.SeriesTM;
import brimevel.rpt.StockAlmacenTM;
import brimevel.rpt.UtilidadVentasTM;
import brimevel.rpt.VentasEsperaTM;
import brimevel.rpt.VentasTM;
import brimevel.rpt.VentasVendedorTM;
import brimevel.spm.TotalesSpanModel;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.enu.TipoDocumento;

/**
 * Reports screen run through the InternalForm hooks it overrides (evento, nuevo, cancelar). Every
 * generarReporte run replaces the per-report state held in the fields below.
 */
public class ReportesForm extends InternalForm {

    /**
     * Created once in the constructor for tabLista. generarReporte replaces only the table's
     * model, never this header.
     */
    private final TableFilterHeader filter;
    /**
     * Column names handed to DynamicTableReport.buildReport at print time. It is reset to null at
     * the start of every generarReporte run, so a report that sets none (for example "Bitacora")
     * prints with null rather than the previous report's list.
     */
    private String[] nosumcol;
    /**
     * Built once in the constructor for the session user's group. It supplies the categories shown
     * in cmbCategoria and, through each category, the report descriptions listed in cmbReporte.
     */
    private ReportesList reportesList;
    /**
     * Name under which TabSettings loads and saves the column layout of the current report. While
     * it is null no layout is loaded and ColumnListener saves nothing. Some reports share a name:
     * "Kardex Almacen" and "Inventario" both use "Inventario", so they share one saved layout.
     */
    private String nomTab;
    /**
     * Built on tabLista itself in the constructor. generarReporte clears it for every report, and
     * only some cases give it labels and column names and then recalculate.
     */
    private final TotalesSpanModel modeloTotales;
    /**
     * Table inside jspTotales that displays modeloTotales. Row and column selection are switched
     * off in the constructor.
     */
    private SpanTable tabTotales;

    /**
     * Creates new form ReportesForm
     */
    public ReportesForm() {
        // Creates the Swing widgets first, because every following line uses tabLista, the combos
        // or the date choosers built there.
        initComponents();
        // Rebinds Enter, while the table or a child has focus, to the next cell in the same row
        // instead of JTable's default move to the next row.
        this.tabLista.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
        // Uses the loose parser when the system's asterisco flag is on and the plain ParserModel
        // otherwise. AutoChoices.DISABLED means no choice lists are built from column values.
        this.filter = new TableFilterHeader(this.tabLista, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(), AutoChoices.DISABLED);
        // Dates typed into the filter header are parsed as two-digit day, two-digit month and
        // four-digit year separated by slashes. This differs from the dd/MMM/yyyy display of the
        // date choosers.
        this.filter.getParserModel().setFormat(Date.class, new SimpleDateFormat("dd/MM/yyyy"));
        // With both row and column selection on, a single cell can be selected. The BUSQUEDA
        // branch of evento reads the selected column's name and the selected cell's value.
        this.tabLista.setRowSelectionAllowed(true);
        this.tabLista.setColumnSelectionAllowed(true);
        // One formatter instance is shared by every listed type except BigDecimal, which gets its
        // own instance built with an empty-string argument.
        FormatCellRenderer formatCell = new FormatCellRenderer();
        FormatCellRenderer formatBigDec = new FormatCellRenderer("");
        this.tabLista.setDefaultRenderer(Float.class, formatCell);
        this.tabLista.setDefaultRenderer(Double.class, formatCell);
        this.tabLista.setDefaultRenderer(Date.class, formatCell);
        this.tabLista.setDefaultRenderer(String.class, formatCell);
        this.tabLista.setDefaultRenderer(BigDecimal.class, formatBigDec);
        this.tabLista.setDefaultRenderer(Integer.class, formatCell);
        this.tabLista.setDefaultRenderer(Long.class, formatCell);
        this.tabLista.setDefaultRenderer(Short.class, formatCell);
        // Sets both date choosers to the current time and clears the title before the combos are
        // filled.
        this.inicializarDatos();
        // The combo listeners are live from initComponents, so adding categories fires
        // cmbCategoriaActionPerformed, which fills cmbReporte and in turn fires
        // cmbReporteActionPerformed. Neither handler touches modeloTotales or tabTotales, which
        // are only created after this loop; keep it that way.
        this.cmbCategoria.removeAllItems();
        GrupoUsuarios grupo = null;
        // grupo stays null when the session has no user, and that null is passed to
        // setReportesGrupo as is.
        if(SBSesion.getInstance().getUsuario() != null){
            grupo = SBSesion.getInstance().getUsuario().getGrupo();
        }
        this.reportesList = new ReportesList();
        this.reportesList.setReportesGrupo(grupo);
        List<CategoriaReporte> resultlist = this.reportesList.getCategoriasList();
        for (CategoriaReporte categoria : resultlist) {
            this.cmbCategoria.addItem(categoria);
        }
        // Selects the first category when any exist. With no categories, cmbReporte stays empty
        // and generarReporte would fail on its null selection.
        if(this.cmbCategoria.getItemCount() > 0)
            this.cmbCategoria.setSelectedIndex(0);
        // No report has run yet, so no column layout name applies.
        this.nomTab = null;
        // Crear el modelo de totales y la tabla para mostrar resultados
        this.modeloTotales = new TotalesSpanModel(this.tabLista); 
        this.tabTotales = new SpanTable(modeloTotales, 30);
        // Selection is turned off on the totals table, and the Object.class defaults make
        // SpanCellRenderer and SpanCellEditor handle every column.
        this.tabTotales.setRowSelectionAllowed(false);
        this.tabTotales.setColumnSelectionAllowed(false);
        this.jspTotales.setViewportView(tabTotales); 
        this.tabTotales.setDefaultRenderer(Object.class, new SpanCellRenderer(18));
        this.tabTotales.setDefaultEditor(Object.class, new SpanCellEditor());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane2 = new JScrollPane();
        tabLista = new JTable();
        lblCategoria = new JLabel();
        jdcFecha2 = new JDateChooser();
        jdcFecha1 = new JDateChooser();
        lblFecha1 = new JLabel();
        jLabel2 = new JLabel();
        cmbDatos = new JComboBox<>();
        lblTitulo = new JLabel();
        cmbReporte = new JComboBox<>();
        cmbCategoria = new JComboBox<>();
        lblDatos = new JLabel();
        chkPag = new JCheckBox();
        jspTotales = new JScrollPane();
        btnTotales = new JButton();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Only the closed event is routed, to formInternalFrameClosed; every other frame event is
        // ignored.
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
        // Grid layout by row: row 0 holds the category, report and both date choosers; row 1 the
        // data combo, title and pagination box; row 2 the report table across 8 columns; row 3 the
        // totals strip and its button.
        getContentPane().setLayout(new GridBagLayout());

        jScrollPane2.setPreferredSize(new Dimension(452, 350));

        // Empty one-column model that stands until the first generarReporte run installs a report
        // model.
        tabLista.setModel(new DefaultTableModel(
            new Object [][] {},
            new String [] {
                "Lista"
            }
        ));
        // Tall rows leave room for the formatted cell renderers set in the constructor.
        tabLista.setRowHeight(27);
        tabLista.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabListaKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabLista);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 8;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 500;
        gridBagConstraints.ipady = 538;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // The table area is the only component with vertical weight, so it takes all extra height
        // when the frame is resized.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 30, 5, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        lblCategoria.setFont(new Font("Tahoma", 1, 12));
        lblCategoria.setText("Reporte");
        lblCategoria.setMaximumSize(new Dimension(70, 15));
        lblCategoria.setMinimumSize(new Dimension(70, 15));
        lblCategoria.setPreferredSize(new Dimension(70, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(23, 30, 0, 0);
        getContentPane().add(lblCategoria, gridBagConstraints);

        // Shows day, abbreviated month and year. Because the choosers are not focusable, keyboard
        // traversal skips them. The printed subtitle formats the same fields with dashes.
        jdcFecha2.setDateFormatString("dd/MMM/yyyy");
        jdcFecha2.setFocusable(false);
        jdcFecha2.setFont(new Font("Tahoma", 0, 14));
        jdcFecha2.setMaximumSize(new Dimension(30, 23));
        jdcFecha2.setMinimumSize(new Dimension(30, 23));
        jdcFecha2.setPreferredSize(new Dimension(30, 23));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 140;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 10, 0, 0);
        getContentPane().add(jdcFecha2, gridBagConstraints);

        jdcFecha1.setDateFormatString("dd/MMM/yyyy");
        jdcFecha1.setFocusable(false);
        jdcFecha1.setFont(new Font("Tahoma", 0, 14));
        jdcFecha1.setMaximumSize(new Dimension(30, 23));
        jdcFecha1.setMinimumSize(new Dimension(30, 23));
        jdcFecha1.setPreferredSize(new Dimension(30, 23));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 140;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 10, 0, 0);
        getContentPane().add(jdcFecha1, gridBagConstraints);

        lblFecha1.setFont(new Font("Tahoma", 1, 12));
        lblFecha1.setText("Fecha inical");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 100, 0, 0);
        getContentPane().add(lblFecha1, gridBagConstraints);

        jLabel2.setFont(new Font("Tahoma", 1, 12));
        jLabel2.setText("Fecha final");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 40, 0, 0);
        getContentPane().add(jLabel2, gridBagConstraints);

        // Kept at least 200 pixels wide so warehouse or document names stay readable when the
        // combo is shown.
        cmbDatos.setMaximumSize(new Dimension(200, 32767));
        cmbDatos.setMinimumSize(new Dimension(200, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(15, 4, 0, 0);
        getContentPane().add(cmbDatos, gridBagConstraints);

        lblTitulo.setFont(new Font("Tahoma", 1, 12));
        lblTitulo.setText("Titulo");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(15, 50, 0, 0);
        getContentPane().add(lblTitulo, gridBagConstraints);

        cmbReporte.setMinimumSize(new Dimension(200, 20));
        cmbReporte.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbReporteActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 10, 0, 0);
        getContentPane().add(cmbReporte, gridBagConstraints);

        // Twelve categories are visible before the popup scrolls.
        cmbCategoria.setMaximumRowCount(12);
        cmbCategoria.setMinimumSize(new Dimension(200, 20));
        cmbCategoria.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbCategoriaActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 4, 0, 0);
        getContentPane().add(cmbCategoria, gridBagConstraints);

        lblDatos.setFont(new Font("Tahoma", 1, 12));
        lblDatos.setText("Almacen");
        lblDatos.setMaximumSize(new Dimension(70, 15));
        lblDatos.setMinimumSize(new Dimension(70, 15));
        lblDatos.setPreferredSize(new Dimension(70, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(15, 30, 0, 0);
        getContentPane().add(lblDatos, gridBagConstraints);

        chkPag.setFont(new Font("Tahoma", 0, 12));
        // Paginated printing is the default. Unchecking the box makes the IMPRIMIR branch of
        // evento pass IS_IGNORE_PAGINATION to JasperReports.
        chkPag.setSelected(true);
        chkPag.setText("Paginación");
        chkPag.setHorizontalTextPosition(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        getContentPane().add(chkPag, gridBagConstraints);

        jspTotales.setMaximumSize(new Dimension(32767, 40));
        jspTotales.setMinimumSize(new Dimension(23, 40));
        jspTotales.setPreferredSize(new Dimension(2, 40));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Stretches horizontally only; the size hints above pin its height to 40.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 30, 20, 5);
        getContentPane().add(jspTotales, gridBagConstraints);

        // Loads the icon from /img on the classpath. If the file is missing, getResource returns
        // null and building the ImageIcon throws.
        btnTotales.setIcon(new ImageIcon(getClass().getResource("/img/Add.png")));
        btnTotales.setToolTipText("Suma los Totales...");
        btnTotales.setMaximumSize(new Dimension(75, 40));
        btnTotales.setMinimumSize(new Dimension(75, 40));
        btnTotales.setPreferredSize(new Dimension(75, 40));
        btnTotales.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnTotalesActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(5, 5, 20, 30);
        getContentPane().add(btnTotales, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void tabListaKeyPressed(KeyEvent evt) {//GEN-FIRST:event_tabListaKeyPressed
    }//GEN-LAST:event_tabListaKeyPressed

    private void formInternalFrameClosed(InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosed
    }//GEN-LAST:event_formInternalFrameClosed

    /**
     * Puts the filter controls back to their defaults (data combo hidden, start date shown, end
     * date enabled), then adjusts them for the chosen category. "Productos" hides the start date,
     * and "Almacenes" loads the enabled warehouses into cmbDatos. The selected category is
     * dereferenced without a null check, so the combo must have a selection whenever this handler
     * fires.
     */
    private void cmbCategoriaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbCategoriaActionPerformed
        // Clearing fires cmbReporteActionPerformed with no report selected, which is why that
        // handler null-checks every selection it reads.
        this.cmbReporte.removeAllItems();
        this.lblTitulo.setText("");
        this.lblDatos.setVisible(false);
        this.cmbDatos.setVisible(false);
        this.jdcFecha1.setVisible(true);
        this.lblFecha1.setVisible(true);
        this.jdcFecha2.setEnabled(true);
        // Categories are matched by the exact text of their toString; categories not listed keep
        // the defaults set above.
        switch(this.cmbCategoria.getSelectedItem().toString()){
            case "Productos":
                this.lblFecha1.setVisible(false);
                this.jdcFecha1.setVisible(false);
                break;
            case "Almacenes":
                setDataCombo(1);
                this.lblDatos.setText("Almacen");
                this.lblDatos.setVisible(true);
                this.cmbDatos.setVisible(true);
                break;
        }
        CategoriaReporte categoria = ((CategoriaReporte) this.cmbCategoria.getSelectedItem());
        // In the combo's default model, the first addItem selects that report and fires
        // cmbReporteActionPerformed, so the controls end up adjusted for the first report of the
        // category.
        for(CategoriaReporte reporte : categoria.getReportesList()){
            this.cmbReporte.addItem(reporte.getDescripcion());
        }
    }//GEN-LAST:event_cmbCategoriaActionPerformed

    /**
     * Reruns the totals with whatever labels and column names the last generarReporte run set. It
     * does not reload data or change the model.
     */
    private void btnTotalesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnTotalesActionPerformed
        this.modeloTotales.calcularTotales();
    }//GEN-LAST:event_btnTotalesActionPerformed

    /**
     * Adjusts the filter controls for the chosen report. It also runs while cmbReporte is being
     * cleared or refilled, so every read of a selection is guarded against null. The Clientes and
     * Almacenes branches match report names with contains, so one test covers every report whose
     * name includes the word.
     */
    private void cmbReporteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbReporteActionPerformed
        // Re-enables the end date after an earlier Inventario selection; only the Almacenes branch
        // below may disable it again.
        this.jdcFecha2.setEnabled(true);
        if(this.cmbCategoria.getSelectedItem() != null){
            if(this.cmbCategoria.getSelectedItem().toString().equals("Clientes")){
                this.lblDatos.setVisible(false);
                this.cmbDatos.setVisible(false);
                this.cmbDatos.setVisible(false);
                // In the Clientes category, only reports whose name includes "Ventas" get the
                // warehouse selector, which is reloaded from the database each time.
                if(this.cmbReporte.getSelectedItem() != null && this.cmbReporte.getSelectedItem().toString().contains("Ventas")){
                    setDataCombo(1);
                    this.lblDatos.setText("Almacen");
                    this.lblDatos.setVisible(true);
                    this.cmbDatos.setVisible(true);
                }
            }
        }
        // Checked whatever the category. This report filters by sale document, so the shared data
        // combo is reloaded with documents instead of warehouses and relabelled.
        if((this.cmbReporte.getSelectedItem() != null) && (this.cmbReporte.getSelectedItem().toString().equals("Consolidado de Productos"))){
            setDataCombo(2);
            this.lblDatos.setText("Documento");
            this.lblDatos.setVisible(true);
            this.cmbDatos.setVisible(true);
        }
        // Warehouse reports keep the list loaded when the category was chosen; only names
        // containing "Traspasos" hide the selector.
        if(this.cmbCategoria.getSelectedItem() != null && this.cmbCategoria.getSelectedItem().toString().equals("Almacenes")){
            if(this.cmbReporte.getSelectedItem() != null && this.cmbReporte.getSelectedItem().toString().contains("Traspasos")){
                this.lblDatos.setVisible(false);
                this.cmbDatos.setVisible(false);
            }else{
                this.lblDatos.setVisible(true);
                this.cmbDatos.setVisible(true);
            }
            // Names with "Existencia" or "Inventario" hide the start date. Names with "Inventario"
            // also reset both dates to the current time and disable the end date.
            if(this.cmbReporte.getSelectedItem() != null && (this.cmbReporte.getSelectedItem().toString().contains("Existencia")
                    || this.cmbReporte.getSelectedItem().toString().contains("Inventario"))) {
                this.lblFecha1.setVisible(false);
                this.jdcFecha1.setVisible(false);
                if(this.cmbReporte.getSelectedItem() != null && this.cmbReporte.getSelectedItem().toString().contains("Inventario")){
                    this.inicializarDatos();
                    this.jdcFecha2.setEnabled(false);
                }
            }else {
                this.lblFecha1.setVisible(true);
                this.jdcFecha1.setVisible(true);
            }
        }
    }//GEN-LAST:event_cmbReporteActionPerformed

    /**
     * Shared reset for nuevo and cancelar: puts both dates back to the current time and moves
     * focus to the data combo.
     */
    private void cargarDatos(){
        this.inicializarDatos();
        this.cmbDatos.requestFocus();
    }
    
    /**
     * Both choosers receive the same Date, so the equality test in evento's subtitle treats them
     * as one day until the user changes either.
     */
    private void inicializarDatos(){
        Date fecha = new Date();
        this.jdcFecha2.setEnabled(true);
        this.jdcFecha1.setDate(fecha);
        this.jdcFecha2.setDate(fecha);
        this.lblTitulo.setText("");
    }

    /**
     * Loads the report named by cmbReporte's selected text into tabLista. Each case builds its
     * model, loads it with the current filters (cmbDatos, jdcFecha1, jdcFecha2) and installs it.
     * It then may set nosumcol, nomTab and the totals labels and columns. altshift picks an
     * alternate model only for "Operaciones de Cajas" and "Ventas". A report must be selected,
     * because the switch dereferences the selection without a null check.
     */
    private void generarReporte(boolean altshift){
        // Per-report state is reset first, so the previous report's column list, layout name and
        // totals do not carry into this one.
        this.nosumcol = null;
        this.nomTab = null;
        this.modeloTotales.clearData();
        // Matches exact report descriptions. An unlisted description falls to default, which
        // leaves the previous model in the table and nomTab null.
        switch(this.cmbReporte.getSelectedItem().toString()){
            case "Ajuste de Inventario":
                AjustesTM modeloa = new AjustesTM();
                // cmbDatos is cast straight to Almacenes. When its blank first entry is selected,
                // null is passed to the model.
                modeloa.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modeloa);
                this.nomTab = "Ajuste";
                break;
            case "Bitacora":
                BitacoraTM modelobit = new BitacoraTM();
                modelobit.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelobit);
                this.nomTab = "Bitacora";
                break;
            case "Compras":
                ComprasTM modeloc = new ComprasTM();
                modeloc.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modeloc);
                // Only the third label is set, and Monto is the third of the three column names
                // given to setData; the first two are empty strings.
                this.modeloTotales.setLabel3(">TOTAL COMPRAS: >");
                this.modeloTotales.setData("", "", "Monto");
                // Each totals calculation runs only after the new model is installed on tabLista,
                // the table modeloTotales was built on.
                this.modeloTotales.calcularTotales();
                this.nomTab = "Compras";
                break;
            case "Detalle de Compras":
                DetalleComprasTM modelodc = new DetalleComprasTM();
                modelodc.cargarDatos(TipoDocumento.COMPRA, this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodc);
                // Precio goes into nosumcol, the array buildReport receives when this report is
                // printed.
                nosumcol = new String[]{"Precio"};
                this.modeloTotales.setLabel3(">TOTAL COMPRAS: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                this.nomTab = "DetCompras";
                break;
            case "Ordenes de Compra":
                DetalleOrdenCompraTM modelodo = new DetalleOrdenCompraTM();
                modelodo.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodo);
                nosumcol = new String[]{"Numero", "Cantidad", "Precio"};
                this.nomTab = "DetOCompra";
                break;
            case "Cuentas por Pagar":
                // Payables and receivables use the same model class. The only difference in
                // construction is the account entity class passed in: CuentaProveedores here,
                // CuentaClientes in "Cuentas por Cobrar".
                CuentasCreditoTM modelocp = new CuentasCreditoTM(CuentaProveedores.class);
                modelocp.cargarDatos();
                this.tabLista.setModel(modelocp);
                nosumcol = new String[]{"Dias restantes"};
                this.nomTab = "CuentasP";
                this.modeloTotales.setLabel1(">MONTO TOTAL: >");
                this.modeloTotales.setLabel2(">PAGOS TOTALES: >");
                this.modeloTotales.setLabel3(">SALDO TOTAL: >");
                // All three slots are used: Monto, Pagos and Saldo, in the same order as the three
                // labels set just above.
                this.modeloTotales.setData("Monto", "Pagos", "Saldo");
                this.modeloTotales.calcularTotales();
                break;
            case "Detalle Cuentas por Pagar":
                DetalleCuentasCreditoTM modelodccp = new DetalleCuentasCreditoTM(CuentaProveedores.class);
                modelodccp.cargarDatos();
                this.tabLista.setModel(modelodccp);
                this.nomTab = "DetCuentasP";
                break;
            case "Listado de Precios":
                PreciosTM modelopr = new PreciosTM();
                modelopr.cargarDatos();
                this.tabLista.setModel(modelopr);
                this.nomTab = "Precios";
                break;
            case "Listado de Precios por Descripcion":
                PreciosDescripcionTM modeloprd = new PreciosDescripcionTM();
                modeloprd.cargarDatos();
                this.tabLista.setModel(modeloprd);
                this.nomTab = "PreciosDes";
                break;
            case "Listado de Clientes":
                ClientesTM modelocli = new ClientesTM();
                modelocli.cargarDatos();
                this.tabLista.setModel(modelocli);
                this.nomTab = "Clientes";
                break;
            case "Stock Almacen":
                // Shows a ProcesoForm for the EXISTENCIAS process, then a MenuForm asking for the
                // stock type. The choice is read with getOpcion after setVisible returns.
                ProcesoForm proceso = new ProcesoForm(null, TipoProceso.EXISTENCIAS, true);
                proceso.setTitle("Actualizar Inventario");
                proceso.setVisible(true);
                MenuForm menuform = new MenuForm(null, true);
                menuform.setLocationRelativeTo(null);
                // The raw LinkedHashMap keeps the two options in insertion order, mapping them to
                // 1 and 2.
                LinkedHashMap opcionesMap = new LinkedHashMap();
                opcionesMap.put("Stock por Asignación", 1);
                opcionesMap.put("Stock por Formula", 2);
                menuform.setOpciones(opcionesMap, 300);
                menuform.setVisible(true);
                int opcion = menuform.getOpcion();
                menuform.dispose();
                // Any option other than 1 builds the formula variant, including whatever getOpcion
                // returns when nothing is picked. For example, choosing "Stock por Formula" gives
                // 2, so StockAlmacenTM(true) is loaded with the warehouse and both dates. Option 1
                // resets the dates to now and loads by warehouse only.
                StockAlmacenTM modelost = new StockAlmacenTM(opcion != 1);
                if(opcion == 1){
                    this.inicializarDatos();
                    modelost.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem());
                }else{
                    modelost.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                }
                this.tabLista.setModel(modelost);
                nosumcol = new String[]{"Dias Calculados", "Consumo Promedio", "Frecuencia", "Stock Maximo", "Stock Minimo"};
                this.nomTab = "StockAlmacen";
                break;
            case "Gastos":
                MovGastoTM modelMovGasto = new MovGastoTM();
                modelMovGasto.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelMovGasto);
                this.nomTab = "Gastos";
                this.modeloTotales.setLabel3(">GASTOS TOTALES: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Operaciones de Cajas":
                MovCajaTM modelomcaja;
                // altshift is true only for the ALTSHIFTF8 event, which builds MovCajaTM(true)
                // instead of the no-argument form.
                if(altshift){
                    modelomcaja = new MovCajaTM(true);
                }else{
                    modelomcaja = new MovCajaTM();
                }
                modelomcaja.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelomcaja);
                nosumcol = new String[]{"Saldo"};
                this.nomTab = "OpeCaja";
                break;
            case "Operaciones de Cuentas":
                MovBancoTM modelMovBanco = new MovBancoTM();
                modelMovBanco.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelMovBanco);
                nosumcol = new String[]{"Saldo"};
                this.nomTab = "OpeCuentas";
                break;
            case "Notas de Credito":
                // One description serves both categories, so the category text picks the client or
                // supplier model. Both store their layout under the same name, "NotasC".
                if(this.cmbCategoria.getSelectedItem().toString().equals("Clientes")){
                    NotasCreditoCTM modelnotasc = new NotasCreditoCTM();
                    modelnotasc.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                    this.tabLista.setModel(modelnotasc);
                }else{
                    NotasCreditoPTM modelnotasp = new NotasCreditoPTM();
                    modelnotasp.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                    this.tabLista.setModel(modelnotasp);
                }
                this.nomTab = "NotasC";
                break;
            case "Notas de Debito":
                if(this.cmbCategoria.getSelectedItem().toString().equals("Clientes")){
                    NotasDebitoCTM modelnotasdc = new NotasDebitoCTM();
                    modelnotasdc.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                    this.tabLista.setModel(modelnotasdc);
                }else{
                    NotasDebitoPTM modelnotasdp = new NotasDebitoPTM();
                    modelnotasdp.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                    this.tabLista.setModel(modelnotasdp);
                }
                this.nomTab = "NotasD";
                break;
            case "Numeros de Serie":
                SeriesTM modelseries = new SeriesTM();
                modelseries.cargarDatos();
                this.tabLista.setModel(modelseries);
                this.nomTab = "Series";
                break;
            case "Estados de Cuenta":
                // Account statements reuse the bank movement model, built with the COBRADO
                // document state.
                MovBancoTM modelEstadoC = new MovBancoTM(TipoEstadoDoc.COBRADO);
                modelEstadoC.cargarDatos(jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelEstadoC);
                this.nomTab = "EstCuenta";
                break;
            case "Consignaciones":
                VentasTM modelocg = new VentasTM();
                // Consignments use the sales model with the CONSIGNACION document type and null as
                // the second argument.
                modelocg.cargarDatos(TipoDocumento.CONSIGNACION, null, this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                tabLista.setModel(modelocg);
                this.nomTab = "Consignaciones";
                this.modeloTotales.setLabel3(">TOTAL CONSIGNACIONES: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Detalle de Consignaciones":
                DetalleVentasTM modelodcg = new DetalleVentasTM();
                modelodcg.cargarDatos(TipoDocumento.CONSIGNACION, this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodcg);
                this.nomTab = "DetConsignaciones";
                break;
            case "Ventas":
                // Warehouse is optional for this report: the blank entry, or an empty combo,
                // leaves it null.
                Almacenes almacen = null;
                if(this.cmbDatos.getSelectedItem() != null){
                    almacen = (Almacenes) this.cmbDatos.getSelectedItem();
                }
                VentasTM modelov;
                // The ALTSHIFTF8 variant builds VentasTM(true) and loads without a document type;
                // the normal path loads with VENTA.
                if(altshift){
                    modelov = new VentasTM(true);
                    modelov.cargarDatos(almacen, this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                }else{
                    modelov = new VentasTM();
                    modelov.cargarDatos(TipoDocumento.VENTA, almacen, this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                }
                this.tabLista.setModel(modelov);
                this.nomTab = "Ventas";
                this.modeloTotales.setLabel3(">TOTAL VENTAS: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Detalle de Ventas":
                DetalleVentasTM modelodv = new DetalleVentasTM();
                modelodv.cargarDatos(TipoDocumento.VENTA, this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodv);
                nosumcol = new String[]{"Precio"};
                this.nomTab = "DetVentas";
                this.modeloTotales.setLabel3(">TOTAL VENTAS: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Resumen de Ventas":
                ResumenVentasTM modelorv = new ResumenVentasTM(TipoEstadoOpe.OPERADO);
                modelorv.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelorv);
                this.nomTab = "ResVentas";
                break;
            case "Cuentas por Cobrar":
                CuentasCreditoTM modelocc = new CuentasCreditoTM(CuentaClientes.class);
                modelocc.cargarDatos();
                this.tabLista.setModel(modelocc);
                nosumcol = new String[]{"Dias restantes"};
                this.nomTab = "CuentasC";
                this.modeloTotales.setLabel1(">MONTO TOTAL: >");
                this.modeloTotales.setLabel2(">PAGOS TOTALES: >");
                this.modeloTotales.setLabel3(">SALDO TOTAL: >");
                this.modeloTotales.setData("Monto", "Pagos", "Saldo");
                this.modeloTotales.calcularTotales();
                break;
            case "Detalle Cuentas por Cobrar":
                DetalleCuentasCreditoTM modelodcc = new DetalleCuentasCreditoTM(CuentaClientes.class);
                modelodcc.cargarDatos();
                this.tabLista.setModel(modelodcc);
                this.nomTab = "DetCuentasC";
                break;
            case "Detalle Cobros":
                DetallePagosCuentaTM modelodpc = new DetallePagosCuentaTM(MovCuentaC.class);
                modelodpc.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodpc);
                this.nomTab = "DetCobros";
                this.modeloTotales.setLabel3(">TOTAL: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Detalle Pagos":
                DetallePagosCuentaTM modelodpp = new DetallePagosCuentaTM(MovCuentaP.class);
                modelodpp.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodpp);
                this.nomTab = "DetPagos";
                this.modeloTotales.setLabel3(">TOTAL: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Kardex Almacen":
                KardexAlmacenTM modeloka = new KardexAlmacenTM();
                modeloka.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modeloka);
                nosumcol = new String[]{"Saldo", "Costo", "Costo Entrada", "Costo Salida"};
                this.nomTab = "Inventario";
                break;
            case "Inventario":
                // Reuses the proceso variable declared in the "Stock Almacen" case. A switch block
                // is one scope, so that declaration must stay in an earlier case.
                proceso = new ProcesoForm(null, TipoProceso.EXISTENCIAS, true);
                proceso.setVisible(true);
                InventarioTM modeloiv = new InventarioTM();
                modeloiv.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem());
                this.tabLista.setModel(modeloiv);
                nosumcol = new String[]{"Existencia", "Costo"};
                this.nomTab = "Inventario";
                this.modeloTotales.setLabel3(">INVERSION TOTAL: >");
                this.modeloTotales.setData("", "", "Inversion");
                this.modeloTotales.calcularTotales();
                break;
            case "Existencias, Costo y Precio":
                ExistenciasTM modeloec = new ExistenciasTM();
                // Only the end date is passed to this load.
                modeloec.cargarDatos(this.jdcFecha2.getDate());
                this.tabLista.setModel(modeloec);
                nosumcol = new String[]{"Costo", "Costo Real", "Costo Neto", "Precio"};
                this.nomTab = "ExistenciasP";
                this.modeloTotales.setLabel2(">INVERSION COSTO: >");
                this.modeloTotales.setLabel3(">INVERSION PRECIO: >");
                // Slot 1 is empty, and slots 2 and 3 pair Inversion Costo and Inversion Precio
                // with the two labels set just above.
                this.modeloTotales.setData("", "Inversion Costo", "Inversion Precio");
                this.modeloTotales.calcularTotales();
                break;
            case "Existencias, Costos y Precios sin IVA":
                ExistenciasTM modeloecn = new ExistenciasTM(true);
                modeloecn.cargarDatos(this.jdcFecha2.getDate());
                this.tabLista.setModel(modeloecn);
                nosumcol = new String[]{"Costo", "Costo Real", "Costo Neto", "Precio"};
                this.nomTab = "ExistenciasP";
                this.modeloTotales.setLabel2(">INVERSION COSTO: >");
                this.modeloTotales.setLabel3(">INVERSION PRECIO: >");
                this.modeloTotales.setData("", "Inversion Costo", "Inversion Precio");
                this.modeloTotales.calcularTotales();
                break;
            case "Existencias":
                ExistenciasTM modeloea = new ExistenciasTM();
                modeloea.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modeloea);
                this.nosumcol = new String[]{"Costo", "Costo Real", "Costo Neto", "Precio"};
                this.nomTab = "Existencias";
                this.modeloTotales.setLabel2(">INVERSION COSTO: >");
                this.modeloTotales.setLabel3(">INVERSION PRECIO: >");
                this.modeloTotales.setData("", "Inversion Costo", "Inversion Precio");
                this.modeloTotales.calcularTotales();
                break;
            case "Kardex":
                KardexArticulosTM modelokp = new KardexArticulosTM();
                modelokp.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelokp);
                this.nomTab = "Kardex";
                break;
            case "Detalle Entradas":
                KardexArticulosTM modelode = new KardexArticulosTM(TipoOperacion.ENTRADA, TipoDocumento.INGRESO);
                modelode.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelode);
                this.nosumcol = new String[]{"Cantidad"};
                this.nomTab = "DetEntradas";
                this.modeloTotales.setLabel3(">TOTAL: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Detalle Salidas":
                KardexArticulosTM modelods = new KardexArticulosTM(TipoOperacion.SALIDA, TipoDocumento.EGRESO);
                modelods.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelods);
                this.nosumcol = new String[]{"Cantidad"};
                this.nomTab = "DetSalidas";
                this.modeloTotales.setLabel3(">TOTAL: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Entradas":
                OperacionesTM modeloen = new OperacionesTM(TipoDocumento.INGRESO);
                modeloen.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modeloen);
                this.nomTab = "Entradas";
                this.modeloTotales.setLabel3(">TOTAL: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Salidas":
                OperacionesTM modelosa = new OperacionesTM(TipoDocumento.EGRESO);
                modelosa.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelosa);
                this.nomTab = "Salidas";
                this.modeloTotales.setLabel3(">TOTAL: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Traspasos":
                OperacionesTM modelotr = new OperacionesTM(TipoDocumento.TRASPASO);
                modelotr.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelotr);
                this.nomTab = "Traspasos";
                this.modeloTotales.setLabel3(">MONTO: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Detalle Traspasos":
                DetalleOperacionesTM modelodt = new DetalleOperacionesTM(TipoDocumento.TRASPASO);
                modelodt.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodt);
                this.nosumcol = new String[]{"Cantidad"};
                this.nomTab = "DetTraspasos";
                this.modeloTotales.setLabel3(">MONTO: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            // Sets no nomTab, so no saved layout is loaded and width changes for this report are
            // not stored.
            case "Movimiento SubProductos":
                KardexSubProductosTM modeloms = new KardexSubProductosTM();
                modeloms.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modeloms);
                break;
            case "Ventas y Utilidad":
                UtilidadVentasTM modelouv = new UtilidadVentasTM();
                modelouv.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelouv);
                nosumcol = new String[]{"Cantidad"};
                this.nomTab = "VentasUti";
                this.modeloTotales.setLabel1(">MONTO COSTO: >");
                this.modeloTotales.setLabel2(">MONTO UTILIDAD: >");
                this.modeloTotales.setLabel3(">% UTILIDAD: >");
                // The third slot is the % column, shown under the percentage label.
                this.modeloTotales.setData("M.Costo", "Utilidad", "%");
                this.modeloTotales.calcularTotales();
                break;
            case "Pedidos":
                CotizacionesTM modelop = new CotizacionesTM();
                modelop.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelop);
                this.nomTab = "Pedidos";
                this.modeloTotales.setLabel3(">TOTAL: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Detalle de Pedidos":
                DetalleCotizacionTM modelodct = new DetalleCotizacionTM();
                modelodct.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodct);
                nosumcol = new String[]{"Precio"};
                this.nomTab = "DetPedidos";
                this.modeloTotales.setLabel3(">TOTAL: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Ordenes por Fecha":
                OrdenesServicioTM modelord = new OrdenesServicioTM();
                modelord.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelord);
                this.nomTab = "OrdenesF";
                break;
            case "Cuentas por Vendedor":
                CuentasVendedorTM modelodcv = new CuentasVendedorTM();
                modelodcv.cargarDatos(this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelodcv);
                this.nomTab = "CuentasVen";
                break;
            case "Ventas por Vendedor":
                VentasVendedorTM modelovv = new VentasVendedorTM();
                modelovv.cargarDatos(TipoDocumento.VENTA, this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                this.tabLista.setModel(modelovv);
                this.nomTab = "VentasVen";
                this.modeloTotales.setLabel3(">TOTAL VENTAS: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            case "Clientes por Vendedor":
                ClientesVendedorTM modelocv = new ClientesVendedorTM();
                modelocv.cargarDatos();
                this.tabLista.setModel(modelocv);
                this.nomTab = "ClientesVen";
                break;
            // A selected sale document narrows the load to that document. With the blank entry,
            // the model is loaded by the VENTA document type instead.
            case "Consolidado de Productos":
                ConsolidadoProductosTM modelorp = new ConsolidadoProductosTM();
                if(this.cmbDatos.getSelectedItem() != null){
                    modelorp.cargarDatos((Documentos) this.cmbDatos.getSelectedItem(), this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                }else{
                    modelorp.cargarDatos(TipoDocumento.VENTA, this.jdcFecha1.getDate(), this.jdcFecha2.getDate());
                }
                this.tabLista.setModel(modelorp);
                nosumcol = new String[]{"Cantidad"};
                this.nomTab = "ConsProd";
                break;
            case "Fechas de Vencimiento":
                FechasVencimientoTM modelofv = new FechasVencimientoTM();
                modelofv.cargarDatos((Almacenes) this.cmbDatos.getSelectedItem());
                this.tabLista.setModel(modelofv);
                this.nomTab = "FechasVen";
                break;
            case "Ventas en Espera":
                VentasEsperaTM modelove = new VentasEsperaTM();
                modelove.cargarDatos();
                this.tabLista.setModel(modelove);
                this.nomTab = "VentasEsp";
                this.modeloTotales.setLabel3(">TOTAL VENTAS: >");
                this.modeloTotales.setData("", "", "Monto");
                this.modeloTotales.calcularTotales();
                break;
            // Shows a message and leaves the table model, nosumcol and nomTab as reset above.
            default:
                JOptionPane.showMessageDialog(null, "Opción en desarrollo.");
        }
        // Sets the settings path, then restores the saved layout for nomTab. Listeners are
        // attached only after loadColsSet, so restoring widths does not write them straight back.
        // setModel makes JTable rebuild its columns by default, which is why every run adds
        // listeners to each column again.
        if(this.nomTab != null) {
            TabSettings.setPath(Sistema.TEMPLATES_REP_PATH);
            TabSettings.loadColsSet(tabLista, this.nomTab);
            for(int i = 0; i < this.tabLista.getColumnCount(); i++){
                TableColumn col = this.tabLista.getColumnModel().getColumn(i);
                col.addPropertyChangeListener(new ColumnListener()); 
            }
        }
    }
    
    @Override
    public void nuevo() {
        // Starting over only resets the dates and focus; the table keeps the last report.
        this.cargarDatos();
    }

    @Override
    public void cancelar() {
        this.cargarDatos();
    }

    @Override
    public void guardar() {
        
    }

    @Override
    public void eliminar() {
        
    }

    public void eliminarFila() {
        
    }

    @Override
    public void evento(String key) {
        // Keys are upper-cased before matching, so callers may use any case; unknown keys do
        // nothing.
        switch(key.toUpperCase()){
            case "IMPRIMIR":
                try {
                    DynamicTableReport dtr = new DynamicTableReport();
                    SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy");
                    // The subtitle defaults to "Del " plus the start date, " Al ", and the end
                    // date. Identical dates give "Fecha: " and that date; when the start chooser
                    // is hidden, only the end date is shown. A null date makes format throw, and
                    // the generic catch below logs it.
                    String subtitulo = "Del " + dateformat.format(this.jdcFecha1.getDate()) + " Al " + dateformat.format(this.jdcFecha2.getDate());
                    if(this.jdcFecha1.getDate().equals(this.jdcFecha2.getDate())){
                        subtitulo = "Fecha: " + dateformat.format(this.jdcFecha1.getDate());
                    }else if(!this.jdcFecha1.isVisible()){
                        subtitulo = "Fecha: " + dateformat.format(this.jdcFecha2.getDate());
                    }
                    // Joins category and report, plus the data-combo item when one is selected,
                    // even if the combo is currently hidden.
                    String titulo = this.cmbCategoria.getSelectedItem().toString()+" - "+this.cmbReporte.getSelectedItem().toString();
                    if(this.cmbDatos.getSelectedItem() != null){
                        titulo += ", "+this.cmbDatos.getSelectedItem().toString();
                    }
                    if(Sistema.getInstance().getNombreEmpresa() != null){
                        // When a company name is configured, it is appended after a run of spaces.
                        subtitulo += "        " + Sistema.getInstance().getNombreEmpresa();
                    }
                    // buildReport reads the live table along with nosumcol. The data source then
                    // wraps the table model returned by getTableModel, not tabLista's model
                    // directly.
                    DynamicReport dr = dtr.buildReport(this.tabLista, titulo, subtitulo, nosumcol);
                    JRDataSource ds = new JRTableModelDataSource(dtr.getTableModel());
                    JasperPrint jp;
                    if(!this.chkPag.isSelected()){
                        Map<String, Object> parametros = new HashMap<>();
                        // JasperReports built-in parameter that lays the whole report out as one
                        // continuous page.
                        parametros.put("IS_IGNORE_PAGINATION", true);
                        jp = DynamicJasperHelper.generateJasperPrint(dr, new ClassicLayoutManager(), ds, parametros);
                    }else{
                        jp = DynamicJasperHelper.generateJasperPrint(dr, new ClassicLayoutManager(), ds);
                    }
                    // false keeps the application running when the viewer window is closed.
                    JasperViewer.viewReport(jp, false);
                } catch (PrinterException ex) {
                    Logger.getLogger(ReportesForm.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(ReportesForm.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            case "CARGAR":
                this.generarReporte(false);
                break;
            case "ALTSHIFTF8":
                this.generarReporte(true);
                break;
            // Prefills the search dialog with the selected cell's value, but only when its column
            // is named descripcion or codigo, ignoring case, and the value is not null. Otherwise
            // the dialog opens empty.
            case "BUSQUEDA":
                String text = null;
                if(this.tabLista.getSelectedRow() != -1){
                    if(this.tabLista.getColumnName(this.tabLista.getSelectedColumn()).toLowerCase().equals("descripcion") || this.tabLista.getColumnName(this.tabLista.getSelectedColumn()).toLowerCase().equals("codigo")){
                        Object dato = this.tabLista.getValueAt(this.tabLista.getSelectedRow(), this.tabLista.getSelectedColumn());
                        if(dato != null){
                            text = dato.toString();
                        }
                    }
                }
                BusquedaForm busquedap = new BusquedaForm(null);
                if(text != null){
                    busquedap.cargarDatos(text);
                }
                busquedap.setLocationRelativeTo(null);
                busquedap.setVisible(true);
                busquedap.dispose();
                break;
        }
    }

    public DynamicTableModel getModel() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Refills cmbDatos from the database. tipod 1 loads enabled warehouses ordered by description;
     * any other value loads enabled documents of the four sale types. Both branches add null
     * first, giving a blank entry that generarReporte passes on or checks for. The combo is
     * cleared before the query, so a failure leaves it empty. Errors are only logged, and the
     * finally block closes the entity manager.
     */
    private void setDataCombo(int tipod){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            this.cmbDatos.removeAllItems();
            Query qr;
            if(tipod == 1){
                qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.estado = :estado ORDER BY a.descripcion",Almacenes.class);
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                this.cmbDatos.addItem(null);
            }else{
                qr = em.createQuery("SELECT d FROM Documentos d WHERE (d.tipo = :tipo1 OR d.tipo = :tipo2 OR d.tipo = :tipo3 OR d.tipo = :tipo4) AND d.estado = :estado ORDER BY d.descripcion",Documentos.class);
                qr.setParameter("tipo1", TipoDocumento.VENTA.getValue());
                qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
                qr.setParameter("tipo3", TipoDocumento.VENTA_CUENTA.getValue());
                qr.setParameter("tipo4", TipoDocumento.VENTA_NDI.getValue());
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                this.cmbDatos.addItem(null);
            }  
            // Items are Almacenes or Documentos depending on tipod, and generarReporte casts them
            // back to those types.
            List<Object> resultlist = qr.getResultList();
            for (Object object : resultlist) {
                this.cmbDatos.addItem(object);
            }
        }catch (Exception ex){
            Logger.getLogger(ReportesForm.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            em.close();
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnTotales;
    private JCheckBox chkPag;
    /**
     * Holds CategoriaReporte items; their toString text is what both handlers, generarReporte and
     * the printed title compare against.
     */
    private JComboBox cmbCategoria;
    /**
     * Raw type; holds Almacenes, Documentos or a null blank entry, depending on the last
     * setDataCombo call.
     */
    private JComboBox cmbDatos;
    /**
     * Holds report description strings. Their exact text drives generarReporte's switch and the
     * contains tests in cmbReporteActionPerformed.
     */
    private JComboBox cmbReporte;
    private JLabel jLabel2;
    private JScrollPane jScrollPane2;
    /**
     * Start date. It is hidden for some reports, and the printed subtitle then shows only
     * jdcFecha2.
     */
    private JDateChooser jdcFecha1;
    private JDateChooser jdcFecha2;
    private JScrollPane jspTotales;
    private JLabel lblCategoria;
    private JLabel lblDatos;
    private JLabel lblFecha1;
    private JLabel lblTitulo;
    private JTable tabLista;
    // End of variables declaration//GEN-END:variables

    class ColumnListener implements PropertyChangeListener {
        /**
         * Saves the whole column layout under the current nomTab whenever a column's preferred
         * width changes. As an inner class it reads nomTab when the event fires, so it saves
         * nothing after a run that left nomTab null.
         */
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("preferredWidth")) {
                if(nomTab != null) {
                    TabSettings.saveColsSet(tabLista, nomTab);
                }
            }
        }
    }

}
