package brimevel.tbm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.PagosCuenta;
import brimevel.cli.ent.CuentaClientes;
import brimevel.com.DBM;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.DocumentosPago;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.epk.MovBancoPK;
import brimevel.epk.MovCajaPK;

/**
 * Read-only list of the payments made to one client or supplier account, one row per account
 * movement (MovCuentaC or MovCuentaP), oldest first. Each row is a PagosCuenta with the cash
 * operation that made it, its form of payment and the state of its payment document; a payment
 * made through a bank keeps its bank movement, whose cheque the screen can show.
 */
public class PagosCuentaTableModel extends ListTableModel {

    public PagosCuentaTableModel() {
        setVarList(PagosCuenta.class, DBM.getDataBaseManager());
        columnNames = new String[]{"Fecha", "Documento de Caja", "Descripción", "Forma Pago", "Monto", "Estado"};
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return Date.class;
            case 4:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        PagosCuenta pago = (PagosCuenta) dataList.get(row);
        switch (column) {
            case 0:
                return pago.getFecha();
            case 1:
                return pago.getOperacion().toString();
            case 2:
                return pago.getOperacion().getDescripcion();
            case 3:
                return pago.getFormaPago();
            case 4:
                return pago.getMonto();
            case 5:
                return pago.getEstado();
        }
        return null;
    }

    @Override
    public PagosCuenta getRow(int row) {
        return (PagosCuenta) dataList.get(row);
    }

    /**
     * The cash operation of a row. The index must be within the loaded rows.
     */
    public OperacionesCaja getPago(int row) {
        return getRow(row).getOperacion();
    }

    public void cargarDatos(CuentaClientes cuenta) {
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT m FROM MovCuentaC m WHERE m.idcuenta = :cuenta "
                    + "ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovcuentapk.orden", MovCuentaC.class);
            qr.setParameter("cuenta", cuenta);
            List<MovCuentaC> movlist = qr.getResultList();
            List<PagosCuenta> pagoslist = new ArrayList<>();
            for (MovCuentaC movcuenta : movlist) {
                pagoslist.add(getPagoCuenta(em, movcuenta.getOperacion(), movcuenta.getOrden(), movcuenta.getType(),
                        movcuenta.getFecha(), movcuenta.getMonto(), movcuenta.getCuenta().getCliente().getNombre()));
            }
            dataList = pagoslist;
            fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; the table stays empty because it was cleared first.
            Logger.getLogger(PagosCuentaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    public void cargarDatos(CuentaProveedores cuenta) {
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT m FROM MovCuentaP m WHERE m.idcuenta = :cuenta "
                    + "ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovcuentapk.orden", MovCuentaP.class);
            qr.setParameter("cuenta", cuenta);
            List<MovCuentaP> movlist = qr.getResultList();
            List<PagosCuenta> pagoslist = new ArrayList<>();
            for (MovCuentaP movcuenta : movlist) {
                pagoslist.add(getPagoCuenta(em, movcuenta.getOperacion(), movcuenta.getOrden(), movcuenta.getType(),
                        movcuenta.getFecha(), movcuenta.getMonto(), movcuenta.getCuenta().getProveedor().getNombre()));
            }
            dataList = pagoslist;
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(PagosCuentaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * One payment of an account movement. The cash or bank movement behind it shares the
     * movement's key (its operation and line order): a bank movement gives its own text, date and
     * state; a payment document (a cheque, a credit note) gives its text, date and state; plain
     * cash is "EFECTIVO" and "CANCELADO".
     */
    private PagosCuenta getPagoCuenta(EntityManager em, OperacionesCaja operacion, Short orden, String type,
            Date fecha, Double monto, String nombre) {
        PagosCuenta pago = new PagosCuenta();
        pago.setOperacion(operacion);
        pago.setNombre(nombre);
        pago.setFecha(fecha);
        pago.setMonto(monto);
        String formapago = "";
        DocumentosPago docpago;
        if ("MovBanco".equals(type)) {
            MovBanco movbanco = em.find(MovBanco.class, new MovBancoPK(operacion.getIdoperacion(), orden));
            pago.setMovBanco(movbanco);
            formapago = movbanco.toString() + ", ";
            pago.setFecha(movbanco.getFecha());
            pago.setEstado(movbanco.getEstado().toString());
            docpago = movbanco.getDocPago();
        } else {
            MovCaja movcaja = em.find(MovCaja.class, new MovCajaPK(operacion.getIdoperacion(), orden));
            docpago = movcaja.getDocPago();
        }
        if (docpago != null) {
            pago.setFecha(docpago.getFecha());
            formapago += docpago.toString();
            pago.setEstado(docpago.getEstado().toString());
        } else if (pago.getMovBanco() == null) {
            formapago += "EFECTIVO";
            pago.setEstado("CANCELADO");
        } else {
            // The bank movement's text alone, without the trailing separator.
            formapago = pago.getMovBanco().toString();
        }
        pago.setFormaPago(formapago);
        return pago;
    }

    @Override
    public String getModelName() {
        return "PagosCuenta";
    }
}
