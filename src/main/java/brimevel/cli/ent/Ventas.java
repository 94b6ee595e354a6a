/*
 * Maps a sale as a subclass of OperacionesAlmacen, whose extra columns sit in the joined ventas
 * table: client, seller, source quotation, collecting cash operation, indicator, and the amounts
 * monto, montoser and descuento. The key is the inherited idoperacion, which getIdventa and
 * setIdventa read and write. Both constructors set the three amounts to 0, matching their
 * non-nullable columns, so a new sale can be saved before totals are computed. The line list and
 * the selection flag are transient and are held only while a screen works with the loaded sale.
 */
package brimevel.cli.ent;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.stm.ent.Indicadores;
import brimevel.stm.ent.Vendedores;

/**
 * A sale. Its ventas row shares the operation's primary key, joined as idventa = idoperacion.
 */
@Entity
@Table(name = "ventas")
@PrimaryKeyJoinColumn(name = "idventa", referencedColumnName = "idoperacion")
@XmlRootElement
public class Ventas extends OperacionesAlmacen implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Required both by bean validation, with this message, and by the non-null join column.
     */
    @NotNull(message = "Debe asignar un cliente")
    @JoinColumn(name = "idcliente", referencedColumnName = "idcliente", nullable = false)
    @ManyToOne(optional = false)
    private Clientes idcliente;
    @JoinColumn(name = "idvendedor", referencedColumnName = "idvendedor", nullable = true)
    @ManyToOne
    private Vendedores idvendedor;
    // The quotation or order the sale was made from.
    @JoinColumn(name = "idcotizacion", referencedColumnName = "idcotizacion", nullable = true)
    @ManyToOne
    private Cotizaciones idcotizacion;
    // The cash operation that collected the sale; null while the sale is pending.
    @JoinColumn(name = "idoperacioncaja", referencedColumnName = "idoperacion", nullable = true)
    @ManyToOne
    private OperacionesCaja idoperacioncaja;
    @JoinColumn(name = "idindicador", referencedColumnName = "idindicador", nullable = true)
    @ManyToOne
    private Indicadores idindicador;
    /**
     * Sale total; starts at 0 and the column rejects null.
     */
    @Basic(optional = false)
    @Column(name = "monto", nullable = false)
    private Double monto;
    // Part of monto that comes from services.
    @Basic(optional = false)
    @Column(name = "montoser", nullable = false)
    private Double montoser;
    /**
     * Stored apart from monto; nothing in this class subtracts it from the total.
     */
    @Basic(optional = false)
    @Column(name = "descuento", nullable = false)
    private Double descuento;

    // Lines loaded by the caller and kept with the sale; never stored through it.
    @Transient
    private List<DetalleOperacion> detalleList;
    // Whether the order is chosen in the list of orders waiting; not stored.
    @Transient
    private boolean select;

    /**
     * Amounts start at 0 rather than null, so the non-nullable columns accept a sale saved before
     * its lines are totalled.
     */
    public Ventas() {
        monto = 0d;
        montoser = 0d;
        descuento = 0d;
    }

    public Ventas(Integer idventa) {
        // The id goes to OperacionesAlmacen, which keeps it as idoperacion, the value the ventas
        // row joins on.
        super(idventa);
        monto = 0d;
        montoser = 0d;
        descuento = 0d;
    }

    // idventa is not a separate field: it reads the inherited idoperacion.
    public Integer getIdventa() {
        return this.idoperacion;
    }

    public void setIdventa(Integer idventa) {
        // Writes the shared key directly, so this changes the id of the whole operation, not just
        // of the ventas row.
        this.idoperacion = idventa;
    }

    public Clientes getCliente() {
        return idcliente;
    }

    public void setCliente(Clientes cliente) {
        this.idcliente = cliente;
    }

    public Vendedores getVendedor() {
        return idvendedor;
    }

    public void setVendedor(Vendedores vendedor) {
        this.idvendedor = vendedor;
    }

    public Cotizaciones getCotizacion() {
        return idcotizacion;
    }

    public void setCotizacion(Cotizaciones cotizacion) {
        this.idcotizacion = cotizacion;
    }

    public OperacionesCaja getOperacionCaja() {
        return idoperacioncaja;
    }

    public void setOperacionCaja(OperacionesCaja operacion) {
        this.idoperacioncaja = operacion;
    }

    public Indicadores getIndicador() {
        return idindicador;
    }

    public void setIndicador(Indicadores indicador) {
        this.idindicador = indicador;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(Double monto) {
        this.monto = monto;
    }

    public Double getMontoSer() {
        return montoser;
    }

    public void setMontoSer(Double monto) {
        this.montoser = monto;
    }

    public Double getDescuento() {
        return descuento;
    }

    public void setDescuento(Double descuento) {
        this.descuento = descuento;
    }

    public List<DetalleOperacion> getDetalleList() {
        return detalleList;
    }

    public void setDetalleList(List<DetalleOperacion> detallelist) {
        // Stores the reference passed in, not a copy, so later changes to the caller's list show
        // up here.
        this.detalleList = detallelist;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean value) {
        this.select = value;
    }

}
