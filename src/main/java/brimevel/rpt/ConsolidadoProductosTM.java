package brimevel.rpt;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.prd.ent.Productos;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;

/**
 * Read-only table with one row per product sold in a date range: the quantity sold, in the
 * product's own unit, and the amount sold. A derived product gets its own row, apart from its
 * base article. Only OPERADO sales count, and combo components are left out as in
 * DetalleVentasTM.
 */
public class ConsolidadoProductosTM extends AbstractTableModel {

    protected String[] columnNames;
    /**
     * One entry per product, built by cargarDatos and ordered by description.
     */
    List<Consolidado> consolidadoList;

    private final String familia;

    public ConsolidadoProductosTM() {
        familia = Sistema.getInstance().getFamiliaDescrip();
        // A null familia is joined as "null" and stripped by the replace below.
        String cols = "Codigo,Descripcion," + familia + ",Unidad,Cantidad,Monto";
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        }
        return "";
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        String colname = getColumnName(column);
        switch (colname) {
            case "Cantidad":
            case "Monto":
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Consolidado consolidado = consolidadoList.get(row);
        String colname = getColumnName(column);
        switch (colname) {
            case "Codigo":
                return consolidado.producto.getCodigo();
            case "Descripcion":
                return consolidado.producto.getDescripcion();
            case "Unidad":
                if (consolidado.producto.getUnidad() != null) {
                    return consolidado.producto.getUnidad().getDescripcion();
                }
                return null;
            case "Cantidad":
                return consolidado.cantidad.doubleValue();
            case "Monto":
                return consolidado.monto.doubleValue();
            default:
                if (colname.equals(familia) && consolidado.producto.getFamilia() != null) {
                    return consolidado.producto.getFamilia().getDescripcion();
                }
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos runs.
        return consolidadoList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Sales of one sale document dated between fecha1 and fecha2, both included.
     */
    public void cargarDatos(Documentos documento, Date fecha1, Date fecha2) {
        cargarDatos(documento, null, fecha1, fecha2);
    }

    /**
     * Sales of one document type dated between fecha1 and fecha2, both included. VENTA also
     * brings in credit, account and NDI sales, as in DetalleVentasTM.
     */
    public void cargarDatos(TipoDocumento tipo, Date fecha1, Date fecha2) {
        cargarDatos(null, tipo, fecha1, fecha2);
    }

    @SuppressWarnings("unchecked")
    private void cargarDatos(Documentos documento, TipoDocumento tipo, Date fecha1, Date fecha2) {
        consolidadoList = new ArrayList<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr;
            if (documento != null) {
                qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion.iddocumento = :documento AND "
                        + "TYPE(d.idoperacion) = :type AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.idoperacion.estado = :estado AND d.idraiz IS NULL", DetalleOperacion.class);
                qr.setParameter("documento", documento);
            } else if (tipo == TipoDocumento.VENTA) {
                qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE (d.idoperacion.iddocumento.tipo = :tipo1 OR d.idoperacion.iddocumento.tipo = :tipo2 OR d.idoperacion.iddocumento.tipo = :tipo3 OR d.idoperacion.iddocumento.tipo = :tipo4) AND "
                        + "TYPE(d.idoperacion) = :type AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.idoperacion.estado = :estado AND d.idraiz IS NULL", DetalleOperacion.class);
                qr.setParameter("tipo1", tipo.getValue());
                qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
                qr.setParameter("tipo3", TipoDocumento.VENTA_CUENTA.getValue());
                qr.setParameter("tipo4", TipoDocumento.VENTA_NDI.getValue());
            } else {
                qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion.iddocumento.tipo = :tipo1 AND "
                        + "TYPE(d.idoperacion) = :type AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.idoperacion.estado = :estado AND d.idraiz IS NULL", DetalleOperacion.class);
                qr.setParameter("tipo1", tipo.getValue());
            }
            qr.setParameter("type", Ventas.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
            List<DetalleOperacion> resultList = qr.getResultList();

            Map<Productos, Consolidado> consolidadoMap = new LinkedHashMap<>();
            for (DetalleOperacion detalle : resultList) {
                Productos producto = detalle.getProducto();
                if (detalle.getDerivado() != null) {
                    producto = detalle.getDerivado();
                }
                Consolidado consolidado = consolidadoMap.get(producto);
                if (consolidado == null) {
                    consolidado = new Consolidado(producto);
                    consolidadoMap.put(producto, consolidado);
                }
                // Lines may use different units of measure, so the quantity is added in the
                // product's own unit: the base units sold over the units of the product's unit.
                // For example, 2 boxes of 12 of a product counted by the dozen add 2.
                BigDecimal cantidad = new BigDecimal(detalle.getSalida().toString());
                if (producto.getUnidad() != null && producto.getUnidad().getUnidades() != null && producto.getUnidad().getUnidades() > 0) {
                    cantidad = cantidad.divide(new BigDecimal(producto.getUnidad().getUnidades().toString()), MathContext.DECIMAL64);
                }
                consolidado.cantidad = consolidado.cantidad.add(cantidad);
                consolidado.monto = consolidado.monto.add(new BigDecimal(detalle.getMontoPrecio().toString()));
            }
            consolidadoList.addAll(consolidadoMap.values());
            consolidadoList.sort((c1, c2) -> c1.producto.getDescripcion().compareToIgnoreCase(c2.producto.getDescripcion()));
        } catch (Exception ex) {
            // On failure the error is only logged and the table stays empty.
            Logger.getLogger(ConsolidadoProductosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * The totals of one product.
     */
    private static class Consolidado {

        private final Productos producto;
        private BigDecimal cantidad = BigDecimal.ZERO;
        private BigDecimal monto = BigDecimal.ZERO;

        Consolidado(Productos producto) {
            this.producto = producto;
        }
    }
}
