/*
 * Fills a read-only table of municipalities. cargarDatos clears the list, replaces dataList with
 * the query result sorted by descripcion and fires a data-change event. getValueAt then reads the
 * code, the name and the parent department from each Localidades row. A failed query is only
 * logged.
 */
package brimevel.cli.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.DataBaseManager;
import nescer.table.mod.ListTableModel;

import brimevel.cli.ent.Localidades;

/**
 * Read-only search over the municipalities (the Localidades that belong to a department), showing
 * code, municipality and department. The chosen row is the Localidades itself.
 */
public class SearchLocalidadesTableModel extends ListTableModel {

    public SearchLocalidadesTableModel(DataBaseManager dbm) {
        setVarList(Localidades.class, dbm);
        columnNames = new String[3];
        columnNames[0] = "Código";
        columnNames[1] = "Municipio";
        columnNames[2] = "Departamento";
        // Titles share the names array, so a change to one array shows in the other.
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Localidades localidad = (Localidades) dataList.get(row);
        switch (column) {
            case 0:
                return localidad.getCodigo();
            case 1:
                return localidad.getDescripcion();
            case 2:
                // Every row cargarDatos loads has an idraiz, because the query leaves out nulls,
                // so this read always finds a parent.
                return localidad.getIdraiz().getDescripcion();
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        // Cleared before the try, so if the query throws, the table is left empty instead of
        // showing the previous rows.
        clearData();
        try {
            // Departments have no idraiz and are left out.
            Query qr = em.createQuery("SELECT l FROM Localidades l WHERE l.idraiz IS NOT NULL ORDER BY l.descripcion", Localidades.class);
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchLocalidadesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
