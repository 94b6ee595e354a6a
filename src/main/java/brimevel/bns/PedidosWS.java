package brimevel.bns;

import java.util.Date;
import java.util.List;

/**
 * An order or dispatch as the web shop service returns it, read from its JSON by field name:
 * the document number, the date, the notes and the lines in detalleList.
 */
public class PedidosWS
{
    private Long numero;
    private Date fecha;
    private String observaciones;
    private List<DetallePedidoWS> detalleList;

    public Long getNumero()
    {
        return numero;
    }

    public void setNumero(Long numero)
    {
        this.numero = numero;
    }

    public Date getFecha()
    {
        return fecha;
    }

    public void setFecha(Date fecha)
    {
        this.fecha = fecha;
    }

    public String getObservaciones()
    {
        return observaciones;
    }

    public void setObservaciones(String observaciones)
    {
        this.observaciones = observaciones;
    }

    public List<DetallePedidoWS> getDetalleList()
    {
        return detalleList;
    }

    public void setDetalleList(List<DetallePedidoWS> detalleList)
    {
        this.detalleList = detalleList;
    }
}
