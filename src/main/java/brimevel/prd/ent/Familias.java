/*
 * Maps one row of the familias table, the optional family that Productos references through
 * idfamilia. The id comes from the database, and equality and hashing use only that id.
 */
package brimevel.prd.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayName;

/**
 * Product family catalogue. Rows created from the article and service screens and
 * imports carry only a descripcion; the id comes from the database.
 */
@Entity
@Table(name = "familias")
@XmlRootElement
public class Familias implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Left null on new objects; the database's identity column fills it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idfamilia", nullable = false)
    private Integer idfamilia;
    /**
     * Validation rejects a null description before it reaches the NOT NULL column, which holds at
     * most 50 characters.
     */
    @NotNull(message = "Debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    public Familias() {
    }

    /**
     * Reference by id only; descripcion remains null until loaded or set.
     */
    public Familias(Integer idfamilia) {
        this.idfamilia = idfamilia;
    }

    public Integer getIdfamilia() {
        return idfamilia;
    }

    public void setIdfamilia(Integer idfamilia) {
        this.idfamilia = idfamilia;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // An Integer hash equals its value, so id 9 hashes to 9, and any unsaved family hashes to
        // 0.
        hash += (idfamilia != null ? idfamilia.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Familias)) {
            return false;
        }
        Familias other = (Familias) object;
        // Null ids on both sides count as equal, so all unsaved families match one another.
        if ((this.idfamilia == null && other.idfamilia != null) || (this.idfamilia != null && !this.idfamilia.equals(other.idfamilia))) {
            return false;
        }
        return true;
    }

    // Shown as is in combo boxes and search editors.
    @Override
    public String toString() {
        // Null while no description has been set.
        return descripcion;
    }
}
