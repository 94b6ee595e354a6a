/*
 * Maps the unidades table to a unit-of-measure entity with a generated id, a description, an
 * optional symbol, a decimals count and a base-unit factor. The DisplayName annotations give each
 * field a header and say whether it can be edited; only the id is shown read-only. equals and
 * hashCode use idunidad alone. Until the entity is inserted, two new units with null ids compare
 * equal and both hash to 0.
 */
package brimevel.prd.ent;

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

import nescer.table.ant.DisplayName;

/**
 * Unit of measure. unidades is how many base units one of this unit holds (a dozen is 12.0, a
 * quarter 0.25), and decimales the number of decimals allowed in quantities of it.
 */
@Entity
@Table(name = "unidades")
@XmlRootElement
public class Unidades implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * With IDENTITY the database assigns idunidad on insert, so a new object has a null id until
     * the insert is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "idunidad", nullable = false)
    private Integer idunidad;
    @NotNull(message = "Debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;
    @Basic(optional = false)
    @DisplayName(displayName = "Símbolo", edit = true)
    @Column(name = "simbolo", nullable = true, length = 10)
    private String simbolo;
    @NotNull(message = "Debe especificar los decimales")
    @Basic(optional = false)
    @DisplayName(displayName = "Decimales", edit = true)
    @Column(name = "decimales", nullable = false)
    private Integer decimales;
    /**
     * The factor is a double: values such as 0.25 or 12.0 are exact, but a value such as 0.1 is
     * stored only approximately.
     */
    @NotNull(message = "Debe especificar las unidades")
    @Basic(optional = false)
    @DisplayName(displayName = "Unidades", edit = true)
    @Column(name = "unidades", nullable = false)
    private Double unidades;

    public Unidades() {
    }

    public Unidades(Integer idunidad) {
        // Sets only the id. The other fields stay null, and the NotNull constraints would reject
        // null descripcion, decimales or unidades if the object were validated as it is.
        this.idunidad = idunidad;
    }

    public Integer getIdunidad() {
        return idunidad;
    }

    public void setIdunidad(Integer idunidad) {
        this.idunidad = idunidad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getSimbolo() {
        return simbolo;
    }

    public void setSimbolo(String simbolo) {
        this.simbolo = simbolo;
    }

    public Integer getDecimales() {
        return decimales;
    }

    public void setDecimales(Integer decimales) {
        this.decimales = decimales;
    }

    public Double getUnidades() {
        return unidades;
    }

    public void setUnidades(Double unidades) {
        this.unidades = unidades;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Uses idunidad's hash, or 0 when the id is null, which keeps it consistent with equals.
        hash += (idunidad != null ? idunidad.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Unidades)) {
            return false;
        }
        Unidades other = (Unidades) object;
        // A Unidades with id 3 equals any other with id 3, even when descripcion or unidades
        // differ.
        if ((this.idunidad == null && other.idunidad != null) || (this.idunidad != null && !this.idunidad.equals(other.idunidad))) {
            return false;
        }
        return true;
    }

    // Shown in the unit combo boxes and the "Unidad Medida"/"UMedida" columns.
    @Override
    public String toString() {
        return descripcion;
    }
}
