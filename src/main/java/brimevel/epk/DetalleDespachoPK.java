/*
 * Embeddable key for a dispatch line, made of the dispatch id and a Short position. Equality needs
 * both parts to match, and the hash is their sum, so equal keys always share a hash.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a dispatch line: the dispatch id and the line position.
 */
@Embeddable
public class DetalleDespachoPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "iddespacho", nullable = false)
    private Integer iddespacho;

    /**
     * A Short bounds positions to 32767 within one dispatch.
     */
    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    public DetalleDespachoPK() {
    }

    /**
     * Stores both parts as given, without checking either for null.
     */
    public DetalleDespachoPK(Integer iddespacho, Short orden) {
        this.iddespacho = iddespacho;
        this.orden = orden;
    }

    public Integer getIddespacho() {
        return iddespacho;
    }

    public void setIddespacho(Integer iddespacho) {
        this.iddespacho = iddespacho;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    /**
     * Adds the two values, so (8, 2) hashes to 10, the same as (7, 3), and equals then separates
     * them.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (iddespacho != null ? iddespacho.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    // Both parts must match; a null part only equals a null part.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleDespachoPK)) {
            return false;
        }
        DetalleDespachoPK other = (DetalleDespachoPK) object;
        if ((this.iddespacho == null && other.iddespacho != null) || (this.iddespacho != null && !this.iddespacho.equals(other.iddespacho))) {
            return false;
        }
        if ((this.orden == null && other.orden != null) || (this.orden != null && !this.orden.equals(other.orden))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Example output: brimevel.epk.DetalleDespachoPK[ iddespacho=8, orden=2 ].
        return "brimevel.epk.DetalleDespachoPK[ iddespacho=" + iddespacho + ", orden=" + orden + " ]";
    }
}
