/*
 * Lists received cheques (ChequesC) for a table. Rows come from one of three cargarDatos overloads
 * (what a cash box holds, what a bank account holds, or what one cash operation moved) or from
 * inicializarDatos for a blank entry. Each of these clears the rows first, and each query uses its
 * own EntityManager, closed in finally. Cell edits go through setValueAt, which marks the row with
 * setUpdate. The per-cheque select flag feeds getMontoCheck and getChequesSelect, and isCheck
 * tells callers whether the latest edit was a selection toggle.
 */
package brimevel.tbm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.ChequesC;
import brimevel.ent.Entidades;
import brimevel.enu.TipoEstadoDoc;
import brimevel.stm.SistemaSTM;

/**
 * Received cheques. In check mode a sixth "Seleccion" column is added for picking cheques.
 */
public class ChequesCTableModel extends DynamicTableModel {
    /**
     * Fixed at construction: it sets the column count (6 with "Seleccion", else 5) and which cells
     * isCellEditable allows.
     */
    boolean check;
    /**
     * Set to true only by an edit to column 5. Any other edit resets it to false.
     */
    boolean isCheck;
    
    /**
     * The constructor sets the columns from check, so column 5 exists only in check mode.
     */
    public ChequesCTableModel(boolean check) {
        setVarList(ChequesC.class, DBM.getDataBaseManager(), false);
        this.check = check;
        isCheck=false;
        if(check)
            columnNames = new String[6];
        else
            columnNames = new String[5];
        columnNames[0] = "Fecha";
        columnNames[1] = "Banco";
        columnNames[2] = "Numero";
        columnNames[3] = "Monto";
        columnNames[4] = "Observaciones";
        if(check)
            columnNames[5] = "Seleccion";
        columnTitles = columnNames;
        // Rows are keyed by the cheque's iddocpago. Per setValueAt, a cheque with a null iddocpago
        // is treated as new.
        setIdKey("iddocpago");
    }

    @Override
    public boolean isCellEditable( int row, int column) {
        // In check mode only the selection column is editable. Otherwise every column is, unless
        // the model is read-only.
        return !isReadOnly()&&(!check||(check&& column==5));
    }
    
