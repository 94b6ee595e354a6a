/*
 * Swing table model for the detail lines of a sale, with columns chosen at construction from the
 * system settings in Sistema. getValueAt and setValueAt dispatch on the lowercased column header.
 * Quantity edits check stock, reprice the row through Tools.asignarCantidad and refresh collection
 * totals. Price, discount and amount edits pass a permission check whose result is held in the
 * validar flag. Combo component rows are kept apart from the visible rows and joined to them by
 * getDetalleList, and clearData resets all of this state.
 */
package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoOpcion;
import nescer.system.utl.NsrTools;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.prd.enu.TipoPrecio;
import brimevel.prd.enu.TipoSerie;
import brimevel.prd.enu.TipoUnidades;
import brimevel.stm.ent.TiposClientes;
import brimevel.stm.ent.Vendedores;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoExistencia;
import brimevel.stm.enu.TipoValidacion;
import brimevel.utl.Tools;

public class DetalleVentaTableModel extends DetalleOperacionTableModel {

    
    /**
     * Component rows of combos, kept outside the visible rows; sumDetalleCombo rescales them and
     * getDetalleList appends them after the visible rows.
     */
    private List<DetalleOperacion> comboList;
    /**
     * Whether a user authorization is currently held. It is set by Tools.validarUsuario prompts
     * and kept after an edit only when validation is POR_OPERACION; otherwise it is cleared, so
     * the next restricted edit asks again.
     */
    protected boolean validar;
    /**
     * When true, a quantity of exactly 0 is accepted in the cantidad column; otherwise only
     * positive quantities are.
     */
    private boolean iszero;
    /**
     * Running quantity per classification id, kept current by addToColeccion from each row's old
     * and new quantity.
     */
    private Map<Integer, Double> coleccion;
    /**
     * Header of the tax-type column, "Tipo" or null; getValueAt matches it in its default branch
     * because it is not a constant.
     */
    private String coltipo;

    public DetalleVentaTableModel() {
        // Without a seller flag, no Servicio column is created.
        this(false);
    }

