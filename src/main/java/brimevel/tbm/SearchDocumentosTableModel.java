/*
 * Lists the enabled document definitions so that one can be picked. cargarDatos reloads the
 * Documentos whose estado is HABILITADO, sorted by description, and getValueAt shows each one's
 * description and its tipo as text.
 */
package brimevel.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.ListTableModel;

import brimevel.com.DBM;
import brimevel.stm.ent.Documentos;

/**
 * Read-only search over the enabled documents, showing Descripción and Tipo. The chosen row is
 * the Documentos itself.
 */
public class SearchDocumentosTableModel extends ListTableModel {

    public SearchDocumentosTableModel() {
        setVarList(Documentos.class, DBM.getDataBaseManager());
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
        Documentos documento = (Documentos) dataList.get(row);
        switch (column) {
            case 0:
                return documento.getDescripcion();
            case 1:
                // Tipo is shown through its toString, and the cell stays blank when the document
                // has no type.
                return documento.getTipo() != null ? documento.getTipo().toString() : null;
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        // The list is emptied first, so when the query throws, the search shows nothing instead of
        // the last results.
        clearData();
        try {
            Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            // Only rows with the HABILITADO value pass, and any other estado is left out of the
            // search.
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            // The query result replaces dataList outright, and the change event lets the attached
            // table redraw with the new rows.
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchDocumentosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
