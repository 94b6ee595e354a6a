package brimevel.prd.ent;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A combo: a Productos subtype sold as one item and made of other products (DetalleCombo). It
 * keeps no stock of its own; the stock check looks at each component. Its combos row shares the
 * parent's primary key, joined as idcombo = idproducto.
 */
@Entity
@Table(name = "combos")
@PrimaryKeyJoinColumn(name = "idcombo", referencedColumnName = "idproducto")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Combos.findAll", query = "SELECT c FROM Combos c ORDER BY c.descripcion")})
public class Combos extends Productos implements Serializable {
    private static final long serialVersionUID = 1L;

    // Components are saved through their own DetalleCombo rows, so nothing cascades from here.
    @OneToMany(mappedBy = "idcombo")
    private List<DetalleCombo> detalleComboList;

    public Combos() {
    }

    public Combos(Integer idcombo) {
        super(idcombo);
    }

    @XmlTransient
    public List<DetalleCombo> getDetalleComboList() {
        return detalleComboList;
    }

    public void setDetalleComboList(List<DetalleCombo> detalleComboList) {
        this.detalleComboList = detalleComboList;
    }

}
