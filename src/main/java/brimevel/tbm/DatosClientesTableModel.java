package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.DynamicTableModel;

import brimevel.cli.ent.DatosClientes;
import brimevel.com.DBM;
import brimevel.stm.ent.DatosVarios;

/**
 * The extra data of each client ("Otros Datos" of the Clientes screen): a DatosVarios entry and
 * its value. Column 0 holds the row filter id (the client's key), not an entity field; the client
 * of a new row comes from the master through the idcliente parameter field. The printed documents
 * read these rows back by client, keyed by the entry's getKey.
 */
public class DatosClientesTableModel extends DynamicTableModel {

    public DatosClientesTableModel() {
        setVarList(DatosClientes.class, DBM.getDataBaseManager(), true);
        // The screen sets its combo editor on "Dato" by name.
        columnNames = new String[]{"filtro", "Dato", "Valor"};
        columnTitles = columnNames;
        setIdKey("iddatocliente");
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !isReadOnly() && column > 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return dataList.get(row).getIdfiltro();
        }
        DatosClientes dato = (DatosClientes) dataList.get(row).getObject();
        switch (column) {
            case 1:
                return dato.getDato();
            case 2:
                return dato.getValor();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        DatosClientes dato = (DatosClientes) dataList.get(row).getObject();
        switch (column) {
            // The filter is row metadata, so the row is not marked as updated.
            case 0:
                dataList.get(row).setIdfiltro(value.toString());
                return;
            case 1:
                dato.setDato((DatosVarios) value);
                break;
            case 2:
                // A blank value is stored as null.
                if (value == null || value.toString().trim().isEmpty()) {
                    dato.setValor(null);
                } else {
                    dato.setValor(value.toString().trim());
                }
                break;
            default:
                return;
        }
        setUpdate(row);
        fireTableCellUpdated(row, column);
    }

    /**
     * Loads the data of every client at once, in the order of the entries; the screen shows
     * those of the selected client through the filter column.
     */
    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d FROM DatosClientes d ORDER BY d.iddato.orden", DatosClientes.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(DatosClientesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "DatosClientes";
    }
}
