package brimevel.prd.ent;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A service: the Productos subtype that is sold but keeps no stock. Its servicios row only shares
 * the parent's primary key, joined as idservicio = idproducto; every other column is inherited
 * from Productos.
 */
@Entity
@Table(name = "servicios")
@PrimaryKeyJoinColumn(name = "idservicio", referencedColumnName = "idproducto")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Servicios.findAll", query = "SELECT s FROM Servicios s ORDER BY s.descripcion")})
public class Servicios extends Productos implements Serializable {
    private static final long serialVersionUID = 1L;

    public Servicios() {
    }

    public Servicios(Integer idservicio) {
        super(idservicio);
    }

    // idservicio is not a separate field: it reads and writes the inherited idproducto.
    public Integer getIdservicio() {
        return this.idproducto;
    }

    public void setIdservicio(Integer idservicio) {
        this.idproducto = idservicio;
    }

}
