/*
 * Feeds a JasperReports report with the detail rows of a warehouse reconciliation, or with a
 * single row that carries one string. The operation constructor loads the rows at once through
 * cargarDatos; the string constructor loads nothing and puts both methods into single-row mode.
 * The report engine calls next to move indice forward, then getFieldValue to read each named field
 * of the current row.
 */
package brimevel.dsm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleConciliacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;

public class ConciliacionesDS implements JRDataSource {
    
    /**
     * Null until cargarDatos succeeds, and stays null if loading fails.
     */
    protected List<DetalleConciliacion> detalleList;
    /**
     * Starts before the first row; next must run once before any field is read.
     */
    protected int indice = -1;
    /**
     * When set, overrides the row list for both next and getFieldValue.
     */
    private String data = null;
    
    public ConciliacionesDS(OperacionesAlmacen operacion) {
        cargarDatos(operacion);
    }
    
    public ConciliacionesDS(String data) {
        this.data = data;
    }
    
    @Override
    public boolean next() throws JRException {
        if (data != null) {
            // Yields exactly one row: indice goes from -1 to 0 (true), then to 1 (false).
            return ++indice < 1;
        } else {
            // A null list ends the report at once, and the short-circuit leaves indice unchanged
            // in that case.
            return detalleList != null && ++indice < detalleList.size();
        }
    }
    
    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        Object valor = null;
        if (data != null) {
            // Every field name receives the same string.
            return data;
        } else {
            DetalleConciliacion detalle = detalleList.get(indice);
            // Field names not listed here return null.
            switch (jrf.getName()) {
                case "codigo":
                    // A derived item takes precedence over its base product for the code.
                    if (detalle.getDerivado() != null) {
                        valor = detalle.getDerivado().getCodigo();
                    } else {
                        valor = detalle.getProducto().getCodigo();
                    }
                    break;
                case "codbar":
                    // Bar codes exist only for Articulos products; any other product yields null.
                    if (detalle.getProducto() instanceof Articulos) {
                        if (detalle.getDerivado() != null) {
                            valor = detalle.getDerivado().getCodBar();
                        } else {
                            valor = ((Articulos) detalle.getProducto()).getCodBar();
                        }
                    }
                    break;
                case "umedida":
                    // The unit set on the detail line wins, then the derived item's unit, then the
                    // product's.
                    if (detalle.getUnidad() != null) {
                        valor = detalle.getUnidad().getDescripcion();
                    } else if (detalle.getDerivado() != null) {
                        valor = detalle.getDerivado().getUnidad().getDescripcion();
                    } else {
                        valor = detalle.getProducto().getUnidad().getDescripcion();
                    }
                    break;
                case "unidades":
                    // Always the product's unit count, even when the displayed unit comes from the
                    // detail or a derived item.
                    valor = detalle.getProducto().getUnidad().getUnidades();
                    break;
                case "packs":
                    valor = detalle.getPacks();
                    break;
                case "cantidad":
                    valor = detalle.getCantidadFisica();
                    break;
                case "entrada":
                    valor = detalle.getEntrada();
                    break;
                case "salida":
                    valor = detalle.getSalida();
                    break;
                case "inventario":
                    valor = detalle.getInventario();
                    break;
                case "descripcion":
                    valor = detalle.getProducto().getDescripcion();
                    break;
                case "detalle":
                    valor = detalle.getProducto().getDetalle();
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
                case "costo":
                    valor = detalle.getCosto();
                    break;
                case "costou":
                    // Cost per single unit of the pack. Example: costo 120 with a unit of 12 gives
                    // 10.
                    valor = detalle.getCosto() / detalle.getProducto().getUnidad().getUnidades();
                    break;
                case "observaciones":
                    // One leading plus sign is stripped after trimming, so " +roto " prints
                    // "roto"; any other text is returned untrimmed.
                    if (detalle.getObservaciones() != null && detalle.getObservaciones().trim().startsWith("+")) {
                        valor = detalle.getObservaciones().trim().substring(1);
                    } else {
                        valor = detalle.getObservaciones();
                    }
                    break;
            }
            return valor;
        }
    }
    
    public void cargarDatos(OperacionesAlmacen operacion) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            // The global detail order setting picks the sort: by product code, by product
            // description, or by the stored line order for any other value.
            switch (Sistema.getInstance().getOrdenDetalle()) {
                case CODIGO:
                    qr = em.createQuery("SELECT d FROM DetalleConciliacion d WHERE d.idoperacion = :operacion ORDER BY d.idproducto.codigo", DetalleConciliacion.class);
                    break;
                case DESCRIPCION:
                    qr = em.createQuery("SELECT d FROM DetalleConciliacion d WHERE d.idoperacion = :operacion ORDER BY d.idproducto.descripcion", DetalleConciliacion.class);
                    break;
                default:
                    qr = em.createQuery("SELECT d FROM DetalleConciliacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleConciliacion.class);
                    break;
            }
            qr.setParameter("operacion", operacion);
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            // A failed load is only logged, leaving the report with no rows.
            Logger.getLogger(ConciliacionesDS.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The manager is closed after loading, so the rows are read later as detached
            // entities.
            em.close();
        }
    }
    
}
