/*
 * Builds the account-payment search list over a one-month window. cargarDatos reads the receivable
 * (MovCuentaC) or payable (MovCuentaP) movements newest first. agregarPago folds the movements
 * that share a cash operation into one PagosCuenta whose amount is their sum. getValueAt then
 * shows the date, name, operation and total of each PagosCuenta.
 */
package brimevel.tbm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.PagosCuenta;
import brimevel.com.DBM;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.enu.TipoPago;
import brimevel.stm.SistemaSTM;

/**
 * Tabla de visualización de resultados de búsqueda de pagos de cuentas por cobrar (CUENTAC) o por
 * pagar (cualquier otro tipo). Each row is one payment operation, with the amounts of all the
 * accounts it paid added up; the chosen row is a PagosCuenta holding that operation.
 */
public class SearchPagosTableModel extends ListTableModel {

    /**
     * CUENTAC reads receivable movements and names the client; any other value reads payable
     * movements and names the supplier, and getModelName switches on it too.
     */
    private final TipoPago tipo;

    public SearchPagosTableModel(TipoPago tipo) {
        setVarList(PagosCuenta.class, DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Fecha";
        columnNames[1] = tipo == TipoPago.CUENTAC ? "Cliente" : "Proveedor";
        columnNames[2] = "Documento";
        columnNames[3] = "Monto";
        columnTitles = columnNames;
        this.tipo = tipo;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0 : return Date.class;
            // Date and Double match what getValueAt returns for columns 0 and 3.
            case 3 : return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        PagosCuenta pago = (PagosCuenta) dataList.get(row);
        switch (column) {
            case 0 : return pago.getFecha();
            case 1 : return pago.getNombre();
            // The operation's document and number.
            case 2 : return pago.getOperacion().toString();
            case 3 : return pago.getMonto();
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
        // The window ends one calendar month later, both ends included; for example, a start of 15
        // March covers up to 15 April.
        fecha2.add(Calendar.MONTH, 1);
        // Clearing first leaves the grid empty when a query throws.
        clearData();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // One PagosCuenta per operation, in the order of the movements: newest first.
            Map<OperacionesCaja, PagosCuenta> pagosMap = new LinkedHashMap<>();
            if (tipo == TipoPago.CUENTAC) {
                Query qr = em.createQuery("SELECT m FROM MovCuentaC m WHERE m.fecha BETWEEN :fecha1 AND :fecha2 "
                        + "ORDER BY m.fecha desc, m.idoperacion.fechacr desc, m.idmovcuentapk.orden", MovCuentaC.class);
                qr.setParameter("fecha1", date);
                qr.setParameter("fecha2", fecha2.getTime());
                List<MovCuentaC> movlist = qr.getResultList();
                for (MovCuentaC movcuenta : movlist) {
                    // For receivables, the name comes from the client of the movement's account.
                    agregarPago(pagosMap, movcuenta.getOperacion(), movcuenta.getFecha(),
                            movcuenta.getCuenta().getCliente().getNombre(), movcuenta.getMonto());
                }
            } else {
                Query qr = em.createQuery("SELECT m FROM MovCuentaP m WHERE m.fecha BETWEEN :fecha1 AND :fecha2 "
                        + "ORDER BY m.fecha desc, m.idoperacion.fechacr desc, m.idmovcuentapk.orden", MovCuentaP.class);
                qr.setParameter("fecha1", date);
                qr.setParameter("fecha2", fecha2.getTime());
                List<MovCuentaP> movlist = qr.getResultList();
                for (MovCuentaP movcuenta : movlist) {
                    // For payables, the name comes from the supplier of the movement's account.
                    agregarPago(pagosMap, movcuenta.getOperacion(), movcuenta.getFecha(),
                            movcuenta.getCuenta().getProveedor().getNombre(), movcuenta.getMonto());
                }
            }
            // The map keeps insertion order, so the rows follow the first appearance of each
            // operation in the sorted movements.
            dataList = new ArrayList<>(pagosMap.values());
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchPagosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Adds the amount of one account movement to the payment of its operation, creating the
     * payment with the first movement's date and name.
     */
    private void agregarPago(Map<OperacionesCaja, PagosCuenta> pagosMap, OperacionesCaja operacion,
            Date fecha, String nombre, Double monto) {
        // The operation is the key, so every movement of one operation adds into the same
        // PagosCuenta.
        PagosCuenta pago = pagosMap.get(operacion);
        if (pago == null) {
            pago = new PagosCuenta();
            pago.setOperacion(operacion);
            pago.setFecha(fecha);
            pago.setNombre(nombre);
            // Starting at zero lets the first movement be added like any later one.
            pago.setMonto(0.0);
            pagosMap.put(operacion, pago);
        }
        // Example: an operation that paid two accounts with movements of 100.0 and 50.0 gives one
        // row with a monto of 150.0.
        pago.setMonto(pago.getMonto() + monto);
    }

    @Override
    public String getModelName() {
        // The two kinds of list get different model names.
        return tipo == TipoPago.CUENTAC ? "SearchPagosC" : "SearchPagosP";
    }
}
