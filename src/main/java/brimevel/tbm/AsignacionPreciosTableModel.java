/*
 * A table model that shows and edits the price assignments (AsignacionPrecios) linking prices to
 * products. The constructor picks the visible columns once from system settings, and getValueAt,
 * setValueAt, isCellEditable and getColumnClass all dispatch on the column name rather than its
 * index. Loaders run JPQL queries and add each result as an unchanged row keyed by its product id.
 * Edits change the entity in place and flag the row through setUpdate. Save then deletes the keys
 * queued in listaEliminar and creates or edits NEW and UPDATE rows through the JPA controller,
 * logging each change to the bitácora with the session user and terminal.
 */
package brimevel.tbm;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoOpcion;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ctr.AsignacionPreciosJpaController;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoPrecio;
import brimevel.prd.enu.TipoUnidades;
import brimevel.prd.epk.AsignacionPreciosPK;
import brimevel.stm.SistemaSTM;

public class AsignacionPreciosTableModel extends DynamicTableModel{
    /**
     * Holds the full result of the last cargarDatos query; no other method writes it.
     */
    private List<AsignacionPrecios> pbList;
    /**
     * When non-null, cargarDatos keeps only assignments whose product is of exactly this entity
     * type, using JPQL TYPE().
     */
    private Class dClass;
    /**
     * Column names the user may edit, still subject to the read-only flag and the discount rule in
     * isCellEditable.
     */
    protected String[] editables;
    /**
     * Columns reported as Double so the table renders and edits them as numbers; Precio Final is
     * here although it is never editable.
     */
    protected String[] tipodouble;
    
    public AsignacionPreciosTableModel() {
        this(null);
    }
    
    public AsignacionPreciosTableModel(Class dclass){
        setVarList(AsignacionPrecios.class, DBM.getDataBaseManager(), true);
        editables = new String[]{"Descripción","Precio Venta","Precio Lista","% Descuento", "% Ganancia", "Cantidad Minima", "Predeterminado", "UMedida"};
        tipodouble = new String[]{"Precio Venta", "Precio Lista","% Ganancia", "% Descuento", "Precio Final", "Cantidad Minima"};
        // The layout is fixed at construction, so later settings changes do not reach an existing
        // model. With list prices the columns are list price, discount and final price; with
        // per-price units UMedida replaces Cantidad Minima. Column 0 is always "filtro".
        if(Sistema.getInstance().getPrecioLista() == TipoOpcion.SI)
            this.columnNames = new String[]{"filtro","Descripción","Tipo","Precio Lista","% Descuento","Precio Final","% Ganancia","Cantidad Minima","Predeterminado"};
        else if(Sistema.getInstance().getTipoUnidades() == TipoUnidades.POR_PRECIO)
            this.columnNames = new String[]{"filtro","Descripción","Tipo","Precio Venta","% Ganancia","UMedida","Predeterminado"};
        else
            this.columnNames = new String[]{"filtro","Descripción","Tipo","Precio Venta","% Ganancia","Cantidad Minima","Predeterminado"};
        // Titles equal names, so getColumnName returns exactly the literals the switch statements
        // below compare against.
        this.columnTitles = columnNames;
        this.dClass = dclass;
        setIdKey("idasignacionpk");
    }

