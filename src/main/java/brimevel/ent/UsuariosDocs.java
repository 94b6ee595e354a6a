/*
 * Maps one row that links a user to a document, with a generated key and two required many-to-one
 * references. Equality and hashing use the key alone, and toString shows the linked document.
 */
package brimevel.ent;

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

import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Usuarios;

/**
 * Assignment of a document to a user: the documents a user may issue. A user with no assignment
 * falls back to the documents of the cash register (AsignacionDocs).
 */
@Entity
@Table(name = "usuariosdocs")
@XmlRootElement
public class UsuariosDocs implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY key that is null until insert, so all unsaved links share hash 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idasignacion", nullable = false)
    private Integer idasignacion;
    /**
     * Both links are required by validation and by the join column.
     */
    @NotNull(message = "Debe especificar un Usuario")
    @JoinColumn(name = "idusuario", referencedColumnName = "idusuario", nullable = false)
    @ManyToOne(optional = false)
    private Usuarios idusuario;
    @NotNull(message = "Debe especificar un Documento")
    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = false)
    @ManyToOne(optional = false)
    private Documentos iddocumento;

    public UsuariosDocs() {
    }

    public UsuariosDocs(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Integer getIdasignacion() {
        return idasignacion;
    }

    public void setIdasignacion(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Usuarios getUsuario() {
        return idusuario;
    }

    public void setUsuario(Usuarios usuario) {
        this.idusuario = usuario;
    }

    public Documentos getDocumento() {
        return iddocumento;
    }

    public void setDocumento(Documentos documento) {
        this.iddocumento = documento;
    }

    /**
     * Key 21 hashes to 21.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idasignacion != null ? idasignacion.hashCode() : 0);
        return hash;
    }

    /**
     * Two links to the same user and document are still unequal if their keys differ, because only
     * idasignacion counts.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof UsuariosDocs)) {
            return false;
        }
        UsuariosDocs other = (UsuariosDocs) object;
        if ((this.idasignacion == null && other.idasignacion != null) || (this.idasignacion != null && !this.idasignacion.equals(other.idasignacion))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Delegates to the document's toString. With no document set it returns null rather than
        // the text "null".
        return (iddocumento != null) ? iddocumento.toString() : null;
    }
}
