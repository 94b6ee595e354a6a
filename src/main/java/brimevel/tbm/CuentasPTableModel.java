/*
 * Lists a supplier's open payables, or the accounts touched by one cash operation, as rows for a
 * credit-account table. The constructor first calls getIndicadores, which sets descripind; that
 * value becomes the title of the indicator column. cargarDatos rebuilds cuentasList from the
 * database and fires one table refresh. getDescripcion and getCuenta then read the rows that the
 * user has marked.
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

import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.CuentasCredito;
import brimevel.com.DBM;
import brimevel.ent.ComprasCredito;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.NotasCreditoP;
import brimevel.ent.Proveedores;
import brimevel.enu.TipoEstadoDoc;
import brimevel.spm.DatosVentaSpanModel;
import brimevel.stm.ent.Indicadores;
import brimevel.stm.enu.TipoIndicador;
import brimevel.utl.Tools;

public class CuentasPTableModel extends CuentasCreditoModel{

        /**
         * Set only when cargarDatos receives a Proveedores. It is cleared by clearData and is kept
         * when a later load is by operation.
         */
        private Proveedores proveedor;     
        
        public CuentasPTableModel(){
            super();
            
            // getIndicadores only writes descripind when it finds at least one indicator, so it is
            // reset here first.
            descripind=null;
            List<Indicadores> indlist=getIndicadores();
            if(descripind!=null){
                JComboBox combo=new JComboBox();
                for(Indicadores ind:indlist){
                    combo.addItem(ind);
                }
            }
            // Thirteen headers; the tenth takes its title from the group of the first enabled
            // purchase indicator.
            String cols = "Fecha Operación,Almacen,Documento,Monto,Pagos,En Cobro,Saldo,Fecha Vencimiento,Dias Restantes,"+descripind+",Estado,Este Pago,Seleccion";
            columnNames = cols.split(",");
            clearData();
        }
        
        @Override
        public void clearData() {
            super.clearData();
            proveedor=null;
        }

        public Proveedores getProveedor() {
            return proveedor;
        }
        
        @Override
        public void cargarDatos(Object object) {
            boolean flag=false;
            
            cuentasList=new ArrayList<>();

            EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
            try {                
                Query qr;
                if(object instanceof Proveedores){
                    proveedor=(Proveedores) object;
                    qr = em.createQuery("SELECT c FROM CuentaProveedores c "
                        + "WHERE c.idproveedor = :proveedor ORDER BY c.idcuenta, c.fechaven", CuentaProveedores.class);
                    qr.setParameter("proveedor", proveedor);
                }
                else{
                    OperacionesCaja pago=(OperacionesCaja) object;
                    setOperacion(pago);
                    qr = em.createQuery("SELECT m.idcuenta FROM MovCuentaP m "
                        + "WHERE m.idoperacion = :operacion "
                        + "GROUP BY m.idcuenta ORDER BY m.idcuenta", CuentaProveedores.class);
                    qr.setParameter("operacion", pago);                    
                    // Marks an operation load, so rows are kept even when fully paid and credit
                    // notes are not added.
                    flag=true;                
                }                
                
                List<CuentaProveedores> cuentalist = qr.getResultList();

                //-------------------Cargar Cuentas--------------------------
                for (CuentaProveedores cuentap : cuentalist) {            
                    CuentasCredito cuenta = new CuentasCredito();                    
                    // Paid and in-collection amounts come from Tools. Going through toString gives
                    // a BigDecimal with the decimal digits as printed.
                    BigDecimal pagos = new BigDecimal(Tools.getPagosCuenta(cuentap).toString());

                    double encobro = Tools.getPagosEnCobro(cuentap);

                    BigDecimal saldo = new BigDecimal(cuentap.getMonto().toString());                    
                    // The balance is rounded to cents with banker's rounding; for example, 150.00
                    // minus 49.995 gives 100.005, which becomes 100.00.
                    saldo = saldo.subtract(pagos).setScale(2, RoundingMode.HALF_EVEN);
                    
                    // When loading by supplier, only accounts with an open balance or with
                    // payments still in collection are shown.
                    if (saldo.doubleValue() > 0 || encobro > 0 || flag) {                    
                        cuenta.setPagos(pagos.doubleValue());
                        cuenta.setEnCobro(encobro);
                        cuenta.setSaldo(saldo.doubleValue());
                        cuenta.setCuentaProveedor(cuentap);                        

                        // The supplier account is attached before the due date is read. The sign
                        // of the day difference is flipped before it is stored as remaining days.
                        int dias = NsrTools.getDaysDiff(cuenta.getFechaVen());
                        cuenta.setDias(dias * -1);

                        // Only credit purchases that are linked to a purchase get a warehouse, an
                        // indicator and a currency. Other account types leave these blank.
                        if (cuentap instanceof ComprasCredito) {
                            if(((ComprasCredito) cuentap).getCompra()!=null){
                                cuenta.setAlmacen(((ComprasCredito) cuentap).getCompra().getAlmacen().getDescripcion());                            
                                cuenta.setIndicador(((ComprasCredito) cuentap).getCompra().getIndicador());
                                if(((ComprasCredito) cuentap).getCompra().getMoneda()!=null)
                                    cuenta.setMoneda(((ComprasCredito) cuentap).getCompra().getMoneda().toString());
                            }
                        }

                        cuentasList.add(cuenta);                        
                    }
                }    

                //-------------------Cargar Notas de Credito
                if (proveedor != null && !flag) {
                    qr = em.createQuery("SELECT n FROM NotasCreditoP n "
                            + "WHERE n.idproveedor = :proveedor AND n.saldo > 0 ANd n.estado <> :estado ORDER BY n.fecha, n.iddocpago", NotasCreditoP.class);
                    qr.setParameter("proveedor", proveedor);
                    qr.setParameter("estado", TipoEstadoDoc.ANULADO.getValue());
                    List<NotasCreditoP> notaslist = qr.getResultList();

                    for (NotasCreditoP nota : notaslist) {                    
                        CuentasCredito cuenta = new CuentasCredito();

                        cuenta.setDocPago(nota);
                        cuenta.setSaldo(-nota.getSaldo());
                        cuenta.setPagos(-nota.getCobrado());                        

                        cuentasList.add(cuenta);
                    }
                } 

                // The message is shown when neither accounts nor credit notes were found.
                if (cuentasList.isEmpty()) {
                    JOptionPane.showMessageDialog(null, "Proveedor sin cuentas por pagar.", "Cuentas por Pagar", JOptionPane.INFORMATION_MESSAGE);
                }

                fireTableDataChanged();
            } catch (Exception ex) {
                // On failure the list is emptied and the table is told, so no partial rows remain.
                Logger.getLogger(CuentasPTableModel.class.getName()).log(Level.SEVERE, null, ex);
                cuentasList=new ArrayList<>();
                fireTableDataChanged();
            } finally {
                em.close();
            }
        }
        
        @Override
        public String getNombre() {
            if(proveedor!=null)
                return proveedor.getNombre();
            
            return null;
        }
        
        /**
         * Rows built from credit notes never get a supplier account set.
         */
        @Override
        public Object getCuenta(int row) {
            return cuentasList.get(row).getCuentaProveedor();
        }

        /**
         * A row counts when it is checked or has a positive payment. One such row gives "Pago
         * <documento>", several give "Pago Varias Cuentas", and none gives null.
         */
        @Override
        public String getDescripcion() {
            String descrip=null;

            int count=0;
            for(CuentasCredito cuenta:cuentasList){
                if(cuenta.isCheck() || (cuenta.getPago()!=null && cuenta.getPago() > 0) ){                
                    descrip="Pago "+cuenta.getDocumento();
                    count++;
                }
            }
            
            if(count>1){
                descrip="Pago Varias Cuentas";
            }
            
            return descrip;        
        }

        @Override
        public List<Indicadores> getIndicadores() {
            EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
            List<Indicadores> datoslist=new ArrayList<>();            
            try {
                Query qr = em.createQuery("SELECT i FROM Indicadores i "
                    + "WHERE i.tipo = :tipo AND i.estado = :estado ORDER BY i.grupo, i.descripcion", Indicadores.class);                
                qr.setParameter("tipo", TipoIndicador.COMPRAS.getValue());
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                
                datoslist = qr.getResultList();                
                
                if(!datoslist.isEmpty())
                    descripind=datoslist.get(0).getGrupo();
                
            } catch (Exception ex) {
                Logger.getLogger(DatosVentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                em.close();
            }
            
            return datoslist;
        }
    }
