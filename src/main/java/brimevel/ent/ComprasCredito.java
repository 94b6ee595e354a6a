package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A supplier account opened by a credit purchase. Its comprascredito row shares the root's key
 * (idcuenta).
 */
@Entity
@Table(name = "comprascredito")
@PrimaryKeyJoinColumn(name = "idcuenta", referencedColumnName = "idcuenta")
@XmlRootElement
public class ComprasCredito extends CuentaProveedores implements Serializable {
    private static final long serialVersionUID = 1L;

    // Callers check for null: the purchase may be missing.
    @JoinColumn(name = "idcompra", nullable = true)
    @ManyToOne
    private Compras idcompra;

    public ComprasCredito() {
    }

    public ComprasCredito(Integer idcuenta) {
        super(idcuenta);
    }

    public Compras getCompra() {
        return idcompra;
    }

    public void setCompra(Compras compra) {
        this.idcompra = compra;
    }

    // Same text as CuentasCredito.getDescripcion: the purchase's observaciones; null without a
    // purchase.
    @Override
    public String getDescripcion() {
        if (idcompra != null) {
            return idcompra.getObservaciones();
        }
        return null;
    }
}
