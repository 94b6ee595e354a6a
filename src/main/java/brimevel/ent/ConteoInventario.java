/*
 * Maps an inventory count row: the warehouse counted, the document and its number, the count date,
 * notes, the user who counted and a state. The state is an integer column that is read and written
 * as TipoEstadoOpe. Identity and equality rest on idconteo, and the caller must set it before
 * persisting because nothing generates it. toString joins the document's own text and the number.
 */
package brimevel.ent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Usuarios;

/**
 * A physical inventory count of a warehouse, saved EN_SOLICITUD and later loaded into a
 * reconciliation (conciliación). It stands apart from OperacionesAlmacen. The id is not
 * generated: the program takes it from DataBaseManager.getIdClass(ConteoInventario.class).
 */
@Entity
@Table(name = "conteoinventario")
@XmlRootElement
public class ConteoInventario implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "idconteo", nullable = false)
    private Integer idconteo;

    /**
     * Required both by validation and by the join column, so each count belongs to exactly one
     * warehouse.
     */
    @NotNull(message = "Debe asignar un Almacen")
    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = false)
    @ManyToOne(optional = false)
    private Almacenes idalmacen;

    @NotNull(message = "Debe asignar un documento")
    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = false)
    @ManyToOne(optional = false)
    private Documentos iddocumento;

    /**
     * The count's number; it may be null, and toString prints it after "No.".
     */
    @Basic(optional = false)
    @Column(name = "numero", nullable = true)
    private Long numero;

    /**
     * TemporalType.DATE keeps only the day, so any time part of the Date is dropped when the row
     * is stored.
     */
    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    @Basic(optional = false)
    @Column(name = "observaciones", nullable = true, length = 250)
    private String observaciones;

    // The user who made the count.
    @JoinColumn(name = "idusuario", referencedColumnName = "idusuario", nullable = true)
    @ManyToOne
    private Usuarios idusuario;

    /**
     * Holds the integer of TipoEstadoOpe; the accessors below convert between the integer and the
     * enum.
     */
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public ConteoInventario() {
    }

    public ConteoInventario(Integer idconteo) {
        this.idconteo = idconteo;
    }

    public Integer getIdconteo() {
        return idconteo;
    }

    public void setIdconteo(Integer idconteo) {
        this.idconteo = idconteo;
    }

    public Almacenes getAlmacen() {
        return idalmacen;
    }

    public void setAlmacen(Almacenes almacen) {
        this.idalmacen = almacen;
    }

    public Documentos getDocumento() {
        return iddocumento;
    }

    public void setDocumento(Documentos documento) {
        this.iddocumento = documento;
    }

    public Long getNumero() {
        return numero;
    }

    public void setNumero(Long numero) {
        this.numero = numero;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public Usuarios getUsuario() {
        return idusuario;
    }

    public void setUsuario(Usuarios usuario) {
        this.idusuario = usuario;
    }

    /**
     * Returns null when estado was never set; otherwise TipoEstadoOpe.getEnum maps the stored
     * integer.
     */
    public TipoEstadoOpe getEstado() {
        if (estado != null) {
            return TipoEstadoOpe.getEnum(estado);
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException, since only estado.getValue() is stored.
     */
    public void setEstado(TipoEstadoOpe estado) {
        this.estado = estado.getValue();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idconteo != null ? idconteo.hashCode() : 0);
        return hash;
    }

    /**
     * Equality compares idconteo only, so two counts with the same id match whatever their other
     * fields hold, and two counts that both have a null id also match.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ConteoInventario)) {
            return false;
        }
        ConteoInventario other = (ConteoInventario) object;
        if ((this.idconteo == null && other.idconteo != null) || (this.idconteo != null && !this.idconteo.equals(other.idconteo))) {
            return false;
        }
        return true;
    }

    // The document followed by the number, for example "Conteo No. 8".
    @Override
    public String toString() {
        return iddocumento + " No. " + numero;
    }
}
