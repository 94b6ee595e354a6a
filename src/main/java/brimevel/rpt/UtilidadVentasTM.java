/*
 * Builds a read-only Swing table of sales lines with cost, price and profit per line. The
 * constructor sets eight columns, or nine with a unit-of-measure column when the system counts
 * units by price. cargarDatos loads the lines, and getValueAt computes each amount cell on request
 * from the loaded DetalleOperacion.
 */
package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.prd.enu.TipoUnidades;

public class UtilidadVentasTM extends AbstractTableModel { 

    protected String columnNames[];
    List<DetalleOperacion> detalleList;

    public UtilidadVentasTM() {
        // With POR_PRECIO, the unit column takes index 5 and pushes the three amount columns one
        // place right. getValueAt looks columns up by name, so it works with both layouts.
        if(Sistema.getInstance().getTipoUnidades() == TipoUnidades.POR_PRECIO){
            columnNames = new String[9];
            columnNames[5] = "U.Medida";
            columnNames[6] = "M.Costo";
            columnNames[7] = "M.Precio";
            columnNames[8] = "Utilidad";
        }else{
            columnNames = new String[8];
            columnNames[5] = "M.Costo";
            columnNames[6] = "M.Precio";
            columnNames[7] = "Utilidad";
        }
        columnNames[0] = "Fecha";
        columnNames[1] = "Codigo";
        columnNames[2] = "Producto";
        columnNames[3] = "Documento";
        columnNames[4] = "Cantidad";
        
    }

    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        } else {
            return "";
        }
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Class getColumnClass(int column) {
        // Index 0 is the date, and indexes above 3 are numbers except the unit column. Indexes 1
        // to 3 are text.
        if(column == 0) return Date.class;
        else if(column >3 && !getColumnName(column).equals("U.Medida")) return Double.class;
        else return String.class;
    }

    public Object getValueAt(int row, int column) {
        DetalleOperacion detalle = detalleList.get(row);
        String colname = getColumnName(column);
        switch (colname) {
            case "Fecha":
                return detalle.getOperacion().getFecha();
            case "Codigo":
                // A derived product, when present, takes precedence over the base product for both
                // code and description.
                if(detalle.getDerivado()!= null){
                    return detalle.getDerivado().getCodigo();
                }else{
                    return detalle.getProducto().getCodigo();
                }
            case "Producto":
                if(detalle.getDerivado()!= null){
                    return detalle.getDerivado().getDescripcion();
                }else{
                    return detalle.getProducto().getDescripcion();
                }
            case "Documento":
                return detalle.getOperacion().toString();
            case "Cantidad":
                return detalle.getCantidad().doubleValue();
            case "M.Costo":
                // Lines with a unit compute cost on the outgoing quantity, and other lines on the
                // sold quantity. Example: no unit, quantity 2 at cost 3 gives 6.
                if(detalle.getUnidad() != null){
                    return detalle.getSalida() * detalle.getCosto();
                }else return detalle.getCantidad().doubleValue() * detalle.getCosto();
            case "M.Precio":
                return detalle.getCantidad().doubleValue() * detalle.getPrecio();
            case "Utilidad":
                // Profit is the price amount minus the same cost amount shown in M.Costo. Example:
                // quantity 2, price 5, cost 3 and no unit give 10 − 6 = 4.
                if(detalle.getUnidad() != null){
                    return (detalle.getCantidad().doubleValue() * detalle.getPrecio()) - (detalle.getSalida() * detalle.getCosto());
                }else return (detalle.getCantidad().doubleValue() * detalle.getPrecio()) - (detalle.getCantidad().doubleValue() * detalle.getCosto());
            case "U.Medida":
                if(detalle.getUnidad() != null)
                    return detalle.getUnidad().toString();
                else return null;
            default:
                return null;
        }
    }

    public void setValueAt(Object value, int row, int column) {
    }

    public int getRowCount() {
        // Throws NullPointerException until cargarDatos has assigned detalleList.
        return detalleList.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public void cargarDatos(Almacenes almacen, Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            // Both queries keep only sales lines with no idraiz, from operations in OPERADO state
            // and dated within both bounds inclusive. They order by date, operation and line
            // order, and a given warehouse narrows them to that warehouse.
            if (almacen != null) {
                qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion.idalmacen = :almacen AND TYPE(d.idoperacion) = :type AND d.idoperacion.fecha BETWEEN :fechaini AND :fechafin AND d.idraiz IS NULL AND d.idoperacion.estado = :estado ORDER BY d.idoperacion.fecha, d.idoperacion, d.iddetallepk.orden",
                        DetalleOperacion.class);
                qr.setParameter("almacen", almacen);
            } else {
                qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE TYPE(d.idoperacion) = :type AND d.idoperacion.fecha BETWEEN :fechaini AND :fechafin AND d.idraiz IS NULL AND d.idoperacion.estado = :estado ORDER BY d.idoperacion.fecha, d.idoperacion, d.iddetallepk.orden",
                        DetalleOperacion.class);
            }
            qr.setParameter("type", Ventas.class);
            qr.setParameter("fechaini", fecha1);
            qr.setParameter("fechafin", fecha2);  
            qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(UtilidadVentasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
