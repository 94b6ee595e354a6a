/*
 * Lists quotations, or service orders when built with another entity class, for one document type
 * over a one-month window. It is a read-only six-column table. The class passed to the constructor
 * chooses both the query in cargarDatos and the wording of the status column in getValueAt. For
 * quotations, an optional state narrows the results; otherwise cancelled ones are hidden.
 * cargarDatos binds the document set through setDocumento, replaces dataList with the result and
 * notifies listeners.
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
import brimevel.cli.ent.Cotizaciones;
import brimevel.com.DBM;
import brimevel.ent.OrdenesServicio;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;

/**
 * Tabla de visualización de resultados de búsqueda de cotizaciones
 * 
 */
public class SearchCotizacionesTableModel extends ListTableModel {

    /**
     * Document type that results must match; bound as the :documento parameter by cargarDatos.
     */
    private Documentos documento;
    /**
     * Null hides ANULADO entries, and any other value keeps only that state; only the quotation
     * queries read it.
     */
    private TipoEstadoOpe estado;
    

    public SearchCotizacionesTableModel() {
        // Defaults to quotations with no state filter.
        this(Cotizaciones.class,null);
    }
    
    public SearchCotizacionesTableModel(TipoEstadoOpe estado) {
        this(Cotizaciones.class,estado);
    }

    public SearchCotizacionesTableModel(Class dclass) {
        this(dclass,null);
    }
    
    public SearchCotizacionesTableModel(Class dclass,TipoEstadoOpe estado) {
        // cargarDatos and getValueAt both branch on whether getModelClass equals
        // Cotizaciones.class.
        setVarList(dclass,DBM.getDataBaseManager());
        columnNames = new String[6];
        columnNames[0] = "Fecha";
        columnNames[1] = "Cliente";
        columnNames[2] = "Documento";
        columnNames[3] = "Numero";
        columnNames[4] = "Monto";
        columnNames[5] = "Estado";
        columnTitles = columnNames;
        this.estado=estado;
        setReadOnly(true);
    }

     @Override
    public Class getColumnClass(int column) {
        // Only the amount in column 4 is numeric; the number column is turned into a String in
        // getValueAt, matching this type.
        if (column!=4) return String.class;
        return Double.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Cotizaciones cotizacion = (Cotizaciones)dataList.get(row);
        switch (column) {
            case 0: SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy");
                    String fecha = sdf.format(cotizacion.getFecha());
                    return fecha;
            // A quotation without a client gives an empty cell instead of a NullPointerException.
            case 1 : if (cotizacion.getCliente()!=null) 
                        return cotizacion.getCliente().toString();
                     return null;
            case 2: return cotizacion.getDocumento().getDescripcion();
            case 3: return String.valueOf(cotizacion.getNumero());            
            case 4: return cotizacion.getMonto();
            // OPERADO is relabelled by entity kind: FACTURADO for quotations, CONCLUIDA otherwise;
            // every other state shows its own toString.
            case 5: if (getModelClass().equals(Cotizaciones.class)) {
                        if (cotizacion.getEstado()==TipoEstadoOpe.OPERADO) return "FACTURADO";
                    } else {
                        if (cotizacion.getEstado()==TipoEstadoOpe.OPERADO) return "CONCLUIDA";
                    }
                    return (cotizacion.getEstado().toString());
        }
        return null;
    }

    @Override
    public String getModelName() {
        return "SearchCotizaciones";
    }

    

    public void setDocumento(Documentos documento) {
        this.documento=documento;
    }
    
    @Override
    public void cargarDatos() {
        if (date==null) {
            // The start falls back to the system date and is stored for later reloads.
            date=SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2=new GregorianCalendar();
        fecha2.setTime(date);
        // The window ends one calendar month after the start, with both ends inclusive through
        // BETWEEN.
        fecha2.add(Calendar.MONTH,1);
        // Refrescar datos      
        EntityManager em=getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            // Quotations get the state-aware queries; any other model class uses the
            // OrdenesServicio query, which has no state condition, so estado is ignored there.
            if (getModelClass().equals(Cotizaciones.class)) {
                if (estado==null) {
                    qr = em.createQuery("SELECT c FROM Cotizaciones c WHERE c.fecha BETWEEN :fecha1 AND :fecha2 AND c.iddocumento = :documento AND c.estado != :estado ORDER BY c.fecha desc, c.numero desc",Cotizaciones.class);
                    qr.setParameter("estado", TipoEstadoOpe.ANULADO.getValue());
                } else {
                    qr = em.createQuery("SELECT c FROM Cotizaciones c WHERE c.fecha BETWEEN :fecha1 AND :fecha2 AND c.iddocumento = :documento AND c.estado = :estado ORDER BY c.fecha desc, c.numero desc",Cotizaciones.class);
                    qr.setParameter("estado", estado.getValue());
                }
            } else {
                qr = em.createQuery("SELECT o FROM OrdenesServicio o WHERE o.fecha BETWEEN :fecha1 AND :fecha2 AND o.iddocumento = :documento ORDER BY o.fecha desc, o.numero desc",OrdenesServicio.class);
            }
            // These three parameters appear in all three query strings, so they are bound once
            // after the branch.
            qr.setParameter("documento",documento);
            qr.setParameter("fecha1",date);
            qr.setParameter("fecha2",fecha2.getTime());
            dataList = qr.getResultList();      
            this.fireTableDataChanged();
        } catch (Exception ex) {
            // Logged; the table is emptied so earlier rows are not shown for the new filter.
            Logger.getLogger(SearchCotizacionesTableModel.class.getName()).log(Level.SEVERE, null, ex);
            dataList = new ArrayList();
            this.fireTableDataChanged();
        } finally {
            em.close();
        }
    }

   
}
