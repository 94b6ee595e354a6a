/*
 * Builds the data source for the receipt of a cash operation. The constructor calls cargarDatos,
 * which uses one EntityManager session for the whole load. It first adds up the operation's cash
 * and bank movements into pagototal and writes one payment line for each into observaciones. It
 * then joins the expense descriptions and spells the total out in words. Next it loads the client
 * account movements, and only if there are none, the supplier account movements. For each account
 * it computes payments, balances and a running previous balance, and it records the client or
 * supplier and the currency symbol. next then walks the client list, the supplier list, or a
 * single record when neither party was found. getFieldValue mixes these header totals with values
 * from the current row.
 */
package brimevel.dsm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.utl.NsrTools;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ent.ChequesC;
import brimevel.ent.ComprasCredito;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.ent.MovGasto;
import brimevel.ent.NotasCreditoC;
import brimevel.ent.NotasDebitoC;
import brimevel.ent.Proveedores;
import brimevel.epk.MovBancoPK;
import brimevel.epk.MovCajaPK;
import brimevel.utl.Tools;

public class RecibosDS implements JRDataSource {

    /**
     * Starts as an empty list so that the size checks in next and getFieldValue still work if
     * loading fails before the query result replaces it.
     */
    private List<MovCuentaC> detallemcList;
    /**
     * Loaded only when there are no client movements, so it stays null in client mode. next reads
     * it only when proveedor is set, and proveedor is only set in that same branch.
     */
    private List<MovCuentaP> detallempList;
    private final OperacionesCaja operacionCaja;

    /**
     * Variable que se utiliza para regresar los registros.
     */
    private int indice = -1;

    /**
     * Fecha de la operación.
     */
    private Calendar fecha;

    /**
     * Descuento de la factura.
     */
    private double descuento;

    /**
     * Cliente del recibo.
     */
    private Clientes cliente = null;

    /**
     * Proveedor del recibo.
     */
    private Proveedores proveedor = null;

    /**
     * Observaciones de la operación.
     */
    private String observaciones;

    /**
     * Descripción de las facturas de cuenta.
     */
    private String descripagoc;

    /**
     * Descripción del pago en letras.
     */
    private String pagoenletras;

    /**
     * Descripción de los gastos.
     */
    private String gastos;

    /**
     * Sum of ingreso plus egreso over every cash and bank movement of the operation. It is
     * computed before any account movement is read.
     */
    private double pagototal = 0;

    /**
     * Saldo total de todas las cuentas del recibo.
     */
    private double saldototal = 0;

    /**
     * Monto total de todas las cuentas del recibo.
     */
    private double montototal;

    /**
     * Símbolo de la moneda.
     */
    private String sm;

