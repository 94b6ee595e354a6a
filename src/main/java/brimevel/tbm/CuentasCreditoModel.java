/*
 * Swing table model for credit-account rows, shared by subclasses that supply the headers, the
 * indicator group name and the loading query. Each cell access maps the column index to its header
 * text and switches on that text, so values follow the header rather than a fixed position. Edits
 * set due dates, per-row payments and selection in memory. An indicator change is written to the
 * linked sale or purchase once the user confirms it. Totals add row amounts as BigDecimal, over
 * the filtered rows when any were added and over all loaded rows otherwise.
 */
package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import nescer.system.utl.NsrTools;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.bns.CuentasCredito;
import brimevel.cli.ctr.VentasJpaController;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ctr.ComprasJpaController;
import brimevel.ent.Compras;
import brimevel.ent.ComprasCredito;
import brimevel.ent.CuentaProveedores;
import brimevel.frm.CuentasForm;
import brimevel.stm.ent.Indicadores;

public abstract class CuentasCreditoModel extends AbstractTableModel {

    /**
     * Rows shown in the table, indexed by model row; each load replaces the list rather than
     * clearing it.
     */
    protected List<CuentasCredito> cuentasList;
    /**
     * Subset added through addRowFilter and used by the first four totals; when it is empty, no
     * filter applies.
     */
    protected List<CuentasCredito> filterList;
    /**
     * Header texts set by the subclass, in column order.
     */
    protected String[] columnNames;
    protected OperacionesCaja operacion;
    /**
     * When true, no cell is editable.
     */
    protected boolean readOnly;
    /**
     * Indicator group name, used both as a column header and as an entry in the editable list;
     * null when there is none.
     */
    protected String descripind;

    protected void inicializarDatos(){}

    @Override
    public String getColumnName(int column){
        // A negative index yields an empty name, which each switch below sends to its default
        // branch.
        if( column >= 0 )
            return columnNames[column];
        return "";
    }

    @Override
    public boolean isCellEditable(int row, int column){

        CuentasCredito cuenta = cuentasList.get(row);
        // Payment-document rows are never editable, whatever readOnly says.
        if( cuenta.getDocPago() != null ) return false;

        String colname = getColumnName( column );
        
        String editables = "Fecha Vencimiento,Este Pago,Seleccion";
        if( descripind != null )
            editables = "Fecha Vencimiento,Este Pago,Seleccion,"+descripind;
        // A substring test on the comma-joined list, so a header matches when its text appears
        // anywhere in that list.
        return !readOnly && editables.contains(colname);

    }

