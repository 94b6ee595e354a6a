package brimevel.prd.ent;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A supply: the Productos subtype that is bought and consumed by production, and is not offered
 * in sales. Its insumos row only shares the parent's primary key, joined as idinsumo =
 * idproducto; every other column is inherited from Productos.
 */
@Entity
@Table(name = "insumos")
@PrimaryKeyJoinColumn(name = "idinsumo", referencedColumnName = "idproducto")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Insumos.findAll", query = "SELECT i FROM Insumos i ORDER BY i.descripcion")})
public class Insumos extends Productos implements Serializable {
    private static final long serialVersionUID = 1L;

    public Insumos() {
    }

    public Insumos(Integer idinsumo) {
        super(idinsumo);
    }

}
