package brimevel.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.ListTableModel;

import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Productos;

/**
 * Read-only search list of enabled products showing Código and Descripción, for the search cell
 * editors that pick a product. By default only Articulos are listed (the base article of a
 * derived product); built with productos true it lists every kind of product, for fields that take
 * any Productos.
 */
public class ReadArticulosTableModel extends ListTableModel {

    private final boolean productos;

    public ReadArticulosTableModel() {
        this(false);
    }

    public ReadArticulosTableModel(boolean productos) {
        setVarList(productos ? Productos.class : Articulos.class, DBM.getDataBaseManager());
        columnNames = new String[2];
        columnNames[0] = "Código";
        columnNames[1] = "Descripción";
        columnTitles = columnNames;
        this.productos = productos;
        setReadOnly(true);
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
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        clearData();
        try {
            Query qr;
            if (productos) {
                qr = em.createQuery("SELECT p FROM Productos p WHERE p.estado = :estado ORDER BY p.descripcion", Productos.class);
            } else {
                qr = em.createQuery("SELECT a FROM Articulos a WHERE a.estado = :estado ORDER BY a.descripcion", Articulos.class);
            }
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; the table stays empty because it was cleared first.
            Logger.getLogger(ReadArticulosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return productos ? "ReadProductos" : "ReadArticulos";
    }
}
