/*
 * Maps one row of movcuentap to a JPA entity. Its composite key is a MovCuentaCPK: @MapsId fills
 * idoperacion and idcuenta from the two associations, and orden is read and written straight
 * through the key. Equality and hashing use that key alone, so two instances with the same
 * operation, account and orden count as the same movement.
 */
package brimevel.ent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.epk.MovCuentaCPK;

/**
 * A payment movement on a supplier account, the counterpart of MovCuentaC. It uses the same key
 * class (idoperacion, idcuenta, orden); orden pairs it with the MovCaja or MovBanco row of the
 * same operation, as ctype tells.
 */
@Entity
@Table(name = "movcuentap")
@XmlRootElement
public class MovCuentaP implements Serializable {
    private static final long serialVersionUID = 1L;

    // idoperacion and idcuenta are copied from the associations below through @MapsId.
    @EmbeddedId
    private MovCuentaCPK idmovcuentapk;

    /**
     * Stored as a date only, so any time of day is dropped when the row is written.
     */
    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    @MapsId("idcuenta")
    @ManyToOne
    @JoinColumn(name = "idcuenta")
    private CuentaProveedores idcuenta;

    @MapsId("idoperacion")
    @ManyToOne
    @JoinColumn(name = "idoperacion")
    private OperacionesCaja idoperacion;

    @NotNull(message = "Debe asignar un monto")
    @Basic(optional = false)
    @Column(name = "monto", nullable = false)
    private Double monto;

    // "MovCaja" or "MovBanco".
    @NotNull(message = "Debe especificar ctype")
    @Basic(optional = false)
    @Column(name = "ctype", nullable = false, length = 50)
    private String ctype;

    /**
     * Starts with an empty key rather than null, because getOrden, setOrden and toString all call
     * methods on idmovcuentapk.
     */
    public MovCuentaP() {
        this.idmovcuentapk = new MovCuentaCPK();
    }

    public MovCuentaP(Integer idoperacion, Integer idcuenta, Short orden) {
        this.idmovcuentapk = new MovCuentaCPK(idoperacion, idcuenta, orden);
    }

    public MovCuentaCPK getIdmovcuenta() {
        return idmovcuentapk;
    }

    public void setIdmovcuenta(MovCuentaCPK idmovcuenta) {
        this.idmovcuentapk = idmovcuenta;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public CuentaProveedores getCuenta() {
        return idcuenta;
    }

    public void setCuenta(CuentaProveedores cuenta) {
        this.idcuenta = cuenta;
    }

    public OperacionesCaja getOperacion() {
        return idoperacion;
    }

    public void setOperacion(OperacionesCaja operacion) {
        this.idoperacion = operacion;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    /**
     * orden is kept only inside the key. Changing it changes equals and hashCode, so avoid
     * changing it while the entity sits in a hash-based collection.
     */
    public Short getOrden() {
        return idmovcuentapk.getOrden();
    }

    public void setOrden(Short orden) {
        this.idmovcuentapk.setOrden(orden);
    }

    public String getType() {
        return ctype;
    }

    public void setType(String type) {
        this.ctype = type;
    }

    @Override
    public int hashCode() {
        // Gives 0 when the key is null, so every key-less instance lands in the same bucket.
        int hash = 0;
        hash += (idmovcuentapk != null ? idmovcuentapk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MovCuentaP)) {
            return false;
        }
        MovCuentaP other = (MovCuentaP) object;
        // Unequal when only this key is null, or when the keys differ. Two instances that both
        // have null keys fall through and count as equal.
        if ((this.idmovcuentapk == null && other.idmovcuentapk != null) || (this.idmovcuentapk != null && !this.idmovcuentapk.equals(other.idmovcuentapk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the key, so it needs a non-null idmovcuentapk.
        return idmovcuentapk.toString();
    }
}
