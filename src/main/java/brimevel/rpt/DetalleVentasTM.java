/*
 * Presents sale detail lines as a read-only Swing table for a sales report. The constructor fixes
 * the column list from the system settings, cargarDatos fills the row list from the database for a
 * document type and date range, and getValueAt resolves each cell by column name rather than
 * position, so the same code serves both column layouts. Rows can be read only after cargarDatos
 * has run, because the list starts unset and getRowCount reads its size.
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
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoRegimen;

public class DetalleVentasTM extends AbstractTableModel {

    protected String[] columnNames;
    /**
     * Rows from the last cargarDatos call; it stays null until then and keeps its previous
     * contents if a load fails.
     */
    List<DetalleOperacion> detalleList;

    /**
     * Configured descriptions used as headers for the category and family columns; getValueAt
     * compares column names against them in its default branch.
     */
    private final String categoria;
    private final String familia;

    public DetalleVentasTM() {
        categoria = Sistema.getInstance().getCategoriaDescrip();
        familia = Sistema.getInstance().getFamiliaDescrip();

        // The default layout includes Empresa; a null family or category description becomes the
        // text "null" in this string and is removed below.
        String cols = "Almacen,Fecha,Documento,Vendedor,CodigoC,NIT,Cliente,Municipio,Departamento,Empresa,Cantidad,Codigo,Descripcion," + familia
                + "," + categoria + ",Observaciones,Precio,Monto,Estado";
        
        // Under the FEL regime the layout adds the FEL column after Documento and drops Empresa,
        // so both layouts have 19 names when both descriptions are set.
        if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL) {
            cols = "Almacen,Fecha,Documento,FEL,Vendedor,CodigoC,NIT,Cliente,Municipio,Departamento,Cantidad,Codigo,Descripcion," + familia
                + "," + categoria + ",Observaciones,Precio,Monto,Estado";
        }
        
        // Drops the columns whose description was null; for example, with no family description
        // "Descripcion,null,Cat" becomes "Descripcion,Cat", and every later column shifts left by
        // one.
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
    }

    @Override
    public String getColumnName(int column) {
        // A negative index yields an empty name, which falls to the String type and null value
        // defaults; an index past the end throws.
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
        // Types are chosen by header so they stay correct in either layout; Fecha is typed as a
        // date and Cantidad, Precio and Monto as doubles.
        String colname = getColumnName(column);

        switch (colname) {

            case "Fecha":
                return Date.class;
            case "Numero":
            case "Numero FEL":
                return Long.class;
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
        // The cast to Ventas holds for loaded rows because cargarDatos restricts the operation
        // type to Ventas.
        DetalleOperacion detalle = (DetalleOperacion) detalleList.get(row);
        Ventas venta = (Ventas) detalle.getOperacion();
        String colname = getColumnName(column);

        switch (colname) {

            case "Almacen":
                return detalle.getOperacion().getAlmacen().getDescripcion();
            case "Fecha":
                return detalle.getOperacion().getFecha();
            case "Documento":
                if (detalle.getOperacion().getDocumento() != null) {
                    // Formats the cell as the document, " No. " and the operation number; with no
                    // document the cell is empty.
                    return detalle.getOperacion().getDocumento() + " No. " + detalle.getOperacion().getNumero();
                }
                return null;
                
            case "FEL":
                // Series and number are shown only when the operation carries an authorization.
                if (detalle.getOperacion().getAutorizacion() != null) {
                    return "Serie: " + detalle.getOperacion().getSerieFEL() + ", Número: " + detalle.getOperacion().getNumeroFEL();
                }
                
                return null;
                
            case "Vendedor":
                // The seller on the detail line takes precedence over the seller of the whole
                // sale.
                if (detalle.getVendedor() != null) {
                    return detalle.getVendedor().getNombre();
                } else if (venta.getVendedor() != null) {
                    return venta.getVendedor().getNombre();
                }
                return null;
            case "NIT":
                return venta.getCliente().getNit();                
            case "CodigoC":
                return venta.getCliente().getCodigo();
            case "Cliente":
                return venta.getCliente().getNombre();
            case "Municipio":
                if (venta.getCliente().getLocalidad() != null) {
                    return venta.getCliente().getLocalidad().getDescripcion();
                }
                return null;
            case "Departamento":
                // The department is the parent (idraiz) of the client's locality, so both links
                // must be present.
                if (venta.getCliente().getLocalidad() != null && venta.getCliente().getLocalidad().getIdraiz() != null) {
                    return venta.getCliente().getLocalidad().getIdraiz().getDescripcion();
                }
                return null;
            case "Empresa":
                return venta.getCliente().getEmpresa();
            case "Cantidad":
                return detalle.getCantidad().doubleValue();
            case "Codigo":
                // A derived item, when set, replaces the base product for both the code and the
                // description.
                if (detalle.getDerivado() != null) {
                    return detalle.getDerivado().getCodigo();
                } else {
                    return detalle.getProducto().getCodigo();
                }
            case "Descripcion":
                if (detalle.getDerivado() != null) {
                    return detalle.getDerivado().getDescripcion();
                } else {
                    return detalle.getProducto().getDescripcion();
                }

            case "Observaciones":
                return detalle.getObservaciones();
            case "Precio":
                return detalle.getPrecio();
            case "Monto":
                // Only sales in the OPERADO state report their line amount; any other state shows
                // 0.0 here while Precio still shows the line price.
                if (venta.getEstado() == TipoEstadoOpe.OPERADO) {
                    return detalle.getMontoPrecio();
                } else {
                    return 0.0;
                }
            case "Estado":
                return venta.getEstado().toString();
            default:
                // The family and category columns have configurable names, so they are matched
                // here; if both names are equal the category wins. A missing category or family
                // gives null.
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
        return detalleList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Replaces the row list with detail lines of sales dated between fecha1 and fecha2 inclusive;
     * it fires no table change event, so the caller refreshes the table.
     */
    public void cargarDatos(TipoDocumento tipo, Date fecha1, Date fecha2) {
        // A fresh EntityManager is opened for each load and closed in finally, even when the query
        // fails.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try {
            Query qr;
            // For VENTA the query accepts four document types: VENTA itself through tipo1, plus
            // credit, account and NDI sales; any other type matches only itself.
            if (tipo == TipoDocumento.VENTA) {
                // Only top-level lines (no idraiz) of Ventas operations are kept, ordered by date,
                // operation number and line order.
                qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE (d.idoperacion.iddocumento.tipo = :tipo1 OR d.idoperacion.iddocumento.tipo = :tipo2 OR d.idoperacion.iddocumento.tipo = :tipo3 OR d.idoperacion.iddocumento.tipo = :tipo4) AND "
                        + "TYPE (d.idoperacion) = :type AND (d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2) AND d.idraiz IS NULL ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.iddetallepk.orden", DetalleOperacion.class);
                qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
                qr.setParameter("tipo3", TipoDocumento.VENTA_CUENTA.getValue());
                qr.setParameter("tipo4", TipoDocumento.VENTA_NDI.getValue());
            } else {
                qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion.iddocumento.tipo = :tipo1 AND "
                        + "TYPE (d.idoperacion) = :type AND (d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2) AND d.idraiz IS NULL ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.iddetallepk.orden", DetalleOperacion.class);
            }
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            qr.setParameter("tipo1", tipo.getValue());
            qr.setParameter("type", Ventas.class);
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            // A failure is only logged, and detalleList keeps what it held before.
            Logger.getLogger(DetalleVentasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
