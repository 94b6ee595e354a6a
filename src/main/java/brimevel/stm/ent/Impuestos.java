/*
 * Maps table impuestos: a tax with a taxable-unit code, a name, a TipoImpuesto type, a numeric
 * valor, a frases text and a TipoEstado status. Both enums are stored as integer codes and
 * translated only in the getters and setters. A null argument to either enum setter, or to the
 * five-argument constructor, throws. Equality and hashing use only the generated id, and toString
 * shows the name.
 */
package brimevel.stm.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.stm.enu.TipoImpuesto;

@Entity
@Table(name = "impuestos")
@XmlRootElement
@NamedQueries({
        // Orders by the stored integer tipo, so rows follow the numeric codes of TipoImpuesto
        // rather than names. Rows with the same tipo come back in no defined order.
        @NamedQuery(name = "Impuestos.findAll", query = "SELECT i FROM Impuestos i ORDER BY i.tipo") })
public class Impuestos implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idimpuesto", nullable = false)
    private Integer idimpuesto;

    @NotNull(message = "Debe especificar un Código de Unidad Gravable")
    @Basic(optional = false)
    @DisplayName(displayName = "Código Unidad Gravable", edit = true)
    @Column(name = "codigoug", nullable = false)
    private Integer codigoug;

    @NotNull(message = "Debe especificar un Nombre")
    @Basic(optional = false)
    @DisplayName(displayName = "Nombre", edit = true)
    @Column(name = "nombre", nullable = false, length = 30)
    private String nombre;

    @NotNull(message = "Debe definir un tipo")
    @Basic(optional = false)
    @DisplayName(displayName = "Tipo", edit = true)
    @DisplayEnum(enumClass = TipoImpuesto.class)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;

    // Stored as a Double, with no precision or scale given in the mapping. Validation requires a
    // value before persisting.
    @NotNull(message = "Debe especificar un Valor")
    @Basic(optional = false)
    @DisplayName(displayName = "Valor", edit = true)
    @Column(name = "valor", nullable = false)
    private Double valor;

    // Up to 15 characters, labelled with the same comma-separated TF-CE pattern used by Empresas.
    @Basic(optional = false)
    @DisplayName(displayName = "Frases(TF-CE,)", edit = true)
    @Column(name = "frases", nullable = true, length = 15)
    private String frases;

    @NotNull(message = "Debe seleccionar un Estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Impuestos() {
    }

    public Impuestos(Integer idimpuesto) {
        this.idimpuesto = idimpuesto;
    }

    // Converts tipo through getValue, so tipo must not be null. frases and estado stay null, and
    // estado must be set before @NotNull validation passes.
    public Impuestos(Integer idimpuesto, Integer codigoug, String nombre, TipoImpuesto tipo, Double valor) {
        this.idimpuesto = idimpuesto;
        this.codigoug = codigoug;
        this.nombre = nombre;
        this.tipo = tipo.getValue();
        this.valor = valor;
    }

    public Integer getIdimpuesto() {
        return idimpuesto;
    }

    public void setIdimpuesto(Integer idimpuesto) {
        this.idimpuesto = idimpuesto;
    }

    public Integer getCodigoUG() {
        return codigoug;
    }

    public void setCodigoUG(Integer value) {
        this.codigoug = value;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Double getValor() {
        return valor;
    }

    public void setValor(Double value) {
        this.valor = value;
    }

    // Returns null while the column is unset. Otherwise it maps the code through
    // TipoImpuesto.getEnum.
    public TipoImpuesto getTipo() {
        if (this.tipo != null) {
            return TipoImpuesto.getEnum(this.tipo);
        }
        return null;
    }

    // value must not be null; its integer code is what gets stored.
    public void setTipo(TipoImpuesto value) {
        this.tipo = value.getValue();
    }

    public String getFrases() {
        return frases;
    }

    public void setFrases(String value) {
        this.frases = value;
    }

    // Same conversion as getTipo, but through TipoEstado, returning null for an unset column.
    public TipoEstado getEstado() {
        if (this.estado != null) {
            return TipoEstado.getEnum(this.estado);
        }
        return null;
    }

    public void setEstado(TipoEstado value) {
        // Throws NullPointerException for a null value, because getValue is called on it directly.
        this.estado = value.getValue();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hash equals the id's own value, for example 9 for id 9, or 0 before the row is
        // persisted.
        hash += (this.idimpuesto != null ? this.idimpuesto.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Impuestos)) {
            return false;
        }
        Impuestos other = (Impuestos) object;
        // Null ids on both sides make two taxes equal. Otherwise the ids must be present and
        // equal.
        if ((this.idimpuesto == null && other.idimpuesto != null)
                || (this.idimpuesto != null && !this.idimpuesto.equals(other.idimpuesto))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns nombre, which is null for an instance built from an id alone.
        return nombre;
    }
}