    @Override
    public Class getColumnClass(final int column) {

        String colname = getColumnName(column);

        // JTable picks renderers and editors by these classes, so Seleccion shows as a check box
        // and the amounts as numbers; the indicator column falls through to String.
        switch (colname) {
            case "Fecha Operación":
            case "Fecha Vencimiento":
                return Date.class;
            case "Monto":
            case "Pagos":
            case "En Cobro":
            case "Saldo":
            case "Este Pago":
                return Double.class;
            case "Dias Restantes":
                return Integer.class;
            case "Seleccion":
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {

        CuentasCredito cuenta = cuentasList.get(row);
        String colname = getColumnName(column);

        // Branches exist for headers, such as Moneda, that a subclass may leave out; a header
        // absent from columnNames is simply never requested.
        switch (colname) {
            case "Fecha Operación":
                return cuenta.getFechaOpe();
            case "Almacen":
                return cuenta.getAlmacen();
            case "Documento":
                return cuenta.getDocumento( false );
            case "FEL":
                return cuenta.getFEL();
            case "Moneda":
                return cuenta.getMoneda();
            case "Monto":
                return cuenta.getMonto();
            case "Pagos":
                return cuenta.getPagos();
            case "En Cobro":
                return cuenta.getEnCobro();
            case "Saldo":
                return cuenta.getSaldo();
            case "Fecha Vencimiento":
                return cuenta.getFechaVen();
            case "Dias Restantes":
                return cuenta.getDias();
            case "Estado":
                return cuenta.getEstado();
            case "Este Pago":
                return cuenta.getPago();
            case "Seleccion":
                return cuenta.isCheck();
            default:
                // Only the indicator column, whose header is the group name, gets a value; any
                // other unknown header shows empty.
                if( descripind != null && colname.equals( descripind ) )
                    return cuenta.getIndicador();
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column){
        
        String colname = getColumnName( column );
        int dias;
        double monto;

        switch (colname) {
            case "Fecha Vencimiento":
                cuentasList.get(row).setFechaVen((Date)value);
                fireTableCellUpdated(row, column);
                // Remaining days are recomputed from the new date, with the same sign flip as when
                // loading.
                dias = NsrTools.getDaysDiff( cuentasList.get(row).getFechaVen() );
                cuentasList.get(row).setDias(dias * -1);
                fireTableCellUpdated(row, 9);
                break;
            case "Este Pago":
                // An empty cell, which the number editor hands on as null, clears the payment for
                // the row.
                if( value == null || value.toString().isEmpty() ){
                    cuentasList.get(row).setPago( null );
                    fireTableCellUpdated(row, column);
                }else{
                    monto = Double.parseDouble( value.toString() );//Purga el valor Lanza Exception
                    // A payment above the row balance is refused with a message and the cell keeps
                    // its old value; for example, a saldo of 50.00 accepts 50.00 but not 50.01.
                    if( monto <= cuentasList.get(row).getSaldo() ){
                        cuentasList.get(row).setPago( monto );
                        fireTableCellUpdated(row, column);
                    }else JOptionPane.showMessageDialog(null, "Pago mayor a Saldo.", "Pago Cuenta", JOptionPane.INFORMATION_MESSAGE );
                }
                break;
            case "Seleccion":
                // The check box editor delivers a Boolean, which is unboxed here.
                cuentasList.get(row).setCheck( (boolean) value );
                fireTableCellUpdated(row, column);
                break;
            default:
                if( descripind != null && colname.equals( descripind ) ){
                    // For customer accounts the indicator lives on the sale, for supplier accounts
                    // on the purchase; each path asks a yes/no question (option type 0), and rows
                    // with no linked sale or purchase stay unchanged.
                    if( getCuenta(row) instanceof CuentaClientes ){
                        CuentaClientes cuentac = (CuentaClientes) getCuenta( row );
                        if( cuentac instanceof VentasCredito ){
                            if( ((VentasCredito)cuentac).getVenta() != null ){
                                if( JOptionPane.showConfirmDialog( null, "Desea modificar "+descripind+"?", "Aviso", 0) == JOptionPane.YES_OPTION ){
                                    try {
                                        Ventas venta = ((VentasCredito)cuentac).getVenta();
                                        venta.setIndicador( (Indicadores)value );
                                        VentasJpaController ventasjpa = new VentasJpaController( DBM.getEntityManagerFactory() );
                                        ventasjpa.edit( venta );
                                        // The row copy changes only after the save returns, so a
                                        // failed save leaves the cell showing the old indicator.
                                        cuentasList.get(row).setIndicador( (Indicadores)value );
                                        fireTableCellUpdated(row, column);
                                    } catch (Exception ex) {
                                        Logger.getLogger(CuentasForm.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        }
                    }else if( getCuenta(row) instanceof CuentaProveedores ){
                        CuentaProveedores cuentap = (CuentaProveedores) getCuenta( row );
                        if( cuentap instanceof ComprasCredito ){
                            if( ((ComprasCredito)cuentap).getCompra() != null ){
                                if( JOptionPane.showConfirmDialog( null, "Desea modificar "+descripind+"?", "Aviso", 0) == JOptionPane.YES_OPTION ){
                                    try {
                                        Compras compra = ((ComprasCredito)cuentap).getCompra();
                                        compra.setIndicador( (Indicadores)value );
                                        ComprasJpaController comprasjpa = new ComprasJpaController( DBM.getEntityManagerFactory() );
                                        comprasjpa.edit( compra );
                                        // Same order as the sale branch: the row is updated only
                                        // after the purchase is saved.
                                        cuentasList.get(row).setIndicador( (Indicadores)value );
                                        fireTableCellUpdated(row, column);
                                    } catch (Exception ex) {
                                        Logger.getLogger(CuentasForm.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return cuentasList.size();
    }

    public boolean isReadOnly(){
        return readOnly;
    }

    public void setReadOnly(boolean value){
        readOnly = value;
    }

    public OperacionesCaja getOperacion(){
        return operacion;
    }
    
    public void setOperacion( OperacionesCaja operacion ){
        this.operacion = operacion;
    }

    public abstract String getNombre();
    
    public abstract Object getCuenta(int row);

    public abstract String getDescripcion();
    
    public abstract void cargarDatos( Object object );

    public Double getTotal(){

        // An empty filter means all rows: the rows loaded now, as in the other sums.
        List<CuentasCredito> lista = filterList.isEmpty() ? cuentasList : filterList;

        // Scale 2 keeps the sum in cents, and each amount enters through its string form, so a
        // double such as 0.1 adds as exactly 0.1 rather than its binary value.
        BigDecimal bigtotal = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_EVEN);

        for( int i = 0; i < lista.size(); i++ ){
            CuentasCredito cuenta = (CuentasCredito) lista.get(i);
            BigDecimal bigmonto = new BigDecimal( cuenta.getMonto().toString() );
            bigtotal = bigtotal.add( bigmonto );
        }

        return bigtotal.doubleValue();
    }

    public Double getPagos(){

        List<CuentasCredito> lista = filterList.isEmpty() ? cuentasList : filterList;
        
        BigDecimal bigtotal = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_EVEN);
        
        for( CuentasCredito cuenta : lista ){
            BigDecimal bigmonto = new BigDecimal( cuenta.getPagos().toString() );
            bigtotal = bigtotal.add( bigmonto );
        }

        return bigtotal.doubleValue();

    }

    public Double getEnCobro(){
        
        List<CuentasCredito> lista = filterList.isEmpty() ? cuentasList : filterList;
        
        BigDecimal bigtotal = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_EVEN);

        for( CuentasCredito cuenta : lista ){
            BigDecimal bigmonto = new BigDecimal( cuenta.getEnCobro().toString() );
            bigtotal = bigtotal.add( bigmonto );
        }

        return bigtotal.doubleValue();

    }

    public Double getSaldo(){

        List<CuentasCredito> lista = filterList.isEmpty() ? cuentasList : filterList;

        BigDecimal bigtotal = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_EVEN);

        for( CuentasCredito cuenta : lista ){
            // Rows with negative balances, such as payment documents, lower this sum.
            BigDecimal bigmonto = new BigDecimal( cuenta.getSaldo().toString() );
            bigtotal = bigtotal.add( bigmonto );
        }

        return bigtotal.doubleValue();
    }

    public Double getPago(){

        // Ignores the filter and sums every entered payment over all rows, skipping rows with no
        // payment.
        BigDecimal bigtotal = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_EVEN);

        for( CuentasCredito cuenta : cuentasList ){
            if( cuenta.getPago()!= null ){
                BigDecimal bigmonto = new BigDecimal( cuenta.getPago().toString() );
                bigtotal = bigtotal.add( bigmonto );
            }
        }

        return bigtotal.doubleValue();

    }

    public Double getMontoPagar(){

        BigDecimal bigtotal = new BigDecimal("0.00").setScale(2, RoundingMode.HALF_EVEN);

        for( CuentasCredito cuenta : cuentasList ){
            // Adds the whole balance of each selected or partly paid row, not the amount typed:
            // saldo 50.00 with a payment of 20.00 adds 50.00.
            if( cuenta.isCheck() || ( cuenta.getPago() != null && cuenta.getPago() > 0 ) ){
                BigDecimal bigmonto = new BigDecimal( cuenta.getSaldo().toString() );
                bigtotal = bigtotal.add( bigmonto );
            }
        }

        return bigtotal.doubleValue();
    }
    
    public Object getObject( int row ){
        return cuentasList.get(row);
    }

    public CuentasCredito getRow( int row ){
        return cuentasList.get(row);
    }

    public boolean isSelectDataList(){
        
        for( CuentasCredito cuenta : cuentasList ){
            // Only the check box counts here, unlike getSelectDataList, which also takes rows with
            // a positive payment.
            if( cuenta.isCheck() ) return true;
        }
        
        return false;
    }
    
    public List<CuentasCredito> getSelectDataList(){

        List<CuentasCredito> cuentalist = new ArrayList<>();
        
        for( CuentasCredito cuenta : cuentasList )
            if( cuenta.isCheck() || ( cuenta.getPago() != null && cuenta.getPago() > 0 ) )
                cuentalist.add( cuenta );

        return cuentalist;
    }

    public void setSelectDataList(boolean value){

        for( CuentasCredito cuenta : cuentasList ){
            // Payment-document rows keep their state, matching their non-editable cells.
            if( cuenta.getDocPago() == null )
                cuenta.setCheck( value );
        }
    }

    public void addRow(CuentasCredito cuenta){
        // Fires no table event, so the view shows the row only after a later refresh.
        cuentasList.add( cuenta );
    }

    public void clearFilterList(){
        filterList = new ArrayList<>();
    }

    public void addRowFilter( int row ){
        // row indexes cuentasList, so the filter holds the same row objects and reflects later
        // edits to them.
        filterList.add( cuentasList.get(row) );
    }
   
    /**
     * Called from the subclass constructor, this creates both lists before any count or total
     * reads them, and also clears readOnly and the operation.
     */
    public void clearData(){
        readOnly = false;
        cuentasList = new ArrayList<>();
        filterList = new ArrayList<>();
        operacion = null;
        fireTableDataChanged();
    }

    public abstract List<Indicadores> getIndicadores();

    public String getDescripInd(){
        return descripind;
    }

}
