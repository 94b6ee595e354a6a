/*
 * Composite key value for a movbanco row over idoperacion and orden, both required columns. equals
 * and hashCode compare the same two parts, so the keys of one operation differ only by orden.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a movbanco row: the cash operation id plus the line order inside that operation.
 */
@Embeddable
public class MovBancoPK implements Serializable {
    /**
     * Fixed version for Java serialization, which JPA composite keys must support.
     */
    private static final long serialVersionUID = 1L;

    // Filled from MovBanco.idoperacion through @MapsId when the movement is persisted.
    @Basic(optional = false)
    @Column(name = "idoperacion", nullable = false)
    private Integer idoperacion;

    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    /**
     * JPA creates the key through this constructor and then fills it.
     */
    public MovBancoPK() {
    }

    public MovBancoPK(Integer idoperacion, Short orden) {
        this.idoperacion = idoperacion;
        this.orden = orden;
    }

    public Integer getIdoperacion() {
        return idoperacion;
    }

    public void setIdoperacion(Integer idoperacion) {
        this.idoperacion = idoperacion;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    @Override
    public int hashCode() {
        // Sum of the hashes of both parts, 0 for a null one: idoperacion 7 with orden 1 gives 8.
        int hash = 0;
        hash += (idoperacion != null ? idoperacion.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Rejects null and any other class before the cast.
        if (!(object instanceof MovBancoPK)) {
            return false;
        }
        MovBancoPK other = (MovBancoPK) object;
        // A null part equals only a null part; otherwise Integer.equals compares the values.
        if ((this.idoperacion == null && other.idoperacion != null) || (this.idoperacion != null && !this.idoperacion.equals(other.idoperacion))) {
            return false;
        }
        if ((this.orden == null && other.orden != null) || (this.orden != null && !this.orden.equals(other.orden))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "brimevel.epk.MovBancoPK[ idoperacion=" + idoperacion + ", orden=" + orden + " ]";
    }
}
