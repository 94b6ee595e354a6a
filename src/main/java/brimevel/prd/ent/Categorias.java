/*
 * Maps one row of the categorias table, which products reference through idcategoria. The database
 * assigns the id on insert, so equality and hash code, which use only that id, change once a new
 * instance is saved.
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
 * Product category catalogue. Rows created from the article screens and imports carry
 * only a descripcion; the id comes from the database.
 */
@Entity
@Table(name = "categorias")
@XmlRootElement
public class Categorias implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Identity column: stays null on a new instance until the insert fills it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idcategoria", nullable = false)
    private Integer idcategoria;
    /**
     * Required both by bean validation and by the NOT NULL column, and limited to 50 characters.
     */
    @NotNull(message = "Debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    public Categorias() {
    }

    /**
     * Builds a reference to an existing row from its id alone; descripcion stays null.
     */
    public Categorias(Integer idcategoria) {
        this.idcategoria = idcategoria;
    }

    public Integer getIdcategoria() {
        return idcategoria;
    }

    public void setIdcategoria(Integer idcategoria) {
        this.idcategoria = idcategoria;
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
        // Integer hashes to its own value, so id 12 gives 12; any unsaved instance gives 0.
        hash += (idcategoria != null ? idcategoria.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Categorias)) {
            return false;
        }
        Categorias other = (Categorias) object;
        // Two instances with null ids count as equal. A null argument already fails the instanceof
        // test and yields false.
        if ((this.idcategoria == null && other.idcategoria != null) || (this.idcategoria != null && !this.idcategoria.equals(other.idcategoria))) {
            return false;
        }
        return true;
    }

    // Shown as is in combo boxes and search editors.
    @Override
    public String toString() {
        // Returns null while descripcion is unset.
        return descripcion;
    }
}
