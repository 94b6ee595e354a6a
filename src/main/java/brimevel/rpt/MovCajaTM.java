/*
 * Builds a read-only Swing table of cash-box movements with a running balance for each box. The
 * public cargarDatos overloads pass nulls to one private loader, which picks a MovCaja query from
 * the arguments it receives. It turns each movement into a DetalleMovimiento row and adds an
 * opening-balance row whenever the box changes. The result replaces detalleList, which getValueAt
 * and getRowCount read, and listeners are notified at the end. The isfechaop flag, set at
 * construction, adds a column for the operation's creation timestamp and makes the all-boxes load
 * filter on that timestamp.
 */
package brimevel.rpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.DetalleMovimiento;
import brimevel.bns.RegistroCr;
import brimevel.com.DBM;
import brimevel.ent.MovCaja;
import brimevel.utl.Tools;

public class MovCajaTM
        extends AbstractTableModel {

    /**
     * 8 columns, or 9 when the "FechaOp." creation-timestamp column is requested.
     */
    protected String[] columnNames;
    /**
     * Starts empty, so the table can be displayed before any load.
     */
    List<DetalleMovimiento> detalleList;
    /**
     * Also chooses the filter for the all-boxes date-range load.
     */
    boolean isfechaop;

    public MovCajaTM() {
         this(false);
    }

    public MovCajaTM(boolean fechaop) {
        if (fechaop) {
            this.columnNames = new String[9];
            this.columnNames[8] = "FechaOp.";
        } else {
            this.columnNames = new String[8];
        }

        this.columnNames[0] = "Caja";
        this.columnNames[1] = "Fecha";
        this.columnNames[2] = "Documento de Caja";
        this.columnNames[3] = "Descripcion";
        this.columnNames[4] = "Forma de Pago";
        this.columnNames[5] = "Ingreso";
        this.columnNames[6] = "Egreso";
        this.columnNames[7] = "Saldo";

        detalleList = new ArrayList<DetalleMovimiento>();
        isfechaop = fechaop;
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

    @SuppressWarnings("unchecked")
    @Override
    public Class getColumnClass(int column) {
        // Column 8 exists only in the 9-column layout; the money columns are Double, so JTable
        // renders them as numbers.
        switch (column) {
            case 1:
            case 8:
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
                return detalle.getFormaPago();
            case 5:
                return detalle.getIngreso();
            case 6:
                return detalle.getEgreso();
            case 7:
                return detalle.getSaldo();
            case 8:
                return detalle.getFechaOp();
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
     * Lists every movement of the operation's box dated up to the operation's date and created
     * before it; passing fechaini as null selects that branch.
     */
    public void cargarDatos(OperacionesCaja operacion) {
        cargarDatos(operacion, null, null, null, null);
    }

    /**
     * Lists the box's movements between a register point and the operation; the private loader
     * shows how registrocr narrows them.
     */
    public void cargarDatos(OperacionesCaja operacion, RegistroCr registrocr) {
        cargarDatos(operacion, null, null, null, registrocr);
    }

    /**
     * Single box over a date range; the opening balance is the box balance before fechaini.
     */
    public void cargarDatos(Cajas caja, Date fechaini, Date fechafin) {
        cargarDatos(null, caja, fechaini, fechafin, null);
    }

    /**
     * Every box over a date range, grouped by box.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        cargarDatos(null, null, fecha1, fecha2, null);
    }

    /**
     * An operation argument selects a box-history query; otherwise a box selects that box's date
     * range; otherwise every box is read. flag decides whether a movement becomes a row, and it
     * starts false only when registrocr is given.
     */
    @SuppressWarnings("unchecked")
    private void cargarDatos(OperacionesCaja operacion, Cajas caja, Date fechaini, Date fechafin, RegistroCr registrocr) {
        // The balance is kept as a BigDecimal at scale 2, so repeated additions don't drift the
        // way doubles would.
        BigDecimal saldo = new BigDecimal("0.00");
        // Box id of the current group, compared with equals; because it starts at 0, the first box
        // opens a group unless its id is 0.
        Integer idanterior = 0;
        boolean flag = (registrocr == null);

        detalleList = new ArrayList<DetalleMovimiento>();

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr;
            if (operacion != null) {
                if (registrocr != null) {
                    // With a registered operation id, the range runs from the register date to the
                    // operation date over movements created before the operation, and flag stays
                    // false until the loop reaches the registered operation.
                    if (registrocr.getIdoperacion() != null) {
                        qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idcaja = :caja AND m.fecha BETWEEN :fechaini AND :fechafin AND m.idoperacion.fechacr < :fechacr ORDER BY m.idoperacion.fecha, m.idoperacion.fechacr, m.idmovcajapk.orden", MovCaja.class);
                        qr.setParameter("fechacr", operacion.getFechaCr());
                        qr.setParameter("fechaini", registrocr.getFecha());
                        qr.setParameter("fechafin", operacion.getFecha());
                        qr.setParameter("caja", operacion.getCaja());
                    } else {
                        // Without an id, the creation timestamps of the register and the operation
                        // bound the movements exclusively, so every returned movement is listed
                        // from the start.
                        qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idcaja = :caja AND m.fecha BETWEEN :fechaini AND :fechafin AND m.idoperacion.fechacr > :fechacr1 AND m.idoperacion.fechacr < :fechacr2 ORDER BY m.idoperacion.fecha, m.idoperacion.fechacr, m.idmovcajapk.orden", MovCaja.class);
                        qr.setParameter("fechacr1", registrocr.getFechaCr());
                        qr.setParameter("fechacr2", operacion.getFechaCr());
                        qr.setParameter("fechaini", registrocr.getFecha());
                        qr.setParameter("fechafin", operacion.getFecha());
                        qr.setParameter("caja", operacion.getCaja());
                        flag = true;
                    }
                } else {
                    // Without a start date the box's whole history up to the operation is read;
                    // with one, only the operation's own movements are read.
                    if (fechaini == null) {
                        qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idcaja = :caja AND m.fecha <= :fechafin AND m.idoperacion.fechacr < :fechacr ORDER BY m.idoperacion.fecha, m.idoperacion.fechacr, m.idmovcajapk.orden", MovCaja.class);
                        qr.setParameter("fechafin", operacion.getFecha());
                        qr.setParameter("fechacr", operacion.getFechaCr());
                        qr.setParameter("caja", operacion.getCaja());
                    } else {
                        qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :operacion ORDER BY m.idmovcajapk.orden", MovCaja.class);
                        qr.setParameter("operacion", operacion);
                    }
                }
            } else if (caja != null) {
                qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idcaja = :caja AND m.fecha BETWEEN :fechaini AND :fechafin ORDER BY m.idoperacion.fecha, m.idoperacion.fechacr, m.idmovcajapk.orden", MovCaja.class);
                qr.setParameter("caja", caja);
                qr.setParameter("fechaini", fechaini);
                qr.setParameter("fechafin", fechafin);
            } else {
                // The creation timestamp includes the time of day, so the range is widened to
                // whole days: a start at 14:30 becomes 00:00:00.000 of that day, and the end
                // becomes 23:59:59.999 of its day. Ordering by box first keeps each box's
                // movements together for the balance reset.
                if (isfechaop){
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal1.setTime(fechaini);
                    cal1.set(Calendar.HOUR_OF_DAY, 0);
                    cal1.set(Calendar.MINUTE, 0);
                    cal1.set(Calendar.SECOND, 0);
                    cal1.set(Calendar.MILLISECOND, 0);
                    cal2.setTime(fechafin);
                    cal2.set(Calendar.HOUR_OF_DAY, 23);
                    cal2.set(Calendar.MINUTE, 59);
                    cal2.set(Calendar.SECOND, 59);
                    cal2.set(Calendar.MILLISECOND, 999);
                    qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion.fechacr BETWEEN :fechaini AND :fechafin ORDER BY m.idcaja, m.idoperacion.fechacr, m.idoperacion.fecha, m.idmovcajapk.orden", MovCaja.class);
                    qr.setParameter("fechaini", cal1.getTime());
                    qr.setParameter("fechafin", cal2.getTime());
                }else{
                    qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.fecha BETWEEN :fechaini AND :fechafin ORDER BY m.idcaja, m.idoperacion.fecha, m.idoperacion.fechacr, m.idmovcajapk.orden", MovCaja.class);
                    qr.setParameter("fechaini", fechaini);
                    qr.setParameter("fechafin", fechafin);
                }
            }
            List<MovCaja> resultList = qr.getResultList();
            if (!resultList.isEmpty()) {
                for (MovCaja movcaja : resultList) {
                    // While flag is false, a movement adds no row and leaves the balance
                    // unchanged.
                    if (flag) {
                        // A new box id opens a group with an opening-balance row. When both dates
                        // are known, Tools.getSaldoCajaAnt gives the balance before fechaini;
                        // otherwise Tools.getSaldoCaja computes it from the group's first listed
                        // movement. Going through toString makes the BigDecimal take the printed
                        // decimal, such as 0.1, rather than the exact binary value of the double.
                        if (!idanterior.equals(movcaja.getCaja().getIdcaja())) {
                            idanterior = movcaja.getCaja().getIdcaja();

                            if ((fechaini != null) && (fechafin != null)) {
                                saldo = new BigDecimal(Tools.getSaldoCajaAnt(movcaja.getCaja(), fechaini).toString()).setScale(2, RoundingMode.HALF_EVEN);
                            } else {
                                saldo = new BigDecimal(Tools.getSaldoCaja(movcaja).toString()).setScale(2, RoundingMode.HALF_EVEN);
                            }

                            DetalleMovimiento detallemov = new DetalleMovimiento();
                            detallemov.setCuenta(movcaja.getCaja().getDescripcion());
                            detallemov.setDescripcion("Saldo Anterior");
                            detallemov.setFecha(movcaja.getFecha());
                            detallemov.setFechaOp(movcaja.getOperacion().getFechaCr());
                            detallemov.setSaldo(saldo.doubleValue());

                            detalleList.add(detallemov);
                        }

                        DetalleMovimiento detallemov = new DetalleMovimiento();
                        detallemov.setCuenta(movcaja.getCaja().getDescripcion());
                        if (movcaja.getOperacion() != null && movcaja.getOperacion().getDocumento() != null) {
                            detallemov.setDocumento(movcaja.getOperacion().getDocumento().getDescripcion());
                            detallemov.setNumero(movcaja.getOperacion().getNumero());
                        }
                        // Cash is the default payment form; it is replaced by the payment
                        // document's text when one is attached.
                        detallemov.setFormaPago("EFECTIVO");
                        if (movcaja.getDocPago() != null) {
                            detallemov.setFormaPago(movcaja.getDocPago().toString());
                        }
                        detallemov.setDescripcion(movcaja.getDescripcion());
                        detallemov.setFecha(movcaja.getFecha());
                        detallemov.setFechaOp(movcaja.getOperacion().getFechaCr());
                        detallemov.setIngreso(movcaja.getIngreso());
                        detallemov.setEgreso(movcaja.getEgreso());

                        // Example: a balance of 100.00 with ingreso 25.50 and egreso 0 becomes
                        // 125.50, rounded half-even to 2 places and then stored as a double.
                        BigDecimal value = new BigDecimal(movcaja.getIngreso().toString());
                        value = value.subtract(new BigDecimal(movcaja.getEgreso().toString()));
                        saldo = saldo.add(value).setScale(2, RoundingMode.HALF_EVEN);
                        detallemov.setSaldo(saldo.doubleValue());

                        detalleList.add(detallemov);
                    }

                    // This check runs after the row step, so the first movement of the registered
                    // operation adds no row, and listing starts with the movement after it.
                    if (flag == false) {
                        if ((registrocr != null) && (registrocr.getIdoperacion() != null)) {
                            if (registrocr.getIdoperacion().compareTo(movcaja.getOperacion().getIdoperacion()) == 0) {
                                flag = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the error is logged and the rows already added, whose balances are
            // incomplete, are dropped, so the table is left empty.
            detalleList = new ArrayList<DetalleMovimiento>();
            Logger.getLogger(MovCajaTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        // Fired after a failure as well, so the view refreshes to the empty list.
        fireTableDataChanged();
    }
}
