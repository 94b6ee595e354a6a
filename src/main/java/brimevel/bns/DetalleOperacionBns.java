package brimevel.bns;

/**
 * A line of an OperacionBns snapshot: the line's figures with plain ids in place of the product,
 * derived product and seller entities, so that XStream writes it without the entity graph.
 */
public class DetalleOperacionBns
{
    private Short orden;
    private Integer idproducto;
    private Integer idderivado;
    private Integer idvendedor;
    private Double cantidad;
    private Double precio;
    private Double descuento;
    private String observaciones;

    public Short getOrden()
    {
        return orden;
    }

    public void setOrden(Short orden)
    {
        this.orden = orden;
    }

    public Integer getIdproducto()
    {
        return idproducto;
    }

    public void setIdproducto(Integer idproducto)
    {
        this.idproducto = idproducto;
    }

    public Integer getIdderivado()
    {
        return idderivado;
    }

    public void setIdderivado(Integer idderivado)
    {
        this.idderivado = idderivado;
    }

    public Integer getIdvendedor()
    {
        return idvendedor;
    }

    public void setIdvendedor(Integer idvendedor)
    {
        this.idvendedor = idvendedor;
    }

    /**
     * Quantity in the line's unit of measure.
     */
    public Double getCantidad()
    {
        return cantidad;
    }

    public void setCantidad(Double cantidad)
    {
        this.cantidad = cantidad;
    }

    public Double getPrecio()
    {
        return precio;
    }

    public void setPrecio(Double precio)
    {
        this.precio = precio;
    }

    public Double getDescuento()
    {
        return descuento;
    }

    public void setDescuento(Double descuento)
    {
        this.descuento = descuento;
    }

    public String getObservaciones()
    {
        return observaciones;
    }

    public void setObservaciones(String observaciones)
    {
        this.observaciones = observaciones;
    }
}
