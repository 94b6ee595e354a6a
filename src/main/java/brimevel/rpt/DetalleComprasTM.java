package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.stm.enu.TipoDocumento;

/**
 * Read-only table model listing purchase detail lines for a date range, the purchase side of
 * DetalleVentasTM. Cells are looked up by column header.
 */
public class DetalleComprasTM extends AbstractTableModel {

    protected String[] columnNames;
    List<DetalleOperacion> detalleList;

    private final String categoria;
    private final String familia;

    public DetalleComprasTM() {
        categoria = Sistema.getInstance().getCategoriaDescrip();
        familia = Sistema.getInstance().getFamiliaDescrip();

        // A null familia or categoria is joined as "null" and stripped by the replace below.
        String cols = "Almacen,Fecha,Documento,NIT,Proveedor,Cantidad,Codigo,Descripcion," + familia
                + "," + categoria + ",Observaciones,Precio,Monto,Estado";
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
        DetalleOperacion detalle = detalleList.get(row);
        // The cast holds because cargarDatos only selects lines whose operation is a Compras.
        Compras compra = (Compras) detalle.getOperacion();
        String colname = getColumnName(column);
        switch (colname) {
            case "Almacen":
                return compra.getAlmacen().getDescripcion();
            case "Fecha":
                return compra.getFecha();
            case "Documento":
                // Includes the supplier's serie when there is one: "Factura Serie A No. 15".
                return compra.getDocumentoDescrip();
            case "NIT":
                return compra.getProveedor().getNit();
            case "Proveedor":
                return compra.getProveedor().getNombre();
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
                return detalle.getPrecio();
            case "Monto":
                // Only OPERADO purchases carry an amount, so column totals leave annulled ones
                // out.
                if (compra.getEstado() == TipoEstadoOpe.OPERADO) {
                    return detalle.getMontoPrecio();
                }
                return 0.0;
            case "Estado":
                return compra.getEstado().toString();
            default:
                // Family and category headers are the configured texts.
                if (colname.equals(categoria) && detalle.getProducto().getCategoria() != null) {
                    return detalle.getProducto().getCategoria().getDescripcion();
                } else if (colname.equals(familia) && detalle.getProducto().getFamilia() != null) {
                    return detalle.getProducto().getFamilia().getDescripcion();
                }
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
     * Loads the purchase lines of the given document type dated between fecha1 and fecha2, both
     * included, ordered by date, number and line order. On failure the error is logged and the
     * previous list is kept.
     */
    public void cargarDatos(TipoDocumento tipo, Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion.iddocumento.tipo = :tipo AND "
                    + "TYPE(d.idoperacion) = :type AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.iddetallepk.orden", DetalleOperacion.class);
            qr.setParameter("tipo", tipo.getValue());
            qr.setParameter("type", Compras.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(DetalleComprasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
