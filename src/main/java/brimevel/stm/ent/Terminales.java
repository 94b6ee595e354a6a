/*
 * Maps a terminals row. A row holds a name, a description and a database code. It also has two
 * @Transient integers that JPA neither reads nor writes. The DisplayName annotations give each
 * column a caption and an edit flag, and only descripcion has edit = true. Identity goes by
 * idterminal, and toString prefers the description over the name.
 */
package brimevel.stm.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayName;

/**
 * A workstation, found by its computer name (nombre) and database code. The id is not generated:
 * it comes from the block of 100 ids of the database code (getIdClass). idmin and idmax are the
 * record id range of the session, set by SBSesion.setTerminal; they are not stored.
 */
@Entity
@Table(name = "terminales")
@XmlRootElement
public class Terminales implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idterminal", nullable = false)
    private Integer idterminal;
    @NotNull(message = "Se debe especificar un nombre")
    @Basic(optional = false)
    @DisplayName(displayName = "Nombre", edit = false)
    @Column(name = "nombre", nullable = false, length = 100)
    private String nombre;
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = true, length = 50)
    private String descripcion;
    /**
     * The database code is nullable, so a terminal can be stored without one.
     */
    @Basic(optional = false)
    @DisplayName(displayName = "Código DB", edit = false)
    @Column(name = "codigodb", nullable = true)
    private Integer codigodb;
    /**
     * JPA never loads these fields, so a Terminales read from the database has null idmin and
     * idmax until they are set on that instance.
     */
    @Transient
    private Integer idmin;
    @Transient
    private Integer idmax;

    public Terminales() {
    }

    /**
     * Sets only the id. The name, description and code stay null until their setters run.
     */
    public Terminales(Integer idterminal) {
        this.idterminal = idterminal;
    }

    public Integer getIdterminal() {
        return idterminal;
    }

    public void setIdterminal(Integer idterminal) {
        this.idterminal = idterminal;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Integer getCodigoDB() {
        return codigodb;
    }

    public void setCodigoDB(Integer codigodb) {
        this.codigodb = codigodb;
    }

    public Integer getIdMin() {
        return idmin;
    }

    public void setIdMin(Integer idmin) {
        this.idmin = idmin;
    }

    public Integer getIdMax() {
        return idmax;
    }

    public void setIdMax(Integer idmax) {
        this.idmax = idmax;
    }

    /**
     * Only the id feeds the hash, so every terminal without an id hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idterminal != null ? idterminal.hashCode() : 0);
        return hash;
    }

    /**
     * Only the ids decide. Two terminals with null ids count as equal, even when their names
     * differ.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Terminales)) {
            return false;
        }
        Terminales other = (Terminales) object;
        if ((this.idterminal == null && other.idterminal != null) || (this.idterminal != null && !this.idterminal.equals(other.idterminal))) {
            return false;
        }
        return true;
    }

    /**
     * For example, descripcion null with nombre "CAJA1" shows "CAJA1", and descripcion "Caja
     * principal" shows "Caja principal".
     */
    @Override
    public String toString() {
        // Terminals created at login have no descripcion yet; they show their computer name.
        return (descripcion != null && !descripcion.isEmpty()) ? descripcion : nombre;
    }
}
