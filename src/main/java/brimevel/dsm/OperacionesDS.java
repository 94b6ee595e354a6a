/*
 * Feeds a JasperReports report either with the detail lines of a warehouse operation or with one
 * fixed string. The operation constructor calls cargarDatos, which reads every detail row of that
 * operation through JPA in the order set by the system configuration. It then drops child rows
 * when combo detail is turned off and attaches a text list of serial numbers to each row. After
 * that, next moves the shared cursor indice through detalleList, and getFieldValue turns each
 * report field name into a value taken from the current row. The string constructor never loads
 * detalleList. It yields exactly one record, and every field of that record returns the same
 * string.
 */
package brimevel.dsm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.com.DBM;
import brimevel.ent.MovSerie;
import brimevel.prd.ent.Articulos;
import brimevel.prd.enu.TipoSerie;

public class OperacionesDS implements JRDataSource {

    /**
     * Filled only by cargarDatos and left null by the string constructor. It is protected because
     * subclasses walk it directly with indice.
     */
    protected List<DetalleOperacion> detalleList;

    /**
     * Variable que se utiliza para regresar los registros.
     */
    protected int indice = -1;

    /**
     * A non-null value switches next and getFieldValue into single-record mode, and detalleList is
     * then never touched.
     */
    private String data;

    /**
     * Loads the rows right away, so one database session per report happens at construction time.
     */
    public OperacionesDS(OperacionesAlmacen operacion) {
        this.data = null;
        cargarDatos(operacion);
    }

    public OperacionesDS(String data) {
        this.data = data;
    }

    /**
     * Viaja a la siguiente posición.
     *
     * @return
     * @throws JRException.
     */
    @Override
    public boolean next() throws JRException {
        if (data != null) {
            // The cursor starts at -1, so the first call tests 0 < 1 and returns true, and the
            // second tests 1 < 1 and ends the report after one record.
            return (++indice) < 1;
        }
        // With three rows, indice becomes 0, 1 and 2 and next returns true, then 3 and it returns
        // false. An empty list ends on the first call.
        return (++indice) < detalleList.size();
    }

