/*
 * Maps a row of the cajas table, keeping tipo and estado as integer codes that the accessors turn
 * into TipoCaja and TipoEstado. Unlike the other entities here the id has no generated value, so
 * it must be set before persisting; CajasJpaController.create fills it from its running counter
 * when it arrives null. Equality and hash use the id alone, and toString yields the description.
 */
package brimevel.alm.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.alm.enu.TipoCaja;

/**
 * A cash desk. A CENTRAL caja serves any terminal without an assignment, an INDEPENDIENTE one is
 * used through AsignacionCajas. The id is not generated: the program takes it from
 * DataBaseManager.getIdClass(Cajas.class), inside this database's id range.
 */
@Entity
@Table(name = "cajas")
@XmlRootElement
public class Cajas implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not generated: set by the caller, or by CajasJpaController.create when it is null at that
     * call.
     */
    @Id
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idcaja", nullable = false)
    private Integer idcaja;

    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    /**
     * Holds the integer code of a TipoCaja.
     */
    @NotNull(message = "Se debe especificar un tipo de caja")
    @Basic(optional = false)
    @DisplayName(displayName = "Tipo", edit = true)
    @DisplayEnum(enumClass = TipoCaja.class)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;

    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Cajas() {
    }

    public Cajas(Integer idcaja) {
        this.idcaja = idcaja;
    }

    public Integer getIdcaja() {
        return idcaja;
    }

    public void setIdcaja(Integer idcaja) {
        this.idcaja = idcaja;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Returns null while no tipo has been set; otherwise converts the code through
     * TipoCaja.getEnum.
     */
    public TipoCaja getTipo() {
        if (tipo != null) {
            return TipoCaja.getEnum(tipo);
        }
        return null;
    }

    /**
     * The argument must not be null, since its code is read directly.
     */
    public void setTipo(TipoCaja tipo) {
        this.tipo = tipo.getValue();
    }

    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    /**
     * Stores the state's code; a null argument is not accepted, as getValue is called on it.
     */
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    /**
     * Hash of the id only; 0 while the id is unset.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idcaja != null ? idcaja.hashCode() : 0);
        return hash;
    }

    /**
     * Equal when the ids match, or when both are null.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Cajas)) {
            return false;
        }
        Cajas other = (Cajas) object;
        if ((this.idcaja == null && other.idcaja != null) || (this.idcaja != null && !this.idcaja.equals(other.idcaja))) {
            return false;
        }
        return true;
    }

    // Shown in the caja combo boxes.
    @Override
    public String toString() {
        return descripcion;
    }
}
