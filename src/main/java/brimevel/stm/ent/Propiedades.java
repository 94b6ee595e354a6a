/*
 * Maps a settings row. A row holds a key/value pair: descripcion with up to 30 characters and an
 * optional valor text with up to 250. Two integers, tipo and grupo, store the values of the
 * TipoPropiedad and TipoGrupo enums. Setters and the full constructor store each enum's
 * getValue(); getters map the integer back through getEnum and return null when the column is
 * unset. Identity goes by the generated id, and toString prints key=value.
 */
package brimevel.stm.ent;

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

import brimevel.stm.enu.TipoGrupo;
import brimevel.stm.enu.TipoPropiedad;

/**
 * One setting row: descripcion is the key (for example "iva", "version", "regimen") and valor its
 * text value, which Sistema parses. grupo is matched as its integer value in JPQL
 * (p.grupo = :grupo).
 */
@Entity
@Table(name = "propiedades")
@XmlRootElement
public class Propiedades implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idpropiedad", nullable = false)
    private Integer idpropiedad;
    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @Column(name = "descripcion", nullable = false, length = 30)
    private String descripcion;
    /**
     * valor may be null, and toString then prints "null" after the "=".
     */
    @Basic(optional = false)
    @Column(name = "valor", nullable = true, length = 250)
    private String valor;
    /**
     * Kept as an Integer instead of the enum, so JPA stores exactly getValue() rather than an
     * ordinal or a name.
     */
    @NotNull(message = "Se debe especificar un tipo")
    @Basic(optional = false)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;
    /**
     * Same scheme as tipo: the column holds TipoGrupo.getValue().
     */
    @NotNull(message = "Se debe especificar un grupo")
    @Basic(optional = false)
    @Column(name = "grupo", nullable = false)
    private Integer grupo;

    public Propiedades() {
    }

    public Propiedades(Integer idpropiedad) {
        this.idpropiedad = idpropiedad;
    }

    // A null tipo or grupo throws NullPointerException.
    public Propiedades(Integer idpropiedad, String descripcion, String valor, TipoPropiedad tipo, TipoGrupo grupo) {
        this.idpropiedad = idpropiedad;
        this.descripcion = descripcion;
        this.valor = valor;
        this.tipo = tipo.getValue();
        this.grupo = grupo.getValue();
    }

    public Integer getIdpropiedad() {
        return idpropiedad;
    }

    public void setIdpropiedad(Integer idpropiedad) {
        this.idpropiedad = idpropiedad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    /**
     * A null column gives null; otherwise TipoPropiedad.getEnum turns the integer back into the
     * enum.
     */
    public TipoPropiedad getTipo() {
        if (tipo != null) {
            return TipoPropiedad.getEnum(tipo);
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException, because getValue() is called on it.
     */
    public void setTipo(TipoPropiedad tipo) {
        this.tipo = tipo.getValue();
    }

    /**
     * A null column gives null; otherwise TipoGrupo.getEnum turns the integer back into the enum.
     */
    public TipoGrupo getGrupo() {
        if (grupo != null) {
            return TipoGrupo.getEnum(grupo);
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException, because getValue() is called on it.
     */
    public void setGrupo(TipoGrupo grupo) {
        this.grupo = grupo.getValue();
    }

    /**
     * Only the id feeds the hash, so every unsaved row hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idpropiedad != null ? idpropiedad.hashCode() : 0);
        return hash;
    }

    /**
     * Only the ids decide, and two rows with null ids count as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Propiedades)) {
            return false;
        }
        Propiedades other = (Propiedades) object;
        if ((this.idpropiedad == null && other.idpropiedad != null) || (this.idpropiedad != null && !this.idpropiedad.equals(other.idpropiedad))) {
            return false;
        }
        return true;
    }

    /**
     * For example, descripcion "iva" with valor "12" prints "iva=12", and with an unset valor it
     * prints "iva=null".
     */
    @Override
    public String toString() {
        return descripcion + "=" + valor;
    }
}
