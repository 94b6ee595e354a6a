/*
 * Maps table indicadores: an indicator with a text group, a description, a TipoIndicador type and
 * a TipoEstado status. Both enums are stored as integer codes. Getters translate the codes back to
 * enums and return null when unset, and setters require a non-null enum. Equality and hashing rest
 * on the generated id, and toString shows the description.
 */
package brimevel.stm.ent;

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

import brimevel.stm.enu.TipoIndicador;

@Entity
@Table(name = "indicadores")
@XmlRootElement
@NamedQueries({
    // Sorted by description only. grupo plays no part in the order, so indicators from different
    // groups are interleaved.
    @NamedQuery(name = "Indicadores.findAll", query = "SELECT i FROM Indicadores i ORDER BY i.descripcion")
})
public class Indicadores implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idindicador", nullable = false)
    private Integer idindicador;

    // grupo is plain text of up to 50 characters, not a reference to another entity. Validation
    // rejects null.
    @NotNull(message = "Debe especificar un Grupo")
    @Basic(optional = false)
    @DisplayName(displayName = "Grupo", edit = true)
    @Column(name = "grupo", nullable = false, length = 50)
    private String grupo;

    @NotNull(message = "Debe especificar una Descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    @NotNull(message = "Debe definir un Tipo")
    @Basic(optional = false)
    @DisplayName(displayName = "Tipo", edit = true)
    @DisplayEnum(enumClass = TipoIndicador.class)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;

    @NotNull(message = "Debe definir un Estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Indicadores() {
    }

    public Indicadores(Integer idindicador) {
        this.idindicador = idindicador;
    }

    // Sets the id and descripcion only. grupo, tipo and estado stay null and must be filled before
    // @NotNull validation passes.
    public Indicadores(Integer idindicador, String codigo, String descripcion) {
        this.idindicador = idindicador;
        this.descripcion = descripcion;
    }

    public Integer getIdindicador() {
        return idindicador;
    }

    public void setIdindicador(Integer idindicador) {
        this.idindicador = idindicador;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    // Maps the stored code through TipoIndicador.getEnum, and returns null while tipo is unset.
    public TipoIndicador getTipo() {
        if (this.tipo != null) {
            return TipoIndicador.getEnum(this.tipo);
        }
        return null;
    }

    // tipo must not be null, since getValue is dereferenced directly.
    public void setTipo(TipoIndicador tipo) {
        this.tipo = tipo.getValue();
    }

    // Returns null for an unset column. Otherwise it looks the code up through TipoEstado.getEnum.
    public TipoEstado getEstado() {
        if (this.estado != null) {
            return TipoEstado.getEnum(this.estado);
        }
        return null;
    }

    // estado must not be null; only its integer code is kept.
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // An id of 4 hashes to 4, and a null id hashes to 0, consistent with equals comparing only
        // ids.
        hash += (this.idindicador != null ? this.idindicador.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Indicadores)) {
            return false;
        }
        Indicadores other = (Indicadores) object;
        // Two indicators with null ids are treated as equal. A null id against a set one is
        // unequal. Set ids are compared by value.
        if ((this.idindicador == null && other.idindicador != null) || 
            (this.idindicador != null && !this.idindicador.equals(other.idindicador))) {
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns descripcion unchanged, which may be null for an instance built from an id alone.
        return descripcion;
    }
}
