/*
 * Maps one row of detalleentrega, linking a delivery to one sale under a composite key of delivery
 * id and line order. Each constructor builds the embedded key, and the order accessors go through
 * it. Equality and hashing compare only that key, so a line's identity is its position within its
 * delivery, not the sale it carries.
 */
package brimevel.ent;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.cli.ent.Ventas;
import brimevel.epk.DetalleEntregaPK;

/**
 * A sale carried by a delivery, keyed by (identrega, orden); through @MapsId the identrega part
 * is filled from the delivery on persist.
 */
@Entity
@Table(name = "detalleentrega")
@XmlRootElement
public class DetalleEntrega implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private DetalleEntregaPK iddetallepk;

    /**
     * The delivery link owns the identrega column it shares with the key. It must be set before
     * persisting, since the relation is not optional and supplies that key part.
     */
    @MapsId("identrega")
    @JoinColumn(name = "identrega", referencedColumnName = "identrega", nullable = false)
    @ManyToOne(optional = false)
    private Entregas identrega;

    // Ventas is a JOINED subclass of OperacionesAlmacen, whose key column is idoperacion.
    @JoinColumn(name = "idventa", referencedColumnName = "idoperacion", nullable = false)
    @ManyToOne(optional = false)
    private Ventas idventa;

    /**
     * An empty key lets setOrden run before the delivery is known; getOrden and setOrden would
     * otherwise throw NullPointerException.
     */
    public DetalleEntrega() {
        this.iddetallepk = new DetalleEntregaPK();
    }

    public DetalleEntrega(Integer identrega, Short orden) {
        this.iddetallepk = new DetalleEntregaPK(identrega, orden);
    }

    public DetalleEntregaPK getIddetalle() {
        return iddetallepk;
    }

    public void setIddetalle(DetalleEntregaPK iddetalle) {
        this.iddetallepk = iddetalle;
    }

    public Entregas getEntrega() {
        return identrega;
    }

    public void setEntrega(Entregas entrega) {
        this.identrega = entrega;
    }

    public Short getOrden() {
        return iddetallepk.getOrden();
    }

    public void setOrden(Short orden) {
        this.iddetallepk.setOrden(orden);
    }

    public Ventas getVenta() {
        return idventa;
    }

    public void setVenta(Ventas venta) {
        this.idventa = venta;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Gives 0 for a null key and the key's hash otherwise, so changing orden later changes the
        // hash.
        hash += (iddetallepk != null ? iddetallepk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleEntrega)) {
            return false;
        }
        DetalleEntrega other = (DetalleEntrega) object;
        // A null key matches only another null key.
        if ((this.iddetallepk == null && other.iddetallepk != null) || (this.iddetallepk != null && !this.iddetallepk.equals(other.iddetallepk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the class name followed by the key's own string, since no field here gives a
        // readable label.
        return "brimevel.ent.DetalleEntrega[ iddetallepk=" + iddetallepk + " ]";
    }
}
