/*
 * Lists cash-register closings as a read-only table. These are operations in state OPERADO whose
 * description begins with "Corte de Caja", dated within one month from the inherited start date.
 * They can be narrowed to one register through setCaja. cargarDatos clears the current rows, runs
 * the query, replaces dataList and fires a table change, and getValueAt reads each stored
 * OperacionesCaja. With caja left null, closings of all registers are listed.
 */
package brimevel.tbm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.stm.SistemaSTM;

/**
 * Tabla de visualización de resultados de búsqueda de corte de caja
 * 
 */

public class SearchCorteCajaTableModel extends ListTableModel {

    /**
     * Register filter; null, the value set by the constructor, means no register restriction.
     */
    private Cajas caja;
    
    public SearchCorteCajaTableModel() {
        setVarList(OperacionesCaja.class,DBM.getDataBaseManager());
        columnNames = new String[3];
        columnNames[0] = "Fecha";
        columnNames[1] = "Caja";
        columnNames[2] = "Documento";
        columnTitles = columnNames;
        caja=null;
        setReadOnly(true);
   }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Returns false for every cell, on top of setReadOnly, so nothing can be edited.
        return false;
    }

     @Override
    public Class getColumnClass(int column) {
        switch (column)  {
            // The date column returns the raw Date from getValueAt, so it is typed as Date.
            case 0 : return Date.class;
            case 3 : return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        OperacionesCaja operacion=(OperacionesCaja)dataList.get(row);
        switch (column) {
            case 0 : return operacion.getFecha();
            case 1 : return operacion.getCaja().getDescripcion();
            // Combines the document description with the operation number, giving a document
            // description followed by " No. 12" for number 12.
            case 2 : return operacion.getDocumento().getDescripcion()+" No. "+operacion.getNumero();
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        clearData();
    
        // The EntityManager comes straight from DBM's factory and is closed in finally whatever
        // the outcome.
        EntityManager em=DBM.getEntityManagerFactory().createEntityManager();
        try {
            if (date==null) {
                // Defaults the start to the system date and stores it, so later reloads reuse the
                // same window.
                date=SistemaSTM.getInstance().getDate();
            }
            Calendar fecha2=new GregorianCalendar();
            fecha2.setTime(date);
            // The window ends one calendar month after the start; BETWEEN includes both ends.
            fecha2.add(Calendar.MONTH,1);
            Query qr;
            // The two queries differ only in the idcaja condition; both sort oldest first.
            if (caja!=null) {
                qr=em.createQuery("SELECT o FROM OperacionesCaja o WHERE o.idcaja = :caja AND o.estado = :estado AND o.fecha BETWEEN :fecha1 AND :fecha2 AND o.descripcion LIKE :descrip ORDER by o.fecha",OperacionesCaja.class);               
                qr.setParameter("caja",caja);
            } else {
                qr=em.createQuery("SELECT o FROM OperacionesCaja o WHERE o.estado = :estado AND o.fecha BETWEEN :fecha1 AND :fecha2 AND o.descripcion LIKE :descrip ORDER by o.fecha",OperacionesCaja.class);               
            }            
            qr.setParameter("estado",TipoEstadoOpe.OPERADO.getValue());            
            qr.setParameter("fecha1",date);
            qr.setParameter("fecha2",fecha2.getTime());
            // The trailing % makes LIKE match any description that starts with "Corte de Caja".
            qr.setParameter("descrip","Corte de Caja%");

            dataList = qr.getResultList();      
            
            this.fireTableDataChanged();
        } catch (Exception ex) {
           // Errors are only logged; dataList is not reassigned in this path.
           Logger.getLogger(SearchCorteCajaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    public void setCaja(Cajas caja) {
        this.caja=caja;
    }
}
