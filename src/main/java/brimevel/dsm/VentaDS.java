/*
 * Reuses the operation data source for a sale. next skips every row whose product is a
 * SubProductos, while getFieldValue adds bonus, tax and root fields and hands every other name to
 * OperacionesDS. A tax set on the client's type overrides each product's own tax.
 */
package brimevel.dsm;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.cli.ent.Ventas;
import brimevel.prd.ent.SubProductos;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Impuestos;

public class VentaDS extends OperacionesDS implements JRDataSource {

    /**
     * Stays null unless the sale's client has a type that carries a tax. In that case the iva
     * field uses it for every row.
     */
    Impuestos impuesto = null;

    public VentaDS(Ventas venta) {
        super(venta);
        if (venta.getCliente().getTipo() != null) {
            if (venta.getCliente().getTipo().getImpuesto() != null) {
                impuesto = venta.getCliente().getTipo().getImpuesto();
            }
        }
    }

    @Override
    public boolean next() throws JRException {
        boolean print = false;
        // The loop keeps advancing past sub-product rows. For rows P, Sub, Q, a second call steps
        // from P over Sub and stops on Q. Once past the end, print stays true, the loop exits, and
        // next returns false.
        while (!print) {
            indice++;
            print = true;
            if (indice < detalleList.size()) {
                if (detalleList.get(indice).getProducto() instanceof SubProductos) {
                    print = false;
                }
            }
        }
        return indice < detalleList.size();
    }

    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        // The row is read before the field name is checked, so even delegated fields need a prior
        // next call that returned true.
        DetalleOperacion detalle = detalleList.get(indice);
        Object valor;
        switch (jrf.getName()) {
            case "cantidadbono":
                valor = detalle.getCantidadBono().doubleValue();
                break;
            case "bonificacion":
                valor = detalle.getBonificaion().doubleValue();
                break;
            case "preciolista":
                valor = detalle.getPrecioLista(Sistema.getInstance().getDecimalesPre());
                break;
            case "monto":
                // Always the price amount, unlike the base class where a system flag can switch it
                // to cost.
                valor = detalle.getMontoPrecio();
                break;
            case "iva":
                Impuestos impto = impuesto;
                if (impto == null) {
                    impto = detalle.getProducto().getImpuesto();
                }
                // The tax rate only decides between zero and the system's IVA calculation on the
                // price amount. Any non-zero rate gives the same calculation.
                if (impto.getValor().doubleValue() == 0) {
                    valor = 0d;
                } else {
                    valor = SistemaSTM.getInstance().getValorIVA(detalle.getMontoPrecio());
                }
                break;
            case "idraiz":
                valor = detalle.getIdRaiz();
                break;
            default:
                return super.getFieldValue(jrf);
        }
        return valor;
    }

}
