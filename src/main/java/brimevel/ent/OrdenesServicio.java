/*
 * Maps a service order as a subclass of Cotizaciones stored in ordeneservicio. Its idorden column
 * joins to the parent's idcotizacion key, and the order adds description and equipment text. The
 * order id is the inherited quotation id under another name.
 */
package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.cli.ent.Cotizaciones;

@Entity
@Table(name = "ordeneservicio")
@PrimaryKeyJoinColumn(name="idorden", referencedColumnName="idcotizacion")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "OrdenesServicio.findAll", query = "SELECT o FROM OrdenesServicio o")})
public class OrdenesServicio extends Cotizaciones implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "descripcion", nullable = true, length = 200)
    private String descripcion;

    @Basic(optional = false)
    @Column(name = "equipo", nullable = true, length = 200)
    private String equipo;
    
    public OrdenesServicio() {
    }

    // Passes the id to the Cotizaciones constructor, so it becomes the quotation key as well.
    public OrdenesServicio(Integer idorden) {
        super(idorden);
    }

    // Reads and writes the inherited idcotizacion field, so the order id and the quotation id
    // cannot differ.
    public Integer getIdorden() {
        return this.idcotizacion;
    }

    public void setIdorden(Integer idorden) {
        this.idcotizacion = idorden;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getEquipo() {
        return equipo;
    }

    public void setEquipo(String equipo) {
        this.equipo = equipo;
    }

}
