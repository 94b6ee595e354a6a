package brimevel.bns;

import java.util.List;

/**
 * One entry of the report catalog. A category carries its three-letter code, the bitmask of all
 * its reports and the list of its reports; a report is a CategoriaReporte itself with only a
 * description and its own bit.
 */
public class CategoriaReporte
{
    private String descripcion;
    private String codigo;
    private int value;
    private List<CategoriaReporte> reportesList;

    /**
     * A report, or a category built from a group's permission string, where the code is not
     * needed and stays null.
     */
    public CategoriaReporte(String descripcion, int value)
    {
        this(descripcion, null, value);
    }

    public CategoriaReporte(String descripcion, String codigo, int value)
    {
        this.descripcion = descripcion;
        this.codigo = codigo;
        this.value = value;
    }

    public String getDescripcion()
    {
        return descripcion;
    }

    public String getCodigo()
    {
        return codigo;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Null until setReportesList is called; reports themselves never get one.
     */
    public List<CategoriaReporte> getReportesList()
    {
        return reportesList;
    }

    public void setReportesList(List<CategoriaReporte> reportesList)
    {
        this.reportesList = reportesList;
    }

    /**
     * The description, which is what the category combo shows and what ReportesForm compares
     * against ("Clientes", "Almacenes", ...).
     */
    @Override
    public String toString()
    {
        return descripcion;
    }
}
