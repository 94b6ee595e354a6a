/*
 * Edits and lists bank deposit movements (MovBanco of deposit type) for one client in a dynamic
 * table. The private cargarDatos chooses one of several JPQL queries according to which of
 * operation, cash box or bank account is given. The public overloads only fill in its date
 * arguments. Cell edits change the entity, call setUpdate to mark the row, and fire a cell event.
 * Changing the account or number first runs a duplicate-number check that can veto the change. The
 * Documento column opens a cheque dialog whose result replaces the deposit's payment document and
 * amount.
 */
package brimevel.tbm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import nescer.table.enu.DataState;
import nescer.table.frm.DialogSpanForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.cli.ent.Clientes;
import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.ChequesC;
import brimevel.ent.DocumentosPago;
import brimevel.ent.MovBanco;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoMovBanco;
import brimevel.spm.DocPagoSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.utl.Tools;

public class DepositosTableModel extends DynamicTableModel{    
    
    private String descripcion;
    /**
     * Fixed at construction. It is used as the client of any new cheque created from the Documento
     * button.
     */
    private final Clientes cliente;
    
    public DepositosTableModel(Clientes cliente) {
        super();
        
        // Rows hold MovBanco entities and are keyed by their composite id field named below.
        setVarList(MovBanco.class, DBM.getDataBaseManager(),false);
        columnNames = new String[6];                    
        columnNames[0] = "Fecha";
        columnNames[1] = "Cuenta";
        columnNames[2] = "Numero";
        columnNames[3] = "Monto";
        columnNames[4] = "Documento";
        columnNames[5] = "Descripcion";
        columnTitles=columnNames;
        setIdKey("idmovbancopk");
        
        this.cliente=cliente;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return Date.class;
            case 2:
                return Long.class;
            case 3:
                return Double.class;
            case 4:
                if(isReadOnly())
                    return String.class;
                
                return JButton.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        
        final MovBanco deposito = (MovBanco) ((StructTable) dataList.get(row)).getObject();
        switch (column) {
            case 0:
                return deposito.getFecha();
            case 1:
                return deposito.getCuenta();
            case 2:
                return deposito.getNumero();
            case 3:
                return deposito.getIngreso();
            case 4:
            {      
                if(isReadOnly())
                    return deposito.getDocPago();                           
                
                String text="";
                // Only cheques get a label; a deposit without a document shows an empty button.
                if(deposito.getDocPago()!=null)
                    if(deposito.getDocPago() instanceof ChequesC)
                        text="CHEQUE";
                
                // A new button and listener are built on every call. The listener captures the
                // deposit and the row index of this call.
                JButton button = new JButton(text);
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        if(!isReadOnly() || (isReadOnly() && deposito.getIdmovbanco()!=null) ){
                            DocPagoSpanModel model = new DocPagoSpanModel(ChequesC.class);
                            // An existing document is edited in place. Otherwise, a new cheque is
                            // prefilled with today's system date, the deposit amount, this model's
                            // client and the in-collection state.
                            if (deposito.getDocPago() != null) {
                                model.setObject(deposito.getDocPago());
                            } else {
                                DocumentosPago docpago=(DocumentosPago) model.getObject();
                                docpago.setFecha(SistemaSTM.getInstance().getDate());
                                docpago.setMonto(deposito.getIngreso());
                                docpago.setCliente(cliente);
                                docpago.setEstado(TipoEstadoDoc.EN_COBRO);
                            }

                            DialogSpanForm docform = new DialogSpanForm("Documento de Pago", model);                    
                            docform.setLocationRelativeTo(null); //centrar en pantalla
                            docform.setSize(800, 200); 
                            docform.setVisible(true);

                            // isDone is read right after setVisible, so the result is only picked
                            // up if the dialog has closed by then. On success, the deposit amount
                            // is overwritten with the document's amount, which keeps the two
                            // equal.
                            if (docform.isDone()) {
                                deposito.setDocPago((DocumentosPago) docform.getObject());
                                deposito.setIngreso(deposito.getDocPago().getMonto());

                                setUpdate(row);
                                fireTableRowsUpdated(row, row);
                            }
                            docform.dispose();
                        }
                    }
                });

