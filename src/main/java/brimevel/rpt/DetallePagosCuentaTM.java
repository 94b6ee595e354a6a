/*
 * Builds a read-only Swing table of payments against credit accounts. The account side is chosen
 * once in the constructor: customer accounts (MovCuentaC) or supplier accounts (any other class).
 * cargarDatos sends control to one of two loaders. Each loader queries the account movements in a
 * date range, looks up the matching bank or cash movement for each one, and folds the result into
 * a PagosCuenta row. getValueAt reads those rows by column index, and getPago returns the cash
 * operation behind a row. Each load starts from a new cuentasList; clearData empties it. Both
 * notify listeners when they finish without error.
 */
package brimevel.rpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.PagosCuenta;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ent.ComprasCredito;
import brimevel.ent.DocumentosPago;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.epk.MovBancoPK;
import brimevel.epk.MovCajaPK;

public class DetallePagosCuentaTM extends AbstractTableModel {

    protected List<PagosCuenta> cuentasList;
    protected String[] columnNames;
    /**
     * Only equality with MovCuentaC matters; every other class gets the supplier layout and
     * loader.
     */
    private final Class dClass;

    /**
     * Customer tables get 9 columns, with Ubicacion and Vendedor at 7 and 8; supplier tables get 7
     * and label column 1 Proveedor. Columns 0 and 2 to 6 are shared and are set after the branch.
     */
    public DetallePagosCuentaTM(Class dclass) {
        if(dclass.equals(MovCuentaC.class)){
            this.columnNames = new String[9];
            columnNames[1] = "Cliente";
            columnNames[7] = "Ubicacion";
            columnNames[8] = "Vendedor";
        }else{
            this.columnNames = new String[7];
            columnNames[1] = "Proveedor";
        }
        columnNames[0] = "Fecha";
        columnNames[2] = "Descripcion";
        columnNames[3] = "Documento de Caja";
        columnNames[4] = "Forma Pago";
        columnNames[5] = "Monto";
        columnNames[6] = "Estado";
        cuentasList = new ArrayList<>();
        dClass = dclass;
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        }
        return "";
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
            case 5:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        PagosCuenta pagocuenta = cuentasList.get(row);
        switch (column) {
            case 0:
                return pagocuenta.getFecha();
            case 1:
                return pagocuenta.getNombre();
            case 2:
                return pagocuenta.getOperacion().getDescripcion();
            // Column 2 shows the operation's description, while this column shows its text form.
            case 3:
                return pagocuenta.getOperacion().toString();
            case 4:
                return pagocuenta.getFormaPago();
            case 5:
                return pagocuenta.getMonto();
            case 6:
                return pagocuenta.getEstado();
            // Columns 7 and 8 exist only in the customer layout, where the loader puts the
            // client's locality in Dato1 and the seller in Dato2.
            case 7:
                return pagocuenta.getDato1();
            case 8: 
                return pagocuenta.getDato2();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return cuentasList.size();
    }

    /**
     * Returns the operation the loader copied from the account movement of that model row.
     */
    public OperacionesCaja getPago(int row) {
        return cuentasList.get(row).getOperacion();
    }
    
    /**
     * Swaps in a new empty list and fires a data change, so the view drops every row.
     */
    public void clearData(){
        cuentasList = new ArrayList<>();
        fireTableDataChanged();
    }

    public void cargarDatos(Date fecha1, Date fecha2) {
        if (dClass.equals(MovCuentaC.class)) {
            cargarMovCuentaC(fecha1, fecha2);
        } else {
            cargarMovCuentaP(fecha1, fecha2);
        }
    }

