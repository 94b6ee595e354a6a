/*
 * Backs an eight-column Swing form for one production operation, placing labels and bound fields
 * on a five-row grid through SpanModel's label, data and span maps and reading or writing each
 * data cell through a string key. The layout, the editable cells and which quantity or cost fields
 * appear depend on the system-wide production mode from Sistema: by quantity, by cost, or both.
 * Header fields live on the Produccion held by the superclass, while warehouses, the row-2 product
 * detail, quantities and costs are kept in this model's own fields, so asignarAlmacenes must copy
 * the warehouses back onto the operation. Changing the movement type or either warehouse rebuilds
 * the product search editors of rows 2 and 4, whose lists depend on those values. setCellEditor
 * loads the document list that clearData reads, so it has to run first.
 */
package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicComboModel;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Produccion;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.bns.InventarioList;
import brimevel.com.DBM;
import brimevel.enu.TipoMovProduccion;
import brimevel.enu.TipoProduccion;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.prd.ent.SubProductos;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.ListProductosTableModel;
import brimevel.tbm.SearchProductosTableModel;
import brimevel.utl.Tools;

public class ProduccionSpanModel extends SpanModel{
    /**
     * Row count reported by getRowCount; the last row (rows-1) is the product entry line whose
     * editor setEditorProductos replaces.
     */
    protected int rows;
    /**
     * Product picked on row 4, kept only in this model and read by callers through getProducto.
     */
    protected Productos producto;
    /**
     * Detail line of the row-2 base or finished product, created on the first pick or loaded from
     * the database by setOperacion.
     */
    protected DetalleOperacion detallep;
    protected Double cantidad;
    /**
     * Unit cost, quantity and total cost of the row-2 product, held as BigDecimal so setCostoP can
     * divide at a fixed scale.
     */
    protected BigDecimal costop;
    protected BigDecimal cantidadp;
    protected BigDecimal costotot;
    /**
     * Enabled transfer documents filled by setCellEditor; clearData preselects the first one.
     */
    List<Documentos> documentosList;
    /**
     * Movement type; it decides the row 1 and row 2 labels and which product families the search
     * editors offer.
     */
    private TipoMovProduccion tipo;
    /**
     * When true, edits to the type cell are ignored.
     */
    private boolean flag;
    /**
     * Warehouse of row 1 column 3, kept apart from the operation until asignarAlmacenes; almacenp
     * is the production warehouse of row 1 column 1.
     */
    private Almacenes almacen;
    private Almacenes almacenp;
    /**
     * True in CANTIDAD_COSTO mode, where the quantity is editable and the unit cost is derived
     * from the total cost.
     */
    private boolean flagcc;
    
    /**
     * Passes columns and data class to SpanModel only; it adds no layout, editors or initial data.
     */
    public ProduccionSpanModel(String[] nomcols, Class dclass) {
        super(nomcols, dclass);
    }
    
    /**
     * Builds the grid cell by cell: a label or a data key per (row, column), plus spans for merged
     * cells. Row 1 column 2 starts as origin warehouse and is relabelled as destination in both
     * cost modes.
     */
    public ProduccionSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6","Col7", "Col8"}, Produccion.class);
        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numerodoc");
        addToLabelMap(0, 3, " Tipo:");
        addToDataMap(0, 4, "tipo");
        addToLabelMap(0, 5, "");
        addToLabelMap(0, 6, " Fecha:");
        addToDataMap(0, 7, "fecha");
        
        addToLabelMap(1, 0, " Almacen Produccion:");
        addToDataMap(1, 1, "almacenp");
        addToLabelMap(1, 2, " Almacen Origen:");
        addToDataMap(1, 3, "almacen");
        addToSpanMap(1, 3, 2);
        addToLabelMap(1, 5, "");
        addToSpanMap(1, 5, 3);

        // Computed before clearData runs, since clearData uses it to seed the total cost and
        // quantity.
        flagcc = Sistema.getInstance().getProduccion() == TipoProduccion.CANTIDAD_COSTO;
        
