package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.com.DBM;
import brimevel.ent.MovCaja;
import brimevel.ent.NotasCreditoC;

/**
 * Client credit notes applied to a cash egreso: each row is a stored note picked in the
 * "Documento" column and the part of its balance used ("Monto", its montoDebitar, the whole
 * balance until changed). getMonto is the total the egreso pays with them, and updateSaldoNotas
 * takes each amount off its note's balance before the operation is saved. In check mode a sixth
 * "Seleccion" column is added for picking notes, and only that column can be edited.
 */
public class NotasCreditoCTableModel extends DynamicTableModel {

    boolean check;

    public NotasCreditoCTableModel(boolean check) {
        setVarList(NotasCreditoC.class, DBM.getDataBaseManager(), false);
        this.check = check;
        if (check) {
            columnNames = new String[6];
        } else {
            columnNames = new String[5];
        }
        // The screen sets its search editor on "Documento" by name.
        columnNames[0] = "Documento";
        columnNames[1] = "Fecha";
        columnNames[2] = "Cliente";
        columnNames[3] = "Saldo";
        columnNames[4] = "Monto";
        if (check) {
            columnNames[5] = "Seleccion";
        }
        columnTitles = columnNames;
        setIdKey("iddocpago");
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (isReadOnly()) {
            return false;
        }
        if (check) {
            return column == 5;
        }
        NotasCreditoC nota = (NotasCreditoC) dataList.get(row).getObject();
        // The amount is entered once a note is picked, so a blank row never becomes a new note.
        return column == 0 || (column == 4 && nota.getIddocpago() != null);
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 1:
                return Date.class;
            case 3:
            case 4:
                return Double.class;
            case 5:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        NotasCreditoC nota = (NotasCreditoC) dataList.get(row).getObject();
        // The blank row shows nothing until a note is picked.
        if (nota.getIddocpago() == null) {
            return null;
        }
        switch (column) {
            case 0:
                return nota.toString();
            case 1:
                return nota.getFecha();
            case 2:
                return nota.getCliente() != null ? nota.getCliente().getNombre() : null;
            case 3:
                return nota.getSaldo();
            case 4:
                return nota.getMontoDebitar();
            case 5:
                return nota.isSelect();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        NotasCreditoC nota = (NotasCreditoC) dataList.get(row).getObject();
        switch (column) {
            case 0:
                // Typed text that matched no note of the search list comes as a String and is
                // ignored.
                if (!(value instanceof NotasCreditoC)) {
                    return;
                }
                NotasCreditoC notasel = (NotasCreditoC) value;
                for (int i = 0; i < dataList.size(); i++) {
                    if (i != row && notasel.equals(dataList.get(i).getObject())) {
                        JOptionPane.showMessageDialog(null, "La nota de crédito ya está en la lista.", "Notas de Crédito",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }
                // The whole balance is applied until another amount is entered.
                notasel.setMontoDebitar(null);
                dataList.get(row).setObject(notasel);
                setUpdate(row);
                fireTableRowsUpdated(row, row);
                break;
            case 4:
                if (value == null) {
                    return;
                }
                double monto = Double.parseDouble(value.toString());
                if (monto <= 0 || monto > nota.getSaldo()) {
                    JOptionPane.showMessageDialog(null, "El monto debe ser mayor que cero y no exceder el saldo de la nota.",
                            "Notas de Crédito", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                nota.setMontoDebitar(monto);
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case 5:
                nota.setSelect((Boolean) value);
                fireTableCellUpdated(row, column);
                break;
        }
    }

    /**
     * Shows the notes a saved operation was paid with, each with the amount applied.
     */
    public void cargarDatos(OperacionesCaja operacion) {
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :operacion AND m.iddocpago IS NOT NULL "
                    + "AND TYPE(m.iddocpago) = :type ORDER BY m.idmovcajapk.orden", MovCaja.class);
            qr.setParameter("operacion", operacion);
            qr.setParameter("type", NotasCreditoC.class);
            List<MovCaja> movcajalist = qr.getResultList();
            for (MovCaja movcaja : movcajalist) {
                NotasCreditoC nota = (NotasCreditoC) movcaja.getDocPago();
                nota.setMontoDebitar(movcaja.getIngreso());
                addRow(nota, DataState.NONE);
            }
        } catch (Exception ex) {
            Logger.getLogger(NotasCreditoCTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Starts a fresh entry with one blank row.
     */
    public void inicializarDatos() {
        clearData();
        addRow(new NotasCreditoC(), DataState.EMPTY);
    }

    /**
     * The total applied from the notes in the list.
     */
    public double getMonto() {
        BigDecimal monto = BigDecimal.ZERO;
        List<NotasCreditoC> notaslist = getDataList();
        for (NotasCreditoC nota : notaslist) {
            if (nota.getMontoDebitar() != null) {
                monto = monto.add(new BigDecimal(nota.getMontoDebitar().toString()));
            }
        }
        return monto.doubleValue();
    }

    /**
     * Takes the amount applied off each note's balance, to the cent: a note of 100.00 with 60.00
     * applied keeps 40.00, and one applied whole keeps 0, which the save marks COBRADO. The amount
     * is fixed first, so it no longer follows the balance.
     */
    public void updateSaldoNotas() {
        List<NotasCreditoC> notaslist = getDataList();
        for (NotasCreditoC nota : notaslist) {
            Double monto = nota.getMontoDebitar();
            nota.setMontoDebitar(monto);
            BigDecimal saldo = new BigDecimal(nota.getSaldo().toString())
                    .subtract(new BigDecimal(monto.toString())).setScale(2, RoundingMode.HALF_EVEN);
            nota.setSaldo(saldo.doubleValue());
        }
    }

    @Override
    public String getModelName() {
        return "NotasCreditoC";
    }
}
