package brimevel.imp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ent.Compras;

/**
 * One row per purchase, operated or annulled, in a date range. The nine column names set here
 * must stay in step with getColumnClass and getValueAt, which switch on the same indexes.
 */
public class ExpComprasTM extends AbstractTableModel 
{
protected String[] columnNames = new String[9];
private List<Compras> comprasList;

    public ExpComprasTM() 
    {
        columnNames[0] = "fecha";
        columnNames[1] = "nit";
        columnNames[2] = "proveedor";
        columnNames[3] = "documento";
        columnNames[4] = "numero";
        columnNames[5] = "serie";
        columnNames[6] = "monto";
        columnNames[7] = "observaciones";
        columnNames[8] = "estado";
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return this.columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public Class getColumnClass(int col) {
        switch (col) {
            case 0:
                return Date.class;
            case 4:
                return Long.class;
            case 6:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col) 
    {
        Compras compra = comprasList.get(row);
        switch (col) {
            case 0:
                return compra.getFecha();
            case 1:
                return compra.getProveedor().getNit();
            case 2:
                return compra.getProveedor().getNombre();
            case 3:
                // A purchase may have no document; that cell is left empty.
                if (compra.getDocumento() != null)
                    return compra.getDocumento().getDescripcion();
                else return null;
            case 4:
                return compra.getNumero();
            case 5:
                return compra.getSerie();
            case 6:
                // Only operated purchases carry their amount, so the column total counts them
                // alone. Annulled purchases show 0.0.
                if (compra.getEstado() == TipoEstadoOpe.OPERADO)
                    return compra.getMonto();
                else return 0.0;
            case 7:
                return compra.getObservaciones();
            case 8:
                if (compra.getEstado() == TipoEstadoOpe.OPERADO)
                    return "OPERADA";
                else return "ANULADA";
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {

    }

    public int getRowCount() {
        return comprasList.size();
    }

    public int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * Replaces comprasList with the operated and annulled purchases dated from fecha1 to fecha2
     * inclusive, ordered by date, supplier, document and number. On failure the error is logged and
     * the list is left empty.
     */
    public void cargarDatos(Date fecha1, Date fecha2) 
    {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // If the query throws, the list stays empty rather than null.
            comprasList = new ArrayList<>();
            // Pending purchases are left out; only the two final states are exported. The document
            // is LEFT JOINed so purchases without one are still listed.
            Query qr = em.createQuery("SELECT c FROM Compras c LEFT JOIN c.iddocumento d WHERE " +
                    "(c.estado = :estado1 OR c.estado = :estado2) AND c.fecha BETWEEN :fecha1 AND :fecha2 " +
                    "ORDER BY c.fecha, c.idproveedor.nombre, d.descripcion, c.numero, c.serie", Compras.class);
            qr.setParameter("estado1", TipoEstadoOpe.OPERADO.getValue());
            qr.setParameter("estado2", TipoEstadoOpe.ANULADO.getValue());
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            comprasList = qr.getResultList();
        }
        catch (Exception ex) {
            Logger.getLogger(ExpComprasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
