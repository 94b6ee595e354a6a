/*
 * Finds the client credit notes that can still pay for something. cargarDatos loads every note
 * with a positive saldo that is not annulled, ordered by date and then by number within a date.
 * getValueAt shows each note's label, client name, date and remaining balance. Each reload starts
 * from an empty list.
 */
package brimevel.tbm;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.com.DBM;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoEstadoDoc;

/**
 * Read-only search over the client credit notes that still have a balance, for paying with them.
 * The chosen row is the NotasCreditoC itself.
 */
public class SearchDocsPagoTableModel extends ListTableModel {

    public SearchDocsPagoTableModel() {
        setVarList(NotasCreditoC.class, DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Documento";
        columnNames[1] = "Cliente";
        columnNames[2] = "Fecha";
        columnNames[3] = "Saldo";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        // Fecha reports Date and Saldo reports Double so the table can treat them as dates and
        // numbers, and the other two columns are text.
        switch (column) {
            case 2:
                return Date.class;
            case 3:
                return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        NotasCreditoC nota = (NotasCreditoC) dataList.get(row);
        switch (column) {
            // Document and number, e.g. "Nota de Crédito No. 12".
            case 0:
                return nota.toString();
            case 1:
                // A note with no client shows an empty cell instead of reading a name.
                return nota.getCliente() != null ? nota.getCliente().getNombre() : null;
            case 2:
                return nota.getFecha();
            case 3:
                return nota.getSaldo();
        }
        return null;
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        // The list is cleared before the query, so a failed query leaves no notes from the
        // previous load.
        clearData();
        try {
            // Only notes not annulled and not used up.
            Query qr = em.createQuery("SELECT n FROM NotasCreditoC n WHERE n.saldo > 0 AND n.estado <> :estado ORDER BY n.fecha, n.numero", NotasCreditoC.class);
            // Notes are excluded by the ANULADO value, so notes in any other state still appear as
            // long as saldo stays above zero.
            qr.setParameter("estado", TipoEstadoDoc.ANULADO.getValue());
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchDocsPagoTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "SearchDocsPago";
    }
}
