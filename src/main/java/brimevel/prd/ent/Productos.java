/*
 * Maps the productos table as the root entity of a JOINED hierarchy, whose subclass tables share
 * its key. It holds what every product kind has: code, description, optional links to family,
 * brand, category, classification, unit and tax, the two costs, pack size, serial flag and state.
 * It also carries three transient working values that screens fill and read without touching the
 * database. State is kept as an integer code and exposed as TipoEstado. Because equality uses
 * idproducto alone, subclass instances and a plain Productos for the same row compare equal.
 */
package brimevel.prd.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.stm.ent.Impuestos;

/**
 * Root of every product kind. JOINED inheritance: the common columns live in productos, each
 * subclass keeps its own columns in a table joined on idproducto, and the DTYPE column holds the
 * entity name ('Articulos', 'Derivados', ...), which the native SQL filters on.
 */
@Entity
@Table(name = "productos")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Productos.findAll", query = "SELECT p FROM Productos p ORDER BY p.descripcion")})
public class Productos implements Serializable {
    private static final long serialVersionUID = 1L;

    // Protected so that subclasses such as Derivados can read and write it directly; the database
    // fills it on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idproducto", nullable = false)
    protected Integer idproducto;

    // Required by validation and the column, up to 50 characters.
    @NotNull(message = "Debe especificar un Código")
    @Basic(optional = false)
    @DisplayName(displayName = "Código", edit = true)
    @Column(name = "codigo", nullable = false, length = 50)
    protected String codigo;

