/*
 * Loads into table rows either a customer's credit accounts or the accounts with movements under
 * one cash operation, and builds the column layout for customer sales. The constructor calls
 * getIndicadores first, so descripind holds the indicator group name before the header list is
 * built. cargarDatos then queries the accounts and works out each row's paid, in-collection and
 * remaining amounts. For a customer load it also appends open payment documents as negative rows.
 * cliente is set only by a customer load and feeds getNombre and the document query.
 */
package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.system.utl.NsrTools;

import brimevel.Sistema;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.CuentasCredito;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ent.ChequesC;
import brimevel.ent.DocumentosPago;
import brimevel.enu.TipoEstadoDoc;
import brimevel.spm.DatosVentaSpanModel;
import brimevel.stm.ent.Indicadores;
import brimevel.stm.enu.TipoIndicador;
import brimevel.stm.enu.TipoRegimen;
import brimevel.utl.Tools;

public class CuentasCTableModel extends CuentasCreditoModel {
    
    /**
     * Customer from the last customer load; clearData sets it to null, and a payment load leaves
     * it as it is.
     */
    private Clientes cliente;
    
    public CuentasCTableModel(){
        
        // Reset before getIndicadores, which sets it only when at least one enabled sales
        // indicator exists; if it stays null, the indicator column is dropped below.
        descripind = null;
        List<Indicadores> indlist = getIndicadores();
        if( descripind != null ){
            JComboBox combo = new JComboBox();
            for( Indicadores ind : indlist )
                combo.addItem( ind );
        }

        // The base class looks values up by header text, so this string fixes the display order
        // and the header wording.
        String cols = "Fecha Operación,Almacen,Documento,Monto,Pagos,En Cobro,Saldo,Fecha Vencimiento,Dias Restantes,"+descripind+",Estado,Este Pago,Seleccion";
        if( Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL ){
            cols = "Fecha Operación,Almacen,Documento,FEL,Monto,Pagos,En Cobro,Saldo,Fecha Vencimiento,Dias Restantes,"+descripind+",Estado,Este Pago,Seleccion";
        }
        // With no indicator group the concatenation yields the text null; removing ",null" drops
        // that column, so ...,Dias Restantes,null,Estado,... becomes ...,Dias Restantes,Estado,...
        cols = cols.replace( ",null", "" );
        columnNames = cols.split(",");
        // Creates the empty lists that getRowCount and the totals read before any load happens.
        clearData();
    }


    @Override
    public void clearData() {
        super.clearData();
        cliente = null;
    }

    public Clientes getCliente(){
        return cliente;
    }
    
