package brimevel.bns;

import java.util.Date;

/**
 * One row of a cash or bank movement report: the account it belongs to, the operation's document
 * and number, the payment form, the amounts in and out and the running balance after the row.
 * An opening "Saldo Anterior" row carries only the account, text, dates and balance.
 */
public class DetalleMovimiento
{
    private String cuenta;
    private Date fecha;
    private Date fechaop;
    private String documento;
    private Long numero;
    private String descripcion;
    private String formapago;
    private Double ingreso;
    private Double egreso;
    private Double saldo;

    public String getCuenta()
    {
        return cuenta;
    }

    public void setCuenta(String cuenta)
    {
        this.cuenta = cuenta;
    }

    public Date getFecha()
    {
        return fecha;
    }

    public void setFecha(Date fecha)
    {
        this.fecha = fecha;
    }

    /**
     * Creation time of the operation behind the movement.
     */
    public Date getFechaOp()
    {
        return fechaop;
    }

    public void setFechaOp(Date fechaop)
    {
        this.fechaop = fechaop;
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

    public String getDescripcion()
    {
        return descripcion;
    }

    public void setDescripcion(String descripcion)
    {
        this.descripcion = descripcion;
    }

    public String getFormaPago()
    {
        return formapago;
    }

    public void setFormaPago(String formapago)
    {
        this.formapago = formapago;
    }

    public Double getIngreso()
    {
        return ingreso;
    }

    public void setIngreso(Double ingreso)
    {
        this.ingreso = ingreso;
    }

    public Double getEgreso()
    {
        return egreso;
    }

    public void setEgreso(Double egreso)
    {
        this.egreso = egreso;
    }

    public Double getSaldo()
    {
        return saldo;
    }

    public void setSaldo(Double saldo)
    {
        this.saldo = saldo;
    }
}
