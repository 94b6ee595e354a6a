package brimevel.rpt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.com.DBM;
import brimevel.stm.ent.Bitacora;

/**
 * Read-only table of the audit log (Bitacora) for a date range, in the order the entries were
 * written. Columns are matched by index.
 */
public class BitacoraTM extends AbstractTableModel {

    protected String[] columnNames = new String[5];
    List<Bitacora> bitacoraList;
    /**
     * The hour is shown as text, since the table renders Date cells as dates only.
     */
    private final SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm:ss");

    public BitacoraTM() {
        columnNames[0] = "Fecha";
        columnNames[1] = "Hora";
        columnNames[2] = "Usuario";
        columnNames[3] = "Terminal";
        columnNames[4] = "Descripcion";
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
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Bitacora bitacora = bitacoraList.get(row);
        switch (column) {
            case 0:
                return bitacora.getFecha();
            case 1:
                if (bitacora.getHora() != null) {
                    return formatoHora.format(bitacora.getHora());
                }
                return null;
            case 2:
                if (bitacora.getUsuario() != null) {
                    return bitacora.getUsuario().getNombre();
                }
                return null;
            case 3:
                // Terminals show their description, or their computer name when they have none.
                if (bitacora.getTerminal() != null) {
                    return bitacora.getTerminal().toString();
                }
                return null;
            case 4:
                return bitacora.getDescripcion();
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
        return bitacoraList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Entries dated between fecha1 and fecha2, both included. On failure the error is logged and
     * the previous list is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT b FROM Bitacora b WHERE b.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY b.fecha, b.hora, b.idbitacora", Bitacora.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            bitacoraList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(BitacoraTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