    @Override
    public Class getColumnClass(int column) {
        // For example, "Predeterminado" maps to Boolean so it shows as a checkbox, and "Tipo"
        // falls through to String.
        String colname = this.getColumnName(column);
        if (java.util.Arrays.asList(tipodouble).contains(colname))
            return Double.class;
        else if("Predeterminado".equals(colname))
            return Boolean.class;
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        AsignacionPrecios asignacion = (AsignacionPrecios)((StructTable)this.dataList.get(row)).getObject();
        String colname = this.getColumnName(column);
        // Since && binds tighter than ||, this reads (price is DIRECTO) or (column is not "%
        // Descuento"). A PORCENTAJE price therefore gets false for "% Descuento", but "Precio
        // Lista" is still checked against the editable list.
        if(asignacion.getPrecio() != null && asignacion.getPrecio().getTipo() == TipoPrecio.DIRECTO || !"% Descuento".equals(colname))
            return !isReadOnly() && java.util.Arrays.asList(editables).contains(colname);
        else
            return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Column 0 comes from the row wrapper, not the entity; the loaders set it to the product
        // id as a string.
        if (column == 0)
            return ((StructTable)this.dataList.get(row)).getIdfiltro();
        AsignacionPrecios asignacion = (AsignacionPrecios)((StructTable)this.dataList.get(row)).getObject();
        String colname = getColumnName(column);
        // An assignment with no price yields null for every column except the filter.
        if(asignacion.getPrecio() != null)
            switch(colname){
                case "Descripción":
                    return asignacion.getPrecio().getDescripcion();
                case "Tipo":
                    return asignacion.getPrecio().getTipo().toString();
                case "Precio Venta":
                case "Precio Lista":
                    // Percentage prices, and prices derived from a root that are not discounts,
                    // are computed with the system's price decimals and rounding. All other types
                    // show the stored valor as is.
                    if(asignacion.getPrecio().getTipo() == TipoPrecio.PORCENTAJE
                            || (asignacion.getPrecio().getRaiz() != null && asignacion.getPrecio().getTipo() != TipoPrecio.DESCUENTO)){
                        return asignacion.getValorPrecio(Sistema.getInstance().getDecimalesPre(),Sistema.getInstance().getRedondeoPrecio());
                    }else{
                        return asignacion.getValor();
                    }
                // A row-level discount overrides the price's default; when the row value is null,
                // the price's discount shows.
                case "% Descuento":
                    if(asignacion.getDescuento() != null)
                        return asignacion.getDescuento();
                    return asignacion.getPrecio().getDescuento();
                case "% Ganancia":
                    // The margin is computed against the product's temporary cost, which addPrecio
                    // copies from the caller's product.
                    return asignacion.getPorcentaje(asignacion.getProducto().getCostoTemp(),Sistema.getInstance().getDecimalesPre(),Sistema.getInstance().getRedondeoPrecio().doubleValue());
                case "Precio Final":
                    return asignacion.getValorFinal(Sistema.getInstance().getDecimalesPre(),Sistema.getInstance().getRedondeoPrecio());
                case "Cantidad Minima":
                    return asignacion.getCantidadMin();
                case "Predeterminado":
                    return asignacion.isPredeterminado();
                case "UMedida":
                    return asignacion.getUnidad();
            }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        AsignacionPrecios asignacion = (AsignacionPrecios)((StructTable)this.dataList.get(row)).getObject();
        String colname = this.getColumnName(column);
        switch(colname){
            case "filtro":
                ((StructTable)this.dataList.get(row)).setIdfiltro(value.toString());
                break;
            case "Descripción":
                // The value must be a Precios, as the cell editor supplies. For a DESCUENTO price
                // the row value takes the price's own value when it is positive, otherwise 0.0.
                asignacion.setPrecio(((Precios)value));
                if(asignacion.getPrecio().getTipo() == TipoPrecio.DESCUENTO){
                    if(asignacion.getPrecio().getValor() > 0)
                        asignacion.setValor(((Precios)value).getValor(), Sistema.getInstance().getDecimalesPre());
                    else
                        asignacion.setValor(0.0, Sistema.getInstance().getDecimalesPre());
                }
                setUpdate(row);
                // The composite key is rewritten to the new price and product ids so that a later
                // create or edit targets the right record.
                asignacion.getIdasignacion().setIdprecio(asignacion.getPrecio().getIdprecio());
                asignacion.getIdasignacion().setIdproducto(asignacion.getProducto().getIdproducto());
                this.fireTableRowsUpdated(row, row);
                break;
            case "Precio Venta":
            case "Precio Lista":
                // Parsing through toString accepts both Double and String input; the system's
                // decimal count goes to setValor.
                asignacion.setValor(Double.valueOf(value.toString()), Sistema.getInstance().getDecimalesPre());
                setUpdate(row);
                // The whole row is refreshed because Precio Final and % Ganancia are derived from
                // this value.
                this.fireTableRowsUpdated(row, row);
                break;
            case "% Descuento":
                // Passing null clears the override, so getValueAt falls back to the price's
                // discount.
                if(value != null)
                    asignacion.setDescuento(Double.valueOf(value.toString()));
                else
                    asignacion.setDescuento(null);
                setUpdate(row);
                this.fireTableRowsUpdated(row, row);
                break;
            case "% Ganancia":
                // A null margin leaves the price unchanged, but the row is still flagged for
                // update.
                if(value != null)
                    asignacion.setPorcentaje(Double.valueOf(value.toString()), asignacion.getProducto().getCostoTemp(), Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio().doubleValue());
                setUpdate(row);
                this.fireTableRowsUpdated(row, row);
                break;
            case "Cantidad Minima":
                if(value == null)
                    asignacion.setCantidadMin(null);
                else
                    asignacion.setCantidadMin(Double.valueOf(value.toString()));
                setUpdate(row);
                // Only this cell is refreshed, since no column shown here is computed from the
                // minimum quantity.
                this.fireTableCellUpdated(row, column);
                break;
            case "Predeterminado":
                // The cast matches the Boolean class that getColumnClass reports for this column.
                asignacion.setPredeterminado((Boolean)value);
                setUpdate(row);
                this.fireTableCellUpdated(row, column);
                break;
            case "UMedida":
                if(value != null)
                    asignacion.setUnidad((Unidades)value);
                else
                    asignacion.setUnidad(null);
                setUpdate(row);
                this.fireTableCellUpdated(row, column);
                break;
        }
    }
    
