package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicTableModel;

import brimevel.com.DBM;
import brimevel.stm.ent.Vendedores;

/**
 * Read-only list of the enabled sellers, used as the master of the client assignment. The rows
 * are the Vendedores themselves, so the detail links to them on idvendedor.
 */
public class ReadVendedoresTableModel extends DynamicTableModel {

    public ReadVendedoresTableModel() {
        setVarList(Vendedores.class, DBM.getDataBaseManager(), false);
        columnNames = new String[]{"Código", "Nombre"};
        columnTitles = columnNames;
        setIdKey("idvendedor");
        // Read-only: no blank row is added and nothing is ever saved from this list.
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        if (column == 0) {
            return Integer.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Vendedores vendedor = (Vendedores) dataList.get(row).getObject();
        switch (column) {
            case 0:
                return vendedor.getCodigo();
            case 1:
                return vendedor.getNombre();
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT v FROM Vendedores v WHERE v.estado = :estado ORDER BY v.nombre", Vendedores.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            Logger.getLogger(ReadVendedoresTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "ReadVendedores";
    }
}
