package brimevel.alm.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.epk.DetalleOperacionPK;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Unidades;
import brimevel.stm.ent.Vendedores;

/**
 * A line of a warehouse operation, identified by the operation id and its orden. JOINED root:
 * DetalleConciliacion keeps its own columns in detalleconciliacion, and DTYPE holds the entity
 * name.
 *
 * Quantities: entrada and salida are stored in base units. The quantity the user works with
 * (getCantidad, setEntrada, setSalida) is in the line's unit of measure: the line's own unit,
 * else the unit of the derived product, else the unit of the product. A line of 2 boxes of 12
 * stores salida 24 and reports cantidad 2. setEntradaT and setSalidaT write base units as they
 * are. precio and descuento are per unit of the line's quantity; costo is per unit of the
 * product (or derived product) itself.
 */
@Entity
@Table(name = "detalleoperacion")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
public class DetalleOperacion implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected DetalleOperacionPK iddetallepk;
    // Through @MapsId the idoperacion part of the key is filled from this operation on persist.
    @MapsId("idoperacion")
    @JoinColumn(name = "idoperacion", referencedColumnName = "idoperacion", nullable = false)
    @ManyToOne(optional = false)
    private OperacionesAlmacen idoperacion;
    @NotNull(message = "Debe especificar un producto")
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;
    // The derived product sold or moved; idproducto then holds its base article, whose stock
    // moves.
    @JoinColumn(name = "idderivado", nullable = true)
    @ManyToOne
    private Derivados idderivado;
    @JoinColumn(name = "idunidad", referencedColumnName = "idunidad", nullable = true)
    @ManyToOne
    private Unidades idunidad;
    // Seller of a service line.
    @JoinColumn(name = "idvendedor", referencedColumnName = "idvendedor", nullable = true)
    @ManyToOne
    private Vendedores idvendedor;
    @Basic(optional = false)
    @Column(name = "entrada", nullable = false)
    private Double entrada;
    @Basic(optional = false)
    @Column(name = "salida", nullable = false)
    private Double salida;
    @Basic(optional = false)
    @Column(name = "costo", nullable = false)
    private Double costo;
    @Basic(optional = false)
    @Column(name = "precio", nullable = false)
    private Double precio;
    // Discount per unit: list price minus precio.
    @Basic(optional = false)
    @Column(name = "descuento", nullable = false)
    private Double descuento;
    // Bonus quantity given with the line.
    @Basic(optional = false)
    @Column(name = "bono", nullable = false)
    private Double bono;
    @Basic(optional = false)
    @Column(name = "impuesto1", nullable = true)
    private Double impuesto1;
    @Basic(optional = false)
    @Column(name = "impuesto2", nullable = true)
    private Double impuesto2;
    @Basic(optional = false)
    @Column(name = "observaciones", nullable = true, length = 250)
    private String observaciones;
    @Basic(optional = false)
    @Column(name = "fechaven", nullable = true)
    @Temporal(TemporalType.DATE)
    private Date fechaven;
    // Serial number of a serialized product.
    @Basic(optional = false)
    @Column(name = "serie", nullable = true, length = 50)
    private String serie;
    // Id of the combo product a component line belongs to; -1 marks a line that cannot be edited.
    @Basic(optional = false)
    @Column(name = "idraiz", nullable = true)
    private Integer idraiz;

    // Quantity already applied to stock by this line before an edit; the save adds it back before
    // applying the new quantity. -1 on a return line means no limit.
    @Transient
    private Double saldo;
    // Marks a stored line to be removed by the next save.
    @Transient
    private boolean delete;
    // Marks a production line, written on the mirror operation of a production.
    @Transient
    private boolean produccion;
    @Transient
    private Double valortemp;
    // The price assignment the line was priced with.
    @Transient
    private AsignacionPrecios asgprecio;
    // Descriptions of the price lists that apply to the line.
    @Transient
    private String asgprecios;
    // Serial numbers of the line for printing, such as "S/12, S/15".
    @Transient
    private String series;

    public DetalleOperacion() {
        this.iddetallepk = new DetalleOperacionPK();
        entrada = 0d;
        salida = 0d;
        costo = 0d;
        precio = 0d;
        descuento = 0d;
        bono = 0d;
        saldo = 0d;
    }

    public DetalleOperacion(Integer idoperacion, Short orden) {
        this();
        this.iddetallepk = new DetalleOperacionPK(idoperacion, orden);
    }

    public DetalleOperacionPK getIddetalle() {
        return iddetallepk;
    }

    public void setIddetalle(DetalleOperacionPK iddetalle) {
        this.iddetallepk = iddetalle;
    }

    public Short getOrden() {
        return iddetallepk.getOrden();
    }

    public void setOrden(Short orden) {
        this.iddetallepk.setOrden(orden);
    }

    public OperacionesAlmacen getOperacion() {
        return idoperacion;
    }

    // Only the relation is set; the key keeps its operation id until the line is persisted.
    public void setOperacion(OperacionesAlmacen operacion) {
        this.idoperacion = operacion;
    }

    public Productos getProducto() {
        return idproducto;
    }

    public void setProducto(Productos producto) {
        this.idproducto = producto;
    }

    public Derivados getDerivado() {
        return idderivado;
    }

    public void setDerivado(Derivados derivado) {
        this.idderivado = derivado;
    }

    public Unidades getUnidad() {
        return idunidad;
    }

    // Base quantities are kept as they are when the unit changes.
    public void setUnidad(Unidades unidad) {
        this.idunidad = unidad;
    }

    public Vendedores getVendedor() {
        return idvendedor;
    }

    public void setVendedor(Vendedores vendedor) {
        this.idvendedor = vendedor;
    }

    public Double getEntrada() {
        return entrada;
    }

    // cantidad is in the line's unit; 2 boxes of 12 store entrada 24.
    public void setEntrada(Double cantidad) {
        this.entrada = toBase(cantidad);
    }

    // Base units, stored as given.
    public void setEntradaT(Double entrada) {
        this.entrada = entrada != null ? entrada : 0d;
    }

    public Double getSalida() {
        return salida;
    }

    public void setSalida(Double cantidad) {
        this.salida = toBase(cantidad);
    }

    public void setSalidaT(Double salida) {
        this.salida = salida != null ? salida : 0d;
    }

    // The entrada, or the salida when entrada is 0, in the line's unit.
    public Double getCantidad() {
        double base = entrada != null ? entrada : 0d;
        if (base == 0 && salida != null) {
            base = salida;
        }
        return fromBase(base, getUnidades());
    }

    public Double getCosto() {
        return costo;
    }

    public void setCosto(Double costo) {
        this.costo = costo;
    }

    public Double getPrecio() {
        return precio;
    }

    public void setPrecio(Double precio) {
        this.precio = precio;
    }

    // Rounded half-even to decimales: 10.125 with 2 gives 10.12.
    public void setPrecio(Double precio, int decimales) {
        this.precio = redondear(precio, decimales);
    }

    public Double getDescuento() {
        return descuento;
    }

    public void setDescuento(Double descuento, int decimales) {
        this.descuento = redondear(descuento, decimales);
    }

    public Double getBono() {
        return bono;
    }

    public void setBono(Double bono) {
        this.bono = bono;
    }

    public Double getCantidadBono() {
        return bono;
    }

    public void setCantidadBono(Double cantidad) {
        this.bono = cantidad;
    }

    // Value of the bonus quantity at the line's price.
    public Double getMontoBono() {
        return multiplicar(bono, precio);
    }

    public Double getBonificaion() {
        return getMontoBono();
    }

    public Double getImpuesto1() {
        return impuesto1;
    }

    public void setImpuestos1(Double impuesto) {
        this.impuesto1 = impuesto;
    }

    public Double getImpuesto2() {
        return impuesto2;
    }

    public void setImpuestos2(Double impuesto) {
        this.impuesto2 = impuesto;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public Date getFechaVen() {
        return fechaven;
    }

    public void setFechaVen(Date fechaven) {
        this.fechaven = fechaven;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public Integer getIdRaiz() {
        return idraiz;
    }

    public void setIdRaiz(Integer idraiz) {
        this.idraiz = idraiz;
    }

    public Double getSaldo() {
        return saldo;
    }

    public void setSaldo(Double saldo) {
        this.saldo = saldo;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean value) {
        this.delete = value;
    }

    public boolean isProduccion() {
        return produccion;
    }

    public void setProduccion(boolean value) {
        this.produccion = value;
    }

    public Double getValorTemp() {
        return valortemp;
    }

    public void setValorTemp(Double valor) {
        this.valortemp = valor;
    }

    public AsignacionPrecios getAsgPrecio() {
        return asgprecio;
    }

    public void setAsgPrecio(AsignacionPrecios asignacion) {
        this.asgprecio = asignacion;
    }

    public String getAsgPrecios() {
        return asgprecios;
    }

    public void setAsgPrecios(String precios) {
        this.asgprecios = precios;
    }

    // precio times cantidad.
    public Double getMontoPrecio() {
        return multiplicar(precio, getCantidad());
    }

    // Sets precio to monto divided by cantidad, rounded to decimales. Nothing changes while the
    // quantity is 0.
    public void setMontoPrecio(Double monto, int decimales) {
        double cantidad = getCantidad();
        if (monto != null && cantidad != 0) {
            this.precio = new BigDecimal(monto.toString()).divide(new BigDecimal(Double.toString(cantidad)),
                    decimales, RoundingMode.HALF_EVEN).doubleValue();
        }
    }

    public Double getMontoDescuento() {
        return multiplicar(descuento, getCantidad());
    }

    // costo times the quantity in the product's own unit.
    public Double getMontoCosto() {
        return multiplicar(costo, getCantidadProducto());
    }

    // Sets costo to monto divided by the quantity in the product's own unit. Nothing changes while
    // the quantity is 0.
    public void setMontoCosto(Double monto) {
        double cantidad = getCantidadProducto();
        if (monto != null && cantidad != 0) {
            this.costo = new BigDecimal(monto.toString()).divide(new BigDecimal(Double.toString(cantidad)),
                    MathContext.DECIMAL64).doubleValue();
        }
    }

    // Current cost of the product (or derived product) times the quantity in its own unit.
    public Double getMontoCostoProducto() {
        Productos producto = getProductoLinea();
        if (producto == null || producto.getCosto() == null) {
            return 0d;
        }
        return multiplicar(producto.getCosto(), getCantidadProducto());
    }

    // Price before the discount: precio plus descuento.
    public Double getPrecioLista(int decimales) {
        return getPrecioListaBD(decimales).doubleValue();
    }

    public BigDecimal getPrecioListaBD(int decimales) {
        return toBigDecimal(precio).add(toBigDecimal(descuento)).setScale(decimales, RoundingMode.HALF_EVEN);
    }

    // Discount as a percentage of the list price: precio 90 and descuento 10 give 10.
    public Double getPrcDescuento(int decimales) {
        BigDecimal lista = toBigDecimal(precio).add(toBigDecimal(descuento));
        if (lista.signum() == 0) {
            return 0d;
        }
        return toBigDecimal(descuento).multiply(new BigDecimal("100"))
                .divide(lista, decimales, RoundingMode.HALF_EVEN).doubleValue();
    }

    // Applies a discount percentage (its sign is ignored) to the list price. The new price is
    // rounded to decimales and then up to a multiple of redondeo when that is above 0; descuento
    // takes the rest. List price 100 with 15 gives precio 85 and descuento 15.
    public void setPrcDescuento(Double porcentaje, int decimales, Double redondeo) {
        if (porcentaje == null) {
            return;
        }
        BigDecimal lista = toBigDecimal(precio).add(toBigDecimal(descuento));
        BigDecimal prc = new BigDecimal(porcentaje.toString()).abs();
        BigDecimal newprecio = lista.subtract(lista.multiply(prc).divide(new BigDecimal("100")))
                .setScale(decimales, RoundingMode.HALF_EVEN);
        if (redondeo != null && redondeo > 0) {
            BigDecimal paso = new BigDecimal(redondeo.toString());
            newprecio = newprecio.divide(paso, 0, RoundingMode.CEILING).multiply(paso)
                    .setScale(decimales, RoundingMode.HALF_EVEN);
        }
        this.precio = newprecio.doubleValue();
        this.descuento = lista.subtract(newprecio).setScale(decimales, RoundingMode.HALF_EVEN).doubleValue();
    }

    // Quantity in packs of the product, or null when the product has no packs.
    public Double getPacks() {
        Productos producto = getProductoLinea();
        if (producto == null || producto.getPacks() == null || producto.getPacks() == 0) {
            return null;
        }
        return new BigDecimal(getCantidadProducto().toString())
                .divide(new BigDecimal(producto.getPacks().toString()), MathContext.DECIMAL64).doubleValue();
    }

    // Name of the tax of the product, for the tax column of the sales detail.
    public String getTipoImp() {
        Productos producto = getProductoLinea();
        if (producto != null && producto.getImpuesto() != null) {
            return producto.getImpuesto().getNombre();
        }
        return null;
    }

    // Copies the line's data, but not its key or operation, into this line.
    public void clonar(DetalleOperacion detalle) {
        this.idproducto = detalle.idproducto;
        this.idderivado = detalle.idderivado;
        this.idunidad = detalle.idunidad;
        this.idvendedor = detalle.idvendedor;
        this.entrada = detalle.entrada;
        this.salida = detalle.salida;
        this.costo = detalle.costo;
        this.precio = detalle.precio;
        this.descuento = detalle.descuento;
        this.bono = detalle.bono;
        this.impuesto1 = detalle.impuesto1;
        this.impuesto2 = detalle.impuesto2;
        this.observaciones = detalle.observaciones;
        this.fechaven = detalle.fechaven;
        this.serie = detalle.serie;
        this.idraiz = detalle.idraiz;
        this.valortemp = detalle.valortemp;
        this.asgprecio = detalle.asgprecio;
        this.asgprecios = detalle.asgprecios;
    }

    // The derived product when there is one, else the product.
    private Productos getProductoLinea() {
        if (idderivado != null) {
            return idderivado;
        }
        return idproducto;
    }

    // Base units per unit of the line's quantity; 1 when no unit gives a positive value.
    private double getUnidades() {
        if (idunidad != null) {
            return unidades(idunidad);
        }
        Productos producto = getProductoLinea();
        if (producto != null) {
            return unidades(producto.getUnidad());
        }
        return 1d;
    }

    // The entrada, or the salida when entrada is 0, in the product's (or derived product's) unit.
    private Double getCantidadProducto() {
        double base = entrada != null ? entrada : 0d;
        if (base == 0 && salida != null) {
            base = salida;
        }
        Productos producto = getProductoLinea();
        return fromBase(base, producto != null ? unidades(producto.getUnidad()) : 1d);
    }

    private static double unidades(Unidades unidad) {
        if (unidad != null && unidad.getUnidades() != null && unidad.getUnidades() > 0) {
            return unidad.getUnidades();
        }
        return 1d;
    }

    private Double toBase(Double cantidad) {
        if (cantidad == null) {
            return 0d;
        }
        double unidades = getUnidades();
        if (unidades == 1d) {
            return cantidad;
        }
        return new BigDecimal(cantidad.toString()).multiply(new BigDecimal(Double.toString(unidades))).doubleValue();
    }

    private static Double fromBase(double base, double unidades) {
        if (unidades == 1d) {
            return base;
        }
        return new BigDecimal(Double.toString(base)).divide(new BigDecimal(Double.toString(unidades)),
                MathContext.DECIMAL64).doubleValue();
    }

    private static Double redondear(Double valor, int decimales) {
        if (valor == null) {
            return 0d;
        }
        return new BigDecimal(valor.toString()).setScale(decimales, RoundingMode.HALF_EVEN).doubleValue();
    }

    private static BigDecimal toBigDecimal(Double valor) {
        return valor != null ? new BigDecimal(valor.toString()) : BigDecimal.ZERO;
    }

    private static Double multiplicar(Double valor1, Double valor2) {
        return toBigDecimal(valor1).multiply(toBigDecimal(valor2)).doubleValue();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (iddetallepk != null ? iddetallepk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleOperacion)) {
            return false;
        }
        DetalleOperacion other = (DetalleOperacion) object;
        if ((this.iddetallepk == null && other.iddetallepk != null) || (this.iddetallepk != null && !this.iddetallepk.equals(other.iddetallepk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "brimevel.alm.ent.DetalleOperacion[ iddetallepk=" + iddetallepk + " ]";
    }

}
