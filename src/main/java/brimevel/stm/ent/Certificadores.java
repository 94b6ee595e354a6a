/*
 * Persists a certification provider row: its name, tax id, a certificate type code and a state
 * code. Each enum is kept as its integer value and rebuilt through the enum's getEnum on read. The
 * provider type has no separate column; it is derived from the primary key, so setTipo and
 * setIdcertificador write the same field. A non-persisted UrlsFEL can be attached for runtime use.
 * equals and hashCode depend only on the id.
 */
package brimevel.stm.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;

import brimevel.stm.enu.TipoCertificado;
import brimevel.stm.enu.TipoCertificador;
import brimevel.stm.fel.UrlsFEL;

@Entity
@Table(name = "certificadores")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Certificadores.findAll", query = "SELECT c FROM Certificadores c ORDER BY c.nombre")})
public class Certificadores implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "idcertificador", nullable = false)
    private Integer idcertificador;
    @Basic(optional = false)
    @Column(name = "nombre", nullable = false, length = 50)
    private String nombre;
    @Basic(optional = false)
    @Column(name = "nit", nullable = false, length = 15)
    private String nit;
    @Basic(optional = false)
    @Column(name = "tipocr", nullable = false)
    private Integer tipocr;
    @Basic(optional = false)
    @Column(name = "estado", nullable = false)
    private Integer estado;
    // Transient, so JPA neither stores nor loads it; it starts null in both constructors and
    // changes only through setUrlsFEL.
    @Transient
    private UrlsFEL urls;

    public Certificadores() {
        this.urls = null;
    }

    public Certificadores(Integer idcertificador) {
        this.idcertificador = idcertificador;
    }

    public Integer getIdcertificador() {
        return this.idcertificador;
    }

    public void setIdcertificador(Integer idcertificador) {
        this.idcertificador = idcertificador;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNit() {
        return nit;
    }

    public void setNit(String value) {
        this.nit = value;
    }

    // The id doubles as the provider type code; e.g. a row with idcertificador 2 yields
    // TipoCertificador.getEnum(2).
    public TipoCertificador getTipo() {
        if (idcertificador != null) {
            return TipoCertificador.getEnum(idcertificador);
        }
        return null;
    }

    // Overwrites the primary key with the enum's value, so changing the type of a persisted
    // instance also changes its identity.
    public void setTipo(TipoCertificador tipo) {
        this.idcertificador = tipo.getValue();
    }

    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // Takes a non-null enum; only its integer code is stored.
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    public TipoCertificado getCertificado() {
        if (tipocr != null) {
            return TipoCertificado.getEnum(tipocr);
        }
        return null;
    }

    public void setCertificado(TipoCertificado tipo) {
        this.tipocr = tipo.getValue();
    }

    public UrlsFEL getUrlsFEL() {
        return urls;
    }

    public void setUrlsFEL(UrlsFEL urls) {
        this.urls = urls;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (getIdcertificador() != null ? getIdcertificador().hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Certificadores)) {
            return false;
        }
        Certificadores other = (Certificadores) object;
        // Two instances whose ids are both null count as equal; otherwise the ids must match by
        // value.
        if ((this.getIdcertificador() == null && other.getIdcertificador() != null) || (this.getIdcertificador() != null && !idcertificador.equals(other.idcertificador))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Needs idcertificador to be set, since getTipo returns null when it is not.
        return getTipo().toString();
    }
}
