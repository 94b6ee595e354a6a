package brimevel.bns;

/**
 * One bill or coin of the cash count, as listed by Tools.getDenominacionList: its id, the text
 * shown for it (for example " Q 100.00") and its face value.
 */
public class DenominacionMoneda
{
    private Integer iddenominacion;
    private String descripcion;
    private Double valor;

    public Integer getIddenominacion()
    {
        return iddenominacion;
    }

    public void setIddenominacion(Integer iddenominacion)
    {
        this.iddenominacion = iddenominacion;
    }

    public String getDescripcion()
    {
        return descripcion;
    }

    public void setDescripcion(String descripcion)
    {
        this.descripcion = descripcion;
    }

    public Double getValor()
    {
        return valor;
    }

    public void setValor(Double valor)
    {
        this.valor = valor;
    }
}
