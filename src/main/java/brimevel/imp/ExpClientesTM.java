/*
 * Supplies a read-only Swing table of enabled customers for export. cargarDatos fills dataList
 * from the database, and the table methods then read it row by row, mapping seven columns to
 * customer fields by index. cargarDatos must run before the table asks for rows, because dataList
 * has no value until then. Every column reports String as its class, and no cell accepts edits.
 */
package brimevel.imp;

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

public class ExpClientesTM extends AbstractTableModel 
{
/**
 * Header order here fixes the column index used by getValueAt, so a column that is added or moved
 * must change in both places.
 */
protected String[] columnNames = new String[7];
List<Clientes> dataList;

    public ExpClientesTM() {
        
        columnNames[0] = "codigo";
        columnNames[1] = "nit";
        columnNames[2] = "nombre";
        columnNames[3] = "empresa";
        columnNames[4] = "direccion";
        columnNames[5] = "telefono";
        columnNames[6] = "tipo";
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return this.columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public Class getColumnClass(int col) {
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {

        Clientes cliente = dataList.get(row);
        switch (col) {
            case 0:
                return cliente.getCodigo();
            case 1:
                return cliente.getNit();
            case 2:
                return cliente.getNombre();
            case 3:
                return cliente.getEmpresa();
            case 4:
                return cliente.getDireccion();
            case 5:
                return cliente.getTelefono();
            case 6:
                // Customer type is optional, so a customer without one shows an empty cell instead
                // of failing on getDescripcion.
                if (cliente.getTipo() != null)
                    return cliente.getTipo().getDescripcion();
                return null;
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
    }

    public int getRowCount() {
        return dataList.size();
    }

    public int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * Replaces dataList with enabled customers sorted by name, using a fresh EntityManager that is
     * closed in finally on every path. On failure the error is logged and dataList keeps the empty
     * list created just before the query.
     */
    public void cargarDatos() {

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();

            dataList = new ArrayList<Clientes>();
            Query qr = em.createQuery("SELECT c FROM Clientes c WHERE c.estado = :estado ORDER BY c.nombre");
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            dataList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(ExpClientesTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
