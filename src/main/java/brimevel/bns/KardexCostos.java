package brimevel.bns;

import java.util.Date;

import brimevel.prd.ent.Productos;

/**
 * One row of a valued kardex built by Tools (getKardexAlmacen, getUtilidadProductos). Quantities
 * are the operation line's entrada and salida, costo is the unit cost the row was valued at, and
 * saldo and total are the product's running quantity and value after the row. On an entry row
 * existencia starts as the quantity entered and is used up by the PEPS and UEPS costing as later
 * exits take it, which is how the list itself serves as the pool of lots.
 */
public class KardexCostos
{
    private Productos producto;
    private Date fecha;
    private String descripcion;
    private String documento;
    private Double entrada;
    private Double salida;
    private Double existencia;
    private Double costo;
    private Double costoentrada;
    private Double costosalida;
    private Double saldo;
    private Double total;
    private Double precio;
    private Double utilidad;

    public Productos getProducto()
    {
        return producto;
    }

    public void setProducto(Productos producto)
    {
        this.producto = producto;
    }

    public Date getFecha()
    {
        return fecha;
    }

    public void setFecha(Date fecha)
    {
        this.fecha = fecha;
    }

    public String getDescripcion()
    {
        return descripcion;
    }

    public void setDescripcion(String descripcion)
    {
        this.descripcion = descripcion;
    }

    /**
     * Document and number, e.g. "Factura No. 15"; null when the operation has no document.
     */
    public String getDocumento()
    {
        return documento;
    }

    public void setDocumento(String documento)
    {
        this.documento = documento;
    }

    public Double getEntrada()
    {
        return entrada;
    }

    public void setEntrada(Double entrada)
    {
        this.entrada = entrada;
    }

    public Double getSalida()
    {
        return salida;
    }

    public void setSalida(Double salida)
    {
        this.salida = salida;
    }

    /**
     * What is left of an entry row's quantity for later exits to take.
     */
    public Double getExistencia()
    {
        return existencia;
    }

    public void setExistencia(Double existencia)
    {
        this.existencia = existencia;
    }

    public Double getCosto()
    {
        return costo;
    }

    public void setCosto(Double costo)
    {
        this.costo = costo;
    }

    /**
     * Value of an entry row, quantity times cost; null on exit rows.
     */
    public Double getCostoEntrada()
    {
        return costoentrada;
    }

    public void setCostoEntrada(Double costoentrada)
    {
        this.costoentrada = costoentrada;
    }

    /**
     * Value of an exit row, quantity times cost; null on entry rows.
     */
    public Double getCostoSalida()
    {
        return costosalida;
    }

    public void setCostoSalida(Double costosalida)
    {
        this.costosalida = costosalida;
    }

    public Double getSaldo()
    {
        return saldo;
    }

    public void setSaldo(Double saldo)
    {
        this.saldo = saldo;
    }

    public Double getTotal()
    {
        return total;
    }

    public void setTotal(Double total)
    {
        this.total = total;
    }

    public Double getPrecio()
    {
        return precio;
    }

    public void setPrecio(Double precio)
    {
        this.precio = precio;
    }

    /**
     * Sale price minus cost times the quantity; set on sale rows only.
     */
    public Double getUtilidad()
    {
        return utilidad;
    }

    public void setUtilidad(Double utilidad)
    {
        this.utilidad = utilidad;
    }
}
