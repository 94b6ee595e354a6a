/*
 * Swing table model listing each seller's assigned clients, restricted to clients whose estado is
 * HABILITADO. cargarDatos runs one query through a new EntityManager, closes it and keeps the
 * result list. getValueAt then reads seller and client fields from that list by column index.
 * cargarDatos has to run before the table asks for rows, since asignacionList starts null.
 */
package brimevel.rpt;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;

import brimevel.com.DBM;
import brimevel.ent.AsignacionClientes;

/**
 * Read-only table of the clients assigned to each seller, ordered by seller and client name. One
 * row per assignment of an enabled client.
 */
public class ClientesVendedorTM extends AbstractTableModel {

    /**
     * The array positions 0 to 7 match the cases in getValueAt. Adding a column means enlarging
     * the array, naming the new entry and adding a case.
     */
    protected String[] columnNames = new String[8];
    List<AsignacionClientes> asignacionList;

    public ClientesVendedorTM() {
        columnNames[0] = "Vendedor";
        columnNames[1] = "Codigo";
        columnNames[2] = "NIT";
        columnNames[3] = "Cliente";
        columnNames[4] = "Telefono";
        columnNames[5] = "Direccion";
        columnNames[6] = "Municipio";
        columnNames[7] = "Departamento";
    }

    @Override
    public String getColumnName(int column) {
        // A negative index gives an empty name, but an index of 8 or more still throws
        // ArrayIndexOutOfBoundsException.
        if (column >= 0) {
            return columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        // Every column is String, including Codigo and NIT, so sorting compares them as text.
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        AsignacionClientes asignacion = asignacionList.get(row);
        switch (column) {
            case 0:
                return asignacion.getVendedor().getNombre();
            case 1:
                return asignacion.getCliente().getCodigo();
            case 2:
                return asignacion.getCliente().getNit();
            case 3:
                return asignacion.getCliente().getNombre();
            case 4:
                return asignacion.getCliente().getTelefono();
            case 5:
                return asignacion.getCliente().getDireccion();
            case 6:
                // Municipio and Departamento come from the client's localidad and its idraiz, as
                // in ClientesTM.
                if (asignacion.getCliente().getLocalidad() != null) {
                    return asignacion.getCliente().getLocalidad().getDescripcion();
                }
                return null;
            case 7:
                // Departamento needs both a localidad and its idraiz. A localidad without an
                // idraiz shows a Municipio but leaves Departamento empty.
                if (asignacion.getCliente().getLocalidad() != null && asignacion.getCliente().getLocalidad().getIdraiz() != null) {
                    return asignacion.getCliente().getLocalidad().getIdraiz().getDescripcion();
                }
                return null;
            default:
                // Any column outside 0 to 7 yields null.
                return null;
        }
    }

    /**
     * Does nothing, and isCellEditable always returns false, so cells are never edited.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos succeeds.
        return asignacionList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Each call opens its own EntityManager and closes it in finally, even when the query fails.
     */
    public void cargarDatos() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Ordered by seller name, then by client name. Rows come from the assignments, so a
            // client with two sellers appears once under each seller.
            Query qr = em.createQuery("SELECT a FROM AsignacionClientes a WHERE a.idcliente.estado = :estado ORDER BY a.idvendedor.nombre, a.idcliente.nombre", AsignacionClientes.class);
            // The query compares estado with HABILITADO's integer value, not with the enum.
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            // On failure the error is only logged and the previous list stays.
            asignacionList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(ClientesVendedorTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
