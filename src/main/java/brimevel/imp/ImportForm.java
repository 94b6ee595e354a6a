/*
 * Imports spreadsheet (.xls) data into the database from an internal Swing form. buscarArchivo
 * picks a table model from the chosen file's name, loads the file into it and records the import
 * kind in tipo. guardar then starts a Task thread that switches on tipo, reads that model's
 * getDataList and persists entities through the DBM JPA controllers or its own EntityManager,
 * posting progress to the bar. The volatile flag, shared by the event thread and the worker, marks
 * an import in progress and blocks loading, resetting and a second start. inicializar fills the
 * warehouse combo, whose selection decides whether stock operations are written.
 */
package brimevel.imp;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import nescer.system.enu.TipoEstado;
import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.ent.Compras;
import brimevel.ent.NotasDebitoC;
import brimevel.ent.NotasDebitoP;
import brimevel.ent.Proveedores;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Categorias;
import brimevel.prd.ent.Clasificaciones;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.Marcas;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Series;
import brimevel.prd.ent.Servicios;
import brimevel.prd.ent.Unidades;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;

/**
 * Overrides the InternalForm hooks: evento with the key CARGAR loads a file, guardar runs the
 * import, and nuevo and cancelar reset the warehouse list. A file must be loaded, which sets tipo
 * and the matching model, before guardar has anything to import.
 */
public class ImportForm extends InternalForm {

    /**
     * Worker thread of the latest import. guardar creates a new one for each run.
     */
    private Task task;
    /**
     * One table model per file kind. buscarArchivo creates a fresh one each time that kind of file
     * is loaded, and Task reads only the model that matches tipo. A model field is therefore
     * always set before its tipo is chosen, because both are assigned in the same branch.
     */
    private ImpClientesTM modeloClientes;
    private ImpCuentasCTM modeloCuentasC;
    private ImpProveedoresTM modeloProveedores;
    private ImpCuentasPTM modeloCuentasP;
    private ImpArticulosTM modeloArticulos;
    private ImpDerivadosTM modeloDerivados;
    private ImpDerivadosListTM modeloDerivadosList;
    private ImpArticulosListTM modeloArticulosList;
    private ImpInsumosTM modeloInsumos;
    private ImpServiciosTM modeloServicios;
    private ImpExistenciasTM modeloExistencias;
    private ImpSeriesTM modeloSeries;
    private ImpPreciosTM modeloPrecios;
    private ImpComprasTM modeloCompras;
    private ImpVentasTM modeloVentas;
    private ImpCotizacionesTM modeloCotizaciones;
    /**
     * Kind of the loaded file. It starts as NIGUNO and inicializar resets it to NIGUNO. The Task
     * switch sends NIGUNO to its default branch, so guardar then writes nothing but still shows
     * the completion message.
     */
    private TipoImportacion tipo;
    /**
     * True while an import runs. guardar sets it before starting the thread, so a second request
     * is refused even before run begins. Every early return, the normal end of run and its
     * Exception handler clear it again. buscarArchivo, inicializar and guardar each check it
     * before acting.
     */
    private volatile boolean flag;
    /**
     * True when the loaded existencias file name also contains "valor". It is cleared before every
     * load, passed to ImpExistenciasTM, and makes the EXISTENCIAS import fill the value fields
     * (EntradaT, SalidaT) instead of quantities.
     */
    private boolean isValor;
    private JButton btnInfo;
    /**
     * Holds the enabled warehouses loaded by inicializar, with nothing preselected. A null
     * selection means no stock operation in ARTICULOS, DERIVADOS, INSUMOS and EXISTENCIAS, and an
     * abort in SERIES, COMPRAS, VENTAS and COTIZACIONES.
     */
    private JComboBox<Object> cmbAlmacenes;
    private JLabel jLabel2;
    private JLabel jLabel6;
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    /**
     * Shows the loaded file. Its model is swapped each time a file is recognised, and guardar only
     * starts an import when it has at least one row.
     */
    private JTable tabDatos;

