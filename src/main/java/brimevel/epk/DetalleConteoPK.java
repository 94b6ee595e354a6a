/*
 * Embeddable key for an inventory count line, made of the count id and a Short position. Equality
 * checks both parts and hashing sums both, so a line is identified only by the pair.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of an inventory count line: the count id and the line position.
 */
@Embeddable
public class DetalleConteoPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "idconteo", nullable = false)
    private Integer idconteo;

    /**
     * A Short bounds positions to 32767 within one count.
     */
    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    public DetalleConteoPK() {
    }

    /**
     * Stores both parts as given, without checking either for null.
     */
    public DetalleConteoPK(Integer idconteo, Short orden) {
        this.idconteo = idconteo;
        this.orden = orden;
    }

    public Integer getIdconteo() {
        return idconteo;
    }

    public void setIdconteo(Integer idconteo) {
        this.idconteo = idconteo;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    /**
     * Adds the two values, so (5, 1) hashes to 6, the same as (4, 2), and equals then separates
     * them.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idconteo != null ? idconteo.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    // Both parts must match; a null part only equals a null part.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleConteoPK)) {
            return false;
        }
        DetalleConteoPK other = (DetalleConteoPK) object;
        if ((this.idconteo == null && other.idconteo != null) || (this.idconteo != null && !this.idconteo.equals(other.idconteo))) {
            return false;
        }
        if ((this.orden == null && other.orden != null) || (this.orden != null && !this.orden.equals(other.orden))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Example output: brimevel.epk.DetalleConteoPK[ idconteo=5, orden=1 ].
        return "brimevel.epk.DetalleConteoPK[ idconteo=" + idconteo + ", orden=" + orden + " ]";
    }
}