    /**
     * Appends without clearing, so several products can be shown together; rows are ordered by
     * value, highest first. Each loaded product takes the caller's temporary cost so % Ganancia
     * uses it. On an exception, rows added before the failure stay and the error is only logged.
     */
    public void addPrecio(Productos producto){
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto ORDER BY a.valor DESC",AsignacionPrecios.class);
            qr.setParameter("producto", producto);
            List<AsignacionPrecios> resultlist = qr.getResultList();
            for(AsignacionPrecios asignacion : resultlist){
                asignacion.getProducto().setCostoTemp(producto.getCostoTemp());
                addRow(asignacion,DataState.NONE,producto.getIdproducto().toString());
            }
        } catch (Exception ex) {
            Logger.getLogger(AsignacionPreciosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Replaces the table contents with one product's assignments; unlike addPrecio it does not
     * copy the temporary cost.
     */
    public void addPrecios(Productos producto){
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            clearData();
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto ORDER BY a.valor DESC",AsignacionPrecios.class);
            qr.setParameter("producto", producto);
            List<AsignacionPrecios> resultlist = qr.getResultList();
            for(AsignacionPrecios asignacion : resultlist){
                addRow(asignacion,DataState.NONE,producto.getIdproducto().toString());
            }
        } catch (Exception ex) {
            Logger.getLogger(AsignacionPreciosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            clearData();
            Query qc = null;
            // With no type filter, every assignment is loaded, grouped by product and then by
            // value, highest first.
            if(dClass == null){
                qc = em.createQuery("SELECT a FROM AsignacionPrecios a ORDER BY a.idproducto, a.valor DESC",AsignacionPrecios.class);
            }else{
                qc = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE TYPE(a.idproducto) = :type ORDER BY a.idproducto, a.valor DESC",AsignacionPrecios.class);
                qc.setParameter("type", dClass);
            }
            pbList = qc.getResultList();
            if (!pbList.isEmpty()) {
                for (AsignacionPrecios asignacion : pbList){
                    if(asignacion.getProducto() == null)
                        System.out.println(asignacion.getProducto().toString());
                    // The filter id is the product id, the same one the per-product loaders use.
                    addRow(asignacion, DataState.NONE, asignacion.getProducto().getIdproducto().toString());
                }
            }   
        } catch (Exception ex) {
            Logger.getLogger(AsignacionPreciosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Does nothing in read-only mode. Queued deletions run first, and only while isDelete is set;
     * then each row is created or edited according to its state. Rows in state NONE are skipped.
     */
    @Override
    public void Save() {
        if (!isReadOnly()) {
            AsignacionPreciosJpaController asignacionjpa = new AsignacionPreciosJpaController(DBM.getEntityManagerFactory());
            if (this.isDelete && this.listaEliminar.size() > 0) {
                for (int i = 0; i < this.listaEliminar.size(); i++) {
                    AsignacionPreciosPK asignacionpk = (AsignacionPreciosPK)listaEliminar.get(i);
                    asignacionjpa.destroy(asignacionpk);
                    // Deletion log entries are keyed by the price id; create and edit entries use
                    // the product id.
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), asignacionpk.getIdprecio(), AsignacionPrecios.class, "Eliminación Precio-Producto: " + asignacionpk.getIdprecio()+ "-" +asignacionpk.getIdproducto());
                }
            }
            for (int i = 0; i < this.dataList.size(); i++) {
                if (((StructTable)dataList.get(i)).getState() == DataState.NEW) {
                    AsignacionPrecios asignacion = (AsignacionPrecios)((StructTable)dataList.get(i)).getObject();
                    asignacionjpa.create(asignacion);
                    // The message combines the price description and the product code.
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(), asignacion.getIdasignacion().getIdproducto(), AsignacionPrecios.class,"Creación Precio-Producto: "+asignacion.getPrecio().getDescripcion()+"-"+asignacion.getProducto().getCodigo());
                } else if (((StructTable)dataList.get(i)).getState() == DataState.UPDATE) {
                    AsignacionPrecios asignacion = (AsignacionPrecios)((StructTable)dataList.get(i)).getObject();
                    asignacionjpa.edit(asignacion);
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(), asignacion.getIdasignacion().getIdproducto(), AsignacionPrecios.class,"Modificación Precio-Producto: "+asignacion.getPrecio().getDescripcion()+"-"+asignacion.getProducto().getCodigo());
                }
            }
        } 
    }
    
    /**
     * Destroys every queued key whether or not isDelete or the read-only flag is set, then clears
     * isDelete. The list itself is not emptied here.
     */
    @Override
    public void DeleteData(){
        if (!this.listaEliminar.isEmpty()){
            AsignacionPreciosJpaController asignacionjpa = new AsignacionPreciosJpaController(DBM.getEntityManagerFactory());
            for (int i = 0; i < this.listaEliminar.size(); i++) {
                AsignacionPreciosPK asignacionpk = (AsignacionPreciosPK) this.listaEliminar.get(i);
                asignacionjpa.destroy(asignacionpk);
                // Each destroyed key is logged like the deletions in Save, with its price id and
                // product id in the message.
                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), asignacionpk.getIdprecio(), AsignacionPrecios.class, "Eliminación Precio-Producto: " + asignacionpk.getIdprecio()+ "-" +asignacionpk.getIdproducto());
            }
            this.isDelete = false;
        }
    }
    
}
