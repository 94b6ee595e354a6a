package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicTableModel;

import brimevel.com.DBM;
import brimevel.prd.ent.Productos;

/**
 * Read-only list of the enabled products of one class (Articulos, Derivados, ...), used as the
 * master of per-product details such as costs and stock settings. The rows are the products
 * themselves, so the detail links to them on idproducto.
 */
public class ReadProductosTableModel extends DynamicTableModel {

    private final Class dClass;

    public ReadProductosTableModel(Class dclass) {
        setVarList(dclass, DBM.getDataBaseManager(), false);
        columnNames = new String[]{"Código", "Descripción"};
        columnTitles = columnNames;
        this.dClass = dclass;
        setIdKey("idproducto");
        // Read-only: no blank row is added and nothing is ever saved from this list.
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
        Productos producto = (Productos) dataList.get(row).getObject();
        switch (column) {
            case 0:
                return producto.getCodigo();
            case 1:
                return producto.getDescripcion();
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // TYPE() keeps only products of exactly the class given to the constructor.
            Query qr = em.createQuery("SELECT p FROM Productos p WHERE TYPE(p) = :type AND p.estado = :estado ORDER BY p.descripcion", Productos.class);
            qr.setParameter("type", dClass);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            Logger.getLogger(ReadProductosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "Read" + dClass.getSimpleName();
    }
}
