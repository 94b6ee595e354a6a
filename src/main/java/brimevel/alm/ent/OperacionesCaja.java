/*
 * Maps one row of operacionescaja to an entity whose integer id is assigned by the caller. A date
 * and a state are required; the document, number, cash box, description and currency are optional.
 * The state is stored as the integer value of a TipoEstadoOpe and converted back to the enum each
 * time it is read. Equality and hashing depend only on the id, and toString builds a label from
 * the document and number, or falls back to the description.
 */
package brimevel.alm.ent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Monedas;

/**
 * A cash operation: the header that groups cash (MovCaja), bank (MovBanco), account and expense
 * movements. The id comes from DBM.getIdClass, so it must be set before persisting.
 */
@Entity
@Table(name = "operacionescaja")
@XmlRootElement
@NamedQueries({
    // Returns every operation with no filter or ordering, so callers that need a date order must
    // sort the result themselves.
    @NamedQuery(name = "OperacionesCaja.findAll", query = "SELECT o FROM OperacionesCaja o")})
public class OperacionesCaja implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "idoperacion", nullable = false)
    private Integer idoperacion;

    // Operations made from a sale or a pending copy may have no document and no number.
    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = true)
    @ManyToOne(optional = true)
    private Documentos iddocumento;

    @Basic(optional = true)
    @Column(name = "numero", nullable = true)
    private Long numero;

    // A null date is rejected twice: Bean Validation reports the message before the insert, and
    // the column itself is NOT NULL.
    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    // Creation time, used to order operations of the same date.
    @Basic(optional = true)
    @Column(name = "fechacr", nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechacr;

    @JoinColumn(name = "idcaja", referencedColumnName = "idcaja", nullable = true)
    @ManyToOne(optional = true)
    private Cajas idcaja;

    @Basic(optional = true)
    @Column(name = "descripcion", nullable = true, length = 200)
    private String descripcion;

    // Holds the integer from TipoEstadoOpe.getValue rather than the enum itself, so the column
    // stores a plain number.
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    @JoinColumn(name = "idmoneda", referencedColumnName = "idmoneda", nullable = true)
    @ManyToOne(optional = true)
    private Monedas idmoneda;

    public OperacionesCaja() {
    }

    public OperacionesCaja(Integer idoperacion) {
        this.idoperacion = idoperacion;
    }

    public Integer getIdoperacion() {
        return idoperacion;
    }

    public void setIdoperacion(Integer idoperacion) {
        this.idoperacion = idoperacion;
    }

    public Documentos getDocumento() {
        return iddocumento;
    }

    public void setDocumento(Documentos documento) {
        this.iddocumento = documento;
    }

    public Long getNumero() {
        return numero;
    }

    public void setNumero(Long numero) {
        this.numero = numero;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Date getFechaCr() {
        return fechacr;
    }

    public void setFechaCr(Date fechacr) {
        this.fechacr = fechacr;
    }

    public Cajas getCaja() {
        return idcaja;
    }

    public void setCaja(Cajas caja) {
        this.idcaja = caja;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    // Returns null on a new instance whose state was never set; otherwise TipoEstadoOpe.getEnum
    // decodes the stored integer.
    public TipoEstadoOpe getEstado() {
        if (estado != null) {
            return TipoEstadoOpe.getEnum(estado);
        }
        return null;
    }

    // The argument must not be null; only its integer value is stored.
    public void setEstado(TipoEstadoOpe estado) {
        this.estado = estado.getValue();
    }

    public Monedas getMoneda() {
        return idmoneda;
    }

    public void setMoneda(Monedas moneda) {
        this.idmoneda = moneda;
    }

    @Override
    public int hashCode() {
        // The hash is the id's hash, or 0 while the id is null, which keeps it consistent with
        // equals; an instance placed in a hash set before its id is set will not be found there
        // after the id changes.
        int hash = 0;
        hash += (idoperacion != null ? idoperacion.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof OperacionesCaja)) {
            return false;
        }
        OperacionesCaja other = (OperacionesCaja) object;
        // Two instances with null ids count as equal, and any two OperacionesCaja with the same id
        // are equal whatever their other fields hold.
        if ((this.idoperacion == null && other.idoperacion != null) || (this.idoperacion != null && !this.idoperacion.equals(other.idoperacion))) {
            return false;
        }
        return true;
    }

    // "<documento> No. <numero>", for example "Recibo de Caja No. 25". Without a document the
    // description is returned.
    @Override
    public String toString() {
        if (iddocumento != null) {
            // The number is appended as it is, so a null number prints as "No. null".
            return iddocumento.toString() + " No. " + numero;
        }
        // Returns null when there is neither a document nor a description.
        return descripcion;
    }
}
