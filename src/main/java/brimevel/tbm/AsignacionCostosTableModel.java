package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.DynamicTableModel;

import brimevel.com.DBM;
import brimevel.ent.AsignacionCostos;
import brimevel.ent.Costos;

/**
 * Costs assigned to each product, the detail of the "Asignacion de Costos" screen. Column 0 holds
 * the row filter id (the product's key), not an entity field; the product of a new row comes from
 * the master through the idproducto parameter field. The cost is picked in the "Descripción"
 * column; its type and value are shown from the Costos chosen.
 */
public class AsignacionCostosTableModel extends DynamicTableModel {

    public AsignacionCostosTableModel() {
        setVarList(AsignacionCostos.class, DBM.getDataBaseManager(), true);
        columnNames = new String[]{"filtro", "Descripción", "Tipo", "Valor"};
        columnTitles = columnNames;
        setIdKey("idasignacion");
    }

    @Override
    public Class getColumnClass(int column) {
        if (column == 3) {
            return Double.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !isReadOnly() && column == 1;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return dataList.get(row).getIdfiltro();
        }
        AsignacionCostos asignacion = (AsignacionCostos) dataList.get(row).getObject();
        Costos costo = asignacion.getCosto();
        if (costo == null) {
            return null;
        }
        switch (column) {
            case 1:
                return costo;
            case 2:
                return costo.getTipo() != null ? costo.getTipo().toString() : null;
            case 3:
                return costo.getValor();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            // The filter is row metadata, so the row is not marked as updated.
            dataList.get(row).setIdfiltro(value.toString());
        } else if (column == 1 && value instanceof Costos) {
            AsignacionCostos asignacion = (AsignacionCostos) dataList.get(row).getObject();
            asignacion.setCosto((Costos) value);
            setUpdate(row);
            // Type and value follow the cost, so the whole row is refreshed.
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * Loads the assignments of every product at once; the screen shows those of the selected
     * product through the filter column.
     */
    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM AsignacionCostos a ORDER BY a.idcosto.descripcion", AsignacionCostos.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(AsignacionCostosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "AsignacionCostos";
    }
}
