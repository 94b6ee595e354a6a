/*
 * Lists deliveries (Entregas) of one document type within one month from the inherited start date,
 * newest first. Each row shows date, delivery unit, document with number, and amount. cargarDatos
 * clears the rows, queries with the document from setDocumento, replaces dataList and fires a
 * change, while errors are only logged. getValueAt formats each stored entity per column.
 */
package brimevel.tbm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.com.DBM;
import brimevel.ent.Entregas;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;

/**
 * Tabla de visualización de resultados de búsqueda de entregas
 * 
 */
public class SearchEntregasTableModel extends ListTableModel {

    /**
     * Package-private document filter bound into the query; null until setDocumento runs.
     */
    Documentos documento;

    

    public SearchEntregasTableModel() {
        setVarList(Entregas.class,DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Fecha";
        columnNames[1] = "Unidad Entrega";
        columnNames[2] = "Documento";
        columnNames[3] = "Monto";
        columnTitles = columnNames;
    }

     @Override
    public Class getColumnClass(int column) {
        // Only the amount column is numeric; the date is preformatted text.
        if (column!=3) return String.class;
        return Double.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Entregas entrega = (Entregas)dataList.get(row);
        switch (column) {
            case 0: SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy");
                    String fecha = sdf.format(entrega.getFecha());
                    return fecha;
            case 1 : return entrega.getUnidad().getDescripcion();
            // Joins the document's toString with the delivery number, giving the document text
            // followed by " No. 7" for number 7.
            case 2: return entrega.getDocumento() +" No. "+entrega.getNumero();
            case 3: return entrega.getMonto();            
        }
        return null;
    }

    @Override
    public String getModelName() {
        return "SearchEntregas";
    }

    

    public void setDocumento(Documentos documento) {
        this.documento=documento;
    }
    
    @Override
    public void cargarDatos() {
        if (date==null) {
            // The start defaults to the system date and is stored for later reloads.
            date=SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2=new GregorianCalendar();
        fecha2.setTime(date);
        // The window spans one calendar month, with both ends included by BETWEEN.
        fecha2.add(Calendar.MONTH,1);
        // borrar datos
        clearData();
        // Cargar datos      
        EntityManager em=getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // There is no state filter, so deliveries in any state appear.
            Query qr = em.createQuery("SELECT e FROM Entregas e WHERE e.fecha BETWEEN :fecha1 AND :fecha2 AND e.iddocumento = :documento ORDER BY e.fecha desc, e.numero desc",Entregas.class);
            qr.setParameter("documento",documento);
            qr.setParameter("fecha1",date);
            qr.setParameter("fecha2",fecha2.getTime());
            dataList = qr.getResultList();      
            this.fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; dataList is not reassigned in this path.
            Logger.getLogger(SearchEntregasTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

   
}
