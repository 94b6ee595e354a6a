package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicTableModel;

import brimevel.com.DBM;
import brimevel.stm.ent.Usuarios;

/**
 * Read-only list of the enabled users, used as the master of the document assignment per user.
 * The rows are the Usuarios themselves, so the detail links to them on idusuario.
 */
public class ReadUsuariosTableModel extends DynamicTableModel {

    public ReadUsuariosTableModel() {
        setVarList(Usuarios.class, DBM.getDataBaseManager(), false);
        columnNames = new String[]{"Usuario", "Nombre", "Grupo"};
        columnTitles = columnNames;
        setIdKey("idusuario");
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
        Usuarios usuario = (Usuarios) dataList.get(row).getObject();
        switch (column) {
            case 0:
                return usuario.getUsuario();
            case 1:
                return usuario.getNombre();
            case 2:
                return usuario.getGrupo() != null ? usuario.getGrupo().getDescripcion() : null;
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // Disabled users cannot log in, so they are left out.
            Query qr = em.createQuery("SELECT u FROM Usuarios u WHERE u.estado = :estado ORDER BY u.usuario", Usuarios.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            Logger.getLogger(ReadUsuariosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "ReadUsuarios";
    }
}
