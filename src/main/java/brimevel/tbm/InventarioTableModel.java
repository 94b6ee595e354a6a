package brimevel.tbm;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.Sistema;
import brimevel.alm.ent.Inventario;
import brimevel.bns.InventarioList;
import brimevel.com.DBM;

/**
 * The stock rows of the enabled products in every warehouse, where the shelf location (Ubicación)
 * is entered; when the system tracks expiry dates the last column is the earliest expiry date
 * (Fecha Vencimiento) instead. Rows can only be edited: the stock rows are made by the
 * operations. Saving writes only the edited column, so the quantities and costs the operations
 * keep changing are never overwritten with the ones read here.
 */
public class InventarioTableModel extends DynamicTableModel {

    private final boolean fechaven;

    public InventarioTableModel() {
        setVarList(Inventario.class, DBM.getDataBaseManager(), false);
        setEditOnly(true);
        fechaven = Sistema.getInstance().isFechaVen();
        // The screen sets its date chooser on "Fecha Vencimiento" by name.
        if (fechaven) {
            columnNames = new String[]{"Almacen", "Código", "Producto", "Existencia", "Fecha Vencimiento"};
        } else {
            columnNames = new String[]{"Almacen", "Código", "Producto", "Existencia", "Ubicación"};
        }
        columnTitles = columnNames;
        setIdKey("idinventario");
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 3:
                return Double.class;
            case 4:
                return fechaven ? Date.class : String.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !isReadOnly() && column == 4;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Inventario inventario = (Inventario) dataList.get(row).getObject();
        switch (column) {
            case 0:
                return inventario.getAlmacen().getDescripcion();
            case 1:
                return inventario.getProducto().getCodigo();
            case 2:
                return inventario.getProducto().getDescripcion();
            case 3:
                // In the product's unit, as the product searches show it.
                if (inventario.getCantidad() == null) {
                    return null;
                }
                return new InventarioList(inventario.getProducto(), inventario.getCantidad()).getBigCantidad().doubleValue();
            case 4:
                if (fechaven) {
                    return inventario.getFechaVen();
                }
                return inventario.getUbicacion();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column != 4) {
            return;
        }
        Inventario inventario = (Inventario) dataList.get(row).getObject();
        if (fechaven) {
            inventario.setFechaVen((Date) value);
        } else if (value == null || value.toString().trim().isEmpty()) {
            inventario.setUbicacion(null);
        } else {
            inventario.setUbicacion(value.toString().trim());
        }
        setUpdate(row);
        fireTableCellUpdated(row, column);
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT i FROM Inventario i WHERE i.idproducto.estado = :estado "
                    + "ORDER BY i.idalmacen.descripcion, i.idproducto.descripcion", Inventario.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(InventarioTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Writes the location (or the expiry date) of each edited row with an update of that column
     * alone, all in one transaction.
     */
    @Override
    public void Save() {
        if (isReadOnly()) {
            return;
        }
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            em.getTransaction().begin();
            Query qr;
            if (fechaven) {
                qr = em.createQuery("UPDATE Inventario i SET i.fechaven = :valor "
                        + "WHERE i.idinventario.idalmacen = :almacen AND i.idinventario.idproducto = :producto");
            } else {
                qr = em.createQuery("UPDATE Inventario i SET i.ubicacion = :valor "
                        + "WHERE i.idinventario.idalmacen = :almacen AND i.idinventario.idproducto = :producto");
            }
            for (StructTable data : dataList) {
                if (data.getState() == DataState.UPDATE) {
                    Inventario inventario = (Inventario) data.getObject();
                    qr.setParameter("valor", fechaven ? inventario.getFechaVen() : inventario.getUbicacion());
                    qr.setParameter("almacen", inventario.getIdinventario().getIdalmacen());
                    qr.setParameter("producto", inventario.getIdinventario().getIdproducto());
                    qr.executeUpdate();
                }
            }
            em.getTransaction().commit();
        } finally {
            // A failed update rolls the whole save back; saveData reports the error.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "Inventario";
    }
}
