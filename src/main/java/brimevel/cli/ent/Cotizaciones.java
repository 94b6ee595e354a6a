/*
 * Maps a quotation row with its links to client, warehouse, document and seller, plus its dates,
 * amounts, notes and status. CotizacionesJPA.saveData sets id, number and fechacr, then persists
 * or merges the quotation; prePersist fills fechacr only for callers that skipped that step. The
 * status is kept as an Integer and exchanged as TipoEstadoOpe in its accessors. Equality and hash
 * read idcotizacion alone, and toString joins the document with the number.
 */
package brimevel.cli.ent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Vendedores;

/**
 * A quotation or order (pedido) of a client. JOINED inheritance root: OrdenesServicio keeps its
 * own columns in ordeneservicio, joined on idorden = idcotizacion, and the DTYPE column tells the
 * two apart. The id is not generated: the program takes it from
 * DataBaseManager.getIdClass(Cotizaciones.class).
 */
@Entity
@Table(name = "cotizaciones")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
public class Cotizaciones implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Protected rather than private, so subclasses such as OrdenesServicio read it directly;
     * saveData assigns it only when it is null.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "idcotizacion", nullable = false)
    protected Integer idcotizacion;

    // A quotation made from the warehouse screen has no client.
    @JoinColumn(name = "idcliente", referencedColumnName = "idcliente", nullable = true)
    @ManyToOne
    private Clientes idcliente;

    /**
     * Optional warehouse link, nullable like the client.
     */
    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = true)
    @ManyToOne
    private Almacenes idalmacen;

    /**
     * Required; its correlativo decides numbering in CotizacionesJPA: 0 means manual numbers that
     * must be free, and above 0 means an automatic counter that saveData advances.
     */
    @NotNull(message = "Debe asignar un documento")
    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = false)
    @ManyToOne(optional = false)
    private Documentos iddocumento;

    @JoinColumn(name = "idvendedor", referencedColumnName = "idvendedor", nullable = true)
    @ManyToOne
    private Vendedores idvendedor;

    /**
     * Nullable in the column, but validarDatos rejects 0, and saveData overwrites this value with
     * the number getNumeroDoc returns, so under automatic numbering a caller's value is only a
     * starting point.
     */
    @Basic(optional = false)
    @Column(name = "numero", nullable = true)
    private Long numero;

    /**
     * The DATE temporal type keeps only the day; the time of day is dropped when stored.
     */
    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    // Creation time. The column is NOT NULL, so prePersist fills it when the caller did not.
    @Basic(optional = false)
    @Column(name = "fechacr", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechacr;

    // Delivery date, used by OrdenesServicio.
    @Basic(optional = false)
    @Column(name = "fechaent", nullable = true)
    @Temporal(TemporalType.DATE)
    private Date fechaent;

    /**
     * Monto and descuento are nullable Doubles that this class only stores; nothing here derives
     * one from the other or from the lines.
     */
    @Basic(optional = false)
    @Column(name = "monto", nullable = true)
    private Double monto;

    @Basic(optional = false)
    @Column(name = "descuento", nullable = true)
    private Double descuento;

    /**
     * Free text up to 250 characters.
     */
    @Basic(optional = false)
    @Column(name = "observaciones", nullable = true, length = 250)
    private String observaciones;

    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    /**
     * No-argument constructor required by JPA.
     */
    public Cotizaciones() {
    }

    /**
     * Sets only the id; document, fecha and estado must still be set before validation passes.
     */
    public Cotizaciones(Integer idcotizacion) {
        this.idcotizacion = idcotizacion;
    }

    /**
     * JPA calls this before an insert; new Date() takes the JVM's current time, whereas saveData
     * takes fechacr from DataBaseManager.getFechaCr.
     */
    @PrePersist
    protected void prePersist() {
        if (fechacr == null) {
            fechacr = new Date();
        }
    }

    public Integer getIdcotizacion() {
        return idcotizacion;
    }

    public void setIdcotizacion(Integer idcotizacion) {
        this.idcotizacion = idcotizacion;
    }

    public Clientes getCliente() {
        return idcliente;
    }

    public void setCliente(Clientes cliente) {
        this.idcliente = cliente;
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

    public Vendedores getVendedor() {
        return idvendedor;
    }

    public void setVendedor(Vendedores vendedor) {
        this.idvendedor = vendedor;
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

    public Date getFechaCr() {
        return fechacr;
    }

    public void setFechaCr(Date fechacr) {
        this.fechacr = fechacr;
    }

    public Date getFechaEntrega() {
        return fechaent;
    }

    public void setFechaEntrega(Date fechaent) {
        this.fechaent = fechaent;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    public Double getDescuento() {
        return descuento;
    }

    public void setDescuento(Double descuento) {
        this.descuento = descuento;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    /**
     * Null stays null instead of being passed to TipoEstadoOpe.getEnum.
     */
    public TipoEstadoOpe getEstado() {
        if (estado != null) {
            return TipoEstadoOpe.getEnum(estado);
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException, so the status cannot be cleared here.
     */
    public void setEstado(TipoEstadoOpe estado) {
        this.estado = estado.getValue();
    }

    @Override
    public int hashCode() {
        // Uses the id alone: id 15 hashes to 15, and a quotation without an id hashes to 0.
        int hash = 0;
        hash += (idcotizacion != null ? idcotizacion.hashCode() : 0);
        return hash;
    }

    // Subclass instances (OrdenesServicio) compare by id with quotations as well.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Cotizaciones)) {
            return false;
        }
        Cotizaciones other = (Cotizaciones) object;
        // Two unsaved quotations, both with null ids, compare equal; a null argument fails the
        // instanceof test.
        if ((this.idcotizacion == null && other.idcotizacion != null) || (this.idcotizacion != null && !this.idcotizacion.equals(other.idcotizacion))) {
            return false;
        }
        return true;
    }

    // For example "Cotización No. 15", the document followed by the number.
    @Override
    public String toString() {
        // A quotation with no number yet renders ending in "No. null".
        return iddocumento + " No. " + numero;
    }
}
