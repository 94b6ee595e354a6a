/*
 * Maps an extra cost definition with a description, a TipoCosto kind and a numeric value. The kind
 * is stored as an integer and exposed as the enum. The database assigns idcosto on insert.
 * Equality and hashing use idcosto only, and the text form is the description.
 */
package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.enu.TipoCosto;

/**
 * An additional cost that can be assigned to products (AsignacionCostos): a fixed amount or a
 * percentage, as tipo says.
 */
@Entity
@Table(name = "costos")
@XmlRootElement
public class Costos implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY generation leaves idcosto null until the row is inserted, unless the id constructor
     * sets it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idcosto", nullable = false)
    private Integer idcosto;
    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;
    /**
     * Integer code of TipoCosto; getTipo and setTipo convert between the code and the enum.
     */
    @NotNull(message = "Se debe especificar un tipo")
    @Basic(optional = false)
    @DisplayName(displayName = "Tipo", edit = true)
    @DisplayEnum(enumClass = TipoCosto.class)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;
    /**
     * Read together with tipo; validation rejects a null value.
     */
    @NotNull(message = "Se debe especificar un valor")
    @Basic(optional = false)
    @DisplayName(displayName = "Valor", edit = true)
    @Column(name = "valor", nullable = false)
    private Double valor;

    public Costos() {
    }

    public Costos(Integer idcosto) {
        this.idcosto = idcosto;
    }

    public Integer getIdcosto() {
        return idcosto;
    }

    public void setIdcosto(Integer idcosto) {
        this.idcosto = idcosto;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Returns null when no kind has been set; otherwise TipoCosto.getEnum maps the stored code.
     */
    public TipoCosto getTipo() {
        if (tipo != null) {
            return TipoCosto.getEnum(tipo);
        }
        return null;
    }

    // A null argument throws NullPointerException.
    public void setTipo(TipoCosto tipo) {
        this.tipo = tipo.getValue();
    }

    public Double getValor() {
        return valor;
    }

    public void setValor(Double valor) {
        this.valor = valor;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idcosto != null ? idcosto.hashCode() : 0);
        return hash;
    }

    /**
     * Matches on idcosto alone, so costs that have not been saved and have null ids compare equal
     * to each other.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Costos)) {
            return false;
        }
        Costos other = (Costos) object;
        if ((this.idcosto == null && other.idcosto != null) || (this.idcosto != null && !this.idcosto.equals(other.idcosto))) {
            return false;
        }
        return true;
    }

    /**
     * Returns the description alone, or null if none has been set.
     */
    @Override
    public String toString() {
        return descripcion;
    }
}
