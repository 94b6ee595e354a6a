/*
 * Composite key embedded in a quotation line, holding the quotation id and the line's position as
 * a short. Equality and hashing combine both parts, so the same position under two quotations
 * gives two distinct keys.
 */
package brimevel.cli.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a quotation line: the quotation id and the line position.
 */
@Embeddable
public class DetalleCotizacionPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "idcotizacion", nullable = false)
    private Integer idcotizacion;

    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    /**
     * JPA needs this no-arg form; both parts stay null until set.
     */
    public DetalleCotizacionPK() {
    }

    public DetalleCotizacionPK(Integer idcotizacion, Short orden) {
        this.idcotizacion = idcotizacion;
        this.orden = orden;
    }

    public Integer getIdcotizacion() {
        return idcotizacion;
    }

    public void setIdcotizacion(Integer idcotizacion) {
        this.idcotizacion = idcotizacion;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    @Override
    public int hashCode() {
        // Adds the two parts' hashes, so (1, 2) and (2, 1) both hash to 3; equals still tells them
        // apart. A null part adds 0.
        int hash = 0;
        hash += (idcotizacion != null ? idcotizacion.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    // Both parts must match; a null part only equals a null part.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleCotizacionPK)) {
            return false;
        }
        DetalleCotizacionPK other = (DetalleCotizacionPK) object;
        if ((this.idcotizacion == null && other.idcotizacion != null) || (this.idcotizacion != null && !this.idcotizacion.equals(other.idcotizacion))) {
            return false;
        }
        if ((this.orden == null && other.orden != null) || (this.orden != null && !this.orden.equals(other.orden))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints both parts, for example idcotizacion=5, orden=2 for the second line of quotation
        // 5.
        return "brimevel.cli.epk.DetalleCotizacionPK[ idcotizacion=" + idcotizacion + ", orden=" + orden + " ]";
    }
}
