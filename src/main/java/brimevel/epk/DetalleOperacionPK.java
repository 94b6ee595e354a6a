/*
 * Composite key value for a detalleoperacion row, mapped to two non-null columns. JPA embeds it in
 * the owning entity and compares keys through equals and hashCode, which both use exactly these
 * two parts, so equal keys always hash alike.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a detalleoperacion row: the operation id plus the line order inside that operation.
 */
@Embeddable
public class DetalleOperacionPK implements Serializable {
    /**
     * Fixed serial version, so a serialized key stays readable as long as the fields keep their
     * names and types.
     */
    private static final long serialVersionUID = 1L;

    // Filled from DetalleOperacion.idoperacion through @MapsId when the line is persisted. Null
    // marks a line that is not stored yet.
    @Basic(optional = false)
    @Column(name = "idoperacion", nullable = false)
    private Integer idoperacion;

    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    /**
     * JPA needs this no-argument constructor to create the key before it fills the fields.
     */
    public DetalleOperacionPK() {
    }

    public DetalleOperacionPK(Integer idoperacion, Short orden) {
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
        // Sum of the part hashes, with a null part counting as 0: idoperacion 5 and orden 2 give 5
        // + 2 = 7.
        int hash = 0;
        hash += (idoperacion != null ? idoperacion.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // This is also false for null, since instanceof never matches null.
        if (!(object instanceof DetalleOperacionPK)) {
            return false;
        }
        DetalleOperacionPK other = (DetalleOperacionPK) object;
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
        return "brimevel.epk.DetalleOperacionPK[ idoperacion=" + idoperacion + ", orden=" + orden + " ]";
    }
}
