package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A cheque received as payment. Its chequesc row shares the payment document key, joined as
 * idcheque = iddocpago.
 */
@Entity
@Table(name = "chequesc")
@PrimaryKeyJoinColumn(name = "idcheque", referencedColumnName = "iddocpago")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ChequesC.findAll", query = "SELECT c FROM ChequesC c")})
public class ChequesC extends DocumentosPago implements Serializable {
    private static final long serialVersionUID = 1L;

    // Issuing bank.
    @JoinColumn(name = "identidad", referencedColumnName = "identidad", nullable = true)
    @ManyToOne(optional = true)
    private Entidades identidad;

    public ChequesC() {
    }

    public ChequesC(Integer iddocpago) {
        super(iddocpago);
    }

    public Entidades getEntidad() {
        return identidad;
    }

    public void setEntidad(Entidades entidad) {
        this.identidad = entidad;
    }

    // "<banco> No. <numero>", for example "Banco Industrial No. 1234", so receipts read "Pago
    // con cheque de Banco Industrial No. 1234".
    @Override
    public String toString() {
        if (identidad != null) {
            return identidad.getDescripcion() + " No. " + numero;
        }
        return "CHEQUE No. " + numero;
    }
}
