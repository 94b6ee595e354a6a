package brimevel.alm.ent;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A production. Like a transfer it is stored as a pair: the operation in one warehouse and its
 * mirror (traslado) in the other, each pointing to the other through idtraslado. Its produccion
 * row shares the operation's primary key, joined as idproduccion = idoperacion.
 */
@Entity
@Table(name = "produccion")
@PrimaryKeyJoinColumn(name = "idproduccion", referencedColumnName = "idoperacion")
@XmlRootElement
public class Produccion extends OperacionesAlmacen implements Serializable {

    private static final long serialVersionUID = 1L;
    @JoinColumn(name = "idtraslado", referencedColumnName = "idoperacion", nullable = true)
    @OneToOne
    private Produccion idtraslado;

    public Produccion() {
    }

    public Produccion(Integer idproduccion) {
        super(idproduccion);
    }

    // idproduccion is not a separate field: it reads the inherited idoperacion.
    public Integer getIdproduccion() {
        return this.idoperacion;
    }

    public void setIdproduccion(Integer idproduccion) {
        this.idoperacion = idproduccion;
    }

    public Produccion getTraslado() {
        return idtraslado;
    }

    public void setTraslado(Produccion traslado) {
        this.idtraslado = traslado;
    }

    // The other warehouse of the production is the warehouse of the mirror operation.
    public Almacenes getAlmacenDestino() {
        if (idtraslado != null) {
            return idtraslado.getAlmacen();
        }
        return null;
    }

    // Needs the mirror operation, which clearing the production screen creates.
    public void setAlmacenDestino(Almacenes almacen) {
        if (idtraslado == null) {
            idtraslado = new Produccion();
        }
        idtraslado.setAlmacen(almacen);
    }

}
