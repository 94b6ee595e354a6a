/*
 * Maps the entregas table: a delivery with an optional document, a number, a date, a creation
 * timestamp, a required delivery unit, an amount and remarks. The id has no generator, so it must
 * be set before persisting. Equality and hashing compare only that id. toString joins the
 * document's own string and the number for display.
 */
package brimevel.ent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.stm.ent.Documentos;

/**
 * A delivery run: the pending sales (one DetalleEntrega each) handed to a delivery unit. It is not
 * an OperacionesAlmacen. The id is not generated: the program takes it from
 * DataBaseManager.getIdClass(Entregas.class).
 */
@Entity
@Table(name = "entregas")
@XmlRootElement
public class Entregas implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "identrega", nullable = false)
    private Integer identrega;

    // Checked by EntregasJPA before the bean validation runs.
    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = true)
    @ManyToOne
    private Documentos iddocumento;

    /**
     * Nullable in the table, so a delivery can be stored before it has a number.
     */
    @Basic(optional = false)
    @Column(name = "numero", nullable = true)
    private Long numero;

    /**
     * Keeps only the day (DATE), while fechacr below keeps date and time (TIMESTAMP).
     */
    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    /**
     * Nullable: a delivery stored without it has no creation time.
     */
    @Basic(optional = false)
    @Column(name = "fechacr", nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechacr;

    // The search list reads the unit of every delivery.
    @NotNull(message = "Debe asignar una Unidad de Entrega")
    @JoinColumn(name = "idunidad", referencedColumnName = "idunidad", nullable = false)
    @ManyToOne(optional = false)
    private UnidadesEntrega idunidad;

    /**
     * May be null; nothing here adds up the sales to fill it.
     */
    @Basic(optional = false)
    @Column(name = "monto", nullable = true)
    private Double monto;

    @Basic(optional = false)
    @Column(name = "observaciones", nullable = true, length = 250)
    private String observaciones;

    /**
     * No-argument constructor required by JPA; it leaves the id null.
     */
    public Entregas() {
    }

    public Entregas(Integer identrega) {
        this.identrega = identrega;
    }

    public Integer getIdentrega() {
        return identrega;
    }

    public void setIdentrega(Integer identrega) {
        this.identrega = identrega;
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

    public UnidadesEntrega getUnidad() {
        return idunidad;
    }

    public void setUnidad(UnidadesEntrega unidad) {
        this.idunidad = unidad;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Gives 0 until the id is set, so assign the id before putting a delivery into a
        // hash-based collection.
        hash += (identrega != null ? identrega.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Entregas)) {
            return false;
        }
        Entregas other = (Entregas) object;
        // Two deliveries with null ids are equal; otherwise the ids must match.
        if ((this.identrega == null && other.identrega != null) || (this.identrega != null && !this.identrega.equals(other.identrega))) {
            return false;
        }
        return true;
    }

    // The document followed by the number, for example "Entrega No. 12".
    @Override
    public String toString() {
        // With no document this reads "null No. 12", and an unset number ends in "No. null".
        return iddocumento + " No. " + numero;
    }
}
