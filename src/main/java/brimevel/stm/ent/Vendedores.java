/*
 * Maps one row of the vendedores table to a JPA entity. The two option columns are stored as
 * integers and exposed as enums, and the user and commission links are optional many-to-one
 * references. The DisplayName and DisplayEnum annotations give each field a caption and an edit
 * flag, and give each integer option the enum used to show it. Identity rests only on the
 * generated key, so equality and hashing change once a new seller is persisted and receives its
 * key.
 */
package brimevel.stm.ent;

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

import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

/**
 * Seller. A seller may be linked to a login user (idusuario), who then gets it as the default
 * seller of a sale, and to a commission scheme. endetalle lets the seller be chosen per detail
 * line. Sellers with codigo 0 make the seller column visible on sales.
 */
@Entity
@Table(name = "vendedores")
@XmlRootElement
public class Vendedores implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The database assigns the key on insert (IDENTITY), so it is null on a new seller until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idvendedor", nullable = false)
    private Integer idvendedor;
    /**
     * Bean validation rejects a null code with the given message; this code is a separate integer
     * from the generated key.
     */
    @NotNull(message = "Se debe especificar un código")
    @Basic(optional = false)
    @DisplayName(displayName = "Código", edit = true)
    @Column(name = "codigo", nullable = false)
    private Integer codigo;
    @NotNull(message = "Se debe especificar un nombre")
    @Basic(optional = false)
    @DisplayName(displayName = "Nombre", edit = true)
    @Column(name = "nombre", nullable = false, length = 100)
    private String nombre;
    @DisplayName(displayName = "Usuario", edit = true)
    @JoinColumn(name = "idusuario", referencedColumnName = "idusuario", nullable = true)
    @ManyToOne
    private Usuarios idusuario;
    @DisplayName(displayName = "Comisión", edit = true)
    @JoinColumn(name = "idcomision", referencedColumnName = "idcomision", nullable = true)
    @ManyToOne
    private Comisiones idcomision;
    /**
     * Holds the integer value of a TipoOpcion, not the enum itself; getEnDetalle and setEnDetalle
     * convert in both directions.
     */
    @NotNull(message = "Se debe especificar si opera en detalle")
    @Basic(optional = false)
    @DisplayName(displayName = "En Detalle", edit = true)
    @DisplayEnum(enumClass = TipoOpcion.class)
    @Column(name = "endetalle", nullable = false)
    private Integer endetalle;
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    public Vendedores() {
    }

    /**
     * Builds a seller with only the key set, which is enough for equals and hashCode to match the
     * persisted row of that key.
     */
    public Vendedores(Integer idvendedor) {
        this.idvendedor = idvendedor;
    }

    public Integer getIdvendedor() {
        return idvendedor;
    }

    public void setIdvendedor(Integer idvendedor) {
        this.idvendedor = idvendedor;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public void setCodigo(Integer codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Usuarios getUsuario() {
        return idusuario;
    }

    public void setUsuario(Usuarios usuario) {
        this.idusuario = usuario;
    }

    public Comisiones getComision() {
        return idcomision;
    }

    public void setComision(Comisiones comision) {
        this.idcomision = comision;
    }

    /**
     * Returns null while the column is unset, as on a new seller; otherwise the stored integer
     * goes through TipoOpcion.getEnum.
     */
    public TipoOpcion getEnDetalle() {
        if (endetalle != null) {
            return TipoOpcion.getEnum(endetalle);
        }
        return null;
    }

    // A null argument throws NullPointerException, as does setEstado.
    public void setEnDetalle(TipoOpcion opcion) {
        this.endetalle = opcion.getValue();
    }

    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    /**
     * Hashes only the key: every unsaved seller (null key) hashes to 0, and one with key 7 hashes
     * to 7, since Integer.hashCode is the value itself.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idvendedor != null ? idvendedor.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Vendedores)) {
            return false;
        }
        Vendedores other = (Vendedores) object;
        // Two sellers whose keys are both null pass both tests and compare equal; a null key
        // against a set one is unequal.
        if ((this.idvendedor == null && other.idvendedor != null) || (this.idvendedor != null && !this.idvendedor.equals(other.idvendedor))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Gives only the name, which is null until setNombre is called.
        return nombre;
    }
}
