/*
 * Maps a supplier row with a generated key, a required name and state, and an optional code, NIT,
 * address, phone and contact. The state is stored as an integer, and its getter and setter convert
 * it to and from TipoEstado. DisplayName and DisplayEnum tell a table editor how to label and edit
 * each field. toString returns the name, so lists show suppliers by name.
 */
package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

/**
 * A supplier. Unlike a client, its NIT may be empty.
 */
@Entity
@Table(name = "proveedores")
@XmlRootElement
public class Proveedores implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY keeps the key null until the insert assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idproveedor", nullable = false)
    private Integer idproveedor;

    /**
     * Column lengths bound the text the database accepts, so a code longer than 25 characters does
     * not fit.
     */
    @Basic(optional = false)
    @DisplayName(displayName = "Código", edit = true)
    @Column(name = "codigo", nullable = true, length = 25)
    private String codigo;

    @Basic(optional = false)
    @DisplayName(displayName = "NIT", edit = true)
    @Column(name = "nit", nullable = true, length = 15)
    private String nit;

    /**
     * The name is the only required text, and validation refuses null before persist.
     */
    @NotNull(message = "Se debe especificar un nombre")
    @Basic(optional = false)
    @DisplayName(displayName = "Nombre", edit = true)
    @Column(name = "nombre", nullable = false, length = 100)
    private String nombre;

    @Basic(optional = false)
    @DisplayName(displayName = "Dirección", edit = true)
    @Column(name = "direccion", nullable = true, length = 200)
    private String direccion;

    @Basic(optional = false)
    @DisplayName(displayName = "Teléfono", edit = true)
    @Column(name = "telefono", nullable = true, length = 50)
    private String telefono;

    @Basic(optional = false)
    @DisplayName(displayName = "Contacto", edit = true)
    @Column(name = "contacto", nullable = true, length = 100)
    private String contacto;

    /**
     * Holds the integer value of a TipoEstado, and DisplayEnum lets the editor show it as that
     * enum.
     */
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Proveedores() {
    }

    public Proveedores(Integer idproveedor) {
        this.idproveedor = idproveedor;
    }

    public Integer getIdproveedor() {
        return idproveedor;
    }

    public void setIdproveedor(Integer idproveedor) {
        this.idproveedor = idproveedor;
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

    public String getContacto() {
        return contacto;
    }

    public void setContacto(String contacto) {
        this.contacto = contacto;
    }

    /**
     * Maps the stored integer back through TipoEstado.getEnum. A null column returns null without
     * calling it.
     */
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    /**
     * The argument must not be null, since getValue is called on it.
     */
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    /**
     * The hash is the key's Integer value, so id 15 gives 15, and it is 0 before the key is
     * assigned.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idproveedor != null ? idproveedor.hashCode() : 0);
        return hash;
    }

    /**
     * Compares keys only, so suppliers with the same id are equal even when their names differ.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Proveedores)) {
            return false;
        }
        Proveedores other = (Proveedores) object;
        if ((this.idproveedor == null && other.idproveedor != null) || (this.idproveedor != null && !this.idproveedor.equals(other.idproveedor))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns the name, which may be null on a new supplier not yet filled in.
        return nombre;
    }
}
