/*
 * Supplies one quotation's detail lines to a JasperReports report, one row per printable line. The
 * constructor loads and sorts the lines in a single query. next() then moves a cursor shared with
 * getFieldValue, skipping subproduct lines. getFieldValue maps each field name to a value of the
 * line under that cursor. The quotation itself is kept only to give the total that every row
 * repeats.
 */
package brimevel.dsm;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import brimevel.Sistema;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.com.DBM;
import brimevel.prd.ent.SubProductos;

/**
 * JasperReports source for quotation lines. Lines whose product is a SubProductos are skipped.
 */
public class CotizacionDS implements JRDataSource {

    /**
     * Not null once the constructor ends, because a failed query leaves an empty list instead.
     */
    private List<DetalleCotizacion> detalleList;
    private final Cotizaciones cotizacion;
    /**
     * The shared cursor. It starts at -1 so that the first next() call lands on index 0.
     */
    private int indice = -1;

    /**
     * Lines are loaded here, sorted the same way as the other detail reports.
     */
    public CotizacionDS(Cotizaciones cotizacion) {
        this.cotizacion = cotizacion;
        // The manager is opened only for this load and closed in finally, so the lines are held
        // detached once the constructor returns.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            switch (Sistema.getInstance().getOrdenDetalle()) {
                case CODIGO:
                    qr = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion = :cotizacion ORDER BY d.idproducto.codigo", DetalleCotizacion.class);
                    break;
                case DESCRIPCION:
                    qr = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion = :cotizacion ORDER BY d.idproducto.descripcion", DetalleCotizacion.class);
                    break;
                // Any other setting value falls back to the stored line order.
                default:
                    qr = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion = :cotizacion ORDER BY d.iddetallepk.orden", DetalleCotizacion.class);
                    break;
            }           
            qr.setParameter("cotizacion", cotizacion);
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(CotizacionDS.class.getName()).log(Level.SEVERE, null, ex);
            // With an empty list, next() returns false on its first call, so the report gets no
            // rows instead of failing on a null list.
            detalleList = Collections.emptyList();
        } finally {
            em.close();
        }
    }

    @Override
    public boolean next() throws JRException {
        boolean print = false;        
        // Skips SubProductos lines. Example: with lines [A, Sub, B], the calls return A, then B,
        // then false.
        while (!print) {
            // Past the end, indice keeps growing on each call, so every later call also returns
            // false.
            if (++indice >= detalleList.size()) {
                break;
            }
            print = true;
            if (detalleList.get(indice).getProducto() instanceof SubProductos) {
                print = false;
            }
        }
        // True only when the loop stopped on a printable line.
        return indice < detalleList.size();
    }

    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        Object valor;
        // This relies on a prior next() that returned true, since only then does indice point
        // inside the list.
        DetalleCotizacion detalle = detalleList.get(indice);
        switch (jrf.getName()) {
            case "total":
                // The quotation total, repeated on every row.
                valor = cotizacion.getMonto();
                break;
            case "codigo":
                // A derived product, when present, supplies the code, description and detail.
                if (detalle.getDerivado() != null) {
                    valor = detalle.getDerivado().getCodigo();
                } else {
                    valor = detalle.getProducto().getCodigo();
                }
                break;
            case "cantidad":
                valor = detalle.getCantidad();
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
            case "precio":
                valor = detalle.getPrecio();
                break;
            case "descuento":
                valor = detalle.getDescuento();
                break;
            case "monto":
                // This is the line's own amount, unlike "total", which is the whole quotation's.
                valor = detalle.getMontoPrecio();
                break;
            case "observaciones":
                valor = detalle.getObservaciones();
                break;
            case "familia":                
                // Starting from null makes a missing family, brand or category print as an empty
                // value instead of failing.
                valor = null;
                // Family, brand and category always come from the base product.
                if (detalle.getProducto().getFamilia() != null) {
                    valor = detalle.getProducto().getFamilia().getDescripcion();
                }
                break;
            case "marca":
                valor = null;
                if (detalle.getProducto().getMarca() != null) {
                    valor = detalle.getProducto().getMarca().getDescripcion();
                }
                break;
            case "categoria":
                valor = null;
                if (detalle.getProducto().getCategoria() != null) {
                    valor = detalle.getProducto().getCategoria().getDescripcion();
                }
                break;
            case "umedida":
                // The unit comes from the detail first, then from the derived product, then from
                // the base product.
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
            // Field names not listed here give null rather than raising an error.
            default:
                valor = null;
                break;
        }
        return valor;
    }
}
