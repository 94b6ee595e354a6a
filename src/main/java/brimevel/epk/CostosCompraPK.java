/*
 * Embeddable two-part key that pairs a purchase id with a Short position. equals needs both parts
 * to match, and hashCode sums the hashes of both parts, so keys that compare equal always hash
 * alike. Code can build the key with the two-argument constructor or fill it through the setters.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a costoscompra row: the purchase id plus the order of the cost inside that purchase.
 */
@Embeddable
public class CostosCompraPK implements Serializable {
    private static final long serialVersionUID = 1L;

    // Filled from CostosCompra.idcompra through @MapsId when the cost is persisted. Null
    // marks a cost that is not stored yet.
    @Basic(optional = false)
    @Column(name = "idcompra", nullable = false)
    private Integer idcompra;

    /**
     * A Short limits the position to 32767 within one purchase.
     */
    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    public CostosCompraPK() {
    }

    /**
     * Stores both parts as given, without checking either for null.
     */
    public CostosCompraPK(Integer idcompra, Short orden) {
        this.idcompra = idcompra;
        this.orden = orden;
    }

    public Integer getIdcompra() {
        return idcompra;
    }

    public void setIdcompra(Integer idcompra) {
        this.idcompra = idcompra;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    /**
     * Integer and Short hash to their own values, so (12, 3) gives 15. (13, 2) also gives 15, and
     * equals tells the two keys apart.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idcompra != null ? idcompra.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    /**
     * Checks idcompra first and then orden, and a null part equals only a null part.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CostosCompraPK)) {
            return false;
        }
        CostosCompraPK other = (CostosCompraPK) object;
        if ((this.idcompra == null && other.idcompra != null) || (this.idcompra != null && !this.idcompra.equals(other.idcompra))) {
            return false;
        }
        if ((this.orden == null && other.orden != null) || (this.orden != null && !this.orden.equals(other.orden))) {
            return false;
        }
        return true;
    }

    /**
     * Debug form that shows both parts, for example idcompra=12, orden=3.
     */
    @Override
    public String toString() {
        return "brimevel.epk.CostosCompraPK[ idcompra=" + idcompra + ", orden=" + orden + " ]";
    }
}
