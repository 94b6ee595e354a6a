/*
 * Composite key of an inventory row: a warehouse id and a product id, mapped to non-null columns,
 * embeddable in an entity and serializable. Equality compares both parts by value, and the hash is
 * the sum of the parts' hashes, so equal keys hash alike.
 */
package brimevel.alm.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of an inventario row: one row per warehouse and product.
 */
@Embeddable
public class InventarioPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "idalmacen", nullable = false)
    private Integer idalmacen;

    @Basic(optional = false)
    @Column(name = "idproducto", nullable = false)
    private Integer idproducto;

    /**
     * No-argument constructor for JPA; both parts stay null until set.
     */
    public InventarioPK() {
    }

    public InventarioPK(Integer idalmacen, Integer idproducto) {
        this.idalmacen = idalmacen;
        this.idproducto = idproducto;
    }

    public Integer getIdalmacen() {
        return idalmacen;
    }

    public void setIdalmacen(Integer idalmacen) {
        this.idalmacen = idalmacen;
    }

    public Integer getIdproducto() {
        return idproducto;
    }

    public void setIdproducto(Integer idproducto) {
        this.idproducto = idproducto;
    }

    @Override
    public int hashCode() {
        // The sum ignores order, so keys (1,2) and (2,1) both hash to 3 but are not equal; a null
        // part adds 0.
        int hash = 0;
        hash += (idalmacen != null ? idalmacen.hashCode() : 0);
        hash += (idproducto != null ? idproducto.hashCode() : 0);
        return hash;
    }

    // Both parts must match; a null part only equals a null part.
    @Override
    public boolean equals(Object object) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(object instanceof InventarioPK)) {
            return false;
        }
        InventarioPK other = (InventarioPK) object;
        if ((this.idalmacen == null && other.idalmacen != null) || (this.idalmacen != null && !this.idalmacen.equals(other.idalmacen))) {
            return false;
        }
        if ((this.idproducto == null && other.idproducto != null) || (this.idproducto != null && !this.idproducto.equals(other.idproducto))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "brimevel.alm.epk.InventarioPK[ idalmacen=" + idalmacen + ", idproducto=" + idproducto + " ]";
    }
}
