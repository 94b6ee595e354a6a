/*
 * Drives the header grid of a form for a Compras entity: three rows of nine columns holding label
 * cells, data cells tied to fields of the Compras object, and merged spans. The constructor
 * registers the layout and then calls setCellEditor, which queries the database for documents,
 * warehouses, currencies and search models. clearData then resets the flags. getValueAt and
 * setValueAt translate each data key into reads and writes on the Compras object, its supplier,
 * warehouse, currency and exchange rate, and pass every other key to OperacionesSpanModel. Typing
 * an unknown product, NIT or supplier name can open a dialog that creates that record during the
 * edit.
 */
package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.awt.Color;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.table.frm.DataForm;
import nescer.table.frm.ObjectForm;
import nescer.table.mod.DynamicComboModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Inventario;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.bns.InventarioList;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.ent.OrdenesCompra;
import brimevel.ent.Proveedores;
import brimevel.enu.TipoProduccion;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoUnidades;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Monedas;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.AsignacionPreciosTableModel;
import brimevel.tbm.SearchProductosTableModel;
import brimevel.tbm.SearchProveedoresTableModel;
import brimevel.utl.ProductosExRenderer;

public class CompraSpanModel extends OperacionesSpanModel {

    /**
     * Set from outside through setOrdenCompra and cleared by clearData. While it is non-null,
     * choosing a document whose correlativo is zero or less only assigns that document to the
     * operation and does not call setDocumento.
     */
    private OrdenesCompra ordencompra;
    /**
     * When true, the row-0 cells documento, numerodoc, serie and fecha (columns 1, 2, 4 and 8)
     * become editable whatever the superclass rule says.
     */
    private boolean editable;
    /**
     * When true, clearData keeps the current supplier instead of losing it, and cell (1,3) is
     * painted orange.
     */
    private boolean flagProveedor;
    /**
     * True right after a predeterminado currency forces the rate to 1.0. While it stays true,
     * edits to the tcambio cell are ignored.
     */
    private boolean flagtc;
    /**
     * Lets a typed product text go to the product-resolution and creation path even when no
     * product search model exists.
     */
    private boolean flagnewp;
    
