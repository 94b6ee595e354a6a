/*
 * Embeddable key for a delivery line, made of the delivery id and a Short position. Equality needs
 * both parts to match, and the hash is their sum, so equal keys always share a hash.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a delivery line: the delivery id and the line position.
 */
@Embeddable
public class DetalleEntregaPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "identrega", nullable = false)
    private Integer identrega;

    /**
     * A Short bounds positions to 32767 within one delivery.
     */
    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    public DetalleEntregaPK() {
    }

    /**
     * Stores both parts as given, without checking either for null.
     */
    public DetalleEntregaPK(Integer identrega, Short orden) {
        this.identrega = identrega;
        this.orden = orden;
    }

    public Integer getIdentrega() {
        return identrega;
    }

    public void setIdentrega(Integer identrega) {
        this.identrega = identrega;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    /**
     * Adds the two values, so (20, 4) hashes to 24, the same as (21, 3), and equals then separates
     * them.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (identrega != null ? identrega.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    // Both parts must match; a null part only equals a null part.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleEntregaPK)) {
            return false;
        }
        DetalleEntregaPK other = (DetalleEntregaPK) object;
        if ((this.identrega == null && other.identrega != null) || (this.identrega != null && !this.identrega.equals(other.identrega))) {
            return false;
        }
        if ((this.orden == null && other.orden != null) || (this.orden != null && !this.orden.equals(other.orden))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Example output: brimevel.epk.DetalleEntregaPK[ identrega=20, orden=4 ].
        return "brimevel.epk.DetalleEntregaPK[ identrega=" + identrega + ", orden=" + orden + " ]";
    }
}
