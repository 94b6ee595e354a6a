/*
 * Maps a detallecombo row that links a combo to one component product with the quantity used per
 * combo. Each row has its own generated id and two required many-to-one references: idcombo points
 * at the Combos owner and idproducto at any Productos row. Rows are saved one by one, because
 * Combos maps its list with mappedBy and without cascade. Identity rests on iddetalle only.
 */
package brimevel.prd.ent;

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
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayName;

/**
 * One component of a combo: a product and the quantity of it that one combo holds.
 */
@Entity
@Table(name = "detallecombo")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "DetalleCombo.findAll", query = "SELECT d FROM DetalleCombo d")})
public class DetalleCombo implements Serializable {
    private static final long serialVersionUID = 1L;

    // Generated by the database on insert; null until then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "iddetalle", nullable = false)
    private Integer iddetalle;

    // Owning side of the relation that Combos.detalleComboList mirrors through mappedBy, so
    // setting this field is what writes idcombo.
    @NotNull(message = "Debe especificar un Combo")
    @JoinColumn(name = "idcombo", referencedColumnName = "idcombo", nullable = false)
    @ManyToOne(optional = false)
    private Combos idcombo;

    // The combo screen picks the component in its "Descripción" column.
    @NotNull(message = "Debe especificar un Producto")
    @DisplayName(displayName = "Descripción", edit = true)
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;

    // Units of the product in one combo; the stock check multiplies it by the combos sold.
    @NotNull(message = "Debe especificar una Cantidad")
    @Basic(optional = false)
    @DisplayName(displayName = "Cantidad", edit = true)
    @Column(name = "cantidad", nullable = false)
    private Double cantidad;

    public DetalleCombo() {
    }

    // Sets only the id; the combo, product and quantity stay null.
    public DetalleCombo(Integer iddetalle) {
        this.iddetalle = iddetalle;
    }

    public Integer getIddetalle() {
        return iddetalle;
    }

    public void setIddetalle(Integer iddetalle) {
        this.iddetalle = iddetalle;
    }

    public Combos getCombo() {
        return idcombo;
    }

    // Updates only this side; the combo's own list is not touched.
    public void setCombo(Combos combo) {
        this.idcombo = combo;
    }

    public Productos getProducto() {
        return idproducto;
    }

    // Accepts any Productos subtype, because the column references the shared productos table.
    public void setProducto(Productos producto) {
        this.idproducto = producto;
    }

    public Double getCantidad() {
        return cantidad;
    }

    public void setCantidad(Double cantidad) {
        this.cantidad = cantidad;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Integer hashes to its own value, so detail 30 hashes to 30 and an unsaved one to 0.
        hash += (iddetalle != null ? iddetalle.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleCombo)) {
            return false;
        }
        DetalleCombo other = (DetalleCombo) object;
        // Unsaved details, which all have null ids, compare equal to each other, so equals-based
        // list lookups cannot tell them apart before they are persisted.
        if ((this.iddetalle == null && other.iddetalle != null) || (this.iddetalle != null && !this.iddetalle.equals(other.iddetalle))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Uses the product's toString, its descripcion: "Agua" with cantidad 2.0 prints "Agua x
        // 2.0"; a missing product or quantity prints as "null".
        return idproducto + " x " + cantidad;
    }
}
