/*
 * Maps a movcaja row whose composite MovCajaPK key (idoperacion, orden) is filled in two steps:
 * orden through setOrden or the constructor, and idoperacion from the OperacionesCaja association
 * via @MapsId when persisting. Money is split between ingreso and egreso, both starting at 0 so
 * the not-null columns can be written even when only one side is set. A required Cajas and date
 * accompany each row, with an optional DocumentosPago link. Equality and hashing follow the key,
 * so the operation and orden should be set before instances are compared or stored in hash-based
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
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.epk.MovCajaPK;

/**
 * A cash movement row in movcaja, identified by its operation and line order. A movement paid with
 * a payment document (cheque, card, credit note) points to it through iddocpago; plain cash has
 * none.
 */
@Entity
@Table(name = "movcaja")
@XmlRootElement
@NamedQueries({
    // Returns every row with no ordering or filtering.
    @NamedQuery(name = "MovCaja.findAll", query = "SELECT m FROM MovCaja m")})
public class MovCaja implements Serializable {
    private static final long serialVersionUID = 1L;

    // The key object is shared with getIdmovcaja, getOrden and setOrden, which all read or write
    // this same instance.
    @EmbeddedId
    private MovCajaPK idmovcajapk;

    // Through @MapsId the idoperacion part of the key is filled from this operation on persist.
    @MapsId("idoperacion")
    @ManyToOne
    @JoinColumn(name = "idoperacion")
    private OperacionesCaja idoperacion;

    // Bean validation rejects a missing box with the given message before the database constraint
    // is reached.
    @NotNull(message = "Se debe especificar una caja")
    @JoinColumn(name = "idcaja", referencedColumnName = "idcaja", nullable = false)
    @ManyToOne(optional = false)
    private Cajas idcaja;

    // DATE precision: any time of day in the Date is dropped when stored.
    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    @Basic(optional = true)
    @Column(name = "descripcion", nullable = true, length = 200)
    private String descripcion;

    // Both amount columns are not null; a row keeps the unused side at the 0 set in the
    // constructor.
    @Basic(optional = false)
    @Column(name = "ingreso", nullable = false)
    private Double ingreso;

    @Basic(optional = false)
    @Column(name = "egreso", nullable = false)
    private Double egreso;

    @JoinColumn(name = "iddocpago", referencedColumnName = "iddocpago", nullable = true)
    @ManyToOne(optional = true)
    private DocumentosPago iddocpago;

    // Amounts start at 0, and the key is created empty so setOrden works before the operation is
    // assigned.
    public MovCaja() {
        ingreso = 0d;
        egreso = 0d;
        this.idmovcajapk = new MovCajaPK();
    }

    // this() sets the amounts to 0 and creates an empty key, which is then replaced by one built
    // from the arguments.
    public MovCaja(Integer idoperacion, Short orden) {
        this();
        this.idmovcajapk = new MovCajaPK(idoperacion, orden);
    }

    // Returns the live key object, so changing its fields changes this entity's identity.
    public MovCajaPK getIdmovcaja() {
        return idmovcajapk;
    }

    public void setIdmovcaja(MovCajaPK idmovcaja) {
        this.idmovcajapk = idmovcaja;
    }

    public OperacionesCaja getOperacion() {
        return idoperacion;
    }

    public void setOperacion(OperacionesCaja operacion) {
        this.idoperacion = operacion;
    }

    public Cajas getCaja() {
        return idcaja;
    }

    public void setCaja(Cajas caja) {
        this.idcaja = caja;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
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

    public DocumentosPago getDocPago() {
        return iddocpago;
    }

    public void setDocPago(DocumentosPago docpago) {
        this.iddocpago = docpago;
    }

    // Reads through the key, so it needs a non-null key; both constructors create one, but
    // setIdmovcaja(null) would make this throw.
    public Short getOrden() {
        return idmovcajapk.getOrden();
    }

    // Writes into the embedded key in place, so it changes equals and hashCode.
    public void setOrden(Short orden) {
        this.idmovcajapk.setOrden(orden);
    }

    // Uses only the key's hash, so an instance with a null key hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idmovcajapk != null ? idmovcajapk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MovCaja)) {
            return false;
        }
        MovCaja other = (MovCaja) object;
        if ((this.idmovcajapk == null && other.idmovcajapk != null) || (this.idmovcajapk != null && !this.idmovcajapk.equals(other.idmovcajapk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns the description, which is optional and may be null.
        return descripcion;
    }
}
