/*
 * Lists inventory counts (ConteoInventario) of one document type dated within one month from the
 * inherited start date, as a read-only table. cargarDatos builds the date window and binds the
 * document given to setDocumento. It then either hides cancelled counts or keeps only the state
 * passed to the constructor, replaces dataList with the result and notifies listeners. getValueAt
 * formats the stored entities column by column, so setDocumento should be called before
 * cargarDatos.
 */
package brimevel.tbm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ent.ConteoInventario;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;

/**
 * Tabla de visualización de resultados de búsqueda
 * 
 */
public class SearchConteosTableModel extends ListTableModel {

    /**
     * Document type that loaded counts must match; it is bound as the :documento parameter in
     * cargarDatos and stays null until setDocumento runs.
     */
    private Documentos documento;
    /**
     * Optional state filter: null lists every state except ANULADO, while any other value keeps
     * only counts in exactly that state.
     */
    private TipoEstadoOpe estado;
    

    public SearchConteosTableModel() {
        // Null selects the default filter, which hides cancelled counts.
        this(null);
    }

    public SearchConteosTableModel(TipoEstadoOpe estado) {
        setVarList(ConteoInventario.class,DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Fecha";
        columnNames[1] = "Documento";
        columnNames[2] = "Numero";
        columnNames[3] = "Estado";
        columnTitles = columnNames;
        this.estado=estado;
        setReadOnly(true);
    }

     @Override
    public Class getColumnClass(int column) {
        // Only column 2, the count number, is numeric; the date column is preformatted text, so it
        // is typed String too.
        if (column!=2) return String.class;
        return Long.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ConteoInventario conteo = (ConteoInventario)dataList.get(row);
        switch (column) {
            // Formats with the default locale's month abbreviation, so the cell holds text rather
            // than a Date.
            case 0 : SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy");
                     String fecha = sdf.format(conteo.getFecha());
                     return fecha;
            case 1 : return conteo.getDocumento().getDescripcion();
            case 2 : return conteo.getNumero();
            case 3 : return (conteo.getEstado().toString());
        }
        return null;
    }

    @Override
    public String getModelName() {
        return "SearchConteo";
    }

    public void setDocumento(Documentos documento) {
        this.documento=documento;
    }
    
    @Override
    public void cargarDatos() {
        // Without a start date, the system date from SistemaSTM is used and stored back, so later
        // reloads keep the same window.
        if (date==null) {
            date=SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2=new GregorianCalendar();
        fecha2.setTime(date);
        // The upper bound is one calendar month after the start, and Calendar clamps the day: a
        // start on day 31 ends on day 30 when the next month has 30 days.
        fecha2.add(Calendar.MONTH,1);
        // Refrescar datos      
        EntityManager em=getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            // The two query strings differ only in != versus = on estado; both sort newest first,
            // then by number descending.
            if (estado==null) {
                qr = em.createQuery("SELECT c FROM ConteoInventario c WHERE c.fecha BETWEEN :fecha1 AND :fecha2 AND c.iddocumento = :documento AND c.estado != :estado ORDER BY c.fecha desc, c.numero desc",ConteoInventario.class);
                // Binding ANULADO's stored value here makes the default view show every state
                // except cancelled.
                qr.setParameter("estado", TipoEstadoOpe.ANULADO.getValue());
            } else {
                qr = em.createQuery("SELECT c FROM ConteoInventario c WHERE c.fecha BETWEEN :fecha1 AND :fecha2 AND c.iddocumento = :documento AND c.estado = :estado ORDER BY c.fecha desc, c.numero desc",ConteoInventario.class);
                qr.setParameter("estado", estado.getValue());
            }
            qr.setParameter("documento",documento);
            qr.setParameter("fecha1",date);
            qr.setParameter("fecha2",fecha2.getTime());
            dataList = qr.getResultList();      
            this.fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchConteosTableModel.class.getName()).log(Level.SEVERE, null, ex);
            // On failure the list is replaced with an empty one, so rows from the previous filter
            // are not left on screen.
            dataList = new ArrayList();
            this.fireTableDataChanged();
        } finally {
            em.close();
        }

    }

   
}