                return button;
            }
            case 5:
                if (deposito.getOperacion() != null) {
                    return deposito.getOperacion().getDescripcion();
                } else {
                    return null;
                }
            default:
                return null;
        }
    }
    
    @Override
    public void setValueAt(Object value, int row, int column) {
        
        final MovBanco deposito = (MovBanco) ((StructTable) dataList.get(row)).getObject();
        
        switch (column) {
            // Only columns 0 to 3 are editable here; values for other columns are ignored.
            case 0:
                deposito.setFecha((Date) value);
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case 1:
            {
                Bancos cuenta=(Bancos) value;
                // The new account is checked against the row's current number. If the duplicate
                // check vetoes it, the cell keeps its old value and the row is not marked updated.
                if(!existeNumero(cuenta, deposito.getNumero())){
                    deposito.setCuenta((Bancos) value);
                    setUpdate(row);
                    fireTableCellUpdated(row, column);
                }
                break;
            }
            case 2:
            {
                // The value must parse as a long; for example, "1234" is accepted, while "12a"
                // throws NumberFormatException before any change is made.
                Long monto=Long.parseLong(value.toString());
                if(!existeNumero(deposito.getCuenta(), monto)){                    
                    deposito.setNumero(monto);
                    setUpdate(row);
                    fireTableCellUpdated(row, column);
                }
                break;
            }
            case 3:
                // The amount is copied to an attached document so that getMontoCheques and
                // getMonto stay in step.
                deposito.setIngreso(Double.parseDouble(value.toString()));
                if(deposito.getDocPago()!=null)
                    deposito.getDocPago().setMonto(deposito.getIngreso());
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
        }
    }
    
    public void cargarDatos(OperacionesCaja operacion) {
        // Loads only this operation's deposits: fechaini is not null and fechacr is null, so the
        // last operation branch is taken.
        cargarDatos(operacion, null,null,operacion.getFecha(), operacion.getFecha(), null);
    }
    
    public void cargarDatos(OperacionesCaja operacion, Date fecha) {
        // With fechaini null, this loads the box's deposits from operations dated on or before
        // fecha that closed before this operation.
        cargarDatos(operacion, null,null,null, fecha, null);
    }
    
    public void cargarDatos(OperacionesCaja operacion, Date fechaini, Date fechacr) {
        // Loads box deposits dated between fechaini and the operation's date, from operations that
        // closed after fechacr and before this operation.
        cargarDatos(operacion, null,null,fechaini, operacion.getFecha(), fechacr);
    }

    public void cargarDatos(Cajas caja, Date fecha) {
        // With fechacr null, the box branch only applies the upper date, so operations on or
        // before fecha are included.
        cargarDatos(null, caja,null,fecha, fecha, null);
    }
    
    public void cargarDatos(Cajas caja, Date fecha, Date fechacr) {
        cargarDatos(null, caja,null,fecha, fecha, fechacr);
    }

    public void cargarDatos(Bancos cuenta, Date fechaini, Date fechafin) {
        cargarDatos(null,null, cuenta,fechaini, fechafin, null);
    }
    
    /**
     * The table is always cleared first. If every selector is null, no query runs and the table
     * stays empty.
     */
    private void cargarDatos(OperacionesCaja operacion,Cajas caja,Bancos cuenta,Date fechaini,Date fechafin,Date fechacr) {        
        clearData();        
        
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {  
            em.clear();
            Query qr=null;
            
            if (operacion!=null){
                // The window is open on both ends: an operation closed exactly at fechacr or at
                // this operation's close time is excluded.
                if(fechacr!=null){
                    qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.idoperacion.idcaja = :caja AND m.tipo = :tipo "
                            + "AND m.fecha BETWEEN :fechaini AND :fechafin AND m.idoperacion.fechacr > :fechacr1 AND m.idoperacion.fechacr < :fechacr2 "
                            + "ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovbancopk.orden", MovBanco.class);
                    qr.setParameter("fechaini", fechaini);
                    qr.setParameter("fechafin", fechafin);
                
                    qr.setParameter("fechacr1", fechacr);
                    qr.setParameter("fechacr2", operacion.getFechaCr());
                    qr.setParameter("caja", operacion.getCaja());
                } else if(fechaini==null){
                    qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.idoperacion.idcaja = :caja AND m.tipo = :tipo "
                            + "AND m.idoperacion.fecha <= :fechafin AND m.idoperacion.fechacr < :fechacr "
                            + "ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovbancopk.orden", MovBanco.class);
                    qr.setParameter("fechafin", fechafin);

                    qr.setParameter("fechacr", operacion.getFechaCr());                
                    qr.setParameter("caja", operacion.getCaja());
                } else {
                    qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.idoperacion = :operacion AND m.tipo = :tipo "
                            + "ORDER BY m.idmovbancopk.orden", MovBanco.class);                
                    qr.setParameter("operacion", operacion);
                }
            } else if (caja!=null) {
                if(fechacr!=null){
                    qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.tipo = :tipo AND m.idoperacion.idcaja = :caja "
                            + "AND m.idoperacion.fecha BETWEEN :fechaini AND :fechafin AND m.idoperacion.fechacr > :fechacr1 "
                            + "ORDER BY m.idoperacion.fechacr, m.idmovbancopk.orden", MovBanco.class);
                    qr.setParameter("fechaini", fechaini);                
                    qr.setParameter("fechacr1", fechacr);
                } else {
                    qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.tipo = :tipo AND m.idoperacion.fecha <= :fechafin "
                            + "AND m.idoperacion.idcaja = :caja ORDER BY m.idoperacion.fechacr, m.idmovbancopk.orden", MovBanco.class);
                }
                qr.setParameter("fechafin", fechafin);
                qr.setParameter("caja", caja);
            } else if (cuenta!=null) {
                qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.tipo = :tipo AND m.idcuenta = :cuenta "
                        + "AND m.fecha BETWEEN :fechaini AND :fechafin ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovbancopk.orden", MovBanco.class);                    
                qr.setParameter("cuenta", cuenta);
                qr.setParameter("fechaini", fechaini);                
                qr.setParameter("fechafin", fechafin);                
            }
            
            if(qr!=null){
                // Every query has a tipo parameter, so it is bound once here to restrict rows to
                // deposits.
                qr.setParameter("tipo", TipoMovBanco.DEPOSITO.getValue());
                List<MovBanco> depositoslist = qr.getResultList();
                
                // Loaded rows start in the NONE state, so they are not treated as changed until
                // edited.
                for(MovBanco deposito:depositoslist)    
                    addRow((MovBanco)deposito,DataState.NONE);                
                
            }
        } catch (Exception ex) {
            Logger.getLogger(DepositosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        } 
    }
    
    /**
     * New rows start from these field values. descripcion must be set through setDescripcion
     * beforehand to take effect, and one blank row is added for input.
     */
    public void inicializarDatos(){
        clearData();
        
        setParameterField("estado",TipoEstadoDoc.COBRADO.getValue());
        setParameterField("tipo", TipoMovBanco.DEPOSITO.getValue());
        setParameterField("fecha", SistemaSTM.getInstance().getDate());
        setParameterField("descripcion",descripcion);
        
        addRow(new MovBanco(),DataState.EMPTY);        
    }
    
    /**
     * The total of all rows, both cash and cheque.
     */
    public double getMonto() {
        double monto = 0;
        
        List<MovBanco> depositoslist=getDataList();
        for(MovBanco deposito:depositoslist){
            monto+=deposito.getIngreso();
        }        
        
        return monto;
    }
    
    /**
     * Deposits without a payment document are counted as cash.
     */
    public Double getMontoEfectivo(){
        Double monto=0D;
        List<MovBanco> depositoslist=getDataList();
        for(MovBanco deposito:depositoslist){
            if(deposito.getDocPago()==null)
                monto+=deposito.getIngreso();            
        }
            
        return monto;
    }
    
    /**
     * Uses the document's own amount; edits and the dialog keep it equal to the deposit amount.
     */
    public double getMontoCheques(){
        double monto=0;
        
        List<MovBanco> depositoslist=getDataList();
        for(MovBanco deposito:depositoslist){
            if(deposito.getDocPago()!=null)
                monto+=deposito.getDocPago().getMonto();
        }
        
        return monto;
    }
    
    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
    
    /**
     * Returns true to veto the edit. The check is skipped, returning false, when the account or
     * number is null. When another deposit with the same account and number exists, the edit goes
     * ahead only if the user confirms and Tools.validarUsuario then succeeds. A query failure is
     * logged and does not block the edit.
     */
    private boolean existeNumero(Bancos cuenta,Long numero){
        boolean existe=false;
        EntityManager em = null;
        try {            
            if(cuenta!=null && numero!=null){                
                em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT m.idoperacion.idoperacion FROM MovBanco m "
                        + "WHERE m.idcuenta = :cuenta AND m.numero = :numero AND m.tipo = :tipo", String.class);
                qr.setParameter("cuenta", cuenta);
                qr.setParameter("numero", numero);
                qr.setParameter("tipo", TipoMovBanco.DEPOSITO.getValue());
                List<String> resultlist = qr.getResultList();
                if(!resultlist.isEmpty()){
                    if(JOptionPane.showConfirmDialog(null, "El número de depósito "+numero+", ya fue ingresado.\n ¿Desea Continuar?","Depósito",
                            JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION) {
                        if(!Tools.validarUsuario("Usuario sin privilegio para realizar la operación."))
                            existe = true;
                    } else
                        existe=true;
                }
            }            
        } catch (Exception ex) {
            Logger.getLogger(DepositosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if(em!=null)
                em.close();
        }
        return existe;
    }
}
