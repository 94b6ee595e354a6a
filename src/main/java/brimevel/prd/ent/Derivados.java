package brimevel.prd.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A derived product: another presentation or unit of a base article (idarticulo). It has no stock
 * of its own; quantities are taken from the base article's inventory. Its derivados row shares the
 * parent's primary key, joined as idderivado = idproducto.
 */
@Entity
@Table(name = "derivados")
@PrimaryKeyJoinColumn(name = "idderivado", referencedColumnName = "idproducto")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Derivados.findAll", query = "SELECT d FROM Derivados d ORDER BY d.descripcion")})
public class Derivados extends Productos implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotNull(message = "Debe especificar un Producto Base")
    @JoinColumn(name = "idarticulo", referencedColumnName = "idarticulo", nullable = false)
    @ManyToOne(optional = false)
    private Articulos idarticulo;

    @Basic(optional = true)
    @Column(name = "codbar", nullable = true, length = 50)
    private String codbar;

    // Cost percentage, edited in the "% Costo" column.
    @Basic(optional = true)
    @Column(name = "porcentaje", nullable = true)
    private Double porcentaje;

    @Lob
    @Basic(optional = true)
    @Column(name = "imagen", nullable = true)
    private byte[] imagen;

    public Derivados() {
    }

    public Derivados(Integer idderivado) {
        super(idderivado);
    }

    // idderivado is not a separate field: it reads and writes the inherited idproducto.
    public Integer getIdderivado() {
        return this.idproducto;
    }

    public void setIdderivado(Integer idderivado) {
        this.idproducto = idderivado;
    }

    public Articulos getArticulo() {
        return idarticulo;
    }

    public void setArticulo(Articulos articulo) {
        this.idarticulo = articulo;
    }

    public String getCodBar() {
        return codbar;
    }

    public void setCodBar(String codbar) {
        this.codbar = codbar;
    }

    public Double getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(Double porcentaje) {
        this.porcentaje = porcentaje;
    }

    public byte[] getImagen() {
        return imagen;
    }

    public void setImagen(byte[] imagen) {
        this.imagen = imagen;
    }

}
