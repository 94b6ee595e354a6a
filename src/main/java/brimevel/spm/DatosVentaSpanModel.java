package brimevel.spm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.spn.SpanModel;

import brimevel.alm.ent.DatosOperacion;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.stm.ent.DatosVarios;
import brimevel.stm.enu.TipoDatos;
import brimevel.stm.enu.TipoGrupo;

/**
 * The extra data of a sale (the enabled DatosVarios of the VENTAS group, in their order), four
 * label/value pairs per row. Each value is a DatosOperacion of the sale; the list goes to the
 * printed document under each field's key.
 */
public class DatosVentaSpanModel extends SpanModel {

    private static final int PARES = 4;

    private List<DatosVarios> datosvariosList;
    private List<DatosOperacion> datosList;
    private String descripTP;
    private int rows;

    public DatosVentaSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6", "Col7", "Col8"});
        datosvariosList = new ArrayList<>();
        descripTP = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d FROM DatosVarios d WHERE d.grupo = :grupo AND d.estado = :estado ORDER BY d.orden", DatosVarios.class);
            qr.setParameter("grupo", TipoGrupo.VENTAS.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            datosvariosList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(DatosVentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        // Field i sits in row i / 4, label at column 2 * (i % 4) and value right after it. The
        // first numeric field names the products total shown in the sales footer.
        int index = 0;
        for (DatosVarios dato : datosvariosList) {
            int row = index / PARES;
            int col = 2 * (index % PARES);
            addToLabelMap(row, col, " " + dato.getDescripcion() + ":");
            addToDataMap(row, col + 1, "dato" + index);
            if (descripTP == null && dato.getTipo() == TipoDatos.NUMERO) {
                descripTP = dato.getDescripcion();
            }
            index++;
        }
        // The rest of the last row is one blank label; with no fields the strip is one blank row.
        rows = Math.max(1, (datosvariosList.size() + PARES - 1) / PARES);
        int col = 2 * (datosvariosList.size() % PARES);
        if (datosvariosList.isEmpty() || col > 0) {
            addToLabelMap(rows - 1, col, "");
            addToSpanMap(rows - 1, col, 2 * PARES - col);
        }
        clearData();
    }

    @Override
    public int getRowCount() {
        return rows;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null || !dato.startsWith("dato")) {
            return null;
        }
        return datosList.get(Integer.parseInt(dato.substring(4))).getValor();
    }

    /**
     * Every field starts with no value.
     */
    @Override
    public void clearData() {
        super.clearData();
        datosList = new ArrayList<>();
        for (DatosVarios dato : datosvariosList) {
            DatosOperacion datoop = new DatosOperacion();
            datoop.setDato(dato);
            datosList.add(datoop);
        }
    }

    /**
     * Shows the values stored for the sale. A field the sale has no value for stays empty.
     */
    public void cargarDatos(Ventas venta) {
        clearData();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d FROM DatosOperacion d WHERE d.idoperacion = :operacion", DatosOperacion.class);
            qr.setParameter("operacion", venta);
            List<DatosOperacion> resultlist = qr.getResultList();
            for (DatosOperacion result : resultlist) {
                int index = datosvariosList.indexOf(result.getDato());
                if (index >= 0) {
                    datosList.set(index, result);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(DatosVentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        fireTableDataChanged();
    }

    public List<DatosOperacion> getDatosList() {
        return datosList;
    }

    /**
     * The description of the first numeric field, or null when there is none; the sales footer
     * shows the products total under it.
     */
    public String getDescripTP() {
        return descripTP;
    }
}
