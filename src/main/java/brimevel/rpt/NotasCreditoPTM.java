/*
 * Serves a table of supplier credit notes with ten fixed columns. cargarDatos fills notasList from
 * one date-range query. getColumnClass and getValueAt both switch on the column index, so the
 * header array and the two switches must keep the same order. getRowCount expects cargarDatos to
 * have loaded the list first.
 */
package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.com.DBM;
import brimevel.ent.NotasCreditoP;
import brimevel.enu.TipoEstadoDoc;

/**
 * Read-only table of the credit notes received from suppliers for a date range. Columns are fixed
 * and matched by index.
 */
public class NotasCreditoPTM extends AbstractTableModel {

    /**
     * The index order set in the constructor is what both switches follow, so moving a header
     * means renumbering both switches.
     */
    protected String[] columnNames = new String[10];
    /**
     * Holds the rows in the order the query returned them. The table's row index reads it
     * directly.
     */
    List<NotasCreditoP> notasList;

    public NotasCreditoPTM() {
        columnNames[0] = "Fecha";
        columnNames[1] = "Documento";
        columnNames[2] = "Numero";
        columnNames[3] = "Codigo";
        columnNames[4] = "NIT";
        columnNames[5] = "Proveedor";
        columnNames[6] = "Monto";
        columnNames[7] = "Saldo";
        columnNames[8] = "Observaciones";
        columnNames[9] = "Estado";
    }

    @Override
    public String getColumnName(int column) {
        // A negative index yields an empty header. An index at or past 10 throws
        // ArrayIndexOutOfBoundsException.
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
        // Column 0 is the date, 2 the number, and 6 and 7 are Monto and Saldo. JTable chooses each
        // column's renderer and comparison from these classes.
        switch (column) {
            case 0:
                return Date.class;
            case 2:
                return Long.class;
            case 6:
            case 7:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        NotasCreditoP nota = notasList.get(row);
        switch (column) {
            case 0:
                return nota.getFecha();
            case 1:
                // Documento and proveedor are null-checked, so a note without either gives null
                // cells instead of throwing.
                if (nota.getDocumento() != null) {
                    return nota.getDocumento().toString();
                }
                return null;
            case 2:
                return nota.getNumero();
            case 3:
                if (nota.getProveedor() != null) {
                    return nota.getProveedor().getCodigo();
                }
                return null;
            case 4:
                if (nota.getProveedor() != null) {
                    return nota.getProveedor().getNit();
                }
                return null;
            case 5:
                if (nota.getProveedor() != null) {
                    return nota.getProveedor().getNombre();
                }
                return null;
            // Annulled notes show 0.0, so a summed column counts the others only.
            case 6:
                // A null estado is not ANULADO, so such a note shows its stored amount.
                if (nota.getEstado() == TipoEstadoDoc.ANULADO) {
                    return 0.0;
                }
                return nota.getMonto();
            case 7:
                if (nota.getEstado() == TipoEstadoDoc.ANULADO) {
                    return 0.0;
                }
                return nota.getSaldo();
            case 8:
                return nota.getObservaciones();
            case 9:
                // A note with no estado gives a null cell.
                if (nota.getEstado() != null) {
                    return nota.getEstado().toString();
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Does nothing, because no cell is editable.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos succeeds.
        return notasList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Notes dated between fecha1 and fecha2, both included, in every state. On failure the error
     * is logged and the previous list is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        // Creates a new manager for each load and closes it in finally, whether the query succeeds
        // or throws.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Notes with the same date are ordered by number.
            Query qr = em.createQuery("SELECT n FROM NotasCreditoP n WHERE n.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY n.fecha, n.numero", NotasCreditoP.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            notasList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(NotasCreditoPTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
