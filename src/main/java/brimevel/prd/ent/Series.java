/*
 * Maps a row of the series table to one product unit's serial number, holding the product link,
 * the number text and a state code. The state is stored as TipoEstadoSer's integer value and
 * converted to and from the enum on every get and set. A new object starts EN_ALMACEN. equals and
 * hashCode rest on idserie alone, so an object's hash code changes when its id is assigned.
 */
package brimevel.prd.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.prd.enu.TipoEstadoSer;

/**
 * One serial number of a product, and whether that unit is in a warehouse. Each operation that
 * moves it records a MovSerie. The id is not generated: OperacionesJPA assigns it from
 * getIdClass(Series.class) before persisting.
 */
@Entity
@Table(name = "series")
@XmlRootElement
@NamedQueries({
    // Ordering by numero compares the serial numbers as text, so "10" comes before "9".
    @NamedQuery(name = "Series.findAll", query = "SELECT s FROM Series s ORDER BY s.numero")})
public class Series implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "idserie", nullable = false)
    private Integer idserie;

    @NotNull(message = "Debe especificar un Producto")
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;

    @NotNull(message = "Debe especificar un Número de Serie")
    @Basic(optional = false)
    @Column(name = "numero", nullable = false, length = 100)
    private String numero;

    // Holds the enum's int value (1 or 2), not the enum itself; getEstado and setEstado do the
    // conversion.
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    // A new serial number is created by an entry, so it starts in the warehouse.
    public Series() {
        this.estado = TipoEstadoSer.EN_ALMACEN.getValue();
    }

    public Series(Integer idserie) {
        // Calling this() makes the id constructor also start the unit EN_ALMACEN.
        this();
        this.idserie = idserie;
    }

    public Integer getIdserie() {
        return idserie;
    }

    public void setIdserie(Integer idserie) {
        this.idserie = idserie;
    }

    public Productos getProducto() {
        return idproducto;
    }

    public void setProducto(Productos producto) {
        this.idproducto = producto;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public TipoEstadoSer getEstado() {
        // A stored code that matches no TipoEstadoSer, such as 3, also gives null, because getEnum
        // returns null for it.
        if (estado != null) {
            return TipoEstadoSer.getEnum(estado);
        }
        return null;
    }

    public void setEstado(TipoEstadoSer estado) {
        // A null argument throws NullPointerException at getValue, so the state cannot be cleared
        // through this setter.
        this.estado = estado.getValue();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Uses idserie's hash, or 0 while the id is unset, which keeps it consistent with equals.
        hash += (idserie != null ? idserie.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Series)) {
            return false;
        }
        Series other = (Series) object;
        // Two Series with null ids count as equal. A Series with id 5 equals any other with id 5,
        // whatever its numero or product.
        if ((this.idserie == null && other.idserie != null) || (this.idserie != null && !this.idserie.equals(other.idserie))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns numero, which is null until it is set.
        return numero;
    }
}
