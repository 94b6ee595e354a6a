/*
 * Builds an internal form where the user chooses a category and a report, and optionally a
 * warehouse and a date range. It loads that report into a filterable table, then either writes the
 * table to an .xls workbook or shows it as a Jasper report. Choosing a category refills the report
 * combo, and choosing a report shows or hides the warehouse combo. evento("CARGAR") runs
 * generarReporte, which swaps in a new table model. guardar asks for a folder and passes a built
 * file path to exportFile, and evento("IMPRIMIR") turns the current table into a DynamicJasper
 * report. Until a report is loaded, the table holds only the single-column placeholder model from
 * initComponents, so exporting or printing before that works on an empty "Lista" table.
 */
package brimevel.imp;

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
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.DefaultTableModel;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import nescer.system.enu.TipoEstado;
import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.utl.FormatCellRenderer;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.view.JasperViewer;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.com.DBM;
import brimevel.rpt.DynamicTableReport;

public class ExportForm extends InternalForm {

    /**
     * Filter row shown above tabLista. Because it filters through the table's view, the row count
     * and values that exportFile and the print step read follow whatever rows the user has
     * filtered out.
     */
    private final TableFilterHeader filter;
    /**
     * Columns handed to DynamicTableReport.buildReport as the ones not to sum. generarReporte
     * resets it to null on every load, and no code here assigns another value.
     */
    private String [] nosumcol;
    
