/*
 * Serves a table of client credit notes whose columns depend on the tax regime read when the model
 * is built: without FEL there are 11 headers, and under FEL there are 13, with the FEL serie and
 * number added after the internal number. cargarDatos fills notasList from one date-range query.
 * getColumnClass and getValueAt map a column index to its header through getColumnName, then
 * switch on that header, so every header needs a matching case label. getRowCount expects
 * cargarDatos to have loaded the list first.
 */
package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoEstadoDoc;
import brimevel.stm.enu.TipoRegimen;

/**
 * Read-only table of client credit notes for a date range. Cells are looked up by column header,
 * so the headers and the switch cases must stay in step.
 */
public class NotasCreditoCTM extends AbstractTableModel {

    /**
     * Built once in the constructor from a comma list. Its length, 11 or 13, is what
     * getColumnCount returns, and every column lookup goes through it.
     */
    protected String[] columnNames;
    /**
     * Holds the rows in the order cargarDatos's query returned them. The table's row index reads
     * it directly.
     */
    List<NotasCreditoC> notasList;

    public NotasCreditoCTM() {
        // The split is on bare commas, so each header, inner spaces included, must match its case
        // label exactly, or its cells fall to the default null.
        String cols = "Fecha,Documento,Numero,CodigoC,NIT,Cliente,Venta,Monto,Saldo,Observaciones,Estado";
        // Under FEL the certified serie and number follow the internal number.
        if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL) {
            cols = "Fecha,Documento,Numero,Serie FEL,Numero FEL,CodigoC,NIT,Cliente,Venta,Monto,Saldo,Observaciones,Estado";
        }
        // The regime is read only here, so a model keeps the same column set for its whole life.
        columnNames = cols.split(",");
    }

    @Override
    public String getColumnName(int column) {
        // A negative index yields an empty header, which both switches send to their default case.
        // An index at or past the length throws ArrayIndexOutOfBoundsException.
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
        String colname = getColumnName(column);
        // Uses the same header lookup as getValueAt. Without FEL, column 3 is "CodigoC" and
        // reports String. Under FEL, column 3 is "Serie FEL" (String) and column 4 is "Numero FEL"
        // (Long).
        switch (colname) {
            case "Fecha":
                return Date.class;
            case "Numero":
            case "Numero FEL":
                return Long.class;
            case "Monto":
            case "Saldo":
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        NotasCreditoC nota = notasList.get(row);
        String colname = getColumnName(column);
        // The "Serie FEL" and "Numero FEL" cases are reached only when the constructor added those
        // headers.
        switch (colname) {
            case "Fecha":
                return nota.getFecha();
            case "Documento":
                // Documento, cliente and estado are null-checked, so a note without them gives a
                // null cell instead of throwing.
                if (nota.getDocumento() != null) {
                    return nota.getDocumento().toString();
                }
                return null;
            case "Numero":
                return nota.getNumero();
            case "Serie FEL":
                return nota.getSerieFEL();
            case "Numero FEL":
                return nota.getNumeroFEL();
            case "CodigoC":
                if (nota.getCliente() != null) {
                    return nota.getCliente().getCodigo();
                }
                return null;
            case "NIT":
                if (nota.getCliente() != null) {
                    return nota.getCliente().getNit();
                }
                return null;
            case "Cliente":
                if (nota.getCliente() != null) {
                    return nota.getCliente().getNombre();
                }
                return null;
            case "Venta":
                // Only a note made from a return has the sale it returns. For example
                // "Factura No. 15".
                if (nota.getVenta() != null) {
                    return nota.getVenta().toString();
                }
                return null;
            // Annulled notes show 0.0, so a summed column counts the others only.
            case "Monto":
                // The == comparison also takes a null estado, which is not ANULADO and therefore
                // shows the stored amount.
                if (nota.getEstado() == TipoEstadoDoc.ANULADO) {
                    return 0.0;
                }
                return nota.getMonto();
            case "Saldo":
                if (nota.getEstado() == TipoEstadoDoc.ANULADO) {
                    return 0.0;
                }
                return nota.getSaldo();
            case "Observaciones":
                return nota.getObservaciones();
            case "Estado":
                if (nota.getEstado() != null) {
                    return nota.getEstado().toString();
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Does nothing. isCellEditable is false for every cell, so the table has no edits to store.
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
            Query qr = em.createQuery("SELECT n FROM NotasCreditoC n WHERE n.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY n.fecha, n.numero", NotasCreditoC.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            notasList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(NotasCreditoCTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
