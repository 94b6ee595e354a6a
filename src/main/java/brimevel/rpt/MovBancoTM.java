package brimevel.rpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.bns.DetalleMovimiento;
import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.MovBanco;
import brimevel.enu.TipoEstadoDoc;
import brimevel.utl.Tools;

/**
 * Table model for bank account movements with a running balance per account, the bank
 * counterpart of MovCajaTM. Each account's rows start with a "Saldo Anterior" row. Built with a
 * state, only the movements in that state are listed and counted in the balances, which gives the
 * account statement as the bank sees it when the state is COBRADO.
 */
public class MovBancoTM extends AbstractTableModel {

    protected String[] columnNames;
    List<DetalleMovimiento> detalleList;
    /**
     * Null lists every movement whatever its state.
     */
    private final TipoEstadoDoc estado;

    public MovBancoTM() {
        this(null);
    }

    public MovBancoTM(TipoEstadoDoc estado) {
        this.columnNames = new String[8];
        this.columnNames[0] = "Cuenta";
        this.columnNames[1] = "Fecha";
        this.columnNames[2] = "Documento de Caja";
        this.columnNames[3] = "Descripcion";
        this.columnNames[4] = "Documento";
        this.columnNames[5] = "Ingreso";
        this.columnNames[6] = "Egreso";
        this.columnNames[7] = "Saldo";

        // Starts empty so the table can render before any load.
        detalleList = new ArrayList<DetalleMovimiento>();
        this.estado = estado;
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return this.columnNames[column];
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
            case 1:
                return Date.class;
            case 5:
            case 6:
            case 7:
                return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleMovimiento detalle = detalleList.get(row);
        switch (column) {
            case 0:
                return detalle.getCuenta();
            case 1:
                return detalle.getFecha();
            case 2:
                if (detalle.getDocumento() != null) {
                    return detalle.getDocumento() + " No. " + detalle.getNumero();
                } else {
                    return null;
                }
            case 3:
                return detalle.getDescripcion();
            case 4:
                // The bank document (cheque, deposit or transfer) is kept in the payment form
                // field.
                return detalle.getFormaPago();
            case 5:
                return detalle.getIngreso();
            case 6:
                return detalle.getEgreso();
            case 7:
                return detalle.getSaldo();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return detalleList.size();
    }

    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * Lists the movements of every account dated between fecha1 and fecha2, both included. The
     * list is rebuilt first, so a failed load keeps only the rows built before the error.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        // All balance arithmetic stays at two decimals with HALF_EVEN rounding, as in MovCajaTM.
        BigDecimal saldo = new BigDecimal("0.00");
        Integer idanterior = 0;

        detalleList = new ArrayList<DetalleMovimiento>();

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr;
            // Ordering by account first keeps each account's rows together, which the
            // opening-balance grouping depends on.
            if (estado == null) {
                qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY m.idcuenta, m.fecha, m.idoperacion.fechacr, m.idmovbancopk.orden", MovBanco.class);
            } else {
                qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.estado = :estado AND m.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY m.idcuenta, m.fecha, m.idoperacion.fechacr, m.idmovbancopk.orden", MovBanco.class);
                qr.setParameter("estado", estado.getValue());
            }
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            List<MovBanco> resultList = qr.getResultList();
            for (MovBanco movbanco : resultList) {
                // idanterior starts at 0, so the first movement opens a group unless its account
                // id is 0.
                if (!idanterior.equals(movbanco.getCuenta().getIdcuenta())) {
                    idanterior = movbanco.getCuenta().getIdcuenta();

                    // The opening balance is the account's balance before fecha1, counted over
                    // the same states as the rows.
                    if (estado == null) {
                        saldo = new BigDecimal(Tools.getSaldoBancoAnt(movbanco.getCuenta(), fecha1).toString()).setScale(2, RoundingMode.HALF_EVEN);
                    } else {
                        saldo = new BigDecimal(getSaldoAnterior(em, movbanco.getCuenta(), fecha1).toString()).setScale(2, RoundingMode.HALF_EVEN);
                    }

                    DetalleMovimiento detallemov = new DetalleMovimiento();
                    detallemov.setCuenta(movbanco.getCuenta().getNombreCuenta());
                    detallemov.setDescripcion("Saldo Anterior");
                    detallemov.setFecha(movbanco.getFecha());
                    detallemov.setSaldo(saldo.doubleValue());

                    detalleList.add(detallemov);
                }

                DetalleMovimiento detallemov = new DetalleMovimiento();
                detallemov.setCuenta(movbanco.getCuenta().getNombreCuenta());
                if (movbanco.getOperacion() != null && movbanco.getOperacion().getDocumento() != null) {
                    detallemov.setDocumento(movbanco.getOperacion().getDocumento().getDescripcion());
                    detallemov.setNumero(movbanco.getOperacion().getNumero());
                }
                // For example "CHEQUE No. 1520".
                if (movbanco.getTipo() != null) {
                    detallemov.setFormaPago(movbanco.getTipo().toString() + " No. " + movbanco.getNumero());
                }
                detallemov.setDescripcion(movbanco.getDescripcion());
                detallemov.setFecha(movbanco.getFecha());
                detallemov.setIngreso(movbanco.getIngreso());
                detallemov.setEgreso(movbanco.getEgreso());

                // Ingreso minus egreso is added to the balance and rounded half-even.
                BigDecimal value = new BigDecimal(movbanco.getIngreso().toString());
                value = value.subtract(new BigDecimal(movbanco.getEgreso().toString()));
                saldo = saldo.add(value).setScale(2, RoundingMode.HALF_EVEN);
                detallemov.setSaldo(saldo.doubleValue());

                detalleList.add(detallemov);
            }
        } catch (Exception ex) {
            // On failure the error is only logged. Rows already added stay in the table.
            Logger.getLogger(MovBancoTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Balance of the account from the movements in this model's state dated strictly before
     * fecha. No rows give 0.
     */
    private Double getSaldoAnterior(EntityManager em, Bancos cuenta, Date fecha) {
        Query qr = em.createQuery("SELECT SUM(m.ingreso) - SUM(m.egreso) FROM MovBanco m WHERE m.idcuenta = :cuenta AND m.estado = :estado AND m.fecha < :fecha");
        qr.setParameter("cuenta", cuenta);
        qr.setParameter("estado", estado.getValue());
        qr.setParameter("fecha", fecha);
        Double saldo = (Double) qr.getSingleResult();
        if (saldo == null) {
            saldo = 0d;
        }
        return saldo;
    }
}
