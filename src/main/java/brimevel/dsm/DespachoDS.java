package brimevel.dsm;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import brimevel.ent.DetalleDespacho;

/**
 * JasperReports source for the lines of a dispatch, one record per line as the dispatch screen
 * holds them. The header data (client, document, number, date, total) goes to the report as
 * parameters set by the caller.
 */
public class DespachoDS implements JRDataSource {

    private final List<DetalleDespacho> detalleList;
    private int indice = -1;

    public DespachoDS(List<DetalleDespacho> detallelist) {
        this.detalleList = detallelist;
    }

    @Override
    public boolean next() throws JRException {
        return ++indice < detalleList.size();
    }

    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        Object valor;
        DetalleDespacho detalle = detalleList.get(indice);
        switch (jrf.getName()) {
            case "codigo":
                valor = detalle.getProducto().getCodigo();
                break;
            case "descripcion":
                valor = detalle.getProducto().getDescripcion();
                break;
            case "detalle":
                valor = detalle.getProducto().getDetalle();
                break;
            case "umedida":
                // The unit of the line first, then the product's own unit.
                valor = null;
                if (detalle.getUnidad() != null) {
                    valor = detalle.getUnidad().getDescripcion();
                } else if (detalle.getProducto().getUnidad() != null) {
                    valor = detalle.getProducto().getUnidad().getDescripcion();
                }
                break;
            case "debe":
                valor = detalle.getDebe();
                break;
            case "haber":
                // The quantity delivered or returned with this dispatch.
                valor = detalle.getHaber();
                break;
            case "saldo":
                // The balance pending before this dispatch.
                valor = detalle.getSaldo();
                break;
            case "pendiente":
                // The balance still pending after this dispatch. For example, a saldo of 6 with
                // haber 4 leaves 2.
                valor = detalle.getSaldo() - detalle.getHaber();
                break;
            case "precio":
                valor = detalle.getPrecio();
                break;
            case "monto":
                valor = null;
                if (detalle.getPrecio() != null) {
                    valor = detalle.getHaber() * detalle.getPrecio();
                }
                break;
            default:
                valor = null;
                break;
        }
        return valor;
    }
}
