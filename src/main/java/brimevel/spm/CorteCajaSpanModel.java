/*
 * Drives a cash-closing form as an 11-row, 4-column span table whose data cells map by key to
 * fields of an OperacionesCaja and a DetalleCorteCaja. Label cells come from the label map, and
 * data cells are read and written by key in getValueAt and setValueAt. cargarDatos rebuilds the
 * detail from an existing operation's MovCaja and MovBanco rows. Editing the register or date
 * recomputes the balance, editing the cash to withdraw recomputes total and difference, and
 * picking the operation type swaps the destination editor. validar runs last: it prompts the user
 * and sets the ajuste flag read through isAjuste. operacion stays null until clearData or
 * cargarDatos runs, so one of them must run before any cell is written.
 */
package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicComboModel;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SpanCellEditor;

import brimevel.SBSesion;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.DetalleCorteCaja;
import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.enu.TipoCorteCaja;
import brimevel.stm.SistemaSTM;
import brimevel.utl.Tools;

public class CorteCajaSpanModel extends SpanModel {

    /**
     * Header edited in row 0; replaced wholesale by clearData and cargarDatos.
     */
    private OperacionesCaja operacion;
    /**
     * Holds the three amount columns per payment type (system data, amount to withdraw,
     * difference) plus balance, destination and document number.
     */
    DetalleCorteCaja detalleCorte;
    /**
     * Unlocks row 10, and is true only while a transfer type is selected.
     */
    private boolean editable;
    /**
     * Set by validar when the user accepts an adjustment for a surplus or shortage; reset by
     * clearData and at the start of validar.
     */
    private boolean ajuste;

    /**
     * Layout: row 0 register and date, row 1 balance with a two-column blank span, row 2 column
     * titles, rows 3–7 one payment type each across system, to-withdraw and difference columns,
     * row 8 totals, row 9 operation type, row 10 destination and document number.
     */
    public CorteCajaSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4"}, OperacionesCaja.class);

        addToLabelMap(0, 0, " Caja:");
        addToDataMap(0, 1, "caja");
        addToLabelMap(0, 2, " Fecha:");
        addToDataMap(0, 3, "fecha");

        addToLabelMap(1, 0, " Saldo:");
        addToDataMap(1, 1, "saldo");
        addToLabelMap(1, 2, "");
        addToSpanMap(1, 2, 2);

        addToLabelMap(2, 0, "");
        addToLabelMap(2, 1, "~Datos Sistema~");
        addToLabelMap(2, 2, "~A Egresar~");
        addToLabelMap(2, 3, "~Diferencia~");

        addToLabelMap(3, 0, " Efectivo:");
        addToDataMap(3, 1, "efectivo");
        addToDataMap(3, 2, "efectivo2");
        addToDataMap(3, 3, "efectivo3");

        addToLabelMap(4, 0, " Cheques:");
        addToDataMap(4, 1, "cheques");
        addToDataMap(4, 2, "cheques2");
        addToDataMap(4, 3, "cheques3");

        addToLabelMap(5, 0, " Tarjetas Credito:");
        addToDataMap(5, 1, "tarjetas");
        addToDataMap(5, 2, "tarjetas2");
        addToDataMap(5, 3, "tarjetas3");

        addToLabelMap(6, 0, " Notas Credito:");
        addToDataMap(6, 1, "notas");
        addToDataMap(6, 2, "notas2");
        addToDataMap(6, 3, "notas3");

        addToLabelMap(7, 0, " Depositos:");
        addToDataMap(7, 1, "depositos");
        addToDataMap(7, 2, "depositos2");
        addToDataMap(7, 3, "depositos3");

        addToLabelMap(8, 0, "~Totales:~");
        addToDataMap(8, 1, "totalst");
        addToDataMap(8, 2, "total");
        addToDataMap(8, 3, "diferencia");

        addToLabelMap(9, 0, " Operación:");
        addToDataMap(9, 1, "operacion");
        addToLabelMap(9, 2, "");
        addToSpanMap(9, 2, 2);

        addToLabelMap(10, 0, " Destino:");
        addToDataMap(10, 1, "destino");
        addToLabelMap(10, 2, " Numero Doc:");
        addToDataMap(10, 3, "numero");

