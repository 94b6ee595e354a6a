/*
 * Builds a fixed catalog of report categories and decodes a user group's report permissions
 * against it. The constructor fills dataList once; each category has a three-letter code, a
 * description and child reports, and each child report carries one bit value. setReportesGrupo
 * parses a comma-separated string of code-plus-number tokens and stores in categoriasList only
 * those categories whose code resolves. Each of those categories gets the child reports whose bit
 * is set in the number. Which categories and reports exist depends on Sistema settings read when
 * the object is constructed.
 */
package brimevel.bns;

import java.util.ArrayList;
import java.util.List;

import brimevel.Sistema;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.enu.TipoRegimen;

public class ReportesList {
    /**
     * Master catalog, in insertion order, built only by setReportes; every lookup and the
     * permission filter search it linearly.
     */
    private List<CategoriaReporte> dataList;
    /**
     * Stays null until setReportesGrupo runs; each call replaces it with a new list.
     */
    private List<CategoriaReporte> categoriasList;
    public ReportesList()
    {
        setReportes();
    }
    /**
     * Compares the code exactly and returns the first match, or null when no category has that
     * code, for example "sat" when the SAT category was not built.
     */
    public String getDescripcion(String codigo)
    {
        for (CategoriaReporte categoria : dataList)
        {
            if (categoria.getCodigo().equals(codigo))
            {
                return categoria.getDescripcion();
            }
        }
        return null;
    }
    /**
     * Reverse of getDescripcion: returns the first category whose description matches exactly, or
     * null.
     */
    public String getCodigo(String descripcion)
    {
        for (CategoriaReporte categoria : dataList)
        {
            if (categoria.getDescripcion().equals(descripcion))
            {
                return categoria.getCodigo();
            }
        }
        return null;
    }
    public int getValueRep(String categoria, String reporte)
    {
        return 0;
    }
    public List<CategoriaReporte> getDataList()
    {
        return dataList;
    }
    public List<CategoriaReporte> getCategoriasList()
    {
        return categoriasList;
    }
    /**
     * Each token is a three-letter category code followed by a decimal bitmask of allowed reports,
     * e.g. "vnd5" gives Vendedores with Cuentas por Vendedor (1) and Clientes por Vendedor (4).
     */
    public void setReportesGrupo(GrupoUsuarios grupo)
    {
        String descripcion;
        String reportes="";
        // A null group falls back to the built-in string. A group whose getReportes is null leaves
        // reportes empty, which yields an empty categoriasList.
        if (grupo != null)
        {
            if (grupo.getReportes() != null)
                reportes = grupo.getReportes();
        }
        else
            reportes = "pro31,alm16383,prv511,cli65535,vnd7,cja1,bnc7,ors1,sat31,sis7";
        // Splitting "" yields one empty token, and the isEmpty check skips it.
        String[] resultlist = reportes.split(",");
        int value;
        categoriasList = new ArrayList<>();
        for(String data : resultlist)
        {
            if (!data.isEmpty())
            {
                // Tokens must be at least three characters long, or substring throws. Tokens whose
                // prefix matches no catalog code are dropped silently.
                if ((descripcion = getDescripcion(data.substring(0, 3))) != null)
                {
                    // The rest of the token must be a plain integer, or parseInt throws a
                    // NumberFormatException and stops the whole rebuild part way.
                    value = Integer.parseInt(data.substring(3));
                    // The category copy holds the parsed mask as its value, not the catalog's
                    // value.
                    CategoriaReporte categoria = new CategoriaReporte(descripcion, value);
                    categoria.setReportesList(getReportesList(descripcion, value));
                    categoriasList.add(categoria);
                }
            }
        }
    }
    /**
     * A report is kept only when all its bits are in value. With value 5, reports 1 and 4 pass,
     * because (1 & 5) == 1, but report 2 fails, because (2 & 5) == 0. A report valued 0 would
     * always pass.
     */
    private List<CategoriaReporte> getReportesList(String descripcion, int value)
    {
        List<CategoriaReporte> resultlist = new ArrayList<>();
        for (CategoriaReporte categoria : dataList)
        {
            if(categoria.getDescripcion().equals(descripcion))
            {
                for (CategoriaReporte reporte : categoria.getReportesList())
                    if ((reporte.getValue() & value) == reporte.getValue())
                    {
                        resultlist.add(reporte);
                    }
                // Stops at the first category with that description, so a duplicate description
                // later in dataList is never consulted.
                break;
            }
        }
        return resultlist;
    }
    /**
     * Called only from the constructor, so later changes to the Sistema flags are not reflected in
     * an existing instance.
     */
    private void setReportes()
    {
        dataList = new ArrayList<>();
        CategoriaReporte categorias;
        List<CategoriaReporte> list;
        //Productos
        categorias = new CategoriaReporte("Productos", "pro", 31);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Listado de Precios",1));
        list.add(new CategoriaReporte("Listado de Precios por Descripcion",2));
        list.add(new CategoriaReporte("Existencias, Costo y Precio",4));
        list.add(new CategoriaReporte("Existencias, Costos y Precios sin IVA",8));
        list.add(new CategoriaReporte("Numeros de Serie",16));
        categorias.setReportesList(list);
        dataList.add(categorias);
        //Almacenes
        categorias = new CategoriaReporte("Almacenes", "alm", 16383);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Existencias",1));
        list.add(new CategoriaReporte("Kardex",2));
        list.add(new CategoriaReporte("Entradas",4));
        list.add(new CategoriaReporte("Detalle Entradas",8));
        list.add(new CategoriaReporte("Salidas",16));
        list.add(new CategoriaReporte("Detalle Salidas",32));
        list.add(new CategoriaReporte("Ajuste de Inventario",64));
        list.add(new CategoriaReporte("Inventario",128));
        list.add(new CategoriaReporte("Movimiento SubProductos",256));
        // The bit 512 is only present when Sistema reports fechas de vencimiento enabled;
        // otherwise a mask including 512 simply grants nothing extra.
        if (Sistema.getInstance().isFechaVen())
            list.add(new CategoriaReporte("Fechas de Vencimiento",512));
        list.add(new CategoriaReporte("Kardex Almacen",1024));
        list.add(new CategoriaReporte("Traspasos",2048));
        list.add(new CategoriaReporte("Detalle Traspasos",4096));
        list.add(new CategoriaReporte("Stock Almacen",8192));
        categorias.setReportesList(list);
        dataList.add(categorias);
        //Proveedores
        categorias = new CategoriaReporte("Proveedores", "prv", 511);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Compras",2));
        list.add(new CategoriaReporte("Detalle de Compras",4));
        list.add(new CategoriaReporte("Cuentas por Pagar",8));
        list.add(new CategoriaReporte("Detalle Cuentas por Pagar",16));
        list.add(new CategoriaReporte("Detalle Pagos",32));
        list.add(new CategoriaReporte("Notas de Credito",64));
        list.add(new CategoriaReporte("Notas de Debito",128));
        list.add(new CategoriaReporte("Ordenes de Compra",256));
        categorias.setReportesList(list);
        dataList.add(categorias);
        //Clientes
        categorias = new CategoriaReporte("Clientes", "cli", 65535);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Listado de Clientes",1));
        list.add(new CategoriaReporte("Ventas",2));
        list.add(new CategoriaReporte("Detalle de Ventas",4));
        list.add(new CategoriaReporte("Ventas y Utilidad",16));
        list.add(new CategoriaReporte("Resumen de Ventas",32));
        list.add(new CategoriaReporte("Consignaciones",64));
        list.add(new CategoriaReporte("Detalle de Consignaciones",128));
        list.add(new CategoriaReporte("Cuentas por Cobrar",256));
        list.add(new CategoriaReporte("Detalle Cuentas por Cobrar",512));
        list.add(new CategoriaReporte("Detalle Cobros",1024));
        list.add(new CategoriaReporte("Notas de Credito",2048));
        list.add(new CategoriaReporte("Notas de Debito",4096));
        list.add(new CategoriaReporte("Pedidos",8192));
        list.add(new CategoriaReporte("Detalle de Pedidos",16384));
        list.add(new CategoriaReporte("Consolidado de Productos",32768));
        categorias.setReportesList(list);
        dataList.add(categorias);
        //Vendedores
        categorias = new CategoriaReporte("Vendedores", "vnd", 7);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Cuentas por Vendedor",1));
        list.add(new CategoriaReporte("Ventas por Vendedor",2));
        list.add(new CategoriaReporte("Clientes por Vendedor",4));
        categorias.setReportesList(list);
        dataList.add(categorias);
        //Cajas
        categorias = new CategoriaReporte("Caja", "cja", 1);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Operaciones de Cajas",1));
        categorias.setReportesList(list);
        dataList.add(categorias);
        //Bancos
        categorias = new CategoriaReporte("Bancos", "bnc", 3);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Estados de Cuenta",1));
        list.add(new CategoriaReporte("Operaciones de Cuentas",2));
        categorias.setReportesList(list);
        dataList.add(categorias);
        //Ordenes
        categorias = new CategoriaReporte("Ordenes Servicio", "ors", 1);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Ordenes por Fecha",1));
        categorias.setReportesList(list);
        dataList.add(categorias);
        //Resoluciones SAT
        if (Sistema.getInstance().getTipoRegimen() != TipoRegimen.NINGUNO)
        {
            // Only reached when the regimen is not NINGUNO; without it, "sat" tokens fail
            // getDescripcion and are skipped.
            categorias = new CategoriaReporte("SAT","sat", 31);
            list = new ArrayList<>();
            list.add(new CategoriaReporte("Bitacora de Resoluciones", 1));
            list.add(new CategoriaReporte("Ventas por Resolucion",2));
            list.add(new CategoriaReporte("Ventas por Resolucion(Anuladas)",4));
            list.add(new CategoriaReporte("Resumen Ventas por Resolucion",8));
            list.add(new CategoriaReporte("Resumen Ventas por Resolucion(Anuladas)",16));
            categorias.setReportesList(list);
            dataList.add(categorias); 
        }
        //Sistema
        categorias = new CategoriaReporte("Sistema","sis", 7);
        list = new ArrayList<>();
        list.add(new CategoriaReporte("Bitacora", 1));
        list.add(new CategoriaReporte("Gastos",2));
        list.add(new CategoriaReporte("Ventas en Espera",4));
        categorias.setReportesList(list);
        dataList.add(categorias);
    }
}
