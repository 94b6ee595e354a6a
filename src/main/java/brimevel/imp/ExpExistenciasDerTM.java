/*
 * Builds a read-only stock table for one warehouse that lists plain articles together with derived
 * products. cargarDatos runs a native SQL union and turns each result row into an InventarioList
 * holding the product entity, its quantity and its expiry date. The table methods then read those
 * objects by index. cargarDatos must run before the table asks for rows, since dataList is unset
 * until then.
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

import nescer.system.enu.TipoEstado;

import brimevel.alm.ent.Almacenes;
import brimevel.bns.InventarioList;
import brimevel.com.DBM;
import brimevel.prd.ent.Productos;

public class ExpExistenciasDerTM extends AbstractTableModel 
{
protected String[] columnNames = new String[5];
List<InventarioList> dataList;

    public ExpExistenciasDerTM() {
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
        InventarioList inventario = dataList.get(row);
        switch (col) {
            case 0:
                return inventario.getProducto().getCodigo();
            case 1:
                return inventario.getProducto().getDescripcion();
            case 2:
                // Cost comes from the product itself, not from a warehouse stock record.
                return inventario.getProducto().getCosto();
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

    public void cargarDatos(Almacenes almacen) 
    {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            dataList = new ArrayList<>();
            // The first half of the union lists enabled articles with their own stock row in the
            // warehouse. The second half lists enabled derived products, joined through derivados
            // to the stock of their base article, so a derived item shows the quantity of the
            // article it is made from. The LEFT JOIN keeps products that have no stock row,
            // leaving their quantity and expiry date null.
            Query qr = em.createNativeQuery("SELECT p.idproducto, i.cantidad, p.descripcion, i.fechaven FROM productos p " +
            "LEFT JOIN inventario i ON p.idproducto = i.idproducto AND i.idalmacen = ?1 WHERE "+
            "(i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE = ?2 AND p.estado = ?5 UNION "+
            "SELECT p.idproducto, i.cantidad, p.descripcion, i.fechaven FROM productos p " + 
            "INNER JOIN derivados d on p.idproducto = d.idderivado LEFT OUTER JOIN inventario i ON "+
            "d.idarticulo = i.idproducto AND i.idalmacen = ?1 WHERE "+
            "(i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE = ?3 AND p.estado = ?5 order by descripcion");
            // The ?1 parameter appears three times and binds the warehouse id. With a null almacen
            // the join condition matches no stock row, so every enabled product is returned with
            // an empty quantity and date.
            if(almacen != null)
                qr.setParameter(1, almacen.getIdalmacen());
            else qr.setParameter(1, null);
            qr.setParameter(2, "Articulos");
            qr.setParameter(3, "Derivados");
            qr.setParameter(5, TipoEstado.HABILITADO.getValue());
            
            dataList = new ArrayList<>();
            List<Object[]> resultlist = qr.getResultList();
            // Result columns are read by position: 0 is the product id, 1 the quantity and 3 the
            // expiry date, while column 2 (the description) only serves the ordering. Each product
            // is fetched with em.find inside the try, before the EntityManager is closed.
            for(Object[] object : resultlist){
                Integer idproducto = (Integer)object[0];
                Double cantidad = (Double)object[1];
                InventarioList inventario = new InventarioList(em.find(Productos.class, idproducto), cantidad, (Date) object[3]);
                dataList.add(inventario);
            }
        }
        catch (Exception ex) {
            Logger.getLogger(ExpExistenciasDerTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
