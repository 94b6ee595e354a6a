/*
 * Supplies a read-only stock table for one warehouse. cargarDatos loads the Inventario records
 * with positive quantity, sorted by product description, and the table methods read them by index.
 * Code and description come from the linked product, while cost, quantity and expiry date come
 * from the stock record itself. cargarDatos must run before the table asks for rows, since
 * dataList is unset until then.
 */
package brimevel.imp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Inventario;
import brimevel.com.DBM;

public class ExpExistenciasTM extends AbstractTableModel 
{
protected String[] columnNames = new String[5];
List<Inventario> dataList;

    public ExpExistenciasTM() {
        columnNames[0] = "codigo";
        columnNames[1] = "descripcion";
        columnNames[2] = "costo";
        columnNames[3] = "cantidad";
        columnNames[4] = "fechaven";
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

    /**
     * Declares cost and quantity as Double and the expiry date as Date so the table can sort and
     * format them. The other columns are text.
     */
    @Override
    public Class getColumnClass(int col) {
        switch (col) {
            case 2:
            case 3:
                return Double.class;
            case 4:
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col) 
    {
        Inventario inventario = dataList.get(row);
        switch (col) {
            case 0:
                return inventario.getProducto().getCodigo();
            case 1:
                return inventario.getProducto().getDescripcion();
            case 2:
                return inventario.getCosto();
            case 3:
                return inventario.getCantidad();
            case 4:
                return inventario.getFechaVen();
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
     * The cantidad > 0 condition excludes records with zero or negative quantity. A fresh
     * EntityManager is opened for each load and closed in finally. On failure the error is logged
     * and dataList stays as the empty list set before the query.
     */
    public void cargarDatos(Almacenes almacen) 
    {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();

            dataList = new ArrayList<Inventario>();
            Query qr = em.createQuery("SELECT i FROM Inventario i WHERE i.cantidad > 0 AND " + 
                "i.idalmacen = :almacen ORDER BY i.idproducto.descripcion", Inventario.class);
            qr.setParameter("almacen", almacen);
            dataList = qr.getResultList();
        }
        catch (Exception ex) {
            Logger.getLogger(ExpExistenciasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
