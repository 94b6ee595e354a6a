/*
 * Maps one row that links a price to a warehouse, with a generated key and two required
 * many-to-one links. DisplayName tells a table editor how to label each field and whether it may
 * edit it, and the key is shown read-only. Equality and hashing follow the key only.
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
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayName;

import brimevel.alm.ent.Almacenes;
import brimevel.prd.ent.Precios;

/**
 * Limits a price to a warehouse. A price with no row here is valid in every warehouse, one with
 * rows only in those warehouses (Tools.getAsignacionPrecios). Any row at all turns on
 * Sistema.isPreciosAlm.
 */
@Entity
@Table(name = "preciosalmacen")
@XmlRootElement
public class PreciosAlmacen implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY leaves idprecioalmacen null until the insert runs, so every unsaved row hashes to
     * 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idprecioalmacen", nullable = false)
    private Integer idprecioalmacen;
    /**
     * Both links are required at validation and at the column, so a row without a price or a
     * warehouse is refused before insert.
     */
    @NotNull(message = "Debe especificar un Precio")
    @DisplayName(displayName = "Precio", edit = true)
    @JoinColumn(name = "idprecio", referencedColumnName = "idprecio", nullable = false)
    @ManyToOne(optional = false)
    private Precios idprecio;
    @NotNull(message = "Debe especificar un Almacen")
    @DisplayName(displayName = "Almacen", edit = true)
    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = false)
    @ManyToOne(optional = false)
    private Almacenes idalmacen;

    public PreciosAlmacen() {
    }

    public PreciosAlmacen(Integer idprecioalmacen) {
        this.idprecioalmacen = idprecioalmacen;
    }

    public Integer getIdprecioalmacen() {
        return idprecioalmacen;
    }

    public void setIdprecioalmacen(Integer idprecioalmacen) {
        this.idprecioalmacen = idprecioalmacen;
    }

    public Precios getPrecio() {
        return idprecio;
    }

    public void setPrecio(Precios precio) {
        this.idprecio = precio;
    }

    public Almacenes getAlmacen() {
        return idalmacen;
    }

    public void setAlmacen(Almacenes almacen) {
        this.idalmacen = almacen;
    }

    /**
     * Key 9 hashes to 9, and a null key hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idprecioalmacen != null ? idprecioalmacen.hashCode() : 0);
        return hash;
    }

    /**
     * Compares keys only. A new row with a null key equals any other new row whose key is also
     * null.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PreciosAlmacen)) {
            return false;
        }
        PreciosAlmacen other = (PreciosAlmacen) object;
        if ((this.idprecioalmacen == null && other.idprecioalmacen != null) || (this.idprecioalmacen != null && !this.idprecioalmacen.equals(other.idprecioalmacen))) {
            return false;
        }
        return true;
    }

    // Example: "Mayoreo - Central".
    @Override
    public String toString() {
        // Each side uses its own toString, and a missing link prints as null.
        return idprecio + " - " + idalmacen;
    }
}
