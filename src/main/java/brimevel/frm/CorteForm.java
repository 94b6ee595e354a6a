package brimevel.frm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import nescer.print.bns.DocoPrint;
import nescer.print.bns.PrinterDoco;
import nescer.print.enu.TipoImpresion;
import nescer.print.utl.PrintTools;
import nescer.system.enu.TipoEstado;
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
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.bns.DenominacionMoneda;
import brimevel.bns.DetalleCorteCaja;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesCajaJPA;
import brimevel.dsm.RecibosDS;
import brimevel.ent.ArqueoCorteCaja;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.enu.TipoCorteCaja;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoMovBanco;
import brimevel.spm.CorteCajaSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.SearchCorteCajaTableModel;
import brimevel.utl.Tools;

/**
 * Internal form for the cash cut of one cash desk. The span table holds the caja and date, the
 * system figures against the amount taken out, and where the money goes; beside it the cash count
 * (arqueo) by denomination, whose total becomes the cash to take out. Saving writes one
 * OperacionesCaja described as "Corte de Caja" with its cash (and, for a transfer to an account,
 * bank) movements and the count rows, through OperacionesCajaJPA, which also annuls it.
 */
@SuppressWarnings({"serial", "rawtypes"})
public class CorteForm extends InternalForm {

    // Two decimals with thousands separators, so 1234.5 shows as 1,234.50.
    private static final DecimalFormat FORMATO = new DecimalFormat("#,##0.00");
    private final SpanTable tabCorte;
    private final CorteCajaSpanModel modeloCorte;
    private final ArqueoTableModel modeloArqueo;

    public CorteForm() {
        initComponents();

        SistemaSTM.getInstance().setDate();

        modeloCorte = new CorteCajaSpanModel();
        tabCorte = new SpanTable(modeloCorte);
        // Enter runs "selectColumnCell" instead of moving to the next row.
        tabCorte.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectColumnCell");
        jspDatosCorte.setViewportView(tabCorte);
        tabCorte.setDefaultRenderer(Object.class, new SpanCellRenderer());
        tabCorte.setDefaultEditor(Object.class, modeloCorte.getCellEditor());

        modeloArqueo = new ArqueoTableModel();
        tabArqueo.setModel(modeloArqueo);
        FormatCellEditor editor = new FormatCellEditor();
        FormatCellRenderer render = new FormatCellRenderer();
        editor.setColAlignment(1, SwingConstants.CENTER);
        render.setColAlignment(1, SwingConstants.CENTER);
        tabArqueo.setDefaultEditor(Integer.class, editor);
        tabArqueo.setDefaultRenderer(Integer.class, render);
        tabArqueo.setDefaultRenderer(Double.class, render);
        tabArqueo.setDefaultRenderer(String.class, render);
        // Enter moves down the denominations while counting.
        tabArqueo.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "selectNextRowCell");

