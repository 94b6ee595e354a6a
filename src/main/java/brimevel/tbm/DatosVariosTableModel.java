package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.DynamicTableModel;

import brimevel.com.DBM;
import brimevel.stm.ent.DatosVarios;

/**
 * The Datos Varios catalogue: the extra data asked for clients, sales and purchases. The columns
 * are the annotated fields of DatosVarios (the screen sets its combo editors on "tipo", "grupo"
 * and "estado"); the "Parametro" column shows the key the printed documents use, built from the
 * description.
 */
public class DatosVariosTableModel extends DynamicTableModel {

    public DatosVariosTableModel() {
        super(DatosVarios.class, DBM.getDataBaseManager());
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        super.setValueAt(value, row, column);
        // The key is built from the description, so its cell changes along with it.
        if ("descripcion".equals(getColumnField(column))) {
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * Loads every entry grouped as the screens that ask for them (clients, sales, purchases), in
     * the order they are asked in.
     */
    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d FROM DatosVarios d ORDER BY d.grupo, d.orden", DatosVarios.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(DatosVariosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
