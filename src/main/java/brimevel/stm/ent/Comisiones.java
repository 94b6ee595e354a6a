/*
 * Maps a commission entry with a database-generated integer key and a required description of up
 * to 50 characters. The description carries DisplayName metadata marking it editable, and it is
 * also what toString returns. equals and hashCode use only the key.
 */
package brimevel.stm.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayName;

@Entity
@Table(name = "comisiones")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Comisiones.findAll", query = "SELECT c FROM Comisiones c ORDER BY c.descripcion")})
public class Comisiones implements Serializable {

    private static final long serialVersionUID = 1L;
    // IDENTITY generation means the id stays null until the row is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "idcomision", nullable = false)    
    protected Integer idcomision;
    // Bean validation rejects a null description with this message before the entity is persisted.
    @NotNull(message = "Debe definir un tipo")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    private String descripcion;

    public Comisiones() {
    }

    public Comisiones(Integer idcomision) {
        this.idcomision = idcomision;
    }

    public Comisiones(Integer idcomision, String descripcion) {
        this.idcomision = idcomision;
        this.descripcion = descripcion;
    }

    public Integer getIdcomision() {
        return idcomision;
    }

    public void setIdcomision(Integer idcomision) {
        this.idcomision = idcomision;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descrip) {
        this.descripcion = descrip;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0, so every unsaved instance lands in the same hash bucket.
        hash += (idcomision != null ? idcomision.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Comisiones)) {
            return false;
        }
        Comisiones other = (Comisiones) object;
        // Two unsaved instances, whose ids are both null, compare equal; once ids are set they
        // must match by value.
        if ((this.idcomision == null && other.idcomision != null) || (this.idcomision != null && !this.idcomision.equals(other.idcomision))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns null when no description has been set.
        return this.descripcion;
    }
}
