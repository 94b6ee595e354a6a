/*
 * Maps a row of datosoperacion that pairs an OperacionesAlmacen with a DatosVarios field and holds
 * the text entered for it. The key, in a field and column named idasignacion, is assigned by the
 * database's identity column, and equals and hashCode compare it alone. toString returns the
 * entered value, null included.
 */
package brimevel.alm.ent;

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
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.stm.ent.DatosVarios;

/**
 * The value of one extra data field (DatosVarios) entered for an operation, passed to the printed
 * document under the field's key.
 */
@Entity
@Table(name = "datosoperacion")
@XmlRootElement
public class DatosOperacion implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Null until the insert, when the identity column supplies it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idasignacion", nullable = false)
    private Integer idasignacion;
    /**
     * Required owning operation; the join column is not nullable.
     */
    @JoinColumn(name = "idoperacion", referencedColumnName = "idoperacion", nullable = false)
    @ManyToOne(optional = false)
    private OperacionesAlmacen idoperacion;
    /**
     * Required extra data field whose key the value is passed under.
     */
    @JoinColumn(name = "iddato", referencedColumnName = "iddato", nullable = false)
    @ManyToOne(optional = false)
    private DatosVarios iddato;
    /**
     * Up to 250 characters; the column accepts null.
     */
    @Basic(optional = false)
    @Column(name = "valor", nullable = true, length = 250)
    private String valor;

    public DatosOperacion() {
    }

    public DatosOperacion(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Integer getIdasignacion() {
        return idasignacion;
    }

    public void setIdasignacion(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public OperacionesAlmacen getOperacion() {
        return idoperacion;
    }

    public void setOperacion(OperacionesAlmacen operacion) {
        this.idoperacion = operacion;
    }

    public DatosVarios getDato() {
        return iddato;
    }

    public void setDato(DatosVarios dato) {
        this.iddato = dato;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    /**
     * Hash of the id only; 0 for every row not yet inserted.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idasignacion != null ? idasignacion.hashCode() : 0);
        return hash;
    }

    /**
     * Compares ids only, so two unsaved rows for different fields count as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DatosOperacion)) {
            return false;
        }
        DatosOperacion other = (DatosOperacion) object;
        if ((this.idasignacion == null && other.idasignacion != null) || (this.idasignacion != null && !this.idasignacion.equals(other.idasignacion))) {
            return false;
        }
        return true;
    }

    /**
     * Returns valor itself, so a row without a value gives null.
     */
    @Override
    public String toString() {
        return valor;
    }

}
