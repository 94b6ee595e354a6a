/*
 * Lists providers by NIT and name, sorted by name, in a read-only search table. cargarDatos always
 * includes enabled providers and, when setEstado has supplied a state, also the providers in that
 * state.
 */
package brimevel.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.ListTableModel;

import brimevel.com.DBM;
import brimevel.ent.Proveedores;

public class SearchProveedoresTableModel extends ListTableModel {

    /**
     * Extra state to include alongside HABILITADO; null, the initial value, restricts the list to
     * enabled providers.
     */
    TipoEstado estado;

    public SearchProveedoresTableModel() {

        this.setVarList(Proveedores.class, DBM.getDataBaseManager());

        this.columnNames = new String[2];
        this.columnNames[0] = "NIT";
        this.columnNames[1] = "Nombre";
        this.columnTitles = columnNames;

        this.estado = null;
        this.setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return String.class;
            case 1:
                return String.class;
            default:
                return null;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {

        Proveedores proveedor = (Proveedores) dataList.get(row);

        switch (column) {
            case 0:
                return proveedor.getNit();
            case 1:
                return proveedor.getNombre();
            default:
                return null;
        }
    }

    @Override
    public void cargarDatos() {

        EntityManager em = this.getDataBaseManager().getEntityManagerFactory().createEntityManager();
        // clearData runs before the try, so on a failed query the exception is only logged and no
        // change event is fired.
        clearData();
        try {
            Query qr;
            // With a state set, both parameters are bound; for example setEstado with HABILITADO
            // makes the two conditions identical.
            if (estado != null) {
                qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.estado = :estado OR p.estado = :estado2 ORDER BY p.nombre", Proveedores.class);
                qr.setParameter("estado2", estado.getValue());
            } else {
                qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.estado = :estado ORDER BY p.nombre", Proveedores.class);
            }

            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

            this.dataList = qr.getResultList();
            this.fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchProveedoresTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "ProveedoresSearch";
    }

    /**
     * Takes effect on the next cargarDatos; passing null goes back to enabled providers only.
     */
    public void setEstado(TipoEstado estado) {
        this.estado = estado;
    }

}
