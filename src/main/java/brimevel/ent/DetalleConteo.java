/*
 * Maps one row of detalleconteo to an entity whose identity is an embedded key of count id and
 * line order. The product, optional derived product, quantity, price and remarks are plain columns
 * or many-to-one links. Each constructor creates the key, and the order accessors read and write
 * through it, so the key must stay non-null for them to work. Equality and hashing look only at
 * that key, and the transient delete flag travels with the entity without ever reaching the table.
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
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.epk.DetalleConteoPK;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Productos;

/**
 * A line of an inventory count: the physical quantity found of a product. Keyed by (idconteo,
 * orden); through @MapsId the idconteo part is filled from the count on persist.
 */
@Entity
@Table(name = "detalleconteo")
@XmlRootElement
public class DetalleConteo implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private DetalleConteoPK iddetallepk;

    /**
     * Shares the idconteo column with the embedded key, so the count set here supplies that part
     * of the key on persist. The idconteo passed to the two-argument constructor is not what fills
     * it.
     */
    @MapsId("idconteo")
    @JoinColumn(name = "idconteo", referencedColumnName = "idconteo", nullable = false)
    @ManyToOne(optional = false)
    private ConteoInventario idconteo;

    @NotNull(message = "Debe especificar un Producto")
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;

    /**
     * Optional link: a null derivado leaves the column NULL. It points at the idproducto column of
     * the derived products table, not at its own id column.
     */
    @JoinColumn(name = "idderivado", referencedColumnName = "idproducto", nullable = true)
    @ManyToOne
    private Derivados idderivado;

    @Basic(optional = false)
    @Column(name = "cantidad", nullable = true)
    private Double cantidad;

    @Basic(optional = false)
    @Column(name = "precio", nullable = true)
    private Double precio;

    @Basic(optional = false)
    @Column(name = "observaciones", nullable = true, length = 250)
    private String observaciones;

    // Marks a line the user removed, so the save deletes it. Not stored.
    @Transient
    private boolean delete;

    /**
     * Builds an empty key so setOrden can run before the count is known; without it getOrden and
     * setOrden would throw NullPointerException.
     */
    public DetalleConteo() {
        this.iddetallepk = new DetalleConteoPK();
    }

    public DetalleConteo(Integer idconteo, Short orden) {
        this.iddetallepk = new DetalleConteoPK(idconteo, orden);
    }

    public DetalleConteoPK getIddetalle() {
        return iddetallepk;
    }

    public void setIddetalle(DetalleConteoPK iddetalle) {
        this.iddetallepk = iddetalle;
    }

    public ConteoInventario getConteoInventario() {
        return idconteo;
    }

    public void setConteoInventario(ConteoInventario conteo) {
        this.idconteo = conteo;
    }

    /**
     * Reads through the key, so it throws NullPointerException after setIddetalle(null).
     */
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

    @Override
    public int hashCode() {
        // Only the key counts. Changing orden changes the hash, so set it before the line goes
        // into a hash-based collection.
        int hash = 0;
        hash += (iddetallepk != null ? iddetallepk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleConteo)) {
            return false;
        }
        DetalleConteo other = (DetalleConteo) object;
        // Two lines with null keys are equal; otherwise the result is DetalleConteoPK.equals on
        // the two keys.
        if ((this.iddetallepk == null && other.iddetallepk != null) || (this.iddetallepk != null && !this.iddetallepk.equals(other.iddetallepk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows the product description, or the key's own string while no product is set yet.
        return (idproducto != null) ? idproducto.getDescripcion() : String.valueOf(iddetallepk);
    }
}
