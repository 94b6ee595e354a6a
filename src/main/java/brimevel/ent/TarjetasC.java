package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.table.ant.DisplayEnum;

import brimevel.enu.TipoTarjeta;

/**
 * A card payment. Its tarjetasc row shares the payment document key, joined as idtarjeta =
 * iddocpago. numero holds the operation number of the card voucher.
 */
@Entity
@Table(name = "tarjetasc")
@PrimaryKeyJoinColumn(name = "idtarjeta", referencedColumnName = "iddocpago")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "TarjetasC.findAll", query = "SELECT t FROM TarjetasC t")})
public class TarjetasC extends DocumentosPago implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = true)
    @DisplayEnum(enumClass = TipoTarjeta.class)
    @Column(name = "tipo", nullable = true)
    private Integer tipo;

    public TarjetasC() {
    }

    public TarjetasC(Integer iddocpago) {
        super(iddocpago);
    }

    public TipoTarjeta getTipo() {
        if (tipo != null) {
            return TipoTarjeta.getEnum(tipo);
        }
        return null;
    }

    // Unlike the other enum setters, null clears the column.
    public void setTipo(TipoTarjeta tipo) {
        if (tipo != null) {
            this.tipo = tipo.getValue();
        } else {
            this.tipo = null;
        }
    }

    // "<tipo> No. <numero>", for example "VISA No. 556677".
    @Override
    public String toString() {
        return (tipo != null ? getTipo().toString() : "TARJETA") + " No. " + numero;
    }
}
