package brimevel.ent;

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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.cli.ent.Clientes;
import brimevel.enu.TipoEstadoDoc;

/**
 * Root of the payment documents (ChequesC, TarjetasC, NotasCreditoC, NotasCreditoP). JOINED
 * inheritance: the DTYPE column of documentospago holds the entity name, and each subclass table
 * shares the iddocpago key. The id comes from DBM.getIdClass, so it must be set before persisting.
 */
@Entity
@Table(name = "documentospago")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "DocumentosPago.findAll", query = "SELECT d FROM DocumentosPago d")})
public class DocumentosPago implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "iddocpago", nullable = false)
    protected Integer iddocpago;

    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    protected Date fecha;

    @Basic(optional = true)
    @Column(name = "numero", nullable = true)
    protected Long numero;

    @NotNull(message = "Se debe especificar un monto")
    @Basic(optional = false)
    @Column(name = "monto", nullable = false)
    protected Double monto;

    // Amount not yet applied. Credit notes are used up as they pay accounts; saldo 0 means fully
    // used.
    @Basic(optional = false)
    @Column(name = "saldo", nullable = false)
    protected Double saldo;

    @Basic(optional = true)
    @Column(name = "observaciones", nullable = true, length = 200)
    protected String observaciones;

    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    protected Integer estado;

    @JoinColumn(name = "idcliente", referencedColumnName = "idcliente", nullable = true)
    @ManyToOne(optional = true)
    protected Clientes idcliente;

    @JoinColumn(name = "idproveedor", referencedColumnName = "idproveedor", nullable = true)
    @ManyToOne(optional = true)
    protected Proveedores idproveedor;

    // Selection flag of the pick lists; not stored.
    @Transient
    private boolean select;

    // Amounts start at 0 so list totals can add new rows before they are filled.
    public DocumentosPago() {
        monto = 0d;
        saldo = 0d;
    }

    public DocumentosPago(Integer iddocpago) {
        this();
        this.iddocpago = iddocpago;
    }

    public Integer getIddocpago() {
        return iddocpago;
    }

    public void setIddocpago(Integer iddocpago) {
        this.iddocpago = iddocpago;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Long getNumero() {
        return numero;
    }

    public void setNumero(Long numero) {
        this.numero = numero;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    public Double getSaldo() {
        return saldo;
    }

    public void setSaldo(Double saldo) {
        this.saldo = saldo;
    }

    // Part of the amount already applied: monto minus saldo. A null side counts as 0.
    public Double getCobrado() {
        double m = (monto != null) ? monto : 0d;
        double s = (saldo != null) ? saldo : 0d;
        return m - s;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public TipoEstadoDoc getEstado() {
        if (estado != null) {
            return TipoEstadoDoc.getEnum(estado);
        }
        return null;
    }

    // The argument must not be null; only its integer value is stored.
    public void setEstado(TipoEstadoDoc estado) {
        this.estado = estado.getValue();
    }

    public Clientes getCliente() {
        return idcliente;
    }

    public void setCliente(Clientes cliente) {
        this.idcliente = cliente;
    }

    public Proveedores getProveedor() {
        return idproveedor;
    }

    public void setProveedor(Proveedores proveedor) {
        this.idproveedor = proveedor;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean value) {
        this.select = value;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (iddocpago != null ? iddocpago.hashCode() : 0);
        return hash;
    }

    // Compares ids only, so a cheque and a note with the same id are equal; ids are unique across
    // the hierarchy.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DocumentosPago)) {
            return false;
        }
        DocumentosPago other = (DocumentosPago) object;
        if ((this.iddocpago == null && other.iddocpago != null) || (this.iddocpago != null && !this.iddocpago.equals(other.iddocpago))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Documento No. " + numero;
    }
}
