package brimevel.rpt;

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
 * Read-only table of purchases for a date range, one row per purchase. Cells are looked up by
 * column header, as in VentasTM.
 */
public class ComprasTM extends AbstractTableModel {

    protected String[] columnNames;
    List<Compras> comprasList;

    public ComprasTM() {
        columnNames = "Almacen,Fecha,Documento,Serie,Numero,NIT,Proveedor,Monto,Observaciones,Usuario,Estado".split(",");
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
        String colname = getColumnName(column);
        switch (colname) {
            case "Fecha":
                return Date.class;
            case "Numero":
                return Long.class;
            case "Monto":
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        // cargarDatos must have filled comprasList before the table asks for rows.
        Compras compra = comprasList.get(row);
        String colname = getColumnName(column);
        switch (colname) {
            case "Almacen":
                return compra.getAlmacen().getDescripcion();
            case "Fecha":
                return compra.getFecha();
            case "Documento":
                if (compra.getDocumento() != null) {
                    return compra.getDocumento().toString();
                }
                return null;
            case "Serie":
                // The serie of the supplier's own document.
                return compra.getSerie();
            case "Numero":
                return compra.getNumero();
            case "NIT":
                return compra.getProveedor().getNit();
            case "Proveedor":
                return compra.getProveedor().getNombre();
            case "Monto":
                // As in VentasTM, only OPERADO purchases carry their amount, so the column total
                // leaves annulled ones out.
                if (compra.getEstado() == TipoEstadoOpe.OPERADO) {
                    return compra.getMonto();
                }
                return 0.0;
            case "Observaciones":
                // An empty observation counts as absent; the annulment notes follow after "; ".
                String observaciones = null;
                if (compra.getObservaciones() != null && !compra.getObservaciones().isEmpty()) {
                    observaciones = compra.getObservaciones();
                }
                if (observaciones != null && compra.getNotasOp() != null) {
                    observaciones += "; " + compra.getNotasOp();
                } else if (observaciones == null) {
                    observaciones = compra.getNotasOp();
                }
                return observaciones;
            case "Usuario":
                if (compra.getUsuario() != null) {
                    return compra.getUsuario().getNombre();
                }
                return null;
            case "Estado":
                return compra.getEstado().toString();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return comprasList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Purchases of every warehouse dated between fecha1 and fecha2, both included. On failure the
     * error is logged and the previous list is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT c FROM Compras c WHERE c.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY c.fecha, c.numero", Compras.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            comprasList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(ComprasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
