/*
 * Builds a read-only Swing table model that lists enabled customers, one row per Clientes entity,
 * in ten fixed columns. cargarDatos must run before the model is given to a JTable, because the
 * row count and cell values read clientesList, which is only assigned there. Each load keeps the
 * customers whose estado matches the HABILITADO value, sorted by name. Cells are read straight
 * from the loaded entities, going through the locality and its idraiz for the two place columns.
 */
package brimevel.rpt;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;

import brimevel.cli.ent.Clientes;
import brimevel.com.DBM;

public class ClientesTM extends AbstractTableModel {
    
    /**
     * Header texts indexed by column number; the array length fixes the column count at ten.
     */
    protected String[] columnNames = new String[10];
    /**
     * Rows in query order; stays null until the first cargarDatos call.
     */
    List<Clientes> clientesList;
    
    public ClientesTM(){
        columnNames[0] = "Codigo";
        columnNames[1] = "NIT";
        columnNames[2] = "Nombre";
        columnNames[3] = "Contacto";
        columnNames[4] = "Telefono";
        columnNames[5] = "E-mail";
        columnNames[6] = "Direccion";
        columnNames[7] = "Municipio";
        columnNames[8] = "Departamento";
        columnNames[9] = "Dias Credito";
    }
    
    @Override
    public String getColumnName(int column) {
        // A negative index yields an empty header instead of an array error.
        if(column >= 0)
            return columnNames[column];
        else
            return "";
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
    
    @Override
    public Class getColumnClass(int column) {
        switch(column){
            // Only the credit-days column reports Integer, so JTable renders and sorts it as a
            // number; every other column is treated as text.
            case 9:
                return Integer.class;
            default :
                return String.class;
        }
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        Clientes cliente = clientesList.get(row);
        switch(column){
            case 0:
                return cliente.getCodigo();
            case 1:
                return cliente.getNit();
            case 2:
                return cliente.getNombre();
            case 3:
                // The Contacto column shows the customer's empresa value.
                return cliente.getEmpresa();
            case 4:
                return cliente.getTelefono();
            case 5:
                return cliente.getEmail();
            case 6:
                return cliente.getDireccion();
            case 7:
                // Municipio is the locality's own description; a customer without a locality shows
                // an empty cell.
                if(cliente.getLocalidad() != null)
                    return cliente.getLocalidad().getDescripcion();
                else
                    return null;
            case 8:
                // Departamento is the description of the locality's idraiz; if either link is
                // missing, the cell is empty.
                if(cliente.getLocalidad() != null && cliente.getLocalidad().getIdraiz() != null)
                    return cliente.getLocalidad().getIdraiz().getDescripcion();
                else
                    return null;
            case 9:
                return cliente.getDiasCredito();
            default:
                return null;
        }
    }
    
    @Override
    public void setValueAt(Object value, int row, int column) {
    }
    
    @Override
    public int getRowCount() {
        return clientesList.size();
    }
    
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }
    
    public void cargarDatos(){
        // A new EntityManager is opened for each load and closed in finally, even on failure, so
        // the entities the table reads are detached by the time it renders.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT c FROM Clientes c WHERE c.estado = :estado ORDER BY c.nombre", Clientes.class);
            // The query compares c.estado against the enum's getValue result, not against the enum
            // itself.
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            // If the query fails, the error is only logged and the previous list stays in place.
            // On a first load there is no previous list, so an empty one is used.
            clientesList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(ClientesTM.class.getName()).log(Level.SEVERE, null, ex);
            if(clientesList == null)
                clientesList = new ArrayList<Clientes>();
        } finally{
            em.close();
        }
    }
}
