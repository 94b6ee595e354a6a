/*
 * Three-part key value for an account movement row over the required columns idoperacion, idcuenta
 * and orden. equals checks the parts in that order and hashCode adds their hashes. One operation
 * can hold several rows for the same account as long as orden differs.
 */
package brimevel.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of an account movement row: cash operation id, account id and line order. The order pairs
 * the row with the MovCaja or MovBanco line of the same operation.
 */
@Embeddable
public class MovCuentaCPK implements Serializable {
    /**
     * Fixed serial version, because JPA composite keys must be Serializable.
     */
    private static final long serialVersionUID = 1L;

    // idoperacion and idcuenta are filled through @MapsId from the entity's associations.
    @Basic(optional = false)
    @Column(name = "idoperacion", nullable = false)
    private Integer idoperacion;

    @Basic(optional = false)
    @Column(name = "idcuenta", nullable = false)
    private Integer idcuenta;

    /**
     * This is a Short column, so orden ranges from -32768 to 32767.
     */
    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    /**
     * JPA needs this constructor to build the key before it sets the three fields.
     */
    public MovCuentaCPK() {
    }

    /**
     * The arguments go in key order: operation, account, then line order.
     */
    public MovCuentaCPK(Integer idoperacion, Integer idcuenta, Short orden) {
        this.idoperacion = idoperacion;
        this.idcuenta = idcuenta;
        this.orden = orden;
    }

    public Integer getIdoperacion() {
        return idoperacion;
    }

    public void setIdoperacion(Integer idoperacion) {
        this.idoperacion = idoperacion;
    }

    public Integer getIdcuenta() {
        return idcuenta;
    }

    public void setIdcuenta(Integer idcuenta) {
        this.idcuenta = idcuenta;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    @Override
    public int hashCode() {
        // Adds all three hashes, with 0 for a null part: operation 5, account 12 and orden 1 give
        // 18.
        int hash = 0;
        hash += (idoperacion != null ? idoperacion.hashCode() : 0);
        hash += (idcuenta != null ? idcuenta.hashCode() : 0);
        hash += (orden != null ? orden.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Null and other types fail here, before the cast.
        if (!(object instanceof MovCuentaCPK)) {
            return false;
        }
        MovCuentaCPK other = (MovCuentaCPK) object;
        if ((this.idoperacion == null && other.idoperacion != null) || (this.idoperacion != null && !this.idoperacion.equals(other.idoperacion))) {
            return false;
        }
        // idcuenta follows the same null rule as idoperacion: null equals only null.
        if ((this.idcuenta == null && other.idcuenta != null) || (this.idcuenta != null && !this.idcuenta.equals(other.idcuenta))) {
            return false;
        }
        if ((this.orden == null && other.orden != null) || (this.orden != null && !this.orden.equals(other.orden))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "brimevel.epk.MovCuentaCPK[ idoperacion=" + idoperacion + ", idcuenta=" + idcuenta + ", orden=" + orden + " ]";
    }
}
