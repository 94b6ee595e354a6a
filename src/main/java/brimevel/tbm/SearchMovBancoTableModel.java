/*
 * Lists bank movements of one direction, chosen at construction, as a read-only table of date,
 * document, amount and description. The no-argument cargarDatos derives a one-month window from
 * the inherited start date and delegates to cargarDatos(Date, Date), which can also be called
 * directly with any range. Both query variants keep only entries whose key part orden is 0 and
 * whose operation is OPERADO, sorted oldest first.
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

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ent.MovBanco;
import brimevel.enu.TipoPago;
import brimevel.stm.SistemaSTM;

/**
 * Tabla de visualización de resultados de búsqueda de movimientos de banco
 * 
 */

public class SearchMovBancoTableModel extends ListTableModel {

    /**
     * EGRESO selects movements whose egreso exceeds ingreso; any other value, null included,
     * selects those whose ingreso exceeds egreso.
     */
    private final TipoPago tipo;
    
    public SearchMovBancoTableModel(TipoPago tipo) {
        setVarList(MovBanco.class,DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Fecha";
        columnNames[1] = "Documento";
        columnNames[2] = "Monto";
        columnNames[3] = "Descripción";
        columnTitles = columnNames;
        this.tipo=tipo;
        setReadOnly(true);
    }

     @Override
    public boolean isCellEditable(int row, int column) {
        // Returns false for every cell, on top of setReadOnly.
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0 : return Date.class;
            case 2 : return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        MovBanco movbanco = (MovBanco)dataList.get(row);
        switch (column) {
            case 0 : return movbanco.getFecha();
            case 1 : return movbanco.toString();
            // Sums both sides into one amount: ingreso 0 and egreso 150 show 150.
            case 2 : return movbanco.getIngreso()+movbanco.getEgreso();
            case 3 : return movbanco.getDescripcion();
        }
        return null;
    }

    
    @Override
    public void cargarDatos() {
        if (date==null) {
            // Defaults the start to the system date and stores it for later reloads.
            date=SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2=new GregorianCalendar();
        fecha2.setTime(date);
        fecha2.add(Calendar.MONTH,1);
        // Delegates with the start plus one calendar month as the inclusive upper bound.
        cargarDatos(date, fecha2.getTime());
    }

    /**
     * Loads movements between the two given dates inclusive, without reading or changing the date
     * field.
     */
    public void cargarDatos(Date fecha1,Date fecha2) {
        EntityManager em=getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            if (tipo==TipoPago.EGRESO) {
                qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.idmovbancopk.orden = :orden AND m.egreso > m.ingreso AND "+
                                    "m.fecha BETWEEN :fecha1 AND :fecha2 AND m.idoperacion.estado = :estado ORDER BY m.fecha",MovBanco.class);
            } else {
                qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.idmovbancopk.orden = :orden AND m.ingreso > m.egreso AND "+
                                    "m.fecha BETWEEN :fecha1 AND :fecha2 AND m.idoperacion.estado = :estado ORDER BY m.fecha",MovBanco.class);
            }
            // Only entries whose key part orden is 0 are listed.
            qr.setParameter("orden",0);
            qr.setParameter("fecha1",fecha1);
            qr.setParameter("fecha2",fecha2);
            // Only movements whose linked operation is in state OPERADO are included.
            qr.setParameter("estado",TipoEstadoOpe.OPERADO.getValue());
            dataList = qr.getResultList();      
            this.fireTableDataChanged();
        } catch (Exception ex) {
           // Only logged; dataList keeps its previous rows.
           Logger.getLogger(SearchMovBancoTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

   
}
