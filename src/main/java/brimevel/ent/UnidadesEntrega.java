/*
 * Maps a delivery unit with a generated key, a required description of up to 50 characters and a
 * required state held as a TipoEstado integer. The getter and setter convert the state, and
 * equality and hashing use only the key.
 */
package brimevel.ent;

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

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

/**
 * A delivery unit (a truck, a route or a messenger) that carries the sales of an Entregas.
 */
@Entity
@Table(name = "unidadesentrega")
@XmlRootElement
public class UnidadesEntrega implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the insert, because IDENTITY assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idunidad", nullable = false)
    private Integer idunidad;

    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    /**
     * Stores TipoEstado.getValue(), and validation refuses null before persist.
     */
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public UnidadesEntrega() {
    }

    public UnidadesEntrega(Integer idunidad) {
        this.idunidad = idunidad;
    }

    public Integer getIdunidad() {
        return idunidad;
    }

    public void setIdunidad(Integer idunidad) {
        this.idunidad = idunidad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * A null column gives null without calling TipoEstado.getEnum.
     */
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    /**
     * Calls getValue on the argument, so a null estado is not accepted.
     */
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    /**
     * Id 3 hashes to 3, and the hash is 0 before insert.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idunidad != null ? idunidad.hashCode() : 0);
        return hash;
    }

    /**
     * Only idunidad is compared, so description and state do not affect equality.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof UnidadesEntrega)) {
            return false;
        }
        UnidadesEntrega other = (UnidadesEntrega) object;
        if ((this.idunidad == null && other.idunidad != null) || (this.idunidad != null && !this.idunidad.equals(other.idunidad))) {
            return false;
        }
        return true;
    }

    // Shown in the delivery unit combo box.
    @Override
    public String toString() {
        return descripcion;
    }
}
