/*
 * Backs a three-row, eight-column form for an OrdenesServicio entity, plus a product and a
 * quantity that the model holds outside the order. The constructor order matters. setCellEditor
 * runs the queries that fill documentosList and almacenesList, set the seller flags and pick the
 * session user's seller. clearData then defaults the order to the first document and the first
 * warehouse. Only after that is the seller cell added, if the flag allows it. Text typed into the
 * NIT or client cell is resolved by a query, and when nothing matches a new-client form opens. The
 * order date at (0,7) is locked for logged-in users who are not administrators.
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
import nescer.table.frm.DataForm;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Inventario;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.cli.ent.Clientes;
import brimevel.cli.tbm.SearchClientesTableModel;
import brimevel.com.DBM;
import brimevel.ent.OrdenesServicio;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.ent.Vendedores;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoUsuario;
import brimevel.tbm.ListProductosTableModel;
import brimevel.utl.Tools;

public class OrdenSpanModel extends SpanModel {

    /**
     * Enabled service-order documents in description order, filled by setDocsEditor. clearData
     * takes the first one as the default.
     */
    List<Documentos> documentosList;
    /**
     * Enabled sales-floor warehouses in description order. clearData takes the first one as the
     * default.
     */
    List<Almacenes> almacenesList;
    /**
     * The enabled seller linked to the session user, used by getVendedor when the order has no
     * seller.
     */
    private Vendedores vendedor;
    /**
     * True when the seller query returned at least one enabled seller.
     */
    private boolean isVendedores;
    /**
     * True when some enabled seller has code 0; it decides whether (2,6) and (2,7) become a seller
     * label and cell.
     */
    private boolean isVerVendedores;
    /**
     * The product and quantity of the line being entered are never written into the order.
     * clearProducto resets both.
     */
    protected Productos producto;
    protected BigDecimal cantidad;

    public OrdenSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6", "Col7", "Col8"}, OrdenesServicio.class);

        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numerodoc");
        addToLabelMap(0, 3, " Almacen:");
        addToDataMap(0, 4, "almacen");
        addToLabelMap(0, 5, "");
        addToLabelMap(0, 6, " Fecha:");
        addToDataMap(0, 7, "fecha");

        addToLabelMap(1, 0, " NIT:");
        addToDataMap(1, 1, "nit");
        addToLabelMap(1, 2, " Cliente:");
        addToDataMap(1, 3, "cliente");
        addToSpanMap(1, 3, 2);
        addToLabelMap(1, 5, "");
        addToLabelMap(1, 6, " Fecha Entrega:");
        addToDataMap(1, 7, "fechaent");

        addToLabelMap(2, 0, " Descripcion:");
        addToDataMap(2, 1, "producto");
        addToSpanMap(2, 1, 2);
        addToLabelMap(2, 3, " Cantidad:");
        addToDataMap(2, 4, "cantidad");
        addToLabelMap(2, 5, "");

        vendedor = null;

        // Must run before clearData, because clearData reads the lists this call fills.
        setCellEditor();

        clearData();
        
        // This check depends on the flag set during setCellEditor. Without a code-0 seller, the
        // empty label at (2,5) spans columns 5 to 7.
        if(isVerVendedores){
            addToLabelMap(2, 6, " Vendedor:");
            addToDataMap(2, 7, "vendedor");
        }else{
            addToSpanMap(2, 5, 3);
        }
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // flag is true only for a session user whose group is not an administrator group. With no
        // user, the date stays editable.
        boolean flag = false;
        if(SBSesion.getInstance().getUsuario() != null && 
                (SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR)){
            flag = true;
        }
        
        // only administrators may change the order date
        if (row == 0 && column == 7 && flag) {
            return false;
        }
        
        return super.isCellEditable(row, column);
    }

    @Override
    public Object getValueAt(int row, int column) {

        OrdenesServicio orden = getOrden();

        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }

        String dato = (String) getDataMap(row, column);

        if (dato == null) {
            return null;
        }

        switch (dato) {
            case "almacen":
                if (orden.getAlmacen() != null) {
                    return orden.getAlmacen().getDescripcion();
                }
                return null;
            case "documento":
                if (orden.getDocumento() != null) {
                    return orden.getDocumento().toString();
                }
                return null;
            case "numerodoc":
                return orden.getNumero();
            case "fecha":
                return orden.getFecha();
            case "fechaent":
                return orden.getFechaEntrega();
            case "nit":
                if (orden.getCliente() != null && orden.getCliente().getNit() != null) {
                    return orden.getCliente().getNit();
                }
                return null;
            case "cliente":
                if (orden.getCliente() != null) {
                    return orden.getCliente().getNombre();
                }
                return null;
            case "vendedor":
                // Returns the order's own seller first, falling back to the session user's seller.
                return getVendedor();
            case "producto":
                if (producto != null) {
                    return producto.getDescripcion();
                }
                return null;
            case "cantidad":
                return cantidad;
            default:
                // Unknown keys fall back to the base model's value.
                return super.getValueAt(row, column);
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {

        // Unmapped cells are ignored and fire no event.
        String dato = (String) getDataMap(row, column);
        if (dato != null) {
            switch (dato) {
                case "almacen":
                    getOrden().setAlmacen((Almacenes) value);
                    fireTableCellUpdated(row, column);
                    break;
                case "documento": {
                    Documentos documento = (Documentos) value;
                    getOrden().setDocumento(documento);
                    // A new document resets the number to its correlativo, so the number cell at
                    // (0,2) is refreshed too.
                    getOrden().setNumero(documento.getCorrelativo());
                    fireTableCellUpdated(row, column);
                    fireTableCellUpdated(0, 2);
                    break;
                }
                case "numerodoc":
                    // Text that is not a whole number is ignored, and the number is left
                    // unchanged.
                    Long tecleado = Tools.numeroTexto(value);
                    if (tecleado != null) {
                        getOrden().setNumero(tecleado);
                    }
                    // The cell is refreshed even when the text was rejected, so it shows the kept
                    // number again.
                    fireTableCellUpdated(row, column);
                    break;
                case "fecha": {
                    Date fecha = (Date) value;
                    getOrden().setFecha(fecha);
                    fireTableCellUpdated(row, column);
                    break;
                }
                case "fechaent": {
                    Date fechaent = (Date) value;
                    getOrden().setFechaEntrega(fechaent);
                    fireTableCellUpdated(row, column);
                    break;
                }
                case "nit":
                    // The typed text is looked up as a NIT or a client code. The resolved client,
                    // or null, replaces the current one, and both the NIT and name cells are
                    // refreshed.
                    getOrden().setCliente(getClienteNit(value.toString()));
                    fireTableCellUpdated(row, 1);
                    fireTableCellUpdated(row, 3);
                    break;
                case "cliente":
                    // The search editor can hand over a Clientes object directly; plain text goes
                    // through the name lookup instead.
                    if (value instanceof Clientes) {
                        getOrden().setCliente((Clientes) value);
                    } else {
                        getOrden().setCliente(getClienteNombre(value.toString()));
                    }
                    fireTableCellUpdated(row, 1);
                    fireTableCellUpdated(row, 3);

                    break;
                case "vendedor":
                    getOrden().setVendedor((Vendedores) value);
                    fireTableCellUpdated(row, column);
                    break;
                case "producto":
                    // A stock row supplies its product. Values of any other type are ignored
                    // without an event.
                    if (value instanceof Inventario) {
                        Inventario existencia = (Inventario) value;
                        producto = existencia.getProducto();
                        fireTableCellUpdated(row, column);
                    } else if (value instanceof Productos) {
                        producto = (Productos) value;
                        fireTableCellUpdated(row, column);
                    }
                    break;
                case "cantidad":
                    if (producto != null) {
                        // Quantities are parsed with the product unit's decimals. With no product
                        // selected, or a result of zero or less, the quantity stays unchanged.
                        Double cant = Tools.convertirDecimal(value.toString(), producto.getUnidad().getDecimales());
                        if (cant > 0) {
                            // Building from the Double's text keeps its decimal digits exactly,
                            // instead of its binary expansion.
                            cantidad = new BigDecimal(cant.toString());
                            fireTableCellUpdated(row, column);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void clearData() {
        super.clearData();

        getOrden().setFecha(SistemaSTM.getInstance().getDate());
        // A reset order has no delivery date until one is picked.
        getOrden().setFechaEntrega(null);

        // Defaults to the first document in description order and takes its correlativo as the
        // order number.
        if (!documentosList.isEmpty()) {
            Documentos documento = documentosList.get(0);
            getOrden().setDocumento(documento);
            getOrden().setNumero(documento.getCorrelativo());
        }
        if (!almacenesList.isEmpty()) {
            getOrden().setAlmacen(almacenesList.get(0));
        }
    }

    @Override
    public String getModelName() {
        return "DatosOrdenSv";
    }

    public OrdenesServicio getOrden() {
        return (OrdenesServicio) super.getObject();
    }

    public void setOrden(OrdenesServicio orden) {
        super.setObject(orden);
    }

    public Vendedores getVendedor() {
        if (getOrden().getVendedor() != null) {
            return getOrden().getVendedor();
        }

        return vendedor;
    }

    public Productos getProducto() {
        return producto;
    }

    public Double getCantidad() {
        // Requires a quantity to be set; after clearProducto or a reset of the model, cantidad is
        // null.
        return cantidad.doubleValue();
    }

    public void setCantidad(Double cantidad) {
        if (producto != null) {
            // Rounds to the unit's decimals with HALF_EVEN. For example, with 2 decimals 1.005
            // becomes 1.00 and 1.015 becomes 1.02. Without a product the call does nothing and
            // fires no event.
            this.cantidad = new BigDecimal(cantidad.toString()).setScale(producto.getUnidad().getDecimales(), RoundingMode.HALF_EVEN);
        }
    }

    public void clearProducto() {
        producto = null;
        cantidad = null;
        // Refreshes the product cell and the quantity cell.
        fireTableCellUpdated(2, 1);
        fireTableCellUpdated(2, 4);
    }
    
    public boolean isVendedores(){
        return this.isVendedores;
    }
    
    public boolean isVerVendedores() {
        return isVerVendedores;
    }

    /**
     * Writes to the order and refreshes (2,7) whether or not the seller cell is laid out.
     */
    public void setVendedor(Vendedores vendedor) {
        getOrden().setVendedor(vendedor);
        fireTableCellUpdated(2, 7);
    }

    /**
     * Installs the client editor, then the document editor (which uses its own EntityManager),
     * then the product search, the two date pickers, the warehouse combo and the seller combo. An
     * exception is logged and stops the remaining steps, so later editors are missing and the
     * seller flags stay false.
     */
    public void setCellEditor() {
        ListProductosTableModel modeloProductos;

        cellEditor = new SpanCellEditor();

        setClientesEditor();

        setDocsEditor();

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            modeloProductos = new ListProductosTableModel(Servicios.class);
            SearchCellEditor editorp = new SearchCellEditor(modeloProductos, 1, Sistema.getInstance().isAsterisco(), Sistema.getInstance().isLimpiarFiltro());
            editorp.setSize(800, 200);
            modeloProductos.cargarDatos();
            cellEditor.setEditor(2, 1, editorp);

            cellEditor.setEditor(0, 7, new JDateChooserCellEditor());
            cellEditor.setEditor(1, 7, new JDateChooserCellEditor());

            Query qr;

            qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.tipo = :tipo AND a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
            qr.setParameter("tipo", TipoAlmacen.SALA_DE_VENTAS.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            // The warehouse list is kept in a field because clearData takes its first entry as the
            // default.
            almacenesList = qr.getResultList();
            JComboBox comboa = new JComboBox();
            for (Almacenes itema : almacenesList) {
                comboa.addItem(itema);
            }
            cellEditor.setEditor(0, 4, new DefaultCellEditor(comboa));
            
            isVendedores = false;
            isVerVendedores = false;
            Usuarios user = SBSesion.getInstance().getUsuario();
            qr = em.createQuery("SELECT v FROM Vendedores v WHERE v.estado = :estado ORDER BY v.nombre", Vendedores.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Vendedores> vendedoreslist = qr.getResultList();
            JComboBox combov = new JComboBox();
            // A leading null item lets the user clear the seller.
            combov.addItem(null);
            for (Vendedores item : vendedoreslist) {
                // Set inside the loop, so it ends true exactly when the list is non-empty.
                isVendedores = true;
                // When several sellers are linked to the session user, the last one in name order
                // wins.
                if (item.getUsuario() != null && user != null && item.getUsuario().equals(user)) {
                    vendedor = item;
                }
                // a seller with code 0 enables the seller column
                if(item.getCodigo() == 0)
                    isVerVendedores = true;
                combov.addItem(item);
            }

            cellEditor.setEditor(2, 7, new DefaultCellEditor(combov));

        } catch (Exception ex) {
            Logger.getLogger(OrdenSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }

    }

    /**
     * The text is matched against both NIT and client code among enabled clients, and the first
     * match is returned. With no match, a new-client form opens prefilled with the text as NIT and
     * an enabled state, and whatever it reports as selected is returned. Exceptions are logged and
     * give null.
     */
    private Clientes getClienteNit(String nit) {
        Clientes cliente = null;

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT c FROM Clientes c WHERE (c.nit = :nit OR c.codigo = :codigo) AND c.estado = :estado", Clientes.class);

            qr.setParameter("nit", nit);
            qr.setParameter("codigo", nit);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Clientes> clientesList = qr.getResultList();

            if (!clientesList.isEmpty()) {
                cliente = clientesList.get(0);
            } else {
                DataForm newcliente = new DataForm("Nuevo Cliente", Clientes.class, DBM.getDataBaseManager(), "idlocalidad,limitec,maxventasc,diascredito,estado", 100);
                newcliente.setFieldValue("nit", nit);
                newcliente.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                newcliente.setVisible(true);
                cliente = (Clientes) newcliente.getSelectObject();
                newcliente.dispose();
            }
        } catch (Exception ex) {
            Logger.getLogger(OrdenSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return cliente;
    }

    /**
     * Matches the exact name without filtering by state. With no match, a new-client form opens
     * prefilled with the name, and its selected object is returned. Exceptions are logged and give
     * null.
     */
    private Clientes getClienteNombre(String nombre) {
        Clientes cliente = null;

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nombre = :nombre", Clientes.class);

            qr.setParameter("nombre", nombre);
            List<Clientes> clientesList = qr.getResultList();

            if (!clientesList.isEmpty()) {
                cliente = clientesList.get(0);
            } else {
                DataForm newcliente = new DataForm("Nuevo Cliente", Clientes.class, DBM.getDataBaseManager(), "idlocalidad,limitec,maxventasc,diascredito,estado", 100);
                newcliente.setFieldValue("nombre", nombre);
                newcliente.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                newcliente.setVisible(true);
                cliente = (Clientes) newcliente.getSelectObject();
                newcliente.dispose();
            }
        } catch (Exception ex) {
            Logger.getLogger(OrdenSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return cliente;
    }

    private void setClientesEditor() {
        // Client search for (1,3); its data is loaded after the editor is registered.
        SearchClientesTableModel modeloClientes = new SearchClientesTableModel(DBM.getDataBaseManager());
        SearchCellEditor editorc = new SearchCellEditor(modeloClientes, 1, Sistema.getInstance().isAsterisco());
        editorc.setSize(800, 200);
        cellEditor.setEditor(1, 3, editorc);
        modeloClientes.cargarDatos();
    }

    /**
     * Fills documentosList and the document combo at (0,1). After a logged failure the list stays
     * as it was.
     */
    private void setDocsEditor() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            JComboBox combo = new JComboBox();
            Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("tipo", TipoDocumento.ORDEN_SERVICIO.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            documentosList = qr.getResultList();
            for (Documentos documento : documentosList) {
                combo.addItem(documento);
            }
            cellEditor.setEditor(0, 1, new DefaultCellEditor(combo));
        } catch (Exception ex) {
            Logger.getLogger(OrdenSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
