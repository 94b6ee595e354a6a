/*
 * Maps the entidades table of banks, with a generated id, a description and a status kept as an
 * integer. The status getter turns the stored integer into a TipoEstado, and the setter stores the
 * enum's value. DisplayName marks the id as not editable and the description and status as
 * editable, while DisplayEnum ties the status column to TipoEstado. The findAll query returns
 * every bank sorted by description.
 */
package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

/**
 * A bank (banking entity). Bank accounts (Bancos) and received cheques (ChequesC) point to it.
 */
@Entity
@Table(name = "entidades")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Entidades.findAll", query = "SELECT e FROM Entidades e ORDER BY e.descripcion")})
public class Entidades implements Serializable {
    private static final long serialVersionUID = 1L;

    // IDENTITY lets the database assign the id on insert, so a new bank has a null id until it is
    // saved. Until then equals treats every unsaved bank as equal to any other.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "identidad", nullable = false)
    private Integer identidad;

    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    // Stored as the enum's integer value, not its name.
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Entidades() {
    }

    public Entidades(Integer identidad) {
        this.identidad = identidad;
    }

    public Integer getIdentidad() {
        return identidad;
    }

    public void setIdentidad(Integer identidad) {
        this.identidad = identidad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    // Returns null for a row with no status instead of passing null to getEnum.
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // The argument must not be null; only its integer value is stored.
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    @Override
    public int hashCode() {
        // Gives 0 for an unsaved bank, so all new banks share one hash.
        int hash = 0;
        hash += (identidad != null ? identidad.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Entidades)) {
            return false;
        }
        Entidades other = (Entidades) object;
        // Two banks are equal when both ids are null or both are equal Integers.
        if ((this.identidad == null && other.identidad != null) || (this.identidad != null && !this.identidad.equals(other.identidad))) {
            return false;
        }
        return true;
    }

    // Shown in the bank combo boxes.
    @Override
    public String toString() {
        // Returns null while the description is unset.
        return descripcion;
    }
}
