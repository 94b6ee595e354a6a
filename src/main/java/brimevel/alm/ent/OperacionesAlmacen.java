package brimevel.alm.ent;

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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.stm.ent.Certificadores;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Monedas;
import brimevel.stm.ent.Usuarios;

/**
 * A warehouse operation (entry, exit or conciliation). Root of the JOINED hierarchy: Ventas,
 * Compras, Devoluciones, Traspasos and Produccion keep their own columns in a table joined on
 * idoperacion, and DTYPE holds the entity name. A plain OperacionesAlmacen is used for ordinary
 * entries and exits and for the reversals made by an annulment. The id comes from the program
 * (DBM getIdClass), so it must be set before persisting.
 */
@Entity
@Table(name = "operacionesalmacen")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
public class OperacionesAlmacen implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "idoperacion", nullable = false)
    protected Integer idoperacion;
    @NotNull(message = "Debe asignar un almacen")
    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = false)
    @ManyToOne(optional = false)
    private Almacenes idalmacen;
    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = true)
    @ManyToOne
    private Documentos iddocumento;
    @Basic(optional = false)
    @Column(name = "numero", nullable = true)
    private Long numero;
    // Null on the reversals of an annulment made without a date.
    @Basic(optional = false)
    @Column(name = "fecha", nullable = true)
    @Temporal(TemporalType.DATE)
    private Date fecha;
    // Creation time, from the database clock.
    @Basic(optional = false)
    @Column(name = "fechacr", nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechacr;
    @Basic(optional = false)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    private Integer estado;
    @Basic(optional = false)
    @Column(name = "observaciones", nullable = true, length = 250)
    private String observaciones;
    // Annulment reason, shown after the observaciones in the reports.
    @Basic(optional = false)
    @Column(name = "notasop", nullable = true, length = 250)
    private String notasop;
    @JoinColumn(name = "idusuario", referencedColumnName = "idusuario", nullable = true)
    @ManyToOne
    private Usuarios idusuario;
    @JoinColumn(name = "idmoneda", referencedColumnName = "idmoneda", nullable = true)
    @ManyToOne
    private Monedas idmoneda;
    // Electronic invoice (FEL) data: the document UUID sent to the certifier, the authorization
    // it returns, the certifier and the certification date.
    @Basic(optional = false)
    @Column(name = "uuid", nullable = true, length = 50)
    private String uuid;
    @Basic(optional = false)
    @Column(name = "autorizacion", nullable = true, length = 50)
    private String autorizacion;
    @JoinColumn(name = "idcertificador", referencedColumnName = "idcertificador", nullable = true)
    @ManyToOne
    private Certificadores idcertificador;
    @Basic(optional = false)
    @Column(name = "fechac", nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechac;
    @Basic(optional = false)
    @Column(name = "frases", nullable = true, length = 50)
    private String frases;

    // True between persisting a new operation and writing its lines.
    @Transient
    private boolean isnew;
    // Total computed by the operations report.
    @Transient
    private Double montocosto;
    // Data handed to the electronic invoice of the operation: payment or origin document date,
    // origin authorization and adjustment reason of a credit note.
    @Transient
    private Date fechatmp;
    @Transient
    private String autorizacionorigen;
    @Transient
    private String motivoajuste;

    public OperacionesAlmacen() {
    }

    public OperacionesAlmacen(Integer idoperacion) {
        this.idoperacion = idoperacion;
    }

    public Integer getIdoperacion() {
        return idoperacion;
    }

    public void setIdoperacion(Integer idoperacion) {
        this.idoperacion = idoperacion;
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

    public Date getFechaCr() {
        return fechacr;
    }

    public void setFechaCr(Date fechacr) {
        this.fechacr = fechacr;
    }

    public TipoOperacion getTipo() {
        if (tipo != null) {
            return TipoOperacion.getEnum(tipo);
        }
        return null;
    }

    public void setTipo(TipoOperacion tipo) {
        this.tipo = tipo != null ? tipo.getValue() : null;
    }

    public TipoEstadoOpe getEstado() {
        if (estado != null) {
            return TipoEstadoOpe.getEnum(estado);
        }
        return null;
    }

    public void setEstado(TipoEstadoOpe estado) {
        this.estado = estado != null ? estado.getValue() : null;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getNotasOp() {
        return notasop;
    }

    public void setNotasOp(String notasop) {
        this.notasop = notasop;
    }

    public Usuarios getUsuario() {
        return idusuario;
    }

    public void setUsuario(Usuarios usuario) {
        this.idusuario = usuario;
    }

    public Monedas getMoneda() {
        return idmoneda;
    }

    public void setMoneda(Monedas moneda) {
        this.idmoneda = moneda;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getAutorizacion() {
        return autorizacion;
    }

    public void setAutorizacion(String autorizacion) {
        this.autorizacion = autorizacion;
    }

    public Certificadores getCertificador() {
        return idcertificador;
    }

    public void setCertificador(Certificadores certificador) {
        this.idcertificador = certificador;
    }

    public Date getFechaFEL() {
        return fechac;
    }

    public void setFechaFEL(Date fechac) {
        this.fechac = fechac;
    }

    public String getFrases() {
        return frases;
    }

    public void setFrases(String frases) {
        this.frases = frases;
    }

    // The FEL serie is the first 8 characters of the authorization in upper case, and the FEL
    // number the next 8 hex digits once the dashes are removed: "1a2b3c4d-5e6f-7081-..." gives
    // serie "1A2B3C4D" and number 0x5E6F7081 = 1584361601. Both are null without an
    // authorization or when it is too short.
    public String getSerieFEL() {
        if (autorizacion == null || autorizacion.length() < 8) {
            return null;
        }
        return autorizacion.substring(0, 8).toUpperCase();
    }

    public Long getNumeroFEL() {
        if (autorizacion == null) {
            return null;
        }
        String hex = autorizacion.replace("-", "");
        if (hex.length() < 16) {
            return null;
        }
        try {
            return Long.parseLong(hex.substring(8, 16), 16);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public boolean isNew() {
        return isnew;
    }

    public void setNew(boolean value) {
        this.isnew = value;
    }

    // Never null: an operation whose total was not computed reports 0.
    public Double getMontoCosto() {
        if (montocosto == null) {
            return 0d;
        }
        return montocosto;
    }

    public void setMontoCosto(Double monto) {
        this.montocosto = monto;
    }

    public Date getFechaTmp() {
        return fechatmp;
    }

    public void setFechaTmp(Date fecha) {
        this.fechatmp = fecha;
    }

    public String getAutorizacionOrigen() {
        return autorizacionorigen;
    }

    public void setAutorizacionOrigen(String autorizacion) {
        this.autorizacionorigen = autorizacion;
    }

    public String getMotivoAjuste() {
        return motivoajuste;
    }

    public void setMotivoAjuste(String motivo) {
        this.motivoajuste = motivo;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idoperacion != null ? idoperacion.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof OperacionesAlmacen)) {
            return false;
        }
        OperacionesAlmacen other = (OperacionesAlmacen) object;
        if ((this.idoperacion == null && other.idoperacion != null) || (this.idoperacion != null && !this.idoperacion.equals(other.idoperacion))) {
            return false;
        }
        return true;
    }

    public String getDocumentoDescrip() {
        return getDocumentoDescrip(false);
    }

    // Document and number, e.g. "Factura No. 15" ("No. 15" without a document). With isfel and an
    // authorization, the FEL serie and number are given instead: "Factura Serie 1A2B3C4D No.
    // 1584361601".
    public String getDocumentoDescrip(boolean isfel) {
        String documento = iddocumento != null ? iddocumento + " " : "";
        if (isfel && autorizacion != null) {
            return documento + "Serie " + getSerieFEL() + " No. " + getNumeroFEL();
        }
        return documento + "No. " + numero;
    }

    @Override
    public String toString() {
        return getDocumentoDescrip(false);
    }

}
