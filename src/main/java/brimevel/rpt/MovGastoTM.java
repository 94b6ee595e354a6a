package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.com.DBM;
import brimevel.ent.MovGasto;

/**
 * Read-only table of the expenses assigned to cash or bank outflows, one row per MovGasto. The
 * amount and the account come from the movement the expense row points to, the cash movement or
 * the bank movement named by its type.
 */
public class MovGastoTM extends AbstractTableModel {

    protected String[] columnNames = new String[7];
    List<MovGasto> gastosList;

    public MovGastoTM() {
        columnNames[0] = "Fecha";
        columnNames[1] = "Gasto";
        columnNames[2] = "Tipo";
        columnNames[3] = "Documento";
        columnNames[4] = "Descripcion";
        columnNames[5] = "Cuenta";
        columnNames[6] = "Monto";
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return Date.class;
            case 6:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        MovGasto movgasto = gastosList.get(row);
        switch (column) {
            case 0:
                return movgasto.getOperacion().getFecha();
            case 1:
                return movgasto.getGasto().getDescripcion();
            case 2:
                if (movgasto.getGasto().getTipo() != null) {
                    return movgasto.getGasto().getTipo().toString();
                }
                return null;
            case 3:
                // "<documento> No. <numero>", or the operation's description without a document.
                return movgasto.getOperacion().toString();
            case 4:
                return movgasto.getDescripcion();
            case 5:
                // The cash box for cash outflows, the bank account for bank ones. Only the
                // movement named by the type exists, the other reads as null.
                if (movgasto.getMovBanco() != null) {
                    return movgasto.getMovBanco().getCuenta().getNombreCuenta();
                } else if (movgasto.getMovCaja() != null) {
                    return movgasto.getMovCaja().getCaja().getDescripcion();
                }
                return null;
            case 6:
                // An expense is an outflow, so its amount is the movement's egreso.
                if (movgasto.getMovBanco() != null) {
                    return movgasto.getMovBanco().getEgreso();
                } else if (movgasto.getMovCaja() != null) {
                    return movgasto.getMovCaja().getEgreso();
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos succeeds.
        return gastosList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Loads the expenses whose cash operation is dated between fecha1 and fecha2, both included,
     * in the order the operations were made. On failure the error is logged and the previous list
     * is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT m FROM MovGasto m WHERE m.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY m.idoperacion.fecha, m.idoperacion.fechacr", MovGasto.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            gastosList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(MovGastoTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
