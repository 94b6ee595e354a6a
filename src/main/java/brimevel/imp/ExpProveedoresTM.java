/*
 * Loads enabled suppliers through JPA into dataList and serves them to a Swing table as plain
 * strings. cargarDatos must run before the table asks for rows, because getRowCount and getValueAt
 * read dataList directly.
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

import brimevel.com.DBM;
import brimevel.ent.Proveedores;

/**
 * Read-only table model listing enabled suppliers, one row per supplier ordered by name. The
 * columns follow the proveedores.xls layout that ImportForm reads back.
 */
public class ExpProveedoresTM extends AbstractTableModel 
{
protected String[] columnNames = new String[6];
/**
 * Null until cargarDatos first runs, so getRowCount would throw before then.
 */
List<Proveedores> dataList;

    public ExpProveedoresTM() {
        
        // These indexes must match the cases in getValueAt, which returns the field for each
        // position.
        columnNames[0] = "codigo";
        columnNames[1] = "nit";
        columnNames[2] = "nombre";
        columnNames[3] = "direccion";
        columnNames[4] = "telefono";
        columnNames[5] = "contacto";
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

        // row is expected in 0 to getRowCount() - 1.
        Proveedores proveedor = dataList.get(row);
        switch (col) {
            case 0:
                return proveedor.getCodigo();
            case 1:
                return proveedor.getNit();
            case 2:
                return proveedor.getNombre();
            case 3:
                return proveedor.getDireccion();
            case 4:
                return proveedor.getTelefono();
            case 5:
                return proveedor.getContacto();
        }
        // Any column outside 0 to 5 gives null.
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

    public void cargarDatos() {

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();

            // If the query throws, the list is left empty rather than null.
            dataList = new ArrayList<Proveedores>();
            Query qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.estado = :estado ORDER BY p.nombre");
            // The filter compares against the enum's getValue() result, not the enum itself.
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            // Replaces the empty placeholder list only when the query succeeds.
            dataList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(ExpProveedoresTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Runs on success and failure alike, so the loaded suppliers are detached once this
            // returns.
            em.close();
        }
    }
}
