/*
 * Maps one row of table frases: a phrase keyed by a type code (codigotf) and a scenario code
 * (codigoes), with a description and a status. The status is stored as the integer code of a
 * TipoEstado and converted only in its accessors. Every field except the generated id carries a
 * Bean Validation @NotNull. Equality and hashing use only the id, and toString renders the two
 * codes joined by a dash.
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

@Entity
@Table(name = "frases")
@XmlRootElement
@NamedQueries({
        // Sorts by type code first and scenario code second. So 1-2 comes before 1-3, which comes
        // before 2-1.
        @NamedQuery(name = "Frases.findAll", query = "SELECT f FROM Frases f ORDER BY f.codigotf, f.codigoes") })
public class Frases implements Serializable {

    private static final long serialVersionUID = 1L;

    // The database assigns this key on insert, so it stays null on a new instance until it is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idfrase", nullable = false)
    private Integer idfrase;

    @NotNull(message = "Debe especificar un Código de Frase")
    @Basic(optional = false)
    @DisplayName(displayName = "Código Tipo Frase", edit = true)
    @Column(name = "codigotf", nullable = false)
    private Integer codigotf;

    @NotNull(message = "Debe especificar un Código de Escenario")
    @Basic(optional = false)
    @DisplayName(displayName = "Código Escenario", edit = true)
    @Column(name = "codigoes", nullable = false)
    private Integer codigoes;

    @NotNull(message = "Debe especificar una Descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 100)
    private String descripcion;

    @NotNull(message = "Debe seleccionar un Estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Frases() {
    }

    public Frases(Integer idfrase) {
        this.idfrase = idfrase;
    }

    // Sets the id, both codes and the description but leaves estado null. setEstado must therefore
    // be called before the object passes @NotNull validation.
    public Frases(Integer idfrase, Integer codigotf, Integer codigoes, String descrip) {
        this.idfrase = idfrase;
        this.codigotf = codigotf;
        this.codigoes = codigoes;
        this.descripcion = descrip;
    }

    public Integer getIdfrase() {
        return idfrase;
    }

    public void setIdfrase(Integer idfrase) {
        this.idfrase = idfrase;
    }

    public Integer getCodigoTipoFrase() {
        return codigotf;
    }

    public void setCodigoTipoFrase(Integer value) {
        this.codigotf = value;
    }

    public Integer getCodigoEscenario() {
        return codigoes;
    }

    public void setCodigoEscenario(Integer value) {
        this.codigoes = value;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descrip) {
        this.descripcion = descrip;
    }

    // Returns null for an unset column. Otherwise it maps the stored code through
    // TipoEstado.getEnum.
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // value must not be null, since getValue is called on it directly.
    public void setEstado(TipoEstado value) {
        this.estado = value.getValue();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Id 12 hashes to 12. A null id hashes to 0, so all unsaved phrases share one hash bucket.
        hash += (idfrase != null ? idfrase.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not
        // set
        if (!(object instanceof Frases)) {
            return false;
        }
        Frases other = (Frases) object;
        // Both ids null counts as equal. One null id against a non-null id is unequal. Otherwise
        // the Integer values are compared.
        if ((this.idfrase == null && other.idfrase != null)
                || (this.idfrase != null && !this.idfrase.equals(other.idfrase))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns "codigotf-codigoes", so codes 4 and 1 give "4-1". If either code is null, it
        // returns null rather than a partial string.
        return (codigotf != null && codigoes != null) ? codigotf + "-" + codigoes : null;
    }
}
