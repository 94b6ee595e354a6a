/*
 * Builds a read-only Swing table of current stock from stored inventory balances, either for one
 * warehouse or summed across enabled warehouses. The constructor fixes the column headers once
 * from system settings and the session user. Every other method looks a column up by its header in
 * lower case, so cell values and column types follow whichever headers were kept. detalleList
 * stays null until cargarDatos runs, so it must be called before the table reads row counts or
 * values. Each row is an InventarioList built directly by the query's constructor expression.
 */
package brimevel.rpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.bns.InventarioList;
import brimevel.com.DBM;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Servicios;
import brimevel.stm.enu.TipoUsuario;

/**
 * Read-only table model of current stock from stored Inventario balances, excluding services,
 * derived items and combos.
 */
public class InventarioTM extends AbstractTableModel {

    protected String[] columnNames;
    /**
     * Replaced as a whole on each cargarDatos call and read by row index in getValueAt.
     */
    List<InventarioList> detalleList;

    /**
     * Stays null unless the impuesto column is enabled, and a null value is dropped from the
     * headers.
     */
    private String coltipo = null;

    public InventarioTM() {
        if (Sistema.getInstance().isColImpuesto()) {
            // The "tipo" case in getValueAt matches this header once it is lowered.
            coltipo = "Tipo";
        }

        // These defaults apply to administrators and also when no user is logged in.
        String costo = "Costo";
        String colinv = "Inversion";
        
        if (Sistema.getInstance().isCostoNeto()) {
            // Two headers in one string, which become separate columns when the list is split
            // below.
            costo = "Costo Real,Costo Neto";
        }

        // Non-administrators lose both the cost and the investment columns. The null values are
        // stripped by the replace below.
        if (SBSesion.getInstance().getUsuario() != null && SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR) {
            costo = null;
            colinv = null;
        }

        String cols;
        
        // With expiry dates enabled, FechaVen takes the place of the Tipo column.
        if (Sistema.getInstance().isFechaVen()) {
            // In this branch FechaVen is always the last header and Tipo never appears.
            cols = "Codigo,Descripcion,Marca," + Sistema.getInstance().getFamiliaDescrip() + "," + costo + ",Existencia," + colinv + ",FechaVen";
        } else {
            cols = "Codigo,Descripcion,Marca," + Sistema.getInstance().getFamiliaDescrip() + "," + costo + ",Existencia," + colinv + "," + coltipo;
        }
        
        // With a non-administrator, no net cost and no expiry,
        // "Codigo,Descripcion,Marca,F,null,Existencia,null,Tipo" becomes
        // "Codigo,Descripcion,Marca,F,Existencia,Tipo", where F is the family header.
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
    }

    @Override
    public String getColumnName(int column) {
        // A negative index gives an empty name, which getColumnClass reports as String.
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
        // The type is picked by header rather than by position, so it stays right whichever
        // optional columns were removed. The family and Tipo headers fall to the default String.
        String colname = getColumnName(column).toLowerCase();

        switch (colname) {
            case "costo":
            case "costo real":
            case "costo neto":
            case "inversion":
                return Double.class;
            case "existencia":
                return BigDecimal.class;
            case "fechaven":
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        InventarioList inventario = (InventarioList) detalleList.get(row);
        String colname = getColumnName(column).toLowerCase();

        switch (colname) {

            case "codigo":
                return inventario.getProducto().getCodigo();
            case "descripcion":
                return inventario.getProducto().getDescripcion();
            case "marca":
                if (inventario.getProducto().getMarca() != null) {
                    return inventario.getProducto().getMarca().getDescripcion();
                }
                return null;                    
            // Costo and Costo Real both show the product cost, so only one of them is present at a
            // time.
            case "costo":
            case "costo real":
                return inventario.getProducto().getCosto();
            case "costo neto":
                return inventario.getProducto().getCostoNeto();
            case "existencia":
                // The BigDecimal quantity is used for display, while the investment below uses the
                // double quantity.
                return inventario.getBigCantidad();
            case "inversion":
                // Investment is product cost times stocked quantity.
                return inventario.getProducto().getCosto() * inventario.getCantidad();
            // In the warehouse-wide query this is the earliest expiry date found across
            // warehouses.
            case "fechaven":
                return inventario.getFechaVen();
            case "tipo":
                return inventario.getProducto().getImpuesto().getNombre();    
            default:
                // The family header is configurable, so it is matched here in lower case.
                if (colname.equals(Sistema.getInstance().getFamiliaDescrip().toLowerCase()) && inventario.getProducto().getFamilia() != null) {
                    return inventario.getProducto().getFamilia().getDescripcion();
                }
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return detalleList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    public void cargarDatos(Almacenes almacen) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try {
            em.clear();

            Query qr;
            // Passing a warehouse limits the join to that warehouse's inventory rows.
            if (almacen != null) {
                // The outer join keeps products that have no inventory row in the warehouse. For
                // those products, quantity and expiry come back null.
                qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad, i.fechaven) "
                        + "FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen WHERE "
                        + "(i.idalmacen IS NULL OR i.idalmacen = :almacen) AND TYPE(p) != :type1 AND TYPE(p) != :type2 AND TYPE(p) != :type3 AND p.estado = :estado ORDER BY p.descripcion");
                qr.setParameter("almacen", almacen);
            } else {
                // Without a warehouse, quantities are summed and the earliest expiry date is taken
                // across enabled warehouses.
                qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, SUM(i.cantidad), MIN(i.fechaven)) "
                        + "FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto WHERE "
                        + "i.idalmacen.estado = :estado AND TYPE(p) != :type1 AND TYPE(p) != :type2 AND TYPE(p) != :type3 AND p.estado = :estado GROUP BY p ORDER BY p.descripcion");
            }
            // Derived items and combos are excluded along with services, so only stocked products
            // are listed.
            qr.setParameter("type1", Servicios.class);
            qr.setParameter("type2", Derivados.class);
            qr.setParameter("type3", Combos.class);
            // The same enabled value filters both products and warehouses.
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

            // On failure the error is logged and the list is left empty.
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(InventarioTM.class.getName()).log(Level.SEVERE, null, ex);
            detalleList = new ArrayList<>();
        } finally {
            // The entity manager is closed whether the query succeeds or fails.
            em.close();
        }
    }

}
