/*
 * Maps a client's receivable to the cuentaclientes table as the root of a joined hierarchy, where
 * each subclass adds its own table keyed by idcuenta and overrides getDescripcion. The stored
 * state is the account id, the client, a due date, an amount and a numeric status that the
 * accessors expose as TipoEstado, while pagos and saldo exist only in memory. Identity in equals
 * and hashCode rests on idcuenta alone, so the id should be set before instances go into
 * hash-based collections.
 */
package brimevel.cli.ent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;

/**
 * A receivable of a client: the root of VentasCredito and NotasDebitoC (JOINED, discriminator
 * DTYPE). Its payments are the MovCuentaC rows of the account. The id is assigned by the program
 * (DBM.getIdClass), not by the database.
 */
@Entity
@Table(name = "cuentaclientes")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
public class CuentaClientes implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "idcuenta", nullable = false)
    protected Integer idcuenta;

    @NotNull(message = "Debe especificar un cliente")
    @JoinColumn(name = "idcliente", referencedColumnName = "idcliente", nullable = false)
    @ManyToOne(optional = false)
    private Clientes idcliente;

    /**
     * TemporalType.DATE keeps only the calendar date, so any time of day on the Date is dropped
     * when stored.
     */
    @Basic(optional = false)
    @Column(name = "fechaven", nullable = true)
    @Temporal(TemporalType.DATE)
    private Date fechaven;

    @NotNull(message = "Debe asignar un monto")
    @Basic(optional = false)
    @Column(name = "monto", nullable = false)
    private Double monto;

    /**
     * Held as the integer code; getEstado and setEstado convert between it and TipoEstado.
     */
    @Basic(optional = false)
    @Column(name = "estado", nullable = true)
    private Integer estado;

    // pagos and saldo are not persisted; reports fill them on the loaded instance.
    @Transient
    private Double pagos;
    @Transient
    private Double saldo;

    public CuentaClientes() {
    }

    public CuentaClientes(Integer idcuenta) {
        this.idcuenta = idcuenta;
    }

    public Integer getIdcuenta() {
        return idcuenta;
    }

    public void setIdcuenta(Integer idcuenta) {
        this.idcuenta = idcuenta;
    }

    public Clientes getCliente() {
        return idcliente;
    }

    public void setCliente(Clientes cliente) {
        this.idcliente = cliente;
    }

    public Date getFechaven() {
        return fechaven;
    }

    public void setFechaven(Date fechaven) {
        this.fechaven = fechaven;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    /**
     * A stored null skips the lookup and returns null; any other code is translated by
     * TipoEstado.getEnum.
     */
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    /**
     * Only the enum's integer value is kept; passing null throws NullPointerException, so the
     * status cannot be cleared through this setter.
     */
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    public Double getPagos() {
        return pagos;
    }

    public void setPagos(Double pagos) {
        this.pagos = pagos;
    }

    public Double getSaldo() {
        return saldo;
    }

    public void setSaldo(Double saldo) {
        this.saldo = saldo;
    }

    // Text of the account on a receipt line; the subclasses give the document it comes from.
    public String getDescripcion() {
        // The root has no source document, so a plain CuentaClientes gives null here and callers
        // must handle it.
        return null;
    }

    @Override
    public int hashCode() {
        // Only idcuenta feeds the hash, so an instance without an id hashes to 0.
        int hash = 0;
        hash += (idcuenta != null ? idcuenta.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CuentaClientes)) {
            return false;
        }
        CuentaClientes other = (CuentaClientes) object;
        // Two instances whose ids are both null count as equal, since this fails only when exactly
        // one id is null or the ids differ; instanceof also lets a subclass equal a base instance
        // with the same id.
        if ((this.idcuenta == null && other.idcuenta != null) || (this.idcuenta != null && !this.idcuenta.equals(other.idcuenta))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "brimevel.cli.ent.CuentaClientes[ idcuenta=" + idcuenta + " ]";
    }
}
