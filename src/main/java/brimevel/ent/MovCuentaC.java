/*
 * Maps one row of movcuentac, a movement on a client account, keyed by operation, account and
 * order inside MovCuentaCPK. The account and operation relationships both feed their ids into that
 * key through @MapsId, so each movement belongs to one operation and one account. The amount, date
 * and ctype are persisted. The previous balance and the links to a bank or cash movement are
 * transient and only carry data between callers in memory. Equality, hashing and toString all go
 * through the embedded key.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.cli.ent.CuentaClientes;
import brimevel.epk.MovCuentaCPK;

/**
 * EntityBean principal para movimientos de cuentas
 *
 */
@Entity
@Table(name = "movcuentac")
@XmlRootElement
@NamedQueries({
    // Results come back ordered by the account relationship, so movements of one account sit
    // together.
    @NamedQuery(name = "MovCuentaC.findAll", query = "SELECT m FROM MovCuentaC m ORDER BY m.idcuenta")})
public class MovCuentaC implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private MovCuentaCPK idmovcuentapk;

    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    // The account's key supplies the idcuenta part of idmovcuentapk, making this column both a
    // foreign key and part of the primary key.
    @MapsId("idcuenta")
    @ManyToOne
    @JoinColumn(name = "idcuenta")
    private CuentaClientes idcuenta;

    @MapsId("idoperacion")
    @ManyToOne
    @JoinColumn(name = "idoperacion")
    private OperacionesCaja idoperacion;

    @NotNull(message = "Debe asignar un monto")
    @Basic(optional = false)
    @Column(name = "monto", nullable = false)
    private Double monto;

    // Free-text type tag of up to 50 characters, read and written through getType and setType;
    // validation rejects null.
    @NotNull(message = "Debe especificar ctype")
    @Basic(optional = false)
    @Column(name = "ctype", nullable = false, length = 50)
    private String ctype;

    // Not persisted, like movbanco and movcaja below; after a reload these are null until a caller
    // sets them.
    @Transient
    private Double saldoa;
    @Transient
    private MovBanco movbanco;
    @Transient
    private MovCaja movcaja;
    
    // Creates an empty key so getOrden and setOrden work before a key is assigned.
    public MovCuentaC() {
        this.idmovcuentapk = new MovCuentaCPK();
    }

    public MovCuentaC(Integer idoperacion, Integer idcuenta, Short orden) {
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

    public CuentaClientes getCuenta() {
        return idcuenta;
    }

    public void setCuenta(CuentaClientes cuenta) {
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

    // Delegates to the key, so changing orden changes this movement's identity and hash code.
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
    
    public Double getSaldoAnterior() {
        return saldoa;
    }

    public void setSaldoAnterior(Double value) {
        this.saldoa = value;
    }
    
    public MovCaja getMovCaja() {
        return movcaja;
    }

    public void setMovCaja(MovCaja value) {
        this.movcaja = value;
    }
    
    public MovBanco getMovBanco() {
        return movbanco;
    }

    public void setMovBanco(MovBanco value) {
        this.movbanco = value;
    }
    
    // Built only from the key, and 0 when the key is null, matching equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idmovcuentapk != null ? idmovcuentapk.hashCode() : 0);
        return hash;
    }

    // Equal when the keys are equal or both are null; amount, date and type are ignored.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MovCuentaC)) {
            return false;
        }
        MovCuentaC other = (MovCuentaC) object;
        if ((this.idmovcuentapk == null && other.idmovcuentapk != null) || (this.idmovcuentapk != null && !this.idmovcuentapk.equals(other.idmovcuentapk))) {
            return false;
        }
        return true;
    }

    // Delegates to the key's text; it throws NullPointerException if setIdmovcuenta(null) was
    // called.
    @Override
    public String toString() {
        return idmovcuentapk.toString();
    }
}