    /**
     * The list is reset before querying, so if an exception stops the loop the rows built so far
     * stay in cuentasList and no change event fires. Movements are sorted by movement date, then
     * operation creation date, then the movement's position.
     */
    private void cargarMovCuentaP(Date fecha1, Date fecha2) {
        cuentasList = new ArrayList<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery(
                   "SELECT m FROM MovCuentaP m WHERE m.fecha "
                    + "BETWEEN :fecha1 AND :fecha2 "
                    + "ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovcuentapk.orden",
                    MovCuentaP.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            List<MovCuentaP> cuentalist = qr.getResultList();
            for (MovCuentaP movcuenta : cuentalist) {
                PagosCuenta pagocuenta = new PagosCuenta();
                pagocuenta.setNombre(movcuenta.getCuenta().getProveedor().toString());
                pagocuenta.setOperacion(movcuenta.getOperacion());
                pagocuenta.setFecha(movcuenta.getFecha());
                pagocuenta.getOperacion().setDocumento(movcuenta.getOperacion().getDocumento());
                pagocuenta.getOperacion().setNumero(movcuenta.getOperacion().getNumero());
                // Defaults for a cash payment without a payment document: form EFECTIVO, state
                // CANCELADO, and the date of the account movement.
                String formapago = "EFECTIVO";
                pagocuenta.setEstado("CANCELADO");
                pagocuenta.setMonto(movcuenta.getMonto());
                // getType tells which table holds the payment. The bank or cash movement is found
                // by the account movement's operation id and position, with the position narrowed
                // to short for the key.
                if (movcuenta.getType().equals("MovBanco")) {
                    MovBanco movbanco = em.find(MovBanco.class,
                            new MovBancoPK(movcuenta.getOperacion().getIdoperacion(), movcuenta.getOrden().shortValue()));
                    // For a bank payment the form, date and state all come from the bank movement
                    // and replace the defaults.
                    formapago = movbanco.toString();
                    pagocuenta.setFecha(movbanco.getFecha());
                    pagocuenta.setEstado(movbanco.getEstado().toString());
                } else {
                    MovCaja movcaja = em.find(MovCaja.class,
                            new MovCajaPK(movcuenta.getOperacion().getIdoperacion(), movcuenta.getOrden().shortValue()));
                    DocumentosPago docpago = movcaja.getDocPago();
                    // A cash payment backed by a document takes that document's date, text and
                    // state; plain cash keeps the defaults.
                    if (docpago != null) {
                        pagocuenta.setFecha(docpago.getFecha());
                        formapago = docpago.toString();
                        pagocuenta.setEstado(docpago.getEstado().toString());
                    }
                }
                pagocuenta.setFormaPago(formapago);
                cuentasList.add(pagocuenta);
            }
            this.fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(DetallePagosCuentaTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Customer rows follow the supplier loader, but they add the locality and the seller and build
     * the payment form differently.
     */
    private void cargarMovCuentaC(Date fecha1, Date fecha2) {
        cuentasList = new ArrayList<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery(
                   "SELECT m FROM MovCuentaC m WHERE m.fecha "
                    + "BETWEEN :fecha1 AND :fecha2 "
                    + "ORDER BY m.fecha, m.idoperacion.fechacr, m.idmovcuentapk.orden",
                    MovCuentaC.class);
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            List<MovCuentaC> cuentalist = qr.getResultList();
            for (MovCuentaC movcuenta : cuentalist) {
                PagosCuenta pagocuenta = new PagosCuenta();
                pagocuenta.setNombre(movcuenta.getCuenta().getCliente().toString());
                // Locality is optional; Dato1 stays unset when the client has none.
                if(movcuenta.getCuenta().getCliente().getLocalidad() != null)
                    pagocuenta.setDato1(movcuenta.getCuenta().getCliente().getLocalidad().toString());
                // Only a credit-sale account yields a seller; other customer account types, and
                // sales without a seller, leave Dato2 unset.
                if(movcuenta.getCuenta() instanceof VentasCredito){
                    VentasCredito ventac = (VentasCredito) movcuenta.getCuenta();
                    if(ventac.getVenta().getVendedor()!=null)
                        pagocuenta.setDato2(ventac.getVenta().getVendedor().getNombre());
                }
                pagocuenta.setOperacion(movcuenta.getOperacion());
                pagocuenta.setFecha(movcuenta.getFecha());
                pagocuenta.getOperacion().setDocumento(movcuenta.getOperacion().getDocumento());
                pagocuenta.getOperacion().setNumero(movcuenta.getOperacion().getNumero());
                // The form text is built in two parts: a bank prefix when the payment went through
                // a bank, then the document text or EFECTIVO.
                String formapago = "";
                pagocuenta.setMonto(movcuenta.getMonto());
                DocumentosPago docpago;
                if (movcuenta.getType().equals("MovBanco")) {
                    MovBanco movbanco = em.find(MovBanco.class,
                            new MovBancoPK(movcuenta.getOperacion().getIdoperacion(), movcuenta.getOrden().shortValue()));
                    // Example: a bank movement whose text is X and which has no payment document
                    // ends as "X, EFECTIVO" with state CANCELADO. The bank movement's own state is
                    // not used in this loader.
                    formapago = movbanco.toString() +", ";
                    // The date is overwritten in order: account movement, then bank movement, then
                    // payment document, so the last one present wins.
                    pagocuenta.setFecha(movbanco.getFecha());
                    docpago = movbanco.getDocPago();
                } else {
                    MovCaja movcaja = em.find(MovCaja.class,
                            new MovCajaPK(movcuenta.getOperacion().getIdoperacion(), movcuenta.getOrden().shortValue()));
                    docpago = movcaja.getDocPago();
                }
                // With a payment document the form and state come from it; without one the row
                // reads EFECTIVO and CANCELADO, for bank payments as well as cash.
                if (docpago != null) {
                    pagocuenta.setFecha(docpago.getFecha());
                    formapago += docpago.toString();
                    pagocuenta.setEstado(docpago.getEstado().toString());
                }else{
                    formapago += "EFECTIVO";
                    pagocuenta.setEstado("CANCELADO");
                }
                pagocuenta.setFormaPago(formapago);
                cuentasList.add(pagocuenta);
            }
            this.fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(DetallePagosCuentaTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Finds the credit sale with this account id and describes the first match as its document
     * text plus " No." plus the sale number. With no match, or on failure, it returns a new
     * operation with no description set.
     */
    private OperacionesCaja getOperacionC(Integer idcuenta) {
        OperacionesCaja operacion = new OperacionesCaja();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT v FROM VentasCredito v WHERE v.idcuenta = :idcuenta");
            qr.setParameter("idcuenta", idcuenta);
            List<VentasCredito> ventaslist = qr.getResultList();
            if (!ventaslist.isEmpty()) {
                operacion.setDescripcion(ventaslist.get(0).getVenta().getDocumento().toString() + " No." + ventaslist.get(0).getVenta().getNumero());
            }
        } catch (Exception ex) {
            Logger.getLogger(DetallePagosCuentaTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return operacion;
    }

    /**
     * Does the same lookup as getOperacionC, but for credit purchases, describing the first
     * matching purchase by its document and number.
     */
    private OperacionesCaja getOperacionP(Integer idcuenta) {
        OperacionesCaja operacion = new OperacionesCaja();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT c FROM ComprasCredito c WHERE c.idcuenta = :idcuenta");
            qr.setParameter("idcuenta", idcuenta);
            List<ComprasCredito> compraslist = qr.getResultList();
            if (!compraslist.isEmpty()) {
                operacion.setDescripcion(compraslist.get(0).getCompra().getDocumento().toString() + " No." + compraslist.get(0).getCompra().getNumero());
            }
        } catch (Exception ex) {
            Logger.getLogger(DetallePagosCuentaTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return operacion;
    }

}
