/*
 * Maps a row of the almacenes table, storing tipo and estado as integer codes that the accessors
 * turn into TipoAlmacen and TipoEstado values. The id comes from the database's identity column,
 * so it stays null until the row is inserted. equals and hashCode rest on that id alone. toString
 * gives the description for display.
 */
package brimevel.alm.ent;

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
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.alm.enu.TipoAlmacen;
import brimevel.stm.ent.Empresas;

/**
 * A warehouse. tipo tells a sales floor from a production warehouse, and the optional empresa is
 * the issuer used for electronic invoices of the operations made in it.
 */
@Entity
@Table(name = "almacenes")
@XmlRootElement
public class Almacenes implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert, so a new Almacenes holds null here until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idalmacen", nullable = false)
    private Integer idalmacen;

    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    /**
     * Holds the integer code of a TipoAlmacen; the column keeps the code while the accessors work
     * with the enum.
     */
    @NotNull(message = "Se debe especificar un tipo de almacen")
    @Basic(optional = false)
    @DisplayName(displayName = "Tipo", edit = true)
    @DisplayEnum(enumClass = TipoAlmacen.class)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;

    /**
     * Nullable, so a warehouse can exist without an empresa.
     */
    @DisplayName(displayName = "Empresa", edit = true)
    @JoinColumn(name = "idempresa", referencedColumnName = "idempresa", nullable = true)
    @ManyToOne
    private Empresas idempresa;

    /**
     * Holds the integer code of a TipoEstado.
     */
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Almacenes() {
    }

    public Almacenes(Integer idalmacen) {
        this.idalmacen = idalmacen;
    }

    public Integer getIdalmacen() {
        return idalmacen;
    }

    public void setIdalmacen(Integer idalmacen) {
        this.idalmacen = idalmacen;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Turns the stored code back into the enum through TipoAlmacen.getEnum; returns null while no
     * tipo has been set, as on a new instance.
     */
    public TipoAlmacen getTipo() {
        if (tipo != null) {
            return TipoAlmacen.getEnum(tipo);
        }
        return null;
    }

    /**
     * The argument must not be null, since getValue is called on it directly to get the code to
     * store.
     */
    public void setTipo(TipoAlmacen tipo) {
        this.tipo = tipo.getValue();
    }

    public Empresas getEmpresa() {
        return idempresa;
    }

    public void setEmpresa(Empresas empresa) {
        this.idempresa = empresa;
    }

    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    /**
     * Stores the code of the given state; a null argument is not accepted, as getValue is called
     * on it.
     */
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    /**
     * Depends on the id only: it is 0 for every instance without an id and changes once the insert
     * assigns one.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idalmacen != null ? idalmacen.hashCode() : 0);
        return hash;
    }

    /**
     * Equal when the ids match; two instances that both lack an id count as equal, whatever their
     * other fields hold.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Almacenes)) {
            return false;
        }
        Almacenes other = (Almacenes) object;
        if ((this.idalmacen == null && other.idalmacen != null) || (this.idalmacen != null && !this.idalmacen.equals(other.idalmacen))) {
            return false;
        }
        return true;
    }

    // Shown in the warehouse combo boxes.
    @Override
    public String toString() {
        // Returns null when no description has been set.
        return descripcion;
    }
}
