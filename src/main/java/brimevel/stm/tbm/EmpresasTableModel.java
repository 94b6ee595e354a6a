/*
 * Backs a table of Empresas entities loaded through the DataBaseManager's entity manager factory,
 * ordered by name. Most columns are delegated to DynamicTableModel. The "afiliacioniva" column is
 * written onto the entity here, and "fel" is a read-only computed column. Evento("CARGAR") raises
 * an "UPDATE_CERTS" action and then reloads every row.
 */
package brimevel.stm.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.DataBaseManager;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.stm.ent.Empresas;

public class EmpresasTableModel extends DynamicTableModel {

    public EmpresasTableModel(DataBaseManager dbm) {
        super(Empresas.class, dbm);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // The row's StructTable wraps the entity, so edits go straight onto the Empresas object;
        // setUpdate marks the row as changed before listeners are told to repaint it.
        Empresas empresa = (Empresas) ((StructTable) dataList.get(row)).getObject();
        String colfield = getColumnField(column);

        if ("afiliacioniva".equals(colfield)) {

            // Any non-null value is stored as its toString text, so a number 5 becomes "5"; null
            // clears the field.
            if (value != null) {
                empresa.setAfiliacionIVA(value.toString());
            } else {
                empresa.setAfiliacionIVA(null);
            }

            setUpdate(row);
            fireTableRowsUpdated(row, row);

        } else {
            super.setValueAt(value, row, column);
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        String colfield = getColumnField(column);

        if ("fel".equals(colfield)) {
            // FEL is shown as active when the company has an API key or a token
            Empresas empresa = (Empresas) ((StructTable) dataList.get(row)).getObject();
            if ((empresa.getApiKey() != null && !empresa.getApiKey().isEmpty())
                || (empresa.getToken() != null && !empresa.getToken().isEmpty())) {
                return "~ACTIVO~";
            }
            // With neither credential set, or both empty, the cell is left blank.
            return null;
        } else {
            return super.getValueAt(row, column);
        }
    }

    /**
     * Keys other than "CARGAR" are ignored.
     */
    public void Evento(String key) {
        if (key.equals("CARGAR")) {
            getDataBaseManager().actionEvent("UPDATE_CERTS");
            cargarDatos();
        }
    }

    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT e FROM Empresas e ORDER BY e.nombre", Empresas.class);
            List<Object> resultlist = qr.getResultList();
            // If the query throws, the exception is logged and super.cargarDatos is not called.
            super.cargarDatos(resultlist);

        } catch (Exception ex) {
            Logger.getLogger(EmpresasTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Closing in finally releases the entity manager on both success and failure.
            em.close();
        }

    }


}
