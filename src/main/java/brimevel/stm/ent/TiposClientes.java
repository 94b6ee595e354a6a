/*
 * Maps a client type. A row has a generated id, a required description of up to 50 characters, and
 * an optional many-to-one link to an Impuestos row. DisplayName marks the id as not editable, and
 * the description and the tax as editable. Identity goes by the id, and toString shows the
 * description.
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

import nescer.table.ant.DisplayName;

/**
 * Client type. Clientes point to it through idtipo and Precios through idtipoc. A tax set here
 * (idimpuesto, added by DBM) replaces the products' own tax on the sales of clients of this type.
 */
@Entity
@Table(name = "tiposclientes")
@XmlRootElement
public class TiposClientes implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idtipo", nullable = false)
    private Integer idtipo;
    /**
     * When Bean Validation runs, a null descripcion is rejected with this message before the row
     * is written.
     */
    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;
    /**
     * The join column is nullable, so a type with no tax stores null in idimpuesto and getImpuesto
     * returns null.
     */
    @DisplayName(displayName = "Impuesto", edit = true)
    @JoinColumn(name = "idimpuesto", referencedColumnName = "idimpuesto", nullable = true)
    @ManyToOne
    private Impuestos idimpuesto;

    public TiposClientes() {
    }

    public TiposClientes(Integer idtipo) {
        this.idtipo = idtipo;
    }

    /**
     * Leaves the tax null, so a type built here has no tax until setImpuesto runs.
     */
    public TiposClientes(Integer idtipo, String descripcion) {
        this.idtipo = idtipo;
        this.descripcion = descripcion;
    }

    public Integer getIdtipo() {
        return idtipo;
    }

    public void setIdtipo(Integer idtipo) {
        this.idtipo = idtipo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Impuestos getImpuesto() {
        return idimpuesto;
    }

    public void setImpuesto(Impuestos impuesto) {
        this.idimpuesto = impuesto;
    }

    /**
     * Only the id feeds the hash, so every unsaved type hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idtipo != null ? idtipo.hashCode() : 0);
        return hash;
    }

    /**
     * Only the ids decide. Two unsaved types with null ids count as equal, even with different
     * descriptions.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TiposClientes)) {
            return false;
        }
        TiposClientes other = (TiposClientes) object;
        if ((this.idtipo == null && other.idtipo != null) || (this.idtipo != null && !this.idtipo.equals(other.idtipo))) {
            return false;
        }
        return true;
    }

    /**
     * Shows the description, which is null while it is unset.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
