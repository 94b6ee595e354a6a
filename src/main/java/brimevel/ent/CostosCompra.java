/*
 * Maps one extra cost charged on a purchase, keyed by the embedded CostosCompraPK of purchase id
 * and orden. Through @MapsId, the purchase link and the key share the idcompra column, while orden
 * is read and written directly on the key. Equality and hashing use the whole key.
 */
package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.epk.CostosCompraPK;

/**
 * An additional cost of a purchase, identified by the purchase id and its orden inside the
 * purchase.
 */
@Entity
@Table(name = "costoscompra")
@XmlRootElement
public class CostosCompra implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Both constructors set this key, and getOrden and setOrden rely on it being non-null.
     */
    @EmbeddedId
    private CostosCompraPK idcostopk;
    // Through @MapsId the idcompra part of the key is filled from this purchase on persist. The
    // foreign key points to the purchase's key, which it shares with its operation.
    @MapsId("idcompra")
    @JoinColumn(name = "idcompra", nullable = false)
    @ManyToOne(optional = false)
    private Compras idcompra;
    @Basic(optional = false)
    @Column(name = "monto", nullable = false)
    private Double monto;

    /**
     * Starts with an empty key and a monto of 0; orden is filled in separately through setOrden.
     */
    public CostosCompra() {
        this.idcostopk = new CostosCompraPK();
        monto = 0d;
    }

    /**
     * Builds the key directly; for example, purchase 40 with orden 2 gives a key holding 40 and 2.
     */
    public CostosCompra(Integer idcompra, Short orden) {
        this.idcostopk = new CostosCompraPK(idcompra, orden);
        monto = 0d;
    }

    public CostosCompraPK getIdcosto() {
        return idcostopk;
    }

    public void setIdcosto(CostosCompraPK idcosto) {
        this.idcostopk = idcosto;
    }

    /**
     * Delegates to the key, so it throws NullPointerException if setIdcosto was given null.
     */
    public Short getOrden() {
        return idcostopk.getOrden();
    }

    public void setOrden(Short orden) {
        this.idcostopk.setOrden(orden);
    }

    public Compras getCompra() {
        return idcompra;
    }

    public void setCompra(Compras compra) {
        this.idcompra = compra;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idcostopk != null ? idcostopk.hashCode() : 0);
        return hash;
    }

    /**
     * Two costs are equal when their keys are equal under CostosCompraPK.equals; the amount and
     * the purchase object are not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CostosCompra)) {
            return false;
        }
        CostosCompra other = (CostosCompra) object;
        if ((this.idcostopk == null && other.idcostopk != null) || (this.idcostopk != null && !this.idcostopk.equals(other.idcostopk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "brimevel.ent.CostosCompra[ idcostopk=" + idcostopk + " ]";
    }

}
