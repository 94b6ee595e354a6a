package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.CuentasCredito;
import brimevel.bns.DetalleMovimiento;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.ent.ComprasCredito;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.DocumentosPago;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.ent.NotasDebitoC;
import brimevel.ent.NotasDebitoP;
import brimevel.ent.Proveedores;
import brimevel.epk.MovBancoPK;
import brimevel.epk.MovCajaPK;
import brimevel.stm.ent.Documentos;

/**
 * Read-only account history of a client or a supplier up to a date: every account opened (a
 * credit sale or purchase, a debit note) as a charge ("Cargo") and every payment made to them as
 * a credit ("Abono"), by date, with the running balance ("Saldo"). Paid off accounts are included,
 * so the history covers everything. The summary (built with true) gives one row per payment
 * operation, however many accounts it paid; the detail gives one row per account paid, with the
 * form of payment. Each row is a DetalleMovimiento: ingreso holds the charge, egreso the credit.
 */
public class HistorialTableModel extends ListTableModel {

    private final boolean resumen;

    public HistorialTableModel() {
        this(false);
    }

    public HistorialTableModel(boolean resumen) {
        setVarList(DetalleMovimiento.class, DBM.getDataBaseManager());
        // The printed history adds up every numeric column but "Numero" and "Saldo".
        if (resumen) {
            columnNames = new String[]{"Fecha", "Documento", "Numero", "Descripción", "Cargo", "Abono", "Saldo"};
        } else {
            columnNames = new String[]{"Fecha", "Documento", "Numero", "Descripción", "Forma Pago", "Cargo", "Abono", "Saldo"};
        }
        columnTitles = columnNames;
        this.resumen = resumen;
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (columnNames[column]) {
            case "Fecha":
                return Date.class;
            case "Numero":
                return Long.class;
            case "Cargo":
            case "Abono":
            case "Saldo":
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleMovimiento detalle = (DetalleMovimiento) dataList.get(row);
        switch (columnNames[column]) {
            case "Fecha":
                return detalle.getFecha();
            case "Documento":
                return detalle.getDocumento();
            case "Numero":
                return detalle.getNumero();
            case "Descripción":
                return detalle.getDescripcion();
            case "Forma Pago":
                return detalle.getFormaPago();
            case "Cargo":
                return detalle.getIngreso();
            case "Abono":
                return detalle.getEgreso();
            case "Saldo":
                return detalle.getSaldo();
        }
        return null;
    }

    /**
     * The whole history of the client.
     */
    public void cargarDatos(Clientes cliente) {
        cargarDatos(cliente, null);
    }

    /**
     * The history of the client up to the date (null for all of it). A null client, as the
     * screen has before one is searched, leaves the table empty.
     */
    public void cargarDatos(Clientes cliente, Date fecha) {
        clearData();
        if (cliente == null) {
            return;
        }
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            List<DetalleMovimiento> movlist = new ArrayList<>();
            Query qr = em.createQuery("SELECT c FROM CuentaClientes c WHERE c.idcliente = :cliente ORDER BY c.idcuenta", CuentaClientes.class);
            qr.setParameter("cliente", cliente);
            List<CuentaClientes> cuentalist = qr.getResultList();
            for (CuentaClientes cuentac : cuentalist) {
                CuentasCredito cuenta = new CuentasCredito();
                cuenta.setCuentaCliente(cuentac);
                DetalleMovimiento detalle = new DetalleMovimiento();
                detalle.setFecha(cuenta.getFechaOpe());
                if (cuentac instanceof VentasCredito) {
                    // An account without its sale keeps no document.
                    Ventas venta = ((VentasCredito) cuentac).getVenta();
                    if (venta != null) {
                        detalle.setFechaOp(venta.getFechaCr());
                        setDocumento(detalle, venta.getDocumento(), venta.getNumero());
                    }
                } else {
                    NotasDebitoC nota = (NotasDebitoC) cuentac;
                    setDocumento(detalle, nota.getDocumento(), nota.getNumero());
                }
                detalle.setDescripcion(cuenta.getDescripcion());
                detalle.setIngreso(cuentac.getMonto());
                movlist.add(detalle);
            }
            qr = em.createQuery("SELECT m FROM MovCuentaC m WHERE m.idcuenta.idcliente = :cliente "
                    + "ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovcuentapk.orden", MovCuentaC.class);
            qr.setParameter("cliente", cliente);
            List<MovCuentaC> movcuentalist = qr.getResultList();
            Map<OperacionesCaja, DetalleMovimiento> pagosMap = new LinkedHashMap<>();
            for (MovCuentaC movcuenta : movcuentalist) {
                CuentasCredito cuenta = new CuentasCredito();
                cuenta.setCuentaCliente(movcuenta.getCuenta());
                agregarAbono(em, movlist, pagosMap, movcuenta.getOperacion(), movcuenta.getOrden(), movcuenta.getType(),
                        movcuenta.getFecha(), movcuenta.getMonto(), cuenta.getDocumento());
            }
            movlist.addAll(pagosMap.values());
            setHistorial(movlist, fecha);
        } catch (Exception ex) {
            // Only logged; the table stays empty because it was cleared first.
            Logger.getLogger(HistorialTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * The whole history of the supplier.
     */
    public void cargarDatos(Proveedores proveedor) {
        cargarDatos(proveedor, null);
    }

    /**
     * The history of the supplier up to the date (null for all of it). A null supplier leaves the
     * table empty.
     */
    public void cargarDatos(Proveedores proveedor, Date fecha) {
        clearData();
        if (proveedor == null) {
            return;
        }
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            List<DetalleMovimiento> movlist = new ArrayList<>();
            Query qr = em.createQuery("SELECT c FROM CuentaProveedores c WHERE c.idproveedor = :proveedor ORDER BY c.idcuenta", CuentaProveedores.class);
            qr.setParameter("proveedor", proveedor);
            List<CuentaProveedores> cuentalist = qr.getResultList();
            for (CuentaProveedores cuentap : cuentalist) {
                CuentasCredito cuenta = new CuentasCredito();
                cuenta.setCuentaProveedor(cuentap);
                DetalleMovimiento detalle = new DetalleMovimiento();
                detalle.setFecha(cuenta.getFechaOpe());
                if (cuentap instanceof ComprasCredito) {
                    Compras compra = ((ComprasCredito) cuentap).getCompra();
                    detalle.setFechaOp(compra.getFechaCr());
                    setDocumento(detalle, compra.getDocumento(), compra.getNumero());
                } else {
                    NotasDebitoP nota = (NotasDebitoP) cuentap;
                    setDocumento(detalle, nota.getDocumento(), nota.getNumero());
                    detalle.setDescripcion(nota.getDescripcion());
                }
                if (detalle.getDescripcion() == null) {
                    detalle.setDescripcion(cuenta.getDescripcion());
                }
                detalle.setIngreso(cuentap.getMonto());
                movlist.add(detalle);
            }
            qr = em.createQuery("SELECT m FROM MovCuentaP m WHERE m.idcuenta.idproveedor = :proveedor "
                    + "ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovcuentapk.orden", MovCuentaP.class);
            qr.setParameter("proveedor", proveedor);
            List<MovCuentaP> movcuentalist = qr.getResultList();
            Map<OperacionesCaja, DetalleMovimiento> pagosMap = new LinkedHashMap<>();
            for (MovCuentaP movcuenta : movcuentalist) {
                CuentasCredito cuenta = new CuentasCredito();
                cuenta.setCuentaProveedor(movcuenta.getCuenta());
                agregarAbono(em, movlist, pagosMap, movcuenta.getOperacion(), movcuenta.getOrden(), movcuenta.getType(),
                        movcuenta.getFecha(), movcuenta.getMonto(), cuenta.getDocumento());
            }
            movlist.addAll(pagosMap.values());
            setHistorial(movlist, fecha);
        } catch (Exception ex) {
            Logger.getLogger(HistorialTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    private void setDocumento(DetalleMovimiento detalle, Documentos documento, Long numero) {
        detalle.setDocumento(documento != null ? documento.toString() : null);
        detalle.setNumero(numero);
    }

    /**
     * Adds a payment movement: in the summary to the row of its operation (made with its first
     * movement), in the detail as a row of its own naming the account paid and the form of
     * payment.
     */
    private void agregarAbono(EntityManager em, List<DetalleMovimiento> movlist,
            Map<OperacionesCaja, DetalleMovimiento> pagosMap, OperacionesCaja operacion, Short orden,
            String type, Date fecha, Double monto, String cuenta) {
        DetalleMovimiento detalle;
        if (resumen) {
            detalle = pagosMap.get(operacion);
            if (detalle != null) {
                detalle.setEgreso(detalle.getEgreso() + monto);
                return;
            }
        }
        detalle = new DetalleMovimiento();
        detalle.setFecha(fecha);
        detalle.setFechaOp(operacion.getFechaCr());
        setDocumento(detalle, operacion.getDocumento(), operacion.getNumero());
        detalle.setEgreso(monto);
        if (resumen) {
            detalle.setDescripcion(operacion.getDescripcion());
            pagosMap.put(operacion, detalle);
        } else {
            detalle.setDescripcion("Abono " + (cuenta != null ? cuenta : ""));
            detalle.setFormaPago(getFormaPago(em, operacion, orden, type));
            movlist.add(detalle);
        }
    }

    /**
     * The form of a payment, from the cash or bank movement that shares the account movement's key
     * (its operation and line order): the bank movement's text, the payment document's text, or
     * "EFECTIVO" for plain cash.
     */
    private String getFormaPago(EntityManager em, OperacionesCaja operacion, Short orden, String type) {
        if ("MovBanco".equals(type)) {
            MovBanco movbanco = em.find(MovBanco.class, new MovBancoPK(operacion.getIdoperacion(), orden));
            if (movbanco.getDocPago() != null) {
                return movbanco.toString() + ", " + movbanco.getDocPago().toString();
            }
            return movbanco.toString();
        }
        MovCaja movcaja = em.find(MovCaja.class, new MovCajaPK(operacion.getIdoperacion(), orden));
        DocumentosPago docpago = movcaja.getDocPago();
        if (docpago != null) {
            return docpago.toString();
        }
        return "EFECTIVO";
    }

    /**
     * Keeps the rows dated up to fecha (all of them without it; rows without a date are kept),
     * orders them by date and creation time (charges before payments of the same moment) and
     * gives each the balance after it, rounded to cents.
     */
    private void setHistorial(List<DetalleMovimiento> movlist, Date fecha) {
        List<DetalleMovimiento> historial = new ArrayList<>();
        for (DetalleMovimiento detalle : movlist) {
            if (fecha == null || detalle.getFecha() == null || !detalle.getFecha().after(fecha)) {
                historial.add(detalle);
            }
        }
        // The sort is stable, so rows of the same date and time keep the charges first.
        historial.sort(Comparator.comparing(DetalleMovimiento::getFecha, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(DetalleMovimiento::getFechaOp, Comparator.nullsFirst(Comparator.naturalOrder())));
        BigDecimal saldo = BigDecimal.ZERO;
        for (DetalleMovimiento detalle : historial) {
            if (detalle.getIngreso() != null) {
                saldo = saldo.add(new BigDecimal(detalle.getIngreso().toString()));
            }
            if (detalle.getEgreso() != null) {
                saldo = saldo.subtract(new BigDecimal(detalle.getEgreso().toString()));
            }
            saldo = saldo.setScale(2, RoundingMode.HALF_EVEN);
            detalle.setSaldo(saldo.doubleValue());
        }
        dataList = historial;
        fireTableDataChanged();
    }
}
