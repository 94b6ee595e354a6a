package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.cli.ent.Ventas;
import brimevel.enu.TipoDevolucion;

/**
 * A customer return. Its devoluciones row shares the operation's primary key, joined as
 * iddevolucion = idoperacion. A cash return carries the cash operation that paid it back; the
 * others carry the client's credit note, which is the link to the sale.
 */
@Entity
@Table(name = "devoluciones")
@PrimaryKeyJoinColumn(name = "iddevolucion", referencedColumnName = "idoperacion")
@XmlRootElement
public class Devoluciones extends OperacionesAlmacen implements Serializable {

    private static final long serialVersionUID = 1L;
    @JoinColumn(name = "idnota", referencedColumnName = "iddocpago", nullable = true)
    @ManyToOne
    private NotasCreditoC idnota;
    @JoinColumn(name = "idoperacioncaja", referencedColumnName = "idoperacion", nullable = true)
    @ManyToOne
    private OperacionesCaja idoperacioncaja;
    @Basic(optional = false)
    @Column(name = "tipodn", nullable = true)
    private Integer tipodn;

    public Devoluciones() {
    }

    public Devoluciones(Integer iddevolucion) {
        super(iddevolucion);
    }

    public NotasCreditoC getNotaCliente() {
        return idnota;
    }

    // The client's credit note the return produces.
    public void setDocPago(NotasCreditoC nota) {
        this.idnota = nota;
    }

    public OperacionesCaja getOperacionCaja() {
        return idoperacioncaja;
    }

    public void setOperacionCaja(OperacionesCaja operacion) {
        this.idoperacioncaja = operacion;
    }

    public TipoDevolucion getTipoDn() {
        if (tipodn != null) {
            return TipoDevolucion.getEnum(tipodn);
        }
        return null;
    }

    public void setTipoDn(TipoDevolucion tipo) {
        this.tipodn = tipo != null ? tipo.getValue() : null;
    }

    // The returned sale is the one of the credit note; a return without a note has none.
    public Ventas getVenta() {
        if (idnota != null) {
            return idnota.getVenta();
        }
        return null;
    }

}
