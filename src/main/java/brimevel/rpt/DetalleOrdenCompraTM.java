/*
 * Lists purchase order detail lines in a date range as a read-only Swing table with ten fixed
 * columns. cargarDatos replaces detalleList with a query result. getValueAt and getColumnClass map
 * each column index to a field of the line, of its order or of its product. Before any load the
 * list is empty, so the table shows no rows.
 */
package brimevel.rpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.com.DBM;
import brimevel.ent.DetalleOrdenCompra;

public class DetalleOrdenCompraTM extends AbstractTableModel {

    protected String[] columnNames;
    List<DetalleOrdenCompra> detalleList = new ArrayList<>();

    public DetalleOrdenCompraTM() {
        columnNames = new String[10];
        columnNames[0] = "Fecha";
        columnNames[1] = "Documento";
        columnNames[2] = "Numero";
        columnNames[3] = "Proveedor";
        columnNames[4] = "Cantidad";
        columnNames[5] = "Codigo";
        columnNames[6] = "Descripcion";
        columnNames[7] = "Precio";
        columnNames[8] = "Monto";
        columnNames[9] = "Almacen";
    }

    @Override
    public String getColumnName(int column) {
        // A negative index yields an empty name; an index of 10 or more throws.
        if (column >= 0) {
            return columnNames[column];
        }
        return "";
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
            case 2:
                return Long.class;
            // Quantity, unit price and line amount are all reported as Double, so JTable picks its
            // numeric renderer for them.
            case 4:
            case 7:
            case 8:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleOrdenCompra detalle = detalleList.get(row);
        switch (column) {
            case 0:
                return detalle.getOrdenCompra().getFecha();
            case 1:
                if (detalle.getOrdenCompra().getDocumento() != null) {
                    return detalle.getOrdenCompra().getDocumento().getDescripcion();
                }   return null;
            case 2:
                // The order number is shown only when the order has a document; without one both
                // the document cell and the number cell are empty.
                if (detalle.getOrdenCompra().getDocumento() != null) {
                    return detalle.getOrdenCompra().getNumero();
                }   return null;
            case 3:
                // An order can be saved without a supplier.
                if (detalle.getOrdenCompra().getProveedor() != null) {
                    return detalle.getOrdenCompra().getProveedor().getNombre();
                }   return null;
            case 4:
                return detalle.getCantidad();
            case 5:
                return detalle.getProducto().getCodigo();
            case 6:
                return detalle.getProducto().getDescripcion();
            case 7:
                return detalle.getPrecio();
            case 8:
                return detalle.getMontoPrecio();
            case 9:
                return detalle.getOrdenCompra().getAlmacen().getDescripcion();
            default:
                return null;
        }

    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return detalleList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Keeps lines whose order date lies from fecha1 to fecha2 inclusive, sorted by order date,
     * then order number, then the line's position within the order. A failed query is logged and
     * leaves the previous rows in place. No table event is fired here.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery(
                    "SELECT d FROM DetalleOrdenCompra d WHERE d.idorden.fecha "
                    + "BETWEEN :fecha1 AND :fecha2 "
                    + "ORDER BY d.idorden.fecha, d.idorden.numero, d.iddetallepk.orden",
                    DetalleOrdenCompra.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(DetalleOrdenCompraTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

}