        // POR_CANTIDAD shows only the base quantity at (2,4), POR_COSTO only the cost there, and
        // CANTIDAD_COSTO shows quantity at column 4, unit cost at 6 and total cost at 7.
        if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD){
            addToLabelMap(2, 0, " Producto Base:");
            addToLabelMap(2, 3, " Cantidad Base:");
            addToDataMap(2, 4, "cantidadp");
            addToLabelMap(2, 5, "");
            addToSpanMap(2, 5, 3);
        }else if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_COSTO){
            addToLabelMap(1, 2, " Almacen Destino:");
            addToLabelMap(2, 0, " Producto Terminado:");
            addToLabelMap(2, 3, " Costo:");
            addToDataMap(2, 4, "costop");
            addToLabelMap(2, 5, "");
            addToSpanMap(2, 5, 3);
        }else{
            addToLabelMap(1, 2, " Almacen Destino:");
            addToLabelMap(2, 0, " Producto Terminado:");
            addToLabelMap(2, 3, " Cantidad:");
            addToDataMap(2, 4, "cantidadp");
            addToLabelMap(2, 5, " Costo:");
            addToDataMap(2, 6, "costop"); 
            addToDataMap(2, 7, "costotot");
        }
        addToDataMap(2, 1, "productop");
        addToSpanMap(2, 1, 2);

        addToLabelMap(3, 0, " Observaciones:");
        addToDataMap(3, 1, "observaciones");
        addToSpanMap(3, 1, 5);
        addToLabelMap(3, 6, "Estado");
        addToDataMap(3, 7, "estado");
        
        addToLabelMap(4, 0, " Producto:");
        addToDataMap(4, 1, "producto");
        addToSpanMap(4, 1, 2);
        addToLabelMap(4, 3, " Cantidad:");
        addToDataMap(4, 4, "cantidad");
        addToLabelMap(4, 5, "");
        addToSpanMap(4, 5, 3);
        
        // Header, warehouses, row-2 product, observations, and the product entry line.
        rows = 5;

        almacen = null;
        almacenp = null;
        
        // Must precede clearData, which reads documentosList filled here.
        setCellEditor();
        
        clearData();
    }
    
    /**
     * Editability rules that override SpanModel for three cells; all other cells follow the
     * superclass.
     */
    @Override
    public boolean isCellEditable(int row, int column){
        // (2,4) is locked outside CANTIDAD_COSTO, the type (0,4) is locked inside it, and the
        // derived unit cost at (2,6) is never editable.
        if((!flagcc && row == 2 && column == 4)||(flagcc && row == 0 && column == 4)||(row == 2 && column == 6))
            return false;
        // In CANTIDAD_COSTO the quantity at (2,4) is editable whenever the form is not read-only,
        // whatever SpanModel would decide.
        if(!isReadOnly() && flagcc && row == 2 && column == 4)
            return true;
        return super.isCellEditable(row, column);
    }
    
    @Override
    public int getRowCount() {
        return rows;
    }
    
    /**
     * Label cells return their text; data cells switch on the bound key, reading header fields
     * from the operation and the rest from this model's fields. Products appear by description,
     * and unbound cells or unknown keys give null.
     */
    @Override
    public Object getValueAt(int row, int column) {
        OperacionesAlmacen operacion = getOperacion();
        if(isLabelCell(row, column)){
            return getLabelMap(row, column);
        }else{
            String dato = getDataMap(row, column);
            if(dato == null) return null;
            switch(dato){
                case "documento":
                    return operacion.getDocumento() != null ? operacion.getDocumento().toString() : null;
                case "numerodoc":
                    return getOperacion().getNumero();
                case "tipo":
                    return tipo;
                case "fecha":
                    return getOperacion().getFecha();
                case "almacen":
                    return almacen;
                case "almacenp":
                    return almacenp;
                case "producto":
                    return producto != null ? producto.getDescripcion() : null;
                case "cantidad":
                    return cantidad;
                case "productop":
                    // Null until a product has been chosen for row 2 or loaded by setOperacion.
                    return detallep != null && detallep.getProducto() != null ? detallep.getProducto().getDescripcion() : null;
                case "cantidadp":
                    return cantidadp;
                case "costop":
                    return costop;
                case "costotot":
                    return costotot;
                case "observaciones":
                    return getOperacion().getObservaciones();
                case "estado":
                    return getOperacion().getEstado();
            }
            return null;
        }
    }
    
    /**
     * Dispatches on the key bound to the cell; cells without a key ignore the edit.
     */
    @Override
    public void setValueAt(Object value, int row, int column){
        String dato = getDataMap(row, column);
        if(dato != null){
            switch(dato){
                case "documento":
                    if(value != null){
                        setDocumento((Documentos) value);
                    }else{
                        setDocumento(null);
                    }
                    break;
                case "numerodoc":
                    // A null or non-numeric value is ignored.
                    Long tecleado = Tools.numeroTexto(value);
                    if (tecleado != null) {
                        getOperacion().setNumero(tecleado);
                    }
                    this.fireTableCellUpdated(row, column);
                    break;
                case "tipo":
                    // Ignored while setFlagTipo(true) is in effect; otherwise relabels rows 1 and
                    // 2 and rebuilds both product editors.
                    if(!flag){
                        setTipo((TipoMovProduccion)value);
                        this.fireTableCellUpdated(row, column);
                    }
                    break;
                case "fecha":
                    Date fecha = (Date)value;
                    getOperacion().setFecha(fecha);
                    this.fireTableCellUpdated(row, column);
                    break;
                case "almacen":
                    // A new origin warehouse changes the stock the row-4 search offers, so its
                    // editor is rebuilt.
                    almacen = (Almacenes)value;
                    setEditorProductos();
                    this.fireTableCellUpdated(row, column);
                    break;
                case "almacenp":
                    // A new production warehouse changes the row-2 search, so that editor is
                    // rebuilt.
                    almacenp = (Almacenes)value;
                    setEditorProducto();
                    this.fireTableCellUpdated(row, column);
                    break;
                case "producto":
                    // Only picks from the inventory search (InventarioList) are accepted; any
                    // other value leaves the product unchanged.
                    if(value instanceof InventarioList){
                        InventarioList existencia = (InventarioList)value;
                        producto = (Productos)existencia.getProducto();
                        this.fireTableCellUpdated(row, column);
                    }
                    break;
                case "cantidad":
                    // Nothing happens before a product is chosen; the text is parsed with the
                    // decimals of the product's unit, and zero or negative results keep the old
                    // quantity.
                    if(this.producto != null){
                        Double cant = Tools.convertirDecimal(value.toString(),this.producto.getUnidad().getDecimales());
                        if(cant > 0){
                            cantidad = cant;
                            this.fireTableCellUpdated(row, column);
                        }
                    }
                    break;
                case "cantidadp":
                    // Needs a row-2 product for its unit decimals. A positive quantity is also
                    // stored as the detail's entrada, and when a total exists the unit cost is
                    // recomputed: total 100 over quantity 4 gives 25 at the system's price
                    // decimals.
                    if(detallep != null && detallep.getProducto() != null){
                        Double cantp = Tools.convertirDecimal(value.toString(),this.detallep.getProducto().getUnidad().getDecimales());
                        if(cantp > 0){
                            setCantidadP(cantp);
                            detallep.setEntrada(cantidadp.doubleValue());
                            if(costotot != null){
                                setCostoP(null);
                            }
                            this.fireTableCellUpdated(row, column);
                        }
                    }
                    break;
                case "productop":
                    // The detail is created on the first pick so the product has somewhere to be
                    // stored.
                    if(detallep == null) detallep = new DetalleOperacion();
                    // Accepts a pick from the inventory search or a plain Productos, as the row-2
                    // editor lists either kind.
                    if(value instanceof InventarioList){
                        InventarioList existencia = (InventarioList)value;
                        detallep.setProducto((Productos)existencia.getProducto());
                        this.fireTableCellUpdated(row, column);
                    }else{
                        if(value instanceof Productos){
                            detallep.setProducto((Productos)value);
                            this.fireTableCellUpdated(row, column);
                        }
                    }
                    // Outside POR_CANTIDAD, choosing the base product of a divisible movement
                    // copies its catalogue cost as the unit cost.
                    if(detallep.getProducto() != null && Sistema.getInstance().getProduccion() != TipoProduccion.POR_CANTIDAD && tipo == TipoMovProduccion.PRODUCTO_DIVISIBLE){
                        setCostoP(detallep.getProducto().getCosto());
                    }
                    break;
                case "observaciones":
                    if(value != null){
                        getOperacion().setObservaciones(value.toString());
                    }else{
                        getOperacion().setObservaciones(null);
                    }
                    break;
                case "estado":
                    getOperacion().setEstado((TipoEstadoOpe)value);
                    break;
            }
        }
    }

    /**
     * Resets the form to a fresh operation. In CANTIDAD_COSTO the total starts at 0 and the
     * quantity at 1, so the first derived unit cost is 0 / 1 = 0 rather than a division on a
     * missing quantity.
     */
    @Override
    public void clearData(){
        super.clearData();
        producto = null;
        cantidad = null;
        detallep = null;
        costop = null;
        cantidadp = null;
        if(flagcc){
            costotot = BigDecimal.ZERO;
            cantidadp = BigDecimal.ONE;
        }
        flag = false;
        // The date comes from SistemaSTM and every new operation starts as a SALIDA.
        getOperacion().setFecha(SistemaSTM.getInstance().getDate());
        getOperacion().setTipo(TipoOperacion.SALIDA);
        // Preselects the first enabled transfer document and takes its correlativo as the number;
        // with no documents neither is set here.
        if(!documentosList.isEmpty()){
            Documentos documento = documentosList.get(0);
            getOperacion().setDocumento(documento);
            getOperacion().setNumero(documento.getCorrelativo());
        }
        // A new Produccion is attached as the traslado, whose details setOperacion reads for
        // operations not in process.
        getOperacion().setTraslado(new Produccion());
        // CANTIDAD_COSTO always starts as PRODUCTO_FINAL, which also builds the product editors;
        // its type cell is locked.
        if(Sistema.getInstance().getProduccion() == TipoProduccion.CANTIDAD_COSTO) setTipo(TipoMovProduccion.PRODUCTO_FINAL);
    }
    
    @Override
    public String getModelName(){
        return "DatosProduccion";
    }

    /**
     * Casts the object held by SpanModel; it is the operation that header cells read and write.
     */
    public Produccion getOperacion(){
        return (Produccion)super.getObject();
    }

    /**
     * Loads an existing operation: maps its two warehouses onto almacen and almacenp, picks the
     * movement type, and, when it has an id, fills row 2 from its first detail. Errors are logged
     * and the EntityManager is closed either way.
     */
    public void setOperacion(Produccion operacion){
        super.setObject(operacion);
        EntityManager em = null;
        try{
            // A SALIDA in POR_CANTIDAD or an ENTRADA in the cost modes is divisible and keeps the
            // operation's warehouse as origin; any other case swaps the two warehouses and is
            // final.
            if(operacion.getTipo() == TipoOperacion.SALIDA && Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD 
                    || Sistema.getInstance().getProduccion() != TipoProduccion.POR_CANTIDAD && operacion.getTipo() == TipoOperacion.ENTRADA){
                almacen = operacion.getAlmacen();
                almacenp = operacion.getAlmacenDestino();
                setTipo(TipoMovProduccion.PRODUCTO_DIVISIBLE);
            }else{
                almacen = operacion.getAlmacenDestino();
                almacenp = operacion.getAlmacen();
                setTipo(TipoMovProduccion.PRODUCTO_FINAL);
            }

            if(operacion.getIdoperacion()!= null){
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr;
                // An operation still in process reads its own details with positive entrada in
                // order; any other state reads the details of its traslado.
                if(operacion.getEstado() == TipoEstadoOpe.EN_PROCESO){
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion AND d.entrada > :cantidad ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("operacion", operacion);
                    qr.setParameter("cantidad", 0);
                }else{
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("operacion", operacion.getTraslado());
                }
                List<DetalleOperacion> detallelist = qr.getResultList();
                // Only the first detail fills row 2, and which of quantity and cost it supplies
                // follows the mode.
                if(!detallelist.isEmpty()){
                    detallep = detallelist.get(0);
                    if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD){
                        cantidadp = BigDecimal.valueOf(detallelist.get(0).getCantidad());
                    }else if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_COSTO){
                        costop = BigDecimal.valueOf(detallelist.get(0).getCosto());
                    }else{
                        cantidadp = BigDecimal.valueOf(detallelist.get(0).getCantidad());
                        costop = BigDecimal.valueOf(detallelist.get(0).getCosto());
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(ProduccionSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            if(em != null) em.close();
        }
    }
    
    public Documentos getDocumento() {
        return getOperacion().getDocumento();
    }

    public Productos getProducto() {
        return producto;
    }
    
    public DetalleOperacion getDetalleP() {
        return detallep;
    }

    public Double getCantidad() {
        return cantidad;
    }
    
    /**
     * Refreshes (2,4), and (2,6) in CANTIDAD_COSTO, where the unit cost shown depends on the
     * quantity.
     */
    public void setCantidadP(BigDecimal value) {
        cantidadp = value;
        this.fireTableCellUpdated(2, 4);
        if(flagcc) this.fireTableCellUpdated(2, 6);
    }
    
    /**
     * Goes through the decimal string, so 0.1 becomes exactly 0.1 instead of the binary expansion
     * new BigDecimal(double) produces.
     */
    public void setCantidadP(Double value) {
        cantidadp = new BigDecimal(value.toString());
        this.fireTableCellUpdated(2, 4);
        if(flagcc) this.fireTableCellUpdated(2, 6);
    }
    
    public Double getCantidadP() {
        // Needs cantidadp set; clearData sets it only in CANTIDAD_COSTO, otherwise a row-2
        // quantity edit or setOperacion must run first.
        return cantidadp.doubleValue();
    }
    
    /**
     * A given value becomes the unit cost; null derives it from the total, divided by the quantity
     * at the system's price decimals with half-even rounding, or the total itself without a
     * quantity. Total 10, quantity 3 and two decimals give 3.33.
     */
    public void setCostoP(Double value) {
        if(value != null)
            this.costop = new BigDecimal(value.toString());
        else if(cantidadp != null)
            this.costop = costotot.divide(cantidadp, Sistema.getInstance().getDecimalesPre() , RoundingMode.HALF_EVEN);
        else
            this.costop = costotot;
        // (2,4) holds the cost in POR_COSTO and (2,6) holds it in CANTIDAD_COSTO, so both are
        // refreshed.
        this.fireTableCellUpdated(2, 4);
        if(flagcc) this.fireTableCellUpdated(2, 6);
    }
    
    public Double getCostoP() {
        return costop != null ? costop.doubleValue() : null;
    }
    
    /**
     * Refreshes only (2,7); the unit cost follows on the next quantity edit or a call to
     * setCostoP(null).
     */
    public void setCostoTotal(Double value) {
        this.costotot = new BigDecimal(value.toString());
        this.fireTableCellUpdated(2, 7);
    }
    
    public Double getCostoTotal() {
        return costotot.doubleValue();
    }
    
    /**
     * Empties the row-4 entry line and refreshes both of its cells.
     */
    public void clearProducto() {
        producto = null;
        cantidad = null;
        this.fireTableCellUpdated(4, 1);
        this.fireTableCellUpdated(4, 4);
    }
    
    /**
     * Changes only the label map; the caller fires the cell update, as setTipo does.
     */
    public void cambiarEtiqueta(int row, int col, String label){
        setLabelMap(row, col, label);
    }

    /**
     * Rebinds a data cell to another key, which getValueAt and setValueAt then dispatch on.
     */
    public void cambiarID(int row, int col, String iddato){
        setDataMap(row, col, iddato);
    }
    
    public TipoMovProduccion getTipo() {
        return tipo;
    }
    
    /**
     * True freezes the movement type against edits of the type cell.
     */
    public void setFlagTipo(boolean value) {
        flag = value;
    }
    
    /**
     * Copies the form's warehouses onto the operation. In both cost modes the production warehouse
     * becomes the operation's warehouse; in POR_CANTIDAD divisible movements keep the origin there
     * and final ones swap, matching how setOperacion read them.
     */
    public void asignarAlmacenes(){
        if(Sistema.getInstance().getProduccion() != TipoProduccion.POR_CANTIDAD){
            getOperacion().setAlmacen(almacenp);
            getOperacion().setAlmacenDestino(almacen);
        }else{
            if(tipo == TipoMovProduccion.PRODUCTO_DIVISIBLE){
                getOperacion().setAlmacen(almacen);
                getOperacion().setAlmacenDestino(almacenp);
            }else{
                getOperacion().setAlmacen(almacenp);
                getOperacion().setAlmacenDestino(almacen);
            }
        }
    }
    
    /**
     * Builds a new SpanCellEditor with combo and date editors for the fixed cells; the row 2 and
     * row 4 product editors are added later by setTipo and the warehouse edits.
     */
    public void setCellEditor(){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            cellEditor = new SpanCellEditor();
            Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            qr.setParameter("tipo", TipoDocumento.TRASPASO.getValue());
            // The same query fills documentosList and drives the document combo.
            documentosList = qr.getResultList();
            cellEditor.setEditor(0, 1, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));
            cellEditor.setEditor(0, 7, new JDateChooserCellEditor());
            // Column 1 lists only enabled production warehouses, column 3 every enabled warehouse
            // of another type.
            qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.tipo = :tipo AND a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
            qr.setParameter("tipo", TipoAlmacen.PRODUCCION.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            cellEditor.setEditor(1, 1, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));
            qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.tipo != :tipo AND a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
            qr.setParameter("tipo", TipoAlmacen.PRODUCCION.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            cellEditor.setEditor(1, 3, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));
            // The type combo offers every TipoMovProduccion constant.
            cellEditor.setEditor(0, 4, new DefaultCellEditor(new JComboBox(TipoMovProduccion.class.getEnumConstants())));
            // Only OPERADO and EN_PROCESO are offered as states.
            JComboBox cmbestado = new JComboBox();
            cmbestado.addItem(TipoEstadoOpe.OPERADO);
            cmbestado.addItem(TipoEstadoOpe.EN_PROCESO);
            cellEditor.setEditor(3,7,new DefaultCellEditor(cmbestado));
        } catch (Exception ex) {
            Logger.getLogger(ProduccionSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            em.close();
        }
    }
    
    /**
     * Stores the document and takes the number from the document looked up again through a new
     * EntityManager; a missing lookup or a null document clears the number. Both header cells are
     * refreshed.
     */
    public void setDocumento(Documentos documento){
        EntityManager em = null;
        try{
            if(documento != null){
                getOperacion().setDocumento(documento);
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d = :documento");
                qr.setParameter("documento", documento);
                List<Documentos> resultlist = qr.getResultList();
                if(!resultlist.isEmpty()){
                    getOperacion().setNumero(resultlist.get(0).getCorrelativo());
                }else{
                    getOperacion().setNumero(null);
                }            
            }else{
                getOperacion().setDocumento(null);
                getOperacion().setNumero(null);
            }
            this.fireTableCellUpdated(0, 1);
            this.fireTableCellUpdated(0, 2);
        } catch (Exception ex) {
            Logger.getLogger(ProduccionSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            if(em != null) em.close();
        }
    }
    
    public void setFecha(Date fecha){
        getOperacion().setFecha(fecha);
        this.fireTableCellUpdated(0, 7);
    }
    
    /**
     * Sets the type and relabels row 1 column 2 (only in POR_CANTIDAD) and row 2 column 0, then
     * rebuilds both product editors, whose lists depend on the type.
     */
    private void setTipo(TipoMovProduccion tipo){
        this.tipo= tipo;
        if(tipo == TipoMovProduccion.PRODUCTO_DIVISIBLE){
            if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD) cambiarEtiqueta(1,2," Almacen Origen:");
            cambiarEtiqueta(2,0," Producto Base:");
        }else if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD){
            cambiarEtiqueta(1,2," Almacen Destino:");
        }else{
            cambiarEtiqueta(2,0," Producto Terminado:");
        }
        this.fireTableCellUpdated(1, 2);
        this.fireTableCellUpdated(2, 0);
        setEditorProducto();
        setEditorProductos();
    }
    
    /**
     * Row-2 editor: sub-products in POR_CANTIDAD, otherwise finished products or inputs chosen by
     * type.
     */
    private void setEditorProducto(){
        if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD){
            setEditorSubProducto();
        }else{
            setEditorProductoT();
        }
    }    
    
    private void setEditorProductoT(){
        // A final movement lists all derived products with no warehouse filter; a divisible one
        // searches inputs stocked in the production warehouse.
        if(tipo == TipoMovProduccion.PRODUCTO_FINAL){
            ListProductosTableModel modelo = new ListProductosTableModel(Derivados.class);
            cellEditor.setEditor(2, 1, new SearchCellEditor(modelo, 1, Sistema.getInstance().isAsterisco()));
            modelo.cargarDatos();
        }else{
            SearchProductosTableModel modelo = new SearchProductosTableModel(Insumos.class);
            cellEditor.setEditor(2, 1, new SearchCellEditor(modelo, 1, Sistema.getInstance().isAsterisco()));
            modelo.setAlmacen(almacenp);
            modelo.cargarDatos();
        }
    }
       
    /**
     * Searches sub-products stocked in the production warehouse.
     */
    private void setEditorSubProducto(){
        SearchProductosTableModel modelo = new SearchProductosTableModel(SubProductos.class);
        cellEditor.setEditor(2, 1, new SearchCellEditor(modelo, 1, Sistema.getInstance().isAsterisco()));
        modelo.setAlmacen(almacenp);
        modelo.cargarDatos();
    }
    
    /**
     * Row-4 editor: in POR_CANTIDAD the model's dclass filtered by origin warehouse; otherwise
     * derived products in the origin warehouse for divisible movements, or services in the
     * production warehouse for final ones.
     */
    private void setEditorProductos(){
        SearchProductosTableModel modelo;
        if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD){
            modelo = new SearchProductosTableModel(dclass);
            modelo.setAlmacen(almacen);
        }else{
            if(tipo == TipoMovProduccion.PRODUCTO_DIVISIBLE){
                modelo = new SearchProductosTableModel(Derivados.class);
                modelo.setAlmacen(almacen);
            }else{
                modelo = new SearchProductosTableModel(Servicios.class);
                modelo.setAlmacen(almacenp);
            }
        }
        modelo.cargarDatos();
        // rows-1 is the entry row 4; here the data loads before the editor is installed, unlike
        // the row-2 editors.
        cellEditor.setEditor(rows-1, 1, new SearchCellEditor(modelo, 1, Sistema.getInstance().isAsterisco()));        
    }
}
