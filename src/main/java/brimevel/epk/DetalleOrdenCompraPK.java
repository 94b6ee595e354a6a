/*
 * Composite key value for a purchase order line over the non-null columns idorden and orden.
 * equals and hashCode use both parts, which lets JPA and hash-based collections tell two lines
 * apart.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a purchase order line: the order id and the line position.
 */
@Embeddable
public class DetalleOrdenCompraPK implements Serializable {
    /**
     * Kept fixed so serialized keys stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "idorden", nullable = false)
    private Integer idorden;

    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    /**
     * JPA needs this constructor, because it builds the key empty and sets its fields afterwards.
     */
    public DetalleOrdenCompraPK() {
    }

    public DetalleOrdenCompraPK(Integer idorden, Short orden) {
        this.idorden = idorden;
        this.orden = orden;
    }

    public Integer getIdorden() {
        return idorden;
    }

    public void setIdorden(Integer idorden) {
        this.idorden = idorden;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    @Override
    public int hashCode() {
        // Adds the parts' hashes, with 0 for a null part: idorden 10 and orden 3 give 13. If the
        // sum overflows an int, it wraps.
        int hash = 0;
        hash += (idorden != null ? idorden.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    // Both parts must match; a null part only equals a null part.
    @Override
    public boolean equals(Object object) {
        // A null argument or another key type returns false here, before the cast.
        if (!(object instanceof DetalleOrdenCompraPK)) {
            return false;
        }
        DetalleOrdenCompraPK other = (DetalleOrdenCompraPK) object;
        if ((this.idorden == null && other.idorden != null) || (this.idorden != null && !this.idorden.equals(other.idorden))) {
            return false;
        }
        if ((this.orden == null && other.orden != null) || (this.orden != null && !this.orden.equals(other.orden))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "brimevel.epk.DetalleOrdenCompraPK[ idorden=" + idorden + ", orden=" + orden + " ]";
    }
}
