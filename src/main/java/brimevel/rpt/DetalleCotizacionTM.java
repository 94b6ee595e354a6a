package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.com.DBM;
import brimevel.stm.enu.TipoDocumento;

/**
 * Read-only table of the lines of client orders (quotation documents) for a date range. Cells are
 * looked up by column header.
 */
public class DetalleCotizacionTM extends AbstractTableModel {

    protected String[] columnNames;
    List<DetalleCotizacion> detalleList;

    public DetalleCotizacionTM() {
        columnNames = "Fecha,Documento,CodigoC,Cliente,Vendedor,Cantidad,Codigo,Descripcion,Observaciones,Precio,Monto,Estado".split(",");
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
            case "Fecha":
                return Date.class;
            case "Cantidad":
            case "Precio":
            case "Monto":
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleCotizacion detalle = detalleList.get(row);
        Cotizaciones cotizacion = detalle.getCotizacion();
        String colname = getColumnName(column);
        switch (colname) {
            case "Fecha":
                return cotizacion.getFecha();
            case "Documento":
                // "Pedido No. 15": the document followed by the number.
                return cotizacion.toString();
            case "CodigoC":
                if (cotizacion.getCliente() != null) {
                    return cotizacion.getCliente().getCodigo();
                }
                return null;
            case "Cliente":
                if (cotizacion.getCliente() != null) {
                    return cotizacion.getCliente().getNombre();
                }
                return null;
            case "Vendedor":
                // The seller on the line takes precedence over the seller of the order.
                if (detalle.getVendedor() != null) {
                    return detalle.getVendedor().getNombre();
                } else if (cotizacion.getVendedor() != null) {
                    return cotizacion.getVendedor().getNombre();
                }
                return null;
            case "Cantidad":
                return detalle.getCantidad();
            case "Codigo":
                if (detalle.getDerivado() != null) {
                    return detalle.getDerivado().getCodigo();
                }
                return detalle.getProducto().getCodigo();
            case "Descripcion":
                if (detalle.getDerivado() != null) {
                    return detalle.getDerivado().getDescripcion();
                }
                return detalle.getProducto().getDescripcion();
            case "Observaciones":
                return detalle.getObservaciones();
            case "Precio":
                // The price after the line's discount, so Cantidad times Precio gives Monto.
                double precio = detalle.getPrecio() != null ? detalle.getPrecio() : 0d;
                double descuento = detalle.getDescuento() != null ? detalle.getDescuento() : 0d;
                return precio - descuento;
            case "Monto":
                // Annulled orders show 0.0, so the column total leaves them out.
                if (cotizacion.getEstado() == TipoEstadoOpe.ANULADO) {
                    return 0.0;
                }
                return detalle.getMontoPrecio();
            case "Estado":
                if (cotizacion.getEstado() == TipoEstadoOpe.OPERADO) {
                    return "FACTURADO";
                }
                return cotizacion.getEstado().toString();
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
        return detalleList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Lines of the orders dated between fecha1 and fecha2, both included, ordered by date, number
     * and line order. Service orders have their own document type and are left out. On failure
     * the error is logged and the previous list is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion.iddocumento.tipo = :tipo AND d.idcotizacion.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY d.idcotizacion.fecha, d.idcotizacion.numero, d.iddetallepk.orden", DetalleCotizacion.class);
            qr.setParameter("tipo", TipoDocumento.COTIZACION.getValue());
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(DetalleCotizacionTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
