/*
 * Maps a purchase from a supplier as a subtype of OperacionesAlmacen. It adds the supplier, the
 * serie of the supplier's document, the amount, an exchange rate, and optional links to the cash
 * operation that paid it and to an indicator. The key is the inherited idoperacion, which is
 * exposed again as idcompra. getDocumentoDescrip builds the printed document text: it puts the
 * serie before the number when the serie applies, and otherwise leaves the text to the parent
 * class.
 */
package brimevel.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.stm.ent.Indicadores;

/**
 * A purchase. Its compras row shares the operation's primary key, joined as idcompra =
 * idoperacion.
 */
@Entity
@Table(name = "compras")
@PrimaryKeyJoinColumn(name = "idcompra", referencedColumnName = "idoperacion")
@XmlRootElement
public class Compras extends OperacionesAlmacen implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * A purchase cannot pass validation without a supplier, and the join column is required too.
     */
    @NotNull(message = "Debe asignar un proveedor")
    @JoinColumn(name = "idproveedor", referencedColumnName = "idproveedor", nullable = false)
    @ManyToOne(optional = false)
    private Proveedores idproveedor;
    // Serie of the supplier's document.
    @Basic(optional = false)
    @Column(name = "serie", nullable = true, length = 50)
    private String serie;
    @Basic(optional = false)
    @Column(name = "monto", nullable = false)
    private Double monto;
    @Basic(optional = false)
    @Column(name = "tipocambio", nullable = true)
    private Double tipocambio;
    // The cash operation that paid the purchase, if any.
    @JoinColumn(name = "idoperacioncaja", referencedColumnName = "idoperacion", nullable = true)
    @ManyToOne
    private OperacionesCaja idoperacioncaja;
    @JoinColumn(name = "idindicador", referencedColumnName = "idindicador", nullable = true)
    @ManyToOne
    private Indicadores idindicador;

    /**
     * Both constructors start monto at zero, so a new purchase already has a value for the
     * non-null monto column before any amount is entered.
     */
    public Compras() {
        monto = 0d;
    }

    public Compras(Integer idcompra) {
        super(idcompra);
        monto = 0d;
    }

    // idcompra is not a separate field: it reads the inherited idoperacion.
    public Integer getIdcompra() {
        return this.idoperacion;
    }

    /**
     * Writes the shared idoperacion key, so changing it also changes the operation's id.
     */
    public void setIdcompra(Integer idcompra) {
        this.idoperacion = idcompra;
    }

    public Proveedores getProveedor() {
        return idproveedor;
    }

    public void setProveedor(Proveedores proveedor) {
        this.idproveedor = proveedor;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    public Double getTipoCambio() {
        return tipocambio;
    }

    public void setTipoCambio(Double tipocambio) {
        this.tipocambio = tipocambio;
    }

    public OperacionesCaja getOperacionCaja() {
        return idoperacioncaja;
    }

    public void setOperacionCaja(OperacionesCaja operacion) {
        this.idoperacioncaja = operacion;
    }

    // Adds the supplier's serie when there is one: "Factura Serie A No. 15".
    @Override
    public String getDocumentoDescrip(boolean isfel) {
        // The serie form is used only when the serie is non-empty and either isfel is false or
        // there is no autorizacion yet. For example, isfel=false, serie "A", no document and
        // number 15 gives "Serie A No. 15". With isfel=true and an autorizacion set, the parent's
        // text is returned instead.
        if ((!isfel || getAutorizacion() == null) && serie != null && !serie.isEmpty()) {
            String documento = getDocumento() != null ? getDocumento() + " " : "";
            return documento + "Serie " + serie + " No. " + getNumero();
        }
        return super.getDocumentoDescrip(isfel);
    }

    public Indicadores getIndicador() {
        return idindicador;
    }

    public void setIndicador(Indicadores indicador) {
        this.idindicador = indicador;
    }

}
