/*
 * Maps a row of asignacioncajas linking an Almacenes and a Cajas, both required, with an optional
 * Terminales and user name. The row id comes from the database's identity column, and equals and
 * hashCode compare that id alone, so unsaved assignments compare equal to each other. toString
 * joins the warehouse and caja descriptions, adding the terminal when one is set.
 */
package brimevel.alm.ent;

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

import nescer.table.ant.DisplayName;

import brimevel.stm.ent.Terminales;

/**
 * Assigns a caja of a warehouse to a terminal, optionally for one user only (usernm, the login
 * name). The sales and warehouse screens pick their caja and warehouse from these rows.
 */
@Entity
@Table(name = "asignacioncajas")
@XmlRootElement
public class AsignacionCajas implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idasignacion", nullable = false)
    private Integer idasignacion;

    @NotNull(message = "Debe especificar un Almacen")
    @DisplayName(displayName = "Almacen", edit = true)
    @JoinColumn(name = "idalmacen", referencedColumnName = "idalmacen", nullable = false)
    @ManyToOne(optional = false)
    private Almacenes idalmacen;

    /**
     * Required in the same way as the warehouse; the message is shown when it is missing.
     */
    @NotNull(message = "Debe especificar una Caja")
    @DisplayName(displayName = "Caja", edit = true)
    @JoinColumn(name = "idcaja", referencedColumnName = "idcaja", nullable = false)
    @ManyToOne(optional = false)
    private Cajas idcaja;

    /**
     * Optional; when null, toString leaves out the parenthesised terminal.
     */
    @DisplayName(displayName = "Terminal", edit = true)
    @JoinColumn(name = "idterminal", referencedColumnName = "idterminal", nullable = true)
    @ManyToOne
    private Terminales idterminal;

    /**
     * Login name limiting the assignment to one user, up to 25 characters; the column accepts
     * null.
     */
    @Basic(optional = false)
    @DisplayName(displayName = "Usuario", edit = true)
    @Column(name = "usernm", nullable = true, length = 25)
    private String usernm;

    public AsignacionCajas() {
    }

    public AsignacionCajas(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Integer getIdasignacion() {
        return idasignacion;
    }

    public void setIdasignacion(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Almacenes getAlmacen() {
        return idalmacen;
    }

    public void setAlmacen(Almacenes almacen) {
        this.idalmacen = almacen;
    }

    public Cajas getCaja() {
        return idcaja;
    }

    public void setCaja(Cajas caja) {
        this.idcaja = caja;
    }

    public Terminales getTerminal() {
        return idterminal;
    }

    public void setTerminal(Terminales terminal) {
        this.idterminal = terminal;
    }

    public String getUsernm() {
        return usernm;
    }

    public void setUsernm(String usernm) {
        this.usernm = usernm;
    }

    /**
     * Hash of the id only; 0 for every assignment not yet inserted.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idasignacion != null ? idasignacion.hashCode() : 0);
        return hash;
    }

    /**
     * Compares ids only, so two unsaved assignments with different warehouses or cajas are still
     * equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AsignacionCajas)) {
            return false;
        }
        AsignacionCajas other = (AsignacionCajas) object;
        if ((this.idasignacion == null && other.idasignacion != null) || (this.idasignacion != null && !this.idasignacion.equals(other.idasignacion))) {
            return false;
        }
        return true;
    }

    // For example "Central.Caja 1", or "Central.Caja 1 (Terminal 2)" when a terminal is set.
    @Override
    public String toString() {
        return idalmacen + "." + idcaja + ((idterminal != null) ? " (" + idterminal + ")" : "");
    }
}
