package brimevel.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;

import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.AsignacionPrecios;

/**
 * One row per enabled article, ordered by description. The column names are the header names
 * ImpArticulosTM reads, so an exported sheet saved as articulos.xls can be imported again. The
 * three price columns hold the prices named Precio1, Precio2 and Precio3, the same names the
 * articles import assigns.
 */
public class ExpArticulosTM extends AbstractTableModel 
{
protected String[] columnNames = new String[16];
List<Articulos> dataList;
/**
 * Price names in column order: index 0 is precio1, 1 is precio2 and 2 is precio3.
 */
private final String[] nombresprecio = {"Precio1", "Precio2", "Precio3"};
/**
 * The three prices of each article by idproducto. A missing assignment leaves its slot null.
 */
private Map<Integer, Double[]> preciosMap;

    public ExpArticulosTM() {
        columnNames[0] = "codigo";
        columnNames[1] = "codbar";
        columnNames[2] = "descripcion";
        columnNames[3] = "familia";
        columnNames[4] = "marca";
        columnNames[5] = "categoria";
        columnNames[6] = "clasificacion";
        columnNames[7] = "detalle";
        columnNames[8] = "serie";
        columnNames[9] = "costo";
        columnNames[10] = "costoneto";
        columnNames[11] = "precio1";
        columnNames[12] = "precio2";
        columnNames[13] = "precio3";
        columnNames[14] = "umedida";
        columnNames[15] = "paquetes";
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return this.columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public Class getColumnClass(int col) {
        switch (col) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col) 
    {
        Articulos articulo = dataList.get(row);
        switch (col) {
            case 0:
                return articulo.getCodigo();
            case 1:
                return articulo.getCodBar();
            case 2:
                return articulo.getDescripcion();
            case 3:
                if (articulo.getFamilia() != null)
                    return articulo.getFamilia().getDescripcion();
                return null;
            case 4:
                if (articulo.getMarca() != null)
                    return articulo.getMarca().getDescripcion();
                return null;
            case 5:
                if (articulo.getCategoria() != null)
                    return articulo.getCategoria().getDescripcion();
                return null;
            case 6:
                if (articulo.getClasificacion() != null)
                    return articulo.getClasificacion().getDescripcion();
                return null;
            case 7:
                return articulo.getDetalle();
            case 8:
                // The import sets serie only for "si", in any case.
                if (articulo.isSerie())
                    return "Si";
                return "No";
            case 9:
                return articulo.getCosto();
            case 10:
                return articulo.getCostoNeto();
            case 11:
            case 12:
            case 13:
                Double[] precios = preciosMap.get(articulo.getIdproducto());
                if (precios != null)
                    return precios[col - 11];
                return null;
            case 14:
                // Written as "description,units", the form the import splits on the comma. For
                // example "Caja,12.0".
                if (articulo.getUnidad() != null)
                    return articulo.getUnidad().getDescripcion() + "," + articulo.getUnidad().getUnidades();
                return null;
            case 15:
                return articulo.getPacks();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {

    }

    public int getRowCount() {
        return dataList.size();
    }

    public int getColumnCount() {
        return this.columnNames.length;
    }

    public void cargarDatos() 
    {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();

            // If a query throws, the table shows zero rows rather than failing on null.
            dataList = new ArrayList<>();
            preciosMap = new HashMap<>();
            Query qr = em.createQuery("SELECT a FROM Articulos a WHERE a.estado = :estado " +
                    "ORDER BY a.descripcion", Articulos.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Articulos> articuloslist = qr.getResultList();
            // One query brings the assignments of the three price names for every enabled
            // product; products that are not articles are never looked up in the map.
            qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto.estado = :estado " +
                    "AND (a.idprecio.descripcion = :precio1 OR a.idprecio.descripcion = :precio2 OR " +
                    "a.idprecio.descripcion = :precio3)", AsignacionPrecios.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            qr.setParameter("precio1", nombresprecio[0]);
            qr.setParameter("precio2", nombresprecio[1]);
            qr.setParameter("precio3", nombresprecio[2]);
            List<AsignacionPrecios> asignacionlist = qr.getResultList();
            for (AsignacionPrecios asignacion : asignacionlist) {
                Double[] precios = preciosMap.get(asignacion.getProducto().getIdproducto());
                if (precios == null) {
                    precios = new Double[3];
                    preciosMap.put(asignacion.getProducto().getIdproducto(), precios);
                }
                // The names are matched without regard to case, as the database compares them.
                // The selling price is exported, so a percentage price shows the amount it gives
                // on the product's cost rather than the percentage itself.
                for (int index = 0; index < nombresprecio.length; index++) {
                    if (nombresprecio[index].equalsIgnoreCase(asignacion.getPrecio().getDescripcion()))
                        precios[index] = asignacion.getValorPrecio(Sistema.getInstance().getDecimalesPre(), 
                                Sistema.getInstance().getRedondeoPrecio());
                }
            }
            dataList = articuloslist;
        }
        catch (Exception ex) {
            Logger.getLogger(ExpArticulosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
