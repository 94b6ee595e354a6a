package brimevel.alm.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.DataBaseManager;
import nescer.table.mod.DynamicTableModel;

import brimevel.alm.ent.Almacenes;

/**
 * Read-only list of the warehouses, used as the master of the cash register assignment. The rows
 * are the Almacenes themselves, so the detail links to them on idalmacen.
 */
public class ReadAlmacenesTableModel extends DynamicTableModel {

    public ReadAlmacenesTableModel(DataBaseManager dbm) {
        setVarList(Almacenes.class, dbm, false);
        columnNames = new String[]{"Descripción", "Tipo", "Estado"};
        columnTitles = columnNames;
        setIdKey("idalmacen");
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
        Almacenes almacen = (Almacenes) dataList.get(row).getObject();
        switch (column) {
            case 0:
                return almacen.getDescripcion();
            // The enums are shown as text, matching the String column class.
            case 1:
                return almacen.getTipo() != null ? almacen.getTipo().toString() : null;
            case 2:
                return almacen.getEstado() != null ? almacen.getEstado().toString() : null;
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM Almacenes a ORDER BY a.descripcion", Almacenes.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(ReadAlmacenesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "ReadAlmacenes";
    }
}
