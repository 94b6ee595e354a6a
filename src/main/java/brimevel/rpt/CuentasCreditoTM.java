/*
 * Builds a read-only table model that summarizes open credit per counterparty: one row per
 * provider or per customer, chosen by the class passed to the constructor. cargarDatos groups the
 * account table by owner, sums monto and takes the earliest due date, then asks Tools for the paid
 * and in-collection totals of that owner. It keeps only owners with a positive rounded balance or
 * something still in collection. Each row is a CuentasCredito that holds an unsaved account object
 * carrying the owner, the summed amount and the due date, and the address and place columns read
 * through it. cargarDatos must be called before the table reads rows.
 */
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

import nescer.system.utl.NsrTools;

import brimevel.bns.CuentasCredito;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.CuentaClientes;
import brimevel.com.DBM;
import brimevel.ent.ComprasCredito;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.Proveedores;
import brimevel.utl.Tools;

public class CuentasCreditoTM extends AbstractTableModel {
    
    /**
     * Seven headers in provider mode and nine in customer mode; the two extra columns are
     * Municipio and Departamento.
     */
    protected String[] columnNames;
    List<CuentasCredito> cuentasList;
    /**
     * Provider mode is chosen only when this is exactly CuentaProveedores.class; any other class,
     * including null, gives customer mode.
     */
    Class dClass;
    
