package brimevel.bns;

/**
 * A taxpayer's data as answered by a web service lookup by NIT or CUI: the id the service
 * returned, the registered name and the address (null when the service gives none, as for a CUI).
 */
public class ClientesWS
{
    private String nit;
    private String nombre;
    private String direccion;

    public String getNit()
    {
        return nit;
    }

    public void setNit(String nit)
    {
        this.nit = nit;
    }

    public String getNombre()
    {
        return nombre;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public String getDireccion()
    {
        return direccion;
    }

    public void setDireccion(String direccion)
    {
        this.direccion = direccion;
    }
}
