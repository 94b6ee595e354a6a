/*
 * Builds a read-only Swing table of stock levels for each enabled product, for one warehouse or
 * summed over all of them. The constructor picks the column set, and the isformula flag adds the
 * consumption columns. The same flag later decides whether cargarDatos queries sales consumption
 * per product. cargarDatos loads StockList rows, optionally fills their frequency and consumption
 * figures, then calls calcularStock on each row. The displayed minimum, maximum, state and order
 * quantity therefore come from StockList after loading.
 */
package brimevel.rpt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;
import nescer.system.utl.NsrTools;

import brimevel.alm.ent.Almacenes;
import brimevel.bns.StockList;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;

public class StockAlmacenTM extends AbstractTableModel {

    protected String columnNames[];
    List<StockList> stockList;
    /**
     * Fixed at construction and must agree with the chosen columns, since cargarDatos computes
     * consumption figures only when it is true.
     */
    private final boolean isFormula;

    public StockAlmacenTM(boolean isformula) {
        String cols;
        if(isformula){
            cols = "Codigo,Descripcion,Marca,Proveedor,Dias Calculados,Consumo Promedio,Frecuencia,Stock Minimo,Stock Maximo,Existencia,Estado,Cantidad Pedido";
        }else{
            cols = "Codigo,Descripcion,Marca,Proveedor,Stock Minimo,Stock Maximo,Existencia,Estado,Cantidad Pedido";
        }
        
        cols = cols.replace(",null", ""); // obviar la columna en blanco
        columnNames = cols.split(",");
        isFormula = isformula;
    }
    
    public String getColumnName(int column){
        if(column>=0){
            return columnNames[column];
        }
        else{
            return "";
        }
    }

    public boolean isCellEditable(int row, int column)
    { 
        return false; 
    }

    public Class getColumnClass(int column){
        // Lower-casing makes the cases below independent of how the titles are capitalized.
        String colname = getColumnName(column).toLowerCase();
        switch(colname){
            case "codigo":
            case "descripcion":
            case "marca":
            case "proveedor":
            case "estado":
                return String.class;
            case "existencia":
                return BigDecimal.class;
            case "dias calculados":
                return Integer.class;
            case "frecuencia":
                return Long.class;
            // Falls to Double for Consumo Promedio, Stock Minimo, Stock Maximo and Cantidad
            // Pedido.
            default:
                return Double.class;
        }
    }
    
    public Object getValueAt(int row, int column){
        // Throws NullPointerException until cargarDatos has assigned stockList.
        StockList stocklist = stockList.get(row);
        String colname = getColumnName(column).toLowerCase();
        switch(colname){
            case "codigo":
                return stocklist.getStock().getProducto().getCodigo();
            case "descripcion":
                return stocklist.getStock().getProducto().getDescripcion();
            case "marca":
                if(stocklist.getStock().getProducto().getMarca() != null){
                    return stocklist.getStock().getProducto().getMarca().getDescripcion();
                }else{
                    return null;
                }
            case "existencia":
                return stocklist.getBigExistencia();
            case "frecuencia":
                return stocklist.getFrecuencia();
            case "stock maximo":
                return stocklist.getMaximo();
            case "stock minimo":
                return stocklist.getMinimo();
            case "dias calculados":
                return stocklist.getTiempoCalculado();
            case "consumo promedio":
                return stocklist.getConsumoPromedio();
            case "cantidad pedido":
                return stocklist.getCantidadPedido();
            case "proveedor":
                if(stocklist.getStock().getProveedor() != null){
                    return stocklist.getStock().getProveedor().getNombre();
                }else return null;
            case "estado":
                return stocklist.getEstado();
            default:
                return null;
        }
    }

    public void setValueAt(Object value, int row, int column){

    }

    public int getRowCount(){ 
        return stockList.size(); 
    }

    public int getColumnCount(){ 
        return columnNames.length; 
    }

    public void cargarDatos(Almacenes almacen) {
        // With no dates the day count stays 0, so loading meant for the formula columns needs the
        // three-argument form.
        cargarDatos(almacen, null, null);
    }
    
    public void cargarDatos(Almacenes almacen, Date fechaini, Date fechafin) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            int count = 0;
            // Day count between the two dates, raised to at least 1 so a later division does not
            // fail. Example: equal start and end dates give 0, which is stored as 1.
            if(fechaini != null){
                count = NsrTools.getDaysDiff(fechaini, fechafin);
                if(count < 1) count = 1; //evitar error de division
            }
            Query qr;
            // With a warehouse, inventory joins only that warehouse's rows, and each product gets
            // that row's quantity. Without one, quantities from all warehouses are summed per
            // product and stock row. Both queries skip products that are not HABILITADO and order
            // by description.
            if(almacen != null){
                qr = em.createQuery("SELECT NEW brimevel.bns.StockList(s, i.cantidad) FROM Productos p INNER JOIN StockAlmacen s ON p = s.idproducto INNER JOIN Inventario i ON (p = i.idproducto AND i.idalmacen = :almacen) WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND p.estado = :estado ORDER BY p.descripcion");
                qr.setParameter("almacen", almacen);
            }else{
                qr = em.createQuery("SELECT NEW brimevel.bns.StockList(s, SUM(i.cantidad)) FROM Productos p INNER JOIN StockAlmacen s ON p = s.idproducto INNER JOIN Inventario i ON p = i.idproducto WHERE p.estado = :estado GROUP BY p, s ORDER BY p.descripcion");
            }
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            stockList = qr.getResultList();
            // In formula mode, one aggregate query runs per product. Over sales lines with zero
            // entrada in the date range, it counts and sums the outgoing quantity and takes its
            // smallest and largest value.
            for(StockList stocklist: stockList) {
                if(isFormula){
                    if(almacen != null){
                        qr = em.createQuery("SELECT COUNT(d.salida), SUM(d.salida), MIN(d.salida), MAX(d.salida) FROM DetalleOperacion d WHERE d.idoperacion.idalmacen = :almacen AND d.idproducto = :producto AND TYPE(d.idoperacion) = :tipo AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.entrada = 0");
                        qr.setParameter("almacen", almacen);
                    }else{
                        qr = em.createQuery("SELECT COUNT(d.salida), SUM(d.salida), MIN(d.salida), MAX(d.salida) FROM DetalleOperacion d WHERE d.idproducto = :producto AND TYPE(d.idoperacion) = :tipo AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.entrada = 0");
                    }
                    qr.setParameter("producto", stocklist.getStock().getProducto());
                    qr.setParameter("tipo", Ventas.class);
                    qr.setParameter("fecha1", fechaini);
                    qr.setParameter("fecha2", fechafin); 
                    List<Object[]> result = qr.getResultList();
                    // Figures are copied only when the first aggregate column is non-null;
                    // otherwise the StockList keeps its own values.
                    if(!result.isEmpty() && result.get(0)[0] != null){
                        stocklist.setFrecuencia((Long) result.get(0)[0]);
                        stocklist.setConsumoTotal((Double) result.get(0)[1]);
                        stocklist.setConsumoMin((Double) result.get(0)[2]);
                        stocklist.setConsumoMax((Double) result.get(0)[3]);
                    }
                    // In formula mode this runs for every product, even one with no sales.
                    stocklist.setTiempoCalculado(count);
                }
                // Runs for every row, formula or not, and derives the computed stock values from
                // the figures set above.
                stocklist.calcularStock(isFormula);
            }
        } catch (Exception ex) {
            Logger.getLogger(StockAlmacenTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
