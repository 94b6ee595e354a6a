/*
 * Maps one extra value of a client to the datosclientes table, linking a Clientes row and a
 * DatosVarios entry with free text of up to 200 characters. The id comes from a database identity
 * column, so it stays null until the row is inserted, and equals and hashCode use only that id.
 * toString joins the DatosVarios entry's string form and the value for display.
 */
package brimevel.cli.ent;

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

import brimevel.stm.ent.DatosVarios;

/**
 * An extra value of a client, such as a route or a contact, named by a DatosVarios entry. Printed
 * documents receive it as a parameter keyed by dato.getKey().
 */
@Entity
@Table(name = "datosclientes")
@XmlRootElement
public class DatosClientes implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Filled by the database on insert (IDENTITY); until then every new instance has a null id,
     * and equals treats all such instances as equal.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "iddatocliente", nullable = false)
    private Integer iddatocliente;

    @NotNull(message = "Debe especificar un cliente")
    @JoinColumn(name = "idcliente", referencedColumnName = "idcliente", nullable = false)
    @ManyToOne(optional = false)
    private Clientes idcliente;

    @NotNull(message = "Debe especificar un dato")
    @JoinColumn(name = "iddato", referencedColumnName = "iddato", nullable = false)
    @ManyToOne(optional = false)
    private DatosVarios iddato;

    /**
     * The column allows null and caps the text at 200 characters.
     */
    @Basic(optional = false)
    @Column(name = "valor", nullable = true, length = 200)
    private String valor;

    public DatosClientes() {
    }

    public DatosClientes(Integer iddatocliente) {
        this.iddatocliente = iddatocliente;
    }

    public Integer getIddatocliente() {
        return iddatocliente;
    }

    public void setIddatocliente(Integer iddatocliente) {
        this.iddatocliente = iddatocliente;
    }

    public Clientes getCliente() {
        return idcliente;
    }

    public void setCliente(Clientes cliente) {
        this.idcliente = cliente;
    }

    public DatosVarios getDato() {
        return iddato;
    }

    public void setDato(DatosVarios dato) {
        this.iddato = dato;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0, so all unsaved rows share one hash value.
        hash += (iddatocliente != null ? iddatocliente.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DatosClientes)) {
            return false;
        }
        DatosClientes other = (DatosClientes) object;
        // Passes only when both ids are null or both are equal non-null values.
        if ((this.iddatocliente == null && other.iddatocliente != null) || (this.iddatocliente != null && !this.iddatocliente.equals(other.iddatocliente))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Uses the DatosVarios object's own toString before the value, so a dato printing as Ruta
        // with value Norte gives "Ruta: Norte"; a null value prints as "null".
        return iddato + ": " + valor;
    }
}
