/*
 * Extends CuentaClientes with joined inheritance, so each debit note is a CuentaClientes row plus
 * a notasdebitoc row holding its own document, number, date and description. The document, number
 * and date are required both by validation and by not-null columns. getDescripcion is overridden
 * to return this table's column instead of the parent's value.
 */
package brimevel.ent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.cli.ent.CuentaClientes;
import brimevel.stm.ent.Documentos;

/**
 * A client debit note: a client account with its own document, number and date. Its
 * notasdebitoc row is joined to the root as idnota = idcuenta, like notascreditoc.idnota.
 */
@Entity
@Table(name = "notasdebitoc")
@PrimaryKeyJoinColumn(name = "idnota", referencedColumnName = "idcuenta")
@XmlRootElement
public class NotasDebitoC extends CuentaClientes implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Validation rejects a note without a document type with this message.
     */
    @NotNull(message = "Debe especificar un documento")
    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = false)
    @ManyToOne(optional = false)
    private Documentos iddocumento;

    /**
     * Stored as a Long; nothing here checks that numbers are unique per document.
     */
    @NotNull(message = "Debe especificar un número")
    @Basic(optional = false)
    @Column(name = "numero", nullable = false)
    private Long numero;

    /**
     * DATE precision, so only the day is kept.
     */
    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    @Basic(optional = false)
    @Column(name = "descripcion", nullable = true, length = 200)
    private String descripcion;

    public NotasDebitoC() {
    }

    /**
     * Passes the id to the CuentaClientes constructor; this same value is the idnota of the
     * notasdebitoc row.
     */
    public NotasDebitoC(Integer idcuenta) {
        super(idcuenta);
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

    /**
     * Overrides the inherited getter to return this subclass's own descripcion column.
     */
    @Override
    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