    public CuentasCreditoTM(Class dclass){
        dClass = dclass;
        if(dclass == CuentaProveedores.class){
            columnNames = new String[7];
            columnNames[1] = "Proveedor";
        }else{
            columnNames = new String[9];
            columnNames[1] = "Cliente";
            columnNames[7] = "Municipio";
            columnNames[8] = "Departamento";
        }
        
        columnNames[0] = "Codigo";
        columnNames[2] = "Monto";
        columnNames[3] = "Pagos";
        columnNames[4] = "En Cobro";
        columnNames[5] = "Saldo";
        columnNames[6] = "Direccion";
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
        // Amount columns 2 to 5 report Double, so they render and sort as numbers.
        switch(column){
            case 2:
            case 3:
            case 4:
            case 5:
                return Double.class;
            default :
                return String.class;
        }
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        CuentasCredito cuenta = cuentasList.get(row);
        switch(column){
            case 0:
                return cuenta.getCodigo();
            case 1:
                return cuenta.getNombre();
            case 2:
                return cuenta.getMonto();
            case 3:
                return cuenta.getPagos();
            case 4:
                return cuenta.getEnCobro();
            case 5:
                return cuenta.getSaldo();
            case 6:
                // Each row holds either a customer account or a provider account, never both, so
                // the branch reads the address from whichever is set.
                if(cuenta.getCuentaCliente() != null)
                    return cuenta.getCuentaCliente().getCliente().getDireccion();
                else
                    return cuenta.getCuentaProveedor().getProveedor().getDireccion();
            // Columns 7 and 8 are only requested in customer mode, because provider mode reports
            // seven columns; the check on the customer account still leaves them empty for
            // provider rows.
            case 7:
            {
                if(cuenta.getCuentaCliente() != null && cuenta.getCuentaCliente().getCliente().getLocalidad() != null)
                    return cuenta.getCuentaCliente().getCliente().getLocalidad().getDescripcion();
                else
                    return null;
            }
            case 8:
            {
                if(cuenta.getCuentaCliente() != null && cuenta.getCuentaCliente().getCliente().getLocalidad() != null && cuenta.getCuentaCliente().getCliente().getLocalidad().getIdraiz() != null)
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
        // The list is replaced before the query, so a failed load shows an empty table rather than
        // old rows; rows added before an exception stay in the list.
        cuentasList = new ArrayList();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // The same steps run for both sides; only the entity, the grouping key and the type of
            // the carrier account differ.
            if(dClass == CuentaProveedores.class){
                // MIN(fechaven) orders the groups, the provider with the earliest due date first,
                // and is the due date the days are counted from.
                Query qr = em.createQuery("SELECT c.idproveedor, SUM(c.monto), MIN(c.fechaven) fv FROM CuentaProveedores c GROUP BY c.idproveedor ORDER BY fv");
                List<Object[]> objectlist = qr.getResultList();
                for (Object[] object : objectlist) {
                    CuentasCredito cuenta = new CuentasCredito();
                    Proveedores proveedor = (Proveedores)object[0];
                    // SUM yields null when every monto in the group is null, so such a group
                    // starts from zero.
                    Double saldo = (Double)object[1];
                    if(saldo == null)
                        saldo = 0d;
                    // Building from the Double's string keeps its printed decimal value, so 0.1
                    // becomes exactly 0.1 instead of its binary expansion.
                    BigDecimal monto = new BigDecimal(saldo.toString());
                    // saldo is reused as a scratch Double for each total before that total is
                    // turned into a BigDecimal.
                    saldo = Tools.getPagosCuenta(proveedor);
                    BigDecimal pagos = new BigDecimal(saldo.toString());
                    saldo = Tools.getPagosEnCobro(proveedor);
                    BigDecimal encobro = new BigDecimal(saldo.toString());
                    // Rounding to two places half-even removes tiny residues: monto 1200.50 with
                    // pagos 1200.499 gives 0.001, which rounds to 0.00, so the provider is dropped
                    // unless something is still in collection.
                    saldo = monto.subtract(pagos).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                    if(saldo > 0d || encobro.doubleValue() > 0d){
                        // A ComprasCredito serves as the provider account only to carry the summed
                        // monto, the provider and the earliest due date into the row; nothing here
                        // persists it.
                        CuentaProveedores cuentap = new ComprasCredito();
                        cuentap.setMonto(monto.doubleValue());
                        cuentap.setProveedor(proveedor);
                        cuentap.setFechaven((Date)object[2]);
                        cuenta.setPagos(pagos.doubleValue());
                        cuenta.setEnCobro(encobro.doubleValue());
                        cuenta.setSaldo(saldo);
                        cuenta.setCuentaProveedor(cuentap);
                        // Runs after the account is attached, so the row can reach the due date
                        // set on it; the result of getDaysDiff is negated before it is stored.
                        int dias = NsrTools.getDaysDiff(cuenta.getFechaVen());
                        cuenta.setDias(dias*-1);
                        cuenta.setCodigo(proveedor.getCodigo());
                        cuentasList.add(cuenta);
                    }
                }
            }else{
                // Same aggregation for customers, grouped by idcliente, with the earliest due date
                // ordering the groups.
                Query qr = em.createQuery("SELECT c.idcliente, SUM(c.monto), MIN(c.fechaven) fv FROM CuentaClientes c GROUP BY c.idcliente ORDER BY fv");
                List<Object[]> objectlist = qr.getResultList();
                for (Object[] object : objectlist) {
                    CuentasCredito cuenta = new CuentasCredito();
                    Clientes cliente = (Clientes)object[0];
                    Double saldo = (Double)object[1];
                    if(saldo == null)
                        saldo = 0d;
                    BigDecimal monto = new BigDecimal(saldo.toString());
                    saldo = Tools.getPagosCuenta(cliente);
                    BigDecimal pagos = new BigDecimal(saldo.toString());
                    saldo = Tools.getPagosEnCobro(cliente);
                    BigDecimal encobro = new BigDecimal(saldo.toString());
                    saldo = monto.subtract(pagos).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                    // Customers are filtered the same way: zero or negative rounded balances are
                    // dropped unless some amount is still in collection.
                    if(saldo > 0d || encobro.doubleValue() > 0d){
                        CuentaClientes cuentac = new CuentaClientes();
                        cuentac.setMonto(monto.doubleValue());
                        cuentac.setCliente(cliente);
                        cuentac.setFechaven((Date)object[2]);
                        cuenta.setPagos(pagos.doubleValue());
                        cuenta.setEnCobro(encobro.doubleValue());
                        cuenta.setSaldo(saldo);
                        cuenta.setCuentaCliente(cuentac);
                        int dias = NsrTools.getDaysDiff(cuenta.getFechaVen());
                        cuenta.setDias(dias*-1);
                        cuenta.setCodigo(cliente.getCodigo());
                        cuentasList.add(cuenta);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(CuentasCreditoTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally{
            em.close();
        }
    }
}
