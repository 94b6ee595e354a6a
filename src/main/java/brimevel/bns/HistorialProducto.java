package brimevel.bns;

import java.util.Date;

/**
 * History panel of an article: its shelf location and notes, and the supplier, date and document
 * of its latest purchase and the client, date and document of its latest sale. Fields that were
 * not found stay null.
 */
public class HistorialProducto
{
    private String ubicacion;
    private String observaciones;
    private String proveedor;
    private Date fechaent;
    private String docentrada;
    private String cliente;
    private Date fechasal;
    private String docsalida;

    public String getUbicacion()
    {
        return ubicacion;
    }

    public void setUbicacion(String ubicacion)
    {
        this.ubicacion = ubicacion;
    }

    public String getObservaciones()
    {
        return observaciones;
    }

    public void setObservaciones(String observaciones)
    {
        this.observaciones = observaciones;
    }

    public String getProveedor()
    {
        return proveedor;
    }

    public void setProveedor(String proveedor)
    {
        this.proveedor = proveedor;
    }

    public Date getFechaEnt()
    {
        return fechaent;
    }

    public void setFechaEnt(Date fechaent)
    {
        this.fechaent = fechaent;
    }

    /**
     * Document of the latest purchase, e.g. "Factura No. 15".
     */
    public String getDocEntrada()
    {
        return docentrada;
    }

    public void setDocEntrada(String docentrada)
    {
        this.docentrada = docentrada;
    }

    public String getCliente()
    {
        return cliente;
    }

    public void setCliente(String cliente)
    {
        this.cliente = cliente;
    }

    public Date getFechaSal()
    {
        return fechasal;
    }

    public void setFechaSal(Date fechasal)
    {
        this.fechasal = fechasal;
    }

    public String getDocSalida()
    {
        return docsalida;
    }

    public void setDocSalida(String docsalida)
    {
        this.docsalida = docsalida;
    }
}
