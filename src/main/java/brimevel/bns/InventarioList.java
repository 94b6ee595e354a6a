package brimevel.bns;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import brimevel.prd.ent.Productos;

/**
 * A product with its stock, as read by the product searches and stock reports, often straight
 * from JPQL (SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) or, summed over warehouses,
 * (p, SUM(i.cantidad), MIN(i.fechaven))). The quantity is in base units, as Inventario keeps it.
 */
public class InventarioList
{
    private Productos producto;
    private Double cantidad;
    private Date fechaven;

    /**
     * A product the outer join found no inventory row for comes with a null quantity, which is
     * kept as 0.
     */
    public InventarioList(Productos producto, Double cantidad)
    {
        this.producto = producto;
        this.cantidad = (cantidad != null) ? cantidad : 0d;
    }

    public InventarioList(Productos producto, Double cantidad, Date fechaven)
    {
        this(producto, cantidad);
        this.fechaven = fechaven;
    }

    public Productos getProducto()
    {
        return producto;
    }

    /**
     * The quantity in base units, as read.
     */
    public Double getCantidad()
    {
        return cantidad;
    }

    /**
     * The quantity in the product's unit: divided by the unit's units and cut to its decimals,
     * so 25 with 12 units and 2 decimals gives 2.08. Without a product or unit it is the base
     * quantity as it is.
     */
    public BigDecimal getBigCantidad()
    {
        BigDecimal bigcantidad = new BigDecimal(cantidad.toString());
        if (producto != null && producto.getUnidad() != null)
        {
            BigDecimal unidades = new BigDecimal(producto.getUnidad().getUnidades().toString());
            bigcantidad = bigcantidad.divide(unidades, producto.getUnidad().getDecimales(), RoundingMode.DOWN);
        }
        return bigcantidad;
    }

    /**
     * Earliest expiry date of the product's stock; null when unknown.
     */
    public Date getFechaVen()
    {
        return fechaven;
    }

    @Override
    public String toString()
    {
        return producto.getDescripcion();
    }
}
