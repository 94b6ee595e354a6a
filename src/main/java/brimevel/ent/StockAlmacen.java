/*
 * Maps a stock rule in stockalmacen for one product, optionally tied to a warehouse and a
 * supplier. It holds maximum and minimum quantities and request and delivery times. The database
 * assigns idstock on insert, and equality and hashing depend only on that id. The DisplayName
 * annotations give display labels and edit flags to the id and the two time fields, with the id
 * marked not editable.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayName;

import brimevel.alm.ent.Almacenes;
import brimevel.prd.ent.Productos;

@Entity
@Table(name = "stockalmacen")
@XmlRootElement
@NamedQueries({
    // Sorts by the product's description through the idproducto relationship, so the query has to
    // join the product.
    @NamedQuery(name = "StockAlmacen.findAll", query = "SELECT s FROM StockAlmacen s ORDER BY s.idproducto.descripcion")})
public class StockAlmacen implements Serializable {
    private static final long serialVersionUID = 1L;

    // Filled by the database identity column on insert; it stays null on new instances until then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName="id", edit=false)
    @Column(name = "idstock", nullable = false)
    private Integer idstock;

    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = true)
    @ManyToOne(optional = true)
    private Almacenes idalmacen;

    @JoinColumn(name = "idproveedor", referencedColumnName = "idproveedor", nullable = true)
    @ManyToOne(optional = true)
    private Proveedores idproveedor;

    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    @NotNull(message="Debe especificar un Producto")
    private Productos idproducto;

    // Both limits are optional, and nothing in this class relates minimo to maximo.
    @Basic(optional = false)
    @Column(name = "maximo", nullable = true)
    private Double maximo;

    @Basic(optional = false)
    @Column(name = "minimo", nullable = true)
    private Double minimo;

    // Must be at least 1 when validated; a null value passes @Min, so only the not-null column
    // rejects a missing time.
    @Basic(optional = false)
    @Min(value=1, message="El valor mínimo, Tiempo de Solicitud debe ser 1")
    @DisplayName(displayName="Tiempo de Solicitud", edit=true)
    @Column(name = "tsolicitud", nullable = false)
    private Integer tsolicitud;

    @Basic(optional = false)
    @Min(value=1, message="El valor mínimo, Tiempo de Entrega debe ser 1")
    @DisplayName(displayName="Tiempo de Entrega", edit=true)
    @Column(name = "tentrega", nullable = false)
    private Integer tentrega;

    public StockAlmacen() {
    }

    public StockAlmacen(Integer idstock) {
        this.idstock = idstock;
    }

    public Integer getIdstock() {
        return idstock;
    }

    public void setIdstock(Integer idstock) {
        this.idstock = idstock;
    }

    public Almacenes getAlmacen() {
        return idalmacen;
    }

    public void setAlmacen(Almacenes almacen) {
        this.idalmacen = almacen;
    }

    public Proveedores getProveedor() {
        return idproveedor;
    }

    public void setProveedor(Proveedores proveedor) {
        this.idproveedor = proveedor;
    }

    public Productos getProducto() {
        return idproducto;
    }

    public void setProducto(Productos producto) {
        this.idproducto = producto;
    }

    public Double getMaximo() {
        return maximo;
    }

    public void setMaximo(Double maximo) {
        this.maximo = maximo;
    }

    public Double getMinimo() {
        return minimo;
    }

    public void setMinimo(Double minimo) {
        this.minimo = minimo;
    }

    public Integer getTiempoSolicitud() {
        return tsolicitud;
    }

    public void setTiempoSolicitud(Integer tsolicitud) {
        this.tsolicitud = tsolicitud;
    }

    public Integer getTiempoEntrega() {
        return tentrega;
    }

    public void setTiempoEntrega(Integer tentrega) {
        this.tentrega = tentrega;
    }
    
    // Built only from idstock, so every unsaved instance hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idstock != null ? idstock.hashCode() : 0);
        return hash;
    }

    // Unsaved instances, all with null ids, compare equal to each other; saved ones compare by id
    // alone.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof StockAlmacen)) {
            return false;
        }
        StockAlmacen other = (StockAlmacen) object;
        if ((this.idstock == null && other.idstock != null) || (this.idstock != null && !this.idstock.equals(other.idstock))) {
            return false;
        }
        return true;
    }

    // Needs producto set; without almacen the warehouse prefix is omitted. For example, warehouse "Central", product "Tornillo"
    // and minimo 5.0 give "Central.Tornillo 5.0".
    @Override
    public String toString() {
        return (idalmacen != null ? idalmacen.getDescripcion() + "." : "") + idproducto.getDescripcion() + " " + minimo;
    }
}
