/*
 * Loads sales invoices for a date range through JPA and exposes them as a read-only ten-column
 * Swing table. cargarDatos replaces the whole ventasList field in one step. Every TableModel
 * method then reads only that field, so rows follow the query's order. The amount and state
 * columns are derived from each sale's estado rather than copied straight from the entity.
 */
package brimevel.imp;

import java.util.Collections;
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
import brimevel.stm.enu.TipoDocumento;

public class ExpVentasTM extends AbstractTableModel {

    /**
     * Positions 0 to 9 must stay in step with the switch cases in getColumnClass and getValueAt,
     * because all three use the same column index.
     */
    protected String[] columnNames = new String[10];
    /**
     * Starts as an empty list, so the table has zero rows until cargarDatos succeeds.
     */
    private List<Ventas> ventasList = Collections.emptyList();

    public ExpVentasTM() {
        super();

        columnNames[0] = "fecha";
        columnNames[1] = "nit";
        columnNames[2] = "cliente";
        columnNames[3] = "documento";
        columnNames[4] = "numero";
        columnNames[5] = "bienes";
        columnNames[6] = "servicios";
        columnNames[7] = "exento";
        columnNames[8] = "observaciones";
        columnNames[9] = "estado";
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        }
        return "";
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * The column class lets JTable choose a renderer: Date for fecha, Long for numero, Double for
     * the three amounts, and String for everything else.
     */
    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return Date.class;
            case 4:
                return Long.class;
            case 5:
            case 6:
            case 7:
                return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Ventas v = ventasList.get(row);

        switch (column) {
            case 0:
                return v.getFecha();
            case 1:
                return v.getCliente().getNit();
            case 2:
                return v.getCliente().getNombre();
            case 3:
                if (v.getDocumento() != null) {
                    return v.getDocumento().toString();
                } else {
                    return null;
                }
            case 4:
                return v.getNumero();
            // Goods are the total minus services, and only for OPERADO sales; for example, monto
            // 150.0 and montoSer 40.0 give bienes 110.0 and servicios 40.0, while any other state
            // gives 0.0 in both columns.
            case 5:
                if (v.getEstado() == TipoEstadoOpe.OPERADO) {
                    return v.getMonto() - v.getMontoSer();
                } else {
                    return 0.0;
                }
            case 6:
                if (v.getEstado() == TipoEstadoOpe.OPERADO) {
                    return v.getMontoSer();
                } else {
                    return 0.0;
                }
            case 7:
                return 0.0;
            case 8:
                return v.getObservaciones();
            // Any estado other than OPERADO is shown as ANULADA.
            case 9:
                if (v.getEstado() == TipoEstadoOpe.OPERADO) {
                    return "OPERADA";
                } else {
                    return "ANULADA";
                }
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {

    }

    @Override
    public int getRowCount() {
        return ventasList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Selects sales whose document type is VENTA or VENTA_CREDITO and whose document description
     * contains Factura, with fecha inclusively between the two dates (JPQL BETWEEN). Results are
     * ordered by document, date and number.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();

            Query qr = em.createQuery(
                    "SELECT v FROM Ventas v "
                    + "WHERE (v.iddocumento.tipo = :tipo1 OR v.iddocumento.tipo = :tipo2) "
                    + "AND v.iddocumento.descripcion LIKE '%Factura%' "
                    + "AND v.fecha BETWEEN :fecha1 AND :fecha2 "
                    + "ORDER BY v.iddocumento, v.fecha, v.numero",
                    Ventas.class);

            qr.setParameter("tipo1", TipoDocumento.VENTA.getValue());
            qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            // If the query throws, this assignment is skipped, so the list from the previous load
            // stays in place and the exception is only logged.
            ventasList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(ExpVentasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Closed in finally so the EntityManager is released whether the query succeeds or
            // fails.
            em.close();
        }
    }
}