    @Override
    public Class getColumnClass(int column) {
        // The classes match what getValueAt returns: a date, a Long number, a Double amount and a
        // Boolean selection. Banco and Observaciones fall to String.
        switch(column){
            case 0:
                return java.util.Date.class;
            case 2:
                return Long.class;
            case 3:
                return Double.class;
            case 5:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        ChequesC cheque = (ChequesC)((StructTable)this.dataList.get(row)).getObject();
        switch(column){
            case 0:
                return cheque.getFecha();
            case 1:
                // The bank cell shows the entity's description, and a cheque with no entity shows
                // an empty cell.
                if(cheque.getEntidad() != null)
                    return cheque.getEntidad().getDescripcion();
                return null;
            case 2:
                return cheque.getNumero();
            case 3:
                return cheque.getMonto();
            case 4:
                return cheque.getObservaciones();
            case 5:
                return cheque.isSelect();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        ChequesC cheque = (ChequesC)((StructTable)this.dataList.get(row)).getObject();
        // isCheck is cleared on every edit and set only when the selection changed, so callers can
        // tell whether the last edit was a selection toggle.
        isCheck=false;
        switch(column){
            case 0:
                cheque.setFecha((java.util.Date) value);
                setUpdate(row);
                this.fireTableCellUpdated(row, column);
                break;
            case 1:
                cheque.setEntidad((Entidades)value);
                setUpdate(row);
                this.fireTableCellUpdated(row, column);
                break;
            case 2:
                // The value is read through its text, so it must be a whole number. For example,
                // "00123" is stored as 123, and text such as "12a" throws NumberFormatException.
                cheque.setNumero(Long.parseLong(value.toString()));
                setUpdate(row);
                this.fireTableCellUpdated(row, column);
                break;
            case 3:
                // The value is parsed from its text. For example, "1500.50" stores monto 1500.5,
                // and on a cheque with no iddocpago the saldo is also set to 1500.5.
                cheque.setMonto(Double.parseDouble(value.toString()));
                // On a new cheque, the amount is also the whole balance still to be collected.
                if (cheque.getIddocpago() == null) {
                    cheque.setSaldo(cheque.getMonto());
                }
                setUpdate(row);
                this.fireTableCellUpdated(row, column);
                break;
            case 4:
                cheque.setObservaciones(value.toString());
                setUpdate(row);
                this.fireTableCellUpdated(row, column);
                break;
            case 5:
                // The value must be a Boolean, which matches the column class given for column 5.
                cheque.setSelect((Boolean)value);
                setUpdate(row);
                isCheck=true;
                this.fireTableCellUpdated(row, column);
                break;
        }
    }
    
    public void cargarDatos(Cajas caja){
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Only cheques whose movements in this cash box net positive are listed, i.e. ones
            // still held there. For example, ingreso 500 and egreso 500 sum to 0 and are excluded.
            // They load unselected.
            Query qr = em.createQuery("SELECT m.iddocpago FROM MovCaja m WHERE m.iddocpago IS NOT NULL AND m.idcaja = :caja AND TYPE(m.iddocpago) = :type GROUP BY m.iddocpago HAVING SUM(m.ingreso - m.egreso) > 0",ChequesC.class);
            qr.setParameter("caja", caja);
            qr.setParameter("type", ChequesC.class);
            List<ChequesC> chequeslist = qr.getResultList();
            // Loaded rows start in state NONE, so they count as edited only after a setValueAt
            // call marks them with setUpdate.
            for(ChequesC cheque : chequeslist){
                cheque.setSelect(false);
                addRow(cheque,DataState.NONE);
            }    
        } catch (Exception ex) {
            Logger.getLogger(ChequesCTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    public void cargarDatos(Bancos cuenta){
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Same rule applied to a bank account's movements.
            Query qr = em.createQuery("SELECT m.iddocpago FROM MovBanco m WHERE m.iddocpago IS NOT NULL AND m.idcuenta = :cuenta AND TYPE(m.iddocpago) = :type GROUP BY m.iddocpago HAVING SUM(m.ingreso - m.egreso) > 0",ChequesC.class);
            qr.setParameter("cuenta", cuenta);
            qr.setParameter("type", ChequesC.class);
            List<ChequesC> chequeslist = qr.getResultList();
            for(ChequesC cheque : chequeslist){
                cheque.setSelect(false);
                addRow(cheque,DataState.NONE);
            }    
        } catch (Exception ex) {
            Logger.getLogger(ChequesCTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    public void cargarDatos(OperacionesCaja operacion){
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Cheques moved by one operation within its own cash box, in movement order, loaded
            // already selected.
            Query qr = em.createQuery("SELECT m.iddocpago FROM MovCaja m WHERE m.iddocpago IS NOT NULL AND m.idoperacion = :operacion AND m.idcaja = :caja AND TYPE(m.iddocpago) = :type ORDER BY m.idmovcajapk.orden",ChequesC.class);
            qr.setParameter("operacion", operacion);
            qr.setParameter("caja", operacion.getCaja());
            // TYPE narrows the movements' iddocpago to ChequesC, so other document kinds moved by
            // the same operation are left out.
            qr.setParameter("type", ChequesC.class);
            List<ChequesC> chequeslist = qr.getResultList();
            for(ChequesC cheque : chequeslist){
                cheque.setSelect(true);
                addRow(cheque,DataState.NONE);
            }    
        } catch (Exception ex) {
            Logger.getLogger(ChequesCTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Starts a fresh entry with estado EN_COBRO and the system date set as field defaults, plus
     * one empty row.
     */
    public void inicializarDatos(){
        clearData();
        this.setParameterField("estado", TipoEstadoDoc.EN_COBRO.getValue());
        this.setParameterField("fecha", SistemaSTM.getInstance().getDate());
        // The single EMPTY row is the blank row the user fills in, and its estado and fecha
        // defaults are set just before it.
        addRow(new ChequesC(), DataState.EMPTY);
    }
    
    /**
     * Sums every row, selected or not. An empty table gives 0.
     */
    public double getMonto(){
        double monto = 0;
        // The loop relies on getDataList giving the ChequesC objects behind the rows, whatever
        // their state.
        List<ChequesC> chequeslist = getDataList();
        for (ChequesC cheque : chequeslist)
            monto += cheque.getMonto();
        return monto;
    }
    
    /**
     * Sums only selected rows. With none selected it gives 0.
     */
    public double getMontoCheck(){
        double monto = 0;
        List<ChequesC> chequeslist = getDataList();
        for (ChequesC cheque : chequeslist)
            if(cheque.isSelect())
                monto += cheque.getMonto();
        return monto;
    }
    
    public List<ChequesC> getChequesSelect(){
        // A new list is returned, so adding or removing entries does not change the table's rows.
        // The cheque objects in it are the same ones the rows hold, so editing them does change
        // the rows.
        List<ChequesC> resultlist = new ArrayList();
        List<ChequesC> chequeslist = getDataList();
        for (ChequesC cheque : chequeslist){
            if(cheque.isSelect())
                resultlist.add(cheque);
        }
        return resultlist;
    }
    
    /**
     * For example, after the user ticks "Seleccion" this returns true, so a caller can recompute
     * getMontoCheck. After an edit to any other column it returns false.
     */
    public boolean isCheck(){
        return isCheck;
    }
}
