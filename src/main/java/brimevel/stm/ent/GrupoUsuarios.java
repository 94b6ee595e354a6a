/*
 * Maps table grupousuarios: a user group with a description, a TipoUsuario type stored as an
 * integer code, and a free-text reportes column. A transient permisosList holds Permisos objects
 * that JPA neither loads nor saves. That list stays null until setPermisosList is called. Equality
 * and hashing use only the generated id, and toString yields the description for display.
 */
package brimevel.stm.ent;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.stm.enu.TipoUsuario;

@Entity
@Table(name = "grupousuarios")
@XmlRootElement
@NamedQueries({
    // GrupoUsuarios.findAll returns all groups, sorted alphabetically by description.
    @NamedQuery(name = "GrupoUsuarios.findAll", query = "SELECT p FROM GrupoUsuarios p ORDER BY p.descripcion")})

public class GrupoUsuarios implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idgrupo", nullable = false)
    private Integer idgrupo;

    @NotNull(message = "Debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción del grupo", edit = true)
    @Column(name = "descripcion", nullable = false, length = 30)
    private String descripcion;

    // columnDefinition becomes the column's DDL when the provider generates the schema, giving a
    // database default of 2. The mapping still demands a non-null value through @NotNull before
    // persisting.
    @NotNull(message = "Se debe especificar un tipo de usuario")
    @Basic(optional = false)
    @DisplayEnum(enumClass = TipoUsuario.class)
    @DisplayName(displayName = "Tipo Usuario", edit = true)
    @Column(name = "tipo", nullable = false, columnDefinition = "int not null default 2")
    private Integer tipo;

    // No DisplayName, so reportes has no display label. It holds free text of up to 100
    // characters.
    @Basic(optional = false)
    @Column(name = "reportes", nullable = true, length = 100)
    private String reportes;

    // Package-private and not persisted. Its initial value is null, so callers must check for null
    // before iterating it.
    @Transient
    List<Permisos> permisosList = null;

    public GrupoUsuarios() {
    }

    public GrupoUsuarios(Integer idgrupo) {
        this.idgrupo = idgrupo;
    }

    public GrupoUsuarios(Integer idgrupo, String descripcion) {
        this.idgrupo = idgrupo;
        this.descripcion = descripcion;
    }

    public Integer getIdgrupo() {
        return idgrupo;
    }

    public void setIdgrupo(Integer idgrupo) {
        this.idgrupo = idgrupo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getReportes() {
        return reportes;
    }

    public void setReportes(String reportes) {
        this.reportes = reportes;
    }

    // Maps the stored code through TipoUsuario.getEnum, and returns null while tipo is unset.
    public TipoUsuario getTipo() {
        if (this.tipo != null) {
            return TipoUsuario.getEnum(this.tipo);
        }
        return null;
    }

    // tipo must not be null, since getValue is called on it directly.
    public void setTipo(TipoUsuario tipo) {
        this.tipo = tipo.getValue();
    }

    public List<Permisos> getPermisosList() {
        return permisosList;
    }

    public void setPermisosList(List<Permisos> list) {
        this.permisosList = list;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // An id of 3 hashes to 3, and a null id to 0, matching equals, which also compares only
        // ids.
        hash += (idgrupo != null ? idgrupo.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GrupoUsuarios)) {
            return false;
        }
        GrupoUsuarios other = (GrupoUsuarios) object;
        // Two groups with null ids compare equal. A null id never equals a set one. Set ids are
        // compared by value.
        if ((this.idgrupo == null && other.idgrupo != null) || (this.idgrupo != null && !this.idgrupo.equals(other.idgrupo))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns descripcion as is, so a group built with only an id prints as null.
        return descripcion;
    }
}
