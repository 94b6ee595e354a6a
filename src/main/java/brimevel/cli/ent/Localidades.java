/*
 * Maps a place to the localidades table with an optional code, a required description and the
 * self-reference idraiz, which links a municipality to its department in a two-level tree. The id
 * is an identity column set on insert, and equality and hashing use it alone. toString returns the
 * description, so a Swing list or combo box holding these objects shows that text.
 */
package brimevel.cli.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A place. Departments have no idraiz; a municipality points through idraiz to its department.
 */
@Entity
@Table(name = "localidades")
@XmlRootElement
public class Localidades implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert (IDENTITY); null before then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idlocalidad", nullable = false)
    private Integer idlocalidad;

    @Basic(optional = false)
    @Column(name = "codigo", nullable = true, length = 25)
    private String codigo;

    /**
     * Checked for null by bean validation before persist, using this message; the column holds at
     * most 100 characters.
     */
    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @Column(name = "descripcion", nullable = false, length = 100)
    private String descripcion;

    // The department of a municipality; null for a department.
    @JoinColumn(name = "idraiz", referencedColumnName = "idlocalidad", nullable = true)
    @ManyToOne
    private Localidades idraiz;

    public Localidades() {
    }

    public Localidades(Integer idlocalidad) {
        this.idlocalidad = idlocalidad;
    }

    public Integer getIdlocalidad() {
        return idlocalidad;
    }

    public void setIdlocalidad(Integer idlocalidad) {
        this.idlocalidad = idlocalidad;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Localidades getIdraiz() {
        return idraiz;
    }

    public void setIdraiz(Localidades idraiz) {
        this.idraiz = idraiz;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0.
        hash += (idlocalidad != null ? idlocalidad.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Localidades)) {
            return false;
        }
        Localidades other = (Localidades) object;
        // Equal when both ids are null or both hold the same value; the description and idraiz
        // play no part.
        if ((this.idlocalidad == null && other.idlocalidad != null) || (this.idlocalidad != null && !this.idlocalidad.equals(other.idlocalidad))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns null while no description is set.
        return descripcion;
    }
}
