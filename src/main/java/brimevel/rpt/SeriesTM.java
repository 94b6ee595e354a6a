package brimevel.rpt;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoOperacion;
import brimevel.com.DBM;
import brimevel.ent.MovSerie;
import brimevel.prd.ent.Series;

/**
 * Read-only table of every serial number, ordered by product description and number, with its
 * state and the last operation that moved it.
 */
public class SeriesTM extends AbstractTableModel {

    protected String[] columnNames = new String[7];
    List<Series> seriesList;
    /**
     * The last operation of each serial number by idserie. A number with no movement has no
     * entry.
     */
    private Map<Integer, OperacionesAlmacen> operacionesMap;

    public SeriesTM() {
        columnNames[0] = "Codigo";
        columnNames[1] = "Descripcion";
        columnNames[2] = "Serie";
        columnNames[3] = "Estado";
        columnNames[4] = "Almacen";
        columnNames[5] = "Documento";
        columnNames[6] = "Fecha";
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        if (column == 6) {
            return Date.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Series serie = seriesList.get(row);
        OperacionesAlmacen operacion = operacionesMap.get(serie.getIdserie());
        switch (column) {
            case 0:
                return serie.getProducto().getCodigo();
            case 1:
                return serie.getProducto().getDescripcion();
            case 2:
                return serie.getNumero();
            case 3:
                if (serie.getEstado() != null) {
                    return serie.getEstado().toString();
                }
                return null;
            case 4:
                // A transfer is a pair of operations linked to each other, and the unit ends in
                // the warehouse of the entry side. The last movement read may be either side, so
                // an exit side names the warehouse of its pair. Any other operation names its own.
                if (operacion instanceof Traspasos && operacion.getTipo() != TipoOperacion.ENTRADA) {
                    return ((Traspasos) operacion).getAlmacenDestino().getDescripcion();
                } else if (operacion != null) {
                    return operacion.getAlmacen().getDescripcion();
                }
                return null;
            case 5:
                // For example "Factura No. 15".
                if (operacion != null) {
                    return operacion.toString();
                }
                return null;
            case 6:
                if (operacion != null) {
                    return operacion.getFecha();
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos succeeds.
        return seriesList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Loads the serial numbers, then their movements in the order they were made, so the last one
     * read for each number is its latest. On failure the error is logged and the previous lists
     * are kept.
     */
    public void cargarDatos() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT s FROM Series s ORDER BY s.idproducto.descripcion, s.numero", Series.class);
            List<Series> resultlist = qr.getResultList();
            qr = em.createQuery("SELECT m FROM MovSerie m ORDER BY m.idoperacion.fecha, m.idoperacion.fechacr, m.idmovserie", MovSerie.class);
            List<MovSerie> movlist = qr.getResultList();
            Map<Integer, OperacionesAlmacen> operacionesmap = new HashMap<>();
            for (MovSerie movserie : movlist) {
                operacionesmap.put(movserie.getSerie().getIdserie(), movserie.getOperacion());
            }
            seriesList = resultlist;
            operacionesMap = operacionesmap;
        } catch (Exception ex) {
            Logger.getLogger(SeriesTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
