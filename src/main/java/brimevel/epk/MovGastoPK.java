/*
 * Two-part key value for a movgasto row over the required columns idoperacion and idgasto. The key
 * has no line order, so one operation can hold each expense id only once.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a movgasto row: cash operation id and expense id. The line order is not part of the key
 * (see MovGasto).
 */
@Embeddable
public class MovGastoPK implements Serializable {
    /**
     * Fixed serial version for the Serializable key.
     */
    private static final long serialVersionUID = 1L;

    // idoperacion and idgasto are filled through @MapsId from the entity's associations.
    @Basic(optional = false)
    @Column(name = "idoperacion", nullable = false)
    private Integer idoperacion;

    @Basic(optional = false)
    @Column(name = "idgasto", nullable = false)
    private Integer idgasto;

    /**
     * JPA uses this empty constructor and sets idoperacion and idgasto later.
     */
    public MovGastoPK() {
    }

    public MovGastoPK(Integer idoperacion, Integer idgasto) {
        this.idoperacion = idoperacion;
        this.idgasto = idgasto;
    }

    public Integer getIdoperacion() {
        return idoperacion;
    }

    public void setIdoperacion(Integer idoperacion) {
        this.idoperacion = idoperacion;
    }

    public Integer getIdgasto() {
        return idgasto;
    }

    public void setIdgasto(Integer idgasto) {
        this.idgasto = idgasto;
    }

    @Override
    public int hashCode() {
        // Sum of both hashes, with 0 for a null part: operation 9 and expense 3 give 12.
        int hash = 0;
        hash += (idoperacion != null ? idoperacion.hashCode() : 0);
        hash += (idgasto != null ? idgasto.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Returns false for null or for a key of any other type.
        if (!(object instanceof MovGastoPK)) {
            return false;
        }
        MovGastoPK other = (MovGastoPK) object;
        if ((this.idoperacion == null && other.idoperacion != null) || (this.idoperacion != null && !this.idoperacion.equals(other.idoperacion))) {
            return false;
        }
        // idgasto matches only when both are null or when Integer.equals holds.
        if ((this.idgasto == null && other.idgasto != null) || (this.idgasto != null && !this.idgasto.equals(other.idgasto))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "brimevel.epk.MovGastoPK[ idoperacion=" + idoperacion + ", idgasto=" + idgasto + " ]";
    }
}
