/*
 * Embeddable composite key made of idprecio and idproducto, and equals compares both parts.
 * hashCode adds the two hashes, so the keys (1,2) and (2,1) both hash to 3 but equals still tells
 * them apart. toString joins the parts with a dash: price 4 and product 17 give "4-17", and an
 * unset part prints as "null".
 */
package brimevel.prd.epk;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of asignacionprecios: one row per price and product. AsignacionPrecios fills both parts
 * from its price and product through @MapsId.
 */
@Embeddable
public class AsignacionPreciosPK implements Serializable {

    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "idprecio", nullable = false)
    private Integer idprecio;
    @Basic(optional = false)
    @Column(name = "idproducto", nullable = false)
    private Integer idproducto;

    /**
     * JPA needs a no-argument constructor to build the key when it reads a row.
     */
    public AsignacionPreciosPK() {
    }

    public AsignacionPreciosPK(Integer idprecio, Integer idproducto) {
        this.idprecio = idprecio;
        this.idproducto = idproducto;
    }

    public Integer getIdprecio() {
        return idprecio;
    }

    public void setIdprecio(Integer idprecio) {
        this.idprecio = idprecio;
    }

    public Integer getIdproducto() {
        return idproducto;
    }

    public void setIdproducto(Integer idproducto) {
        this.idproducto = idproducto;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idprecio != null ? idprecio.hashCode() : 0);
        // Adding the two parts means a null part adds 0, so (null,7) hashes the same as (0,7).
        // equals still separates them.
        hash += (idproducto != null ? idproducto.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AsignacionPreciosPK)) {
            return false;
        }
        AsignacionPreciosPK other = (AsignacionPreciosPK) object;
        if ((this.idprecio == null && other.idprecio != null) || (this.idprecio != null && !this.idprecio.equals(other.idprecio))) {
            return false;
        }
        // Both parts must match, and a null matches only null, so (1,null) differs from (1,2).
        if ((this.idproducto == null && other.idproducto != null) || (this.idproducto != null && !this.idproducto.equals(other.idproducto))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return idprecio + "-" + idproducto;
    }
}
