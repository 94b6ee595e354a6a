/*
 * Maps one row of the permissions table. A row has a generated id, a required many-to-one link to
 * the GrupoUsuarios it belongs to, and a permission name of up to 50 characters. Bean Validation
 * messages guard both required fields. Equality and hashing use only the id, and toString shows
 * the permission name.
 */
package brimevel.stm.ent;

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
 * One permission of a user group: permiso is the name of a menu entry (a MenuData name such as
 * "btnUsuarios") that the group may see. GrupoUsuarios keeps its list as a transient field, so
 * the rows are read by idgrupo and handed over with setPermisosList.
 */
@Entity
@Table(name = "permisos")
@XmlRootElement
public class Permisos implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idpermiso", nullable = false)
    private Integer idpermiso;
    /**
     * optional = false and nullable = false both require a group, so a Permisos row cannot be
     * stored without one.
     */
    @NotNull(message = "Debe especificar un grupo")
    @JoinColumn(name = "idgrupo", referencedColumnName = "idgrupo", nullable = false)
    @ManyToOne(optional = false)
    private GrupoUsuarios idgrupo;
    @NotNull(message = "Debe especificar un permiso")
    @Basic(optional = false)
    @Column(name = "permiso", nullable = false, length = 50)
    private String permiso;

    public Permisos() {
    }

    public Permisos(Integer idpermiso) {
        this.idpermiso = idpermiso;
    }

    public Permisos(Integer idpermiso, String permiso) {
        this.idpermiso = idpermiso;
        this.permiso = permiso;
    }

    public Integer getIdpermiso() {
        return idpermiso;
    }

    public void setIdpermiso(Integer idpermiso) {
        this.idpermiso = idpermiso;
    }

    public GrupoUsuarios getGrupo() {
        return idgrupo;
    }

    public void setGrupo(GrupoUsuarios grupo) {
        this.idgrupo = grupo;
    }

    public String getPermiso() {
        return permiso;
    }

    public void setPermiso(String permiso) {
        this.permiso = permiso;
    }

    /**
     * Only the id feeds the hash, so every unsaved permission hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idpermiso != null ? idpermiso.hashCode() : 0);
        return hash;
    }

    /**
     * Only the ids decide. Two unsaved permissions with null ids count as equal, so a HashSet
     * keeps just one of them.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Permisos)) {
            return false;
        }
        Permisos other = (Permisos) object;
        if ((this.idpermiso == null && other.idpermiso != null) || (this.idpermiso != null && !this.idpermiso.equals(other.idpermiso))) {
            return false;
        }
        return true;
    }

    /**
     * Shows the permission name, without the group.
     */
    @Override
    public String toString() {
        return permiso;
    }
}
