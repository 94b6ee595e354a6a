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

import brimevel.stm.ent.Documentos;

/**
 * A credit note received from a supplier. Its notascreditop row shares the payment document key,
 * joined as idnota = iddocpago. The supplier is the inherited idproveedor.
 */
@Entity
@Table(name = "notascreditop")
@PrimaryKeyJoinColumn(name = "idnota", referencedColumnName = "iddocpago")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "NotasCreditoP.findAll", query = "SELECT n FROM NotasCreditoP n")})
public class NotasCreditoP extends DocumentosPago implements Serializable {
    private static final long serialVersionUID = 1L;

    @JoinColumn(name = "iddocumento", referencedColumnName = "iddocumento", nullable = true)
    @ManyToOne(optional = true)
    private Documentos iddocumento;

    public NotasCreditoP() {
    }

    public NotasCreditoP(Integer iddocpago) {
        super(iddocpago);
    }

    public Documentos getDocumento() {
        return iddocumento;
    }

    public void setDocumento(Documentos documento) {
        this.iddocumento = documento;
    }

    // "<documento> No. <numero>", for example "Nota de Crédito Proveedor No. 7".
    @Override
    public String toString() {
        if (iddocumento != null) {
            return iddocumento.toString() + " No. " + numero;
        }
        return "NOTA DE CREDITO No. " + numero;
    }
}
