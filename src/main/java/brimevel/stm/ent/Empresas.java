/*
 * Persists one row of table empresas and exposes it as a bean. Each row holds a company's
 * identity, tax and address data, an optional link to a Certificadores row, and user, key, token
 * and expiry columns. The estado column keeps an integer code, and only the accessors convert it
 * to and from TipoEstado. DisplayName and DisplayEnum annotations attach a label, an edit flag
 * and, for estado, the enum used to show the code. Equality and hashing rest only on the generated
 * id.
 */
package brimevel.stm.ent;

import java.io.Serializable;
import java.util.Date;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

@Entity
@Table(name = "empresas")
@XmlRootElement
@NamedQueries({
        // Empresas.findAll returns every row sorted alphabetically by nombre. It applies no filter
        // on estado, so rows of any status are included.
        @NamedQuery(name = "Empresas.findAll", query = "SELECT e FROM Empresas e ORDER BY e.nombre") })
public class Empresas implements Serializable {
    private static final long serialVersionUID = 1L;

    // With IDENTITY generation the database assigns the key on insert, so a new instance keeps a
    // null id until it is persisted and flushed. edit=false marks it as not editable in display.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idempresa", nullable = false)
    private Integer idempresa;

    @Basic(optional = false)
    @DisplayName(displayName = "No.Establecimiento", edit = true)
    @Column(name = "codigo", nullable = true)
    private Integer codigo;

    // Only nombre carries a Bean Validation @NotNull with a message. direccion and estado are
    // declared nullable=false for the schema but have no validation message of their own.
    @NotNull(message = "Se debe especificar un nombre")
    @Basic(optional = false)
    @DisplayName(displayName = "Nombre", edit = true)
    @Column(name = "nombre", nullable = false, length = 100)
    private String nombre;

    @Basic(optional = false)
    @DisplayName(displayName = "Nombre Comercial", edit = true)
    @Column(name = "nombrecom", nullable = true, length = 50)
    private String nombrecom;

    @Basic(optional = false)
    @DisplayName(displayName = "NIT", edit = true)
    @Column(name = "nit", nullable = true, length = 15)
    private String nit;

    @Basic(optional = false)
    @DisplayName(displayName = "Afiliación IVA", edit = true)
    @Column(name = "afiliacioniva", nullable = true, length = 10)
    private String afiliacioniva;

    @Basic(optional = false)
    @DisplayName(displayName = "Dirección", edit = true)
    @Column(name = "direccion", nullable = false, length = 100)
    private String direccion;

    @Basic(optional = false)
    @DisplayName(displayName = "Municipio", edit = true)
    @Column(name = "municipio", nullable = true, length = 30)
    private String municipio;

    @Basic(optional = false)
    @DisplayName(displayName = "Departamento", edit = true)
    @Column(name = "departamento", nullable = true, length = 30)
    private String departamento;

    @Basic(optional = false)
    @DisplayName(displayName = "País", edit = true)
    @Column(name = "pais", nullable = true, length = 10)
    private String pais;

    @Basic(optional = false)
    @DisplayName(displayName = "E-Mail", edit = true)
    @Column(name = "email", nullable = true, length = 50)
    private String email;

    @Basic(optional = false)
    @DisplayName(displayName = "Código Postal", edit = true)
    @Column(name = "codigopos", nullable = true, length = 10)
    private String codigopos;

    // Optional many-to-one join through idcertificador to the Certificadores key of the same name.
    // A null value means no certifier is linked, and toString then leaves off the type suffix.
    @DisplayName(displayName = "Certificador", edit = true)
    @JoinColumn(name = "idcertificador", referencedColumnName = "idcertificador", nullable = true)
    @ManyToOne(optional = true)
    private Certificadores idcertificador;

    @Basic(optional = false)
    @DisplayName(displayName = "Usuario", edit = true)
    @Column(name = "usuario", nullable = true, length = 25)
    private String usuario;

    // apikey, token and fechaven have no DisplayName, so they carry no display label. token allows
    // up to 800 characters, and fechaven keeps both date and time through TemporalType.TIMESTAMP.
    @Basic(optional = false)
    @Column(name = "apikey", nullable = true, length = 50)
    private String apikey;

