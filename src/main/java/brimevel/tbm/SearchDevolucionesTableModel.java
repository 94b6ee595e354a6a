/*
 * Lists returns (Devoluciones) of one document type within one month from the inherited start
 * date, oldest first. cargarDatos binds the document set through setDocumento, replaces dataList
 * with the result and notifies listeners. On failure it logs the error and leaves the previous
 * rows in place. getValueAt takes client and document from the linked client note when there is
 * one, falling back to the return's own document.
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

import brimevel.com.DBM;
import brimevel.ent.Devoluciones;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;

/**
 * Tabla de visualización de resultados de búsqueda de devoluciones
 * 
 */

public class SearchDevolucionesTableModel extends ListTableModel {

    /**
     * Document filter bound as :documento; null until setDocumento is called.
     */
    private Documentos documento;
    
    public SearchDevolucionesTableModel() {
        setVarList(Devoluciones.class,DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Fecha";
        columnNames[1] = "Cliente";
        columnNames[2] = "Documento";
        columnNames[3] = "Numero";
        columnTitles = columnNames;
    }

     @Override
    public Class getColumnClass(int column) {
        switch (column) {
            // The date is returned unformatted and typed as Date, and the number column is Long.
            case 0 : return Date.class;
            case 3 : return Long.class;
            default : return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Devoluciones devolucion = (Devoluciones)dataList.get(row);
        switch (column) {
            case 0 : return devolucion.getFecha();
            // A return with no client note shows an empty client cell.
            case 1 : if (devolucion.getNotaCliente()!=null) {
                        return devolucion.getNotaCliente().getCliente();  
                     } 
                     return null;
            // The description comes from the client note's document first, then the return's own
            // document, otherwise null.
            case 2 : if (devolucion.getNotaCliente()!=null) {
                        return devolucion.getNotaCliente().getDocumento().getDescripcion(); 
                     } 
                     if (devolucion.getDocumento()!=null) {
                         return devolucion.getDocumento().getDescripcion();
                     } 
                     return null;
            case 3 : return devolucion.getNumero();
        }
        return null;
    }

    @Override
    public String getModelName() {
        return "SearchDevoluciones";
    }

    

    public void setDocumento(Documentos documento) {
        this.documento=documento;
    }
    
    @Override
    public void cargarDatos() {
        if (date==null) {
            // The start falls back to the system date and is stored for later loads.
            date=SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2=new GregorianCalendar();
        fecha2.setTime(date);
        // The end bound is one calendar month after the start, inclusive.
        fecha2.add(Calendar.MONTH,1);
        // Cargar datos      
        EntityManager em=getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // Sorted ascending by date, then number, and no state condition is applied.
            Query qr = em.createQuery("SELECT d FROM Devoluciones d WHERE d.fecha BETWEEN :fecha1 AND :fecha2 AND d.iddocumento = :documento ORDER BY d.fecha, d.numero",Devoluciones.class);
            qr.setParameter("documento",documento);
            qr.setParameter("fecha1",date);
            qr.setParameter("fecha2",fecha2.getTime());
            dataList = qr.getResultList();      
            this.fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; dataList is not reassigned, so rows from the last successful load
            // remain.
            Logger.getLogger(SearchDevolucionesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

   
}
