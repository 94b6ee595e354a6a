/*
 * Maps each gastos row to an object whose tipo and estado are stored as integer codes and exposed
 * as TipoGasto and TipoEstado values: the getters convert with getEnum and the setters keep only
 * getValue(). Identity rests on the database-generated idgasto alone, so equals and hashCode
 * ignore description, type and state. toString returns the description, so the text shown for an
 * instance is its descripcion.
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

import brimevel.enu.TipoGasto;

/**
 * An expense type, assigned to cash or bank outflows through MovGasto.
 */
@Entity
@Table(name = "gastos")
@XmlRootElement
@NamedQueries({
    // Orders the full list alphabetically by descripcion; no filter on estado is applied here.
    @NamedQuery(name = "Gastos.findAll", query = "SELECT g FROM Gastos g ORDER BY g.descripcion")})
public class Gastos implements Serializable {
    private static final long serialVersionUID = 1L;

    // The identity column assigns the value on insert, so idgasto stays null until the entity is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idgasto", nullable = false)
    private Integer idgasto;

    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 75)
    private String descripcion;

    // Holds the integer code; @DisplayEnum names TipoGasto as the enum used to map it.
    @NotNull(message = "Se debe especificar un tipo")
    @Basic(optional = false)
    @DisplayName(displayName = "Tipo", edit = true)
    @DisplayEnum(enumClass = TipoGasto.class)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;

    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Gastos() {
    }

    public Gastos(Integer idgasto) {
        this.idgasto = idgasto;
    }

    public Integer getIdgasto() {
        return idgasto;
    }

    public void setIdgasto(Integer idgasto) {
        this.idgasto = idgasto;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    // Returns null when no code has been stored yet, for example on a freshly constructed
    // instance.
    public TipoGasto getTipo() {
        if (tipo != null) {
            return TipoGasto.getEnum(tipo);
        }
        return null;
    }

    // The argument must not be null; only its integer value is stored.
    public void setTipo(TipoGasto tipo) {
        this.tipo = tipo.getValue();
    }

    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // Like setTipo, calling this with null throws a NullPointerException because getValue() is
    // called on the argument.
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    // The hash depends only on idgasto, so every unsaved instance hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idgasto != null ? idgasto.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Gastos)) {
            return false;
        }
        Gastos other = (Gastos) object;
        // Two instances with null ids compare equal, while ids 3 and 4 do not; a non-Gastos
        // argument or null fails the instanceof check first.
        if ((this.idgasto == null && other.idgasto != null) || (this.idgasto != null && !this.idgasto.equals(other.idgasto))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns null when no description has been set.
        return descripcion;
    }
}
