/*
 * Maps one row of the clasificaciones table, the value that Productos holds in idclase. The id
 * comes from the database's identity column, and equals and hashCode compare only that id.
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
 * Product classification catalogue (Productos.idclase). Rows created from the article
 * screens and imports carry only a descripcion; the id comes from the database.
 */
@Entity
@Table(name = "clasificaciones")
@XmlRootElement
public class Clasificaciones implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Null on new instances; filled by the database when the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idclase", nullable = false)
    private Integer idclase;
    /**
     * Must be non-null before persisting; the column holds up to 50 characters.
     */
    @NotNull(message = "Debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    public Clasificaciones() {
    }

    /**
     * Creates a reference to a stored classification by id only, without its description.
     */
    public Clasificaciones(Integer idclase) {
        this.idclase = idclase;
    }

    public Integer getIdclase() {
        return idclase;
    }

    public void setIdclase(Integer idclase) {
        this.idclase = idclase;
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
        // Integer's hash is its value: id 4 gives 4, while an unsaved instance always gives 0.
        hash += (idclase != null ? idclase.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Clasificaciones)) {
            return false;
        }
        Clasificaciones other = (Clasificaciones) object;
        // Any two unsaved instances, with both ids null, compare equal. Otherwise the ids must
        // match through Integer.equals.
        if ((this.idclase == null && other.idclase != null) || (this.idclase != null && !this.idclase.equals(other.idclase))) {
            return false;
        }
        return true;
    }

    // Shown as is in combo boxes and search editors.
    @Override
    public String toString() {
        // Yields null if descripcion has not been set.
        return descripcion;
    }
}
