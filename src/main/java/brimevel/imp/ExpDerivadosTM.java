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
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Derivados;

/**
 * One row per enabled derived product, ordered by description, with the code and description of
 * its root article first. The columns follow the derivados.xls layout that ImpDerivadosTM reads,
 * so an exported sheet can be imported again. The three price columns hold the prices named
 * Precio1, Precio2 and Precio3, the same names the derivados import assigns.
 */
public class ExpDerivadosTM extends AbstractTableModel 
{
protected String[] columnNames = new String[11];
List<Derivados> dataList;
/**
 * Price names in column order: index 0 is precio1, 1 is precio2 and 2 is precio3.
 */
private final String[] nombresprecio = {"Precio1", "Precio2", "Precio3"};
/**
 * The three prices of each derived product by idproducto. A missing assignment leaves its slot
 * null.
 */
private Map<Integer, Double[]> preciosMap;

    public ExpDerivadosTM() {
        columnNames[0] = "codigoraiz";
        columnNames[1] = "articuloraiz";
        columnNames[2] = "codigo";
        columnNames[3] = "codbar";
        columnNames[4] = "descripcion";
        columnNames[5] = "detalle";
        columnNames[6] = "costo";
        columnNames[7] = "precio1";
        columnNames[8] = "precio2";
        columnNames[9] = "precio3";
        columnNames[10] = "umedida";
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
            case 6:
            case 7:
            case 8:
            case 9:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col) 
    {
        Derivados derivado = dataList.get(row);
        switch (col) {
            case 0:
                return derivado.getArticulo().getCodigo();
            case 1:
                return derivado.getArticulo().getDescripcion();
            case 2:
                return derivado.getCodigo();
            case 3:
                return derivado.getCodBar();
            case 4:
                return derivado.getDescripcion();
            case 5:
                return derivado.getDetalle();
            case 6:
                return derivado.getCosto();
            case 7:
            case 8:
            case 9:
                Double[] precios = preciosMap.get(derivado.getIdproducto());
                if (precios != null)
                    return precios[col - 7];
                return null;
            case 10:
                // Written as "description,units", the form the import splits on the comma. For
                // example "Caja,12.0".
                if (derivado.getUnidad() != null)
                    return derivado.getUnidad().getDescripcion() + "," + derivado.getUnidad().getUnidades();
                return null;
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
            Query qr = em.createQuery("SELECT d FROM Derivados d WHERE d.estado = :estado " +
                    "ORDER BY d.descripcion", Derivados.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Derivados> derivadoslist = qr.getResultList();
            // One query brings the assignments of the three price names for every enabled
            // product; products that are not derived products are never looked up in the map.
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
            dataList = derivadoslist;
        }
        catch (Exception ex) {
            Logger.getLogger(ExpDerivadosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
