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

import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.cli.ent.Clientes;
import brimevel.stm.ent.Documentos;

/**
 * A dispatch of goods to a client. Saving a sale (or a return) creates one that points to that
 * operation, with a debe line per product; later dispatches of the client add haber lines. It is
 * not an OperacionesAlmacen, only linked to one through idoperacion. The id is not generated: the
 * program takes it from DataBaseManager.getIdClass(Despachos.class).
 */
@Entity
@Table(name = "despachos")
@XmlRootElement
public class Despachos implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "iddespacho", nullable = false)
    private Integer iddespacho;

    @JoinColumn(name = "idcliente", referencedColumnName = "idcliente", nullable = true)
    @ManyToOne
    private Clientes idcliente;

    // The sale or return that produced this dispatch, if any.
    @JoinColumn(name = "idoperacion", referencedColumnName = "idoperacion", nullable = true)
    @ManyToOne
    private OperacionesAlmacen idoperacion;

    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = true)
    @ManyToOne
    private Documentos iddocumento;

    @Basic(optional = false)
    @Column(name = "numero", nullable = true)
    private Long numero;

    @NotNull(message = "Se debe especificar una fecha")
    @Basic(optional = false)
    @Column(name = "fecha", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date fecha;

    // Creation time; balances only count the lines of dispatches created earlier.
    @Basic(optional = false)
    @Column(name = "fechacr", nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechacr;

    @Basic(optional = false)
    @Column(name = "observaciones", nullable = true, length = 250)
    private String observaciones;

    public Despachos() {
    }

    public Despachos(Integer iddespacho) {
        this.iddespacho = iddespacho;
    }

    public Integer getIddespacho() {
        return iddespacho;
    }

    public void setIddespacho(Integer iddespacho) {
        this.iddespacho = iddespacho;
    }

    public Clientes getCliente() {
        return idcliente;
    }

    public void setCliente(Clientes cliente) {
        this.idcliente = cliente;
    }

    public OperacionesAlmacen getOperacion() {
        return idoperacion;
    }

    public void setOperacion(OperacionesAlmacen operacion) {
        this.idoperacion = operacion;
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

    public Date getFechaCr() {
        return fechacr;
    }

    public void setFechaCr(Date fechacr) {
        this.fechacr = fechacr;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (iddespacho != null ? iddespacho.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Despachos)) {
            return false;
        }
        Despachos other = (Despachos) object;
        if ((this.iddespacho == null && other.iddespacho != null) || (this.iddespacho != null && !this.iddespacho.equals(other.iddespacho))) {
            return false;
        }
        return true;
    }

    // The document followed by the number, for example "Despacho No. 31".
    @Override
    public String toString() {
        return iddocumento + " No. " + numero;
    }
}
