package brimevel.bns;

/**
 * A line of a PedidosWS, read from the web shop service's JSON by field name. The product is
 * given by its id in this database; cantidad is in the product's unit, and precio, descuento and
 * costo are per unit.
 */
public class DetallePedidoWS
{
    private Short orden;
    private Integer idproducto;
    private Double cantidad;
    private Double precio;
    private Double descuento;
    private Double costo;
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

    public Double getCosto()
    {
        return costo;
    }

    public void setCosto(Double costo)
    {
        this.costo = costo;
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
