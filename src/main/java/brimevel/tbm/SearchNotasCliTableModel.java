/*
 * Searches the internal client credit notes, those not linked to a sale, of one document over a
 * one-month window. setDocumento picks the document, and the inherited date field picks the start
 * day. cargarDatos then loads the matching notes newest first into dataList, and getValueAt turns
 * each note into date, document, number, amount, client and state. Both values are read only when
 * cargarDatos runs, so they must be set before each reload.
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

import brimevel.com.DBM;
import brimevel.ent.NotasCreditoC;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;

/**
 * Tabla de visualización de resultados de búsqueda de notas de crédito internas de clientes
 * (notas sin venta)
 * 
 */
public class SearchNotasCliTableModel extends ListTableModel {

    private Documentos documento;

    public SearchNotasCliTableModel() {
        setVarList(NotasCreditoC.class, DBM.getDataBaseManager());
        columnNames = new String[6];
        columnNames[0] = "Fecha";
        columnNames[1] = "Documento";
        columnNames[2] = "Numero";
        columnNames[3] = "Monto";
        columnNames[4] = "Cliente";
        columnNames[5] = "Estado";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0 : return Date.class;
            case 3 : return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        NotasCreditoC nota = (NotasCreditoC) dataList.get(row);
        switch (column) {
            case 0 : return nota.getFecha();
            // A note without a document shows a blank Documento cell.
            case 1 : return nota.getDocumento() != null ? nota.getDocumento().getDescripcion() : null;
            // The number is turned into text to match the String class that column 2 reports, so
            // 12 shows as "12".
            case 2 : return String.valueOf(nota.getNumero());
            case 3 : return nota.getMonto();
            case 4 : return nota.getCliente() != null ? nota.getCliente().getNombre() : null;
            // Estado is shown through its toString, and the cell is blank when the note has none.
            case 5 : return nota.getEstado() != null ? nota.getEstado().toString() : null;
        }
        return null;
    }

    public void setDocumento(Documentos documento) {
        this.documento = documento;
    }

    @Override
    public void cargarDatos() {
        // With no date chosen, the window starts at the system date and runs one calendar month,
        // both ends included.
        if (date == null) {
            // The system date is written into the field itself, so later reloads keep that start
            // day until it is changed.
            date = SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2 = new GregorianCalendar();
        fecha2.setTime(date);
        // For example, a start of 15 March ends on 15 April, and a start of 31 January ends on the
        // last day of February, because Calendar clamps the day to the length of the month.
        fecha2.add(Calendar.MONTH, 1);
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // Internal notes are those not tied to a sale. Newest first.
            Query qr = em.createQuery("SELECT n FROM NotasCreditoC n WHERE n.idventa IS NULL AND n.iddocumento = :documento AND n.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY n.fecha desc, n.numero desc", NotasCreditoC.class);
            // The document is matched as an entity, so notes of other documents fall outside the
            // search.
            qr.setParameter("documento", documento);
            qr.setParameter("fecha1", date);
            qr.setParameter("fecha2", fecha2.getTime());
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchNotasCliTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "SearchNotasCli";
    }
}
