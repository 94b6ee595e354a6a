/*
 * Maps a purchase order row whose supplier, warehouse, document and number may all be left empty,
 * while the date is required. Identity, hashing and equality rest on idorden alone. An order
 * therefore needs its id before it goes into a hash set or map, because its hash changes when the
 * id is set.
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
import brimevel.stm.ent.Documentos;

/**
 * A purchase order to a supplier for a warehouse. It stands apart from OperacionesAlmacen; a
 * purchase may be loaded from it. The id is not generated: the program takes it from
 * DataBaseManager.getIdClass(OrdenesCompra.class).
 */
@Entity
@Table(name = "ordenescompra")
@XmlRootElement
public class OrdenesCompra implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "idorden", nullable = false)
    private Integer idorden;

    /**
     * Optional many-to-one link, and a null supplier is stored as a null idproveedor.
     */
    @JoinColumn(name = "idproveedor", referencedColumnName = "idproveedor", nullable = true)
    @ManyToOne
    private Proveedores idproveedor;

    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = true)
    @ManyToOne
    private Almacenes idalmacen;

    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = true)
    @ManyToOne
    private Documentos iddocumento;

    /**
     * The number is not validated here and may stay null, unlike fecha.
     */
    @Basic(optional = false)
    @Column(name = "numero", nullable = true)
    private Long numero;

    /**
     * Only the date is checked by validation. TemporalType.DATE stores the day without a time.
     */
    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    public OrdenesCompra() {
    }

    /**
     * Sets only the key, which is enough for equals and hashCode to match a loaded order with the
     * same id.
     */
    public OrdenesCompra(Integer idorden) {
        this.idorden = idorden;
    }

    public Integer getIdorden() {
        return idorden;
    }

    public void setIdorden(Integer idorden) {
        this.idorden = idorden;
    }

    public Proveedores getProveedor() {
        return idproveedor;
    }

    public void setProveedor(Proveedores proveedor) {
        this.idproveedor = proveedor;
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

    /**
     * The hash is the Integer value of idorden, so id 42 gives 42 and a null id gives 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idorden != null ? idorden.hashCode() : 0);
        return hash;
    }

    /**
     * Orders are equal when both ids are null or both ids are equal. Other fields are ignored, so
     * an edited copy still equals the stored order.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof OrdenesCompra)) {
            return false;
        }
        OrdenesCompra other = (OrdenesCompra) object;
        if ((this.idorden == null && other.idorden != null) || (this.idorden != null && !this.idorden.equals(other.idorden))) {
            return false;
        }
        return true;
    }

    // The document followed by the number, for example "Orden de Compra No. 4".
    @Override
    public String toString() {
        return iddocumento + " No. " + numero;
    }
}
