package brimevel.prd.ent;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A sub-product: the Productos subtype that production by quantity makes; sale and quotation
 * documents do not print its lines. Its subproductos row only shares the parent's primary key,
 * joined as idsubproducto = idproducto; every other column is inherited from Productos.
 */
@Entity
@Table(name = "subproductos")
@PrimaryKeyJoinColumn(name = "idsubproducto", referencedColumnName = "idproducto")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "SubProductos.findAll", query = "SELECT s FROM SubProductos s ORDER BY s.descripcion")})
public class SubProductos extends Productos implements Serializable {
    private static final long serialVersionUID = 1L;

    public SubProductos() {
    }

    public SubProductos(Integer idsubproducto) {
        super(idsubproducto);
    }

}
