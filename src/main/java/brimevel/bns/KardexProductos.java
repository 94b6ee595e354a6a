package brimevel.bns;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import brimevel.alm.ent.Almacenes;
import brimevel.prd.ent.Productos;

/**
 * One row of a product kardex or of a product's stock per warehouse. entrada, salida and saldo are
 * in base units and read back as BigDecimal, from the decimal text of the values given, so
 * 0.1 + 0.2 stays 0.3. cantidad is the quantity in the unit of the row (the operation line's, or
 * the warehouse balance in the product's unit), and monto the row's value at cost.
 */
public class KardexProductos
{
    private Productos producto;
    private Almacenes almacen;
    private Date fecha;
    private String descripcion;
    private String documento;
    private Long numero;
    private String umedida;
    private BigDecimal entrada;
    private BigDecimal salida;
    private BigDecimal saldo;
    private BigDecimal cantidad;
    private Double costo;
    private Double monto;

    public Productos getProducto()
    {
        return producto;
    }

    public void setProducto(Productos producto)
    {
        this.producto = producto;
    }

    public Almacenes getAlmacen()
    {
        return almacen;
    }

    public void setAlmacen(Almacenes almacen)
    {
        this.almacen = almacen;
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

    public String getDocumento()
    {
        return documento;
    }

    public void setDocumento(String documento)
    {
        this.documento = documento;
    }

    public Long getNumero()
    {
        return numero;
    }

    public void setNumero(Long numero)
    {
        this.numero = numero;
    }

    /**
     * Unit of the operation line; null when the line has none and the product's unit applies.
     */
    public String getUMedida()
    {
        return umedida;
    }

    public void setUMedida(String umedida)
    {
        this.umedida = umedida;
    }

    /**
     * Null on a row that carries an exit or only a balance.
     */
    public BigDecimal getEntrada()
    {
        return entrada;
    }

    public void setEntrada(Double entrada)
    {
        this.entrada = toBigDecimal(entrada);
    }

    /**
     * Null on a row that carries an entry or only a balance.
     */
    public BigDecimal getSalida()
    {
        return salida;
    }

    public void setSalida(Double salida)
    {
        this.salida = toBigDecimal(salida);
    }

    public BigDecimal getSaldo()
    {
        return saldo;
    }

    public void setSaldo(Double saldo)
    {
        this.saldo = toBigDecimal(saldo);
    }

    public BigDecimal getCantidad()
    {
        return cantidad;
    }

    public void setCantidad(Double cantidad)
    {
        this.cantidad = toBigDecimal(cantidad);
    }

    /**
     * Unit cost, per unit of the row's product.
     */
    public Double getCosto()
    {
        return costo;
    }

    public void setCosto(Double costo)
    {
        this.costo = costo;
    }

    /**
     * Set by calcularMonto; null before.
     */
    public Double getMonto()
    {
        return monto;
    }

    /**
     * The balance after this row: the given previous balance plus entrada minus salida, a missing
     * one counting as 0. A "Saldo Anterior" row, with neither, just takes the previous balance.
     * Example: 10 before and an exit of 2.5 give 7.5.
     */
    public void calcularSaldo(double saldoanterior)
    {
        BigDecimal valor = new BigDecimal(Double.toString(saldoanterior));
        if (entrada != null)
            valor = valor.add(entrada);
        if (salida != null)
            valor = valor.subtract(salida);
        saldo = valor;
    }

    /**
     * Value of the row at cost: the quantity moved, brought from base units to the product's
     * unit, times costo. For example, 24 base units of a product counted in dozens at a cost of
     * 30 give 60. A missing cost gives 0.
     */
    public void calcularMonto()
    {
        BigDecimal base = (entrada != null && entrada.signum() != 0) ? entrada : salida;
        if (base == null || costo == null)
        {
            monto = 0d;
            return;
        }
        // As in DetalleOperacion, a product without a unit of positive units counts in base units.
        if (producto.getUnidad() != null && producto.getUnidad().getUnidades() > 0)
            base = base.divide(new BigDecimal(producto.getUnidad().getUnidades().toString()), MathContext.DECIMAL64);
        monto = base.multiply(new BigDecimal(costo.toString())).doubleValue();
    }

    private static BigDecimal toBigDecimal(Double valor)
    {
        return (valor != null) ? new BigDecimal(valor.toString()) : null;
    }
}
