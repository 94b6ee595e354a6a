/*
 * Lists the pending sales for a Swing table. cargarDatos fills ventasList with one query, and the
 * table methods then read each row's Ventas entity column by column, taking cells from its
 * warehouse, document, client, seller and user. ventasList is the only state shared between
 * loading and reading, so cargarDatos must run before the table asks for rows. No cell can be
 * edited.
 */
package brimevel.rpt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;

/**
 * Read-only table of the sales still waiting to be paid at a cash register (state PENDIENTE), of
 * every warehouse and register, in the order they were made.
 */
public class VentasEsperaTM extends AbstractTableModel {

    /**
     * The order of these names must match the indexes used in getColumnClass and getValueAt.
     */
    protected String[] columnNames = new String[11];
    List<Ventas> ventasList;
    /**
     * A 12-hour clock with the AM/PM marker, so a sale stored at 15:45 shows as "03:45 PM"; one
     * instance is reused by every call for column 2.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public VentasEsperaTM() {
        columnNames[0] = "Almacen";
        columnNames[1] = "Fecha";
        columnNames[2] = "Hora";
        columnNames[3] = "Documento";
        columnNames[4] = "Numero";
        columnNames[5] = "CodigoC";
        columnNames[6] = "NIT";
        columnNames[7] = "Cliente";
        columnNames[8] = "Vendedor";
        columnNames[9] = "Usuario";
        columnNames[10] = "Monto";
    }

    @Override
    public String getColumnName(int column) {
        // A negative index gives an empty header instead of reading the array; an index above 10
        // still throws.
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
        // The classes let the table sort and render by type: Fecha as a date, Numero as a number
        // and Monto as a decimal. Hora stays String because it is already formatted text.
        switch (column) {
            case 1:
                return Date.class;
            case 4:
                return Long.class;
            case 10:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Ventas venta = ventasList.get(row);
        switch (column) {
            // Warehouse and client are read without a null check, unlike document, seller, user
            // and stored time, so a sale without them throws here.
            case 0:
                return venta.getAlmacen().getDescripcion();
            case 1:
                return venta.getFecha();
            case 2:
                // The time the sale was stored, such as "03:45 PM".
                if (venta.getFechaCr() != null) {
                    return timeFormat.format(venta.getFechaCr());
                }
                return null;
            case 3:
                if (venta.getDocumento() != null) {
                    return venta.getDocumento().toString();
                }
                return null;
            case 4:
                return venta.getNumero();
            case 5:
                return venta.getCliente().getCodigo();
            case 6:
                return venta.getCliente().getNit();
            case 7:
                return venta.getCliente().getNombre();
            case 8:
                if (venta.getVendedor() != null) {
                    return venta.getVendedor().getNombre();
                }
                return null;
            case 9:
                if (venta.getUsuario() != null) {
                    return venta.getUsuario().getNombre();
                }
                return null;
            case 10:
                return venta.getMonto();
            default:
                return null;
        }
    }

    /**
     * Left empty because isCellEditable never allows an edit.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos succeeds.
        return ventasList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Loads every pending sale, whatever its date. On failure the error is logged and the previous
     * list is kept.
     */
    public void cargarDatos() {
        // A new EntityManager is made for each load and closed in the finally block, whether the
        // query succeeded or not.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Ordering by fechacr after fecha puts sales of the same day in the order they were
            // stored.
            Query qr = em.createQuery("SELECT v FROM Ventas v WHERE v.estado = :estado ORDER BY v.fecha, v.fechacr", Ventas.class);
            qr.setParameter("estado", TipoEstadoOpe.PENDIENTE.getValue());
            ventasList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(VentasEsperaTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
