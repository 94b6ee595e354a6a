package brimevel.bns;

import java.util.Date;

/**
 * Marker of a cash cut found by Tools.getCorteCaja: the cut's operation id, its date and its
 * creation time. Movements after the cut are those dated from fecha on and created after
 * fechacr.
 */
public class RegistroCr
{
    private final Integer idoperacion;
    private final Date fecha;
    private final Date fechacr;

    public RegistroCr(Integer idoperacion, Date fecha, Date fechacr)
    {
        this.idoperacion = idoperacion;
        this.fecha = fecha;
        this.fechacr = fechacr;
    }

    public Integer getIdoperacion()
    {
        return idoperacion;
    }

    public Date getFecha()
    {
        return fecha;
    }

    public Date getFechaCr()
    {
        return fechacr;
    }
}