    public ExportForm() {
        initComponents();
        // Rebinds Enter so it moves to the next cell across the row, while focus is inside the
        // table, instead of Swing's default of moving down to the next row.
        tabLista.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT). put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
        // The system's isAsterisco setting picks the filter parser: LooseParserModel when it is
        // set, plain ParserModel otherwise. Automatic choice lists are turned off.
        filter = new TableFilterHeader(tabLista, 
                Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(), AutoChoices.DISABLED);
        // Dates typed into a filter cell are parsed day first, for example 07/03/2021, to match
        // the dd/MM/yyyy text used in the export.
        filter.getParserModel().setFormat(Date.class, new SimpleDateFormat("dd/MM/yyyy"));
        tabLista.setRowSelectionAllowed(true);
        tabLista.setColumnSelectionAllowed(true);
        FormatCellRenderer formatCell = new FormatCellRenderer();
        // BigDecimal values get their own renderer, built with an empty-string argument. Every
        // other listed type shares the default-constructed renderer.
        FormatCellRenderer formatBigDec = new FormatCellRenderer("");
        tabLista.setDefaultRenderer(Float.class, formatCell);
        tabLista.setDefaultRenderer(Double.class, formatCell);
        tabLista.setDefaultRenderer(Date.class, formatCell);
        tabLista.setDefaultRenderer(String.class, formatCell);
        tabLista.setDefaultRenderer(BigDecimal.class, formatBigDec);
        tabLista.setDefaultRenderer(Integer.class, formatCell);
        tabLista.setDefaultRenderer(Long.class, formatCell);
        tabLista.setDefaultRenderer(Short.class, formatCell);
        // Loads the warehouse list and today's dates before the category combo is filled. The
        // category listener that runs next then finds the dates already in place.
        inicializarDatos();
        // Adding the first item to the empty combo selects it and fires
        // cmbCategoriaActionPerformed, so the report combo is filled as soon as the categories
        // exist. The explicit selection on the last line makes Productos the starting category.
        cmbCategoria.removeAllItems();
        cmbCategoria.addItem("Productos");
        cmbCategoria.addItem("Proveedores");
        cmbCategoria.addItem("Clientes");
        cmbCategoria.setSelectedItem("Productos");
    }

    private void initComponents() {

        jScrollPane2 = new JScrollPane();
        tabLista = new JTable();
        lblCategoria = new JLabel();
        jdcFecha2 = new JDateChooser();
        jdcFecha1 = new JDateChooser();
        lblFecha1 = new JLabel();
        jLabel2 = new JLabel();
        cmbAlmacen = new JComboBox<>();
        lblTitulo = new JLabel();
        cmbReporte = new JComboBox<>();
        cmbCategoria = new JComboBox<>();
        lblAlmacen = new JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Of all the frame events, only the close event is forwarded, and its handler below has an
        // empty body.
        addInternalFrameListener(new InternalFrameListener() {
            @Override
            public void internalFrameActivated(InternalFrameEvent evt) {
            }
            @Override
            public void internalFrameClosed(InternalFrameEvent evt) {
                formInternalFrameClosed(evt);
            }
            @Override
            public void internalFrameClosing(InternalFrameEvent evt) {
            }
            @Override
            public void internalFrameDeactivated(InternalFrameEvent evt) {
            }
            @Override
            public void internalFrameDeiconified(InternalFrameEvent evt) {
            }
            @Override
            public void internalFrameIconified(InternalFrameEvent evt) {
            }
            @Override
            public void internalFrameOpened(InternalFrameEvent evt) {
            }
        });
        // Grid layout. Row 0 holds the report label, category combo, report combo and the two
        // dates. Row 1 holds the warehouse label and combo plus the title. Row 2 is the table,
        // spanning eight columns and taking all extra space through its weights.
        getContentPane().setLayout(new GridBagLayout());

        jScrollPane2.setPreferredSize(new Dimension(452, 350));

        // Placeholder model with one "Lista" column and no rows. It stays in place until
        // generarReporte installs a report model.
        tabLista.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Lista"
            }
        ));
        tabLista.setRowHeight(27);
        // Key presses in the table go to tabListaKeyPressed, whose body is empty.
        tabLista.addKeyListener(new KeyAdapter() {
            @Override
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
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 30, 30, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        lblCategoria.setFont(new Font("Tahoma", 1, 12)); // NOI18N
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

        // Date pickers are not focusable and display dates as day, short month name and year.
        // jdcFecha2 is the end date at grid column 6, and jdcFecha1 is the start date at column 4.
        jdcFecha2.setDateFormatString("dd/MMM/yyyy");
        jdcFecha2.setFocusable(false);
        jdcFecha2.setFont(new Font("Tahoma", 0, 14)); // NOI18N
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
        jdcFecha1.setFont(new Font("Tahoma", 0, 14)); // NOI18N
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

        lblFecha1.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        lblFecha1.setText("Fecha inical");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 100, 0, 0);
        getContentPane().add(lblFecha1, gridBagConstraints);

        jLabel2.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        jLabel2.setText("Fecha final");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 40, 0, 0);
        getContentPane().add(jLabel2, gridBagConstraints);

        cmbAlmacen.setMaximumSize(new Dimension(200, 32767));
        cmbAlmacen.setMinimumSize(new Dimension(200, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(15, 4, 0, 0);
        getContentPane().add(cmbAlmacen, gridBagConstraints);

        lblTitulo.setFont(new Font("Tahoma", 1, 12)); // NOI18N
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
            @Override
            public void actionPerformed(ActionEvent evt) {
                cmbReporteActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(21, 10, 0, 0);
        getContentPane().add(cmbReporte, gridBagConstraints);

        cmbCategoria.setMaximumRowCount(12);
        cmbCategoria.setMinimumSize(new Dimension(200, 20));
        cmbCategoria.addActionListener(new ActionListener() {
            @Override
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

        lblAlmacen.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        lblAlmacen.setText("Almacen");
        lblAlmacen.setMaximumSize(new Dimension(70, 15));
        lblAlmacen.setMinimumSize(new Dimension(70, 15));
        lblAlmacen.setPreferredSize(new Dimension(70, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(15, 30, 0, 0);
        getContentPane().add(lblAlmacen, gridBagConstraints);

        // Sizes the frame to the preferred sizes and internal padding set above. The table's large
        // ipadx and ipady dominate the result.
        pack();
    }

    private void tabListaKeyPressed(KeyEvent evt) {
    }

    private void formInternalFrameClosed(InternalFrameEvent evt) {
    }

    /**
     * Each category change rebuilds the report list from scratch. It hides the warehouse controls
     * and shows the start date again before the switch hides anything for the chosen category.
     * Removing and adding report items fires cmbReporteActionPerformed, which may show the
     * warehouse combo again for the newly selected report.
     */
    private void cmbCategoriaActionPerformed(ActionEvent evt) {
        cmbReporte.removeAllItems();
        lblTitulo.setText("");
        lblAlmacen.setVisible(false);
        cmbAlmacen.setVisible(false);
        jdcFecha1.setVisible(true);
        lblFecha1.setVisible(true);
        // Productos reports hide the start date; only the end date stays visible. The print
        // subtitle later checks this visibility to print a single date.
        switch (cmbCategoria.getSelectedItem().toString()) {
            case "Productos":
                cmbReporte.addItem("Articulos");
                cmbReporte.addItem("Derivados");
                cmbReporte.addItem("Existencias");
                lblFecha1.setVisible(false);
                jdcFecha1.setVisible(false);
                break;
            case "Proveedores":
                cmbReporte.addItem("Proveedores");
                cmbReporte.addItem("Compras");
                cmbReporte.addItem("Detalle Compras");
                break;
            case "Clientes":
                cmbReporte.addItem("Clientes");
                cmbReporte.addItem("Ventas");
                cmbReporte.addItem("Ventas FEL");
                cmbReporte.addItem("Detalle Ventas");
                cmbReporte.addItem("Ventas-Cotizaciones");
                cmbReporte.addItem("Ventas Rango");
                break;
        }
    }

    /**
     * The warehouse combo is visible only for Compras, Detalle Compras and Existencias. The null
     * check is needed because clearing the report combo fires this handler with nothing selected.
     */
    private void cmbReporteActionPerformed(ActionEvent evt) {
        cmbAlmacen.setVisible(false);
        if (cmbReporte.getSelectedItem() != null &&
                (cmbReporte.getSelectedItem().toString().equals("Compras") ||
                cmbReporte.getSelectedItem().toString().equals("Detalle Compras") ||
                cmbReporte.getSelectedItem().toString().equals("Existencias")))
            cmbAlmacen.setVisible(true);
    }
    
    /**
     * Reloads warehouses and resets both dates to today, then puts focus on the warehouse combo.
     * The loaded table model is left as it is.
     */
    private void cargarDatos() {
        inicializarDatos();
        cmbAlmacen.requestFocus();
    }
    
    /**
     * Opens its own EntityManager for this read and closes it in finally, even when the query
     * fails. Any exception is only logged, which leaves the warehouse combo as it was before the
     * failure.
     */
    private void inicializarDatos() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Date fecha = new Date();
            jdcFecha1.setDate(fecha);
            jdcFecha2.setDate(fecha);
            lblTitulo.setText("");
            // Only warehouses whose estado equals the HABILITADO value are loaded, sorted by
            // description.
            Query qr = em.createQuery("SELECT a FROM Almacenes a " +
                    "WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Almacenes> almaceneslist = (List<Almacenes>) qr.getResultList();
            cmbAlmacen.removeAllItems();
            // A leading null entry stands for no warehouse. Code that casts the selection to
            // Almacenes may therefore receive null, and guardar and the print title skip the
            // warehouse when it is null.
            cmbAlmacen.addItem(null);
            for (Almacenes almacen : almaceneslist)
                    cmbAlmacen.addItem(almacen);
        } catch (Exception ex) {
            Logger.getLogger(ExportForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Creates a fresh model for the selected report name, loads it and installs it on tabLista.
     * The old model and its rows are dropped. Reports that take dates get both pickers' values.
     * Detail and stock reports also get the current warehouse selection, which can be null.
     */
    private void generarReporte() {
        nosumcol = null;
        switch (cmbReporte.getSelectedItem().toString()) {
            case "Compras":
                ExpComprasTM modeloc = new ExpComprasTM();
                modeloc.cargarDatos(jdcFecha1.getDate(), jdcFecha2.getDate());
                tabLista.setModel(modeloc);
                break;
            case "Detalle Compras":
                ExpDetComprasTM modelodc = new ExpDetComprasTM();
                modelodc.cargarDatos((Almacenes) cmbAlmacen.getSelectedItem(), 
                        jdcFecha1.getDate(), jdcFecha2.getDate());
                tabLista.setModel(modelodc);
                break;
            case "Articulos":
                ExpArticulosTM modeloar = new ExpArticulosTM();
                modeloar.cargarDatos();
                tabLista.setModel(modeloar);
                break;
            case "Derivados":
                ExpDerivadosTM modelodr = new ExpDerivadosTM();
                modelodr.cargarDatos();
                tabLista.setModel(modelodr);
                break;
            case "Clientes":
                ExpClientesTM modelocli = new ExpClientesTM();
                modelocli.cargarDatos();
                tabLista.setModel(modelocli);
                break;
            case "Existencias":
                // The Existencias layout depends on the system's isDerivados setting: the
                // derivatives model is used when it is on, and the plain stock model otherwise.
                // Both are loaded with the same warehouse argument.
                if (Sistema.getInstance().isDerivados()) {
                    ExpExistenciasDerTM modeloinv = new ExpExistenciasDerTM();
                    modeloinv.cargarDatos((Almacenes) cmbAlmacen.getSelectedItem());
                    tabLista.setModel(modeloinv);
                } else {
                    ExpExistenciasTM modeloinv = new ExpExistenciasTM();
                    modeloinv.cargarDatos((Almacenes) cmbAlmacen.getSelectedItem());
                    tabLista.setModel(modeloinv);
                }
                break;
            case "Proveedores":
                ExpProveedoresTM modelopro = new ExpProveedoresTM();
                modelopro.cargarDatos();
                tabLista.setModel(modelopro);
                break;
            case "Ventas":
                ExpVentasTM modelov = new ExpVentasTM();
                modelov.cargarDatos(jdcFecha1.getDate(), jdcFecha2.getDate());
                tabLista.setModel(modelov);
                break;
            case "Ventas FEL":
                ExpVentasFELTM modelovf = new ExpVentasFELTM();
                modelovf.cargarDatos(jdcFecha1.getDate(), jdcFecha2.getDate());
                tabLista.setModel(modelovf);
                break;
            case "Detalle Ventas":
                // Detalle Ventas and Ventas-Cotizaciones share ExpDetVentasTM and differ only in
                // the TipoImportacion passed to its constructor.
                ExpDetVentasTM modelodv = new ExpDetVentasTM(TipoImportacion.VENTAS);
                modelodv.cargarDatos((Almacenes) cmbAlmacen.getSelectedItem(), 
                        jdcFecha1.getDate(), jdcFecha2.getDate());
                tabLista.setModel(modelodv);
                break;
            case "Ventas Rango":
                ExpVentasRangoTM modelovr = new ExpVentasRangoTM();
                modelovr.cargarDatos(jdcFecha1.getDate(), jdcFecha2.getDate());
                tabLista.setModel(modelovr);
                break;
            case "Ventas-Cotizaciones":
                ExpDetVentasTM modelovc = new ExpDetVentasTM(TipoImportacion.COTIZACIONES);
                modelovc.cargarDatos((Almacenes) cmbAlmacen.getSelectedItem(), 
                        jdcFecha1.getDate(), jdcFecha2.getDate());
                tabLista.setModel(modelovc);
                break;
            // Any report name without a case here only shows a dialog. The current table model
            // stays loaded.
            default:
                JOptionPane.showMessageDialog(null, "Opción en desarrollo.");
                break;
        }
    }
    
    /**
     * New and cancel both only reload warehouses and reset the dates through cargarDatos. Neither
     * one clears the table.
     */
    @Override
    public void nuevo() {
        cargarDatos();
    }

    @Override
    public void cancelar() {
        cargarDatos();
    }

    /**
     * Builds a file name from the lower-cased report name, an optional "_" plus the warehouse
     * description, and "_" plus the start date as ddMMyy. For example, report "Compras", warehouse
     * "Central" and a start date on day 5 of month 3 give "compras_Central_0503" followed by the
     * last two year digits. The start date is read even when its picker is hidden for Productos,
     * so it then holds the value from inicializarDatos or an earlier choice.
     */
    @Override
    public void guardar() {
        Calendar c = Calendar.getInstance();
        c.setTime(jdcFecha1.getDate());
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        String month = String.valueOf(c.get(Calendar.MONTH) + 1);
        // substring(2) drops the first two characters of the year, which for a four-digit year
        // leaves its last two digits.
        String year = String.valueOf(c.get(Calendar.YEAR)).substring(2);
        if (day.length()==1)
            day = "0" + day;
        if (month.length()==1)
            month = "0" + month;
        String almacen = "";
        // The warehouse goes into the name only while its combo is visible, so a selection kept
        // from an earlier report does not appear in the file name.
        if (cmbAlmacen.isVisible() && cmbAlmacen.getSelectedItem() != null)
            almacen = "_" + ((Almacenes) cmbAlmacen.getSelectedItem()).getDescripcion();
        String filename = cmbReporte.getSelectedItem().toString().toLowerCase() 
                + almacen + "_" +  day + month + year;
        JFileChooser archivo=new JFileChooser();
        archivo.setDialogTitle("Seleccionar Carpeta Destino");
        // The chooser picks a folder, not a file. The name built above gets ".xls" and is joined
        // with the platform's file separator. A cancelled dialog writes nothing.
        archivo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int option = archivo.showSaveDialog(this);
        if (option == JFileChooser.APPROVE_OPTION)
            exportFile(archivo.getSelectedFile().getPath() + 
                    System.getProperty("file.separator") + filename + ".xls");
    }

    @Override
    public void eliminar() {
    }
    
    public void eliminarFila() {
    }

    /**
     * The key is upper-cased, so "imprimir" and "Imprimir" match too. Keys other than IMPRIMIR and
     * CARGAR are ignored.
     */
    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "IMPRIMIR":
                try {
                    DynamicTableReport dtr = new DynamicTableReport();
                    SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy");
                    // The subtitle normally reads "Del <start> Al <end>". It becomes a single
                    // "Fecha:" line when both Date values are equal to the millisecond, or when
                    // the start picker is hidden, as it is for Productos. The equality check comes
                    // first, so equal dates print the start date.
                    String subtitle = "Del " + dateformat.format(jdcFecha1.getDate()) + 
                            " Al " + dateformat.format(jdcFecha2.getDate());
                    if (jdcFecha1.getDate().equals(jdcFecha2.getDate()))
                        subtitle = "Fecha: " + dateformat.format(jdcFecha1.getDate());
                    else if (!jdcFecha1.isVisible())
                        subtitle = "Fecha: " + dateformat.format(jdcFecha2.getDate());
                    // The title is "category - report". The warehouse is appended whenever one is
                    // selected, even if its combo is currently hidden. The company name, when set,
                    // is added to the subtitle after eight spaces.
                    String title = cmbCategoria.getSelectedItem().toString() + " - " +
                            cmbReporte.getSelectedItem().toString();
                    if (cmbAlmacen.getSelectedItem() != null)
                        title = title + ", " + cmbAlmacen.getSelectedItem().toString();
                    if (Sistema.getInstance().getNombreEmpresa() != null)
                        subtitle = subtitle + "        " + Sistema.getInstance().getNombreEmpresa();
                    // The report layout is built from the table's current columns. Its data source
                    // wraps the model that DynamicTableReport returns, not tabLista's model
                    // directly.
                    DynamicReport dr = dtr.buildReport(tabLista, title, subtitle, nosumcol);
                    JRDataSource ds = new JRTableModelDataSource(dtr.getTableModel());
                    Map<String, Object> parametros = new HashMap();
                    // IS_IGNORE_PAGINATION tells JasperReports to put the whole report on a single
                    // page instead of splitting it. Passing false to viewReport keeps the
                    // application running when the viewer window closes.
                    parametros.put("IS_IGNORE_PAGINATION", true);
                    JasperPrint jp = DynamicJasperHelper.generateJasperPrint(dr, 
                            new ClassicLayoutManager(), ds, parametros);
                    JasperViewer.viewReport(jp, false);
                } catch (PrinterException ex) {
                    Logger.getLogger(ExportForm.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(ExportForm.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            case "CARGAR":
                generarReporte();
                break;
        }
    }

    public DynamicTableModel getModel() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Writes the table as seen, in view row and column order, into sheet "Hoja1". Row 0 holds the
     * column names, and table row r goes to sheet row r+1. Dates and plain values are written as
     * text cells. Only Double columns become numeric cells.
     */
    private void exportFile(String file) {
        WritableWorkbook wb = null;
        try {
            wb = Workbook.createWorkbook(new File(file));
            WritableSheet ws = wb.createSheet("Hoja1", 0);
            int cols = tabLista.getColumnCount();
            int rows = tabLista.getRowCount();
            SimpleDateFormat dateformat1 = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat dateformat2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Price cells get the system's configured number of decimals. With getDecimalesPre()
            // equal to 3, String.format("0.%03d", 0) gives "0.000". With 0 or less, the pattern
            // stays "#", which shows whole numbers.
            String pattern = "#";
            if (Sistema.getInstance().getDecimalesPre() > 0)
                pattern = String.format("0.%0" + Sistema.getInstance().getDecimalesPre() + "d", 0);
            NumberFormat nformat1 = new NumberFormat(pattern);
            WritableCellFormat formatpre = new WritableCellFormat(nformat1);
            for (int i=0; i<cols; i++) {
                ws.addCell(new Label(i, 0, tabLista.getColumnName(i)));
            }
            for (int row=0; row<rows; row++) {
                for (int col=0; col<cols; col++) { 
                    if (tabLista.getValueAt(row, col) != null) {
                        if (tabLista.getColumnClass(col).equals(Date.class)) {
                            // Date columns whose name contains "fecha.c" keep the time of day. All
                            // other date columns are written as day/month/year only.
                            if (tabLista.getColumnName(col).contains("fecha.c"))
                                ws.addCell(new Label(col, row+1, 
                                    dateformat2.format(tabLista.getValueAt(row, col))));
                            else
                                ws.addCell(new Label(col, row+1, 
                                    dateformat1.format(tabLista.getValueAt(row, col))));
                        } else if (tabLista.getColumnClass(col).equals(Double.class)) {
                            // Double columns whose name contains "precio" use the decimals format
                            // above. Other Double columns are written with the library's default
                            // number format.
                            if (tabLista.getColumnName(col).contains("precio"))
                                ws.addCell(new jxl.write.Number(col, row+1, 
                                        (double) tabLista.getValueAt(row, col), formatpre));
                            else
                                ws.addCell(new jxl.write.Number(col, row+1, 
                                        (double) tabLista.getValueAt(row, col)));
                        } else
                            ws.addCell(new Label(col, row+1, 
                                    tabLista.getValueAt(row, col).toString()));
                    } else
                        ws.addCell(new Label(col, row+1, ""));
                }
            }
            // After a successful write and close, wb is set to null so the finally block does not
            // close it again. On an I/O or write error the workbook is closed in finally, the
            // error is only logged, and no success message is shown.
            wb.write();
            wb.close();
            wb = null;
            JOptionPane.showMessageDialog(this, "Archivo Guardado.", 
                    "Exportar Datos", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            Logger.getLogger(ExportForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (WriteException ex) {
            Logger.getLogger(ExportForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (wb != null) {
                try {
                    wb.close();
                } catch (Exception ex) {
                    Logger.getLogger(ExportForm.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Combos are raw-typed. cmbAlmacen holds the leading null plus Almacenes entities, while the
     * category and report combos hold plain strings that the switches compare by text.
     */
    private JComboBox cmbAlmacen;
    private JComboBox cmbCategoria;
    private JComboBox cmbReporte;
    private JLabel jLabel2;
    private JScrollPane jScrollPane2;
    private JDateChooser jdcFecha1;
    private JDateChooser jdcFecha2;
    private JLabel lblAlmacen;
    private JLabel lblCategoria;
    private JLabel lblFecha1;
    private JLabel lblTitulo;
    private JTable tabLista;
}