    /**
     * Método para retornar cada campo del registro.
     *
     * @param jrf .
     * @return Un Object que contiene el valor para el field
     * @throws JRException.
     */
    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        Object valor = null;
        if (data != null) {
            return data;
        }
        // indice is whatever the last next call accepted, so this is only valid after next has
        // returned true.
        DetalleOperacion detalle = detalleList.get(indice);
        switch (jrf.getName()) {
            // For codigo, codbar, descripcion and detalle, a derived item on the row takes
            // precedence over the base product.
            case "codigo":
                if (detalle.getDerivado() != null) {
                    valor = detalle.getDerivado().getCodigo();
                } else {
                    valor = detalle.getProducto().getCodigo();
                }
                break;
            case "codbar":
                // Only Articulos products carry a bar code. Any other product type leaves the
                // field null.
                if (detalle.getProducto() instanceof Articulos) {
                    if (detalle.getDerivado() != null) {
                        valor = detalle.getDerivado().getCodBar();
                    } else {
                        valor = ((Articulos) detalle.getProducto()).getCodBar();
                    }
                }
                break;
            case "umedida":
                // The unit is chosen in this order: the row's own unit, then the derived item's
                // unit, then the product's unit.
                if (detalle.getUnidad() != null) {
                    valor = detalle.getUnidad().getDescripcion();
                } else if (detalle.getDerivado() != null) {
                    valor = detalle.getDerivado().getUnidad().getDescripcion();
                } else {
                    valor = detalle.getProducto().getUnidad().getDescripcion();
                }
                break;
            case "packs":
                valor = detalle.getPacks();
                break;
            case "cantidad":
                // The quantity is turned into a double. A null quantity would fail here.
                valor = detalle.getCantidad().doubleValue();
                break;
            case "descripcion":
                if (detalle.getDerivado() != null) {
                    valor = detalle.getDerivado().getDescripcion();
                } else {
                    valor = detalle.getProducto().getDescripcion();
                }
                break;
            case "detalle":
                if (detalle.getDerivado() != null) {
                    valor = detalle.getDerivado().getDetalle();
                } else {
                    valor = detalle.getProducto().getDetalle();
                }
                break;
            case "familia":
                if (detalle.getProducto().getFamilia() != null) {
                    valor = detalle.getProducto().getFamilia().getDescripcion();
                }
                break;
            case "marca":
                if (detalle.getProducto().getMarca() != null) {
                    valor = detalle.getProducto().getMarca().getDescripcion();
                }
                break;
            case "categoria":
                if (detalle.getProducto().getCategoria() != null) {
                    valor = detalle.getProducto().getCategoria().getDescripcion();
                }
                break;
            case "clasificacion":
                if (detalle.getProducto().getClasificacion() != null) {
                    valor = detalle.getProducto().getClasificacion().getDescripcion();
                }
                break;
            case "precio":
                valor = detalle.getPrecio();
                break;
            case "descuento":
                valor = detalle.getDescuento();
                break;
            case "preciolista":
                // The configured number of price decimals is passed through to the detail's
                // list-price calculation.
                valor = detalle.getPrecioLista(Sistema.getInstance().getDecimalesPre());
                break;
            case "costo":
                valor = detalle.getCosto();
                break;
            case "monto":
                // The system flag decides whether the generic monto field shows the price amount
                // or the cost amount. The montocosto and montoprecio fields always give their own
                // amount.
                if (Sistema.getInstance().isPrecioInEg()) {
                    valor = detalle.getMontoPrecio();
                } else {
                    valor = detalle.getMontoCosto();
                }
                break;
            case "montocosto":
                valor = detalle.getMontoCosto();
                break;
            case "montoprecio":
                valor = detalle.getMontoPrecio();
                break;
            case "observaciones":
                // A leading plus sign marks the text, and the text is returned trimmed without it,
                // so " +Urgente " becomes "Urgente". Any other text is returned exactly as stored.
                if (detalle.getObservaciones()!= null 
                        && detalle.getObservaciones().trim().startsWith("+")) {
                    valor = detalle.getObservaciones().trim().substring(1);
                } else {
                    valor = detalle.getObservaciones();
                }
                break;
            case "vendedor":
                if (detalle.getVendedor() != null) {
                    valor = detalle.getVendedor().getNombre();
                }
                break;
            case "series":
                // The series text is set by cargarDatos only when serial tracking is on and at
                // least one serial was found.
                valor = detalle.getSeries();
                break;
            case "imagen":
                if (detalle.getProducto() instanceof Articulos) {
                    Articulos articulo = (Articulos) detalle.getProducto();
                    if (articulo.getImagen() != null) {
                        valor = articulo.getImagen();
                    }
                }
                break;
            default:
                valor = null;
        }
        return valor;
    }

    /**
     * Recupera el detalle de la operación actual
     */
    public void cargarDatos(OperacionesAlmacen operacion) {
        // A separate EntityManager is used for this load and is closed in the finally block, even
        // when loading fails.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            // Rows are sorted by product code or product description according to the
            // configuration. Any other setting sorts them by the order stored in the detail key.
            switch (Sistema.getInstance().getOrdenDetalle()) {
                case CODIGO:
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion"
                            + " ORDER BY d.idproducto.codigo",
                            DetalleOperacion.class);
                    break;
                case DESCRIPCION:
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion"
                            + " ORDER BY d.idproducto.descripcion",
                            DetalleOperacion.class);
                    break;
                default:
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion"
                            + " ORDER BY d.iddetallepk.orden",
                            DetalleOperacion.class);
                    break;
            }
            qr.setParameter("operacion", operacion);
            detalleList = qr.getResultList();
            // With combo detail off, every row that has a root is removed. index only moves
            // forward when nothing is removed, because remove shifts later rows down one place.
            // For rows A, B(root), C(root), D, position 1 removes B, then removes C, then keeps D.
            if (!Sistema.getInstance().isDetalleCombo()) {
                int index = 0;
                while (index < detalleList.size()) {
                    if (detalleList.get(index).getIdRaiz() != null) {
                        detalleList.remove(index);
                    } else {
                        index++;
                    }
                }
            }
            if (Sistema.getInstance().getSeries() != TipoSerie.NINGUNO) {
                for (DetalleOperacion detalle : detalleList) {
                    // Serials are matched by operation and product, not by the detail row, so two
                    // rows with the same product get the same list.
                    qr = em.createQuery("SELECT m FROM MovSerie m WHERE "
                            + "m.idoperacion = :operacion AND m.idserie.idproducto = :producto "
                            + "ORDER BY m.idserie.numero", MovSerie.class);
                    qr.setParameter("operacion", operacion);
                    qr.setParameter("producto", detalle.getProducto());
                    List<MovSerie> movlist = qr.getResultList();
                    String series = "";
                    for (MovSerie movserie : movlist) {
                        // Each serial number is prefixed with "S/" and followed by ", ". The
                        // trailing separator is then cut off, so numbers 10 and 12 give "S/10,
                        // S/12".
                        series += "S/" + movserie.getSerie().getNumero() + ", ";
                    }
                    if (!series.isEmpty()) {
                        series = series.substring(0, series.length() - 2);
                        detalle.setSeries(series);
                    }
                }
            }
        } catch (Exception ex) {
            // If the failure happened before the query result was assigned, an empty list makes
            // next end the report at once instead of failing. Rows loaded before a later failure
            // are kept.
            Logger.getLogger(OperacionesDS.class.getName()).log(Level.SEVERE, null, ex);
            if (detalleList == null) {
                detalleList = new ArrayList<>();
            }
        } finally {
            em.close();
        }
    }

}