    public DetalleVentaTableModel(boolean isvendedor) {
        this.editables = new String[]{"serie", "servicio", "cantidad", "precio", "precio final", "% descuento", "monto"};        
        tipodouble = new String[]{"cantidad", "precio", "precio lista", "descuento", "% descuento", "precio final", "monto"};        
        packs = Sistema.getInstance().getPacksDescrip();
        if (packs != null) {
            // With a packs description, the numeric-column list is rebuilt so that it includes the
            // packs column by its lowercased name.
            tipodouble = new String[]{"cantidad", "precio lista", "descuento", "% descuento", "precio final", "monto", packs.toLowerCase()};
        }
        validar = false;
        // Price headers: two columns by default, three when the price-list option is on.
        String precio = "Precio,Descuento";
        String unidades = null;
        String servicio = null;
        String serie = null;
        coltipo = null;
        if (Sistema.getInstance().getPrecioLista() == TipoOpcion.SI) {
            precio = "Precio Lista,% Descuento,Precio Final";
        }
        if (Sistema.getInstance().getTipoUnidades() != TipoUnidades.NINGUNA) {
            unidades = "UMedida";
        }
        if (isvendedor) {
            servicio = "Servicio";
        }        
        if (Sistema.getInstance().getSeries() == TipoSerie.POR_DETALLE) {
            serie = "Serie";
        }
        if (Sistema.getInstance().isColImpuesto()) {
            coltipo = "Tipo";
        }
        // Concatenating a null String yields the text "null", so every disabled column appears as
        // that token and the three replacements below remove it. With all options off the header
        // ends as Cantidad, Código, Descripción, Precio, Descuento, Monto.
        String cols = servicio + "," + serie + ",Cantidad," + unidades + "," + packs + ",Código,Descripción," + precio + ",Monto," + coltipo;
        // Three passes are needed because adjacent tokens share a comma: ",null,null," loses only
        // one token here, and the next replacement removes the other.
        cols = cols.replace(",null,", ",");
        cols = cols.replace("null,", "");
        cols = cols.replace(",null", "");
        this.columnNames = cols.split(",");
        // Runs last so that the lists and this class's flags start empty.
        clearData();
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Returns null for every cell while there is no detail list.
        Object value = null;
        if (this.detalleList != null) {
            DetalleOperacion detalle = this.detalleList.get(row);
            String colname = getColumnName(column).toLowerCase();
            switch (colname) {
                case "servicio":
                    if (detalle.getVendedor() != null) {
                        value = detalle.getVendedor().getNombre();
                    }
                    break;
                case "precio lista":
                    // Price columns are read with the configured number of price decimals.
                    value = detalle.getPrecioLista(Sistema.getInstance().getDecimalesPre());
                    break;
                case "precio":
                case "precio final":
                    value = detalle.getPrecio();
                    break;
                case "monto":
                    value = detalle.getMontoPrecio();
                    break;
                case "% descuento":
                    value = detalle.getPrcDescuento(Sistema.getInstance().getDecimalesPre());
                    break;
                default:
                    if (coltipo != null && colname.equals(coltipo.toLowerCase())) {
                        value = detalle.getTipoImp();
                    } else {
                        // Any other column is resolved by the base class from the lowercased
                        // header.
                        value = getValue(detalle, colname);
                    }
                    break;
            }
        }
        return value;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        DetalleOperacion detalle = this.detalleList.get(row);
        String colname = getColumnName(column).toLowerCase();
        // Edits on rows without a product are ignored silently.
        if (detalle.getProducto() != null) {
        switch (colname) {
            case "servicio":
                detalle.setVendedor((Vendedores) value);
                fireTableCellUpdated(row, column);
                break;
            case "cantidad":
                // Non-numeric text and negative quantities are ignored; zero passes only when
                // iszero is set.
                if (NsrTools.isDouble(value.toString())) {
                    double cantidad = Double.parseDouble(value.toString());
                    if ((cantidad > 0) || (cantidad == 0 && iszero)) {
                        if (!(detalle.getProducto() instanceof Combos)) {
                            boolean flag = true;
                            // Stock is checked only in TODA_OPERACION mode, and not for
                            // quotations, VENTA_CUENTA or VENTA_NDI documents.
                            if (Sistema.getInstance().getExistencia() == TipoExistencia.TODA_OPERACION
                                    && getOperacion().getDocumento().getTipo() != TipoDocumento.COTIZACION
                                    && getOperacion().getDocumento().getTipo() != TipoDocumento.VENTA_CUENTA
                                    && getOperacion().getDocumento().getTipo() != TipoDocumento.VENTA_NDI) {//Existencia global (nivel almacen)                                    
                                double cantidadtmp = cantidad;//nueva cantidad                                    
                                // Only the increase over the saldo is checked. For example, a
                                // saldo of 5 raised to 8 checks 3 units, and lowering the quantity
                                // skips the check.
                                if (cantidadtmp > detalle.getSaldo()) {//solo si es nuevo valor
                                    cantidadtmp = cantidadtmp - detalle.getSaldo();//diferencia para Verificarexistencia
                                    // The derived item's stock is checked instead of the product's
                                    // when a derived item is present.
                                    if (detalle.getDerivado() != null) {
                                        flag = Tools.verificarExistencia(getOperacion().getAlmacen(), detalle.getDerivado(), cantidadtmp, detalle.getUnidad());
                                    } else {
                                        flag = Tools.verificarExistencia(getOperacion().getAlmacen(), detalle.getProducto(), cantidadtmp, detalle.getUnidad());
                                    }
                                }
                            }
                            if (flag) {
                                // The old quantity is captured before asignarCantidad changes the
                                // row, so the collection total can swap the old contribution for
                                // the new one.
                                Double oldvalue = detalle.getCantidad().doubleValue();
                                TiposClientes tipoc = null;
                                // The client type stays null when the sale has no client.
                                if (((Ventas) getOperacion()).getCliente() != null) {
                                    tipoc = ((Ventas) getOperacion()).getCliente().getTipo();
                                }
                                Tools.asignarCantidad(detalle, cantidad, tipoc);                                
                                // After a collection total changes, every row of the same
                                // classification is recalculated, not only the edited one.
                                if (detalle.getProducto().getClasificacion() != null && Sistema.getInstance().isColeccion()) {
                                    addToColeccion(detalle.getProducto().getClasificacion().getIdclase(), oldvalue, cantidad);
                                    recargarColecciones(detalle.getProducto().getClasificacion().getIdclase(), tipoc);
                                }
                            }
                        } else {
                            // Combos skip the stock check; setting the combo's quantity rescales
                            // its component rows.
                            detalle.setSalida(cantidad);
                            sumDetalleCombo(detalle);
                        }                        
                        // Fires for every accepted quantity, including when the stock check failed
                        // and nothing changed.
                        fireTableRowsUpdated(row, row);
                    }
                }
                break;
            case "precio":
            case "precio final":
                if (value != null) {
                    asignarPrecio(detalle, Double.valueOf(value.toString()), row);
                }
                break;
            case "monto":
                // Combos and negative amounts are ignored. An amount below the current one needs
                // authorization, and an equal or higher amount is applied directly.
                if (!(detalle.getProducto() instanceof Combos)) {
                    if (NsrTools.isDouble(value.toString())) {
                        double newmonto = Double.parseDouble(value.toString());
                        boolean flag = false;
                        if (newmonto < 0) {
                            return;
                        }
                        if (newmonto < detalle.getMontoPrecio()) {
                            if (!validar) {//sin privilegio
                                validar = Tools.validarUsuario("Usuario sin privilegio para modificar monto.");
                            }
                        } else {//mayor o igual al viejo monto
                            flag = true;
                        }
                        if (flag || validar) {//con permiso                        
                            // The authorization survives only in POR_OPERACION mode, so one prompt
                            // covers the rest of the operation; in any other mode it is consumed
                            // by this edit.
                            validar = validar && Sistema.getInstance().getValidacion() == TipoValidacion.POR_OPERACION;
                            // The discount is reset to 0 before the amount is set.
                            detalle.setDescuento(0d, Sistema.getInstance().getDecimalesPre());
                            detalle.setMontoPrecio(newmonto, Sistema.getInstance().getDecimalesPre());
                            fireTableRowsUpdated(row, row);
                        }
                    }
                }
                break;
            case "serie":
                // The serial must appear in an ENTRADA operation for this product; the cost
                // recorded with that entry becomes the row's cost.
                if (detalle.getProducto().isSerie()) {
                    Double costo = getCostoSerie(detalle.getProducto(), value.toString());// Verificar si existe la serie en las Entradas.
                    if (costo != null) {
                        detalle.setSerie(value.toString());
                        detalle.setCosto(costo);
                        fireTableCellUpdated(row, column);
                    } else {
                        JOptionPane.showMessageDialog(null, "Número de serie no válido.", "Aviso", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(null, "Producto sin numero de serie.", "Aviso", JOptionPane.ERROR_MESSAGE);
                }
                break;
            case "% descuento":
                if (value != null) {
                    // The percentage is negated so that asignarPrecio takes it as a discount rate:
                    // typing 10 passes -10.
                    asignarPrecio(detalle, -Double.valueOf(value.toString()), row);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * When agrupar is set and getDetalleRow finds a matching row, quantity and amount are added
     * onto it; otherwise the detail is appended, subject to maxrows. For example, a row with 2
     * units and 20.00 plus a detail with 1 unit and 10.00 becomes 3 units and 30.00.
     */
    @Override
    public void addRow(DetalleOperacion detalle, boolean agrupar) {
        if (detalleList == null) {
            detalleList = new ArrayList<>();
        }
        boolean newrow = true;
        if (agrupar) {//Agrupar productos por unidad.

            int row = this.getDetalleRow(detalle);
            if (row != -1) {//si encuentra el producto
                Double cantidad = detalleList.get(row).getSalida() + detalle.getSalida();
                Double monto = detalleList.get(row).getMontoPrecio() + detalle.getMontoPrecio();
                detalleList.get(row).setSalida(cantidad);
                detalleList.get(row).setMontoPrecio(monto, Sistema.getInstance().getDecimalesPre());
                fireTableRowsUpdated(row, row);
                newrow = false;
            }
        }
        if (newrow) {//nuevo detalle
            int row = detalleList.size();
            // A maxrows of 0 or less means no limit; at the limit a message is shown and the
            // detail is dropped.
            if (DetalleVentaTableModel.this.maxrows > 0 && row >= DetalleVentaTableModel.this.maxrows) {
                JOptionPane.showMessageDialog(null, "Ha llegado al máximo(" + DetalleVentaTableModel.this.maxrows + " filas) del detalle.", "Detalle Venta", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            detalleList.add(detalle);
            fireTableRowsInserted(row, row);
        }
    }

    @Override
    public void clearData() {
        // Clears the base data, then the authorization, zero flag, combo components and collection
        // totals kept here.
        super.clearData();
        this.validar=false;
        this.comboList = null;
        this.iszero = false;
        this.coleccion = null;
    }

    @Override
    public List<DetalleOperacion> getDetalleList() {
        // Builds a new list holding the visible rows followed by the combo components. The list is
        // empty while detalleList is null, even when combos exist, and the row objects themselves
        // are shared.
        List<DetalleOperacion> detallelist = new ArrayList<>();
        if (this.detalleList != null) {
            for (DetalleOperacion detalle : this.detalleList) {
                detallelist.add(detalle);
            }
            if (comboList != null) {
                for (DetalleOperacion detalle : this.comboList) {
                    detallelist.add(detalle);
                }
            }
        }
        return detallelist;
    }

    /**
     * Metodo para agregar productos juego de colecciones.
     */
    public void addToColeccion(Integer key, double oldvalue, Double newvalue) {
        // A key not yet stored starts at 0. The old contribution is swapped for the new one: a
        // stored 10 with a row going from 3 to 5 becomes 12.
        if (coleccion == null) {
            coleccion = new HashMap<>();
        }
        Double value = coleccion.get(key);
        if (value == null) {
            value = 0d;
        }
        value = value - oldvalue + newvalue;
        coleccion.put(key, value);
    }

    /**
     * Metodo para obtener la cantidad acumulada de una coleccion.
     */
    public Double getFromColeccion(Integer key) {
        // Null both before any collection is recorded and for a key never stored.
        if (coleccion == null) {
            return null;
        }
        return coleccion.get(key);
    }

    /**
     * Component rows carry their per-unit factor in valorTemp, which sumDetalleCombo multiplies by
     * the combo quantity.
     */
    public void addDetalleCombo(DetalleOperacion detalle) {
        if (comboList == null) {
            comboList = new ArrayList<>();
        }
        comboList.add(detalle);
    }

    /**
     * Component rows whose idRaiz equals the combo's product id get a salida of the combo quantity
     * times their factor; a combo of 3 with factor 2 gives 6.
     */
    public void sumDetalleCombo(DetalleOperacion dcombo) {
        if (comboList != null) {
            for (DetalleOperacion detalle : comboList) {
                if (Objects.equals(detalle.getIdRaiz(), dcombo.getProducto().getIdproducto())) {
                    Double salida = dcombo.getCantidad().doubleValue() * detalle.getValorTemp();
                    detalle.setSalida(salida);
                }
            }
        }
    }

    /**
     * Sum of amounts minus sum of costs, reusing costo for the result, rounded half-even to 2
     * decimals. Going through toString keeps the decimal text instead of the binary expansion, so
     * 12.345 rounds to 12.34.
     */
    public double getUtilidadVenta() {
        if (this.detalleList != null) {
            Double costo = 0d;
            Double precio = 0d;
            for (DetalleOperacion detalle : this.detalleList) {
                costo += detalle.getMontoCosto();
                precio += detalle.getMontoPrecio();
            }
            costo = precio - costo;
            BigDecimal utilidad = new BigDecimal(costo.toString()).setScale(2, RoundingMode.HALF_EVEN);
            return utilidad.doubleValue();
        }
        return 0d;
    }

    /**
     * Totals getMontoCostoProducto over the visible rows, with the same 2-decimal half-even
     * rounding.
     */
    public Double getCostoVenta() {
        if (this.detalleList != null) {
            Double tcosto = 0d;
            for (DetalleOperacion detalle : this.detalleList) {
                tcosto += detalle.getMontoCostoProducto();
            }
            BigDecimal total = new BigDecimal(tcosto.toString()).setScale(2, RoundingMode.HALF_EVEN);
            return total.doubleValue();
        }
        return 0d;
    }

    /**
     * Scales every price by newmonto/monto: a monto of 200 and a newmonto of 180 give 0.9, so a
     * price of 50 becomes 45. A monto of 0 gives a factor of Infinity or NaN under double
     * division.
     */
    public void distribuirPrecios(Double monto, Double newmonto) {
        if (detalleList != null) {
            Double desc = newmonto / monto;//porcentaje
            for (DetalleOperacion detalle : detalleList) {
                Double newprecio = (detalle.getPrecio() * desc);
                detalle.setPrecio(newprecio, Sistema.getInstance().getDecimalesPre());
            }
            fireTableDataChanged();
        }
    }

    /**
     * Applies the same discount percentage to each visible row, using the configured decimals and
     * price rounding.
     */
    public void distribuirPrecios(Double porcentaje) {
        if (detalleList != null) {
            for (DetalleOperacion detalle : detalleList) {
                detalle.setPrcDescuento(porcentaje, Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
            }
            fireTableDataChanged();
        }
    }

    public Double getTotalBono() {
        if (this.detalleList != null) {
            // Bonus amounts are summed as BigDecimal from their text form and returned as a
            // double.
            BigDecimal bigtotal = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_EVEN);
            for (int i = 0; i < this.detalleList.size(); i++) {
                DetalleOperacion detalle = this.detalleList.get(i);
                BigDecimal bigmonto = new BigDecimal(detalle.getMontoBono().toString());
                bigtotal = bigtotal.add(bigmonto);
            }
            return bigtotal.doubleValue();
        }
        return 0d;
    }

    public Double getTotalSer() {
        if (this.detalleList != null) {
            BigDecimal bigtotal = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_EVEN);
            for (int i = 0; i < this.detalleList.size(); i++) {
                DetalleOperacion detalle = this.detalleList.get(i);
                // Only rows whose product is a Servicios count toward this total.
                if (detalle.getProducto() instanceof Servicios) {
                    BigDecimal bigmonto = new BigDecimal(detalle.getMontoPrecio().toString());
                    bigtotal = bigtotal.add(bigmonto);
                }
            }
            return bigtotal.doubleValue();
        }
        return 0d;
    }

    public boolean isValidar() {
        return validar;
    }

    public void setValidar(boolean value) {
        this.validar = value;
    }

    public boolean isZero() {
        return iszero;
    }

    public void setZero(boolean value) {
        this.iszero = value;
    }

    public void recargarColecciones(int idclase, TiposClientes tipoc) {
        // The total may be null if nothing is recorded for this class yet.
        Double cantidadtotal = getFromColeccion(idclase);
        for (int index = 0; index < this.detalleList.size(); index++) {
            if (this.detalleList.get(index).getProducto().getClasificacion() != null
                    && idclase == this.detalleList.get(index).getProducto().getClasificacion().getIdclase()) {
                // Stores the class total in valorTemp and then reruns asignarCantidad with the
                // row's current quantity, so the row is recalculated with the collection total
                // available.
                this.detalleList.get(index).setValorTemp(cantidadtotal);
                Tools.asignarCantidad(this.detalleList.get(index), this.detalleList.get(index).getCantidad().doubleValue(), tipoc);
                fireTableRowsUpdated(index, index);
            }
        }
    }

    public void recargarPrecios(TiposClientes tipoc) {
        if (detalleList != null) {
            for (int index = 0; index < this.detalleList.size(); index++) {
                // Recalculates every row with its current quantity for the given client type.
                Tools.asignarCantidad(this.detalleList.get(index), this.detalleList.get(index).getCantidad().doubleValue(), tipoc);
                fireTableRowsUpdated(index, index);
            }
        }
    }

    public boolean verificarPrecioDescuento(AsignacionPrecios asignacion) {
        boolean result = false;
        // Only DESCUENTO-type prices are evaluated; any other type yields false.
        if (detalleList != null && asignacion.getPrecio().getTipo() == TipoPrecio.DESCUENTO) {            
            Double cantidad = 0d;
            Double precio = asignacion.getValorPrecio(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
            Double preciomenor = precio;
            Integer filas = 0;//Filas/cantidades que usaron el mismo lista 
            for (int index = 0; index < this.detalleList.size(); index++) {
                DetalleOperacion detalle = detalleList.get(index);
                // A row counts when its text of applicable prices contains this price's
                // description; its quantity is added, the lowest price is tracked and the row is
                // counted.
                if (detalle.getAsgPrecios() != null && detalle.getAsgPrecios().contains(asignacion.getPrecio().getDescripcion())) {
                    cantidad += detalle.getCantidad().doubleValue();
                    if (detalle.getPrecio() < preciomenor) {
                        preciomenor = detalle.getPrecio();//encontrar precio menor
                    }
                    filas++;
                }
                // A row already assigned this price has its quantity taken back out. For example,
                // rows of 3 and 2 that both list the price, with the 2 already assigned, give C=3
                // and F=2.
                if (detalle.getAsgPrecio() != null && detalle.getAsgPrecio().getPrecio().equals(asignacion.getPrecio())) {
                    cantidad -= detalle.getCantidad().doubleValue();
                }
            }
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("C", cantidad);
            parametros.put("F", filas);
            parametros.put("PMN", preciomenor);
            parametros.put("P", precio);
            // The price's formula sees C, F, PMN and P; only a Boolean result is used, and
            // anything else leaves false.
            Object eval = NsrTools.evaluateFormulaObj(asignacion.getPrecio().getFormulaPre(), parametros);
            if (eval instanceof Boolean) {
                result = (Boolean) eval;
            }
        }
        return result;
    }

    /**
     * A positive value is the new price; a value of 0 or less is a discount percentage. Combos are
     * never repriced here.
     */
    private void asignarPrecio(DetalleOperacion detalle, Double value, int row) {
        if (!(detalle.getProducto() instanceof Combos)) {
            boolean flag = false;
            BigDecimal newprecio = new BigDecimal(value.toString());
            BigDecimal precio = BigDecimal.ZERO;
            BigDecimal preciodes = BigDecimal.ZERO;            
            // precio is the assigned price. preciodes is that price less its own discount
            // percentage, sign ignored: 80 with a discount of 10 or -10 gives 72. Both stay zero
            // without an assignment.
            if(detalle.getAsgPrecio()!=null) {                                   
                precio = new BigDecimal(detalle.getAsgPrecio().getValorPrecio(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio().doubleValue()).toString());
                if(detalle.getAsgPrecio().getPrecio().getDescuento() != null) {
                    BigDecimal descuento = new BigDecimal(detalle.getAsgPrecio().getPrecio().getDescuento().toString());
                    if (descuento.doubleValue() < 0) {
                        descuento = descuento.negate();
                    }
                    // Dividing by 100 always terminates, so divide without a scale cannot throw
                    // here.
                    descuento = precio.multiply(descuento).divide(new BigDecimal("100")); //monto descuento
                    preciodes = precio.subtract(descuento);//precio con descuento
                }                
            }
            BigDecimal descuento;
            // A value of 0 or less is a discount percentage off the assigned price, or off the list
            // price without an assignment. For example,
            // -10 on 50 gives a discount of 5 and a price of 45. Typing 0 as a price therefore
            // means 0% off the assigned price.
            if(newprecio.doubleValue() <= 0) {//El precio final es un porcentaje de descuento 
                if (detalle.getAsgPrecio() == null) {
                    precio = detalle.getPrecioListaBD(Sistema.getInstance().getDecimalesPre());
                }
                newprecio = newprecio.negate();
                descuento = precio.multiply(newprecio).divide(new BigDecimal("100")); //monto descuento
                newprecio = precio.subtract(descuento);
            } else {
                // For a typed price, the discount is measured from the assigned price when there
                // is a positive one, otherwise from the list price.
                if(precio.doubleValue() > 0 && detalle.getAsgPrecio() !=null)//Con asignación de precio
                    descuento = precio.subtract(newprecio);
                else                
                    descuento = detalle.getPrecioListaBD(Sistema.getInstance().getDecimalesPre()).subtract(newprecio);
            }                
            // The cost of the derived item takes precedence over the product's cost.
            double costo = detalle.getProducto().getCosto();
            if (detalle.getDerivado() != null) {
                costo = detalle.getDerivado().getCosto();
            }
            if (newprecio.doubleValue() < costo) {//si el precio esta por debajo del costo        
                // Only No (value 1) cancels. Yes, or closing the dialog, goes on to require
                // authorization unless one is already held.
                if (JOptionPane.showConfirmDialog(null, "Precio por debajo del costo, ¿desea aplicar el descuento?", "Venta",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 1) {
                    return;
                } else {
                    if (!validar) {//sin permiso
                        validar = Tools.validarUsuario("Usuario sin privilegio para modificar precio.");
                    }
                }
            } else if (newprecio.doubleValue() < preciodes.doubleValue()) {//es un precio con descuento menor al actual              
                // Prices that are already discounted, either of DESCUENTO type or with a raiz,
                // refuse any further discount; other prices need authorization.
                if (detalle.getAsgPrecio().getPrecio().getTipo() == TipoPrecio.DESCUENTO || detalle.getAsgPrecio().getPrecio().getRaiz() != null) {
                    JOptionPane.showMessageDialog(null, "Precio con descuento, no se puede aplicar otro descuento", "Venta", JOptionPane.WARNING_MESSAGE);
                    return;
                } else {
                    if (!validar) {//sin permiso
                        validar = Tools.validarUsuario("Usuario sin privilegio para modificar precio.");
                    }
                }
            } else {
                flag = true;
            }
            if (flag || validar) {//con permiso                          
                validar = validar && Sistema.getInstance().getValidacion() == TipoValidacion.POR_OPERACION;
                // The discount amount is stored before the new price.
                detalle.setDescuento(descuento.doubleValue(), Sistema.getInstance().getDecimalesPre());
                detalle.setPrecio(newprecio.doubleValue(), Sistema.getInstance().getDecimalesPre());
                fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * Verificar si existe la serie en las Entradas.
     *
     * @param producto
     * @param serie
     *
     * @return el Costo del producto si existe.
     */
    private Double getCostoSerie(Productos producto, String serie) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        List<Double> serieslist = null;
        try {
            Query qr = em.createQuery("SELECT d.costo From DetalleOperacion d WHERE d.idproducto = :producto AND d.serie = :serie AND d.idoperacion.tipo = :tipo");
            qr.setParameter("producto", producto);
            qr.setParameter("serie", serie);
            qr.setParameter("tipo", TipoOperacion.ENTRADA.getValue());
            // One cost is enough; with several matching entries the query sets no order, so which
            // one is returned is not fixed.
            qr.setMaxResults(1);
            serieslist = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(DetalleVentaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        if (serieslist != null && !serieslist.isEmpty()) {
            return serieslist.get(0);
        }
        return null;
    }
}
