package brimevel.prd.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A stocked article, the Productos subtype sold, bought and counted in inventory. Its articulos
 * row shares the parent's primary key, joined as idarticulo = idproducto.
 */
@Entity
@Table(name = "articulos")
@PrimaryKeyJoinColumn(name = "idarticulo", referencedColumnName = "idproducto")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Articulos.findAll", query = "SELECT a FROM Articulos a ORDER BY a.descripcion")})
public class Articulos extends Productos implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = true)
    @Column(name = "codbar", nullable = true, length = 50)
    private String codbar;

    // Picture of the article, shown by the product screens when no image folder is configured.
    @Lob
    @Basic(optional = true)
    @Column(name = "imagen", nullable = true)
    private byte[] imagen;

    public Articulos() {
    }

    public Articulos(Integer idarticulo) {
        super(idarticulo);
    }

    // idarticulo is not a separate field: it reads and writes the inherited idproducto.
    public Integer getIdarticulo() {
        return this.idproducto;
    }

    public void setIdarticulo(Integer idarticulo) {
        this.idproducto = idarticulo;
    }

    public String getCodBar() {
        return codbar;
    }

    public void setCodBar(String codbar) {
        this.codbar = codbar;
    }

    public byte[] getImagen() {
        return imagen;
    }

    public void setImagen(byte[] imagen) {
        this.imagen = imagen;
    }

}
