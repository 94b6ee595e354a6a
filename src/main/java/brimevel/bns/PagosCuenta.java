package brimevel.bns;

import java.util.Date;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.ent.MovBanco;

/**
 * One payment made against a client or supplier account: the cash operation that recorded it,
 * the account holder's name, the date, the form of payment as text, the amount and the status of
 * the payment document ("CANCELADO" for cash). dato1 and dato2 carry extra columns of the client
 * reports (location and seller). movbanco is the bank movement behind the payment, when it went
 * through a bank.
 */
public class PagosCuenta
{
    private OperacionesCaja operacion;
    private MovBanco movbanco;
    private String nombre;
    private Date fecha;
    private String formapago;
    private Double monto;
    private String estado;
    private String dato1;
    private String dato2;

    public OperacionesCaja getOperacion()
    {
        return operacion;
    }

    public void setOperacion(OperacionesCaja operacion)
    {
        this.operacion = operacion;
    }

    /**
     * Null for a payment that did not go through a bank.
     */
    public MovBanco getMovBanco()
    {
        return movbanco;
    }

    public void setMovBanco(MovBanco movbanco)
    {
        this.movbanco = movbanco;
    }

    public String getNombre()
    {
        return nombre;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public Date getFecha()
    {
        return fecha;
    }

    public void setFecha(Date fecha)
    {
        this.fecha = fecha;
    }

    public String getFormaPago()
    {
        return formapago;
    }

    public void setFormaPago(String formapago)
    {
        this.formapago = formapago;
    }

    public Double getMonto()
    {
        return monto;
    }

    public void setMonto(Double monto)
    {
        this.monto = monto;
    }

    public String getEstado()
    {
        return estado;
    }

    public void setEstado(String estado)
    {
        this.estado = estado;
    }

    public String getDato1()
    {
        return dato1;
    }

    public void setDato1(String dato1)
    {
        this.dato1 = dato1;
    }

    public String getDato2()
    {
        return dato2;
    }

    public void setDato2(String dato2)
    {
        this.dato2 = dato2;
    }
}
