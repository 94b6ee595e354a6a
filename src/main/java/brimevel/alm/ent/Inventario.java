package brimevel.alm.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayName;

import brimevel.alm.epk.InventarioPK;
import brimevel.prd.ent.Productos;

/**
 * Stock of one product in one warehouse: quantity in base units, cost, earliest expiry date and
 * shelf location. The key is the pair (idalmacen, idproducto); through @MapsId both parts are
 * also filled from the two relations on persist.
 */
@Entity
@Table(name = "inventario")
@XmlRootElement
public class Inventario implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private InventarioPK idinventario;

    @MapsId("idalmacen")
    @DisplayName(displayName = "Almacen", edit = false)
    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = false)
    @ManyToOne(optional = false)
    private Almacenes idalmacen;

    @MapsId("idproducto")
    @DisplayName(displayName = "Producto", edit = false)
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;

    // Null when the stock was rebuilt from movements that summed to nothing.
    @Basic(optional = true)
    @DisplayName(displayName = "Existencia", edit = false)
    @Column(name = "cantidad", nullable = true)
    private Double cantidad;

    @Basic(optional = false)
    @Column(name = "costo", nullable = true)
    private Double costo;

    @Basic(optional = true)
    @DisplayName(displayName = "Fecha Vencimiento", edit = true)
    @Column(name = "fechaven", nullable = true)
    @Temporal(TemporalType.DATE)
    private Date fechaven;

    @Basic(optional = true)
    @DisplayName(displayName = "Ubicación", edit = true)
    @Column(name = "ubicacion", nullable = true, length = 50)
    private String ubicacion;

    // The existence report (ExistenciasTM) builds unsaved rows and keeps its figures here: the
    // quantity in whole presentations, the leftover units and the unit cost and price (0.0 while
    // the product has no price assigned).
    @Transient
    private BigDecimal bigcantidad;

    @Transient
    private Double resto;

    @Transient
    private Double costou;

    @Transient
    private Double preciou = 0.0;

    // The key starts empty so callers can fill its parts with getIdinventario().setIdalmacen(...).
    public Inventario() {
        this.idinventario = new InventarioPK();
    }

    public Inventario(Integer idalmacen, Integer idproducto) {
        this.idinventario = new InventarioPK(idalmacen, idproducto);
    }

    public InventarioPK getIdinventario() {
        return idinventario;
    }

    public void setIdinventario(InventarioPK idinventario) {
        this.idinventario = idinventario;
    }

    public Almacenes getAlmacen() {
        return idalmacen;
    }

    public void setAlmacen(Almacenes almacen) {
        this.idalmacen = almacen;
    }

    public Productos getProducto() {
        return idproducto;
    }

    public void setProducto(Productos producto) {
        this.idproducto = producto;
    }

    public Double getCantidad() {
        return cantidad;
    }

    public void setCantidad(Double cantidad) {
        this.cantidad = cantidad;
    }

    public Double getCosto() {
        return costo;
    }

    public void setCosto(Double costo) {
        this.costo = costo;
    }

    public Date getFechaVen() {
        return fechaven;
    }

    public void setFechaVen(Date fechaven) {
        this.fechaven = fechaven;
    }

    public String getUbicacion() {
        return ubicacion;
    }

    public void setUbicacion(String ubicacion) {
        this.ubicacion = ubicacion;
    }

    public BigDecimal getBigCantidad() {
        return bigcantidad;
    }

    public void setBigCantidad(BigDecimal bigcantidad) {
        this.bigcantidad = bigcantidad;
    }

    public Double getResto() {
        return resto;
    }

    public void setResto(Double resto) {
        this.resto = resto;
    }

    // The leftover units as a BigDecimal, for display; null while resto is unset.
    public BigDecimal getBigResto() {
        if (resto != null) {
            return BigDecimal.valueOf(resto);
        }
        return null;
    }

    public Double getCostoU() {
        return costou;
    }

    public void setCostoU(Double costou) {
        this.costou = costou;
    }

    public Double getPrecioU() {
        return preciou;
    }

    public void setPrecioU(Double preciou) {
        this.preciou = preciou;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idinventario != null ? idinventario.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Inventario)) {
            return false;
        }
        Inventario other = (Inventario) object;
        if ((this.idinventario == null && other.idinventario != null) || (this.idinventario != null && !this.idinventario.equals(other.idinventario))) {
            return false;
        }
        return true;
    }

    // The product's description, or "" without a product.
    @Override
    public String toString() {
        return (idproducto != null) ? idproducto.getDescripcion() : "";
    }
}
