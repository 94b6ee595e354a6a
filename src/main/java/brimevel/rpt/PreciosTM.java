package brimevel.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;

import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;

/**
 * Read-only price list with one row per enabled product that has a price, ordered by code, and one
 * column per enabled price after the product columns. The price columns are fixed at construction
 * from the prices enabled then.
 */
public class PreciosTM extends AbstractTableModel {

    protected String[] columnNames;
    List<Productos> productosList;
    /**
     * The enabled prices in column order, the first one right after the product columns.
     */
    private List<Precios> preciosList;
    /**
     * The price values of each product by idproducto, in the order of preciosList. A price not
     * assigned to the product leaves its slot null.
     */
    private Map<Integer, Double[]> valoresMap;
    /**
     * Number of product columns before the first price column.
     */
    private final int colsproducto;
    private final String familia;

    public PreciosTM() {
        familia = Sistema.getInstance().getFamiliaDescrip();
        preciosList = getPrecios();

        // A null family text is concatenated as "null" and stripped, which drops the column.
        String cols = "Codigo,Descripcion,Presentacion," + familia;
        cols = cols.replace(",null", "");
        String[] colsprod = cols.split(",");
        colsproducto = colsprod.length;

        // Price descriptions become headers as they are, so they are not split on commas.
        columnNames = new String[colsproducto + preciosList.size()];
        System.arraycopy(colsprod, 0, columnNames, 0, colsproducto);
        for (int i = 0; i < preciosList.size(); i++) {
            columnNames[colsproducto + i] = preciosList.get(i).getDescripcion();
        }
    }

    @Override
    public String getColumnName(int column) {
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
        if (column >= colsproducto) {
            return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Productos producto = productosList.get(row);
        if (column >= colsproducto) {
            Double[] valores = valoresMap.get(producto.getIdproducto());
            return valores[column - colsproducto];
        }
        switch (getColumnName(column)) {
            case "Codigo":
                return producto.getCodigo();
            case "Descripcion":
                return producto.getDescripcion();
            case "Presentacion":
                if (producto.getUnidad() != null) {
                    return producto.getUnidad().getDescripcion();
                }
                return null;
            default:
                // The family header is configurable, so it is the only one left here.
                if (producto.getFamilia() != null) {
                    return producto.getFamilia().getDescripcion();
                }
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return productosList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * One query brings every assignment of an enabled price to an enabled product. The value
     * shown is the selling price before discounts, so a percentage price shows the amount it gives
     * on the product's cost. The lists are replaced first, so a failed load leaves an empty table.
     */
    public void cargarDatos() {
        productosList = new ArrayList<>();
        valoresMap = new HashMap<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto.estado = :estado AND a.idprecio.estado = :estado ORDER BY a.idproducto.codigo, a.idproducto.idproducto", AsignacionPrecios.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<AsignacionPrecios> asignacionlist = qr.getResultList();
            for (AsignacionPrecios asignacion : asignacionlist) {
                int index = preciosList.indexOf(asignacion.getPrecio());
                // A price enabled after the columns were built has no column and is skipped.
                if (index < 0) {
                    continue;
                }
                // The ORDER BY keeps a product's assignments together, and the product is added
                // on its first one.
                Double[] valores = valoresMap.get(asignacion.getProducto().getIdproducto());
                if (valores == null) {
                    valores = new Double[preciosList.size()];
                    valoresMap.put(asignacion.getProducto().getIdproducto(), valores);
                    productosList.add(asignacion.getProducto());
                }
                valores[index] = asignacion.getValorPrecio(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
            }
        } catch (Exception ex) {
            Logger.getLogger(PreciosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * The enabled prices ordered by id. Empty when the query fails, and the table then has no
     * price columns.
     */
    private List<Precios> getPrecios() {
        List<Precios> result = new ArrayList<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT p FROM Precios p WHERE p.estado = :estado ORDER BY p.idprecio", Precios.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            result = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(PreciosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return result;
    }
}
