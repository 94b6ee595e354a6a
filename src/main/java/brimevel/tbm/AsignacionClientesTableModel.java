package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.DynamicTableModel;

import brimevel.cli.ent.Clientes;
import brimevel.com.DBM;
import brimevel.ent.AsignacionClientes;

/**
 * Clients assigned to each seller, the detail of the "Asignación de Clientes" screen. Column 0
 * holds the row filter id (the seller's key), not an entity field; the seller of a new row comes
 * from the master through the idvendedor parameter field. The client is picked in the "Nombre"
 * column with a search editor, which hands back the Clientes chosen.
 */
public class AsignacionClientesTableModel extends DynamicTableModel {

    public AsignacionClientesTableModel() {
        setVarList(AsignacionClientes.class, DBM.getDataBaseManager(), true);
        columnNames = new String[]{"filtro", "NIT", "Nombre"};
        columnTitles = columnNames;
        setIdKey("idasignacion");
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the name is picked; the NIT follows the client chosen.
        return !isReadOnly() && column == 2;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return dataList.get(row).getIdfiltro();
        }
        AsignacionClientes asignacion = (AsignacionClientes) dataList.get(row).getObject();
        if (asignacion.getCliente() == null) {
            return null;
        }
        switch (column) {
            case 1:
                return asignacion.getCliente().getNit();
            case 2:
                return asignacion.getCliente().getNombre();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            // The filter is row metadata, so the row is not marked as updated.
            dataList.get(row).setIdfiltro(value.toString());
        } else if (column == 2 && value instanceof Clientes) {
            // Typed text that matched no client of the search list comes as a String and is
            // ignored.
            AsignacionClientes asignacion = (AsignacionClientes) dataList.get(row).getObject();
            asignacion.setCliente((Clientes) value);
            setUpdate(row);
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * Loads the assignments of every seller at once; the screen shows those of the selected
     * seller through the filter column.
     */
    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM AsignacionClientes a ORDER BY a.idcliente.nombre", AsignacionClientes.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(AsignacionClientesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "AsignacionClientes";
    }
}
