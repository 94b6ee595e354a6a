/*
 * Lists the cash movements of one direction over a one-month window for a read-only search grid.
 * The constructor fixes the direction and the columns. cargarDatos queries MovCaja from the start
 * date (the system date when none is set) to one month later. getValueAt maps each MovCaja to its
 * date, operation, amount and description.
 */
package brimevel.tbm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ent.MovCaja;
import brimevel.enu.TipoPago;
import brimevel.stm.SistemaSTM;
import brimevel.stm.enu.TipoDocumento;

/**
 * Tabla de visualización de resultados de búsqueda de movimientos de caja
 * 
 */

public class SearchMovCajaTableModel extends ListTableModel {

    /**
     * EGRESO lists outflows; any other value lists inflows.
     */
    private final TipoPago tipo;

    public SearchMovCajaTableModel(TipoPago tipo) {
        setVarList(MovCaja.class, DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Fecha";
        columnNames[1] = "Documento";
        columnNames[2] = "Monto";
        columnNames[3] = "Descripción";
        columnTitles = columnNames;
        this.tipo = tipo;
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            // Date and Double match what getValueAt returns for columns 0 and 2; every other
            // column returns text.
            case 0 : return Date.class;
            case 2 : return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        MovCaja movcaja = (MovCaja) dataList.get(row);
        switch (column) {
            case 0 : return movcaja.getFecha();
            // The operation's document and number.
            case 1 : return movcaja.getOperacion().toString();
            // One side is zero, so the sum is the movement's amount.
            case 2 : return movcaja.getIngreso() + movcaja.getEgreso();
            case 3 : return movcaja.getDescripcion();
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        // With no date chosen, the search starts at the working date held by SistemaSTM.
        if (date == null) {
            date = SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2 = new GregorianCalendar();
        fecha2.setTime(date);
        // The end is one calendar month later, and BETWEEN includes both ends; a start of 31
        // January ends on the last day of February, because Calendar clamps the day.
        fecha2.add(Calendar.MONTH, 1);
        // Clearing before the query leaves the grid empty when the query throws.
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // egreso greater than ingreso marks an outflow, the reverse an inflow.
            String sentido = tipo == TipoPago.EGRESO ? "m.egreso > m.ingreso" : "m.ingreso > m.egreso";
            Query qr = em.createQuery("SELECT m FROM MovCaja m JOIN m.idoperacion o LEFT JOIN o.iddocumento d WHERE m.idmovcajapk.orden = :orden AND " + sentido + " AND "
                    + "m.fecha BETWEEN :fecha1 AND :fecha2 AND o.estado = :estado AND (d IS NULL OR d.tipo = :tipodoc) AND "
                    + "NOT EXISTS (SELECT v FROM Ventas v WHERE v.idoperacioncaja = o) AND NOT EXISTS (SELECT c FROM Compras c WHERE c.idoperacioncaja = o) AND "
                    + "NOT EXISTS (SELECT a FROM MovCuentaC a WHERE a.idoperacion = o) AND NOT EXISTS (SELECT p FROM MovCuentaP p WHERE p.idoperacion = o) ORDER BY m.fecha", MovCaja.class);
            // Only the cash line (orden 0) of the cash income and expense entries, with a cash
            // document or none, not the payments of sales, purchases or accounts.
            qr.setParameter("orden", (short) 0);
            qr.setParameter("fecha1", date);
            qr.setParameter("fecha2", fecha2.getTime());
            // Only operations in the OPERADO state are listed, so movements of operations in any
            // other state stay out.
            qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
            qr.setParameter("tipodoc", TipoDocumento.CAJA.getValue());
            // The query result becomes the row list directly, and fireTableDataChanged redraws
            // every row.
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchMovCajaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The EntityManager is closed even when the query fails.
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "SearchMovCaja";
    }
}
