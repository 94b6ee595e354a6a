/*
 * Maps a currency row. A row holds a code of up to three characters, a symbol of up to five, a
 * description, a default flag and a status stored as the integer of a TipoEstado. The database
 * identity column generates the id. The full constructor starts a currency as enabled and turns a
 * null flag into false, and the getters turn the stored integer back into the enum. Equality goes
 * by id, and toString shows the code.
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

import nescer.system.enu.TipoEstado;

/**
 * Currency. codigo holds the ISO code (a TipoMoneda name such as "GTQ"); preo marks the default
 * currency, whose exchange rate is always 1.
 */
@Entity
@Table(name = "monedas")
@XmlRootElement
public class Monedas implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * With IDENTITY the database assigns the id on insert, so the id is null before the row is
     * persisted, and equals and hashCode then see an unsaved object.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idmoneda", nullable = false)
    private Integer idmoneda;
    /**
     * When Bean Validation runs, a null codigo is rejected with this message before the row is
     * written.
     */
    @NotNull(message = "Se debe especificar un código")
    @Basic(optional = false)
    @Column(name = "codigo", nullable = false, length = 3)
    private String codigo;
    /**
     * The symbol is optional and can hold up to five characters.
     */
    @Basic(optional = false)
    @Column(name = "simbolo", nullable = true, length = 5)
    private String simbolo;
    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @Column(name = "descripcion", nullable = false, length = 30)
    private String descripcion;
    // TINYINT(1) NOT NULL DEFAULT 0 in the database (see DBM); false until set.
    @Basic(optional = false)
    @Column(name = "preo", nullable = false)
    private Boolean preo = Boolean.FALSE;
    /**
     * Holds the integer of a TipoEstado. It is null until setEstado or the full constructor sets
     * it, and the column rejects a null value.
     */
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Monedas() {
    }

    public Monedas(Integer idmoneda) {
        this.idmoneda = idmoneda;
    }

    /**
     * Every currency built here starts as HABILITADO, and a null preo becomes false. For example,
     * new Monedas(null, "USD", "$", "Dólar", null) is enabled and is not the default.
     */
    public Monedas(Integer idmoneda, String codigo, String simbolo, String descripcion, Boolean preo) {
        this.idmoneda = idmoneda;
        this.codigo = codigo;
        this.simbolo = simbolo;
        this.descripcion = descripcion;
        this.preo = (preo != null) ? preo : Boolean.FALSE;
        this.estado = TipoEstado.HABILITADO.getValue();
    }

    public Integer getIdmoneda() {
        return idmoneda;
    }

    public void setIdmoneda(Integer idmoneda) {
        this.idmoneda = idmoneda;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getSimbolo() {
        return simbolo;
    }

    public void setSimbolo(String simbolo) {
        this.simbolo = simbolo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Null-safe: a null preo reads as false instead of throwing during unboxing.
     */
    public boolean isPredeterminado() {
        return preo != null && preo;
    }

    // null is stored as false, since the column is NOT NULL.
    public void setPredeterminado(Boolean preo) {
        this.preo = (preo != null) ? preo : Boolean.FALSE;
    }

    /**
     * A row without a status returns null instead of passing null to TipoEstado.getEnum.
     */
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // A null argument throws NullPointerException.
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    /**
     * Only the id feeds the hash, so every currency without an id hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idmoneda != null ? idmoneda.hashCode() : 0);
        return hash;
    }

    /**
     * Only the ids decide, and two currencies with null ids count as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Monedas)) {
            return false;
        }
        Monedas other = (Monedas) object;
        if ((this.idmoneda == null && other.idmoneda != null) || (this.idmoneda != null && !this.idmoneda.equals(other.idmoneda))) {
            return false;
        }
        return true;
    }

    /**
     * Displays the code rather than the description; the result is null while codigo is unset.
     */
    @Override
    public String toString() {
        return codigo;
    }
}
