/*
 * Maps one row of movbanco: a bank movement with an account, a date, a number, income and expense
 * amounts, and integer-coded type and state. It is identified by an embedded key whose idoperacion
 * part is shared with a cash-register operation. Callers set type and state through enum-typed
 * accessors, which store the enums' integer values and convert them back when read. Two transient
 * fields, a running balance and a selection flag, live only in memory. Equality and hashing depend
 * only on the embedded key, so the key should be complete before instances go into hash-based
 * collections.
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

import nescer.table.ant.DisplayEnum;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoMovBanco;
import brimevel.epk.MovBancoPK;

@Entity
@Table(name = "movbanco")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "MovBanco.findAll", query = "SELECT m FROM MovBanco m")})
public class MovBanco implements Serializable {
    private static final long serialVersionUID = 1L;

    // Composite key; every constructor creates one, so getOrden and setOrden fail only after
    // setIdmovbanco(null).
    @EmbeddedId
    private MovBancoPK idmovbancopk;

    @NotNull(message = "Se debe especificar una cuenta bancaria")
    @JoinColumn(name = "idcuenta", referencedColumnName = "idcuenta", nullable = false)
    @ManyToOne(optional = false)
    private Bancos idcuenta;

    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    @Basic(optional = false)
    @Column(name = "numero", nullable = true)
    private Long numero;

    @Basic(optional = false)
    @Column(name = "descripcion", nullable = true, length = 100)
    private String descripcion;

    @Basic(optional = false)
    @Column(name = "nombre", nullable = true, length = 75)
    private String nombre;

    // Both amounts are stored on every row; the no-argument constructor starts them at 0 so a
    // movement can be saved with only one side filled.
    @Basic(optional = false)
    @Column(name = "ingreso", nullable = false)
    private Double ingreso;

    @Basic(optional = false)
    @Column(name = "egreso", nullable = false)
    private Double egreso;

    // Holds the integer code of a TipoMovBanco value rather than the enum itself; getTipo and
    // setTipo convert between the two.
    @NotNull(message = "Se debe especificar un tipo")
    @Basic(optional = false)
    @DisplayEnum(enumClass = TipoMovBanco.class)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;

    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayEnum(enumClass = TipoEstadoDoc.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    // With @MapsId the operation's key supplies the idoperacion part of idmovbancopk, so one
    // column serves as both foreign key and part of the primary key.
    @MapsId("idoperacion")
    @ManyToOne
    @JoinColumn(name = "idoperacion")
    private OperacionesCaja idoperacion;

    @JoinColumn(name = "iddocpago", referencedColumnName = "iddocpago", nullable = true)
    @ManyToOne(optional = true)
    private DocumentosPago iddocpago;

    // Transient
    @Transient
    private Double saldo;
    
    // Selection flag for the user interface, exposed as isSeleccion and setSeleccion; not
    // persisted, so it is false after every load.
    @Transient
    private boolean select;
    
    public MovBanco() {
        saldo = 0d;
        ingreso = 0d;
        egreso = 0d;
        this.idmovbancopk = new MovBancoPK();
    }

    // Only builds the key and zeroes saldo; ingreso and egreso stay null until set, unlike with
    // the no-argument constructor.
    public MovBanco(Integer idoperacion, Short orden) {
        this.idmovbancopk = new MovBancoPK(idoperacion, orden);
        saldo = 0d;
    }
    
    // Same as the two-argument constructor plus date and number; the primitive long is boxed, so
    // numero is never null here.
    public MovBanco(Integer idoperacion, Short orden, Date fecha, long numero) {
        this.fecha = fecha;
        this.numero = numero;
        this.idmovbancopk = new MovBancoPK(idoperacion, orden);
        saldo = 0d;
    }

    public MovBancoPK getIdmovbanco() {
        return idmovbancopk;
    }

    public void setIdmovbanco(MovBancoPK idmovbanco) {
        this.idmovbancopk = idmovbanco;
    }
    
    public Bancos getCuenta() {
        return idcuenta;
    }

    public void setCuenta(Bancos cuenta) {
        this.idcuenta = cuenta;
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

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Double getIngreso() {
        return ingreso;
    }

    public void setIngreso(Double ingreso) {
        this.ingreso = ingreso;
    }

    public Double getEgreso() {
        return egreso;
    }

    public void setEgreso(Double egreso) {
        this.egreso = egreso;
    }

    // Returns null when no state code is stored; otherwise maps the code back through
    // TipoEstadoDoc.getEnum.
    public TipoEstadoDoc getEstado() {
        if(estado != null)
            return TipoEstadoDoc.getEnum(estado);
        return null;
    }

    // Stores only the enum's integer value; the argument must not be null, because getValue is
    // called on it.
    public void setEstado(TipoEstadoDoc estado) {
        this.estado = estado.getValue();
    }

    public TipoMovBanco getTipo() {
        if(tipo != null)
            return TipoMovBanco.getEnum(tipo);
        return null;
    }

    // Same rule as setEstado: a null type fails on getValue.
    public void setTipo(TipoMovBanco tipo) {
        this.tipo = tipo.getValue();
    }
    
    public OperacionesCaja getOperacion() {
        return idoperacion;
    }

    public void setOperacion(OperacionesCaja operacion) {
        this.idoperacion = operacion;
    }
    
    public DocumentosPago getDocPago() {
        return iddocpago;
    }

    public void setDocPago(DocumentosPago docpago) {
        this.iddocpago = docpago;
    }
    
    // Reads and writes the orden part of the embedded key, so changing it changes this movement's
    // identity and hash code.
    public Short getOrden() {
        return idmovbancopk.getOrden();
    }

    public void setOrden(Short orden) {
        this.idmovbancopk.setOrden(orden);
    } 
    
    public Double getSaldo() {
        return saldo;
    }

    public void setSaldo(Double value) {
        this.saldo = value;
    }    
    
    public boolean isSeleccion() {
        return select;
    }

    public void setSeleccion(boolean value) {
        this.select = value;
    }
    
    // Built only from the key, and 0 when the key is null, to stay consistent with equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idmovbancopk != null ? idmovbancopk.hashCode() : 0);
        return hash;
    }

    // Two movements are equal when their keys are equal or both keys are null; dates, amounts and
    // relationships are ignored.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MovBanco)) {
            return false;
        }
        MovBanco other = (MovBanco) object;
        if ((this.idmovbancopk == null && other.idmovbancopk != null) || (this.idmovbancopk != null && !this.idmovbancopk.equals(other.idmovbancopk))) {
            return false;
        }
        return true;
    }

    // With a type set, the text joins the type, "No.", the number and the account's own text, so
    // numero 15 gives "<type> No. 15, <account>". Without a type it falls back to the description,
    // which may be null.
    @Override
    public String toString() {
        if(tipo != null)
            return getTipo().toString() + " No. " + numero + ", " + idcuenta;
        else
            return this.descripcion;
    }
}