    @Basic(optional = false)
    @Column(name = "token", nullable = true, length = 800)
    private String token;

    @Basic(optional = false)
    @Column(name = "fechaven", nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date fechaven;

    // Text of at most 15 characters. Its label shows TF-CE pairs separated by commas, which is the
    // same dash-joined form Frases.toString produces for a single phrase.
    @Basic(optional = false)
    @DisplayName(displayName = "Frases(TF-CE,)", edit = true)
    @Column(name = "frases", nullable = true, length = 15)
    private String frases;

    // Holds the integer code of a TipoEstado. DisplayEnum names the enum so the code can be shown
    // as its constant instead of a bare number.
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;

    // Transient fields are not mapped to columns, so fel and isselect start empty on every
    // instance loaded from the database. isselect is a per-instance selection flag exposed through
    // isSelect and setSelect.
    @Transient
    @DisplayName(displayName = "FEL", edit = false)
    private String fel;

    @Transient
    private boolean isselect;

    public Empresas() {
    }

    public Empresas(Integer idempresa) {
        this.idempresa = idempresa;
    }

    public Empresas(Integer idempresa, String nombre) {
        this.idempresa = idempresa;
        this.nombre = nombre;
    }

    public Integer getIdempresa() {
        return idempresa;
    }

    public void setIdempresa(Integer idempresa) {
        this.idempresa = idempresa;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNombreComercial() {
        return nombrecom;
    }

    public void setNombreComercial(String nombre) {
        this.nombrecom = nombre;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public void setCodigo(Integer codigo) {
        this.codigo = codigo;
    }

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public String getAfiliacionIVA() {
        return afiliacioniva;
    }

    public void setAfiliacionIVA(String afiliacion) {
        this.afiliacioniva = afiliacion;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getCodigoPostal() {
        return codigopos;
    }

    public void setCodigoPostal(String codigo) {
        this.codigopos = codigo;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

     public String getDepartamento() {
        return departamento;
     }

     public void setDepartamento(String departamento) {
        this.departamento = departamento;
     }

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    // Maps the stored code through TipoEstado.getEnum on each call. When the column is null, it
    // returns null without doing a lookup.
    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    // The argument must not be null: getValue is called on it directly, so a null throws
    // NullPointerException before the field changes.
    public void setEstado(TipoEstado estado) {
        this.estado = estado.getValue();
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String value) {
        this.usuario = value;
    }

    public String getApiKey() {
        return apikey;
    }

    public void setApiKey(String value) {
        this.apikey = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public Date getFechaVen() {
        return fechaven;
    }

    public void setFechaVen(Date fecha) {
        this.fechaven = fecha;
    }

    public Certificadores getCertificador() {
        return idcertificador;
    }

    public void setCertificador(Certificadores certificador) {
        this.idcertificador = certificador;
    }

    public String getFrases() {
        return frases;
    }

    public void setFrases(String value) {
        this.frases = value;
    }

    public boolean isSelect() {
        return isselect;
    }

    public void setSelect(boolean value) {
        this.isselect = value;
    }

    // Hashes only the id. An Integer hashes to its own value, so id 7 gives 7, and every unsaved
    // instance gives 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idempresa != null ? idempresa.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not
        // set
        if (!(object instanceof Empresas)) {
            return false;
        }
        Empresas other = (Empresas) object;
        // instanceof has already rejected null, so other is a non-null Empresas here. Two
        // instances with null ids are equal because neither condition holds. A null id never
        // equals a non-null one. Ids 5 and 5 match whatever the other fields hold.
        if ((this.idempresa == null && other.idempresa != null)
                || (this.idempresa != null && !this.idempresa.equals(other.idempresa))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Builds "codigo - nombre" and appends the linked certifier's tipo. For codigo 3 and
        // nombre "Central" with no certifier, the result is "3 - Central". A null codigo or nombre
        // prints as "null".
        return (idcertificador == null) ? codigo + " - " + nombre
            : codigo + " - " + nombre + " - " + idcertificador.getTipo();
    }
}