    public CompraSpanModel() {
        // The column names are placeholders. Only their count matters, and it fixes the grid width
        // at nine columns.
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6", "Col7", "Col8", "Col9"},
                Compras.class);
        //Primera Linea
        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numerodoc");
        addToLabelMap(0, 3, " Serie:");
        addToDataMap(0, 4, "serie");
        addToLabelMap(0, 5, "");
        // An empty label spanning columns 5 and 6 fills the gap, so the Fecha label sits at column
        // 7 and its value at column 8.
        addToSpanMap(0, 5, 2);
        addToLabelMap(0, 7, " Fecha:");
        addToDataMap(0, 8, "fecha");
        //Segunda Linea
        addToLabelMap(1, 0, " NIT:");
        addToDataMap(1, 1, "nit");
        addToLabelMap(1, 2, " Proveedor:");
        addToDataMap(1, 3, "proveedor");
        // The supplier name spans columns 3 to 5. The empty label at column 6 pads the row up to
        // the Almacen pair.
        addToSpanMap(1, 3, 3);
        addToLabelMap(1, 6, "");
        addToLabelMap(1, 7, " Almacen:");
        addToDataMap(1, 8, "almacen");
        //Tercera Linea
        addToLabelMap(2, 0, " Producto:");
        addToDataMap(2, 1, "producto");
        addToSpanMap(2, 1, 2);
        addToLabelMap(2, 3, " Cantidad:");
        addToDataMap(2, 4, "cantidad");
        // Without currencies, the empty label at (2,5) spans four columns (5 to 8), so the third
        // row is still filled to full width.
        if(Sistema.getInstance().isMonedas()) {
            addToLabelMap(2, 5, " Moneda:");
            addToDataMap(2, 6, "moneda");
            addToLabelMap(2, 7, " Tipo Cambio:");
            addToDataMap(2, 8, "tcambio");
        } else {
            addToLabelMap(2, 5, "");
            addToSpanMap(2, 5, 4);
        }
        //Configuraciones
        rows = 3;
        datamapdescrip = "producto";
        flagProveedor = false;
        setCellEditor();
        clearData();
    }
    @Override
    public boolean isCellEditable(int row, int column) {
        // For example, (0,2) returns true only while editable is set. Any other cell, or editable
        // false, falls through to the superclass rule.
        if(editable && row==0 && (column==1 || column==2 || column==4 || column==8))
            return true;
        return super.isCellEditable(row, column);
    }
    @Override
    public Object getValueAt(int row, int column) {
        Compras compra = getCompra();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        // Cells with no data key, such as the empty padding labels, render as null.
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            // When the Compras object has an autorizacion, the FEL number and series are shown
            // instead of the internal numero and serie.
            case "numerodoc":
                if(getCompra().getAutorizacion() != null)
                    return getCompra().getNumeroFEL();
                return getCompra().getNumero();
            case "serie":
                if(getCompra().getAutorizacion() != null)
                    return getCompra().getSerieFEL();
                return getCompra().getSerie();
            case "nit":
                if (getCompra().getProveedor() != null && getCompra().getProveedor().getNit() != null) {
                    return getCompra().getProveedor().getNit();
                } else {
                    return null;
                }
            case "proveedor":
                if(compra.getProveedor() != null)
                    return compra.getProveedor().getNombre();
                return null;
            case "almacen":
                if(compra.getAlmacen() != null)
                    return compra.getAlmacen().getDescripcion();
                return null;
            case "moneda":
                return compra.getMoneda();
            // May be null after the currency has been cleared.
            case "tcambio":
                return compra.getTipoCambio();
            // Keys not handled here, such as documento, fecha, producto and cantidad, are resolved
            // by the superclass.
            default:
                return super.getValueAt(row, column);
        }
    }
    @Override
    public void setValueAt(Object value, int row, int column) {
        String dato = getDataMap(row, column);
        if (dato != null) {
            switch (dato) {
                case "producto":
                    // With no product search model (description search mode) and new-product mode
                    // off, the typed text is stored only as productodescrip, and no product object
                    // is resolved.
                    if(modeloProductos==null && !flagnewp)
                    {
                        productodescrip = value.toString();
                        fireTableCellUpdated(row, column);
                        break;
                    }
                    // The search editor can hand back an InventarioList, an Inventario or a
                    // Productos. The first two are unwrapped to the product they hold.
                    if(value instanceof InventarioList)
                    {
                        InventarioList existencia = (InventarioList) value;
                        producto = (Productos) existencia.getProducto();
                        fireTableCellUpdated(row, column);
                        break;
                    }
                    if(value instanceof Inventario)
                    {
                        Inventario existencia = (Inventario) value;
                        producto = (Productos) existencia.getProducto();
                        fireTableCellUpdated(row, column);
                        break;
                    }
                    if(value instanceof Productos)
                    {
                        producto = (Productos) value;
                        fireTableCellUpdated(row, column);
                        break;
                    }
                    // Any other non-null value is taken as the description of a new product, but
                    // only if it does not contain "cmd_" and the user confirms the dialog.
                    if (value != null && 
                        !value.toString().contains("cmd_") &&
                        JOptionPane.showConfirmDialog(null, "¿Desea crear el Producto " + value.toString() + "?", 
                                "Nuevo Producto", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // CREAR UN PRODUCTO DESDE LA COMPRA
                        if(Sistema.getInstance().getCodigoDB() != 1) {
                            JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                        // A new article model is prefilled with the typed description and the
                        // HABILITADO state, then edited in an ObjectForm that has a Precios detail
                        // table keyed by idproducto.
                        ArticuloSpanModel modelo = new ArticuloSpanModel();
                        Articulos articulo = (Articulos) modelo.getArticulo();
                        articulo.setDescripcion(value.toString());
                        articulo.setEstado(TipoEstado.HABILITADO);
                        AsignacionPreciosTableModel modelopre = new AsignacionPreciosTableModel(Articulos.class);
                        modelopre.setParameterField("preo", false);
                        ObjectForm objectform = new ObjectForm(modelo, modelopre, null, Sistema.getInstance().getPathImgPro());
                        objectform.setDetailTitle("Precios");
                        objectform.setDetailRoot("idproducto");
                        objectform.setTitle("Nuevo Producto");
                        objectform.setIconImage(new ImageIcon(getClass().getResource("/img/Articulos.png")).getImage());
                        objectform.setLocationRelativeTo(null);
                        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
                        try {
                            Query qr;
                            int size;
                            // Price lists are loaded into the form's combo box ordered by
                            // description. Units are added only when units are assigned per price.
                            qr = em.createQuery("SELECT p FROM Precios p ORDER BY p.descripcion", Precios.class);
                            size = qr.getResultList().size();
                            Object objectslist[] = new Object[size];
                            for (int i = 0; i < size; i++) {
                                objectslist[i] = qr.getResultList().get(i);
                            }
                            objectform.setComboBox(objectslist, "Descripción");
                            if (Sistema.getInstance().getTipoUnidades() == TipoUnidades.POR_PRECIO) {
                                qr = em.createQuery("SELECT u FROM Unidades u ORDER BY u.descripcion", Unidades.class);
                                size = qr.getResultList().size();
                                objectslist = new Object[size];
                                for (int i = 0; i < size; i++) {
                                    objectslist[i] = qr.getResultList().get(i);
                                }
                                objectform.setComboBox(objectslist, "UMedida");
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(CompraSpanModel.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            em.close();
                        }
                        objectform.setVisible(true);
                        // The product is replaced only when the form reports isDone. Otherwise the
                        // cell keeps its previous product.
                        if (objectform.isDone()) {
                            producto = (Articulos) objectform.getObject();
                            fireTableCellUpdated(row, column);
                        }
                        objectform.dispose();
                    }
                    break;
                case "serie":
                    getCompra().setSerie(value.toString());
                    fireTableCellUpdated(row, column);
                    break;
                case "nit":
                    // The NIT lookup may open a new-supplier dialog. The whole row is refreshed
                    // because both the NIT and the supplier name can change.
                    getCompra().setProveedor(getProveedorNit(value.toString()));
                    fireTableRowsUpdated(row, row);
                    break;
                case "proveedor":
                    // The search editor supplies a Proveedores object directly. Free text is
                    // resolved by exact name instead. Either way, the NIT cell (column 1) and the
                    // name cell (column 3) are refreshed.
                    if(value instanceof Proveedores)
                        getCompra().setProveedor((Proveedores) value);
                    else
                        getCompra().setProveedor(getProveedorNombre(value.toString()));
                    fireTableCellUpdated(row, 1);
                    fireTableCellUpdated(row, 3);
                    break;
                case "almacen":
                    // The warehouse is stored both in the inherited almacen field and on the
                    // Compras object, and then actualizarExistencias runs for it.
                    almacen = (Almacenes) value;
                    getCompra().setAlmacen((Almacenes) value);
                    actualizarExistencias();
                    fireTableCellUpdated(row, column);
                    break;
                case "documento":
                    documento = (Documentos) value;
                    if(documento.getCorrelativo() <= 0 && ordencompra!=null) {
                        getOperacion().setDocumento(documento); 
                        fireTableCellUpdated(row, column);
                        break;
                    }
                    setDocumento(documento);
                    break;
                case "moneda":
                    // The lock is cleared on every currency change. Only a predeterminado currency
                    // sets the rate to 1.0 and locks it again. Clearing the currency also clears
                    // the rate, and both paths refresh the rate cell (2,8).
                    flagtc = false;
                    if(value != null) {
                        getCompra().setMoneda((Monedas) value);
                        if(getCompra().getMoneda().isPredeterminado()) {
                            flagtc = true;
                            getCompra().setTipoCambio(1.0);
                            fireTableCellUpdated(2, 8);
                        }
                    } else {
                        getCompra().setMoneda(null);
                        getCompra().setTipoCambio(null);
                        fireTableCellUpdated(2, 8);
                    }
                    fireTableCellUpdated(row, column);
                    break;
                case "tcambio":
                    // The text is parsed as a double, so "7.5" stores 7.5. A non-numeric string
                    // throws NumberFormatException.
                    if(!flagtc) {
                        if(value != null)
                            getCompra().setTipoCambio(Double.parseDouble(value.toString()));
                        else
                            getCompra().setTipoCambio(null);
                        fireTableCellUpdated(row, column);
                    }
                    break;
                default:
                    super.setValueAt(value, row, column);
                    break;
            }
        }
    }
    @Override
    public void clearData()
    {
        // The supplier is read before the superclass reset so it can be restored afterwards. With
        // isMDProveedor on, a cleared form keeps the same supplier.
        Proveedores proveedor = getCompra().getProveedor();
        super.clearData();
        ordencompra = null;
        editable = false;
        flagtc = false;
        flagnewp = false;
        if(isMDProveedor())
            getCompra().setProveedor(proveedor);
    }   
    @Override
    public String getModelName() {
        return "DatosCompra";
    }
    public Compras getCompra()
    {
        return (Compras) super.getObject();
    }
    public OrdenesCompra getOrdenCompra()
    {
        return ordencompra;
    }
    public void setOrdenCompra(OrdenesCompra orden)
    {
        ordencompra = orden;
    }
    public void setEditable(boolean value) {
        editable = value;
    }
    public boolean isEditable() {
        return editable;
    }
    public void setMDProveedor(boolean value) {
        flagProveedor = value;
        // Highlights the supplier cell (1,3) in orange while the flag is on, and removes the
        // highlight when it is turned off.
        if(value)
            getCellRenderer().setCellBackColor(1, 3, Color.ORANGE);
        else
            getCellRenderer().removeCellBackColor(1, 3);
    }
    public boolean isMDProveedor() {
        return flagProveedor;
    }
    public void setProductoNuevo(boolean value) {
        flagnewp = value;
    }
    
    @Override
    public void setCellEditor() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            // Every call builds a fresh SpanCellEditor, so all editors and their query results are
            // rebuilt together.
            cellEditor = new SpanCellEditor();
            //EDITOR DE PRODUCTOS
            editorp = null;
            modeloProductos = null;
            // A product search editor is built only when the search type name does not contain
            // "DESCRIPCION". Otherwise modeloProductos stays null, and setValueAt treats typed
            // product text as a plain description.
            if(!Sistema.getInstance().getTipoBusqueda().toString().contains("DESCRIPCION"))
            {
                modeloProductos = new SearchProductosTableModel(Compras.class);
                ProductosExRenderer renderer = new ProductosExRenderer();
                editorp = new SearchCellEditor(modeloProductos, 1, Sistema.getInstance().isAsterisco(), Sistema.getInstance().isLimpiarFiltro(), renderer);
            }
            asignarTipoBusqueda(SBSesion.getInstance().getFormSettings().getComprasProd());            
            SearchProveedoresTableModel modeloProveedores = new SearchProveedoresTableModel();
            // The supplier search model loads its data here, once for each rebuild of the editors.
            modeloProveedores.cargarDatos();
            cellEditor.setEditor(1, 3, new SearchCellEditor(modeloProveedores, 1));
            // Only enabled documents of type COMPRA or ORDEN_COMPRA are offered, ordered by
            // description.
            qr = em.createQuery("SELECT d FROM Documentos d WHERE (d.tipo = :tipo1 OR d.tipo = :tipo2) AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("tipo1", TipoDocumento.COMPRA.getValue());
            qr.setParameter("tipo2", TipoDocumento.ORDEN_COMPRA.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Documentos> doclist = qr.getResultList();
            cellEditor.setEditor(0, 1, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));
            // The first document in the list becomes the default. The default is null when no
            // document matches.
            documento = null;
            if(!doclist.isEmpty())
                documento = doclist.get(0);
            cellEditor.setEditor(0, 8, new JDateChooserCellEditor());
            // In POR_CANTIDAD production mode, production warehouses are excluded. Otherwise every
            // enabled warehouse is offered.
            if(Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD)
            {
                qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.tipo != :tipo AND a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                qr.setParameter("tipo", TipoAlmacen.PRODUCCION.getValue());
            }
            else
                qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Almacenes> almalist = qr.getResultList();
            // The first warehouse in the list is the default almacen, which is left unchanged when
            // the list is empty.
            if(!almalist.isEmpty())
                almacen = almalist.get(0);
            JComboBox cmbdatos = new JComboBox();
            for(Almacenes almac : almalist)
                cmbdatos.addItem(almac);
            cellEditor.setEditor(1, 8, new DefaultCellEditor(cmbdatos));
            // The currency combo box exists only when currencies are enabled, ordered by codigo,
            // matching the cell (2,6) registered in the constructor.
            if(Sistema.getInstance().isMonedas()) {
                qr = em.createQuery("SELECT m FROM Monedas m WHERE m.estado = :estado ORDER BY m.codigo", Monedas.class);
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                List<Monedas> monedaslist = qr.getResultList();
                cmbdatos = new JComboBox(); 
                for(Monedas moneda : monedaslist) {
                    cmbdatos.addItem(moneda);
                }
                cellEditor.setEditor(2, 6, new DefaultCellEditor(cmbdatos)); // MONEDAS
            }
        } catch (Exception ex) {
            Logger.getLogger(CompraSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Uses the first supplier with exactly this NIT. A disabled match triggers a warning and
     * returns null. When nothing matches, a DataForm prefilled with the NIT and the HABILITADO
     * state is shown, and its selected object is returned.
     */
    private Proveedores getProveedorNit(String nit) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Proveedores proveedor = null;
        try {
            Query qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.nit = :nit", Proveedores.class);
            qr.setParameter("nit", nit);
            List<Proveedores> proveedoreslist = qr.getResultList();
            if (!proveedoreslist.isEmpty()) {
                if (proveedoreslist.get(0).getEstado() == TipoEstado.DESHABILITADO)
                    JOptionPane.showMessageDialog(null, "Proveedor Deshabilitado.", "Aviso", JOptionPane.WARNING_MESSAGE);
                else
                    proveedor = proveedoreslist.get(0);
            } else
            {
                DataForm newproveedor = new DataForm("Nuevo Proveedor", Proveedores.class, DBM.getDataBaseManager(), "estado");
                newproveedor.setFieldValue("nit", nit);
                newproveedor.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                newproveedor.setVisible(true);
                proveedor = (Proveedores) newproveedor.getSelectObject();
                newproveedor.dispose();
            }
        } catch (Exception ex) {
            Logger.getLogger(CompraSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return proveedor;
    }
    
    /**
     * Works the same way as getProveedorNit but matches on the exact name, and builds its DataForm
     * with an extra numeric argument of 100.
     */
    private Proveedores getProveedorNombre(String nombre) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Proveedores proveedor = null;
        try {
            Query qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.nombre = :nombre", Proveedores.class);
            qr.setParameter("nombre", nombre);
            List<Proveedores> proveedoreslist = qr.getResultList();
            if (!proveedoreslist.isEmpty()) {
                if (proveedoreslist.get(0).getEstado() == TipoEstado.DESHABILITADO)
                    JOptionPane.showMessageDialog(null, "Proveedor Deshabilitado.", "Aviso", JOptionPane.WARNING_MESSAGE);
                else
                    proveedor = proveedoreslist.get(0);
            } else
            {
                DataForm newproveedor = new DataForm("Nuevo Proveedor", Proveedores.class, DBM.getDataBaseManager(), "estado", 100);
                newproveedor.setFieldValue("nombre", nombre);
                newproveedor.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                newproveedor.setVisible(true);
                proveedor = (Proveedores) newproveedor.getSelectObject();
                newproveedor.dispose();
            }
        } catch (Exception ex) {
            Logger.getLogger(CompraSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return proveedor;
    }
}
