package brimevel.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.ListTableModel;

import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.Productos;

/**
 * Read-only search of enabled products without stock, for the editors that pick a product as
 * such: the chosen row is the Productos itself. The class passed in picks the products listed:
 * Combos lists the products a combo can be made of (every one but combos and inputs), Derivados
 * the finished products (articles and derived products), and any other product class its own
 * products (Servicios for the service orders).
 */
public class ListProductosTableModel extends ListTableModel {

    private final Class dClass;

    public ListProductosTableModel(Class dclass) {
        setVarList(Productos.class, DBM.getDataBaseManager());
        // The editors search on column 1, the description.
        columnNames = new String[]{"Código", "Descripción", "Marca", "UMedida"};
        columnTitles = columnNames;
        this.dClass = dclass;
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Productos producto = (Productos) dataList.get(row);
        switch (column) {
            case 0:
                return producto.getCodigo();
            case 1:
                return producto.getDescripcion();
            case 2:
                return producto.getMarca() != null ? producto.getMarca().getDescripcion() : null;
            case 3:
                return producto.getUnidad() != null ? producto.getUnidad().getDescripcion() : null;
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        clearData();
        try {
            Query qr;
            if (dClass.equals(Combos.class)) {
                qr = em.createQuery("SELECT p FROM Productos p WHERE TYPE(p) <> :type1 AND TYPE(p) <> :type2 "
                        + "AND p.estado = :estado ORDER BY p.descripcion", Productos.class);
                qr.setParameter("type1", Combos.class);
                qr.setParameter("type2", Insumos.class);
            } else if (dClass.equals(Derivados.class)) {
                qr = em.createQuery("SELECT p FROM Productos p WHERE (TYPE(p) = :type1 OR TYPE(p) = :type2) "
                        + "AND p.estado = :estado ORDER BY p.descripcion", Productos.class);
                qr.setParameter("type1", Articulos.class);
                qr.setParameter("type2", Derivados.class);
            } else {
                qr = em.createQuery("SELECT p FROM Productos p WHERE TYPE(p) = :type "
                        + "AND p.estado = :estado ORDER BY p.descripcion", Productos.class);
                qr.setParameter("type", dClass);
            }
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; the table stays empty because it was cleared first.
            Logger.getLogger(ListProductosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "ListProductos";
    }
}
