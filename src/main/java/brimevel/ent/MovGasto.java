package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.epk.MovGastoPK;

/**
 * Assigns an expense type (Gastos) to a cash or bank outflow. The key combines idoperacion and
 * idgasto. orden and ctype ("MovCaja" or "MovBanco") tell which movement of the same operation the
 * row belongs to: the one with that orden.
 */
@Entity
@Table(name = "movgasto")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "MovGasto.findAll", query = "SELECT m FROM MovGasto m")})
public class MovGasto implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private MovGastoPK idmovgastopk;

    // Set both the operation and the expense before persisting: their ids become part of the key
    // through @MapsId.
    @MapsId("idoperacion")
    @ManyToOne
    @JoinColumn(name = "idoperacion")
    private OperacionesCaja idoperacion;

    @MapsId("idgasto")
    @ManyToOne
    @JoinColumn(name = "idgasto")
    private Gastos idgasto;

    @Basic(optional = true)
    @Column(name = "descripcion", nullable = true, length = 200)
    private String descripcion;

    // Kept out of the key on purpose: if both columns of idmovcaja/idmovbanco below were key
    // columns, EclipseLink would treat those relations as parts of the id and fail at deployment.
    @Basic(optional = false)
    @Column(name = "orden", nullable = false)
    private Short orden;

    @NotNull(message = "Debe especificar ctype")
    @Basic(optional = false)
    @Column(name = "ctype", nullable = false, length = 50)
    private String ctype;

    // Read-only views of the movement with the same idoperacion and orden, so JPQL can filter on
    // them (m.idmovcaja = :mov). Only the one named by ctype exists; the other reads as null. No
    // foreign key is generated, since a row matches only one of the two tables.
    @JoinColumns(value = {
        @JoinColumn(name = "idoperacion", referencedColumnName = "idoperacion", insertable = false, updatable = false),
        @JoinColumn(name = "orden", referencedColumnName = "orden", insertable = false, updatable = false)},
        foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ManyToOne(optional = true)
    private MovCaja idmovcaja;

    @JoinColumns(value = {
        @JoinColumn(name = "idoperacion", referencedColumnName = "idoperacion", insertable = false, updatable = false),
        @JoinColumn(name = "orden", referencedColumnName = "orden", insertable = false, updatable = false)},
        foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ManyToOne(optional = true)
    private MovBanco idmovbanco;

    // Creates an empty key; @MapsId fills it from the operation and expense on persist.
    public MovGasto() {
        this.idmovgastopk = new MovGastoPK();
    }

    public MovGasto(Integer idoperacion, Integer idgasto, Short orden) {
        this.idmovgastopk = new MovGastoPK(idoperacion, idgasto);
        this.orden = orden;
    }

    public MovGastoPK getIdmovgasto() {
        return idmovgastopk;
    }

    public void setIdmovgasto(MovGastoPK idmovgasto) {
        this.idmovgastopk = idmovgasto;
    }

    public OperacionesCaja getOperacion() {
        return idoperacion;
    }

    public void setOperacion(OperacionesCaja operacion) {
        this.idoperacion = operacion;
    }

    public Gastos getGasto() {
        return idgasto;
    }

    public void setGasto(Gastos gasto) {
        this.idgasto = gasto;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Short getOrden() {
        return orden;
    }

    public void setOrden(Short orden) {
        this.orden = orden;
    }

    // Stored in ctype: "MovCaja" or "MovBanco".
    public String getType() {
        return ctype;
    }

    public void setType(String type) {
        this.ctype = type;
    }

    public MovCaja getMovCaja() {
        return idmovcaja;
    }

    public MovBanco getMovBanco() {
        return idmovbanco;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idmovgastopk != null ? idmovgastopk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MovGasto)) {
            return false;
        }
        MovGasto other = (MovGasto) object;
        if ((this.idmovgastopk == null && other.idmovgastopk != null) || (this.idmovgastopk != null && !this.idmovgastopk.equals(other.idmovgastopk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return descripcion;
    }
}
