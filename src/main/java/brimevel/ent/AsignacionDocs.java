/*
 * JPA entity that assigns a Documentos row to an optional cash register and an optional warehouse
 * in asignaciondocs, along with a preo flag. Identity for equals and hashCode is the generated
 * idasignacion alone, and the preo accessors keep the flag from ever becoming null.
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
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.stm.ent.Documentos;

/**
 * Assignment of a document to a cash register and, optionally, a warehouse. preo marks the
 * preferred document: the queries order by it descending, so it comes first.
 */
@Entity
@Table(name = "asignaciondocs")
@XmlRootElement
public class AsignacionDocs implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idasignacion", nullable = false)
    private Integer idasignacion;
    /**
     * The only required link; Bean Validation rejects a null document with the given message.
     */
    @NotNull(message = "Debe especificar un Documento")
    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = false)
    @ManyToOne(optional = false)
    private Documentos iddocumento;
    /**
     * Nullable join, so an assignment may exist without a cash register, and callers reading
     * getCaja must handle null.
     */
    @JoinColumn(name = "idcaja", referencedColumnName = "idcaja", nullable = true)
    @ManyToOne
    private Cajas idcaja;
    /**
     * Also nullable: an assignment without a warehouse has no idalmacen, and getAlmacen then
     * returns null.
     */
    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = true)
    @ManyToOne
    private Almacenes idalmacen;
    // TINYINT(1) NOT NULL DEFAULT '0' (see StarBusiness.updateAsignacionDocs); false until set.
    @Basic(optional = false)
    @Column(name = "preo", nullable = false)
    private Boolean preo = Boolean.FALSE;

    public AsignacionDocs() {
    }

    public AsignacionDocs(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Integer getIdasignacion() {
        return idasignacion;
    }

    public void setIdasignacion(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Documentos getDocumento() {
        return iddocumento;
    }

    public void setDocumento(Documentos documento) {
        this.iddocumento = documento;
    }

    public Cajas getCaja() {
        return idcaja;
    }

    public void setCaja(Cajas caja) {
        this.idcaja = caja;
    }

    public Almacenes getAlmacen() {
        return idalmacen;
    }

    public void setAlmacen(Almacenes almacen) {
        this.idalmacen = almacen;
    }

    /**
     * Treats a null preo as false instead of unboxing it, which would throw a
     * NullPointerException.
     */
    public boolean isPredeterminado() {
        return preo != null && preo;
    }

    // null is stored as false, since the column is NOT NULL.
    public void setPredeterminado(Boolean preo) {
        this.preo = (preo != null) ? preo : Boolean.FALSE;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Every unsaved assignment hashes to 0 until the database fills idasignacion.
        hash += (idasignacion != null ? idasignacion.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AsignacionDocs)) {
            return false;
        }
        AsignacionDocs other = (AsignacionDocs) object;
        // Two new assignments with null ids count as equal; once saved, only matching ids make
        // them equal, whatever document, cash register or warehouse they hold.
        if ((this.idasignacion == null && other.idasignacion != null) || (this.idasignacion != null && !this.idasignacion.equals(other.idasignacion))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Displays as the assigned document, or null when none is set.
        return (iddocumento != null) ? iddocumento.toString() : null;
    }
}
