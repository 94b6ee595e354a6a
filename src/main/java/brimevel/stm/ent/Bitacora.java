/*
 * Maps one row of the bitacora table. Each row stamps an event with a calendar date (fecha), a
 * time of day (hora), the user and terminal involved, and a text of up to 250 characters. The user
 * and terminal are many-to-one links: the object holds the whole entity, and only its key is
 * written to the foreign key column. Identity and hashing go by the id alone, and toString shows
 * the descripcion.
 */
package brimevel.stm.ent;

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
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Audit log entry. The id comes from the terminal's id range (getIdClass), so it must be set
 * before persisting. identidad and ctype name the logged record: its id and the simple name of its
 * entity class.
 */
@Entity
@Table(name = "bitacora")
@XmlRootElement
public class Bitacora implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "idbitacora", nullable = false)
    private Integer idbitacora;
    /**
     * TemporalType.DATE keeps only the calendar date, so any time part of the Date is dropped when
     * the row is stored.
     */
    @Basic(optional = false)
    @Column(name = "fecha", nullable = true)
    @Temporal(TemporalType.DATE)
    private Date fecha;
    /**
     * TemporalType.TIME keeps only the time of day, so fecha and hora together give the full
     * moment of the entry.
     */
    @Basic(optional = false)
    @Column(name = "hora", nullable = true)
    @Temporal(TemporalType.TIME)
    private Date hora;
    /**
     * Joined on usuarios.idusuario. A null user leaves the column empty, because the join column
     * is nullable.
     */
    @JoinColumn(name = "idusuario", referencedColumnName = "idusuario", nullable = true)
    @ManyToOne
    private Usuarios idusuario;
    /**
     * Joined on terminales.idterminal. A log can also be stored without a terminal, leaving this
     * column null.
     */
    @JoinColumn(name = "idterminal", referencedColumnName = "idterminal", nullable = true)
    @ManyToOne
    private Terminales idterminal;
    @Basic(optional = false)
    @Column(name = "identidad", nullable = true)
    private Integer identidad;
    @Basic(optional = false)
    @Column(name = "ctype", nullable = true, length = 50)
    private String ctype;
    /**
     * The text can hold up to 250 characters, and toString returns it unchanged.
     */
    @Basic(optional = false)
    @Column(name = "descripcion", nullable = true, length = 250)
    private String descripcion;

    public Bitacora() {
    }

    /**
     * Sets only the id. The dates, links and texts stay null until their setters run.
     */
    public Bitacora(Integer idbitacora) {
        this.idbitacora = idbitacora;
    }

    public Integer getIdbitacora() {
        return idbitacora;
    }

    // The name (without the "d") is the one SistemaSTM calls.
    public void setIbitacora(Integer idbitacora) {
        this.idbitacora = idbitacora;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Date getHora() {
        return hora;
    }

    public void setHora(Date hora) {
        this.hora = hora;
    }

    public Usuarios getUsuario() {
        return idusuario;
    }

    /**
     * The field is named idusuario but holds the Usuarios entity itself; JPA writes only that
     * entity's key.
     */
    public void setUsuario(Usuarios usuario) {
        this.idusuario = usuario;
    }

    public Terminales getTerminal() {
        return idterminal;
    }

    public void setTerminal(Terminales terminal) {
        this.idterminal = terminal;
    }

    public Integer getIdEntidad() {
        return identidad;
    }

    public void setIdEntidad(Integer identidad) {
        this.identidad = identidad;
    }

    public String getType() {
        return ctype;
    }

    public void setType(String type) {
        this.ctype = type;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Only the id feeds the hash, so every log without an id hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idbitacora != null ? idbitacora.hashCode() : 0);
        return hash;
    }

    /**
     * Only the ids decide. Two logs with null ids count as equal: for example, new Bitacora()
     * equals new Bitacora(), because neither null check fails.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Bitacora)) {
            return false;
        }
        Bitacora other = (Bitacora) object;
        if ((this.idbitacora == null && other.idbitacora != null) || (this.idbitacora != null && !this.idbitacora.equals(other.idbitacora))) {
            return false;
        }
        return true;
    }

    /**
     * Returns the descripcion as it is, which is null when it was never set.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
