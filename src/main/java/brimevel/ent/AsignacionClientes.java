/*
 * JPA entity that links one seller to one client in table asignacionclientes, and both references
 * are required. Identity rests only on the generated idasignacion, so equals and hashCode treat a
 * new instance differently from the same row once it is persisted and its id is filled in.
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

import brimevel.cli.ent.Clientes;
import brimevel.stm.ent.Vendedores;

/**
 * Assigns a client to a seller. Once any row exists, sales offer each seller only the clients
 * assigned to him.
 */
@Entity
@Table(name = "asignacionclientes")
@XmlRootElement
public class AsignacionClientes implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation lets the database assign the key on insert, so the key stays null on a
     * new instance until it is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idasignacion", nullable = false)
    private Integer idasignacion;

    @NotNull(message = "Debe especificar un vendedor")
    @JoinColumn(name = "idvendedor", referencedColumnName = "idvendedor", nullable = false)
    @ManyToOne(optional = false)
    private Vendedores idvendedor;

    /**
     * Required client; Bean Validation reports the given message when it is null, and the join
     * column is NOT NULL.
     */
    @NotNull(message = "Debe especificar un cliente")
    @JoinColumn(name = "idcliente", referencedColumnName = "idcliente", nullable = false)
    @ManyToOne(optional = false)
    private Clientes idcliente;

    public AsignacionClientes() {
    }

    public AsignacionClientes(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Integer getIdasignacion() {
        return idasignacion;
    }

    public void setIdasignacion(Integer idasignacion) {
        this.idasignacion = idasignacion;
    }

    public Vendedores getVendedor() {
        return idvendedor;
    }

    public void setVendedor(Vendedores vendedor) {
        this.idvendedor = vendedor;
    }

    public Clientes getCliente() {
        return idcliente;
    }

    public void setCliente(Clientes cliente) {
        this.idcliente = cliente;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, so every unsaved instance hashes to 0.
        int hash = 0;
        hash += (idasignacion != null ? idasignacion.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AsignacionClientes)) {
            return false;
        }
        AsignacionClientes other = (AsignacionClientes) object;
        // Two unsaved instances with null ids compare equal, so a HashSet given two new
        // assignments keeps only one of them.
        if ((this.idasignacion == null && other.idasignacion != null) || (this.idasignacion != null && !this.idasignacion.equals(other.idasignacion))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Relies on the referenced entities' toString; if either is unset that side prints as
        // null, for example "null - null".
        return idvendedor + " - " + idcliente;
    }
}