    @Override
    public void cargarDatos(Object object){

        // Set for a payment load, so every account linked to the operation is listed even when it
        // is fully settled.
        boolean flag = false;
        cuentasList= new ArrayList<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try{
            Query qr;
            if( object instanceof Clientes ){
                cliente = (Clientes) object;
                qr = em.createQuery("SELECT c FROM CuentaClientes c WHERE c.idcliente = :cliente ORDER BY c.idcuenta, c.fechaven", CuentaClientes.class);
                qr.setParameter("cliente", cliente );
            }else{
                // Any argument that is not a Clientes is cast here; another type throws, and the
                // catch below turns that into an empty table.
                OperacionesCaja pago = (OperacionesCaja) object;
                setOperacion( pago );
                // GROUP BY makes each account with movements under this operation appear once.
                qr = em.createQuery("SELECT m.idcuenta FROM MovCuentaC m WHERE m.idoperacion = :operacion GROUP BY m.idcuenta ORDER BY m.idcuenta", CuentaClientes.class);
                qr.setParameter("operacion", pago );
                flag = true;
            }

            List<CuentaClientes> cuentalist = qr.getResultList();
            for( CuentaClientes cuentac : cuentalist ){

                CuentasCredito cuenta = new CuentasCredito();
                BigDecimal pagos = new BigDecimal( Tools.getPagosCuenta( cuentac ).toString() );
                double encobro = Tools.getPagosEnCobro( cuentac );

                BigDecimal saldo = new BigDecimal( cuentac.getMonto().toString() );
                // Remaining balance, rounded to cents with HALF_EVEN: monto 100.00 and pagos
                // 40.255 give 59.745, stored as 59.74.
                saldo = saldo.subtract( pagos ).setScale(2, RoundingMode.HALF_EVEN);

                // A customer load keeps only accounts with a positive balance or payments still in
                // collection, so a fully paid account with nothing in collection is skipped.
                if( saldo.doubleValue() > 0 || encobro > 0 || flag ){

                    cuenta.setPagos( pagos.doubleValue() );
                    cuenta.setSaldo( saldo.doubleValue() );
                    cuenta.setEnCobro( encobro );
                    cuenta.setCuentaCliente( cuentac );
                    // Taken after setCuentaCliente, from the row's due date; the sign is flipped
                    // for the Dias Restantes column.
                    int dias = NsrTools.getDaysDiff( cuenta.getFechaVen() );
                    cuenta.setDias(dias * -1);

                    // Only credit sales with a linked sale get a store name and an indicator;
                    // other rows leave both unset.
                    if( cuentac instanceof VentasCredito ){
                        if( ((VentasCredito)cuentac).getVenta() != null ){
                            cuenta.setAlmacen(((VentasCredito)cuentac).getVenta().getAlmacen().getDescripcion());
                            cuenta.setIndicador( ((VentasCredito)cuentac).getVenta().getIndicador() );
                        }
                    }

                    cuentasList.add( cuenta );
                }

            }
            
            // cliente is only set by a Clientes load, so a payment load skips the documents of a
            // client loaded earlier.
            if( cliente != null && !flag ){
                // Open payment documents of the customer that are neither cheques nor annulled, in
                // date order.
                qr = em.createQuery("SELECT d FROM DocumentosPago d WHERE d.idcliente = :cliente AND TYPE(d) <> :type "
                                        + "AND d.saldo > 0 AND d.estado <> :estado ORDER BY d.fecha, d.iddocpago", DocumentosPago.class);
                qr.setParameter("cliente", cliente );
                qr.setParameter("type", ChequesC.class );
                qr.setParameter("estado", TipoEstadoDoc.ANULADO.getValue() );

                List<DocumentosPago> doclist = qr.getResultList();
                for( DocumentosPago docpago : doclist ){
                    CuentasCredito cuenta = new CuentasCredito();
                    cuenta.setDocPago( docpago );
                    // Negated so these credits offset account balances in the base class sums;
                    // these rows get no account and are never editable.
                    cuenta.setSaldo( -docpago.getSaldo() );
                    cuenta.setPagos( -docpago.getCobrado() );
                    cuentasList.add( cuenta );
                }

            }
                  
            // Runs after either kind of load, so a payment with no linked accounts shows the same
            // message.
            if( cuentasList.isEmpty() )
                JOptionPane.showMessageDialog(null, "Cliente sin cuentas por cobrar.", "Cuentas por Cobrar", JOptionPane.INFORMATION_MESSAGE );
            
            fireTableDataChanged();
            
        }catch(Exception ex){
            // Any failure, including a failed cast or query, is logged and leaves an empty table;
            // the finally block closes the entity manager either way.
            Logger.getLogger(CuentasCTableModel.class.getName()).log(Level.SEVERE, null, ex);
            cuentasList= new ArrayList<>();
            fireTableDataChanged();
        }finally{
            em.close();
        }

    }

    @Override
    public String getNombre(){

        // Null until a customer is loaded, and again after clearData.
        if( cliente != null )
            return cliente.getNombre();

        return null;
    }

    @Override
    public Object getCuenta(int row) {
        // Gives the base class the CuentaClientes behind a row, which setValueAt uses to reach the
        // sale; cargarDatos attaches no account to document rows.
        return cuentasList.get(row).getCuentaCliente();
    }

    @Override
    public String getDescripcion() {

        String descrip = null;
        int count = 0;
        for( CuentasCredito cuenta : cuentasList ){
            // A row counts when it is selected or has a positive payment, the same test as
            // getMontoPagar; one such row yields Pago plus its document, more than one yields the
            // general text, and none yields null.
            if( cuenta.isCheck() || ( cuenta.getPago() != null && cuenta.getPago() > 0 ) ){
                descrip = "Pago "+cuenta.getDocumento();
                count++;
            }
        }

        if( count > 1 )
            descrip = "Pago Varias Cuentas";

        return descrip;
    }

    @Override
    public List<Indicadores> getIndicadores() {

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        List<Indicadores> datoslist = new ArrayList<>();

        try{

            // Enabled sales indicators, ordered by group, so the first row's group names the
            // indicator column.
            Query qr = em.createQuery("SELECT i FROM Indicadores i WHERE i.tipo = :tipo AND i.estado = :estado ORDER BY i.grupo, i.descripcion", Indicadores.class);
            qr.setParameter("tipo", TipoIndicador.VENTAS.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            datoslist = qr.getResultList();
            
            // Only a non-empty result sets descripind; otherwise it keeps its previous value.
            if( !datoslist.isEmpty() )
                descripind = datoslist.get(0).getGrupo();

        }catch(Exception ex){
            Logger.getLogger(DatosVentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally{ em.close(); }
        // When the query fails, this returns the empty list created above.
        return datoslist;
    }
    
}
