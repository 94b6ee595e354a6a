/*
 * Searches the cash operations recorded under one document within a one-month window. setDocumento
 * chooses the document, and the inherited date field chooses the first day. cargarDatos queries
 * the OperacionesCaja of that document between the two dates, newest first. getValueAt shows the
 * date, the cash box, the document label with its number, and the description.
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

import brimevel.alm.ent.OperacionesCaja;
import brimevel.com.DBM;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;

/**
 * Tabla de visualización de resultados de búsqueda de operaciones de caja de un documento
 * 
 */
public class SearchOpeCajaTableModel extends ListTableModel {

    private Documentos documento;

    public SearchOpeCajaTableModel() {
        setVarList(OperacionesCaja.class, DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Fecha";
        columnNames[1] = "Caja";
        columnNames[2] = "Documento";
        columnNames[3] = "Descripción";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        // Only Fecha is typed as a date, and Caja, Documento and Descripción are all text.
        if (column == 0) {
            return Date.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        OperacionesCaja operacion = (OperacionesCaja) dataList.get(row);
        switch (column) {
            case 0 : return operacion.getFecha();
            // An operation without a cash box shows a blank Caja cell.
            case 1 : return operacion.getCaja() != null ? operacion.getCaja().getDescripcion() : null;
            // Joins the document description with the operation number, so a description Ingreso
            // and number 7 give "Ingreso No. 7".
            case 2 : return operacion.getDocumento().getDescripcion() + " No. " + operacion.getNumero();
            case 3 : return operacion.getDescripcion();
        }
        return null;
    }

    public void setDocumento(Documentos documento) {
        // Read only by cargarDatos, so a new document shows up after the next reload.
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
        // The end is one calendar month later, for example 10 May to 10 June, and BETWEEN then
        // includes both of those days.
        fecha2.add(Calendar.MONTH, 1);
        // The table is cleared before the query runs, so a failed query leaves it empty instead of
        // showing the previous results.
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // Newest first; within one date, highest number first.
            Query qr = em.createQuery("SELECT o FROM OperacionesCaja o WHERE o.iddocumento = :documento AND o.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY o.fecha desc, o.numero desc", OperacionesCaja.class);
            qr.setParameter("documento", documento);
            qr.setParameter("fecha1", date);
            qr.setParameter("fecha2", fecha2.getTime());
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchOpeCajaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "SearchOpeCaja";
    }
}
