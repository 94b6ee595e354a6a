/*
 * Records one movserie row per pairing of a Series with an OperacionesAlmacen, under a
 * database-generated id. Both links are required many-to-one associations, so one serial can
 * appear in many rows and one operation can list many serials. Equality and hashing use only
 * idmovserie.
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
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.prd.ent.Series;

/**
 * A movement of one serial number: the warehouse operation it entered or left through.
 */
@Entity
@Table(name = "movserie")
@XmlRootElement
public class MovSerie implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Assigned by the identity column on insert, so it stays null until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idmovserie", nullable = false)
    private Integer idmovserie;
    /**
     * Both join columns are not null and the associations are non-optional, so a row needs its
     * operation and its serial before it is inserted.
     */
    @JoinColumn(name = "idoperacion", referencedColumnName = "idoperacion", nullable = false)
    @ManyToOne(optional = false)
    private OperacionesAlmacen idoperacion;
    @JoinColumn(name = "idserie", referencedColumnName = "idserie", nullable = false)
    @ManyToOne(optional = false)
    private Series idserie;

    public MovSerie() {
    }

    public MovSerie(Integer idmovserie) {
        this.idmovserie = idmovserie;
    }

    public Integer getIdmovserie() {
        return idmovserie;
    }

    public void setIdmovserie(Integer idmovserie) {
        this.idmovserie = idmovserie;
    }

    public OperacionesAlmacen getOperacion() {
        return idoperacion;
    }

    public void setOperacion(OperacionesAlmacen operacion) {
        this.idoperacion = operacion;
    }

    public Series getSerie() {
        return idserie;
    }

    public void setSerie(Series serie) {
        this.idserie = serie;
    }

    /**
     * The hash depends only on idmovserie, so unsaved instances all hash to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idmovserie != null ? idmovserie.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MovSerie)) {
            return false;
        }
        MovSerie other = (MovSerie) object;
        // Two unsaved instances, both with null ids, compare equal.
        if ((this.idmovserie == null && other.idmovserie != null) || (this.idmovserie != null && !this.idmovserie.equals(other.idmovserie))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Produces, for example, "brimevel.ent.MovSerie[ idmovserie=5 ]", or "idmovserie=null"
        // before persisting.
        return "brimevel.ent.MovSerie[ idmovserie=" + idmovserie + " ]";
    }

}
