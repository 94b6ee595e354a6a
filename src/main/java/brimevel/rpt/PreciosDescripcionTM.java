package brimevel.rpt;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;

import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ent.AsignacionPrecios;

/**
 * Read-only price list with one row per price of each enabled product, ordered by product
 * description and then by price. Unlike PreciosTM, each row names its price and shows the
 * minimum quantity, the discount and the final price.
 */
public class PreciosDescripcionTM extends AbstractTableModel {

    protected String[] columnNames = new String[8];
    List<AsignacionPrecios> asignacionList;

    public PreciosDescripcionTM() {
        columnNames[0] = "Codigo";
        columnNames[1] = "Descripcion";
        columnNames[2] = "Presentacion";
        columnNames[3] = "Precio";
        columnNames[4] = "Cantidad Minima";
        columnNames[5] = "Precio Venta";
        columnNames[6] = "% Descuento";
        columnNames[7] = "Precio Final";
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
        switch (column) {
            case 4:
            case 5:
            case 6:
            case 7:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        AsignacionPrecios asignacion = asignacionList.get(row);
        switch (column) {
            case 0:
                return asignacion.getProducto().getCodigo();
            case 1:
                return asignacion.getProducto().getDescripcion();
            case 2:
                // A price given for its own unit shows that unit, otherwise the product's.
                if (asignacion.getUnidad() != null) {
                    return asignacion.getUnidad().getDescripcion();
                } else if (asignacion.getProducto().getUnidad() != null) {
                    return asignacion.getProducto().getUnidad().getDescripcion();
                }
                return null;
            case 3:
                return asignacion.getPrecio().getDescripcion();
            case 4:
                return asignacion.getCantidadMin();
            case 5:
                // A percentage price shows the amount it gives on the product's cost.
                return asignacion.getValorPrecio(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
            case 6:
                // The assignment's own discount overrides the price's default one.
                if (asignacion.getDescuento() != null) {
                    return asignacion.getDescuento();
                }
                return asignacion.getPrecio().getDescuento();
            case 7:
                return asignacion.getValorFinal(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos succeeds.
        return asignacionList == null ? 0 : asignacionList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Loads the assignments of enabled prices to enabled products. On failure the error is logged
     * and the previous list is kept.
     */
    public void cargarDatos() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto.estado = :estado AND a.idprecio.estado = :estado ORDER BY a.idproducto.descripcion, a.idproducto.idproducto, a.idprecio.idprecio", AsignacionPrecios.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            asignacionList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(PreciosDescripcionTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
