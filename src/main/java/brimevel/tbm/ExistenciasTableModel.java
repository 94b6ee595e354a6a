package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Inventario;
import brimevel.com.DBM;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Productos;

/**
 * Read-only stock of one product in every warehouse, shown beside the quick product search. The
 * quantities are in the product's unit; a derived product shows the stock of its article, which
 * is what it is sold from. The warehouse given to the constructor is the one the search works
 * for, whose stock getExistencia reports.
 */
public class ExistenciasTableModel extends ListTableModel {

    private final Almacenes almacen;
    private Productos producto;

    public ExistenciasTableModel(Almacenes almacen) {
        setVarList(Inventario.class, DBM.getDataBaseManager());
        // The stock renderer marks the rows by the column whose name starts with "Existencia".
        columnNames = new String[]{"Almacen", "Existencia"};
        columnTitles = columnNames;
        this.almacen = almacen;
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Every column is Object, so the table paints all of them, the quantities too, with the
     * renderer it sets for Object.
     */
    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Inventario inventario = (Inventario) dataList.get(row);
        switch (column) {
            case 0:
                return inventario.getAlmacen().getDescripcion();
            case 1:
                return getCantidad(inventario);
        }
        return null;
    }

    public void setProducto(Productos producto) {
        this.producto = producto;
    }

    public Almacenes getAlmacen() {
        return almacen;
    }

    /**
     * The stock in the warehouse of the search, or in all of them together when it has none.
     */
    public double getExistencia() {
        BigDecimal existencia = BigDecimal.ZERO;
        for (Object object : dataList) {
            Inventario inventario = (Inventario) object;
            if (almacen == null || almacen.equals(inventario.getAlmacen())) {
                existencia = existencia.add(getCantidad(inventario));
            }
        }
        return existencia.doubleValue();
    }

    /**
     * Loads the stock rows of the product set with setProducto, by warehouse.
     */
    @Override
    public void cargarDatos() {
        clearData();
        if (producto == null) {
            return;
        }
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Productos sproducto = producto;
            if (producto instanceof Derivados) {
                sproducto = ((Derivados) producto).getArticulo();
            }
            Query qr = em.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto ORDER BY i.idalmacen.descripcion", Inventario.class);
            qr.setParameter("producto", sproducto);
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; the table stays empty because it was cleared first.
            Logger.getLogger(ExistenciasTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * The base-unit quantity divided by the units of the product's unit and cut to its decimals:
     * 25 with 12 units and 2 decimals gives 2.08.
     */
    private BigDecimal getCantidad(Inventario inventario) {
        BigDecimal cantidad = BigDecimal.ZERO;
        if (inventario.getCantidad() != null) {
            cantidad = new BigDecimal(inventario.getCantidad().toString());
        }
        if (producto.getUnidad() != null && producto.getUnidad().getUnidades() > 0) {
            BigDecimal unidades = new BigDecimal(producto.getUnidad().getUnidades().toString());
            cantidad = cantidad.divide(unidades, producto.getUnidad().getDecimales(), RoundingMode.DOWN);
        }
        return cantidad;
    }

    @Override
    public String getModelName() {
        return "Existencias";
    }
}
