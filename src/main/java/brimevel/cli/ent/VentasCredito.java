package brimevel.cli.ent;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A client account opened by a credit sale. Its ventascredito row shares the root's key
 * (idcuenta).
 */
@Entity
@Table(name = "ventascredito")
@PrimaryKeyJoinColumn(name = "idcuenta", referencedColumnName = "idcuenta")
@XmlRootElement
public class VentasCredito extends CuentaClientes implements Serializable {
    private static final long serialVersionUID = 1L;

    // Callers check for null: the sale may be missing.
    @JoinColumn(name = "idventa", nullable = true)
    @ManyToOne
    private Ventas idventa;

    public VentasCredito() {
    }

    public VentasCredito(Integer idcuenta) {
        super(idcuenta);
    }

    public Ventas getVenta() {
        return idventa;
    }

    public void setVenta(Ventas venta) {
        this.idventa = venta;
    }

    // Same text as CuentasCredito.getDescripcion: the sale's observaciones; null without a sale.
    @Override
    public String getDescripcion() {
        if (idventa != null) {
            return idventa.getObservaciones();
        }
        return null;
    }
}
