/*
 * Builds a read-only table model that lists individual customer credit accounts with something
 * still owed, one row per account, showing vendor, route, customer, document, amounts and dates.
 * cargarDatos chooses between all customer accounts and the credit sales made within a date range.
 * For each account it gets the paid and in-collection amounts from Tools, and it keeps the account
 * only when its balance or its in-collection amount is above zero. The route columns read the
 * customer's locality. cargarDatos must be called before the table reads rows.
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

import nescer.system.utl.NsrTools;

import brimevel.bns.CuentasCredito;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.stm.SistemaSTM;
import brimevel.utl.Tools;

public class CuentasVendedorTM extends AbstractTableModel {
    
    /**
     * Thirteen fixed headers; the column count follows this array's length.
     */
    protected String[] columnNames = new String[13];
    List<CuentasCredito> cuentasList;
    
    public CuentasVendedorTM(){
        columnNames[0] = "Vendedor";
        columnNames[1] = "Codigo Ruta";
        columnNames[2] = "Nombre Ruta";
        columnNames[3] = "Nit";
        columnNames[4] = "Cliente";
        columnNames[5] = "Documento";
        columnNames[6] = "Numero";
        columnNames[7] = "Monto";
        columnNames[8] = "Pagos";
        columnNames[9] = "En Cobro";
        columnNames[10] = "Saldo";
        columnNames[11] = "Fecha operacion";
        columnNames[12] = "Fecha vencimiento";
    }
    
    @Override
    public String getColumnName(int column) {
        if(column >= 0)
            return columnNames[column];
        else
            return "";
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
    
    @Override
    public Class getColumnClass(int column) {
        // Numero reports Long, the amounts Double and both date columns Date, so JTable applies
        // matching renderers and sorting.
        switch(column){
            case 6:
                return Long.class;
            case 7:
            case 8:
            case 9:
            case 10:
                return Double.class;
            case 11:
            case 12:
                return Date.class;
            default :
                return String.class;
        }
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        CuentasCredito cuenta = cuentasList.get(row);
        switch(column){
            case 0:
                // The Vendedor column reads getAlmacen, which cargarDatos fills with the vendor's
                // name for credit sales.
                return cuenta.getAlmacen();
            case 1:
                // Codigo Ruta and Nombre Ruta come from the customer's locality code and
                // description; a customer without a locality gets empty cells.
                if(cuenta.getCuentaCliente().getCliente().getLocalidad() != null)
                    return cuenta.getCuentaCliente().getCliente().getLocalidad().getCodigo();
                else
                    return null;
            case 2:
                if(cuenta.getCuentaCliente().getCliente().getLocalidad() != null)
                    return cuenta.getCuentaCliente().getCliente().getLocalidad().getDescripcion();
                else
                    return null;
            case 3:
                return cuenta.getNit();
            case 4:
                return cuenta.getNombre();
            case 5:
                return cuenta.getDocumento();
            case 6:
                return cuenta.getNumero();
            case 7:
                return cuenta.getMonto();
            case 8:
                return cuenta.getPagos();
            case 9:
                return cuenta.getEnCobro();
            case 10:
                return cuenta.getSaldo();
            case 11:
                return cuenta.getFechaOpe();
            case 12:
                return cuenta.getFechaVen();
            default:
                return null;
        }
    }
    
    @Override
    public void setValueAt(Object value, int row, int column) {
    }
    
    @Override
    public int getRowCount() {
        return cuentasList.size();
    }
    
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }
    
    public void cargarDatos(Date fecha1, Date fecha2){
        // The list is reset before loading: a failed query leaves it empty, and a failure partway
        // through the loop keeps the rows added so far.
        cuentasList = new ArrayList();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Date fecha = SistemaSTM.getInstance().getDate();
            Query qr;
            // When fecha1 equals the system date from SistemaSTM, the range is ignored and every
            // customer account is loaded by due date; any other fecha1 loads the credit sales
            // dated between fecha1 and fecha2 inclusive, ordered by sale date and then by due
            // date.
            if(NsrTools.compareDates(fecha, fecha1) == 0){
                qr = em.createQuery("SELECT c FROM CuentaClientes c ORDER BY c.fechaven", CuentaClientes.class);
            }else{
                qr = em.createQuery("SELECT v FROM VentasCredito v WHERE v.idventa.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY v.idventa.fecha, v.fechaven", CuentaClientes.class);
                qr.setParameter("fecha1", fecha1);
                qr.setParameter("fecha2", fecha2);
            }
            List<CuentaClientes> cuentalist = qr.getResultList();
            for (CuentaClientes cuentac : cuentalist) {
                CuentasCredito cuenta = new CuentasCredito();
                double pagos = Tools.getPagosCuenta(cuentac);
                double encobro = Tools.getPagosEnCobro(cuentac);
                // This is plain double subtraction with no rounding: monto 100 with pagos 99.99
                // leaves about 0.01, so the row is kept.
                double saldo = cuentac.getMonto() - pagos;
                if(saldo > 0d || encobro > 0d){
                    cuenta.setPagos(pagos);
                    cuenta.setEnCobro(encobro);
                    cuenta.setSaldo(saldo);
                    cuenta.setCuentaCliente(cuentac);
                    // Only credit sales carry a vendor; other accounts, and sales without a venta
                    // or vendedor, leave the vendor column unset.
                    if(cuentac instanceof VentasCredito){
                        VentasCredito ventac = (VentasCredito)cuentac;
                        if(ventac.getVenta() != null && ventac.getVenta().getVendedor() != null)
                            cuenta.setAlmacen(ventac.getVenta().getVendedor().getNombre());
                    }
                    // Computed after the account is attached to the row; the result of getDaysDiff
                    // is negated before it is stored.
                    int dias = NsrTools.getDaysDiff(cuenta.getFechaVen());
                    cuenta.setDias(dias*-1);
                    cuentasList.add(cuenta);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(CuentasVendedorTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally{
            em.close();
        }
    }
}
