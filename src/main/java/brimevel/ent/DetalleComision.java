/*
 * Maps one commission line: the scheme it belongs to, an optional family, category and product,
 * and the percentage. Validation requires only the scheme and the percentage; each of the three
 * product links may be null. The database assigns iddetalle on insert, and equality, hashing and
 * the text form all rest on it.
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

import brimevel.prd.ent.Categorias;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Productos;
import brimevel.stm.ent.Comisiones;

/**
 * One line of a commission scheme: the percentage paid on a family, a category or a single
 * product. The line belongs to its scheme through idcomision, which the master-detail screen
 * fills in.
 */
@Entity
@Table(name = "detallecomision")
@XmlRootElement
public class DetalleComision implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY generation leaves iddetalle null until insert, and equals and toString both depend
     * on that value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "iddetalle", nullable = false)
    private Integer iddetalle;
    /**
     * A line cannot pass validation without its scheme, and the join column is non-null as well.
     */
    @NotNull(message = "Debe especificar una Comisión")
    @JoinColumn(name = "idcomision", referencedColumnName = "idcomision", nullable = false)
    @ManyToOne(optional = false)
    private Comisiones idcomision;
    /**
     * Family, category and product are all optional joins. Nothing in this class requires any one
     * of them to be set or limits the line to a single one.
     */
    @DisplayName(displayName = "Familia", edit = true)
    @JoinColumn(name = "idfamilia", referencedColumnName = "idfamilia", nullable = true)
    @ManyToOne
    private Familias idfamilia;
    @DisplayName(displayName = "Categoría", edit = true)
    @JoinColumn(name = "idcategoria", referencedColumnName = "idcategoria", nullable = true)
    @ManyToOne
    private Categorias idcategoria;
    @DisplayName(displayName = "Producto", edit = true)
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = true)
    @ManyToOne
    private Productos idproducto;
    /**
     * The percentage is required, but no range is checked here, so any non-null Double passes
     * validation.
     */
    @NotNull(message = "Debe especificar un porcentaje")
    @Basic(optional = false)
    @DisplayName(displayName = "Porcentaje", edit = true)
    @Column(name = "porcentaje", nullable = false)
    private Double porcentaje;

    public DetalleComision() {
    }

    public DetalleComision(Integer iddetalle) {
        this.iddetalle = iddetalle;
    }

    public Integer getIddetalle() {
        return iddetalle;
    }

    public void setIddetalle(Integer iddetalle) {
        this.iddetalle = iddetalle;
    }

    public Comisiones getComision() {
        return idcomision;
    }

    public void setComision(Comisiones comision) {
        this.idcomision = comision;
    }

    public Familias getFamilia() {
        return idfamilia;
    }

    public void setFamilia(Familias familia) {
        this.idfamilia = familia;
    }

    public Categorias getCategoria() {
        return idcategoria;
    }

    public void setCategoria(Categorias categoria) {
        this.idcategoria = categoria;
    }

    public Productos getProducto() {
        return idproducto;
    }

    public void setProducto(Productos producto) {
        this.idproducto = producto;
    }

    public Double getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(Double porcentaje) {
        this.porcentaje = porcentaje;
    }

    /**
     * The hash is the id's hash, or 0 without an id, which is consistent with equals.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (iddetalle != null ? iddetalle.hashCode() : 0);
        return hash;
    }

    /**
     * Matches on iddetalle only, so two unsaved lines whose ids are both null compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleComision)) {
            return false;
        }
        DetalleComision other = (DetalleComision) object;
        if ((this.iddetalle == null && other.iddetalle != null) || (this.iddetalle != null && !this.iddetalle.equals(other.iddetalle))) {
            return false;
        }
        return true;
    }

    /**
     * The text is the id alone, for example "12" for iddetalle 12; string concatenation turns a
     * null id into "null".
     */
    @Override
    public String toString() {
        return "" + iddetalle;
    }
}
