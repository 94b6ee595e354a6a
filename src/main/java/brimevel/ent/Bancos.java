/*
 * Maps a row of the bancos table to a bank account with a name, an account number and a state. The
 * account belongs to one Entidades bank through a required many-to-one link on identidad. The
 * state is kept as an integer and converted to and from TipoEstado in its accessors, so callers
 * only handle the enum. Identity and equality rest on idcuenta alone, which the database assigns
 * on insert.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

/**
 * A bank account of the company, held at one Entidades bank. Bank movements (MovBanco) point to
 * it through idcuenta.
 */
@Entity
@Table(name = "bancos")
@XmlRootElement
@NamedQueries({
    // Bancos.findAll returns every account sorted by account name, so lists built from it come out
    // in alphabetical order rather than in id order.
    @NamedQuery(name = "Bancos.findAll", query = "SELECT b FROM Bancos b ORDER BY b.nombrecuenta")})
public class Bancos implements Serializable {
    private static final long serialVersionUID = 1L;

    // IDENTITY means the database fills idcuenta on insert; until the account is persisted it
    // stays null unless it is set through the id constructor.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idcuenta", nullable = false)
    private Integer idcuenta;

    // Validation rejects an account without a bank, using this message, and the join column is
    // non-null as well.
    @NotNull(message = "Se debe especificar una entidad bancaria")
    @DisplayName(displayName = "Banco", edit = true)
    @JoinColumn(name = "identidad", referencedColumnName = "identidad", nullable = false)
    @ManyToOne(optional = false)
    private Entidades identidad;

    @NotNull(message = "Se debe especificar un nombre de cuenta")
    @Basic(optional = false)
    @DisplayName(displayName = "Nombre Cuenta", edit = true)
    @Column(name = "nombrecuenta", nullable = false, length = 75)
    private String nombrecuenta;

    // Account number; it also names the cheque printer setting ("ch" + numero).
    @NotNull(message = "Se debe especificar un número de cuenta")
    @Basic(optional = false)
    @DisplayName(displayName = "Número", edit = true)
    @Column(name = "numero", nullable = false, length = 30)
    private String numero;

    // Holds TipoEstado's integer value, not the enum, so the column stores numbers.
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Bancos() {
    }

    public Bancos(Integer idcuenta) {
        this.idcuenta = idcuenta;
    }

    public Integer getIdcuenta() {
        return idcuenta;
    }

    public void setIdcuenta(Integer idcuenta) {
        this.idcuenta = idcuenta;
    }

    public Entidades getEntidad() {
        return identidad;
    }

    public void setEntidad(Entidades entidad) {
        this.identidad = entidad;
    }

    public String getNombreCuenta() {
        return nombrecuenta;
    }

    public void setNombreCuenta(String nombrecuenta) {
        this.nombrecuenta = nombrecuenta;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    // Maps the stored integer back through TipoEstado.getEnum, and returns null while no state has
    // been set, as on a freshly built account.
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // The argument must not be null; only its integer value is stored.
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idcuenta != null ? idcuenta.hashCode() : 0);
        return hash;
    }

    // Two accounts are equal when their idcuenta values match. Two unsaved accounts whose ids are
    // both null also count as equal, because the check fails only when exactly one side is null or
    // the values differ.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Bancos)) {
            return false;
        }
        Bancos other = (Bancos) object;
        if ((this.idcuenta == null && other.idcuenta != null) || (this.idcuenta != null && !this.idcuenta.equals(other.idcuenta))) {
            return false;
        }
        return true;
    }

    // Shown in the account combo boxes and in MovBanco.toString.
    @Override
    public String toString() {
        return nombrecuenta;
    }
}
