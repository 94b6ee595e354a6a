package brimevel.bns;

import java.util.Date;
import java.util.List;

/**
 * Snapshot of a warehouse operation written to XML by Tools.guardarOperacionXML. References are
 * kept as ids: the client, seller and amount of a sale, the supplier and amount of a purchase,
 * the warehouse, and the document with its number when there is one. Ids that do not apply stay
 * null.
 */
public class OperacionBns
{
    private Integer idalmacen;
    private Integer iddocumento;
    private Long numero;
    private Date fecha;
    private Integer idcliente;
    private Integer idvendedor;
    private Integer idproveedor;
    private Double monto;
    private String observaciones;
    private List<DetalleOperacionBns> detalleList;

    public Integer getIdalmacen()
    {
        return idalmacen;
    }

    public void setIdalmacen(Integer idalmacen)
    {
        this.idalmacen = idalmacen;
    }

    public Integer getIddocumento()
    {
        return iddocumento;
    }

    public void setIddocumento(Integer iddocumento)
    {
        this.iddocumento = iddocumento;
    }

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

    public Integer getIdcliente()
    {
        return idcliente;
    }

    public void setIdcliente(Integer idcliente)
    {
        this.idcliente = idcliente;
    }

    public Integer getIdvendedor()
    {
        return idvendedor;
    }

    public void setIdvendedor(Integer idvendedor)
    {
        this.idvendedor = idvendedor;
    }

    public Integer getIdproveedor()
    {
        return idproveedor;
    }

    public void setIdproveedor(Integer idproveedor)
    {
        this.idproveedor = idproveedor;
    }

    public Double getMonto()
    {
        return monto;
    }

    public void setMonto(Double monto)
    {
        this.monto = monto;
    }

    public String getObservaciones()
    {
        return observaciones;
    }

    public void setObservaciones(String observaciones)
    {
        this.observaciones = observaciones;
    }

    public List<DetalleOperacionBns> getDetalleList()
    {
        return detalleList;
    }

    public void setDetalleList(List<DetalleOperacionBns> detalleList)
    {
        this.detalleList = detalleList;
    }
}
