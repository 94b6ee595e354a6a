package brimevel.alm.ent;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A transfer between warehouses. It is stored as a pair: the operation in the source warehouse
 * and its mirror (traslado) in the destination, each pointing to the other through idtraslado.
 * Its traspasos row shares the operation's primary key, joined as idtraspaso = idoperacion.
 */
@Entity
@Table(name = "traspasos")
@PrimaryKeyJoinColumn(name = "idtraspaso", referencedColumnName = "idoperacion")
@XmlRootElement
public class Traspasos extends OperacionesAlmacen implements Serializable {

    private static final long serialVersionUID = 1L;
    @JoinColumn(name = "idtraslado", referencedColumnName = "idoperacion", nullable = true)
    @OneToOne
    private Traspasos idtraslado;

    public Traspasos() {
    }

    public Traspasos(Integer idtraspaso) {
        super(idtraspaso);
    }

    // idtraspaso is not a separate field: it reads the inherited idoperacion.
    public Integer getIdtraspaso() {
        return this.idoperacion;
    }

    public void setIdtraspaso(Integer idtraspaso) {
        this.idoperacion = idtraspaso;
    }

    public Traspasos getTraslado() {
        return idtraslado;
    }

    public void setTraslado(Traspasos traslado) {
        this.idtraslado = traslado;
    }

    // The destination warehouse is the warehouse of the mirror operation.
    public Almacenes getAlmacenDestino() {
        if (idtraslado != null) {
            return idtraslado.getAlmacen();
        }
        return null;
    }

    // Needs the mirror operation, which clearing the transfer screen creates.
    public void setAlmacenDestino(Almacenes almacen) {
        if (idtraslado == null) {
            idtraslado = new Traspasos();
        }
        idtraslado.setAlmacen(almacen);
    }

}
