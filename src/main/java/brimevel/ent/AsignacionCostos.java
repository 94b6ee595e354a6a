/*
 * JPA entity that ties one Productos row to one Costos row in asignacioncostos, with both links
 * required and the database-generated idasignacion as the only identity for equals and hashCode.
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

import brimevel.prd.ent.Productos;

/**
 * Assignment of a cost (Costos) to a product; the detail of the "Asignacion de Costos" screen,
 * linked to the product list on idproducto.
 */
@Entity
@Table(name = "asignacioncostos")
@XmlRootElement
public class AsignacionCostos implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idasignacion", nullable = false)
    private Integer idasignacion;
    /**
     * Field-mapped relation: JPQL must refer to it as idproducto, while Java code uses getProducto
     * and setProducto.
     */
    @NotNull(message = "Debe especificar un Producto")
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;
    /**
     * Required cost; a null value fails Bean Validation with the given message, and the join
     * column is NOT NULL.
     */
    @NotNull(message = "Debe especificar un Costo")
    @JoinColumn(name = "idcosto", referencedColumnName = "idcosto", nullable = false)
    @ManyToOne(optional = false)
    private Costos idcosto;

    public AsignacionCostos() {
    }

    public AsignacionCostos(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Integer getIdasignacion() {
        return idasignacion;
    }

    public void setIdasignacion(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Productos getProducto() {
        return idproducto;
    }

    public void setProducto(Productos producto) {
        this.idproducto = producto;
    }

    public Costos getCosto() {
        return idcosto;
    }

    public void setCosto(Costos costo) {
        this.idcosto = costo;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // An unsaved instance hashes to 0 because its id is still null.
        hash += (idasignacion != null ? idasignacion.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AsignacionCostos)) {
            return false;
        }
        AsignacionCostos other = (AsignacionCostos) object;
        // Equal only when both ids match or both are null; null and instances of other classes are
        // already rejected at the instanceof check.
        if ((this.idasignacion == null && other.idasignacion != null) || (this.idasignacion != null && !this.idasignacion.equals(other.idasignacion))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows the cost's own text, or null when no cost has been set.
        return (idcosto != null) ? idcosto.toString() : null;
    }
}