    // Allows 200 characters, more than the 50 of the catalogue descriptions.
    @NotNull(message = "Debe especificar una Descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 200)
    protected String descripcion;

    // Optional free text, up to 250 characters.
    @Basic(optional = true)
    @DisplayName(displayName = "Detalle", edit = true)
    @Column(name = "detalle", nullable = true, length = 250)
    protected String detalle;

    @DisplayName(displayName = "Familia", edit = true)
    @JoinColumn(name = "idfamilia", referencedColumnName = "idfamilia", nullable = true)
    @ManyToOne
    protected Familias idfamilia;

    // Unlike idfamilia, this field and the next two carry no DisplayName, so they are reached only
    // through their getters and setters.
    @JoinColumn(name = "idmarca", referencedColumnName = "idmarca", nullable = true)
    @ManyToOne
    protected Marcas idmarca;

    @JoinColumn(name = "idcategoria", referencedColumnName = "idcategoria", nullable = true)
    @ManyToOne
    protected Categorias idcategoria;

    @JoinColumn(name = "idclase", referencedColumnName = "idclase", nullable = true)
    @ManyToOne
    protected Clasificaciones idclase;

    // Nullable, so code reading the unit must allow for a product without one.
    @DisplayName(displayName = "Unidad Medida", edit = true)
    @JoinColumn(name = "idunidad", referencedColumnName = "idunidad", nullable = true)
    @ManyToOne
    protected Unidades idunidad;

    // Added to older databases by DBM as "idimpuesto INT NULL" with a foreign key to impuestos.
    @DisplayName(displayName = "Impuesto", edit = true)
    @JoinColumn(name = "idimpuesto", referencedColumnName = "idimpuesto", nullable = true)
    @ManyToOne
    protected Impuestos idimpuesto;

    // Both costs start at 0.0 so that a product saved without them still satisfies NOT NULL.
    @Basic(optional = false)
    @DisplayName(displayName = "Costo", edit = true)
    @Column(name = "costo", nullable = false)
    protected Double costo = 0.0;

    // Net cost; DBM adds it to older databases as "coston DOUBLE NOT NULL".
    @Basic(optional = false)
    @Column(name = "coston", nullable = false)
    protected Double coston = 0.0;

    // Nullable, with no default, unlike the two costs above.
    @Basic(optional = true)
    @Column(name = "packs", nullable = true)
    protected Double packs;

    // Whether each unit carries a serial number (see Series).
    @Basic(optional = true)
    @Column(name = "serie", nullable = true)
    protected Boolean serie;

    // Unlike Precios, no constructor sets a default here, so a new product fails validation until
    // setEstado is called.
    @NotNull(message = "Debe seleccionar un Estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    protected Integer estado;

    // Working values of the screens (quantity typed in a search list, cost or discount read by an
    // import or an operation before it is applied). Not stored.
    @Transient
    protected Double valorTemp;

    // Transient like valorTemp: it is never written, and a freshly loaded product has it as null.
    @Transient
    protected Double costoTemp;

    // Also transient; holds a pending net cost beside costoTemp.
    @Transient
    protected Double costoNetoTemp;

    public Productos() {
    }

    // Reference by id only; every other field keeps its initial value, costs at 0.0 and the rest
    // null.
    public Productos(Integer idproducto) {
        this.idproducto = idproducto;
    }

    public Integer getIdproducto() {
        return idproducto;
    }

    public void setIdproducto(Integer idproducto) {
        this.idproducto = idproducto;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public Familias getFamilia() {
        return idfamilia;
    }

    public void setFamilia(Familias familia) {
        this.idfamilia = familia;
    }

    public Marcas getMarca() {
        return idmarca;
    }

    public void setMarca(Marcas marca) {
        this.idmarca = marca;
    }

    public Categorias getCategoria() {
        return idcategoria;
    }

    public void setCategoria(Categorias categoria) {
        this.idcategoria = categoria;
    }

    public Clasificaciones getClasificacion() {
        return idclase;
    }

    public void setClasificacion(Clasificaciones clasificacion) {
        this.idclase = clasificacion;
    }

    public Unidades getUnidad() {
        return idunidad;
    }

    public void setUnidad(Unidades unidad) {
        this.idunidad = unidad;
    }

    public Impuestos getImpuesto() {
        return idimpuesto;
    }

    public void setImpuesto(Impuestos impuesto) {
        this.idimpuesto = impuesto;
    }

    public Double getCosto() {
        return costo;
    }

    public void setCosto(Double costo) {
        this.costo = costo;
    }

    // Exposes the coston column under the longer name CostoNeto.
    public Double getCostoNeto() {
        return coston;
    }

    public void setCostoNeto(Double costoneto) {
        this.coston = costoneto;
    }

    public Double getPacks() {
        return packs;
    }

    public void setPacks(Double packs) {
        this.packs = packs;
    }

    // A null column reads as false.
    public boolean isSerie() {
        // Compares against Boolean.TRUE, so an unboxed null cannot raise an exception here.
        return Boolean.TRUE.equals(serie);
    }

    // Takes a primitive, so once called the field is never null again.
    public void setSerie(boolean serie) {
        this.serie = serie;
    }

    public TipoEstado getEstado() {
        // Null while estado is unset, which is the case for a freshly constructed product.
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    public void setEstado(TipoEstado estado) {
        // A null argument throws NullPointerException when getValue is called.
        this.estado = estado.getValue();
    }

    public Double getValorTemp() {
        return valorTemp;
    }

    public void setValorTemp(Double valorTemp) {
        this.valorTemp = valorTemp;
    }

    public Double getCostoTemp() {
        return costoTemp;
    }

    public void setCostoTemp(Double costoTemp) {
        this.costoTemp = costoTemp;
    }

    public Double getCostoNetoTemp() {
        return costoNetoTemp;
    }

    public void setCostoNetoTemp(Double costoNetoTemp) {
        this.costoNetoTemp = costoNetoTemp;
    }

    // Identity depends only on idproducto, so an Articulos and a Productos loaded for the same row
    // are equal. Two unsaved instances (id null) are equal too.
    @Override
    public int hashCode() {
        int hash = 0;
        // Integer hashes to its own value, so product 150 hashes to 150 and an unsaved product to
        // 0.
        hash += (idproducto != null ? idproducto.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Accepts any subclass of Productos, and a null argument returns false here.
        if (!(object instanceof Productos)) {
            return false;
        }
        Productos other = (Productos) object;
        if ((this.idproducto == null && other.idproducto != null) || (this.idproducto != null && !this.idproducto.equals(other.idproducto))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Null while no description has been set; the subclasses inherit this.
        return descripcion;
    }
}
