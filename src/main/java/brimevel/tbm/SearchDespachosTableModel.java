/*
 * Lists dispatches (Despachos) of one document type dated within one month from the inherited
 * start date, newest first. Each row shows date, client, document and number. cargarDatos clears
 * the current rows, queries with the document given to setDocumento and replaces dataList on
 * success, while failures are only logged. getValueAt formats the stored entities on demand.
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
import brimevel.ent.Despachos;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;

/**
 * Tabla de visualización de resultados de búsqueda de despachos
 * 
 */
public class SearchDespachosTableModel extends ListTableModel {

    /**
     * Package-private document filter bound into the query; null until setDocumento is called.
     */
    Documentos documento;

    

    public SearchDespachosTableModel() {
        setVarList(Despachos.class,DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Fecha";
        columnNames[1] = "Cliente";
        columnNames[2] = "Documento";
        columnNames[3] = "Numero";
        columnTitles = columnNames;
    }

     @Override
    public Class getColumnClass(int column) {
        // Columns 0 to 3 all take the String branch, since date and number are returned as text.
        if (column!=4) return String.class;
        return Double.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Despachos despacho = (Despachos)dataList.get(row);
        switch (column) {
            case 0: SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy");
                    String fecha = sdf.format(despacho.getFecha());
                    return fecha;
            // The client's toString supplies the displayed text; no null check is made on the
            // client.
            case 1 : return despacho.getCliente().toString();
            case 2: return despacho.getDocumento().getDescripcion();
            // The number is converted to text to match the String column type.
            case 3: return String.valueOf(despacho.getNumero());            
        }
        return null;
    }

    @Override
    public String getModelName() {
        return "SearchDespachos";
    }

    

    public void setDocumento(Documentos documento) {
        this.documento=documento;
    }
    
    @Override
    public void cargarDatos() {
        if (date==null) {
            // Defaults to the system date and keeps it for later calls.
            date=SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2=new GregorianCalendar();
        fecha2.setTime(date);
        // The end of the window is the start plus one calendar month; BETWEEN includes both ends.
        fecha2.add(Calendar.MONTH,1);
        // Refrescar datos 
        clearData();
        EntityManager em=getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            // There is no state condition, so dispatches in every state are listed.
            qr = em.createQuery("SELECT d FROM Despachos d WHERE d.fecha BETWEEN :fecha1 AND :fecha2 AND d.iddocumento = :documento ORDER BY d.fecha desc, d.numero desc",Despachos.class);
            qr.setParameter("documento",documento);
            qr.setParameter("fecha1",date);
            qr.setParameter("fecha2",fecha2.getTime());
            dataList = qr.getResultList();      
            this.fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; dataList is not reassigned here.
            Logger.getLogger(SearchDespachosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

   
}
