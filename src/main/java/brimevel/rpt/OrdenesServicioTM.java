/*
 * Serves a table of service orders with thirteen fixed columns. cargarDatos fills ordenesList from
 * one date-range query. getColumnClass and getValueAt map a column index to its header through
 * getColumnName, then switch on the header text, so every header needs a matching case label.
 * getRowCount expects cargarDatos to have loaded the list first. In the Estado column, OPERADO is
 * shown as "CONCLUIDA".
 */
package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ent.OrdenesServicio;

/**
 * Read-only table of service orders for a date range, one row per order. Cells are looked up by
 * column header.
 */
public class OrdenesServicioTM extends AbstractTableModel {

    /**
     * Built once in the constructor. Its length of 13 is what getColumnCount returns.
     */
    protected String[] columnNames;
    /**
     * Holds the rows in the order the query returned them. The table's row index reads it
     * directly.
     */
    List<OrdenesServicio> ordenesList;

    public OrdenesServicioTM() {
        // The split is on bare commas. A header with spaces, such as "Fecha Entrega", must match
        // its case label character for character, or its cells fall to the default null.
        columnNames = "Almacen,Fecha,Documento,Numero,Fecha Entrega,NIT,Cliente,Vendedor,Equipo,Descripcion,Monto,Observaciones,Estado".split(",");
    }

    @Override
    public String getColumnName(int column) {
        // A negative index yields an empty header, which both switches send to their default case.
        // An index at or past 13 throws ArrayIndexOutOfBoundsException.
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
        // "Fecha" and "Fecha Entrega" both report Date, "Numero" reports Long, and "Monto" is the
        // only Double column.
        switch (colname) {
            case "Fecha":
            case "Fecha Entrega":
                return Date.class;
            case "Numero":
                return Long.class;
            case "Monto":
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        OrdenesServicio orden = ordenesList.get(row);
        String colname = getColumnName(column);
        switch (colname) {
            case "Almacen":
                // Almacen, cliente and vendedor are null-checked, giving a null cell when an order
                // has none of them.
                if (orden.getAlmacen() != null) {
                    return orden.getAlmacen().getDescripcion();
                }
                return null;
            case "Fecha":
                return orden.getFecha();
            case "Documento":
                return orden.getDocumento().toString();
            case "Numero":
                return orden.getNumero();
            case "Fecha Entrega":
                return orden.getFechaEntrega();
            case "NIT":
                if (orden.getCliente() != null) {
                    return orden.getCliente().getNit();
                }
                return null;
            case "Cliente":
                if (orden.getCliente() != null) {
                    return orden.getCliente().getNombre();
                }
                return null;
            case "Vendedor":
                if (orden.getVendedor() != null) {
                    return orden.getVendedor().getNombre();
                }
                return null;
            case "Equipo":
                return orden.getEquipo();
            case "Descripcion":
                return orden.getDescripcion();
            case "Monto":
                // Annulled orders show 0.0, so a summed column counts the others only.
                if (orden.getEstado() == TipoEstadoOpe.ANULADO) {
                    return 0.0;
                }
                return orden.getMonto();
            case "Observaciones":
                return orden.getObservaciones();
            case "Estado":
                // An operated order is finished, as the order search shows it.
                if (orden.getEstado() == TipoEstadoOpe.OPERADO) {
                    // The label is a fixed literal, so this column reads "CONCLUIDA" rather than
                    // the enum's own text.
                    return "CONCLUIDA";
                }
                return orden.getEstado().toString();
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
        return ordenesList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Orders dated between fecha1 and fecha2, both included, in every state. On failure the error
     * is logged and the previous list is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        // Creates a new manager for each load and closes it in finally, whether the query succeeds
        // or throws.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Orders with the same date are ordered by number.
            Query qr = em.createQuery("SELECT o FROM OrdenesServicio o WHERE o.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY o.fecha, o.numero", OrdenesServicio.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            ordenesList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(OrdenesServicioTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
