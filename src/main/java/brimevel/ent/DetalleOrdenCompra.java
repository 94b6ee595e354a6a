/*
 * Maps one row of detalleordencompra: a product ordered with its quantity and price, under a
 * composite key of order id and line order. Each constructor builds the embedded key, and the
 * order accessors read and write through it. Equality and hashing compare that key only.
 * getMontoPrecio derives the line amount from the two nullable numbers without storing it.
 */
package brimevel.ent;

import java.io.Serializable;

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

import brimevel.epk.DetalleOrdenCompraPK;
import brimevel.prd.ent.Productos;

/**
 * A line of a purchase order, keyed by (idorden, orden); through @MapsId the idorden part is
 * filled from the order on persist.
 */
@Entity
@Table(name = "detalleordencompra")
@XmlRootElement
public class DetalleOrdenCompra implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private DetalleOrdenCompraPK iddetallepk;

    /**
     * The order link supplies the idorden part of the key on persist. It is not optional, so a
     * line without an order cannot be stored.
     */
    @MapsId("idorden")
    @JoinColumn(name = "idorden", referencedColumnName = "idorden", nullable = false)
    @ManyToOne(optional = false)
    private OrdenesCompra idorden;

    /**
     * Bean validation rejects a line with no product, reporting the given message.
     */
    @NotNull(message = "Debe especificar un Producto")
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;

    @Basic(optional = false)
    @Column(name = "cantidad", nullable = true)
    private Double cantidad;

    @Basic(optional = false)
    @Column(name = "precio", nullable = true)
    private Double precio;

    /**
     * An empty key lets setOrden run before the order id exists; without it the order accessors
     * throw NullPointerException.
     */
    public DetalleOrdenCompra() {
        this.iddetallepk = new DetalleOrdenCompraPK();
    }

    public DetalleOrdenCompra(Integer idorden, Short orden) {
        this.iddetallepk = new DetalleOrdenCompraPK(idorden, orden);
    }

    public DetalleOrdenCompraPK getIddetalle() {
        return iddetallepk;
    }

    public void setIddetalle(DetalleOrdenCompraPK iddetalle) {
        this.iddetallepk = iddetalle;
    }

    public OrdenesCompra getOrdenCompra() {
        return idorden;
    }

    public void setOrdenCompra(OrdenesCompra orden) {
        this.idorden = orden;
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

    // cantidad * precio, with missing values counted as 0.
    public Double getMontoPrecio() {
        // cantidad 3 and precio 2.5 give 7.5. A null cantidad gives 0 whatever the price, and the
        // same holds for a null precio.
        double cant = (cantidad != null) ? cantidad : 0d;
        double prec = (precio != null) ? precio : 0d;
        return cant * prec;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Only the key feeds the hash, so set orden before adding the line to a hash-based
        // collection.
        hash += (iddetallepk != null ? iddetallepk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleOrdenCompra)) {
            return false;
        }
        DetalleOrdenCompra other = (DetalleOrdenCompra) object;
        // Lines with null keys are equal to each other; otherwise the keys decide.
        if ((this.iddetallepk == null && other.iddetallepk != null) || (this.iddetallepk != null && !this.iddetallepk.equals(other.iddetallepk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows the product description, or the key's own string while no product is chosen.
        return (idproducto != null) ? idproducto.getDescripcion() : String.valueOf(iddetallepk);
    }
}
