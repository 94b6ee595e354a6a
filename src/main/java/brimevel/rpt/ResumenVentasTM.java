package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;

/**
 * Read-only summary of the sales in one state, with one row per day, warehouse and document: the
 * first and last number used, how many sales there were and their summed amount.
 */
public class ResumenVentasTM extends AbstractTableModel {

    protected String[] columnNames = new String[7];
    /**
     * Each row holds fecha, almacen, documento, the lowest and highest number, the count and the
     * summed amount, in the order of the SELECT in cargarDatos.
     */
    List<Object[]> resumenList;
    private final TipoEstadoOpe estado;

    public ResumenVentasTM(TipoEstadoOpe estado) {
        columnNames[0] = "Fecha";
        columnNames[1] = "Almacen";
        columnNames[2] = "Documento";
        columnNames[3] = "Del";
        columnNames[4] = "Al";
        columnNames[5] = "Cantidad";
        columnNames[6] = "Monto";
        this.estado = estado;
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
        switch (column) {
            case 0:
                return Date.class;
            case 3:
            case 4:
            case 5:
                return Long.class;
            case 6:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Object[] resumen = resumenList.get(row);
        switch (column) {
            case 1:
                return ((Almacenes) resumen[1]).getDescripcion();
            case 2:
                return ((Documentos) resumen[2]).toString();
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
                return resumen[column];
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
        return resumenList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Groups the sales dated between fecha1 and fecha2, both included, that are in this model's
     * state. Credit, account and NDI sales count with the plain ones, as in VentasTM. On failure
     * the error is logged and the previous list is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT v.fecha, v.idalmacen, v.iddocumento, MIN(v.numero), MAX(v.numero), COUNT(v), SUM(v.monto) FROM Ventas v "
                    + "WHERE v.estado = :estado AND (v.iddocumento.tipo = :tipo1 OR v.iddocumento.tipo = :tipo2 OR v.iddocumento.tipo = :tipo3 OR v.iddocumento.tipo = :tipo4) "
                    + "AND v.fecha BETWEEN :fecha1 AND :fecha2 GROUP BY v.fecha, v.idalmacen, v.iddocumento ORDER BY v.fecha, v.idalmacen, v.iddocumento");
            qr.setParameter("estado", estado.getValue());
            qr.setParameter("tipo1", TipoDocumento.VENTA.getValue());
            qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
            qr.setParameter("tipo3", TipoDocumento.VENTA_CUENTA.getValue());
            qr.setParameter("tipo4", TipoDocumento.VENTA_NDI.getValue());
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            resumenList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(ResumenVentasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
