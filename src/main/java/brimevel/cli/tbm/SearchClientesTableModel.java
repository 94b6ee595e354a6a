package brimevel.cli.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.DataBaseManager;
import nescer.table.mod.ListTableModel;

import brimevel.cli.ent.Clientes;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.stm.ent.Vendedores;

/**
 * Read-only search over Clientes showing NIT and Nombre. The chosen row is the Clientes itself.
 */
public class SearchClientesTableModel extends ListTableModel {

    private TipoEstadoC estado;

    public SearchClientesTableModel(DataBaseManager dbm) {
        setVarList(Clientes.class, dbm);
        columnNames = new String[2];
        columnNames[0] = "NIT";
        columnNames[1] = "Nombre";
        columnTitles = columnNames;
        // null means only enabled clients are loaded.
        estado = null;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Clientes cliente = (Clientes) dataList.get(row);
        switch (column) {
            case 0:
                return cliente.getNit();
            case 1:
                return cliente.getNombre();
        }
        return null;
    }

    /**
     * HABILITADO is always included. A set estado adds that state as well, so enabled clients
     * appear alongside those in the chosen state (BLOQUEADO for the accounts, for example).
     * Results are ordered by nombre.
     */
    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        clearData();
        try {
            Query qr;
            if (estado != null) {
                qr = em.createQuery("SELECT c FROM Clientes c WHERE c.estado = :estado OR c.estado = :estado2 ORDER BY c.nombre", Clientes.class);
                qr.setParameter("estado2", estado.getValue());
            } else {
                qr = em.createQuery("SELECT c FROM Clientes c WHERE c.estado = :estado ORDER BY c.nombre", Clientes.class);
            }
            qr.setParameter("estado", TipoEstadoC.HABILITADO.getValue());
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; the table stays empty because it was cleared first.
            Logger.getLogger(SearchClientesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Loads only the enabled clients assigned to the seller (AsignacionClientes). A null seller
     * matches no assignment, so the list stays empty.
     */
    public void cargarDatos(Vendedores vendedor) {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        clearData();
        try {
            Query qr = em.createQuery("SELECT a.idcliente FROM AsignacionClientes a WHERE a.idvendedor = :vendedor AND a.idcliente.estado = :estado ORDER BY a.idcliente.nombre", Clientes.class);
            qr.setParameter("vendedor", vendedor);
            qr.setParameter("estado", TipoEstadoC.HABILITADO.getValue());
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchClientesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Takes effect on the next cargarDatos call.
     */
    public void setEstado(TipoEstadoC estado) {
        this.estado = estado;
    }
}
