package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.epk.DetalleDespachoPK;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Unidades;

/**
 * A line of a dispatch, keyed by (iddespacho, orden); through @MapsId the iddespacho part is
 * filled from the dispatch on persist. debe is the quantity owed to the client (the salida of the
 * sale line), haber the quantity delivered or returned. A derived product is stored as itself.
 */
@Entity
@Table(name = "detalledespacho")
@XmlRootElement
public class DetalleDespacho implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private DetalleDespachoPK iddetallepk;

    @MapsId("iddespacho")
    @JoinColumn(name = "iddespacho", referencedColumnName = "iddespacho", nullable = false)
    @ManyToOne(optional = false)
    private Despachos iddespacho;

    @NotNull(message = "Debe especificar un Producto")
    @JoinColumn(name = "idproducto", referencedColumnName = "idproducto", nullable = false)
    @ManyToOne(optional = false)
    private Productos idproducto;

    // Added by the DBM migration as idunidad INT NULL.
    @JoinColumn(name = "idunidad", referencedColumnName = "idunidad", nullable = true)
    @ManyToOne
    private Unidades idunidad;

    @Basic(optional = false)
    @Column(name = "debe", nullable = true)
    private Double debe;

    @Basic(optional = false)
    @Column(name = "haber", nullable = true)
    private Double haber;

    @Basic(optional = false)
    @Column(name = "precio", nullable = true)
    private Double precio;

    // Totals of debe and haber of the earlier lines of the same product and unit, set by the
    // dispatch screen to show the pending balance. Not stored.
    @Transient
    private Double totaldebe;

    @Transient
    private Double totalhaber;

    public DetalleDespacho() {
        this.iddetallepk = new DetalleDespachoPK();
    }

    public DetalleDespacho(Integer iddespacho, Short orden) {
        this.iddetallepk = new DetalleDespachoPK(iddespacho, orden);
    }

    public DetalleDespachoPK getIddetalle() {
        return iddetallepk;
    }

    public void setIddetalle(DetalleDespachoPK iddetalle) {
        this.iddetallepk = iddetalle;
    }

    public Despachos getDespacho() {
        return iddespacho;
    }

    public void setDespacho(Despachos despacho) {
        this.iddespacho = despacho;
    }

    public Short getOrden() {
        return iddetallepk.getOrden();
    }

    public void setOrden(Short orden) {
        this.iddetallepk.setOrden(orden);
    }

    public Productos getProducto() {
        return idproducto;
    }

    public void setProducto(Productos producto) {
        this.idproducto = producto;
    }

    public Unidades getUnidad() {
        return idunidad;
    }

    public void setUnidad(Unidades unidad) {
        this.idunidad = unidad;
    }

    public Double getDebe() {
        return debe;
    }

    public void setDebe(Double debe) {
        this.debe = debe;
    }

    public Double getHaber() {
        return haber;
    }

    public void setHaber(Double haber) {
        this.haber = haber;
    }

    public Double getPrecio() {
        return precio;
    }

    public void setPrecio(Double precio) {
        this.precio = precio;
    }

    public Double getTotalDebe() {
        return totaldebe;
    }

    public void setTotalDebe(Double totaldebe) {
        this.totaldebe = totaldebe;
    }

    public Double getTotalHaber() {
        return totalhaber;
    }

    public void setTotalHaber(Double totalhaber) {
        this.totalhaber = totalhaber;
    }

    // The pending balance, totaldebe - totalhaber, with unset totals counted as 0. Debe 10 and
    // haber 4 give 6.
    public Double getSaldo() {
        double td = (totaldebe != null) ? totaldebe : 0d;
        double th = (totalhaber != null) ? totalhaber : 0d;
        return td - th;
    }

    // Prepares the line for the dispatch table: unset totals, debe and haber become 0, so every
    // numeric cell (and getSaldo) shows a number. A SUM over no earlier lines gives null totals.
    public void updateToView() {
        if (totaldebe == null) {
            totaldebe = 0d;
        }
        if (totalhaber == null) {
            totalhaber = 0d;
        }
        if (debe == null) {
            debe = 0d;
        }
        if (haber == null) {
            haber = 0d;
        }
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (iddetallepk != null ? iddetallepk.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DetalleDespacho)) {
            return false;
        }
        DetalleDespacho other = (DetalleDespacho) object;
        if ((this.iddetallepk == null && other.iddetallepk != null) || (this.iddetallepk != null && !this.iddetallepk.equals(other.iddetallepk))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return (idproducto != null) ? idproducto.getDescripcion() : String.valueOf(iddetallepk);
    }
}