        // The destination editor at (10,1) is not installed here; it is added only once a transfer
        // type is chosen in row 9.
        setCellEditor();
        editable = false;
        ajuste = false;
    }

    @Override
    public int getRowCount() {
        // Fixed to match the 11 rows laid out in the constructor.
        return 11;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (super.isCellEditable(row, column)) {
            // Beyond the base check, only row 0, row 9, the cash-to-withdraw cell (3,2) and, once
            // a transfer is chosen, row 10 accept edits; for example (4,2) cheques2 never does.
            return row == 0 || row == 9 || ((row == 3 && column == 2)) || (editable && row == 10);
        }
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {

        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        // Unmapped cells and a model with no detail render empty; mapped keys without a case, such
        // as depositos2 and depositos3, also fall to default and return null.
        if (dato == null || detalleCorte == null) {
            return null;
        }
        switch (dato) {
            case "caja":
                return operacion.getCaja();
            case "fecha":
                return operacion.getFecha();
            case "saldo":
                return detalleCorte.getSaldo();
            case "arqueo":
                return detalleCorte.getArqueo();
            case "efectivo":
                return detalleCorte.getEfectivo();
            case "efectivo2":
                return detalleCorte.getEfectivo2();
            case "efectivo3":
                return detalleCorte.getEfectivo3();
            case "cheques":
                return detalleCorte.getCheques();
            case "cheques2":
                return detalleCorte.getCheques2();
            case "cheques3":
                return detalleCorte.getCheques3();
            case "notas":
                return detalleCorte.getNotas();
            case "notas2":
                return detalleCorte.getNotas2();
            case "notas3":
                return detalleCorte.getNotas3();
            case "tarjetas":
                return detalleCorte.getTarjetas();
            case "tarjetas2":
                return detalleCorte.getTarjetas2();
            case "tarjetas3":
                return detalleCorte.getTarjetas3();
            case "depositos":
                return detalleCorte.getDepositos();
            case "total":
                return detalleCorte.getTotal();
            case "totalst":
                return detalleCorte.getTotalSistema();
            case "diferencia":
                return detalleCorte.getDiferencia();
            case "operacion":
                return detalleCorte.getTipoCorte();
            case "destino":
                // Destination shows the target register when one is set, otherwise the bank
                // account, and null when neither is set.
                if (detalleCorte.getCaja() != null) {
                    return detalleCorte.getCaja();
                }
                return detalleCorte.getCuenta();
            case "numero":
                return detalleCorte.getNumero();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {

        String dato = getDataMap(row, column);
        switch (dato) {
            case "caja":
                operacion.setCaja((Cajas) value);
                // Passing null makes setSaldoCaja recompute the balance from the new register and
                // date rather than from a movement.
                setSaldoCaja(null);
                break;
            case "fecha":
                operacion.setFecha((Date) value);
                setSaldoCaja(null);
                break;
            case "efectivo2":
                // Parses through the value's string form, so "150.5" becomes 150.5; updateTotal
                // then refreshes total and difference.
                detalleCorte.setEfectivo2(Double.valueOf(value.toString()));
                detalleCorte.updateDetalle();
                updateTotal();
                break;
            case "operacion":
                detalleCorte.setTipoCorte((TipoCorteCaja) value);
                // Any earlier destination is cleared and row 10 relocked; only the two transfer
                // types load a combo of enabled registers or bank accounts into (10,1) and unlock
                // it, so EGRESAR leaves the destination empty.
                detalleCorte.setCaja(null);
                detalleCorte.setCuenta(null);
                editable = false;
                if (detalleCorte.getTipoCorte() == TipoCorteCaja.TRASLADAR_A_CAJA) {
                    setCajaD();
                    editable = true;
                } else if (detalleCorte.getTipoCorte() == TipoCorteCaja.TRASLADAR_A_CUENTA) {
                    setCuentaD();
                    editable = true;
                }
                break;
            case "destino":
                // The editor at (10,1) yields Cajas or Bancos depending on which combo was loaded;
                // any value that is not Cajas is cast to Bancos.
                if (value instanceof Cajas) {
                    detalleCorte.setCaja((Cajas) value);
                } else {
                    detalleCorte.setCuenta((Bancos) value);
                }
                break;
            case "numero":
                Long tecleado = Tools.numeroTexto(value);
                // When Tools.numeroTexto returns null, the previous document number is kept.
                if (tecleado != null) {
                    detalleCorte.setNumero(tecleado);
                }
                break;
            default:
                break;
        }
        // Fired for every key, including ones with no case.
        fireTableCellUpdated(row, column);
    }

    public DetalleCorteCaja getDetalleCorte() {
        return detalleCorte;
    }

    public void setDetalleCorte(DetalleCorteCaja detalle) {
        this.detalleCorte = detalle;
    }

    public boolean isAjuste() {
        return ajuste;
    }

    public TipoCorteCaja getTipoCorte() {
        // Requires a detail to be present.
        return detalleCorte.getTipoCorte();
    }

    @Override
    public void clearData() {
        // Leaves a blank operation with no register, dated with the system date from SistemaSTM,
        // and a fresh detail.
        super.clearData();
        ajuste = false;
        detalleCorte = new DetalleCorteCaja();
        operacion = new OperacionesCaja();
        operacion.setFecha(SistemaSTM.getInstance().getDate());
        fireTableDataChanged();
    }

    public void Update() {
        fireTableDataChanged();
    }

    public void updateTotal() {
        // Total is the sum of the four to-withdraw amounts, excluding deposits; difference is
        // total minus balance, done in BigDecimal from string forms and rounded half-even to two
        // places, so total 100.1 against balance 100.0 gives exactly 0.10.
        Double monto = detalleCorte.getEfectivo2() + detalleCorte.getCheques2() + detalleCorte.getNotas2() + detalleCorte.getTarjetas2();
        detalleCorte.setTotal(monto);
        BigDecimal saldo = new BigDecimal(String.valueOf(detalleCorte.getSaldo()));
        saldo = new BigDecimal(monto.toString()).subtract(saldo).setScale(2, RoundingMode.HALF_EVEN);
        detalleCorte.setDiferencia(saldo.doubleValue());
        fireTableDataChanged();
    }

    public OperacionesCaja getOperacion() {
        // Also registers operacion as the base model's object, so SpanModel sees the same
        // instance.
        super.setObject(operacion);
        return operacion;
    }

    public void cargarDatos(OperacionesCaja operacion) {

        // Clears first, so the detail and ajuste are fresh before the given operation is adopted.
        this.clearData();

        this.operacion = operacion;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {

            // Type starts as EGRESAR and is overridden below when movements show a transfer.
            detalleCorte.setTipoCorte(TipoCorteCaja.EGRESAR); //por defecto
            Query qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :operacion ORDER BY m.idmovcajapk", MovCaja.class);
            qr.setParameter("operacion", operacion);
            List<MovCaja> movcajalist = qr.getResultList();

            for (int index = 0; index < movcajalist.size(); index++) {
                MovCaja movcaja = movcajalist.get(index);
                if (index == 0) {
                    // The balance is taken from the operation's first movement by primary key
                    // order.
                    setSaldoCaja(movcaja); //primer movimiento de la operacion
                }
                // A "Corte de Caja" movement without a payment document supplies the cash
                // withdrawn; if several match, the last one wins.
                if (movcaja.getDescripcion().contains("Corte de Caja") && movcaja.getDocPago() == null) {
                    detalleCorte.setEfectivo2(movcaja.getEgreso());
                }
                // A movement on a register other than the operation's marks a transfer to that
                // register; with several, the last one sets the destination.
                if (!operacion.getCaja().equals(movcajalist.get(index).getCaja())) {
                    detalleCorte.setTipoCorte(TipoCorteCaja.TRASLADAR_A_CAJA);
                    detalleCorte.setCaja(movcajalist.get(index).getCaja());

                }
            }

            qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.idoperacion = :operacion ORDER BY m.idmovbancopk", MovBanco.class);
            qr.setParameter("operacion", operacion);
            List<MovBanco> movbancolist = qr.getResultList();
            // Any bank movement overrides a register transfer: the type becomes
            // transfer-to-account, with account and number from the first bank movement.
            if (!movbancolist.isEmpty()) {
                detalleCorte.setTipoCorte(TipoCorteCaja.TRASLADAR_A_CUENTA);
                detalleCorte.setCuenta(movbancolist.get(0).getCuenta());
                detalleCorte.setNumero(movbancolist.get(0).getNumero());
            }
        } catch (Exception ex) {
            Logger.getLogger(CorteCajaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    public boolean validar() {

        // Recomputed first so the surplus and shortage checks use a current difference.
        updateTotal();
        ajuste = false;

        double monto = detalleCorte.getEfectivo2() + detalleCorte.getCheques2() + detalleCorte.getTarjetas2()
                + detalleCorte.getNotas2();

        // The type must be set, and a transfer's destination register may not equal the origin
        // register.
        if (detalleCorte.getTipoCorte() == null) {
            JOptionPane.showMessageDialog(null, "Debe elegir un tipo de operación.", "Corte de Caja", JOptionPane.INFORMATION_MESSAGE);
            return false;
        } else if (detalleCorte.getTipoCorte() != TipoCorteCaja.EGRESAR && operacion.getCaja().equals(detalleCorte.getCaja())) {
            JOptionPane.showMessageDialog(null, "El origen y el destino no puede ser el mismo.", "Corte de Caja", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // For a surplus, Cancel aborts, Yes sets ajuste, and No or closing the dialog
        // (CLOSED_OPTION) goes on without adjusting.
        if (detalleCorte.getDiferencia() > 0) {
            double valor = detalleCorte.getDiferencia();
            int result = JOptionPane.showConfirmDialog(null, "Hay un sobrante de: " + valor + "\n¿Desea hacer el ajuste correspondiente?",
                    "Corte de Caja", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (result == JOptionPane.CANCEL_OPTION) {
                return false;
            } else if (result == JOptionPane.YES_OPTION) {
                ajuste = true;
            }
        }
        // A shortage is shown as a positive amount: balance 500 and cash withdrawn 480 give
        // difference −20 and the message "faltante de: 20.0".
        if (detalleCorte.getDiferencia() < 0) {
            double valor = detalleCorte.getDiferencia() * -1;
            int result = JOptionPane.showConfirmDialog(null, "Hay un faltante de: " + valor + "\n¿Desea hacer el ajuste correspondiente?",
                    "Corte de Caja", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (result == JOptionPane.CANCEL_OPTION) {
                return false;
            } else if (result == JOptionPane.YES_OPTION) {
                ajuste = true;
            }
        }
        // Rejects only when both the to-withdraw total and the deposits are zero or negative.
        if (monto <= 0 && (detalleCorte.getDepositos() <= 0)) {
            JOptionPane.showMessageDialog(null, "Monto invalido para la transacción.", "Corte de Caja", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * With a movement, the balance is derived from it through Tools; with null, it comes from the
     * operation's register and date.
     */
    private void setSaldoCaja(MovCaja movcaja) {

        double monto;

        if (movcaja != null) {
            monto = Tools.getSaldoCaja(movcaja);
        } else {
            monto = Tools.getSaldoCaja(operacion.getCaja(), operacion.getFecha());
        }
        detalleCorte.setSaldo(monto);
    }

    /**
     * Replaces the editor at (10,1) with a combo of enabled registers ordered by description.
     */
    private void setCajaD() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT c FROM Cajas c WHERE c.estado = :estado ORDER BY c.descripcion", Cajas.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            cellEditor.setEditor(10, 1, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));

        } catch (Exception ex) {
            Logger.getLogger(CorteCajaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Replaces the editor at (10,1) with a combo of enabled bank accounts ordered by account name.
     */
    private void setCuentaD() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT b FROM Bancos b WHERE b.estado = :estado ORDER BY b.nombrecuenta", Bancos.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            cellEditor.setEditor(10, 1, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));

        } catch (Exception ex) {
            Logger.getLogger(CorteCajaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * System cash is ingreso minus egreso summed over the register's movements without a payment
     * document, up to and including the operation date.
     */
    public void setEfectivo() {
        Double result = 0.0;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT SUM(m.ingreso - m.egreso) FROM MovCaja m WHERE m.idcaja = :caja AND m.iddocpago IS NULL AND m.fecha <= :fecha");
            qr.setParameter("caja", operacion.getCaja());
            qr.setParameter("fecha", operacion.getFecha());
            result = (Double) qr.getSingleResult();
            // SUM over no rows yields null, which becomes 0; on an exception 0 is stored as well.
            if (result == null) {
                result = 0D;
            }
        } catch (Exception ex) {
            Logger.getLogger(CorteCajaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        detalleCorte.setEfectivo(result);
    }

    /**
     * Creates a new SpanCellEditor, so calling it again drops any destination editor installed at
     * (10,1); the register combo is empty when the session has no registers.
     */
    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        JComboBox combo;

        combo = new JComboBox<>();
        if (SBSesion.getInstance().getCajas() != null) {
            List<Cajas> cajaslist = SBSesion.getInstance().getCajas();
            for (Cajas caja : cajaslist) {
                combo.addItem(caja);
            }
        }
        cellEditor.setEditor(0, 1, new DefaultCellEditor(combo));
        cellEditor.setEditor(0, 3, new JDateChooserCellEditor());

        JComboBox cmbOperacion = new JComboBox<>(TipoCorteCaja.values());
        cellEditor.setEditor(9, 1, new DefaultCellEditor(cmbOperacion));
    }
}
