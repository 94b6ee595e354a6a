package brimevel.cli.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.cli.epk.DetalleCotizacionPK;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Unidades;
import brimevel.stm.ent.Vendedores;

/**
 * A line of a quotation, keyed by (idcotizacion, orden). Through @MapsId the idcotizacion part of
 * the key is filled from the quotation on persist, so a line may be built before its quotation
 * has an id. A derived product is stored as its base product plus the derivado.
 */
@Entity
@Table(name = "detallecotizacion")
@XmlRootElement
public class DetalleCotizacion implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private DetalleCotizacionPK iddetallepk;

    @MapsId("idcotizacion")
    @JoinColumn(name = "idcotizacion", referencedColumnName = "idcotizacion", nullable = false)
    @ManyToOne(optional = false)
    private Cotizaciones idcotizacion;

    @NotNull(message = "Debe especificar un Producto")
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;

    @JoinColumn(name = "idderivado", referencedColumnName = "idproducto", nullable = true)
    @ManyToOne
    private Derivados idderivado;

    // Added by the DBM migration (idunidad INT NULL, foreign key to unidades).
    @JoinColumn(name = "idunidad", referencedColumnName = "idunidad", nullable = true)
    @ManyToOne
    private Unidades idunidad;

    @JoinColumn(name = "idvendedor", referencedColumnName = "idvendedor", nullable = true)
    @ManyToOne
    private Vendedores idvendedor;

    @Basic(optional = false)
    @Column(name = "cantidad", nullable = true)
    private Double cantidad;

    @Basic(optional = false)
    @Column(name = "precio", nullable = true)
    private Double precio;

    // Discount per unit, subtracted from the price.
    @Basic(optional = false)
    @Column(name = "descuento", nullable = true)
    private Double descuento;

    @Basic(optional = false)
    @Column(name = "observaciones", nullable = true, length = 250)
    private String observaciones;

    // Marks a line the user removed, so the save deletes it. Not stored.
    @Transient
    private boolean delete;

    public DetalleCotizacion() {
        this.iddetallepk = new DetalleCotizacionPK();
    }

    public DetalleCotizacion(Integer idcotizacion, Short orden) {
        this.iddetallepk = new DetalleCotizacionPK(idcotizacion, orden);
    }

    public DetalleCotizacionPK getIddetalle() {
        return iddetallepk;
    }

    public void setIddetalle(DetalleCotizacionPK iddetalle) {
        this.iddetallepk = iddetalle;
    }

    public Cotizaciones getCotizacion() {
        return idcotizacion;
    }

    public void setCotizacion(Cotizaciones cotizacion) {
        this.idcotizacion = cotizacion;
    }

    public Short getOrden() {
        return iddetallepk.getOrden();
    }

    public void setOrden(Short orden) {
        this.iddetallepk.setOrden(orden);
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

    public void setUnidad(Unidades unidad) {
        this.idunidad = unidad;
    }

    public Vendedores getVendedor() {
        return idvendedor;
    }

    public void setVendedor(Vendedores vendedor) {
        this.idvendedor = vendedor;
    }

    public Double getCantidad() {
        return cantidad;
    }

    public void setCantidad(Double cantidad) {
        this.cantidad = cantidad;
    }

    public Double getPrecio() {
        return precio;
    }

    public void setPrecio(Double precio) {
        this.precio = precio;
    }

    public Double getDescuento() {
        return descuento;
    }

    public void setDescuento(Double descuento) {
        this.descuento = descuento;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    // cantidad * (precio - descuento); missing values count as 0. For example 3 at 10.00 with a
    // discount of 1.00 gives 27.00.
    public Double getMontoPrecio() {
        double cant = (cantidad != null) ? cantidad : 0d;
        double prec = (precio != null) ? precio : 0d;
        double desc = (descuento != null) ? descuento : 0d;
        return cant * (prec - desc);
    }

    // The quantity in packs of the base product: 24 with 12 per pack gives 2. Null while the
    // quantity or the product's pack size is unset.
    public Double getPacks() {
        if (cantidad != null && idproducto != null && idproducto.getPacks() != null && idproducto.getPacks() != 0) {
            return cantidad / idproducto.getPacks();
        }
        return null;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (iddetallepk != null ? iddetallepk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleCotizacion)) {
            return false;
        }
        DetalleCotizacion other = (DetalleCotizacion) object;
        if ((this.iddetallepk == null && other.iddetallepk != null) || (this.iddetallepk != null && !this.iddetallepk.equals(other.iddetallepk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return (idproducto != null) ? idproducto.getDescripcion() : String.valueOf(iddetallepk);
    }
}
