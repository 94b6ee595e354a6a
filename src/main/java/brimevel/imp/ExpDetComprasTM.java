/*
 * Flattens purchase lines into a read-only table for export. Each row is one DetalleOperacion, and
 * its columns mix header fields of the owning Compras (date, supplier, document, totals) with the
 * line's own product, quantity, price and discount. cargarDatos loads the rows for a date range,
 * optionally limited to one warehouse, and the table methods read them by index afterwards.
 * detalleList starts as an immutable empty list, so the table shows zero rows before the first
 * load instead of failing.
 */
package brimevel.imp;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.com.DBM;
import brimevel.ent.Compras;

public class ExpDetComprasTM extends AbstractTableModel 
{
/**
 * Index positions here must stay in step with both getColumnClass and the switch in getValueAt.
 */
protected String[] columnNames = new String[13];
List<DetalleOperacion> detalleList = Collections.emptyList();

    public ExpDetComprasTM() 
    {    
        columnNames[0] = "fecha";
        columnNames[1] = "nit";
        columnNames[2] = "proveedor";
        columnNames[3] = "documento";
        columnNames[4] = "numero";
        columnNames[5] = "serie";
        columnNames[6] = "monto";
        columnNames[7] = "observaciones";
        columnNames[8] = "codigo";
        columnNames[9] = "producto";
        columnNames[10] = "cantidad";
        columnNames[11] = "precio";
        columnNames[12] = "descuento";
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
        // Declared types let the table sort and render dates and numbers: column 0 is the purchase
        // date, column 4 the document number, and columns 6 and 10 to 12 the amount, quantity,
        // price and discount.
        switch (col) {
            case 0:
                return Date.class;
            case 4:
                return Long.class;
            case 6:
            case 10:
            case 11:
            case 12:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col) 
    {
        DetalleOperacion detalle = detalleList.get(row);
        // The cast holds because cargarDatos joins each detail to Compras, so every loaded line
        // belongs to a purchase.
        Compras compra = (Compras) detalle.getOperacion();
        switch (col) {
            case 0:
                return compra.getFecha();
            case 1:
                return compra.getProveedor().getNit();
            case 2:
                return compra.getProveedor().getNombre();
            case 3:
                // Document is optional, so a purchase without one yields an empty cell.
                if (compra.getDocumento() != null)
                    return compra.getDocumento().getDescripcion();
                else return null;
            case 4:
                return compra.getNumero();
            case 5:
                return compra.getSerie();
            case 6:
                return compra.getMonto();
            case 7:
                return compra.getObservaciones();
            case 8:
                return detalle.getProducto().getCodigo();
            case 9:
                return detalle.getProducto().getDescripcion();
            case 10:
                // Quantity is converted to double so the value matches the Double class declared
                // for column 10.
                return detalle.getCantidad().doubleValue();
            case 11:
                return detalle.getPrecio();
            case 12:
                return detalle.getDescuento();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {

    }

    public int getRowCount() {
        return detalleList.size();
    }

    public int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * fecha1 and fecha2 bound an inclusive BETWEEN range on the purchase date, and a null almacen
     * selects the query variant without the warehouse condition. Rows are ordered by date,
     * supplier name, document description, number, serie and line order, which keeps the lines of
     * one purchase together. The EntityManager is closed in finally on every path.
     */
    public void cargarDatos(Almacenes almacen, Date fecha1, Date fecha2) 
    {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            if(almacen != null){
                qr = em.createQuery("SELECT d FROM DetalleOperacion d INNER JOIN Compras c ON " +
                "d.idoperacion = c WHERE c.idalmacen = :almacen AND " +
                "c.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY c.fecha, " +
                "c.idproveedor.nombre, c.iddocumento.descripcion, d.idoperacion.numero, c.serie, d.iddetallepk.orden",
                DetalleOperacion.class);
                qr.setParameter("almacen", almacen);
            }
            else{
                qr = em.createQuery("SELECT d FROM DetalleOperacion d INNER JOIN Compras c ON " +
                "d.idoperacion = c WHERE c.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY c.fecha, " +
                "c.idproveedor.nombre, c.iddocumento.descripcion, d.idoperacion.numero, c.serie, d.iddetallepk.orden",
                DetalleOperacion.class);
            }
            // Both dates are bound after the branch because each query variant declares them.
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            // If the query throws, detalleList keeps its previous value, which is empty on the
            // first load.
            detalleList = qr.getResultList();
        }
        catch (Exception ex) {
            Logger.getLogger(ExpDetComprasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
