package brimevel.rpt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Inventario;
import brimevel.bns.InventarioList;
import brimevel.com.DBM;

/**
 * Read-only table of the stock that has an expiry date, one row per product and warehouse,
 * nearest expiry first. The date is the earliest one the warehouse keeps for the product.
 */
public class FechasVencimientoTM extends AbstractTableModel {

    protected String[] columnNames;
    List<Inventario> inventarioList;

    private final String familia;

    public FechasVencimientoTM() {
        familia = Sistema.getInstance().getFamiliaDescrip();
        // A null familia is joined as "null" and stripped by the replace below.
        String cols = "Almacen,Codigo,Descripcion,Marca," + familia + ",Existencia,FechaVen";
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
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
            case "Existencia":
                return BigDecimal.class;
            case "FechaVen":
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Inventario inventario = inventarioList.get(row);
        String colname = getColumnName(column);
        switch (colname) {
            case "Almacen":
                return inventario.getAlmacen().getDescripcion();
            case "Codigo":
                return inventario.getProducto().getCodigo();
            case "Descripcion":
                return inventario.getProducto().getDescripcion();
            case "Marca":
                if (inventario.getProducto().getMarca() != null) {
                    return inventario.getProducto().getMarca().getDescripcion();
                }
                return null;
            case "Existencia":
                // The stored quantity is in base units. InventarioList brings it to the product's
                // unit, as InventarioTM shows it.
                return new InventarioList(inventario.getProducto(), inventario.getCantidad()).getBigCantidad();
            case "FechaVen":
                return inventario.getFechaVen();
            default:
                if (colname.equals(familia) && inventario.getProducto().getFamilia() != null) {
                    return inventario.getProducto().getFamilia().getDescripcion();
                }
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos succeeds.
        return inventarioList == null ? 0 : inventarioList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Stock with an expiry date and a positive quantity of enabled products. A null almacen covers
     * every enabled warehouse. On failure the error is logged and the previous list is kept.
     */
    public void cargarDatos(Almacenes almacen) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr;
            if (almacen != null) {
                qr = em.createQuery("SELECT i FROM Inventario i WHERE i.idalmacen = :almacen AND i.fechaven IS NOT NULL AND i.cantidad > 0 "
                        + "AND i.idproducto.estado = :estado ORDER BY i.fechaven, i.idproducto.descripcion", Inventario.class);
                qr.setParameter("almacen", almacen);
            } else {
                qr = em.createQuery("SELECT i FROM Inventario i WHERE i.idalmacen.estado = :estado AND i.fechaven IS NOT NULL AND i.cantidad > 0 "
                        + "AND i.idproducto.estado = :estado ORDER BY i.fechaven, i.idproducto.descripcion, i.idalmacen.descripcion", Inventario.class);
            }
            // The same enabled value filters products and warehouses.
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            inventarioList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(FechasVencimientoTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
