package brimevel.prd.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.prd.enu.TipoPrecio;
import brimevel.prd.epk.AsignacionPreciosPK;

/**
 * The value of one price (Precios) for one product. valor is the price itself for DIRECTO and
 * DESCUENTO prices, and the margin percentage over the product's cost for PORCENTAJE prices.
 * descuento is a percentage taken off this assignment only, cantidadmin the minimum quantity from
 * which the price applies (tiers), preo marks the product's default price, and idunidad (added
 * later by DBM) the unit the price is for when units go per price.
 */
@Entity
@Table(name = "asignacionprecios")
@XmlRootElement
public class AsignacionPrecios implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final BigDecimal CIEN = new BigDecimal("100");

    // Both parts are copied from idprecio and idproducto through @MapsId on persist, and the
    // setters below keep them in step as well.
    @EmbeddedId
    private AsignacionPreciosPK idasignacionpk;

    @NotNull(message = "Debe especificar un precio")
    @MapsId("idprecio")
    @ManyToOne(optional = false)
    @JoinColumn(name = "idprecio", referencedColumnName = "idprecio")
    private Precios idprecio;

    @NotNull(message = "Debe especificar un producto")
    @MapsId("idproducto")
    @ManyToOne(optional = false)
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto")
    private Productos idproducto;

    @NotNull(message = "Debe especificar un valor")
    @Basic(optional = false)
    @Column(name = "valor", nullable = false)
    private Double valor;

    @Basic(optional = true)
    @Column(name = "descuento", nullable = true)
    private Double descuento;

    @Basic(optional = true)
    @Column(name = "cantidadmin", nullable = true)
    private Double cantidadmin;

    @NotNull(message = "Debe especificar si es predeterminado")
    @Basic(optional = false)
    @Column(name = "preo", nullable = false)
    private Boolean preo;

    @JoinColumn(name = "idunidad", referencedColumnName = "idunidad", nullable = true)
    @ManyToOne
    private Unidades idunidad;

    // Creates an empty key so the table models can fill it before the row is saved.
    public AsignacionPrecios() {
        this.idasignacionpk = new AsignacionPreciosPK();
        this.preo = false;
    }

    // A blank row for the given product, as the price detail of the product screens adds it.
    public AsignacionPrecios(Productos producto) {
        this();
        setProducto(producto);
    }

    public AsignacionPreciosPK getIdasignacion() {
        return idasignacionpk;
    }

    public void setIdasignacion(AsignacionPreciosPK idasignacion) {
        this.idasignacionpk = idasignacion;
    }

    public Precios getPrecio() {
        return idprecio;
    }

    public void setPrecio(Precios precio) {
        this.idprecio = precio;
        if (precio != null && idasignacionpk != null) {
            idasignacionpk.setIdprecio(precio.getIdprecio());
        }
    }

    public Productos getProducto() {
        return idproducto;
    }

    public void setProducto(Productos producto) {
        this.idproducto = producto;
        if (producto != null && idasignacionpk != null) {
            idasignacionpk.setIdproducto(producto.getIdproducto());
        }
    }

    public Double getValor() {
        return valor;
    }

    // Stored rounded to decimales (HALF_EVEN); null clears it and ignores decimales.
    public void setValor(Double valor, int decimales) {
        if (valor == null) {
            this.valor = null;
        } else {
            this.valor = new BigDecimal(valor.toString()).setScale(decimales, RoundingMode.HALF_EVEN).doubleValue();
        }
    }

    public Double getDescuento() {
        return descuento;
    }

    public void setDescuento(Double descuento) {
        this.descuento = descuento;
    }

    public Double getCantidadMin() {
        return cantidadmin;
    }

    public void setCantidadMin(Double cantidadmin) {
        this.cantidadmin = cantidadmin;
    }

    public boolean isPredeterminado() {
        return preo != null && preo;
    }

    public void setPredeterminado(Boolean predeterminado) {
        this.preo = predeterminado != null && predeterminado;
    }

    public Unidades getUnidad() {
        return idunidad;
    }

    public void setUnidad(Unidades unidad) {
        this.idunidad = unidad;
    }

    /**
     * The selling price before discounts. DIRECTO and DESCUENTO prices return valor as stored.
     * PORCENTAJE prices return the product's cost (0 when missing) raised by valor percent, rounded
     * to decimales and then up to a multiple of redondeo when it is above 0. Null when valor is.
     */
    public Double getValorPrecio(int decimales, double redondeo) {
        if (valor == null) {
            return null;
        }
        if (isPorcentaje()) {
            BigDecimal costo = BigDecimal.ZERO;
            if (idproducto != null && idproducto.getCosto() != null) {
                costo = new BigDecimal(idproducto.getCosto().toString());
            }
            BigDecimal factor = BigDecimal.ONE.add(new BigDecimal(valor.toString()).divide(CIEN));
            return redondear(costo.multiply(factor), decimales, redondeo);
        }
        return valor;
    }

    /**
     * The price after this assignment's descuento, or the price's descuento when the assignment
     * has none; the sign of the percentage is ignored. Example: 80 with 25 gives 60. Rounded to
     * decimales (HALF_EVEN). Null when there is no price value.
     */
    public Double getValorFinal(int decimales, double redondeo) {
        Double precio = getValorPrecio(decimales, redondeo);
        if (precio == null) {
            return null;
        }
        Double porcentaje = descuento;
        if (porcentaje == null && idprecio != null) {
            porcentaje = idprecio.getDescuento();
        }
        if (porcentaje == null || porcentaje == 0) {
            return precio;
        }
        BigDecimal bigprecio = new BigDecimal(precio.toString());
        BigDecimal desc = bigprecio.multiply(new BigDecimal(porcentaje.toString()).abs()).divide(CIEN);
        return bigprecio.subtract(desc).setScale(decimales, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Margin of the price over costo in percent, rounded to decimales: price 125 on cost 100 gives
     * 25. For a PORCENTAJE price this is valor itself. Null without a price or a cost above 0.
     */
    public Double getPorcentaje(Double costo, int decimales, double redondeo) {
        if (isPorcentaje()) {
            return valor;
        }
        Double precio = getValorPrecio(decimales, redondeo);
        if (precio == null || costo == null || costo <= 0) {
            return null;
        }
        BigDecimal bigcosto = new BigDecimal(costo.toString());
        return new BigDecimal(precio.toString()).subtract(bigcosto).multiply(CIEN)
                .divide(bigcosto, decimales, RoundingMode.HALF_EVEN).doubleValue();
    }

    // Same as above against the product's stored cost.
    public Double getPorcentaje(int decimales, double redondeo) {
        return getPorcentaje(idproducto != null ? idproducto.getCosto() : null, decimales, redondeo);
    }

    /**
     * Sets the price from a margin over costo: cost 100 and 25 give 125, rounded to decimales and
     * then up to a multiple of redondeo when it is above 0. A PORCENTAJE price stores the
     * percentage itself. Nothing changes when porcentaje is null, or costo is null for the other
     * price types.
     */
    public void setPorcentaje(Double porcentaje, Double costo, int decimales, double redondeo) {
        if (porcentaje == null) {
            return;
        }
        if (isPorcentaje()) {
            setValor(porcentaje, decimales);
        } else if (costo != null) {
            BigDecimal factor = BigDecimal.ONE.add(new BigDecimal(porcentaje.toString()).divide(CIEN));
            this.valor = redondear(new BigDecimal(costo.toString()).multiply(factor), decimales, redondeo);
        }
    }

    // Same as above against the product's stored cost.
    public void setPorcentaje(Double porcentaje, int decimales, double redondeo) {
        setPorcentaje(porcentaje, idproducto != null ? idproducto.getCosto() : null, decimales, redondeo);
    }

    private boolean isPorcentaje() {
        return idprecio != null && idprecio.getTipo() == TipoPrecio.PORCENTAJE;
    }

    // Redondeo 0.25 turns 10.10 into 10.25; redondeo 0 only applies the decimals.
    private static Double redondear(BigDecimal valor, int decimales, double redondeo) {
        BigDecimal result = valor.setScale(decimales, RoundingMode.HALF_EVEN);
        if (redondeo > 0) {
            BigDecimal paso = new BigDecimal(Double.toString(redondeo));
            result = result.divide(paso, 0, RoundingMode.CEILING).multiply(paso)
                    .setScale(decimales, RoundingMode.HALF_EVEN);
        }
        return result.doubleValue();
    }

    // Identity is the key only (price and product ids). Two unsaved rows with empty keys are equal.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idasignacionpk != null ? idasignacionpk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AsignacionPrecios)) {
            return false;
        }
        AsignacionPrecios other = (AsignacionPrecios) object;
        if ((this.idasignacionpk == null && other.idasignacionpk != null) || (this.idasignacionpk != null && !this.idasignacionpk.equals(other.idasignacionpk))) {
            return false;
        }
        return true;
    }

    // Example: "Mayoreo 12.5".
    @Override
    public String toString() {
        return (idprecio != null ? idprecio.getDescripcion() : "") + " " + valor;
    }
}
