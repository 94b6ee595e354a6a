/*
 * Lists the enabled expense types so that one can be picked. cargarDatos reloads the Gastos whose
 * estado is HABILITADO, sorted by description. getValueAt shows each one's description and tipo,
 * and getModelName returns the fixed name SearchGastos.
 */
package brimevel.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.ListTableModel;

import brimevel.com.DBM;
import brimevel.ent.Gastos;

/**
 * Read-only search over the enabled expense types, showing Descripción and Tipo. The chosen row
 * is the Gastos itself.
 */
public class SearchGastosTableModel extends ListTableModel {

    public SearchGastosTableModel() {
        setVarList(Gastos.class, DBM.getDataBaseManager());
        columnNames = new String[2];
        columnNames[0] = "Descripción";
        columnNames[1] = "Tipo";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Gastos gasto = (Gastos) dataList.get(row);
        switch (column) {
            case 0:
                return gasto.getDescripcion();
            case 1:
                // A gasto without a tipo gets an empty cell, and otherwise the type's toString
                // text is shown.
                return gasto.getTipo() != null ? gasto.getTipo().toString() : null;
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        // The list is emptied before querying, so an exception leaves the search empty instead of
        // holding the previous rows.
        clearData();
        try {
            Query qr = em.createQuery("SELECT g FROM Gastos g WHERE g.estado = :estado ORDER BY g.descripcion", Gastos.class);
            // Only rows with the HABILITADO value pass, and any other estado is left out of the
            // results.
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchGastosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "SearchGastos";
    }
}