    /**
     * Crea la fuente de datos del recibo de la operación de caja.
     * @param operacioncaja
     */
    public RecibosDS(OperacionesCaja operacioncaja) {
        // Must run before cargarDatos, for the reason given on the field: the lists can then be
        // read safely even if loading fails.
        detallemcList = new ArrayList<>();
        operacionCaja = operacioncaja;
        cargarDatos();
        // The date comes from the operation, while hour, minute and second come from the current
        // clock. Milliseconds keep the operation date's value.
        Calendar time = Calendar.getInstance();
        fecha = new GregorianCalendar();
        fecha.setTime(operacioncaja.getFecha());
        fecha.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY)); //Se toma la hora del tiempo actual
        fecha.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        fecha.set(Calendar.SECOND, time.get(Calendar.SECOND));
    }

    /**
     * Avanza al siguiente registro.
     *
     * @return
     * @throws net.sf.jasperreports.engine.JRException
     */
    @Override
    public boolean next() throws JRException {
        // No client or supplier found means one summary record, for example an operation with only
        // expenses. A client means one record per client movement; otherwise there is one record
        // per supplier movement.
        if (proveedor == null && cliente == null) {
            return (++indice) < 1;
        } else if (proveedor == null) {
            return (++indice) < detallemcList.size();
        }
        return ++indice < detallempList.size();
    }

    /**
     * Este método obtiene cada uno de los valores requeridos para el reporte.
     *
     * @param jrf
     * @return
     * @throws net.sf.jasperreports.engine.JRException
     */
    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        Object valor = null;
        switch (jrf.getName()) {
            case "codigo":
                if (cliente != null) {
                    valor = cliente.getCodigo();
                } else if (proveedor != null) {
                    valor = proveedor.getCodigo();
                }
                break;
            case "nit":
                if (cliente != null) {
                    valor = cliente.getNit();
                } else if (proveedor != null) {
                    valor = proveedor.getNit();
                }
                break;
            case "nombre":
                if (cliente != null) {
                    valor = cliente.getNombre();
                } else if (proveedor != null) {
                    valor = proveedor.getNombre();
                }
                break;
            case "fecha":
                valor = fecha.getTime();
                break;
            case "fechacuenta":
                // indice can exceed the client list in supplier or single-record mode, which is
                // why the size check comes first. Sales take the sale's date and debit notes take
                // their own date; other account types give null.
                if (indice < detallemcList.size() && detallemcList.get(indice).getCuenta() instanceof VentasCredito) {
                    valor = ((VentasCredito) detallemcList.get(indice).getCuenta()).getVenta().getFecha();
                } else if (indice < detallemcList.size() && detallemcList.get(indice).getCuenta() instanceof NotasDebitoC) {
                    valor = ((NotasDebitoC) detallemcList.get(indice).getCuenta()).getFecha();
                }
                break;
            case "fechadocpago":
                if (cliente != null) {
                    // The payment date is taken from the cash movement's payment document first,
                    // then from the linked bank movement, and finally from the account movement
                    // itself.
                    if (detallemcList.get(indice).getMovCaja() != null
                            && detallemcList.get(indice).getMovCaja().getDocPago() != null) {
                        valor = detallemcList.get(indice).getMovCaja().getDocPago().getFecha();
                    } else if (detallemcList.get(indice).getMovBanco() != null) {
                        valor = detallemcList.get(indice).getMovBanco().getFecha();
                    } else {
                        valor = detallemcList.get(indice).getFecha();
                    }
                }
                break;
            case "numero":
                valor = operacionCaja.getNumero();
                break;
            case "documento":
                valor = operacionCaja.getDocumento().getDescripcion();
                break;
            case "descripcion":
                // In client or supplier mode this describes the current account. In single-record
                // mode it falls back to the cash operation's description.
                if (cliente != null) {
                    valor = detallemcList.get(indice).getCuenta().getDescripcion();
                } else if (proveedor != null) {
                    valor = detallempList.get(indice).getCuenta().getDescripcion();
                } else {
                    valor = operacionCaja.getDescripcion();
                }
                break;
            case "descripcionpago":
                if (cliente != null) {
                    valor = detallemcList.get(indice).getOperacion().getDescripcion();

                } else if (proveedor != null) {
                    valor = detallempList.get(indice).getOperacion().getDescripcion();
                } else {
                    valor = operacionCaja.getDescripcion();
                }
                break;
            case "detalledescripcion":
                valor = descripagoc;
                break;
            case "numdocuenta":
                // Works like fechacuenta, but gives the sale number or the debit note number.
                if (indice < detallemcList.size() && detallemcList.get(indice).getCuenta() instanceof VentasCredito) {
                    valor = ((VentasCredito) detallemcList.get(indice).getCuenta()).getVenta().getNumero();
                } else if (indice < detallemcList.size() && detallemcList.get(indice).getCuenta() instanceof NotasDebitoC) {
                    valor = ((NotasDebitoC) detallemcList.get(indice).getCuenta()).getNumero();
                }
                break;
            case "numerofel":
                if (cliente != null) {
                    // The electronic invoice number and series exist only for credit sales, so
                    // other account types give null.
                    if (detallemcList.get(indice).getCuenta() instanceof VentasCredito) {
                        valor = ((VentasCredito) detallemcList.get(indice).getCuenta()).getVenta().getNumeroFEL();
                    }
                }
                break;
            case "seriefel":
                if (cliente != null) {
                    if (detallemcList.get(indice).getCuenta() instanceof VentasCredito) {
                        valor = ((VentasCredito) detallemcList.get(indice).getCuenta()).getVenta().getSerieFEL();
                    }
                }
                break;
            case "monto":
                // Gives the current row's amount, or in single-record mode the sum of the account
                // amounts.
                if (cliente != null) {
                    valor = detallemcList.get(indice).getMonto();
                } else if (proveedor != null) {
                    valor = detallempList.get(indice).getMonto();
                } else {
                    valor = montototal;
                }
                break;
            case "montototal":
                valor = montototal;
                break;
            case "montocuenta":
                if (cliente != null) {
                    valor = detallemcList.get(indice).getCuenta().getMonto();
                } else if (proveedor != null) {
                    valor = detallempList.get(indice).getCuenta().getMonto();
                }
                break;
            case "pagoscuenta":
                if (cliente != null) {
                    valor = detallemcList.get(indice).getCuenta().getPagos();
                } else if (proveedor != null) {
                    valor = detallempList.get(indice).getCuenta().getPagos();
                }
                break;
            case "saldocuenta":
                if (cliente != null) {
                    valor = detallemcList.get(indice).getCuenta().getSaldo();
                } else if (proveedor != null) {
                    valor = detallempList.get(indice).getCuenta().getSaldo();
                }
                break;
            case "saldoanteriorc":
                if (cliente != null) {
                    // Filled in by cargarDatos with the running balance the account had before
                    // this row's payment.
                    valor = detallemcList.get(indice).getSaldoAnterior();
                }
                break;
            case "formapago":
                if (cliente != null) {
                    // Shows the payment document text first, then the bank movement text, and
                    // otherwise the literal "EFECTIVO".
                    if (detallemcList.get(indice).getMovCaja() != null 
                            && detallemcList.get(indice).getMovCaja().getDocPago()!=null) {
                        valor = detallemcList.get(indice).getMovCaja().getDocPago().toString();
                    } else if (detallemcList.get(indice).getMovBanco() != null) {
                        valor = detallemcList.get(indice).getMovBanco().toString();
                    } else {
                        valor = "EFECTIVO";
                    }
                }               
                break;
            case "pagototal":
                valor = pagototal;
                break;
            case "saldototal":
                valor = saldototal;
                break;
            case "saldoanterior":
                // The balance before this receipt is rebuilt by adding the payment back. A
                // remaining 300 after paying 200 gives 500.
                valor = saldototal + pagototal;
                break;
            case "descuento":
                valor = descuento;
                break;
            case "observaciones":
                valor = observaciones;
                break;
            case "sm":
                valor = sm;
                break;
            case "pagoenletras":
                valor = pagoenletras;
                break;
            case "gastos":
                valor = gastos;
                break;
            default:
                valor = null;
        }
        return valor;
    }

    /**
     * Carga los movimientos.
     */
    private void cargarDatos() {
        // Resets all totals and texts so that the += steps below start from known values.
        descuento = 0;
        observaciones = "";
        descripagoc = "";
        sm = null;
        pagototal = 0;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :operacion", MovCaja.class);
            qr.setParameter("operacion", operacionCaja);
            List<MovCaja> movcajaList = qr.getResultList();
            for (MovCaja movcaja : movcajaList) {
                // A cheque or credit note adds its own line and a cash movement without a document
                // adds a cash line. Other document types add no text but still count toward the
                // total.
                if (movcaja.getDocPago() != null) {
                    if (movcaja.getDocPago() instanceof ChequesC) {
                        observaciones += "Pago con cheque de " + movcaja.getDocPago() + "\n";
                    } else if (movcaja.getDocPago() instanceof NotasCreditoC) {
                        observaciones += "Pago" + " con " + movcaja.getDocPago() + "\n";
                    }
                } else {
                    observaciones += "Pago en efectivo\n";
                }
                // Ingreso and egreso are both added, so the movement's direction does not change
                // the sign.
                pagototal += movcaja.getIngreso() + movcaja.getEgreso();
            }
            qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.idoperacion = :operacion",
                    MovBanco.class);
            qr.setParameter("operacion", operacionCaja);
            List<MovBanco> movbancoList = qr.getResultList();
            for (MovBanco movbanco : movbancoList) {
                pagototal += movbanco.getIngreso() + movbanco.getEgreso();
                // Deposits and transfers get their own wording. Every other bank movement type is
                // described as a cheque payment.
                switch (movbanco.getTipo()) {
                    case DEPOSITO:
                        observaciones += "Deposito a "
                                + movbanco.getCuenta().getEntidad().getDescripcion()
                                + " con boleta No. " + movbanco.getNumero() + "\n";
                        break;
                    case TRANSFERENCIA:
                        observaciones += "Transferencia de "
                                + movbanco.getCuenta().getEntidad().getDescripcion()
                                + " operación No. " + movbanco.getNumero() + "\n";
                        break;
                    default:
                        observaciones += "Pago con cheque de "
                                + movbanco.getCuenta().getEntidad().getDescripcion()
                                + " No. " + movbanco.getNumero() + "\n";
                        break;

                }
            }
            gastos = "";
            qr = em.createQuery("SELECT m FROM MovGasto m WHERE m.idoperacion = :operacion", MovGasto.class);
            qr.setParameter("operacion", operacionCaja);
            List<MovGasto> movgastolist = qr.getResultList();
            for (MovGasto movgasto : movgastolist) {
                // The first expense is written without a separator, and every later one is
                // prefixed with ", ".
                if (gastos.isEmpty()) {
                    gastos = movgasto.getGasto().getDescripcion();
                } else {
                    gastos += ", " + movgasto.getGasto().getDescripcion();
                }
            }
            // Runs after both the cash and bank loops, so the amount in words covers every payment
            // movement.
            pagoenletras = NsrTools.getLetterOfNumber(pagototal, "descripmoneda");
            qr = em.createQuery("SELECT m FROM MovCuentaC m WHERE m.idoperacion = :operacion ORDER BY m.idmovcuentapk");
            qr.setParameter("operacion", operacionCaja);
            detallemcList = qr.getResultList();
            saldototal = 0;
            montototal = 0;
            double saldoa = 0;
            CuentaClientes cuenta = null;
            for (MovCuentaC movcuenta : detallemcList) {
                // The previous balance is fetched again only when this row's account differs from
                // the previous row's, and cuenta starts null so the first row always fetches.
                // Otherwise the running value carries on. Starting at 1000, payments of 300 and
                // then 200 on the same account give previous balances of 1000 and 700.
                if (!movcuenta.getCuenta().equals(cuenta)) {
                    saldoa = Tools.getSaldoAnteriorCuentaC(movcuenta);
                }
                double pagos = Tools.getPagoCuentaC(movcuenta);
                // The account entity's pagos and saldo are overwritten with values computed for
                // this receipt: saldo equals monto minus pagos. The montocuenta, pagoscuenta and
                // saldocuenta fields read these values.
                movcuenta.getCuenta().setPagos(pagos);
                movcuenta.getCuenta().setSaldo(movcuenta.getCuenta().getMonto() - pagos);
                movcuenta.setSaldoAnterior(saldoa);
                saldoa -= movcuenta.getMonto();
                // Only credit sales set the client and add to the totals and the document list.
                // With several sales, the last one's client remains.
                if (movcuenta.getCuenta() instanceof VentasCredito) {
                    VentasCredito ventac = (VentasCredito) movcuenta.getCuenta();
                    cliente = ventac.getVenta().getCliente();
                    saldototal += ventac.getMonto() - pagos;
                    montototal += ventac.getMonto();
                    descripagoc += ventac.getVenta().getDocumentoDescrip() + ", ";
                }
                // Each movement that has a currency replaces sm, so the last one wins.
                if (movcuenta.getOperacion().getMoneda() != null) {
                    sm = movcuenta.getOperacion().getMoneda().getSimbolo();
                }
                // The movement type string decides whether a cash movement or a bank movement is
                // attached. Either one is looked up by the operation id and the movement's order.
                if (movcuenta.getType().equals("MovCaja")) {
                    MovCaja movcaja = em.find(MovCaja.class, new MovCajaPK(movcuenta.getOperacion().getIdoperacion(), movcuenta.getOrden().shortValue()));
                    movcuenta.setMovCaja(movcaja);
                } else if (movcuenta.getType().equals("MovBanco")) {
                    MovBanco movbanco = em.find(MovBanco.class, new MovBancoPK(movcuenta.getOperacion().getIdoperacion(), movcuenta.getOrden().shortValue()));
                    movcuenta.setMovBanco(movbanco);
                }
                cuenta = movcuenta.getCuenta();
            }
            // The supplier branch runs only when there are no client rows. It sets no previous
            // balance and attaches no cash or bank movement, which is why the fields that need
            // those are limited to client mode.
            if (detallemcList.isEmpty()) {
                qr = em.createQuery("SELECT m FROM MovCuentaP m WHERE m.idoperacion = :operacion ORDER BY m.idmovcuentapk");
                qr.setParameter("operacion", operacionCaja);
                detallempList = qr.getResultList();
                saldototal = 0;
                for (MovCuentaP movcuenta : detallempList) {
                    double pagos = Tools.getPagoCuentaP(movcuenta);
                    movcuenta.getCuenta().setPagos(pagos);
                    movcuenta.getCuenta().setSaldo(movcuenta.getCuenta().getMonto() - pagos);
                    // Only credit purchases set the supplier and add to the totals. The last
                    // purchase's supplier remains.
                    if (movcuenta.getCuenta() instanceof ComprasCredito) {
                        ComprasCredito comprac = (ComprasCredito) movcuenta.getCuenta();
                        proveedor = comprac.getCompra().getProveedor();
                        saldototal += comprac.getMonto() - pagos;
                        montototal += comprac.getMonto();
                        descripagoc += comprac.getCompra().getDocumentoDescrip() + ", ";
                    }
                    if (movcuenta.getOperacion().getMoneda() != null) {
                        sm = movcuenta.getOperacion().getMoneda().getSimbolo();
                    }
                }
            }
            // Removes the trailing ", ", so "FAC 1, FAC 2, " becomes "FAC 1, FAC 2".
            if (!descripagoc.isEmpty()) {
                descripagoc = descripagoc.substring(0, descripagoc.length() - 2);
            }
            // Falls back to "Q" when no account movement had a currency.
            if (sm == null) {
                sm = "Q";
            }
        } catch (Exception ex) {
            // On failure, each field keeps whatever value it had reached, and the receipt still
            // builds with partial totals.
            Logger.getLogger(RecibosDS.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

}
