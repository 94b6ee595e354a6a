package brimevel.ent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.cli.ent.Ventas;
import brimevel.stm.ent.Certificadores;
import brimevel.stm.ent.Documentos;

/**
 * A client credit note. Its notascreditoc row shares the payment document key, joined as idnota =
 * iddocpago. A note tied to a sale (idventa) comes from a return; one without a sale is an internal
 * note. autorizacion, uuid, fechac and idcertificador hold the electronic certification data.
 */
@Entity
@Table(name = "notascreditoc")
@PrimaryKeyJoinColumn(name = "idnota", referencedColumnName = "iddocpago")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "NotasCreditoC.findAll", query = "SELECT n FROM NotasCreditoC n")})
public class NotasCreditoC extends DocumentosPago implements Serializable {
    private static final long serialVersionUID = 1L;

    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = true)
    @ManyToOne(optional = true)
    private Documentos iddocumento;

    // The foreign key points to operacionesalmacen.idoperacion (see DBM), the key Ventas shares.
    @JoinColumn(name = "idventa", nullable = true)
    @ManyToOne(optional = true)
    private Ventas idventa;

    @Basic(optional = true)
    @Column(name = "autorizacion", nullable = true, length = 50)
    private String autorizacion;

    @Basic(optional = true)
    @Column(name = "uuid", nullable = true, length = 50)
    private String uuid;

    // Certification date and time.
    @Basic(optional = true)
    @Column(name = "fechac", nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechac;

    @JoinColumn(name = "idcertificador", referencedColumnName = "idcertificador", nullable = true)
    @ManyToOne(optional = true)
    private Certificadores idcertificador;

    // Part of the saldo applied in the payment being entered; not stored.
    @Transient
    private Double montodebitar;

    public NotasCreditoC() {
    }

    public NotasCreditoC(Integer iddocpago) {
        super(iddocpago);
    }

    public Documentos getDocumento() {
        return iddocumento;
    }

    public void setDocumento(Documentos documento) {
        this.iddocumento = documento;
    }

    public Ventas getVenta() {
        return idventa;
    }

    public void setVenta(Ventas venta) {
        this.idventa = venta;
    }

    public String getAutorizacion() {
        return autorizacion;
    }

    public void setAutorizacion(String autorizacion) {
        this.autorizacion = autorizacion;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getFechaFEL() {
        return fechac;
    }

    public void setFechaFEL(Date fecha) {
        this.fechac = fecha;
    }

    public Certificadores getCertificador() {
        return idcertificador;
    }

    public void setCertificador(Certificadores certificador) {
        this.idcertificador = certificador;
    }

    // The series is the first 8 characters of the authorization in upper case, for example
    // "1A2B3C4D" from "1a2b3c4d-5e6f-7081-...". Null without an authorization.
    public String getSerieFEL() {
        if (autorizacion == null || autorizacion.length() < 8) {
            return null;
        }
        return autorizacion.substring(0, 8).toUpperCase();
    }

    // The number is the next 8 hex digits once the dashes are removed, read as a decimal: "5e6f7081"
    // gives 1584361601. Null without a valid authorization.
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

    // Falls back to the whole saldo while no amount has been set.
    public Double getMontoDebitar() {
        if (montodebitar == null) {
            return saldo;
        }
        return montodebitar;
    }

    public void setMontoDebitar(Double monto) {
        this.montodebitar = monto;
    }

    // "<documento> No. <numero>", for example "Nota de Crédito No. 12".
    @Override
    public String toString() {
        if (iddocumento != null) {
            return iddocumento.toString() + " No. " + numero;
        }
        return "NOTA DE CREDITO No. " + numero;
    }
}
