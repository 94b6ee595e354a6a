/*
 * Builds a read-only table model that lists open credit accounts one by one, for providers or for
 * customers depending on the class given to the constructor. cargarDatos loads every account on
 * that side, ordered by due date, and gets the paid and in-collection amounts for each from Tools.
 * It keeps an account only when its balance or its in-collection amount is above zero. Customer
 * rows also carry the almacen of the originating credit sale and the locality columns. cargarDatos
 * must be called before the table reads rows.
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
import brimevel.ent.CuentaProveedores;
import brimevel.utl.Tools;

public class DetalleCuentasCreditoTM extends AbstractTableModel {
    
    /**
     * Ten headers in provider mode and fourteen in customer mode; index 0 names the counterparty,
     * and indexes 10 to 13 exist only for customers.
     */
    protected String[] columnNames;
    List<CuentasCredito> cuentasList;
    /**
     * Provider mode is chosen only when this is exactly CuentaProveedores.class; anything else
     * loads customer accounts.
     */
    Class dClass;
    
    public DetalleCuentasCreditoTM(Class dclass){
        dClass = dclass;
        if(dclass == CuentaProveedores.class){
            columnNames = new String[10];
            columnNames[0] = "Proveedor";
        }else{
            columnNames = new String[14];
            columnNames[0] = "Cliente";
            columnNames[10] = "Almacen";
            columnNames[11] = "Observaciones";
            columnNames[12] = "Municipio";
            columnNames[13] = "Departamento";
        }
        
        columnNames[1] = "Documento";
        columnNames[2] = "Numero";
        columnNames[3] = "Monto";
        columnNames[4] = "Pagos";
        columnNames[5] = "En Cobro";
        columnNames[6] = "Saldo";
        columnNames[7] = "Fecha operacion";
        columnNames[8] = "Fecha vencimiento";
        columnNames[9] = "Dias restantes";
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
        // Numero reports Long, the amounts Double, the dates Date and Dias restantes Integer, so
        // the table sorts these columns by value rather than as text.
        switch(column){
            case 2:
                return Long.class;
            case 3:
            case 4:
            case 5:
            case 6:
                return Double.class;
            case 7:
            case 8:
                return Date.class;
            case 9:
                return Integer.class;
            default :
                return String.class;
        }
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        CuentasCredito cuenta = cuentasList.get(row);
        switch(column){
            case 0:
                return cuenta.getNombre();
            case 1:
                // Column 1 uses the getDocumento overload with a true argument, while column 2
                // shows the account number.
                return cuenta.getDocumento(true);
            case 2:
                return cuenta.getNumero();
            case 3:
                return cuenta.getMonto();
            case 4:
                return cuenta.getPagos();
            case 5:
                return cuenta.getEnCobro();
            case 6:
                return cuenta.getSaldo();
            case 7:
                return cuenta.getFechaOpe();
            case 8:
                return cuenta.getFechaVen();
            case 9:
                // Shows the negated getDaysDiff value that cargarDatos stored for the row.
                return cuenta.getDias();
            case 10:
                // Columns 10 to 13 are only requested in customer mode, because provider mode
                // reports ten columns; cases 12 and 13 count on this and expect the row to hold a
                // customer account.
                return cuenta.getAlmacen();
            case 11:
                return cuenta.getDescripcion();
            case 12:
            {
                if(cuenta.getCuentaCliente().getCliente().getLocalidad() != null)
                    return cuenta.getCuentaCliente().getCliente().getLocalidad().getDescripcion();
                else
                    return null;
            }
            case 13:
            {
                if(cuenta.getCuentaCliente().getCliente().getLocalidad() != null && cuenta.getCuentaCliente().getCliente().getLocalidad().getIdraiz() != null)
                    return cuenta.getCuentaCliente().getCliente().getLocalidad().getIdraiz().getDescripcion();
                else
                    return null;
            }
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
    
    public void cargarDatos(){
        // The list is reset first, so a failed load shows no stale rows; rows added before an
        // exception stay in the list.
        cuentasList = new ArrayList();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            if(dClass == CuentaProveedores.class){
                // The query has no balance filter; accounts that are settled are skipped in the
                // loop below.
                Query qr = em.createQuery("SELECT c FROM CuentaProveedores c ORDER BY c.fechaven", CuentaProveedores.class);
                List<CuentaProveedores> cuentalist = qr.getResultList();
                for (CuentaProveedores cuentap : cuentalist) {
                    CuentasCredito cuenta = new CuentasCredito();
                    double pagos = Tools.getPagosCuenta(cuentap);
                    double encobro = Tools.getPagosEnCobro(cuentap);
                    // Plain double arithmetic: an account with monto 500 and pagos 500 has saldo 0
                    // and appears only if something is still in collection.
                    double saldo = cuentap.getMonto() - pagos;
                    if(saldo > 0d || encobro > 0d){
                        cuenta.setPagos(pagos);
                        cuenta.setEnCobro(encobro);
                        cuenta.setSaldo(saldo);
                        cuenta.setCuentaProveedor(cuentap);
                        // Follows the attaching of the account, as in the other loaders; a
                        // getDaysDiff result of -3 is stored as 3.
                        int dias = NsrTools.getDaysDiff(cuenta.getFechaVen());
                        cuenta.setDias(dias*-1);
                        cuentasList.add(cuenta);
                    }
                }
            }else{
                Query qr = em.createQuery("SELECT c FROM CuentaClientes c ORDER BY c.fechaven", CuentaClientes.class);
                List<CuentaClientes> cuentalist = qr.getResultList();
                for (CuentaClientes cuentac : cuentalist) {
                    CuentasCredito cuenta = new CuentasCredito();
                    double pagos = Tools.getPagosCuenta(cuentac);
                    double encobro = Tools.getPagosEnCobro(cuentac);
                    double saldo = cuentac.getMonto() - pagos;
                    if(saldo > 0d || encobro > 0d){
                        cuenta.setPagos(pagos);
                        cuenta.setEnCobro(encobro);
                        cuenta.setSaldo(saldo);
                        cuenta.setCuentaCliente(cuentac);
                        // Only credit sales linked to a venta fill the Almacen column, using the
                        // description of the sale's almacen; other accounts leave it unset.
                        if(cuentac instanceof VentasCredito && ((VentasCredito)cuentac).getVenta() != null)
                            cuenta.setAlmacen(((VentasCredito)cuentac).getVenta().getAlmacen().getDescripcion());
                        int dias = NsrTools.getDaysDiff(cuenta.getFechaVen());
                        // Same sign flip as in the provider branch, stored for the Dias restantes
                        // column.
                        cuenta.setDias(dias*-1);
                        cuentasList.add(cuenta);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(DetalleCuentasCreditoTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally{
            em.close();
        }
    }
}