    /**
     * Components are built first because inicializar fills cmbAlmacenes and resets jProgressBar1.
     * flag is set to false before inicializar runs, so the warehouse query is made instead of the
     * "import in progress" warning.
     */
    public ImportForm() {
        this.initComponents();
        flag = false;
        isValor = false;
        tipo = TipoImportacion.NIGUNO;
        inicializar();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Builds a grid of rows. Row 0 holds the title label and the >> button, and row 1 the
        // warehouse hint. Row 2 holds the progress bar across two columns and the warehouse combo
        // in column 3, and row 4 holds the data table across four columns. Only the table has
        // weights, so it takes all extra space when the frame grows.
        GridBagConstraints gridBagConstraints;

        jProgressBar1 = new JProgressBar();
        jScrollPane1 = new JScrollPane();
        tabDatos = new JTable();
        cmbAlmacenes = new JComboBox<>();
        jLabel2 = new JLabel();
        jLabel6 = new JLabel();
        btnInfo = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Importar Datos");
        getContentPane().setLayout(new GridBagLayout());

        // The progress bar gets 490 pixels of internal width padding. The Task fills it with
        // percentages from 0 to 100.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 490;
        gridBagConstraints.ipady = 9;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(10, 30, 0, 0);
        getContentPane().add(jProgressBar1, gridBagConstraints);

        // Placeholder model with a single "Datos" column and no rows, so guardar does nothing
        // until a file has been loaded into a real model.
        tabDatos.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{"Datos"}
        ));
        jScrollPane1.setViewportView(tabDatos);
        // The header is set only when a column exists. The placeholder model has exactly one, so
        // this branch runs.
        if (tabDatos.getColumnModel().getColumnCount() > 0) {
            tabDatos.getColumnModel().getColumn(0).setHeaderValue("Datos");
        }

        // The table spans four columns and fills both directions. Its large ipadx and ipady (1112
        // by 464) set most of the packed frame size.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1112;
        gridBagConstraints.ipady = 464;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 30, 30, 30);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        // Minimum and preferred sizes are the same, so the layout does not shrink the combo below
        // 150 by 20 pixels when space is short. The ipadx of 100 adds to that width.
        cmbAlmacenes.setMinimumSize(new Dimension(150, 20));
        cmbAlmacenes.setPreferredSize(new Dimension(150, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 100;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 30);
        getContentPane().add(cmbAlmacenes, gridBagConstraints);

        jLabel2.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabel2.setText("Info datos a Importar...");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 30, 0, 0);
        getContentPane().add(jLabel2, gridBagConstraints);

        jLabel6.setFont(new Font("Tahoma", Font.PLAIN, 14));
        // The hint refers to the combo in the row below. It is placed in column 3 and anchored to
        // the right, like the combo.
        jLabel6.setText("Seleccione un almacen si desea importar existencias");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 30);
        getContentPane().add(jLabel6, gridBagConstraints);

        btnInfo.setText(">>");
        // The >> button shows the column guide built by datosImportacion.
        btnInfo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnInfoActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        getContentPane().add(btnInfo, gridBagConstraints);

        // Sizes the frame from the preferred sizes, including the padding given to the table and
        // progress bar.
        pack();
    }

    private void btnInfoActionPerformed(ActionEvent evt) {
        datosImportacion();
    }

    /**
     * Standalone launcher. It tries the Nimbus look and feel if it is installed, and only logs any
     * of the four failures. It then builds and shows the form on the event thread through
     * invokeLater.
     */
    public static void main(String args[]) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ImportForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(ImportForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(ImportForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(ImportForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                ImportForm importForm = new ImportForm();
                importForm.setVisible(true);
            }
        });
    }

    /**
     * Both reset hooks call inicializar. While an import runs that only warns. Otherwise it
     * reloads warehouses and resets tipo and the bar, and it leaves the table and the loaded
     * models untouched.
     */
    @Override
    public void nuevo() {
        inicializar();
    }

    @Override
    public void cancelar() {
        inicializar();
    }

    /**
     * Starts the import only when the table has rows, and an empty table is silently ignored. flag
     * is tested and set on the calling thread before start, so two calls made on the same thread
     * cannot start two Tasks.
     */
    @Override
    public void guardar() {
        if (tabDatos.getRowCount() > 0) {
            if (!flag) {
                flag = true;
                task = new Task();
                task.start();
            } else {
                // Second request while an import runs: only a warning, and the running Task is not
                // affected.
                JOptionPane.showInternalMessageDialog(this, "Hay una importación en proceso.", "Importación", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * No deletion applies to imports, so this hook does nothing.
     */
    @Override
    public void eliminar() {
    }

    /**
     * Only the key CARGAR is handled, compared after upper-casing, so "cargar" also opens the file
     * chooser. Every other key is ignored.
     */
    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR":
                buscarArchivo();
                break;
            default:
                break;
        }
    }

    /**
     * Always throws UnsupportedOperationException. The form keeps its models in its own fields.
     */
    public DynamicTableModel getModel() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Busca un archivo excel y carga los datos a la tabla
     */
    @SuppressWarnings("null")
    private void buscarArchivo() {
        // Loading is refused while an import runs, so the table and tipo cannot change under an
        // active Task.
        if (flag) {
            JOptionPane.showInternalMessageDialog(this, "Hay una importación en proceso.", "Importación", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The filter only hides other files in the dialog. The user can still type any name, so
        // the extension is checked again below.
        JFileChooser fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Archivos Excel", "xls");
        fileChooser.setFileFilter(filter);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The dialog has a null parent. Any result other than approval, such as cancel or an
        // error, leaves the form unchanged.
        int returnValue = fileChooser.showOpenDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // A lower-cased copy is used for the name tests. The extension test uses the name as
            // typed, so it is case-sensitive.
            String filename = file.getName().toLowerCase();
            if (!file.getName().endsWith("xls")) {
                JOptionPane.showMessageDialog(this, "Seleccione un archivo excel(xls)...", "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                // Cleared before the name tests, so a previous "valor" file does not carry over to
                // this load.
                isValor = false;
                // Names are tested in this order, and the first match wins. The contains tests
                // match anywhere in the lowercased name, so "clientes proveedores.xls" loads as
                // CLIENTES and "existencias series.xls" as EXISTENCIAS. The equals tests need the
                // exact name after lowercasing: "CuentasC.xls" matches, "cuentasc 2.xls" does not.
                if (filename.contains("clientes")) {
                    // In most branches the new model is installed before it loads, so the table
                    // shows whatever cargarDatos read. tipo is then set without looking at the
                    // load result.
                    modeloClientes = new ImpClientesTM();
                    tabDatos.setModel(modeloClientes);
                    modeloClientes.cargarDatos(file);
                    tipo = TipoImportacion.CLIENTES;
                } else if (filename.equals("cuentasc.xls")) {
                    modeloCuentasC = new ImpCuentasCTM();
                    tabDatos.setModel(modeloCuentasC);
                    modeloCuentasC.cargarDatos(file);
                    tipo = TipoImportacion.CUENTASC;
                } else if (filename.equals("articulos.xls")) {
                    modeloArticulos = new ImpArticulosTM();
                    // For articulos and articuloslist, the model is shown and tipo set only when
                    // cargarDatos reports success. On failure the previous model and tipo stay in
                    // place, and guardar still acts on them.
                    if (modeloArticulos.cargarDatos(file)) {
                        tabDatos.setModel(modeloArticulos);
                        tipo = TipoImportacion.ARTICULOS;
                    } else {
                        JOptionPane.showMessageDialog(this, "Datos no válidos.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else if (filename.equals("articuloslist.xls")) {
                    modeloArticulosList = new ImpArticulosListTM();
                    if (modeloArticulosList.cargarDatos(file)) {
                        tabDatos.setModel(modeloArticulosList);
                        tipo = TipoImportacion.ARTICULOSLIST;
                    } else {
                        JOptionPane.showMessageDialog(this, "Datos no válidos.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else if (filename.equals("derivados.xls")) {
                    modeloDerivados = new ImpDerivadosTM();
                    tabDatos.setModel(modeloDerivados);
                    modeloDerivados.cargarDatos(file);
                    tipo = TipoImportacion.DERIVADOS;
                } else if (filename.equals("derivadoslist.xls")) {
                    modeloDerivadosList = new ImpDerivadosListTM();
                    tabDatos.setModel(modeloDerivadosList);
                    modeloDerivadosList.cargarDatos(file);
                    tipo = TipoImportacion.DERIVADOSLIST;
                } else if (filename.equals("insumos.xls")) {
                    modeloInsumos = new ImpInsumosTM();
                    tabDatos.setModel(modeloInsumos);
                    modeloInsumos.cargarDatos(file);
                    tipo = TipoImportacion.INSUMOS;
                } else if (filename.equals("servicios.xls")) {
                    modeloServicios = new ImpServiciosTM();
                    tabDatos.setModel(modeloServicios);
                    modeloServicios.cargarDatos(file);
                    tipo = TipoImportacion.SERVICIOS;
                } else if (filename.contains("proveedores")) {
                    modeloProveedores = new ImpProveedoresTM();
                    tabDatos.setModel(modeloProveedores);
                    modeloProveedores.cargarDatos(file);
                    tipo = TipoImportacion.PROVEEDORES;
                } else if (filename.equals("cuentasp.xls")) {
                    modeloCuentasP = new ImpCuentasPTM();
                    tabDatos.setModel(modeloCuentasP);
                    modeloCuentasP.cargarDatos(file);
                    tipo = TipoImportacion.CUENTASP;
                } else if (filename.contains("existencias")) {
                    if (filename.contains("valor")) {
                        isValor = true;
                    }
                    // The model is built with isValor, so it reads the file in the same mode the
                    // import will later use.
                    modeloExistencias = new ImpExistenciasTM(isValor);
                    tabDatos.setModel(modeloExistencias);
                    modeloExistencias.cargarDatos(file);
                    tipo = TipoImportacion.EXISTENCIAS;
                } else if (filename.contains("series")) {
                    modeloSeries = new ImpSeriesTM();
                    tabDatos.setModel(modeloSeries);
                    modeloSeries.cargarDatos(file);
                    tipo = TipoImportacion.SERIES;
                } else if (filename.contains("precios")) {
                    modeloPrecios = new ImpPreciosTM();
                    tabDatos.setModel(modeloPrecios);
                    modeloPrecios.cargarDatos(file);
                    tipo = TipoImportacion.PRECIOS;
                } else if (filename.contains("detalle compras")) {
                    modeloCompras = new ImpComprasTM();
                    tabDatos.setModel(modeloCompras);
                    modeloCompras.cargarDatos(file);
                    tipo = TipoImportacion.COMPRAS;
                } else if (filename.contains("detalle ventas")) {
                    modeloVentas = new ImpVentasTM();
                    tabDatos.setModel(modeloVentas);
                    modeloVentas.cargarDatos(file);
                    tipo = TipoImportacion.VENTAS;
                } else if (filename.contains("cotizaciones")) {
                    modeloCotizaciones = new ImpCotizacionesTM();
                    tabDatos.setModel(modeloCotizaciones);
                    modeloCotizaciones.cargarDatos(file);
                    tipo = TipoImportacion.COTIZACIONES;
                } else {
                    JOptionPane.showMessageDialog(this, "Debe seleccionar un nombre de archivo válido.", "Error", JOptionPane.ERROR_MESSAGE);
                }
                // Runs for every .xls file, whether or not a branch matched. flag is already false
                // here, since the entry check returned otherwise, and the bar is reset for the
                // next run.
                flag = false;
                jProgressBar1.setValue(0);
            }
        }
    }

    /**
     * Reloads the warehouse list and resets tipo and the bar, or only warns while an import runs.
     * Errors from the query are logged. The EntityManager is closed in finally only when it was
     * created, since em stays null when flag was set.
     */
    private void inicializar() {
        EntityManager em = null;
        try {
            if (!flag) {
                em = DBM.getEntityManagerFactory().createEntityManager();
                // Only warehouses whose estado equals the HABILITADO value are listed, sorted by
                // description.
                Query qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                List<Almacenes> almaceneslist = qr.getResultList();
                // The combo is emptied first, so running this again from nuevo or cancelar does
                // not duplicate entries.
                cmbAlmacenes.removeAllItems();
                for (Almacenes almacen : almaceneslist) {
                    cmbAlmacenes.addItem(almacen);
                }
                // No warehouse is preselected. The user must pick one for the imports that write
                // stock or require a warehouse.
                cmbAlmacenes.setSelectedItem(null);
                tipo = TipoImportacion.NIGUNO;
                jProgressBar1.setValue(0);
            } else {
                JOptionPane.showInternalMessageDialog(this, "Hay una importación en proceso.", "Importación", JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception ex) {
            Logger.getLogger(ImportForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Builds the column guide for each recognised file name, in the column order each model
     * expects. The file names listed are the ones buscarArchivo tests for.
     */
    private void datosImportacion() {
        String datos
                = "articulos.xls: codigo, codbar, descripcion, familia, marca, categoria, clasificacion, detalle, serie(Si, No), costo, costoneto, precio1, precio2, precio3, umedida(des,uni), packs, existencia \n"
                + "articuloslist.xls: codigo, codbar, descripcion, familia, marca, categoria, clasificacion, detalle, costo, costoneto, precio, nomprecio, cant.min, umedida(des,uni) \n"
                + "derivados.xls: codigoraiz, articuloraiz, codigo, codbar, descripcion, detalle, costo, precio1, precio2, precio3, umedida(des,uni), existencia \n"
                + "derivadoslist.xls: codigoraiz, articuloraiz, codigo, codbar, descripcion, detalle, costo, precio, nomprecio, cant.min, umedida(des,uni) \n"
                + "servicios.xls: codigo, descripcion, familia, detalle, costo, precio1, precio2, precio3 \n"
                + "insumos.xls: codigo, descripcion, familia, detalle, costo, umedida(des,uni), existencia \n"
                + "clientes.xls: codigo, nit, nombre, empresa, direccion, telefono, tipo \n"
                + "detalle ventas.xls: fecha, nit, cliente, documento, numero, autorizacion, fecha.cert, numerofel, seriefel, certificador, monto, montos, observaciones, codigo, producto, cantidad, precio, descuento, costo, otros... \n"
                + "cuentasc.xls: fecha, codigo, nit, nombre, monto, fechaven \n"
                + "proveedores.xls: codigo, nit, nombre, direccion, telefono, contacto \n"
                + "cuentasp.xls: fecha, codigo, nit, nombre, monto, fechaven \n"
                + "detalle compras.xls: fecha, nit, proveedor, documento, numero, serie, monto, observaciones, codigo, producto, cantidad, precio, descuento \n"
                + "existencias.xls: codigo, descripcion, costo, cantidad, fechaven \n"
                + "series.xls: codigo, descripcion, costo, numeroserie \n"
                + "precios.xls: codigo, descripcion, nombreprecio, precio";
        JOptionPane.showMessageDialog(this, datos, "Datos de Importación", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Runs one import on its own thread so the event thread stays free during database work. All
     * of its input comes from the outer form's fields: tipo, the models, isValor and the combo
     * selection.
     */
    private class Task extends Thread {

        public Task() {
        }

        @Override
        public void run() {
            // count is the number of rows handled so far and drives the progress percentage in
            // every case.
            int count = 0;
            // Also set here, although guardar has already set it before start.
            flag = true;
            jProgressBar1.setValue(0);
            // Painting the string shows the percentage as text on the bar.
            jProgressBar1.setStringPainted(true);
            // One EntityManager serves the whole run. It handles every lookup query, and in
            // COMPRAS, VENTAS and COTIZACIONES it also holds the single transaction. The other
            // writes go through the DBM JPA controllers. finally rolls back any open transaction
            // and closes this manager.
            EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
            try {
                // Locals declared in one case, such as total, qr, documento, detalleList,
                // precioslist, descrip, unidad and asgprecios, are reused by later cases, because
                // a switch body is one scope. Moving or removing a case can therefore break the
                // ones after it.
                switch (tipo) {
                    case CLIENTES:
                        // Only clients without an idcliente are created. Rows that already carry
                        // an id are counted for progress but not written.
                        List<Clientes> clientesList = modeloClientes.getDataList();
                        // total is a double, so count / total is a fractional division: 3 of 8
                        // rows gives (3 / 8.0) * 100 = 37.5, cast to 37. With an empty list the
                        // loop body never runs, so the division is never made.
                        double total = clientesList.size();
                        for (Clientes cliente : clientesList) {
                            if (cliente.getIdcliente() == null) {
                                DBM.getDataBaseManager().getJpaController(Clientes.class).create(cliente);
                            }
                            count++;
                            // The value is copied into a final local and handed to the event
                            // thread to update the bar. The same pattern ends every import loop
                            // below.
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        break;
                    case CUENTASC:
                        // Opening client balances become debit notes on the first enabled client
                        // debit-note document. Without such a document the import stops before
                        // writing anything.
                        List<NotasDebitoC> cuentasclist = modeloCuentasC.getDataList();
                        Documentos documento = null;
                        total = cuentasclist.size();
                        Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado", Documentos.class);
                        qr.setParameter("tipo", TipoDocumento.NOTA_DEBITO_CL.getValue());
                        qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                        List<Documentos> documentoslist = qr.getResultList();
                        if (!documentoslist.isEmpty()) {
                            documento = documentoslist.get(0);
                        }
                        if (documento == null) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe crear el documento Nota de Debito.", "Importación de Cuentas", JOptionPane.ERROR_MESSAGE);
                            flag = false;
                            return;
                        }
                        Clientes cliente = null;
                        // A client is looked up by code when the row has one, else by NIT, else by
                        // name, and the first match is taken. Rows with a monto of 0 or below are
                        // skipped but still counted.
                        for (NotasDebitoC nota : cuentasclist) {
                            if (nota.getMonto() > 0.0) {
                                if (!nota.getCliente().getCodigo().isEmpty()) {
                                    qr = em.createQuery("SELECT c FROM Clientes c WHERE c.codigo = :codigo", Clientes.class);
                                    qr.setParameter("codigo", nota.getCliente().getCodigo());
                                } else {
                                    if (!nota.getCliente().getNit().isEmpty()) {
                                        qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nit = :nit", Clientes.class);
                                        qr.setParameter("nit", nota.getCliente().getNit());
                                    } else {
                                        qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nombre = :nombre", Clientes.class);
                                        qr.setParameter("nombre", nota.getCliente().getNombre());
                                    }
                                }
                                cliente = null;
                                List<Clientes> clienteslist = qr.getResultList();
                                if (!clienteslist.isEmpty()) {
                                    cliente = clienteslist.get(0);
                                }
                                // An unknown client stops the whole import at this row. Notes
                                // created for earlier rows remain, and the correlativo reached so
                                // far is saved.
                                if (cliente == null) {
                                    DBM.getDataBaseManager().getJpaController(Documentos.class).edit(documento);
                                    JOptionPane.showMessageDialog(ImportForm.this, "El cliente " + nota.getCliente().getNombre() + " no se encuentra en el Sistema.", "Importación de Cuentas", JOptionPane.ERROR_MESSAGE);
                                    flag = false;
                                    return;
                                }
                                nota.setDocumento(documento);
                                // The document's correlativo numbers the notes and advances in
                                // memory. Starting at 100, three notes get 100, 101 and 102, and
                                // the document is then saved with 103.
                                nota.setNumero(documento.getCorrelativo());
                                nota.setDescripcion("IMPORTACION DE DATOS, SALDO ANTERIOR");
                                nota.setCliente(cliente);
                                DBM.getDataBaseManager().getJpaController(NotasDebitoC.class).create(nota);
                                // Incremented after create, so the next note gets the next number.
                                documento.setCorrelativo(documento.getCorrelativo() + 1);
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        // Saves the advanced correlativo once, after all notes have been created.
                        DBM.getDataBaseManager().getJpaController(Documentos.class).edit(documento);
                        break;
                    case ARTICULOS:
                        // Codes that already exist are not imported but listed in result.txt. The
                        // file is opened relative to the working directory and rewritten on each
                        // ARTICULOS run.
                        FileWriter archivo = null;
                        PrintWriter pw = null;
                        try {
                            archivo = new FileWriter("result.txt");
                            pw = new PrintWriter(archivo);
                            pw.println("Codigos existentes:");
                            // detalleOperacion gathers the stock lines for the initial-stock entry
                            // written after the loop.
                            List<DetalleOperacion> detalleList = modeloArticulos.getDataList();
                            List<DetalleOperacion> detalleOperacion = new ArrayList<>();
                            total = detalleList.size();
                            Articulos articulo;
                            AsignacionPrecios asgprecios;
                            Familias familia;
                            Marcas marca;
                            Unidades unidad;
                            Precios precio1 = null;
                            Precios precio2 = null;
                            Precios precio3 = null;
                            // One timestamp, taken before the loop, dates the whole stock entry.
                            Date fecha = Calendar.getInstance().getTime();
                            // Read once before the loop. A null selection means articles and
                            // prices are created, but no stock entry is written.
                            Almacenes almacen = (Almacenes) cmbAlmacenes.getSelectedItem();
                            // Precio1, Precio2 and Precio3 are looked up by exact description,
                            // reusing one query whose parameter is reset each time. The import
                            // stops only if none of the three exists.
                            String descrip = "Precio1";
                            qr = em.createQuery("SELECT p FROM Precios p WHERE p.descripcion = :descrip", Precios.class);
                            qr.setParameter("descrip", descrip);
                            List<Precios> precioslist = qr.getResultList();
                            if (!precioslist.isEmpty()) {
                                precio1 = precioslist.get(0);
                            }
                            descrip = "Precio2";
                            qr.setParameter("descrip", descrip);
                            precioslist = qr.getResultList();
                            if (!precioslist.isEmpty()) {
                                precio2 = precioslist.get(0);
                            }
                            descrip = "Precio3";
                            qr.setParameter("descrip", descrip);
                            precioslist = qr.getResultList();
                            if (!precioslist.isEmpty()) {
                                precio3 = precioslist.get(0);
                            }
                            if ((precio1 == null) && (precio2 == null) && (precio3 == null)) {
                                JOptionPane.showMessageDialog(ImportForm.this, "Debe Crear al menos un Precio (Precio1)", "Importación de Datos", JOptionPane.INFORMATION_MESSAGE);
                                flag = false;
                                return;
                            }
                            Clasificaciones clase;
                            Categorias categoria;
                            for (DetalleOperacion detalle : detalleList) {
                                // The model supplies each row's product as an Articulos. Its other
                                // fields come straight from the spreadsheet row.
                                articulo = (Articulos) (detalle.getProducto());
                                // Existence is checked by code in Articulos only. A row whose code
                                // is found goes to result.txt instead of being created.
                                qr = em.createQuery("SELECT a.idproducto FROM Articulos a WHERE a.codigo = :codigo");
                                qr.setParameter("codigo", detalle.getProducto().getCodigo());
                                List<Integer> resultlist = qr.getResultList();
                                if (resultlist.isEmpty()) {
                                    articulo.setEstado(TipoEstado.HABILITADO);
                                    // Family, brand, category and classification are resolved the
                                    // same way. An empty description clears the link, an entity
                                    // with the same description is reused (first match), and
                                    // otherwise a new one is created and linked.
                                    if (articulo.getFamilia() != null) {
                                        descrip = articulo.getFamilia().getDescripcion();
                                        if (descrip.isEmpty()) {
                                            familia = null;
                                        } else {
                                            qr = em.createQuery("SELECT f FROM Familias f WHERE f.descripcion = :descrip", Familias.class);
                                            qr.setParameter("descrip", descrip);
                                            List<Familias> familiaslist = qr.getResultList();
                                            if (!familiaslist.isEmpty()) {
                                                familia = familiaslist.get(0);
                                            } else {
                                                familia = new Familias();
                                                familia.setDescripcion(descrip);
                                                DBM.getDataBaseManager().getJpaController(Familias.class).create(familia);
                                            }
                                        }
                                        articulo.setFamilia(familia);
                                    }
                                    if (articulo.getMarca() != null) {
                                        descrip = articulo.getMarca().getDescripcion();
                                        if (descrip.isEmpty()) {
                                            marca = null;
                                        } else {
                                            qr = em.createQuery("SELECT m FROM Marcas m WHERE m.descripcion = :descrip", Marcas.class);
                                            qr.setParameter("descrip", descrip);
                                            List<Marcas> marcaslist = qr.getResultList();
                                            if (!marcaslist.isEmpty()) {
                                                marca = marcaslist.get(0);
                                            } else {
                                                marca = new Marcas();
                                                marca.setDescripcion(descrip);
                                                DBM.getDataBaseManager().getJpaController(Marcas.class).create(marca);
                                            }
                                        }
                                        articulo.setMarca(marca);
                                    }
                                    if (articulo.getCategoria() != null) {
                                        descrip = articulo.getCategoria().getDescripcion();
                                        if (descrip.isEmpty()) {
                                            categoria = null;
                                        } else {
                                            qr = em.createQuery("SELECT c FROM Categorias c WHERE c.descripcion = :descrip", Categorias.class);
                                            qr.setParameter("descrip", descrip);
                                            List<Categorias> catlist = qr.getResultList();
                                            if (!catlist.isEmpty()) {
                                                categoria = catlist.get(0);
                                            } else {
                                                categoria = new Categorias();
                                                categoria.setDescripcion(descrip);
                                                DBM.getDataBaseManager().getJpaController(Categorias.class).create(categoria);
                                            }
                                        }
                                        articulo.setCategoria(categoria);
                                    }
                                    if (articulo.getClasificacion() != null) {
                                        descrip = articulo.getClasificacion().getDescripcion();
                                        if (descrip.isEmpty()) {
                                            clase = null;
                                        } else {
                                            qr = em.createQuery("SELECT c FROM Clasificaciones c WHERE c.descripcion = :descrip", Clasificaciones.class);
                                            qr.setParameter("descrip", descrip);
                                            List<Clasificaciones> clalist = qr.getResultList();
                                            if (!clalist.isEmpty()) {
                                                clase = clalist.get(0);
                                            } else {
                                                clase = new Clasificaciones();
                                                clase.setDescripcion(descrip);
                                                DBM.getDataBaseManager().getJpaController(Clasificaciones.class).create(clase);
                                            }
                                        }
                                        articulo.setClasificacion(clase);
                                    }
                                    // Units match on both description and the unidades factor.
                                    // When none matches, a row unit that carries a symbol is saved
                                    // as it stands. Otherwise getUnidad builds one, and a null
                                    // result leaves the article without a unit.
                                    if (articulo.getUnidad() != null) {
                                        descrip = articulo.getUnidad().getDescripcion();
                                        if (descrip.isEmpty()) {
                                            unidad = null;
                                        } else {
                                            qr = em.createQuery("SELECT u FROM Unidades u WHERE u.descripcion = :descrip AND u.unidades = :unidades", Unidades.class);
                                            qr.setParameter("descrip", descrip);
                                            qr.setParameter("unidades", articulo.getUnidad().getUnidades());
                                            List<Unidades> unidadeslist = qr.getResultList();
                                            if (!unidadeslist.isEmpty()) {
                                                unidad = unidadeslist.get(0);
                                            } else {
                                                if (articulo.getUnidad().getSimbolo() != null) {
                                                    unidad = articulo.getUnidad();
                                                    DBM.getDataBaseManager().getJpaController(Unidades.class).create(unidad);
                                                } else {
                                                    unidad = getUnidad(descrip);
                                                    if (unidad != null) {
                                                        DBM.getDataBaseManager().getJpaController(Unidades.class).create(unidad);
                                                    }
                                                }
                                            }
                                        }
                                        articulo.setUnidad(unidad);
                                    }
                                    // An empty detalle is stored as null, and missing costs are
                                    // stored as 0.0.
                                    if (articulo.getDetalle() != null) {
                                        if (articulo.getDetalle().isEmpty()) {
                                            articulo.setDetalle(null);
                                        }
                                    }
                                    if (articulo.getCosto() == null) {
                                        articulo.setCosto(0.0);
                                    }
                                    if (articulo.getCostoNeto() == null) {
                                        articulo.setCostoNeto(0.0);
                                    }
                                    // The article is created before its price assignments, which
                                    // refer to it.
                                    DBM.getDataBaseManager().getJpaController(Articulos.class).create(articulo);
                                    // The Precio1 assignment is the default and takes the row's
                                    // precio, set with the system's price decimals.
                                    asgprecios = new AsignacionPrecios();
                                    asgprecios.setPrecio(precio1);
                                    asgprecios.setProducto(articulo);
                                    asgprecios.setValor(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
                                    asgprecios.setPredeterminado(true);
                                    // costoTemp on the row's product, when present, becomes the
                                    // discount of the default price.
                                    if (detalle.getProducto().getCostoTemp() != null) {
                                        asgprecios.setDescuento(detalle.getProducto().getCostoTemp());
                                    }
                                    DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                                    // Precio2 takes the row's descuento and Precio3 its valorTemp,
                                    // each only when it is above zero and differs from precio.
                                    // With precio 10.0 and descuento 8.5, a Precio2 entry of 8.5
                                    // is added. With descuento 10.0, none is.
                                    if ((detalle.getDescuento() > 0.0) && !Objects.equals(detalle.getPrecio(), detalle.getDescuento())) {
                                        asgprecios = new AsignacionPrecios();
                                        asgprecios.setPrecio(precio2);
                                        asgprecios.setProducto(articulo);
                                        asgprecios.setValor(detalle.getDescuento(), Sistema.getInstance().getDecimalesPre());
                                        asgprecios.setPredeterminado(false);
                                        DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                                    }
                                    if ((detalle.getValorTemp() > 0.0) && !Objects.equals(detalle.getPrecio(), detalle.getValorTemp())) {
                                        asgprecios = new AsignacionPrecios();
                                        asgprecios.setPrecio(precio3);
                                        asgprecios.setProducto(articulo);
                                        asgprecios.setValor(detalle.getValorTemp(), Sistema.getInstance().getDecimalesPre());
                                        asgprecios.setPredeterminado(false);
                                        DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                                    }
                                    // Rows with an entrada above zero become lines of the
                                    // initial-stock entry, costed from the row.
                                    if (detalle.getEntrada() > 0.0) {
                                        DetalleOperacion detalleope = new DetalleOperacion();
                                        detalleope.setProducto(articulo);
                                        detalleope.setCosto(detalle.getCosto());
                                        detalleope.setEntrada(detalle.getEntrada());
                                        detalleOperacion.add(detalleope);
                                    }
                                } else {
                                    // Existing codes are listed as "code, description" under the
                                    // heading written above.
                                    pw.println(detalle.getProducto().getCodigo() + ", " + detalle.getProducto().getDescripcion());
                                }
                                count++;
                                final int value = (int) ((count / total) * 100);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        jProgressBar1.setValue(value);
                                    }
                                });
                            }
                            // One ENTRADA operation, marked OPERADO, holds all collected lines.
                            // OperacionesJPA saves it with its lines. It is still written when the
                            // list is empty, as long as a warehouse is selected.
                            if (almacen != null) {
                                OperacionesAlmacen operacion = new OperacionesAlmacen();
                                operacion.setAlmacen(almacen);
                                operacion.setFecha(fecha);
                                operacion.setObservaciones("INVENTARIO INICIAL, IMPORTACION DE DATOS");
                                operacion.setTipo(TipoOperacion.ENTRADA);
                                operacion.setEstado(TipoEstadoOpe.OPERADO);
                                OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
                                operacionjpa.setSaveData(operacion, detalleOperacion);
                                operacionjpa.saveData();
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(ImportForm.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            // Closing the FileWriter pushes the listed codes to disk. A close
                            // failure is only logged.
                            try {
                                if (archivo != null) {
                                    archivo.close();
                                }
                            } catch (IOException ex) {
                                Logger.getLogger(ImportForm.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        break;
                    // Each row is one price of an article. Rows are grouped by consecutive code,
                    // and a new article is created whenever the code differs from the previous
                    // row's. Rows A1/Precio1, A1/Precio2, B2/Precio1 give two articles with three
                    // prices. Nothing is looked up by code here, so a code that reappears later
                    // creates another article.
                    case ARTICULOSLIST:
                        List<DetalleOperacion> detalleList = modeloArticulosList.getDataList();
                        total = detalleList.size();
                        Articulos articulo = null;
                        String codigo = "";
                        // The price named on the first row becomes the default for the whole file.
                        // If that row names "precio2", every Precio2 assignment in the file is
                        // marked predeterminado and Precio1 ones are not.
                        String preciopred = "Precio1";
                        boolean flagp = false;
                        String descrip;
                        Familias familia;
                        Marcas marca;
                        Categorias categoria;
                        Clasificaciones clase;
                        Unidades unidad;
                        AsignacionPrecios asgprecios;
                        // All prices are loaded once, sorted by description. Each row's
                        // observaciones column names the price, compared case-insensitively.
                        qr = em.createQuery("SELECT p FROM Precios p ORDER BY p.descripcion", Precios.class);
                        List<Precios> precioslist = qr.getResultList();
                        if (precioslist.isEmpty()) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe Crear al menos un Precio.", "Importación de Datos", JOptionPane.INFORMATION_MESSAGE);
                            flag = false;
                            return;
                        }
                        for (DetalleOperacion detalle : detalleList) {
                            if (!codigo.equals(detalle.getProducto().getCodigo())) {
                                // A fresh Articulos is filled from the row's article. costo comes
                                // from the row's costo column, and the rest from the article as
                                // read.
                                Articulos artdetalle = (Articulos) detalle.getProducto();
                                articulo = new Articulos();
                                articulo.setCodigo(artdetalle.getCodigo());
                                articulo.setCodBar(artdetalle.getCodBar());
                                articulo.setDescripcion(artdetalle.getDescripcion());
                                articulo.setDetalle(artdetalle.getDetalle());
                                articulo.setCosto(detalle.getCosto());
                                articulo.setCostoNeto(artdetalle.getCostoNeto());
                                articulo.setEstado(TipoEstado.HABILITADO);
                                if (artdetalle.getFamilia() != null) {
                                    descrip = artdetalle.getFamilia().getDescripcion();
                                    if (descrip.isEmpty()) {
                                        familia = null;
                                    } else {
                                        qr = em.createQuery("SELECT f FROM Familias f WHERE f.descripcion = :descrip", Familias.class);
                                        qr.setParameter("descrip", descrip);
                                        List<Familias> familiaslist = qr.getResultList();
                                        if (!familiaslist.isEmpty()) {
                                            familia = familiaslist.get(0);
                                        } else {
                                            familia = new Familias();
                                            familia.setDescripcion(descrip);
                                            DBM.getDataBaseManager().getJpaController(Familias.class).create(familia);
                                        }
                                    }
                                    articulo.setFamilia(familia);
                                }
                                if (artdetalle.getMarca() != null) {
                                    descrip = artdetalle.getMarca().getDescripcion();
                                    if (descrip.isEmpty()) {
                                        marca = null;
                                    } else {
                                        qr = em.createQuery("SELECT m FROM Marcas m WHERE m.descripcion = :descrip", Marcas.class);
                                        qr.setParameter("descrip", descrip);
                                        List<Marcas> marcaslist = qr.getResultList();
                                        if (!marcaslist.isEmpty()) {
                                            marca = marcaslist.get(0);
                                        } else {
                                            marca = new Marcas();
                                            marca.setDescripcion(descrip);
                                            DBM.getDataBaseManager().getJpaController(Marcas.class).create(marca);
                                        }
                                    }
                                    articulo.setMarca(marca);
                                }
                                if (artdetalle.getCategoria() != null) {
                                    descrip = artdetalle.getCategoria().getDescripcion();
                                    if (descrip.isEmpty()) {
                                        categoria = null;
                                    } else {
                                        qr = em.createQuery("SELECT c FROM Categorias c WHERE c.descripcion = :descrip", Categorias.class);
                                        qr.setParameter("descrip", descrip);
                                        List<Categorias> catlist = qr.getResultList();
                                        if (!catlist.isEmpty()) {
                                            categoria = catlist.get(0);
                                        } else {
                                            categoria = new Categorias();
                                            categoria.setDescripcion(descrip);
                                            DBM.getDataBaseManager().getJpaController(Categorias.class).create(categoria);
                                        }
                                    }
                                    articulo.setCategoria(categoria);
                                }
                                if (artdetalle.getClasificacion() != null) {
                                    descrip = artdetalle.getClasificacion().getDescripcion();
                                    if (descrip.isEmpty()) {
                                        clase = null;
                                    } else {
                                        qr = em.createQuery("SELECT c FROM Clasificaciones c WHERE c.descripcion = :descrip", Clasificaciones.class);
                                        qr.setParameter("descrip", descrip);
                                        List<Clasificaciones> clalist = qr.getResultList();
                                        if (!clalist.isEmpty()) {
                                            clase = clalist.get(0);
                                        } else {
                                            clase = new Clasificaciones();
                                            clase.setDescripcion(descrip);
                                            DBM.getDataBaseManager().getJpaController(Clasificaciones.class).create(clase);
                                        }
                                    }
                                    articulo.setClasificacion(clase);
                                }
                                // Unlike ARTICULOS, an empty description is still queried. A
                                // missing unit is built by getUnidad and given the row's unidades
                                // factor, and getUnidad returns null for an empty description,
                                // leaving no unit.
                                if (artdetalle.getUnidad() != null) {
                                    descrip = artdetalle.getUnidad().getDescripcion();
                                    qr = em.createQuery("SELECT u FROM Unidades u WHERE u.descripcion = :descrip AND u.unidades = :unidades", Unidades.class);
                                    qr.setParameter("descrip", descrip);
                                    qr.setParameter("unidades", artdetalle.getUnidad().getUnidades());
                                    List<Unidades> unidadeslist = qr.getResultList();
                                    if (!unidadeslist.isEmpty()) {
                                        unidad = unidadeslist.get(0);
                                    } else {
                                        unidad = getUnidad(descrip);
                                        if (unidad != null) {
                                            unidad.setUnidades(artdetalle.getUnidad().getUnidades());
                                            DBM.getDataBaseManager().getJpaController(Unidades.class).create(unidad);
                                        }
                                    }
                                    articulo.setUnidad(unidad);
                                }
                                if (articulo.getDetalle() != null) {
                                    if (articulo.getDetalle().isEmpty()) {
                                        articulo.setDetalle(null);
                                    }
                                }
                                if (articulo.getCosto() == null) {
                                    articulo.setCosto(0.0);
                                }
                                if (articulo.getCostoNeto() == null) {
                                    articulo.setCostoNeto(0.0);
                                }
                                DBM.getDataBaseManager().getJpaController(Articulos.class).create(articulo);
                            }
                            // Each row adds one assignment to the current article, which may have
                            // been created by an earlier row.
                            asgprecios = new AsignacionPrecios();
                            asgprecios.setPredeterminado(false);
                            Precios precio = null;
                            // Setting index to the list size ends the scan at the first matching
                            // price.
                            for (int index = 0; index < precioslist.size(); index++) {
                                if (precioslist.get(index).getDescripcion().equalsIgnoreCase(detalle.getObservaciones())) {
                                    precio = precioslist.get(index);
                                    index = precioslist.size();
                                    if (flagp == false) {
                                        preciopred = precio.getDescripcion();
                                        flagp = true;
                                    }
                                }
                            }
                            asgprecios.setPrecio(precio);
                            // An unknown price name stops the import. Articles and prices created
                            // for earlier rows remain.
                            if (asgprecios.getPrecio() == null) {
                                JOptionPane.showMessageDialog(ImportForm.this, "Debe crear el precio: " + detalle.getObservaciones(), "Importación de Articulos", JOptionPane.WARNING_MESSAGE);
                                flag = false;
                                return;
                            }
                            // precio is non-null here, since a null one returned above. Only
                            // assignments for the file's default price name are marked as default.
                            if ((precio != null) && preciopred.equalsIgnoreCase(precio.getDescripcion())) {
                                asgprecios.setPredeterminado(true);
                            }
                            asgprecios.setProducto(articulo);
                            asgprecios.setValor(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
                            // In list files, the descuento column carries the minimum quantity for
                            // this price.
                            if ((detalle.getDescuento() != null) && (detalle.getDescuento() > 0.0)) {
                                asgprecios.setCantidadMin(detalle.getDescuento());
                            }
                            DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                            // Remembered after the row, so the next row with the same code adds a
                            // price to this article instead of creating a new one.
                            codigo = detalle.getProducto().getCodigo();
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        break;
                    // Each derived product hangs on a root article found by the row's product
                    // code. A missing root stops the import, and rows already created are kept.
                    case DERIVADOS:
                        detalleList = modeloDerivados.getDataList();
                        // Collects stock lines for the initial-stock entry, as in ARTICULOS.
                        List<DetalleOperacion> detalleOperacion = new ArrayList<>();
                        total = detalleList.size();
                        Derivados derivado;

                        Precios precio1 = null;
                        Precios precio2 = null;
                        Precios precio3 = null;
                        Date fecha = Calendar.getInstance().getTime();
                        Almacenes almacen = (Almacenes) cmbAlmacenes.getSelectedItem();
                        descrip = "Precio1";
                        qr = em.createQuery("SELECT p FROM Precios p WHERE p.descripcion = :descrip", Precios.class);
                        qr.setParameter("descrip", descrip);
                        precioslist = qr.getResultList();
                        if (!precioslist.isEmpty()) {
                            precio1 = precioslist.get(0);
                        }
                        descrip = "Precio2";
                        qr.setParameter("descrip", descrip);
                        precioslist = qr.getResultList();
                        if (!precioslist.isEmpty()) {
                            precio2 = precioslist.get(0);
                        }
                        descrip = "Precio3";
                        qr.setParameter("descrip", descrip);
                        precioslist = qr.getResultList();
                        if (!precioslist.isEmpty()) {
                            precio3 = precioslist.get(0);
                        }
                        if ((precio1 == null) && (precio2 == null) && (precio3 == null)) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe Crear al menos un Precio (Precio1)", "Importación de Datos", JOptionPane.INFORMATION_MESSAGE);
                            flag = false;
                            return;
                        }

                        for (DetalleOperacion detalle : detalleList) {
                            // The derived object from the row is saved itself, with its cost taken
                            // from the row. Its unit and detalle are read without null checks, so
                            // the model must supply both.
                            derivado = detalle.getDerivado();
                            derivado.setEstado(TipoEstado.HABILITADO);
                            derivado.setCosto(detalle.getCosto());
                            qr = em.createQuery("SELECT a FROM Articulos a WHERE a.codigo = :codigo", Articulos.class);
                            qr.setParameter("codigo", detalle.getProducto().getCodigo());
                            List<Articulos> articuloslist = qr.getResultList();
                            if (!articuloslist.isEmpty()) {
                                derivado.setArticulo(articuloslist.get(0));
                                descrip = derivado.getUnidad().getDescripcion();
                                if (descrip.isEmpty()) {
                                    unidad = null;
                                } else {
                                    // Unit matching follows ARTICULOS: description and unidades
                                    // factor first, then the row unit if it has a symbol, else
                                    // getUnidad.
                                    qr = em.createQuery("SELECT u FROM Unidades u WHERE u.descripcion = :descrip AND u.unidades = :unidades", Unidades.class);
                                    qr.setParameter("descrip", descrip);
                                    qr.setParameter("unidades", derivado.getUnidad().getUnidades());
                                    List<Unidades> unidadeslist = qr.getResultList();
                                    if (!unidadeslist.isEmpty()) {
                                        unidad = unidadeslist.get(0);
                                    } else {
                                        if (derivado.getUnidad().getSimbolo() != null) {
                                            unidad = derivado.getUnidad();
                                            DBM.getDataBaseManager().getJpaController(Unidades.class).create(unidad);
                                        } else {
                                            // When the description is "unidad" or "unidades",
                                            // getUnidad returns null, and no unit is created.
                                            unidad = getUnidad(descrip);
                                            if (unidad != null) {
                                                DBM.getDataBaseManager().getJpaController(Unidades.class).create(unidad);
                                            }
                                        }
                                    }
                                }
                                derivado.setUnidad(unidad);
                                if (derivado.getDetalle().isEmpty()) {
                                    derivado.setDetalle(null);
                                }
                                DBM.getDataBaseManager().getJpaController(Derivados.class).create(derivado);
                                // Prices follow the ARTICULOS rules for Precio1, Precio2 and
                                // Precio3, without the costoTemp discount.
                                asgprecios = new AsignacionPrecios();
                                asgprecios.setPrecio(precio1);
                                asgprecios.setProducto(derivado);
                                asgprecios.setValor(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
                                asgprecios.setPredeterminado(true);
                                DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                                if ((detalle.getDescuento() > 0.0) && !Objects.equals(detalle.getPrecio(), detalle.getDescuento())) {
                                    asgprecios = new AsignacionPrecios();
                                    asgprecios.setPrecio(precio2);
                                    asgprecios.setProducto(derivado);
                                    asgprecios.setValor(detalle.getDescuento(), Sistema.getInstance().getDecimalesPre());
                                    asgprecios.setPredeterminado(false);
                                    DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                                }
                                if ((detalle.getValorTemp() > 0.0) && !Objects.equals(detalle.getPrecio(), detalle.getValorTemp())) {
                                    asgprecios = new AsignacionPrecios();
                                    asgprecios.setPrecio(precio3);
                                    asgprecios.setProducto(derivado);
                                    asgprecios.setValor(detalle.getValorTemp(), Sistema.getInstance().getDecimalesPre());
                                    asgprecios.setPredeterminado(false);
                                    DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                                }
                                // Stock lines for derivatives name the root article as product and
                                // carry the derivative separately.
                                if (detalle.getEntrada() > 0.0) {
                                    DetalleOperacion detalleope = new DetalleOperacion();
                                    detalleope.setProducto(derivado.getArticulo());
                                    detalleope.setDerivado(derivado);
                                    detalleope.setCosto(detalle.getCosto());
                                    detalleope.setEntrada(detalle.getEntrada());
                                    detalleOperacion.add(detalleope);
                                }
                            } else {
                                JOptionPane.showMessageDialog(ImportForm.this, "Código raiz no encontrado: " + detalle.getProducto().getCodigo() + ", debe sincronizar Articulos.", "Importación de Derivados", JOptionPane.ERROR_MESSAGE);
                                flag = false;
                                return;
                            }

                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        if (almacen != null) {
                            OperacionesAlmacen operacion = new OperacionesAlmacen();
                            operacion.setAlmacen(almacen);
                            operacion.setFecha(fecha);
                            operacion.setObservaciones("INVENTARIO INICIAL, IMPORTACION DE DATOS");
                            operacion.setTipo(TipoOperacion.ENTRADA);
                            operacion.setEstado(TipoEstadoOpe.OPERADO);
                            OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
                            operacionjpa.setSaveData(operacion, detalleOperacion);
                            operacionjpa.saveData();
                        }
                        break;
                    // Uses the same grouping and default-price rules as ARTICULOSLIST, keyed on
                    // the derivative code. The derivative object from the first row of each group
                    // is the one saved.
                    case DERIVADOSLIST:
                        detalleList = modeloDerivadosList.getDataList();
                        total = detalleList.size();
                        derivado = null;
                        codigo = "";
                        preciopred = "Precio1";
                        flagp = false;
                        qr = em.createQuery("SELECT p FROM Precios p ORDER BY p.descripcion", Precios.class);
                        precioslist = qr.getResultList();
                        if (precioslist.isEmpty()) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe Crear al menos un Precio.", "Importación de Datos", JOptionPane.INFORMATION_MESSAGE);
                            flag = false;
                            return;
                        }
                        for (DetalleOperacion detalle : detalleList) {
                            // A new derivative starts whenever its code differs from the previous
                            // row's, so rows of one derivative must be adjacent.
                            if (!codigo.equals(detalle.getDerivado().getCodigo())) {
                                derivado = detalle.getDerivado();
                                derivado.setEstado(TipoEstado.HABILITADO);
                                derivado.setCosto(detalle.getCosto());
                                qr = em.createQuery("SELECT a FROM Articulos a WHERE a.codigo = :codigo", Articulos.class);
                                qr.setParameter("codigo", detalle.getProducto().getCodigo());
                                List<Articulos> articuloslist = qr.getResultList();
                                if (articuloslist.isEmpty()) {
                                    JOptionPane.showMessageDialog(ImportForm.this, "Código raiz no encontrado: " + detalle.getProducto().getCodigo() + ", debe sincronizar Articulos.", "Importación de Derivados", JOptionPane.ERROR_MESSAGE);
                                    flag = false;
                                    return;
                                }
                                derivado.setArticulo(articuloslist.get(0));
                                // Unlike DERIVADOS, units match on description only. A unit built
                                // by getUnidad takes the row's unidades factor before it is saved.
                                descrip = derivado.getUnidad().getDescripcion();
                                if (descrip.isEmpty()) {
                                    unidad = null;
                                } else {
                                    qr = em.createQuery("SELECT u FROM Unidades u WHERE u.descripcion = :descrip", Unidades.class);
                                    qr.setParameter("descrip", descrip);
                                    List<Unidades> unidadeslist = qr.getResultList();
                                    if (!unidadeslist.isEmpty()) {
                                        unidad = unidadeslist.get(0);
                                    } else {
                                        unidad = getUnidad(descrip);
                                        if (unidad != null) {
                                            unidad.setUnidades(derivado.getUnidad().getUnidades());
                                            DBM.getDataBaseManager().getJpaController(Unidades.class).create(unidad);
                                        }
                                    }
                                }
                                derivado.setUnidad(unidad);
                                if (derivado.getDetalle().isEmpty()) {
                                    derivado.setDetalle(null);
                                }
                                DBM.getDataBaseManager().getJpaController(Derivados.class).create(derivado);
                            }
                            asgprecios = new AsignacionPrecios();
                            asgprecios.setPredeterminado(false);
                            Precios precio = null;
                            for (int index = 0; index < precioslist.size(); index++) {
                                if (precioslist.get(index).getDescripcion().equalsIgnoreCase(detalle.getObservaciones())) {
                                    precio = precioslist.get(index);
                                    index = precioslist.size();
                                    if (flagp == false) {
                                        preciopred = precio.getDescripcion();
                                        flagp = true;
                                    }
                                }
                            }
                            asgprecios.setPrecio(precio);
                            if (asgprecios.getPrecio() == null) {
                                JOptionPane.showMessageDialog(ImportForm.this, "Debe crear el precio: " + detalle.getObservaciones(), "Importación de Derivados", JOptionPane.WARNING_MESSAGE);
                                flag = false;
                                return;
                            }
                            if ((precio != null) && preciopred.equalsIgnoreCase(precio.getDescripcion())) {
                                asgprecios.setPredeterminado(true);
                            }
                            asgprecios.setProducto(derivado);
                            asgprecios.setValor(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
                            if ((detalle.getDescuento() != null) && (detalle.getDescuento() > 0.0)) {
                                asgprecios.setCantidadMin(detalle.getDescuento());
                            }
                            DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                            codigo = detalle.getDerivado().getCodigo();
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        break;
                    // Supplies get a family and a unit, the unit matched by description only, but
                    // no prices. Rows with an entrada above zero feed an initial-stock entry when
                    // a warehouse is selected.
                    case INSUMOS:
                        detalleList = modeloInsumos.getDataList();
                        detalleOperacion = new ArrayList<>();
                        total = detalleList.size();
                        fecha = Calendar.getInstance().getTime();
                        almacen = (Almacenes) cmbAlmacenes.getSelectedItem();
                        for (DetalleOperacion detalle : detalleList) {
                            // The family, unit and detalle on the row's supply are read without
                            // null checks, so the model must supply all three.
                            Insumos insumo = (Insumos) detalle.getProducto();
                            insumo.setEstado(TipoEstado.HABILITADO);
                            insumo.setCosto(detalle.getCosto());
                            descrip = insumo.getFamilia().getDescripcion();
                            if (descrip.isEmpty()) {
                                familia = null;
                            } else {
                                qr = em.createQuery("SELECT f FROM Familias f WHERE f.descripcion = :descrip", Familias.class);
                                qr.setParameter("descrip", descrip);
                                List<Familias> familiaslist = qr.getResultList();
                                if (!familiaslist.isEmpty()) {
                                    familia = familiaslist.get(0);
                                } else {
                                    familia = new Familias();
                                    familia.setDescripcion(descrip);
                                    DBM.getDataBaseManager().getJpaController(Familias.class).create(familia);
                                }
                            }
                            insumo.setFamilia(familia);
                            descrip = insumo.getUnidad().getDescripcion();
                            if (descrip.isEmpty()) {
                                unidad = null;
                            } else {
                                qr = em.createQuery("SELECT u FROM Unidades u WHERE u.descripcion = :descrip", Unidades.class);
                                qr.setParameter("descrip", descrip);
                                List<Unidades> unidadeslist = qr.getResultList();
                                if (!unidadeslist.isEmpty()) {
                                    unidad = unidadeslist.get(0);
                                } else {
                                    // A missing unit is built by getUnidad with its default
                                    // factor, which for unrecognised names is 1.
                                    unidad = getUnidad(descrip);
                                    if (unidad != null) {
                                        DBM.getDataBaseManager().getJpaController(Unidades.class).create(unidad);
                                    }
                                }
                            }
                            insumo.setUnidad(unidad);
                            if (insumo.getDetalle().isEmpty()) {
                                insumo.setDetalle(null);
                            }
                            DBM.getDataBaseManager().getJpaController(Insumos.class).create(insumo);
                            if (detalle.getEntrada() > 0.0) {
                                DetalleOperacion detalleope = new DetalleOperacion();
                                detalleope.setProducto(insumo);
                                detalleope.setCosto(detalle.getCosto());
                                detalleope.setEntrada(detalle.getEntrada());
                                detalleOperacion.add(detalleope);
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        // Written only with a selected warehouse. Otherwise the supplies exist
                        // with no stock.
                        if (almacen != null) {
                            OperacionesAlmacen operacion = new OperacionesAlmacen();
                            operacion.setAlmacen(almacen);
                            operacion.setFecha(fecha);
                            operacion.setObservaciones("INVENTARIO INICIAL, IMPORTACION DE DATOS");
                            operacion.setTipo(TipoOperacion.ENTRADA);
                            operacion.setEstado(TipoEstadoOpe.OPERADO);
                            OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
                            operacionjpa.setSaveData(operacion, detalleOperacion);
                            operacionjpa.saveData();
                        }
                        break;
                    // Services get a family and Precio1, Precio2 and Precio3 assignments under the
                    // ARTICULOS rules. There is no stock step, so the warehouse is not read.
                    case SERVICIOS:
                        detalleList = modeloServicios.getDataList();
                        total = detalleList.size();
                        precio1 = null;
                        precio2 = null;
                        precio3 = null;
                        descrip = "Precio1";
                        qr = em.createQuery("SELECT p FROM Precios p WHERE p.descripcion = :descrip", Precios.class);
                        qr.setParameter("descrip", descrip);
                        precioslist = qr.getResultList();
                        if (!precioslist.isEmpty()) {
                            precio1 = precioslist.get(0);
                        }
                        descrip = "Precio2";
                        qr.setParameter("descrip", descrip);
                        precioslist = qr.getResultList();
                        if (!precioslist.isEmpty()) {
                            precio2 = precioslist.get(0);
                        }
                        descrip = "Precio3";
                        qr.setParameter("descrip", descrip);
                        precioslist = qr.getResultList();
                        if (!precioslist.isEmpty()) {
                            precio3 = precioslist.get(0);
                        }
                        if ((precio1 == null) && (precio2 == null) && (precio3 == null)) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe Crear al menos un Precio (Precio1)", "Importación de Datos", JOptionPane.INFORMATION_MESSAGE);
                            flag = false;
                            return;
                        }
                        for (DetalleOperacion detalle : detalleList) {
                            Servicios servicio = (Servicios) detalle.getProducto();
                            servicio.setEstado(TipoEstado.HABILITADO);
                            descrip = servicio.getFamilia().getDescripcion();
                            if (descrip.isEmpty()) {
                                familia = null;
                            } else {
                                qr = em.createQuery("SELECT f FROM Familias f WHERE f.descripcion = :descrip", Familias.class);
                                qr.setParameter("descrip", descrip);
                                List<Familias> familiaslist = qr.getResultList();
                                if (!familiaslist.isEmpty()) {
                                    familia = familiaslist.get(0);
                                } else {
                                    familia = new Familias();
                                    familia.setDescripcion(descrip);
                                    DBM.getDataBaseManager().getJpaController(Familias.class).create(familia);
                                }
                            }
                            servicio.setFamilia(familia);
                            // An empty detalle is stored as null. The row's detalle must not be
                            // null.
                            if (servicio.getDetalle().isEmpty()) {
                                servicio.setDetalle(null);
                            }
                            DBM.getDataBaseManager().getJpaController(Servicios.class).create(servicio);
                            asgprecios = new AsignacionPrecios();
                            asgprecios.setPrecio(precio1);
                            asgprecios.setProducto(servicio);
                            asgprecios.setValor(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
                            asgprecios.setPredeterminado(true);
                            DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                            if ((detalle.getDescuento() > 0.0) && !Objects.equals(detalle.getPrecio(), detalle.getDescuento())) {
                                asgprecios = new AsignacionPrecios();
                                asgprecios.setPrecio(precio2);
                                asgprecios.setProducto(servicio);
                                asgprecios.setValor(detalle.getDescuento(), Sistema.getInstance().getDecimalesPre());
                                asgprecios.setPredeterminado(false);
                                DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                            }
                            if ((detalle.getValorTemp() > 0.0) && !Objects.equals(detalle.getPrecio(), detalle.getValorTemp())) {
                                asgprecios = new AsignacionPrecios();
                                asgprecios.setPrecio(precio3);
                                asgprecios.setProducto(servicio);
                                asgprecios.setValor(detalle.getValorTemp(), Sistema.getInstance().getDecimalesPre());
                                asgprecios.setPredeterminado(false);
                                DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asgprecios);
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        break;
                    // Same as CLIENTES: only suppliers without an idproveedor are created, and the
                    // others are only counted.
                    case PROVEEDORES:
                        List<Proveedores> proveedoreslist = modeloProveedores.getDataList();
                        total = proveedoreslist.size();
                        for (Proveedores proveedor : proveedoreslist) {
                            if (proveedor.getIdproveedor() == null) {
                                DBM.getDataBaseManager().getJpaController(Proveedores.class).create(proveedor);
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        break;
                    // Supplier opening balances follow CUENTASC, using the enabled supplier
                    // debit-note document. The supplier is looked up by code, then NIT, then name.
                    case CUENTASP:
                        List<NotasDebitoP> cuentasplist = modeloCuentasP.getDataList();
                        documento = null;
                        total = cuentasplist.size();
                        qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado", Documentos.class);
                        qr.setParameter("tipo", TipoDocumento.NOTA_DEBITO_PR.getValue());
                        qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                        List<Documentos> documentoplist = qr.getResultList();
                        if (!documentoplist.isEmpty()) {
                            documento = documentoplist.get(0);
                        }
                        if (documento == null) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe crear el documento Nota de Debito.", "Importación de Cuentas", JOptionPane.ERROR_MESSAGE);
                            flag = false;
                            return;
                        }
                        Proveedores proveedor = null;
                        for (NotasDebitoP nota : cuentasplist) {
                            if (nota.getMonto() > 0.0) {
                                if (!nota.getProveedor().getCodigo().isEmpty()) {
                                    qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.codigo = :codigo", Proveedores.class);
                                    qr.setParameter("codigo", nota.getProveedor().getCodigo());
                                } else {
                                    if (!nota.getProveedor().getNit().isEmpty()) {
                                        qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.nit = :nit", Proveedores.class);
                                        qr.setParameter("nit", nota.getProveedor().getNit());
                                    } else {
                                        qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.nombre = :nombre", Proveedores.class);
                                        qr.setParameter("nombre", nota.getProveedor().getNombre());
                                    }
                                }
                                proveedor = null;
                                List<Proveedores> resultlist = qr.getResultList();
                                if (!resultlist.isEmpty()) {
                                    proveedor = resultlist.get(0);
                                }
                                // An unknown supplier stops the import. Notes created before this
                                // row remain, and the correlativo reached so far is saved.
                                if (proveedor == null) {
                                    DBM.getDataBaseManager().getJpaController(Documentos.class).edit(documento);
                                    JOptionPane.showMessageDialog(ImportForm.this, "El proveedor " + nota.getProveedor().getNombre() + " no se encuentra en el Sistema.", "Importación de Cuentas", JOptionPane.ERROR_MESSAGE);
                                    flag = false;
                                    return;
                                }
                                nota.setDocumento(documento);
                                // Numbers the notes from the document's correlativo and advances
                                // it by one per created note.
                                nota.setNumero(documento.getCorrelativo());
                                nota.setDescripcion("IMPORTACION DE DATOS, SALDO ANTERIOR");
                                nota.setProveedor(proveedor);
                                DBM.getDataBaseManager().getJpaController(NotasDebitoP.class).create(nota);
                                documento.setCorrelativo(documento.getCorrelativo() + 1);
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        // Saves the final correlativo once, after every note has been created.
                        DBM.getDataBaseManager().getJpaController(Documentos.class).edit(documento);
                        break;
                    // Adjusts stock of existing products. Services are skipped. A product whose
                    // cost is exactly 0.0 first gets the row's cost saved on it. Rows with a zero
                    // cantidad add no line but are still counted.
                    case EXISTENCIAS:
                        List<DetalleOperacion> detalleExiList = modeloExistencias.getDataList();
                        List<DetalleOperacion> detalleExiOperacion = new ArrayList<>();
                        total = detalleExiList.size();
                        fecha = Calendar.getInstance().getTime();
                        almacen = (Almacenes) cmbAlmacenes.getSelectedItem();
                        for (DetalleOperacion detalle : detalleExiList) {
                            if (!(detalle.getProducto() instanceof Servicios)) {
                                if (detalle.getProducto().getCosto() == 0.0) {
                                    detalle.getProducto().setCosto(detalle.getCosto());
                                    DBM.getDataBaseManager().getJpaController(Productos.class).edit(detalle.getProducto());
                                }
                                if (detalle.getCantidad().doubleValue() != 0.0) {
                                    DetalleOperacion detalleope = new DetalleOperacion();
                                    // Derivatives are recorded under their root article with the
                                    // derivative attached, the same way DERIVADOS writes stock
                                    // lines.
                                    if (detalle.getProducto() instanceof Derivados) {
                                        derivado = (Derivados) detalle.getProducto();
                                        detalleope.setProducto(derivado.getArticulo());
                                        detalleope.setDerivado(derivado);
                                    } else {
                                        detalleope.setProducto(detalle.getProducto());
                                    }
                                    // A row cost above zero is used. Otherwise the product's
                                    // current cost is used, which may be the one just copied from
                                    // the row.
                                    if (detalle.getCosto() > 0.0) {
                                        detalleope.setCosto(detalle.getCosto());
                                    } else {
                                        detalleope.setCosto(detalle.getProducto().getCosto());
                                    }
                                    // A negative salida marks an outgoing row. In value mode its
                                    // positive amount goes to SalidaT (salida -40 gives 40), or
                                    // entrada goes to EntradaT. In quantity mode the negated
                                    // cantidad goes to salida, or cantidad goes to entrada.
                                    if (isValor) {
                                        if (detalle.getSalida() < 0.0) {
                                            detalleope.setSalidaT(detalle.getSalida() * -1);
                                        } else {
                                            detalleope.setEntradaT(detalle.getEntrada());
                                        }
                                    } else {
                                        if (detalle.getSalida() < 0.0) {
                                            detalleope.setSalida(-detalle.getCantidad());
                                        } else {
                                            detalleope.setEntrada(detalle.getCantidad().doubleValue());
                                        }
                                    }
                                    // The row's expiry date is carried to the stock line.
                                    detalleope.setFechaVen(detalle.getFechaVen());
                                    detalleExiOperacion.add(detalleope);
                                }
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        // All lines go into one operation typed ENTRADA, outgoing lines included.
                        // Without a warehouse, only the product cost edits made in the loop are
                        // kept.
                        if (almacen != null) {
                            OperacionesAlmacen operacion = new OperacionesAlmacen();
                            operacion.setAlmacen(almacen);
                            operacion.setFecha(fecha);
                            operacion.setObservaciones("IMPORTACION DE DATOS");
                            operacion.setTipo(TipoOperacion.ENTRADA);
                            operacion.setEstado(TipoEstadoOpe.OPERADO);
                            OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
                            operacionjpa.setSaveData(operacion, detalleExiOperacion);
                            // Cost updating is enabled for this operation.
                            operacionjpa.setActualizarCostos(true);
                            operacionjpa.saveData();
                        }
                        break;
                    // Serial numbers enter stock, and a warehouse is required. Consecutive serials
                    // of the same product code share one line whose entrada counts them: S1 and S2
                    // for P1, then S3 for P2, give lines of 2 and 1. A missing product stops the
                    // import before anything is saved.
                    case SERIES:
                        // Declared in this case but assigned and used in COMPRAS, which shares the
                        // switch scope.
                        int idcompra;
                        List<Series> serieslist = modeloSeries.getDataList();
                        List<DetalleOperacion> detallelist = new ArrayList<>();
                        total = serieslist.size();
                        codigo = "";
                        fecha = Calendar.getInstance().getTime();
                        Productos producto = null;
                        DetalleOperacion detalleope = null;
                        almacen = (Almacenes) cmbAlmacenes.getSelectedItem();
                        if (almacen == null) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe Seleccionar un Almacen.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                            flag = false;
                            return;
                        }
                        for (Series serie : serieslist) {
                            // A new product code starts a new line. The product is searched among
                            // all Productos, articles or otherwise.
                            if (!codigo.equals(serie.getProducto().getCodigo())) {
                                qr = em.createQuery("SELECT p FROM Productos p WHERE p.codigo = :codigo", Productos.class);
                                qr.setParameter("codigo", serie.getProducto().getCodigo());
                                List<Productos> productoslist = qr.getResultList();
                                if (!productoslist.isEmpty()) {
                                    producto = productoslist.get(0);
                                    detalleope = new DetalleOperacion();
                                    detalleope.setProducto(producto);
                                    // The line is costed at the product's current cost, not from
                                    // the file.
                                    detalleope.setCosto(producto.getCosto());
                                    detallelist.add(detalleope);
                                } else {
                                    JOptionPane.showMessageDialog(ImportForm.this, "No existe el Producto: " + serie.getProducto().getCodigo(), "Aviso", JOptionPane.WARNING_MESSAGE);
                                    flag = false;
                                    return;
                                }
                            }
                            // Adds this serial to the current product's line.
                            if (detalleope != null) {
                                detalleope.setEntrada(detalleope.getEntrada() + 1.0);
                            }
                            if (producto != null) {
                                // The serial is linked to the looked-up product.
                                serie.setProducto(producto);
                            }
                            // The serial's product now carries the looked-up code, so the next
                            // serial with the same code stays on this line.
                            codigo = serie.getProducto().getCodigo();
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        // One operation holds all lines. The serial list is handed over through
                        // setSeriesList before saveData, so both are saved together.
                        OperacionesAlmacen operacion = new OperacionesAlmacen();
                        operacion.setAlmacen(almacen);
                        operacion.setFecha(fecha);
                        operacion.setObservaciones("INVENTARIO INICIAL, IMPORTACION DE SERIES");
                        operacion.setTipo(TipoOperacion.ENTRADA);
                        operacion.setEstado(TipoEstadoOpe.OPERADO);
                        OperacionesJPA operacionjpa = new OperacionesJPA(DBM.getDataBaseManager());
                        operacionjpa.setSaveData(operacion, detallelist);
                        operacionjpa.setSeriesList(serieslist);
                        operacionjpa.saveData();
                        break;
                    // Adds price assignments to existing products found by code. An assignment
                    // already present for the same product and price is left unchanged. A missing
                    // product stops the import, and earlier assignments are kept.
                    case PRECIOS:
                        List<AsignacionPrecios> detallePreList = modeloPrecios.getDataList();
                        total = detallePreList.size();
                        for (AsignacionPrecios asignacion : detallePreList) {
                            qr = em.createQuery("SELECT p FROM Productos p WHERE p.codigo = :codigo", Productos.class);
                            qr.setParameter("codigo", asignacion.getProducto().getCodigo());
                            List<Productos> productoslist = qr.getResultList();
                            if (!productoslist.isEmpty()) {
                                producto = productoslist.get(0);
                                asignacion.setProducto(producto);
                                // The product and price are compared as entity references, so the
                                // row's price must be an entity the query can bind.
                                qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND a.idprecio = :precio", AsignacionPrecios.class);
                                qr.setParameter("producto", asignacion.getProducto());
                                qr.setParameter("precio", asignacion.getPrecio());
                                List<AsignacionPrecios> asignacionlist = qr.getResultList();
                                if (asignacionlist.isEmpty()) {
                                    DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asignacion);
                                }
                            } else {
                                // The message names the product by the description read from the
                                // file, since no stored product matched its code.
                                JOptionPane.showMessageDialog(ImportForm.this, "No existe el Producto: " + asignacion.getProducto().getDescripcion(), "Aviso", JOptionPane.WARNING_MESSAGE);
                                flag = false;
                                return;
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        break;
                    // Purchases and their lines are written in one transaction on em. An abort or
                    // exception leaves none of them, because finally rolls it back. A warehouse is
                    // required.
                    case COMPRAS:
                        if (cmbAlmacenes.getSelectedItem() == null) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe Seleccionar un Almacen.", "Aviso", JOptionPane.WARNING_MESSAGE);
                            flag = false;
                            return;
                        }
                        detallelist = modeloCompras.getDataList();
                        total = detallelist.size();
                        short orden;
                        // The first new purchase gets the id returned by getIdClass, and each
                        // further new purchase gets the next one.
                        idcompra = DBM.getDataBaseManager().getIdClass(OperacionesAlmacen.class);
                        orden = 0;
                        boolean fsave = false;
                        em.getTransaction().begin();
                        for (DetalleOperacion detalle : detallelist) {
                            // The model hands each line its purchase header. Lines of one purchase
                            // refer to the same header object.
                            Compras compra = (Compras) detalle.getOperacion();
                            qr = em.createQuery("SELECT p FROM Productos p WHERE p.codigo = :codigo", Productos.class);
                            qr.setParameter("codigo", detalle.getProducto().getCodigo());
                            List<Productos> productoslist = qr.getResultList();
                            if (!productoslist.isEmpty()) {
                                producto = productoslist.get(0);
                                detalle.setProducto(producto);
                                // The quantity read in the product's unit is stored again in base
                                // units, now that the product's own unit is known.
                                detalle.setEntrada(detalle.getEntrada());
                                // A header without an id is new to this run. It is saved only when
                                // no purchase with the same supplier, document and number exists,
                                // and otherwise fsave turns false and its lines are dropped. A
                                // header that already has an id skips the lookup and keeps the
                                // earlier fsave.
                                if (compra.getIdcompra() == null) {
                                    qr = em.createQuery("SELECT c FROM Compras c WHERE c.idproveedor = :proveedor AND c.iddocumento = :documento AND c.numero = :numero", Compras.class);
                                    qr.setParameter("proveedor", compra.getProveedor());
                                    qr.setParameter("documento", compra.getDocumento());
                                    qr.setParameter("numero", compra.getNumero());
                                    List<Compras> compraslist = qr.getResultList();
                                    fsave = false;
                                    if (compraslist.isEmpty()) {
                                        // The header gets its id and warehouse, and is marked as
                                        // an operated ENTRADA before it is persisted.
                                        compra.setIdoperacion(idcompra); // se guarda id operacion
                                        compra.setAlmacen((Almacenes) cmbAlmacenes.getSelectedItem());
                                        compra.setTipo(TipoOperacion.ENTRADA);
                                        compra.setEstado(TipoEstadoOpe.OPERADO);
                                        em.persist(compra);
                                        fsave = true;
                                        idcompra++;
                                        orden = 0;
                                    }
                                }
                                // orden restarts with each saved header, so lines are numbered
                                // within their purchase. Three lines of one new purchase followed
                                // by one line of the next give 1, 2, 3 and 1.
                                if (fsave) {
                                    orden++;
                                    detalle.setOrden(orden);
                                    em.persist(detalle);
                                }
                            } else {
                                // A missing product stops the import. The open transaction is
                                // rolled back in finally, so no purchase from this file remains.
                                JOptionPane.showMessageDialog(ImportForm.this, "No existe el Producto: " + detalle.getProducto().getDescripcion(), "Aviso", JOptionPane.WARNING_MESSAGE);
                                flag = false;
                                return;
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        // Commits every purchase and line at once. Nothing from this case is
                        // committed before this point.
                        em.getTransaction().commit();
                        break;
                    // Sales follow COMPRAS: headers are matched on client, document and number,
                    // marked SALIDA, and saved with numbered lines in one transaction.
                    case VENTAS:
                        if (cmbAlmacenes.getSelectedItem() == null) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe Seleccionar un Almacen.", "Aviso", JOptionPane.WARNING_MESSAGE);
                            flag = false;
                            return;
                        }
                        detallelist = modeloVentas.getDataList();
                        total = detallelist.size();
                        int idventa;
                        // Sales ids start from getIdClass on OperacionesAlmacen, like purchases.
                        idventa = DBM.getDataBaseManager().getIdClass(OperacionesAlmacen.class);
                        orden = 0;
                        fsave = false;
                        em.getTransaction().begin();
                        for (DetalleOperacion detalle : detallelist) {
                            Ventas venta = (Ventas) detalle.getOperacion();
                            qr = em.createQuery("SELECT p FROM Productos p WHERE p.codigo = :codigo", Productos.class);
                            qr.setParameter("codigo", detalle.getProducto().getCodigo());
                            List<Productos> productoslist = qr.getResultList();
                            if (!productoslist.isEmpty()) {
                                producto = productoslist.get(0);
                                detalle.setProducto(producto);
                                // A quantity read without a unit is in the product's unit, and is
                                // stored again in base units now that that unit is known.
                                if (detalle.getUnidad() == null) {
                                    detalle.setSalida(detalle.getSalida());
                                }
                                // As with purchases, a known sale drops its lines, and a header
                                // already saved in this run keeps receiving lines.
                                if (venta.getIdventa() == null) {
                                    qr = em.createQuery("SELECT v FROM Ventas v WHERE v.idcliente = :cliente AND v.iddocumento = :documento AND v.numero = :numero", Ventas.class);
                                    qr.setParameter("cliente", venta.getCliente());
                                    qr.setParameter("documento", venta.getDocumento());
                                    qr.setParameter("numero", venta.getNumero());
                                    List<Ventas> ventaslist = qr.getResultList();
                                    fsave = false;
                                    if (ventaslist.isEmpty()) {
                                        venta.setIdoperacion(idventa); // se guarda id operacion
                                        venta.setAlmacen((Almacenes) cmbAlmacenes.getSelectedItem());
                                        venta.setTipo(TipoOperacion.SALIDA);
                                        venta.setEstado(TipoEstadoOpe.OPERADO);
                                        em.persist(venta);
                                        fsave = true;
                                        idventa++;
                                        orden = 0;
                                    }
                                }
                                if (fsave) {
                                    orden++;
                                    detalle.setOrden(orden);
                                    em.persist(detalle);
                                }
                            } else {
                                JOptionPane.showMessageDialog(ImportForm.this, "No existe el Producto: " + detalle.getProducto().getDescripcion(), "Aviso", JOptionPane.WARNING_MESSAGE);
                                flag = false;
                                return;
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        em.getTransaction().commit();
                        break;
                    // Quotes follow VENTAS, with ids from getIdClass on Cotizaciones set directly
                    // as idcotizacion. Quotes get a warehouse and state but no operation type.
                    case COTIZACIONES:
                        if (cmbAlmacenes.getSelectedItem() == null) {
                            JOptionPane.showMessageDialog(ImportForm.this, "Debe Seleccionar un Almacen.", "Aviso", JOptionPane.WARNING_MESSAGE);
                            flag = false;
                            return;
                        }
                        List<DetalleCotizacion> detallecotlist = modeloCotizaciones.getDataList();
                        total = detallecotlist.size();
                        int idcotizacion;
                        idcotizacion = DBM.getDataBaseManager().getIdClass(Cotizaciones.class);
                        orden = 0;
                        fsave = false;
                        em.getTransaction().begin();
                        for (DetalleCotizacion detalle : detallecotlist) {
                            Cotizaciones cotizacion = detalle.getCotizacion();
                            qr = em.createQuery("SELECT p FROM Productos p WHERE p.codigo = :codigo", Productos.class);
                            qr.setParameter("codigo", detalle.getProducto().getCodigo());
                            List<Productos> productoslist = qr.getResultList();
                            if (!productoslist.isEmpty()) {
                                producto = productoslist.get(0);
                                detalle.setProducto(producto);
                                if (cotizacion.getIdcotizacion() == null) {
                                    qr = em.createQuery("SELECT c FROM Cotizaciones c WHERE c.idcliente = :cliente AND c.iddocumento = :documento AND c.numero = :numero", Cotizaciones.class);
                                    qr.setParameter("cliente", cotizacion.getCliente());
                                    qr.setParameter("documento", cotizacion.getDocumento());
                                    qr.setParameter("numero", cotizacion.getNumero());
                                    List<Cotizaciones> cotizacioneslist = qr.getResultList();
                                    fsave = false;
                                    if (cotizacioneslist.isEmpty()) {
                                        // The id is assigned before persist, and idcotizacion
                                        // advances only for quotes actually saved.
                                        cotizacion.setIdcotizacion(idcotizacion); // se guarda id cotizacion
                                        cotizacion.setAlmacen((Almacenes) cmbAlmacenes.getSelectedItem());
                                        cotizacion.setEstado(TipoEstadoOpe.OPERADO);
                                        em.persist(cotizacion);
                                        fsave = true;
                                        idcotizacion++;
                                        orden = 0;
                                    }
                                }
                                if (fsave) {
                                    orden++;
                                    detalle.setOrden(orden);
                                    em.persist(detalle);
                                }
                            } else {
                                JOptionPane.showMessageDialog(ImportForm.this, "No existe el Producto: " + detalle.getProducto().getDescripcion(), "Aviso", JOptionPane.WARNING_MESSAGE);
                                flag = false;
                                return;
                            }
                            count++;
                            final int value = (int) ((count / total) * 100);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    jProgressBar1.setValue(value);
                                }
                            });
                        }
                        // Commits every quote and its lines together.
                        em.getTransaction().commit();
                        break;
                    default:
                        break;
                }
                // Reached by every case that did not return early, including NIGUNO, which writes
                // nothing.
                JOptionPane.showMessageDialog(ImportForm.this, "Importación Finalizada.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                flag = false;
            } catch (Exception ex) {
                Logger.getLogger(ImportForm.class.getName()).log(Level.SEVERE, null, ex);
                // una importacion fallida no debe bloquear las siguientes
                flag = false;
                // The exception text is shown to the user after logging. Work already written
                // through the JPA controllers is not undone.
                JOptionPane.showMessageDialog(ImportForm.this, "Error en la importación: " + ex.getMessage(), "Importación", JOptionPane.ERROR_MESSAGE);
            } finally {
                // Rolls back a transaction left open by an early return or an exception in
                // COMPRAS, VENTAS or COTIZACIONES. The other cases write through the JPA
                // controllers, outside this manager's transaction.
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                // Closed on every path, including early returns from inside the switch.
                em.close();
            }
        }
    }

    /**
     * Builds an unsaved unit from a description. Known names get a fixed symbol, decimal count and
     * unidades factor, for example docena 12, arroba 25, quintal 100 and 1/4 0.25. An empty
     * description gives null. The description keeps its original text, and only the matching
     * ignores case.
     */
    private Unidades getUnidad(String descrip) {
        if (descrip.isEmpty()) {
            return null;
        } else {
            Unidades unidad = new Unidades();
            unidad.setDescripcion(descrip);
            // Matching is on the lowercased description, so "Docena" and "DOCENA" both take the
            // docena case.
            switch (descrip.toLowerCase()) {
                case "docena":
                    unidad.setSimbolo("Doc");
                    unidad.setDecimales(1);
                    unidad.setUnidades(12.0);
                    break;
                case "litro":
                case "litros":
                    unidad.setSimbolo("Lt");
                    unidad.setDecimales(2);
                    unidad.setUnidades(1.0);
                    break;
                case "galon":
                case "galones":
                    unidad.setSimbolo("Gal");
                    unidad.setDecimales(2);
                    unidad.setUnidades(1.0);
                    break;
                // Fractions get more decimals as they shrink: 1/4 uses 2, 1/8 uses 3 and 1/16 uses
                // 4, with factors 0.25, 0.125 and 0.0625.
                case "1/4":
                    unidad.setSimbolo("1/4");
                    unidad.setDecimales(2);
                    unidad.setUnidades(0.25);
                    break;
                case "1/8":
                    unidad.setSimbolo("1/8");
                    unidad.setDecimales(3);
                    unidad.setUnidades(0.125);
                    break;
                case "1/16":
                    unidad.setSimbolo("1/16");
                    unidad.setDecimales(4);
                    unidad.setUnidades(0.0625);
                    break;
                case "onza":
                case "onzas":
                    unidad.setSimbolo("Oz");
                    unidad.setDecimales(2);
                    unidad.setUnidades(1.0);
                    break;
                case "libra":
                case "libras":
                    unidad.setSimbolo("Lb");
                    unidad.setDecimales(2);
                    unidad.setUnidades(1.0);
                    break;
                case "arroba":
                    unidad.setSimbolo("@");
                    unidad.setDecimales(1);
                    unidad.setUnidades(25.0);
                    break;
                case "quintal":
                    unidad.setSimbolo("qq");
                    unidad.setDecimales(1);
                    unidad.setUnidades(100.0);
                    break;
                case "metro":
                case "metros":
                    unidad.setSimbolo("Mt");
                    unidad.setDecimales(2);
                    unidad.setUnidades(1.0);
                    break;
                case "pie":
                case "pies":
                    unidad.setSimbolo("Pie");
                    unidad.setDecimales(2);
                    unidad.setUnidades(1.0);
                    break;
                case "yarda":
                case "yardas":
                    unidad.setSimbolo("Yrd");
                    unidad.setDecimales(2);
                    unidad.setUnidades(1.0);
                    break;
                case "cubeta":
                    unidad.setSimbolo("Cub");
                    unidad.setDecimales(2);
                    unidad.setUnidades(1.0);
                    break;
                // A plain unit needs no entry, so null is returned and callers leave the product
                // without a unit.
                case "unidad":
                case "unidades":
                    unidad = null;
                    break;
                // Any other name becomes its own symbol. It is lowercased, "quintal" becomes "qq"
                // and "arroba" becomes "@", and it is cut to 10 characters, with no decimals and a
                // factor of 1. "Media Arroba" gives "media @", and "caja grande de 24" gives "caja
                // grand".
                default:
                    descrip = descrip.toLowerCase().replace("quintal", "qq");
                    descrip = descrip.toLowerCase().replace("arroba", "@");
                    if (descrip.length() > 10) {
                        descrip = descrip.substring(0, 10);
                    }
                    unidad.setSimbolo(descrip);
                    unidad.setDecimales(0);
                    unidad.setUnidades(1.0);
                    break;
            }
            return unidad;
        }
    }
}
