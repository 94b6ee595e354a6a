/*
 * Lists the lines of one sale so that a return can pick the item being returned. setVenta stores
 * the sale. cargarDatos then queries that sale's DetalleOperacion rows in line order into
 * dataList. getValueAt maps each row to code, description, quantity and price. The sale has to be
 * set before cargarDatos runs, or the list stays empty.
 */
package brimevel.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.ent.DetalleOperacion;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;

/**
 * Read-only search over the lines of one sale (set with setVenta), for picking the product of a
 * return. The chosen row is the sale's DetalleOperacion.
 */
public class SearchDetalleVentaTableModel extends ListTableModel {

    private Ventas venta;

    public SearchDetalleVentaTableModel() {
        setVarList(DetalleOperacion.class, DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Código";
        columnNames[1] = "Descripción";
        columnNames[2] = "Cantidad";
        columnNames[3] = "Precio";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        // Cantidad and Precio report Double so the table treats them as numbers, while Código and
        // Descripción stay text.
        if (column == 2 || column == 3) {
            return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleOperacion detalle = (DetalleOperacion) dataList.get(row);
        switch (column) {
            // A line sold as a derived product shows the derived product.
            case 0:
                // The derived product takes priority when the line has one, and the plain product
                // is used otherwise, for both the code here and the description below.
                return detalle.getDerivado() != null ? detalle.getDerivado().getCodigo() : detalle.getProducto().getCodigo();
            case 1:
                return detalle.getDerivado() != null ? detalle.getDerivado().getDescripcion() : detalle.getProducto().getDescripcion();
            case 2:
                // Cantidad is read from the line's salida value.
                return detalle.getSalida();
            case 3:
                return detalle.getPrecio();
        }
        return null;
    }

    /**
     * Takes effect on the next cargarDatos call; null leaves the list empty.
     */
    public void setVenta(Ventas venta) {
        this.venta = venta;
    }

    @Override
    public void cargarDatos() {
        // The list is cleared before the null check, so a reload after setVenta(null) drops the
        // rows of the previous sale instead of keeping them on screen.
        clearData();
        if (venta == null) {
            return;
        }
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // Lines come back sorted by the orden part of their key, so they appear in the same
            // order as on the sale.
            Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :venta ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
            qr.setParameter("venta", venta);
            dataList = qr.getResultList();
            // The query result replaces dataList outright, and the change event lets the attached
            // table redraw with the new lines.
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchDetalleVentaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "SearchDetalleVenta";
    }
}
