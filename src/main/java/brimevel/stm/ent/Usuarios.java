/*
 * Maps a user row. A row has a generated id, a required login name and full name, an optional
 * clave text, a required link to a GrupoUsuarios, and a status stored as the integer of a
 * TipoEstado. Bean Validation messages cover the required fields. Equality and hashing use only
 * the id, and toString shows the login name.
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

import nescer.system.enu.TipoEstado;

/**
 * Login user. usuario is the login name and clave the password; nombre is the full name printed
 * on documents. The group (idgrupo) gives the user type and the permissions.
 */
@Entity
@Table(name = "usuarios")
@XmlRootElement
public class Usuarios implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idusuario", nullable = false)
    private Integer idusuario;
    /**
     * Up to 25 characters; when Bean Validation runs, a null login is rejected with this message.
     */
    @NotNull(message = "Se debe especificar un usuario")
    @Basic(optional = false)
    @Column(name = "usuario", nullable = false, length = 25)
    private String usuario;
    @NotNull(message = "Se debe especificar un nombre")
    @Basic(optional = false)
    @Column(name = "nombre", nullable = false, length = 100)
    private String nombre;
    /**
     * Nullable and up to 100 characters; the setter and getter pass the text through unchanged.
     */
    @Basic(optional = false)
    @Column(name = "clave", nullable = true, length = 100)
    private String clave;
    /**
     * optional = false and nullable = false both require a group, so a user cannot be stored
     * without one.
     */
    @NotNull(message = "Se debe especificar un grupo")
    @JoinColumn(name = "idgrupo", referencedColumnName = "idgrupo", nullable = false)
    @ManyToOne(optional = false)
    private GrupoUsuarios idgrupo;
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Usuarios() {
    }

    /**
     * Sets only the id. The names, group and status stay null until their setters run.
     */
    public Usuarios(Integer idusuario) {
        this.idusuario = idusuario;
    }

    public Integer getIdusuario() {
        return idusuario;
    }

    public void setIdusuario(Integer idusuario) {
        this.idusuario = idusuario;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public GrupoUsuarios getGrupo() {
        return idgrupo;
    }

    public void setGrupo(GrupoUsuarios grupo) {
        this.idgrupo = grupo;
    }

    /**
     * A null column gives null instead of passing null to TipoEstado.getEnum.
     */
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // A null argument throws NullPointerException.
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    /**
     * Only the id feeds the hash, so every unsaved user hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idusuario != null ? idusuario.hashCode() : 0);
        return hash;
    }

    /**
     * Only the ids decide. Two unsaved users with null ids count as equal, even with different
     * logins.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Usuarios)) {
            return false;
        }
        Usuarios other = (Usuarios) object;
        if ((this.idusuario == null && other.idusuario != null) || (this.idusuario != null && !this.idusuario.equals(other.idusuario))) {
            return false;
        }
        return true;
    }

    /**
     * Shows the login name (usuario), not the full nombre.
     */
    @Override
    public String toString() {
        return usuario;
    }
}
