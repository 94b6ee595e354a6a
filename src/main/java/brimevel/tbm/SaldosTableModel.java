/*
 * Shows, for the product given to setProducto, one read-only row per enabled warehouse with its
 * total entries, total exits and remaining stock. cargarDatos aggregates the DetalleOperacion rows
 * per warehouse into KardexProductos objects, wrapped as rows through addRow. When derived
 * products are enabled, an extra column shows the stock converted into base units. Editing and
 * saving are disabled throughout.
 */
package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import brimevel.alm.ent.Almacenes;
import brimevel.bns.KardexProductos;
import brimevel.com.DBM;
import brimevel.prd.ent.Productos;

public class SaldosTableModel extends DynamicTableModel {

    private Productos producto;

    public SaldosTableModel() {

        super();
        // Rows are KardexProductos built in memory, wrapped in StructTable. getValueAt and the row
        // getters unwrap them.
        this.setVarList(KardexProductos.class, DBM.getDataBaseManager(), false);
        // Derived products add the fifth "Existencia Base" column, which getValueAt fills from the
        // converted quantity.
        if (Sistema.getInstance().isDerivados()) {

            columnNames = new String[5];
            columnNames[1] = "Entradas (unidades)";
            columnNames[2] = "Salidas (unidades)";
            columnNames[3] = "Existencia Unidades";
            columnNames[4] = "Existencia Base";

        } else {

            columnNames = new String[4];
            columnNames[1] = "Entradas";
            columnNames[2] = "Salidas";
            columnNames[3] = "Existencia";

        }

        columnNames[0] = "Almacen";

        columnTitles = columnNames;
        producto = null;
        this.setReadOnly(true);

    }

    @Override
    public boolean isCellEditable(int row, int column) {

        return false;

    }

    @Override
    public Class getColumnClass(int column) {
        // Every column except the warehouse name is numeric. Column 4 exists only when derived
        // products are enabled.
        switch (column) {
            case 1:
            case 2:
            case 3:
            case 4:
                return BigDecimal.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {

        KardexProductos kardex;

        kardex = (KardexProductos) ((StructTable) dataList.get(row)).getObject();

        switch (column) {

            case 0:
                return kardex.getDescripcion();

            case 1:
                return kardex.getEntrada();

            case 2:
                return kardex.getSalida();

            case 3:
                return kardex.getSaldo();

            case 4:
                return kardex.getCantidad();

        }

        return null;

    }

    @Override
    public void setValueAt(Object value, int row, int column) {

    }

    @Override
    public void Save() {
    }

    @Override
    public boolean DataValidate() {
        return true;
    }

    @Override
    public void cargarDatos() {

        EntityManager em = null;

        try {

            // With no product set, nothing is cleared or loaded and the previous rows stay.
            if (producto != null) {

                this.clearData();
                em = this.getDataBaseManager().getEntityManagerFactory().createEntityManager();

                // Groups every operation detail of the product by the warehouse of its operation,
                // summing entries and exits, and skips warehouses that are not enabled.
                Query qr = em.createQuery("SELECT d.idoperacion.idalmacen, SUM(d.entrada), SUM(d.salida) FROM DetalleOperacion d WHERE d.idoperacion.idalmacen.estado = :estado AND d.idproducto = :articulo GROUP BY d.idoperacion.idalmacen");
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                qr.setParameter("articulo", producto);
                List<Object[]> objectlist = qr.getResultList();

                // Both totals are truncated to the unit's decimals. For example, with 2 decimals
                // an entry of 10.456 becomes 10.45 and an exit of 3.2 becomes 3.20.
                int decimales = producto.getUnidad().getDecimales();

                for (Object[] object : objectlist) {

                    KardexProductos kardex = new KardexProductos();

                    kardex.setProducto(producto);
                    kardex.setAlmacen((Almacenes) object[0]);
                    kardex.setDescripcion(object[0].toString());

                    BigDecimal cantidad = new BigDecimal(object[1].toString());
                    cantidad = cantidad.setScale(decimales, RoundingMode.FLOOR);
                    kardex.setEntrada(cantidad.doubleValue());

                    cantidad = new BigDecimal(object[2].toString());
                    cantidad = cantidad.setScale(decimales, RoundingMode.FLOOR);
                    kardex.setSalida(cantidad.doubleValue());

                    // The balance is entries minus exits: 10.45 - 3.20 = 7.25.
                    kardex.setSaldo(kardex.getEntrada().doubleValue() - kardex.getSalida().doubleValue());

                    cantidad = kardex.getEntrada().subtract(kardex.getSalida());
                    // Converts the balance into base units by dividing by the unit's unit count
                    // and rounding down. For example, 7.25 / 12 gives 0.60 with 2 decimals.
                    cantidad = cantidad.divide(new BigDecimal(producto.getUnidad().getUnidades().toString()), decimales, RoundingMode.DOWN);
                    kardex.setCantidad(cantidad.doubleValue());

                    this.addRow(kardex, DataState.NONE);

                }

            }

        } catch (Exception ex) {

            Logger.getLogger(SaldosTableModel.class.getName()).log(Level.SEVERE, null, ex);

        } finally {

            if (em != null) {
                em.close();
            }

        }

    }

    public void setProducto(Productos producto) {
        this.producto = producto;
    }

    /**
     * Every row carries the product that was set when cargarDatos ran.
     */
    public Productos getProducto(int row) {

        return ((KardexProductos) ((StructTable) dataList.get(row)).getObject()).getProducto();

    }

    public Almacenes getAlmacen(int row) {

        return ((KardexProductos) ((StructTable) dataList.get(row)).getObject()).getAlmacen();

    }

}