        // The listeners go first, so the session's caja set by inicializarDatos also brings its
        // cash. CorteCajaSpanModel builds its detail and operation only in clearData, which
        // inicializarDatos runs before anything else.
        initListeners();
        inicializarDatos();

        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabCorte, modeloCorte.getModelName());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jspDatosCorte = new JScrollPane();
        lblArqueo = new JLabel();
        jspArqueo = new JScrollPane();
        tabArqueo = new JTable();
        lblTotal = new JLabel();
        lblTotalArqueo = new JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Column 0 holds the cut, which takes the extra width; column 1 the cash count.
        getContentPane().setLayout(new GridBagLayout());

        jspDatosCorte.setMinimumSize(new Dimension(23, 320));
        jspDatosCorte.setPreferredSize(new Dimension(700, 320));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(20, 30, 30, 10);
        getContentPane().add(jspDatosCorte, gridBagConstraints);

        lblArqueo.setFont(new Font("Tahoma", 1, 14));
        lblArqueo.setText("Arqueo de Caja");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 10, 5, 30);
        getContentPane().add(lblArqueo, gridBagConstraints);

        jspArqueo.setMinimumSize(new Dimension(320, 200));
        jspArqueo.setPreferredSize(new Dimension(320, 350));

        tabArqueo.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Arqueo"
            }));
        tabArqueo.setRowHeight(25);
        jspArqueo.setViewportView(tabArqueo);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 30);
        getContentPane().add(jspArqueo, gridBagConstraints);

        lblTotal.setFont(new Font("Tahoma", 1, 14));
        lblTotal.setText("Total:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 10, 30, 0);
        getContentPane().add(lblTotal, gridBagConstraints);

        lblTotalArqueo.setFont(new Font("Tahoma", 1, 14));
        lblTotalArqueo.setHorizontalAlignment(SwingConstants.RIGHT);
        lblTotalArqueo.setText("0.00");
        lblTotalArqueo.setBorder(BorderFactory.createEtchedBorder());
        lblTotalArqueo.setMinimumSize(new Dimension(150, 25));
        lblTotalArqueo.setPreferredSize(new Dimension(150, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(0, 10, 30, 30);
        getContentPane().add(lblTotalArqueo, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Lets the user pick a cut of the header's caja (of every caja when none is chosen) and shows
     * it read-only, with its cash count.
     */
    private void cargarCorte() {
        EntityManager em = null;
        try {
            SearchCorteCajaTableModel modelo = new SearchCorteCajaTableModel();
            modelo.setCaja(modeloCorte.getOperacion().getCaja());
            SearchForm busqueda = new SearchForm(modelo, 1, Sistema.getInstance().isAsterisco(), true);
            modelo.cargarDatos();
            busqueda.setLocationRelativeTo(this);
            busqueda.setVisible(true);
            OperacionesCaja operacion = (OperacionesCaja) busqueda.getSelectObject();
            busqueda.dispose();

            if (operacion != null) {
                inicializarDatos();
                // Read-only first, so filling the count does not rewrite the cash taken out.
                modeloCorte.setReadOnly(true);
                modeloArqueo.setReadOnly(true);
                modeloCorte.cargarDatos(operacion);
                // The total and the difference are worked out again from the loaded saldo and
                // cash taken out.
                modeloCorte.updateTotal();

                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT a FROM ArqueoCorteCaja a WHERE a.idoperacion = :operacion", ArqueoCorteCaja.class);
                qr.setParameter("operacion", operacion);
                List<ArqueoCorteCaja> arqueolist = qr.getResultList();
                modeloArqueo.cargarDatos(arqueolist);
            }
        } catch (Exception ex) {
            Logger.getLogger(CorteForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Starts a new cut on the session's caja, when the session has one, with an empty count.
     */
    private void inicializarDatos() {
        modeloCorte.clearData();
        modeloCorte.setReadOnly(false);
        modeloArqueo.setReadOnly(false);
        modeloArqueo.clearData();
        lblTotalArqueo.setText(FORMATO.format(0d));
        // Setting the caja through the model recomputes its saldo, and the listener its cash.
        if (SBSesion.getInstance().getCaja() != null) {
            modeloCorte.setValueAt(SBSesion.getInstance().getCaja(), 0, 1);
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
        // A loaded cut already has an id and is only shown.
        if (modeloCorte.getOperacion().getIdoperacion() == null) {
            if (validarDatos() && modeloCorte.validar()) {
                Documentos documento = getDocumentoCaja(modeloCorte.getOperacion().getCaja());
                if (documento == null) {
                    JOptionPane.showMessageDialog(this, "No se ha definido un Documento de Caja.", "Corte de Caja", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                OperacionesCaja operacion = modeloCorte.getOperacion();
                operacion.setDocumento(documento);
                operacion.setDescripcion("Corte de Caja " + operacion.getCaja().getDescripcion());
                operacion.setEstado(TipoEstadoOpe.OPERADO);

                PrinterDoco printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), documento.getFileName());
                if (printerdoco != null && printerdoco.getDoco() == null) {
                    printerdoco.setDoco(documento.getDoco());
                }

                OperacionesCajaJPA cortejpa = new OperacionesCajaJPA(DBM.getDataBaseManager());
                if (cortejpa.saveData(operacion, getMovCajaList(), getMovBancoList(), modeloArqueo.getArqueoList())) {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            operacion.getIdoperacion(), OperacionesCaja.class, operacion.getDescripcion());

                    // An immediate layout prints at once; any other one offers the menu, and
                    // closing that menu keeps the saved cut on screen.
                    boolean flag = true;
                    if (printerdoco != null && printerdoco.isInmediato()) {
                        imprimirCorte(printerdoco);
                    } else if (printerdoco != null) {
                        flag = opcionesCorte();
                    }
                    if (flag) {
                        inicializarDatos();
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "No se pudo guardar el Corte de Caja.", "Corte de Caja", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "El corte en pantalla es solo de lectura.", "Corte de Caja", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Annuls the loaded cut: OperacionesCajaJPA marks it ANULADO, writes the mirror movements and
     * deletes its count rows.
     */
    @Override
    public void eliminar() {
        OperacionesCaja operacion = modeloCorte.getOperacion();
        Integer identidad = operacion.getIdoperacion();
        if (identidad != null) {
            // Only a cut made in this database, whose id is inside its range, can be annulled.
            if (identidad < Sistema.getInstance().getMinIdDB() || identidad > Sistema.getInstance().getMaxIdDB()) {
                JOptionPane.showMessageDialog(this, "Solo se puede anular el Corte donde se Realizó.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }

            String[] selections = {"Si", "No"};
            String opcion = (String) NsrTools.optionDialog(this, "Confirma que desea anular el corte en pantalla?",
                    "Anular Corte", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, selections, selections[1]);

            if (opcion.equalsIgnoreCase("si")) {
                String descripcion = operacion.getDescripcion();
                OperacionesCajaJPA anularjpa = new OperacionesCajaJPA(DBM.getDataBaseManager());
                if (anularjpa.annulData(operacion)) {
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            identidad, OperacionesCaja.class, "Anulación, " + descripcion);
                    inicializarDatos();
                } else {
                    JOptionPane.showMessageDialog(this, "No se pudo anular el corte.", "Anular Corte", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    @Override
    public void evento(String key) {
        // Keys are matched in upper case, and unknown keys are ignored.
        switch (key.toUpperCase()) {
            case "CARGAR":
                cargarCorte();
                break;
            case "IMPRIMIR":
                imprimirCorte(null);
                break;
        }
    }

    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * A caja is always needed; a transfer also needs its destination.
     */
    private boolean validarDatos() {
        String mensaje = "";
        DetalleCorteCaja detalle = modeloCorte.getDetalleCorte();
        if (modeloCorte.getOperacion().getCaja() == null) {
            mensaje = "Debe seleccionar una Caja.";
        } else if (detalle.getTipoCorte() == TipoCorteCaja.TRASLADAR_A_CAJA && detalle.getCaja() == null) {
            mensaje = "Debe seleccionar la Caja destino.";
        } else if (detalle.getTipoCorte() == TipoCorteCaja.TRASLADAR_A_CUENTA && detalle.getCuenta() == null) {
            mensaje = "Debe seleccionar la Cuenta destino.";
        }
        if (mensaje.isEmpty()) {
            return true;
        }
        JOptionPane.showMessageDialog(this, mensaje, "Corte de Caja", JOptionPane.INFORMATION_MESSAGE);
        return false;
    }

    /**
     * The cash movements of the cut, in the order they are numbered: first the cash taken out of
     * the caja, described "Corte de Caja" (the line CorteCajaSpanModel.cargarDatos reads back, so
     * no other line may carry that text), then the adjustment the user accepted, which brings the
     * caja to the amount counted, and last the entry in the destination caja of a transfer.
     */
    private List<MovCaja> getMovCajaList() {
        OperacionesCaja operacion = modeloCorte.getOperacion();
        DetalleCorteCaja detalle = modeloCorte.getDetalleCorte();
        List<MovCaja> movcajalist = new ArrayList<>();

        MovCaja movcaja = new MovCaja();
        movcaja.setCaja(operacion.getCaja());
        movcaja.setFecha(operacion.getFecha());
        movcaja.setDescripcion("Corte de Caja");
        movcaja.setEgreso(detalle.getEfectivo2());
        movcajalist.add(movcaja);

        // A surplus (positive difference) comes in and a shortage goes out, so the caja ends at
        // what was counted.
        if (modeloCorte.isAjuste() && detalle.getDiferencia() != 0) {
            movcaja = new MovCaja();
            movcaja.setCaja(operacion.getCaja());
            movcaja.setFecha(operacion.getFecha());
            if (detalle.getDiferencia() > 0) {
                movcaja.setDescripcion("Ajuste por Sobrante");
                movcaja.setIngreso(detalle.getDiferencia());
            } else {
                movcaja.setDescripcion("Ajuste por Faltante");
                movcaja.setEgreso(detalle.getDiferencia() * -1);
            }
            movcajalist.add(movcaja);
        }

        if (detalle.getTipoCorte() == TipoCorteCaja.TRASLADAR_A_CAJA) {
            movcaja = new MovCaja();
            movcaja.setCaja(detalle.getCaja());
            movcaja.setFecha(operacion.getFecha());
            movcaja.setDescripcion("Traslado de " + operacion.getCaja().getDescripcion());
            movcaja.setIngreso(detalle.getEfectivo2());
            movcajalist.add(movcaja);
        }
        return movcajalist;
    }

    /**
     * The deposit of a transfer to an account, already collected, with the number entered; null
     * for the other kinds of cut.
     */
    private List<MovBanco> getMovBancoList() {
        DetalleCorteCaja detalle = modeloCorte.getDetalleCorte();
        if (detalle.getTipoCorte() != TipoCorteCaja.TRASLADAR_A_CUENTA) {
            return null;
        }
        OperacionesCaja operacion = modeloCorte.getOperacion();
        MovBanco movbanco = new MovBanco();
        movbanco.setCuenta(detalle.getCuenta());
        movbanco.setFecha(operacion.getFecha());
        movbanco.setNumero(detalle.getNumero());
        movbanco.setTipo(TipoMovBanco.DEPOSITO);
        movbanco.setEstado(TipoEstadoDoc.COBRADO);
        movbanco.setNombre(operacion.getCaja().getDescripcion());
        movbanco.setDescripcion("Depósito de " + operacion.getCaja().getDescripcion());
        movbanco.setIngreso(detalle.getEfectivo2());

        List<MovBanco> movbancolist = new ArrayList<>();
        movbancolist.add(movbanco);
        return movbancolist;
    }

    /**
     * The enabled cash document assigned to the caja, or else the first enabled cash document;
     * null when there is none.
     */
    private Documentos getDocumentoCaja(Cajas caja) {
        Documentos documento = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a WHERE a.idcaja = :caja AND "
                    + "a.iddocumento.tipo = :tipo AND a.iddocumento.estado = :estado ORDER BY a.preo DESC, a.iddocumento.descripcion", Documentos.class);
            qr.setParameter("caja", caja);
            qr.setParameter("tipo", TipoDocumento.CAJA.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            qr.setMaxResults(1);
            List<Documentos> resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
                qr.setParameter("tipo", TipoDocumento.CAJA.getValue());
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                qr.setMaxResults(1);
                resultlist = qr.getResultList();
            }
            if (!resultlist.isEmpty()) {
                documento = resultlist.get(0);
            }
        } catch (Exception ex) {
            Logger.getLogger(CorteForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return documento;
    }

    /**
     * Returns false when the menu is closed without a choice, so guardar keeps the cut on screen.
     */
    private boolean opcionesCorte() {
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Imprimir", 1);
        opcionesMap.put("Continuar", 2);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        if (opcion == 0) {
            return false;
        } else if (opcion == 1) {
            imprimirCorte(null);
        }
        return true;
    }

    /**
     * Prints a saved cut as the receipt of its cash operation, with the figures of the cut as
     * parameters. Only a SISTEMA layout is printed.
     */
    private void imprimirCorte(PrinterDoco pdoco) {
        OperacionesCaja operacion = modeloCorte.getOperacion();
        if (operacion.getIdoperacion() == null) {
            JOptionPane.showMessageDialog(this, "Debe guardar para poder imprimir.", "Imprimir Corte", JOptionPane.ERROR_MESSAGE);
            return;
        }
        PrinterDoco printerdoco = pdoco;
        if (pdoco == null) {
            printerdoco = PrintTools.getPrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), operacion.getDocumento().getFileName());
        }
        if (printerdoco != null && printerdoco.getTipo() == TipoImpresion.SISTEMA) {
            DetalleCorteCaja detalle = modeloCorte.getDetalleCorte();
            Map<String, Object> parametros = new HashMap<>();
            if (SBSesion.getInstance().getUsuario() != null) {
                parametros.put("USUARIO", SBSesion.getInstance().getUsuario().getUsuario());
            } else {
                parametros.put("USUARIO", "");
            }
            parametros.put("DOCUMENTO", operacion.getDocumento().getDescripcion());
            parametros.put("NUMERO", operacion.getNumero());
            parametros.put("CAJA", operacion.getCaja().getDescripcion());
            parametros.put("DESCRIPCION", operacion.getDescripcion());
            parametros.put("FECHA", operacion.getFecha());
            parametros.put("SALDO", detalle.getSaldo());
            parametros.put("TOTAL", detalle.getTotal());
            parametros.put("DIFERENCIA", detalle.getDiferencia());
            parametros.put("OPERACION", detalle.getTipoCorte().toString());

            RecibosDS recibosDS = new RecibosDS(operacion);
            DocoPrint docoprint = new DocoPrint(DBM.getDataBaseManager().getPrinterDocoPath());
            docoprint.toPrint(printerdoco, recibosDS, parametros);
        } else {
            JOptionPane.showMessageDialog(this, "No se ha definido un documento de impresión.", "Aviso", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void initListeners() {
        tabCorte.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // A new caja or date recomputes the cash the system holds, and with it the system
                // totals and the difference.
                if (e.getType() == TableModelEvent.UPDATE && !modeloCorte.isReadOnly()) {
                    String dato = modeloCorte.getIdDato(e.getFirstRow(), e.getColumn());
                    if ((dato.equalsIgnoreCase("caja") || dato.equalsIgnoreCase("fecha"))
                            && modeloCorte.getOperacion().getCaja() != null) {
                        modeloCorte.setEfectivo();
                        modeloCorte.getDetalleCorte().updateDetalle();
                        modeloCorte.updateTotal();
                    }
                }
            }
        });
        tabArqueo.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                double total = modeloArqueo.getTotal();
                lblTotalArqueo.setText(FORMATO.format(total));
                // While counting, the total counted is the cash to take out.
                if (!modeloArqueo.isReadOnly()) {
                    modeloCorte.setValueAt(total, 3, 2);
                }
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
     * The cash count: one row per denomination of Tools.getDenominacionList, with the number of
     * bills or coins counted (the only editable column) and their value.
     */
    private class ArqueoTableModel extends AbstractTableModel {

        private final String[] columnNames = {"Denominación", "Cantidad", "Total"};
        private final List<DenominacionMoneda> denominacionList = Tools.getDenominacionList();
        private final List<ArqueoCorteCaja> arqueoList = new ArrayList<>();
        private boolean readOnly;

        ArqueoTableModel() {
            clearData();
        }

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
            return arqueoList.size();
        }

        @Override
        public Class getColumnClass(int column) {
            switch (column) {
                case 1:
                    return Integer.class;
                case 2:
                    return Double.class;
                default:
                    return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return !readOnly && column == 1;
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return denominacionList.get(row).getDescripcion();
                case 1:
                    return arqueoList.get(row).getCantidad();
                case 2:
                    return arqueoList.get(row).getTotal();
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Only whole, non-negative counts are taken; anything else is ignored.
            if (column == 1 && value != null && NsrTools.isDouble(value.toString())) {
                double cantidad = Double.parseDouble(value.toString());
                if (cantidad >= 0 && cantidad == Math.floor(cantidad)) {
                    arqueoList.get(row).setCantidad((int) cantidad);
                    fireTableRowsUpdated(row, row);
                }
            }
        }

        /**
         * Sum of the row totals, added through their decimal text and rounded to 2 places.
         */
        public double getTotal() {
            BigDecimal total = BigDecimal.ZERO;
            for (ArqueoCorteCaja arqueo : arqueoList) {
                total = total.add(new BigDecimal(arqueo.getTotal().toString()));
            }
            return total.setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        }

        /**
         * The rows to save; OperacionesCajaJPA keeps only the new ones with a count.
         */
        public List<ArqueoCorteCaja> getArqueoList() {
            return arqueoList;
        }

        /**
         * One new row with a zero count for every denomination.
         */
        public void clearData() {
            arqueoList.clear();
            for (DenominacionMoneda denominacion : denominacionList) {
                arqueoList.add(new ArqueoCorteCaja(denominacion.getIddenominacion(), denominacion.getValor()));
            }
            fireTableDataChanged();
        }

        /**
         * Puts the stored rows of a cut in place of the rows of their denominations.
         */
        public void cargarDatos(List<ArqueoCorteCaja> arqueolist) {
            for (ArqueoCorteCaja arqueo : arqueolist) {
                for (int i = 0; i < denominacionList.size(); i++) {
                    if (denominacionList.get(i).getIddenominacion().equals(arqueo.getIddenominacion())) {
                        arqueoList.set(i, arqueo);
                    }
                }
            }
            fireTableDataChanged();
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public void setReadOnly(boolean value) {
            readOnly = value;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jspArqueo;
    private JScrollPane jspDatosCorte;
    private JLabel lblArqueo;
    private JLabel lblTotal;
    private JLabel lblTotalArqueo;
    private JTable tabArqueo;
    // End of variables declaration//GEN-END:variables
}
