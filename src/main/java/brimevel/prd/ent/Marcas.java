/*
 * Maps one row of the marcas table, the brand that a product may reference through idmarca. The
 * database generates the id, and equals and hashCode use that id alone.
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
 * Brand catalogue. Rows created from the article screens and imports carry only a
 * descripcion; the id comes from the database.
 */
@Entity
@Table(name = "marcas")
@XmlRootElement
public class Marcas implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Remains null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idmarca", nullable = false)
    private Integer idmarca;
    /**
     * Validated as non-null; the column allows up to 50 characters.
     */
    @NotNull(message = "Debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    public Marcas() {
    }

    /**
     * Wraps an existing brand id without loading or setting its description.
     */
    public Marcas(Integer idmarca) {
        this.idmarca = idmarca;
    }

    public Integer getIdmarca() {
        return idmarca;
    }

    public void setIdmarca(Integer idmarca) {
        this.idmarca = idmarca;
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
        // Id 3 hashes to 3, because Integer's hash is its value; any unsaved brand gives 0.
        hash += (idmarca != null ? idmarca.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Marcas)) {
            return false;
        }
        Marcas other = (Marcas) object;
        // Unsaved brands, all with null ids, are equal to one another; saved ones match by id.
        if ((this.idmarca == null && other.idmarca != null) || (this.idmarca != null && !this.idmarca.equals(other.idmarca))) {
            return false;
        }
        return true;
    }

    // Shown as is in combo boxes and search editors.
    @Override
    public String toString() {
        // Null when the description is unset.
        return descripcion;
    }
}
