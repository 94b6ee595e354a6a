/*
 * Maps the precios table. The type and state columns are stored as integers and exposed through
 * the TipoPrecio and TipoEstado enums. A price can optionally reference a root price (a self-join
 * on the same table), a client type and a currency. The no-argument constructor seeds valor and
 * estado, and the id constructor runs it first, so both creation paths start with the same
 * defaults. Identity is the generated idprecio alone.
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
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.prd.enu.TipoPrecio;
import brimevel.stm.ent.Monedas;
import brimevel.stm.ent.TiposClientes;

/**
 * A price list (Precio1, Mayoreo, Oferta...). Each product gets its value for it through
 * AsignacionPrecios. valor is the default copied into new assignments of a DESCUENTO price,
 * descuento the percentage a DESCUENTO price takes off (its sign is ignored), and formulapre the
 * condition that enables a DESCUENTO price in a sale. idraiz is the price this one derives from,
 * idtipoc limits the price to one client type. estado was added later by DBM (INT NOT NULL
 * DEFAULT 1).
 */
@Entity
@Table(name = "precios")
@XmlRootElement
public class Precios implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Null until the database's identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idprecio", nullable = false)
    private Integer idprecio;
    @NotNull(message = "Debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;
    /**
     * Raw integer code of a TipoPrecio; the accessors below translate it in both directions.
     */
    @NotNull(message = "Debe especificar un tipo de precio")
    @Basic(optional = false)
    @DisplayEnum(enumClass = TipoPrecio.class)
    @DisplayName(displayName = "Tipo", edit = true)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;
    /**
     * Never null on a new instance, because the constructor starts it at 0.
     */
    @NotNull(message = "Debe especificar un valor")
    @Basic(optional = false)
    @DisplayName(displayName = "Valor", edit = true)
    @Column(name = "valor", nullable = false)
    private Double valor;
    /**
     * Optional in both validation and the column, so callers must handle a null percentage.
     */
    @Basic(optional = true)
    @DisplayName(displayName = "% Descuento", edit = true)
    @Column(name = "descuento", nullable = true)
    private Double descuento;
    @Basic(optional = true)
    @DisplayName(displayName = "Formula", edit = true)
    @Column(name = "formulapre", nullable = true, length = 100)
    private String formulapre;
    /**
     * Self-reference to another row of this table. Nothing here stops a price from pointing at
     * itself or forming a cycle.
     */
    @DisplayName(displayName = "Precio Raíz", edit = true)
    @JoinColumn(name = "idraiz", referencedColumnName = "idprecio", nullable = true)
    @ManyToOne
    private Precios idraiz;
    @DisplayName(displayName = "Tipo Cliente", edit = true)
    @JoinColumn(name = "idtipoc", referencedColumnName = "idtipo", nullable = true)
    @ManyToOne
    private TiposClientes idtipoc;
    /**
     * Optional currency; null is allowed by the column.
     */
    @DisplayName(displayName = "Moneda", edit = true)
    @JoinColumn(name = "idmoneda", referencedColumnName = "idmoneda", nullable = true)
    @ManyToOne
    private Monedas idmoneda;
    /**
     * Stored as a TipoEstado code; the constructor fills it, so validation only fails if it is
     * cleared later.
     */
    @NotNull(message = "Debe especificar un estado")
    @Basic(optional = false)
    @DisplayEnum(enumClass = TipoEstado.class)
    @DisplayName(displayName = "Estado", edit = true)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    // valor starts at 0 because callers compare it with > 0 unboxed; estado starts enabled, as
    // the column default does.
    public Precios() {
        this.valor = 0d;
        this.estado = TipoEstado.HABILITADO.getValue();
    }

    public Precios(Integer idprecio) {
        // Runs the default constructor first, so an id-only reference still has valor 0 and an
        // enabled estado.
        this();
        this.idprecio = idprecio;
    }

    public Integer getIdprecio() {
        return idprecio;
    }

    public void setIdprecio(Integer idprecio) {
        this.idprecio = idprecio;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public TipoPrecio getTipo() {
        // A row whose tipo column is still unread or unset yields null rather than an exception.
        if (tipo != null) {
            // The stored integer is mapped back through TipoPrecio.getEnum; what that returns for
            // an unknown code depends on the enum.
            return TipoPrecio.getEnum(tipo);
        }
        return null;
    }

    // A null argument throws NullPointerException.
    public void setTipo(TipoPrecio tipo) {
        // Stores only the enum's integer value.
        this.tipo = tipo.getValue();
    }

    public Double getValor() {
        return valor;
    }

    public void setValor(Double valor) {
        this.valor = valor;
    }

    public Double getDescuento() {
        return descuento;
    }

    public void setDescuento(Double descuento) {
        this.descuento = descuento;
    }

    public String getFormulaPre() {
        return formulapre;
    }

    /**
     * The argument name differs from the field, but this stores formulapre unchanged.
     */
    public void setFormulaPre(String formula) {
        this.formulapre = formula;
    }

    public Precios getRaiz() {
        return idraiz;
    }

    public void setRaiz(Precios raiz) {
        this.idraiz = raiz;
    }

    public TiposClientes getTipoCliente() {
        return idtipoc;
    }

    public void setTipoCliente(TiposClientes tipoc) {
        this.idtipoc = tipoc;
    }

    public Monedas getMoneda() {
        return idmoneda;
    }

    public void setMoneda(Monedas moneda) {
        this.idmoneda = moneda;
    }

    public TipoEstado getEstado() {
        // Null only if estado was cleared, because both constructors set it.
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // A null argument throws NullPointerException.
    public void setEstado(TipoEstado estado) {
        // Stores the integer value of the TipoEstado passed in.
        this.estado = estado.getValue();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Integer's hash is its value, so price 2 hashes to 2 and an unsaved price to 0.
        hash += (idprecio != null ? idprecio.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Precios)) {
            return false;
        }
        Precios other = (Precios) object;
        // Any two unsaved prices, with null ids, are equal; saved ones compare by idprecio.
        if ((this.idprecio == null && other.idprecio != null) || (this.idprecio != null && !this.idprecio.equals(other.idprecio))) {
            return false;
        }
        return true;
    }

    // The price combo boxes show the description.
    @Override
    public String toString() {
        // Null if no description has been set.
        return descripcion;
    }
}
