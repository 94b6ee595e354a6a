package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.com.DBM;
import brimevel.ent.NotasDebitoP;
import brimevel.utl.Tools;

/**
 * Read-only table of supplier debit notes for a date range, with what has been paid on each. A
 * debit note is a supplier account, so its payments are the account's movements.
 */
public class NotasDebitoPTM extends AbstractTableModel {

    protected String[] columnNames = new String[11];
    List<NotasDebitoP> notasList;

    public NotasDebitoPTM() {
        columnNames[0] = "Fecha";
        columnNames[1] = "Documento";
        columnNames[2] = "Numero";
        columnNames[3] = "Codigo";
        columnNames[4] = "NIT";
        columnNames[5] = "Proveedor";
        columnNames[6] = "Descripcion";
        columnNames[7] = "Monto";
        columnNames[8] = "Pagos";
        columnNames[9] = "Saldo";
        columnNames[10] = "Fecha vencimiento";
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
            case 10:
                return Date.class;
            case 2:
                return Long.class;
            case 7:
            case 8:
            case 9:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        NotasDebitoP nota = notasList.get(row);
        switch (column) {
            case 0:
                return nota.getFecha();
            case 1:
                return nota.getDocumento().toString();
            case 2:
                return nota.getNumero();
            case 3:
                return nota.getProveedor().getCodigo();
            case 4:
                return nota.getProveedor().getNit();
            case 5:
                return nota.getProveedor().getNombre();
            case 6:
                return nota.getDescripcion();
            case 7:
                return nota.getMonto();
            // Pagos and saldo are the transient values set by cargarDatos.
            case 8:
                return nota.getPagos();
            case 9:
                return nota.getSaldo();
            case 10:
                return nota.getFechaven();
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
        return notasList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Notes dated between fecha1 and fecha2, both included. The payments of each note are summed
     * with one query per note, and the balance is a plain double difference with no rounding, as
     * in DetalleCuentasCreditoTM. On failure the error is logged and the previous list is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT n FROM NotasDebitoP n WHERE n.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY n.fecha, n.numero", NotasDebitoP.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            List<NotasDebitoP> resultlist = qr.getResultList();
            for (NotasDebitoP nota : resultlist) {
                double pagos = Tools.getPagosCuenta(nota);
                nota.setPagos(pagos);
                nota.setSaldo(nota.getMonto() - pagos);
            }
            notasList = resultlist;
        } catch (Exception ex) {
            Logger.getLogger(NotasDebitoPTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
