/*
 * Maps one row of the clientes table to a JPA entity. Besides the JPA mapping, each field carries
 * a DisplayName with a label and an edit flag, and estado adds DisplayEnum naming TipoEstadoC. The
 * status is stored as an Integer and converted to and from TipoEstadoC in its accessors. Identity
 * rests on idcliente alone, which both equals and hashCode read, and toString returns just nombre.
 */
package brimevel.cli.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.cli.enu.TipoEstadoC;
import brimevel.stm.ent.TiposClientes;

/**
 * A client. The id is assigned by the program (DBM.getIdClass), not by the database.
 */
@Entity
@Table(name = "clientes")
@XmlRootElement
public class Clientes implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Marked edit = false, so it is shown but not editable; ClientesJpaController.create fills it
     * from its counter when it is still null.
     */
    @Id
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idcliente", nullable = false)
    private Integer idcliente;

    @Basic(optional = false)
    @DisplayName(displayName = "Código", edit = true)
    @Column(name = "codigo", nullable = true, length = 25)
    private String codigo;

    // "CF" stands for a client without NIT; DBM.updateDataBase makes the column NOT NULL.
    @NotNull(message = "Se debe especificar un NIT")
    @Basic(optional = false)
    @DisplayName(displayName = "NIT", edit = true)
    @Column(name = "nit", nullable = false, length = 15)
    private String nit;

    @NotNull(message = "Se debe especificar un nombre")
    @Basic(optional = false)
    @DisplayName(displayName = "Nombre", edit = true)
    @Column(name = "nombre", nullable = false, length = 100)
    private String nombre;

    /**
     * Empresa, direccion, telefono and email are optional free text, limited only by their column
     * lengths of 100, 200, 50 and 100.
     */
    @Basic(optional = false)
    @DisplayName(displayName = "Empresa", edit = true)
    @Column(name = "empresa", nullable = true, length = 100)
    private String empresa;

    @Basic(optional = false)
    @DisplayName(displayName = "Dirección", edit = true)
    @Column(name = "direccion", nullable = true, length = 200)
    private String direccion;

    @Basic(optional = false)
    @DisplayName(displayName = "Teléfono", edit = true)
    @Column(name = "telefono", nullable = true, length = 50)
    private String telefono;

    @Basic(optional = false)
    @DisplayName(displayName = "E-Mail", edit = true)
    @Column(name = "email", nullable = true, length = 100)
    private String email;

    /**
     * Optional join on idlocalidad; the field keeps the column's name but holds the Localidades
     * entity, reached through getLocalidad and setLocalidad.
     */
    @DisplayName(displayName = "Localidad", edit = true)
    @JoinColumn(name = "idlocalidad", referencedColumnName = "idlocalidad", nullable = true)
    @ManyToOne
    private Localidades idlocalidad;

    /**
     * Optional join to TiposClientes on idtipo, reached through getTipo and setTipo.
     */
    @DisplayName(displayName = "Tipo Cliente", edit = true)
    @JoinColumn(name = "idtipo", referencedColumnName = "idtipo", nullable = true)
    @ManyToOne
    private TiposClientes idtipo;

    // Null days with a limit set means the due date is asked on each credit sale.
    @Basic(optional = false)
    @DisplayName(displayName = "Días Crédito", edit = true)
    @Column(name = "diascredito", nullable = true)
    private Integer diascredito;

    /**
     * Nullable credit limit amount; nothing in this class checks it against sales.
     */
    @Basic(optional = false)
    @DisplayName(displayName = "Límite Crédito", edit = true)
    @Column(name = "limitec", nullable = true)
    private Double limitec;

    /**
     * Nullable maximum count of credit sales, which this class only stores.
     */
    @Basic(optional = false)
    @DisplayName(displayName = "Máx. Ventas Crédito", edit = true)
    @Column(name = "maxventasc", nullable = true)
    private Integer maxventasc;

    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstadoC.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    /**
     * No-argument constructor, which JPA needs to instantiate the entities it loads.
     */
    public Clientes() {
    }

    /**
     * Sets only the id; every other field stays null, so nombre, nit and estado must be set before
     * validation passes.
     */
    public Clientes(Integer idcliente) {
        this.idcliente = idcliente;
    }

    public Integer getIdcliente() {
        return idcliente;
    }

    public void setIdcliente(Integer idcliente) {
        this.idcliente = idcliente;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Localidades getLocalidad() {
        return idlocalidad;
    }

    public void setLocalidad(Localidades localidad) {
        this.idlocalidad = localidad;
    }

    public TiposClientes getTipo() {
        return idtipo;
    }

    public void setTipo(TiposClientes tipo) {
        this.idtipo = tipo;
    }

    public Integer getDiasCredito() {
        return diascredito;
    }

    public void setDiasCredito(Integer dias) {
        this.diascredito = dias;
    }

    public Double getLimiteCredito() {
        return limitec;
    }

    public void setLimiteCredito(Double limite) {
        this.limitec = limite;
    }

    public Integer getMaxVentasCredito() {
        return maxventasc;
    }

    public void setMaxVentasCredito(Integer maximo) {
        this.maxventasc = maximo;
    }

    /**
     * Null stays null instead of being passed to TipoEstadoC.getEnum.
     */
    public TipoEstadoC getEstado() {
        if (estado != null) {
            return TipoEstadoC.getEnum(estado);
        }
        return null;
    }

    /**
     * Stores the enum's integer value; a null argument throws NullPointerException, so this setter
     * cannot clear the status.
     */
    public void setEstado(TipoEstadoC estado) {
        this.estado = estado.getValue();
    }

    /**
     * Uses the id alone: id 7 hashes to 7, and a client without an id hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idcliente != null ? idcliente.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Clientes)) {
            return false;
        }
        Clientes other = (Clientes) object;
        // Two clients with null ids count as equal, so unsaved clients cannot be told apart in
        // sets; a null argument fails the instanceof test.
        if ((this.idcliente == null && other.idcliente != null) || (this.idcliente != null && !this.idcliente.equals(other.idcliente))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns nombre alone, which is null when no name was set.
        return nombre;
    }
}
