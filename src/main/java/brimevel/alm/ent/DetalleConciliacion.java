package brimevel.alm.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.PrimaryKeyJoinColumns;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A line of an inventory conciliation: the counted quantity against the stock, both in base
 * units. The difference becomes the line's entrada (count above stock) or salida (count below
 * stock). Its detalleconciliacion row shares the line's key (idoperacion, orden).
 */
@Entity
@Table(name = "detalleconciliacion")
@PrimaryKeyJoinColumns({
    @PrimaryKeyJoinColumn(name = "idoperacion", referencedColumnName = "idoperacion"),
    @PrimaryKeyJoinColumn(name = "orden", referencedColumnName = "orden")})
@XmlRootElement
public class DetalleConciliacion extends DetalleOperacion implements Serializable {

    private static final long serialVersionUID = 1L;
    // Physical count.
    @Basic(optional = false)
    @Column(name = "cantidad", nullable = false)
    private Double cantidad;
    // Stock at the operation date.
    @Basic(optional = false)
    @Column(name = "inventario", nullable = false)
    private Double inventario;

    public DetalleConciliacion() {
        cantidad = 0d;
        inventario = 0d;
    }

    public DetalleConciliacion(Integer idoperacion, Short orden) {
        super(idoperacion, orden);
        cantidad = 0d;
        inventario = 0d;
    }

    public Double getCantidadFisica() {
        return cantidad;
    }

    // Sets the physical count.
    public void setCantidad(Double cantidad) {
        this.cantidad = cantidad;
    }

    public Double getInventario() {
        return inventario;
    }

    public void setInventario(Double inventario) {
        this.inventario = inventario;
    }

    // Count minus stock. A positive difference is stored as entrada and a negative one as
    // salida: counting 8 against 10 gives salida 2.
    public void setDiferencia(Double diferencia) {
        double valor = diferencia != null ? diferencia : 0d;
        if (valor >= 0) {
            setEntradaT(valor);
            setSalidaT(0d);
        } else {
            setEntradaT(0d);
            setSalidaT(-valor);
        }
    }

}
