/*
 * Drives a three-row, eight-column spanned form for one warehouse operation. The form edits the
 * header (document, number, date, warehouse or origin and destination) and then one product line
 * with a quantity. Each editable cell is tied to a data key in the data map, and getValueAt and
 * setValueAt switch on that key. They read or write either the operation object returned by
 * getObject() or the producto and cantidad fields, which live outside it. The second constructor
 * builds the layout and then calls setCellEditor, which fills the document combo and then the
 * warehouse combo. It finishes with clearData, which stamps date and type and reapplies the
 * default document and warehouse. Each database lookup opens its own EntityManager and closes it
 * in finally.
 */
package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicComboModel;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.Inventario;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoOperacion;
import brimevel.bns.InventarioList;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.ent.ConteoInventario;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Bitacora;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Terminales;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoExistencia;
import brimevel.stm.enu.TipoUsuario;
import brimevel.tbm.SearchProductosTableModel;
import brimevel.utl.ProductosExRenderer;
import brimevel.utl.Tools;

public class OperacionesSpanModel extends SpanModel {

    /**
     * Row count reported by getRowCount. The layout constructor sets it to 3; the first
     * constructor leaves it at 0.
     */
    protected int rows;
    /**
     * Product chosen in cell (2,1). It is held here rather than on the operation, and cleared by
     * clearData and clearProducto.
     */
    protected Productos producto;
    /**
     * Quantity for the chosen product. setCantidad scales it to the product unit's decimals;
     * setValueAt accepts only values above zero.
     */
    protected BigDecimal cantidad;
    /**
     * Default warehouse. setAlmacenesEditor sets it to the first offered warehouse, and setValueAt
     * on "almacen1" overwrites it. clearData then writes it into each fresh operation.
     */
    protected Almacenes almacen;
    
    /**
     * Stock-aware product search model. It is null when the configured search type contains
     * DESCRIPCION, and in that case the product cell only stores typed text.
     */
    protected SearchProductosTableModel modeloProductos;
    
    /**
     * Operation type. It selects which document types setDocsEditor offers and is stamped on the
     * operation by clearData.
     */
    protected TipoOperacion tipo;
    /**
     * Date of an operation loaded through setOperacion. clearData resets it to null.
     */
    protected Date fechaoperada;
    /**
     * Time and user name taken from the first Bitacora row found for a saved operation in
     * setOperacion.
     */
    protected Date horaop;
    protected String usuariop;
    /**
     * Data key currently mapped at (2,1), one of "producto", "codigo" or "codbar".
     * asignarTipoBusqueda sets it and cambiarTipoBusqueda cycles it.
     */
    protected String datamapdescrip;
    /**
     * Search editor for cell (2,1) in "producto" mode. It stays null when description search is
     * configured.
     */
    protected SearchCellEditor editorp;
    /**
     * Raw text entered in the product cell when no search model exists, or the "cmd_F2" command in
     * collection mode.
     */
    protected String productodescrip;
    /**
     * True once the document is changed on an operation that already has an id; clearData resets
     * it.
     */
    private boolean isCambioDoc;
    /**
     * Default document, set by setDocsEditor to the first offered entry and replaced when the user
     * picks one. setAlmacenesEditor filters warehouses by it, and clearData reapplies it.
     */
    protected Documentos documento;
    
    /**
     * Linked quotations and inventory counts. The singular accessors below treat a list of exactly
     * one element as a single link.
     */
    private List<Cotizaciones> pedidosList;
    private List<ConteoInventario> conteoList;
    
    /**
     * True when the user typed the document number by hand; setNumDoc and clearData reset it.
     */
    private boolean isNumDoc;

    /**
     * Only infers the operation type: SALIDA for Ventas, ENTRADA otherwise. It sets no label, data
     * or span maps and no editors, and rows stays 0.
     */
    public OperacionesSpanModel(String[] nomcols, Class dclass) {
        super(nomcols, dclass);
        this.tipo = TipoOperacion.ENTRADA;
        if (dclass == Ventas.class) {
            this.tipo = TipoOperacion.SALIDA;
        }
    }
    
    /**
     * Lays out the grid. Row 0 holds document (col 1), number (col 2), a blank spanning cols 3–5,
     * and date (col 7). Row 1 holds the warehouse and, for Traspasos, a destination at col 3
     * spanning two columns. Row 2 holds the product spanning cols 1–2 and the quantity at col 4.
     * The span widths fill each row to the eighth column.
     */
    public OperacionesSpanModel(Class operacionclass, TipoOperacion tipo) {
        super(new String[] {"Col1", "Col2", "Col3", "Col4", "Col5", "Col6", "Col7", "Col8" }, operacionclass);
        
        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numerodoc");
        addToLabelMap(0, 3, "");
        addToSpanMap(0, 3, 3);
        
        addToLabelMap(0, 6, " Fecha:");
        addToDataMap(0, 7, "fecha");
        
        addToLabelMap(1, 0, " Almacen:");
        addToDataMap(1, 1, "almacen1");
        // Transfers relabel the row-1 warehouse as origin and add a destination cell. Every other
        // operation class gets one blank span over cols 2–7.
        if (operacionclass.equals(Traspasos.class)) {
            addToLabelMap(1, 0, " Origen:");
            addToLabelMap(1, 2, " Destino:");
            addToDataMap(1, 3, "almacen2");
            addToSpanMap(1, 3, 2);
            addToLabelMap(1, 5, "");
            addToSpanMap(1, 5, 3);
        } else {
            addToLabelMap(1, 2, "");
            addToSpanMap(1, 2, 6);
        }
        
        addToLabelMap(2, 0, " Producto:");
        addToDataMap(2, 1, "producto");
        addToSpanMap(2, 1, 2);
        addToLabelMap(2, 3, " Cantidad:");
        addToDataMap(2, 4, "cantidad");
        addToLabelMap(2, 5, "");
        addToSpanMap(2, 5, 3);
        datamapdescrip = "producto";
        almacen = null;
        // The type must be set before setCellEditor, because setDocsEditor and
        // SearchProductosTableModel both read it. setCellEditor must run before clearData, because
        // clearData reapplies the documento and almacen chosen there.
        this.tipo = tipo;
        this.rows = 3;
        setCellEditor();
        clearData();
    }
    
    @Override
    public int getRowCount() {
        return this.rows;
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        // The operation is fetched before the label check because several data keys below read it.
        OperacionesAlmacen operacion = getOperacion();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        // Unknown keys fall through to null. Both "codigo" and "producto" show the product
        // description, so after a code or barcode lookup the cell displays the found product's
        // name rather than the typed code.
        switch (dato) {
            case "documento":
                if (operacion.getDocumento() != null)
                    return operacion.getDocumento().toString();
                else return null;
            case "numerodoc":
                return getOperacion().getNumero();
            case "fecha":
                return getOperacion().getFecha();
            case "almacen1":
                if (operacion.getAlmacen() != null)
                    return operacion.getAlmacen().getDescripcion();
                else return null;
            case "almacen2":
                // This key is mapped only by the Traspasos layout in the constructor, so the cast
                // matches that layout.
                Traspasos traspaso = ((Traspasos) operacion);
                if (traspaso.getAlmacenDestino() != null)
                    return traspaso.getAlmacenDestino().getDescripcion();
                else return null;
            case "codigo":
                if (producto != null) {
                    return producto.getDescripcion();
                }
                return null;
            case "producto":
                if (producto != null) {
                    return producto.getDescripcion();
                }
                return null;
            case "cantidad":
                return cantidad;
        }
        return null;
    }
    
    @Override
    public void setValueAt(Object value, int row, int column) {
        Double cant;
        String dato = getDataMap(row, column);
        if (dato == null) {
            return;
        }
        switch (dato) {
            // A new document reloads the operation number from the stored correlativo. It also
            // rebuilds the warehouse combo for that document, and the rebuild writes that
            // document's first warehouse back through the "almacen1" case. isCambioDoc is raised
            // only for operations that already have an id.
            case "documento":
                documento = (Documentos) value;
                setDocumento(documento);
                if (getOperacion().getIdoperacion() != null) {
                    isCambioDoc = true;
                }
                setAlmacenesEditor();
                break;
            // Marks the number as typed by hand. A non-numeric value is ignored.
            case "numerodoc":
                Long tecleado = Tools.numeroTexto(value);
                if (tecleado != null) {
                    getOperacion().setNumero(tecleado);
                    isNumDoc = true;
                }
                fireTableCellUpdated(row, column);
                break;
            case "fecha":
                Date fecha = (Date) value;
                getOperacion().setFecha(fecha);
                fireTableCellUpdated(row, column);
                break;
            case "almacen1":
                // The chosen warehouse also becomes the default kept across clearData. Product
                // stock is reloaded for it unless the system existence setting is NINGUNA.
                almacen = (Almacenes) value;
                getOperacion().setAlmacen(almacen);
                actualizarExistencias();
                fireTableCellUpdated(row, column);
                break;
            case "almacen2":
                Traspasos traspaso = (Traspasos) getOperacion();
                traspaso.setAlmacenDestino((Almacenes) value);
                fireTableCellUpdated(row, column);
                break;
            case "producto":
                // Without a search model, any typed value is kept as text. With one, the value can
                // be an inventory row, an inventory entity or a product, and each resolves to a
                // product. An unmatched value leaves producto unchanged.
                if (modeloProductos == null) {
                    productodescrip = value.toString();
                    fireTableCellUpdated(row, column);
                } else if (value instanceof InventarioList) {
                    InventarioList existencia = (InventarioList)value;
                    producto = existencia.getProducto();
                } else if (value instanceof Inventario) {
                    Inventario existencia = (Inventario)value;
                    producto = existencia.getProducto();
                } else if (value instanceof Productos) {
                    producto = (Productos) value;
                } else if (value instanceof String && value.toString().equals("cmd_F2") 
                        && Sistema.getInstance().isColeccion()) {
                    productodescrip = value.toString();
                }
                // This refires whenever some product is set, including one left from an earlier
                // edit when the value was not recognized.
                if (producto != null) {
                    fireTableCellUpdated(row, column);
                }
                break;
            case "codigo":
                // Empty input is ignored. A failed lookup shows a warning and keeps the previous
                // product.
                if (value != null && !value.toString().isEmpty()) {
                    findByCodigo(value.toString());
                    fireTableCellUpdated(row, column);
                }
                break;
            case "codbar":
                if (value != null && !value.toString().isEmpty()) {
                    findByCodBar(value.toString());
                    fireTableCellUpdated(row, column);
                }
                break;
            case "cantidad":
                if (producto != null) {
                    // The typed text is parsed using the product unit's decimal count. Building
                    // the BigDecimal from the Double's string keeps the short form: new
                    // BigDecimal("0.1") is 0.1, while new BigDecimal(0.1) holds the full binary
                    // expansion. Zero and negative values are dropped.
                    cant = Tools.convertirDecimal(value.toString(), producto.getUnidad().getDecimales());
                    if (cant > 0) {
                        cantidad = new BigDecimal(cant.toString());
                        fireTableCellUpdated(row, column);
                    }
                }
                break;
        }
    }
    
    @Override
    public void clearData() {
        super.clearData();
        producto = null;
        cantidad = null;
        fechaoperada = null;
        horaop = null;
        usuariop = null;
        productodescrip = null;
        isCambioDoc = false;
        isNumDoc = false;
        pedidosList = null;
        conteoList = null;
         
        getOperacion().setFecha(SistemaSTM.getInstance().getDate());
        getOperacion().setTipo(tipo);
        if (documento != null) {
            setDocumento(documento);
        }
        if (almacen != null) {
            getOperacion().setAlmacen(almacen);
        }
        if (getOperacion() instanceof Traspasos) {
            Traspasos traspaso = (Traspasos)getOperacion();
            traspaso.setTraslado(new Traspasos());
        }
    }

    @Override
    public String getModelName() {
        return "DatosOperacion";
    }
    
    public OperacionesAlmacen getOperacion() {
        return (OperacionesAlmacen)super.getObject();
    }
    
    /**
     * Loads an existing operation into the form and records its date. For a saved operation (id
     * not null), it looks up Bitacora rows by that id and a class-name tag. The tag is "Compras",
     * "Ventas" or "OperacionesAlmacen", and the user and time come from the first row. Unsaved
     * operations, missing rows or a failed query leave both null, and getUsuarioOperacion then
     * falls back to the session user.
     */
    public void setOperacion(OperacionesAlmacen operacion) {
        EntityManager em = null;
        try {
            super.setObject(operacion);
            fechaoperada = operacion.getFecha();
            usuariop = null;
            horaop = null;
            if (operacion.getIdoperacion() != null) {
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT b FROM Bitacora b WHERE b.identidad = :identidad AND "
                    + "b.ctype = :type", Bitacora.class);
                qr.setParameter("identidad", operacion.getIdoperacion());
                if (operacion instanceof Compras) {
                    qr.setParameter("type", Compras.class.getSimpleName());
                } else if (operacion instanceof Ventas) {
                    qr.setParameter("type", Ventas.class.getSimpleName());
                } else {
                    qr.setParameter("type", OperacionesAlmacen.class.getSimpleName());
                }
                List<Bitacora> resultlist = qr.getResultList();
                if (!resultlist.isEmpty()) {
                    usuariop = resultlist.get(0).getUsuario().getNombre();
                    horaop = resultlist.get(0).getHora();
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(OperacionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public List<Cotizaciones> getPedidosList() {
        return pedidosList;
    }

    public void setPedidosList(List<Cotizaciones> pedidoslist) {
        this.pedidosList = pedidoslist;
    }
    
    /**
     * Returns a pedido only when exactly one is linked. An empty list or two or more entries give
     * null.
     */
    public Cotizaciones getPedido() {
        if (pedidosList != null && pedidosList.size() == 1) {
            return pedidosList.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * Replaces the list with a new one-element list, or with null when the argument is null.
     */
    public void setPedido(Cotizaciones pedido) {
        if (pedido != null) {
            this.pedidosList = new ArrayList<>();
            this.pedidosList.add(pedido);
        } else {
            this.pedidosList = null;
        }
    }
    
    public List<ConteoInventario> getConteoList() {
        return conteoList;
    }

    public void setConteoList(List<ConteoInventario> conteolist) {
        this.conteoList = conteolist;
    }
    
    /**
     * Returns a conteo only when exactly one is linked. An empty list or several entries give
     * null.
     */
    public ConteoInventario getConteo() {
        if (conteoList != null && conteoList.size() == 1) {
            return conteoList.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * Replaces the list with a new one-element list, or with null when the argument is null.
     */
    public void setConteo(ConteoInventario conteo) {
        if (conteo != null) {
            this.conteoList = new ArrayList<>();
            this.conteoList.add(conteo);
        } else {
            this.conteoList = null;
        }
    }
    
    public Documentos getDocumento() {
        return getOperacion().getDocumento();
    }
    
    public Productos getProducto() {
        return producto;
    }
    
    public void setProducto(Productos producto) {
        this.producto = producto;
    }
    
    public Date getFechaOperada() {
        return fechaoperada;
    }
    
    /**
     * Returns null when no quantity has been accepted yet.
     */
    public Double getCantidad() {
        if (cantidad != null) {
            return cantidad.doubleValue();
        } else {
            return null;
        }
    }
    
    /**
     * Ignored when no product is chosen. The value is scaled to the unit's decimals with banker's
     * rounding. With two decimals, 1.005 becomes 1.00 and 1.015 becomes 1.02.
     */
    public void setCantidad(Double cantidad) {
        if (producto != null) {
            this.cantidad = new BigDecimal(cantidad.toString()).setScale(producto.getUnidad().getDecimales(), 
                RoundingMode.HALF_EVEN);
        }
    }

    public String getProductoDescrip() {
        return productodescrip;
    }
    
    /**
     * Refreshes the product cell (2,1) and the quantity cell (2,4) so the table shows them empty.
     */
    public void clearProducto() {
        producto = null;
        cantidad = null;
        productodescrip = null;
        fireTableCellUpdated(2, 1);
        fireTableCellUpdated(2, 4);
    }
    
    public void actualizarExistencias() {
        actualizarExistencias(false);
    }
    
    /**
     * Reloads the product search model's stock for the operation's current warehouse. Passing true
     * forces the reload even when the system existence setting is NINGUNA. Nothing happens when no
     * search model exists.
     */
    public void actualizarExistencias(boolean value) {
        if (modeloProductos != null && (value 
                || Sistema.getInstance().getExistencia() != TipoExistencia.NINGUNA)) {
            modeloProductos.setAlmacen(getOperacion().getAlmacen());
            modeloProductos.cargarDatos();
        }
    }
    
    public void cambiarEtiqueta(int row, int col, String label) {
        setLabelMap(row, col, label);
    }
    
    public void cambiarID(int row, int col, String iddato) {
        setDataMap(row, col, iddato);
    }

    /**
     * Switches how cell (2,1) finds a product; a null argument falls back to "producto". Code and
     * barcode modes drop the search editor so a plain code is typed. Product mode installs
     * editorp, which may itself be null. The data key at (2,1) is remapped so getValueAt and
     * setValueAt dispatch to the new case, and the current product and quantity are cleared.
     */
    public void asignarTipoBusqueda(String tipo) {
        datamapdescrip = tipo;
        
        if (datamapdescrip == null) {
            datamapdescrip = "producto";
        }
        
        switch (datamapdescrip) {
            case "codigo":
                addToLabelMap(2, 0, " Codigo:");
                this.cellEditor.setEditor(2, 1, null);
                break;
            case "codbar":
                addToLabelMap(2, 0, " CodBar:");
                this.cellEditor.setEditor(2, 1, null);
                break;
            default:
                addToLabelMap(2, 0, " Producto:");
                this.cellEditor.setEditor(2, 1, editorp);
                break;
        }
        
        addToDataMap(2, 1, datamapdescrip);
        
        fireTableCellUpdated(2, 0);
        clearProducto();
    }
    
    /**
     * Cycles the search mode from producto to codigo, then codbar, then back to producto. Any key
     * other than codbar or producto falls into the default case and moves to codbar.
     */
    public void cambiarTipoBusqueda() {
        String tipob;
        switch (datamapdescrip) {
            case "codbar":
                tipob = "producto";
                break;
            case "producto":
                tipob = "codigo";
                break;
            default:
                tipob = "codbar";
                break;
        }
        asignarTipoBusqueda(tipob);
    }

    public boolean isCambioDoc() {
        return isCambioDoc;
    }

    public boolean isNumDoc() {
        return isNumDoc;
    }

    public void setNumDoc(boolean value) {
        isNumDoc = value;
    }
    
    /**
     * Rebuilds all cell editors from scratch. A search editor on column 1 of the product model is
     * created only when the configured search type's name lacks DESCRIPCION. The initial search
     * mode comes from the saved form settings. Documents are loaded before warehouses because
     * setAlmacenesEditor filters by the document that setDocsEditor picks.
     */
    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        editorp = null;
        if (!Sistema.getInstance().getTipoBusqueda().toString().contains("DESCRIPCION")) {
            modeloProductos = new SearchProductosTableModel(dclass, tipo);
            ProductosExRenderer renderer = new ProductosExRenderer();
            editorp = new SearchCellEditor(modeloProductos, 1, Sistema.getInstance().isAsterisco(), 
                    Sistema.getInstance().isLimpiarFiltro(), renderer);
        }
        asignarTipoBusqueda(SBSesion.getInstance().getFormSettings().getOperacionesProd());
        cellEditor.setEditor(0, 7, new JDateChooserCellEditor());
        setDocsEditor();
        setAlmacenesEditor();
    }
    
    /**
     * Attaches the document to the operation and copies its correlativo from a fresh query into
     * the operation number. If the document is not found, the number becomes null; a null document
     * clears both. Both cells in row 0 are then refreshed. Errors are logged, and the document
     * stays attached.
     */
    public void setDocumento(Documentos documento) {
        EntityManager em = null;
        try {
            if (documento != null) {
                em = DBM.getEntityManagerFactory().createEntityManager();
                getOperacion().setDocumento(documento);
                // Clearing the new context before querying means the correlativo is read from the
                // stored row instead of from the passed object.
                em.clear();
                Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d = :documento");
                qr.setParameter("documento", documento);
                List<Documentos> resultlist = qr.getResultList();
                if (!resultlist.isEmpty()) {
                    getOperacion().setNumero(resultlist.get(0).getCorrelativo());
                } else {
                    getOperacion().setNumero(null);
                }
            } else {
                getOperacion().setDocumento(null);
                getOperacion().setNumero(null);
            }
            fireTableCellUpdated(0, 1);
            fireTableCellUpdated(0, 2);
        } catch (Exception ex) {
            Logger.getLogger(OperacionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }
    
    public void setFecha(Date fecha) {
        getOperacion().setFecha(fecha);
        fireTableCellUpdated(0, 7);
    }
    
    /**
     * Uses the Bitacora user of a loaded operation. When there is none, it falls back to the
     * session user's name, and to null if no user is logged in.
     */
    public String getUsuarioOperacion() {
        if (usuariop == null && SBSesion.getInstance().getUsuario() != null) {
            return SBSesion.getInstance().getUsuario().getNombre();
        }
        return usuariop;
    }

    public Date getHoraOperacion() {
        return horaop;
    }
    
    public List<Almacenes> getAlmacenenes() {
        return getAlmacenenes(null);
    }
    
    /**
     * Lists selectable warehouses, optionally restricted to one warehouse type. Admins and
     * sessions without a user get every enabled warehouse, ordered by description. Other users
     * with a terminal get the warehouses assigned to that terminal through AsignacionCajas,
     * narrowed to the session user name when one is set. If that gives nothing, or there is no
     * terminal, they get enabled warehouses that no AsignacionCajas row references. A query error
     * is logged and the result may be null.
     */
    public List<Almacenes> getAlmacenenes(TipoAlmacen tipoa) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        List<Almacenes> resultlist = null;
        
        try {
            Usuarios usuario = SBSesion.getInstance().getUsuario();
            String user = SBSesion.getInstance().getUser();
            Terminales terminal = SBSesion.getInstance().getTerminal();
            
            // Only a logged-in user whose group type is not ADMINISTRADOR takes the
            // assignment-based path.
            if (usuario != null && usuario.getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR) {
                if (terminal != null) {
                    Query qr;
                    if (tipoa != null) {
                        if (user != null) {
                            qr = em.createQuery("SELECT a.idalmacen FROM AsignacionCajas a WHERE a.idterminal = :terminal "
                                + "AND a.idalmacen.tipo = :tipo AND a.usernm = :user GROUP BY a.idalmacen", Almacenes.class);
                            qr.setParameter("user", user);
                        } else {
                            qr = em.createQuery("SELECT a.idalmacen FROM AsignacionCajas a WHERE a.idterminal = :terminal "
                                + "AND a.idalmacen.tipo = :tipo GROUP BY a.idalmacen", Almacenes.class);
                        }
                        qr.setParameter("tipo", tipoa.getValue());
                    } else {
                        if (user != null) {
                            qr = em.createQuery("SELECT a.idalmacen FROM AsignacionCajas a WHERE a.idterminal = :terminal "
                                + "AND a.usernm = :user GROUP BY a.idalmacen", Almacenes.class);
                            qr.setParameter("user", user);
                        } else {
                            qr = em.createQuery("SELECT a.idalmacen FROM AsignacionCajas a WHERE a.idterminal = :terminal "
                                + "GROUP BY a.idalmacen", Almacenes.class);
                        }
                    }
                    qr.setParameter("terminal", terminal);
                    resultlist = qr.getResultList();
                }

                // This fallback also runs when there is no terminal, since resultlist is still
                // null then.
                if (resultlist == null || resultlist.isEmpty()) {
                    Query qr;
                    if (tipoa != null) {
                        qr = em.createQuery("SELECT a FROM Almacenes a WHERE a NOT IN (SELECT a.idalmacen FROM AsignacionCajas a) "
                            + "AND a.tipo = :tipo AND a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                        qr.setParameter("tipo", tipoa.getValue());
                    } else {
                        qr = em.createQuery("SELECT a FROM Almacenes a WHERE a NOT IN (SELECT a.idalmacen FROM AsignacionCajas a) "
                            + "AND a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                    }
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    resultlist = qr.getResultList();
                }
            } else {
                Query qr;
                if (tipoa != null) {
                    qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.tipo = :tipo AND a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                    qr.setParameter("tipo", tipoa.getValue());
                } else {
                    qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                }
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                resultlist = qr.getResultList();
            }

        } catch (Exception ex) {
            Logger.getLogger(OperacionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        
        return resultlist;
    }
    
    /**
     * Looks up an enabled product by code, excluding one subtype. Insumos are excluded for Ventas
     * and Servicios for every other class. The first match wins. If nothing matches, the code is
     * tried as the barcode of an enabled Articulos. If both fail, a warning dialog is shown and
     * producto keeps its previous value.
     */
    public void findByCodigo(String codigo) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT p FROM Productos p WHERE p.codigo = :codigo AND TYPE(p) != :tipo" 
                + " AND p.estado = :estado", Productos.class);
            qr.setParameter("codigo", codigo);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            if (getObject().getClass().equals(Ventas.class)) {
                qr.setParameter("tipo", Insumos.class);
            } else {
                qr.setParameter("tipo", Servicios.class);
            }
            
            List<Productos> productoslist = qr.getResultList();
            
            if (!productoslist.isEmpty()) {
                producto = productoslist.get(0);
            } else {
                qr = em.createQuery("SELECT a FROM Articulos a WHERE a.codbar = :codbar AND a.estado = :estado", Articulos.class);
                qr.setParameter("codbar", codigo);
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                List<Articulos> artlist = qr.getResultList();
                if (!artlist.isEmpty()) {
                    producto = artlist.get(0);
                } else {
                    JOptionPane.showMessageDialog(null, "Código no válido", "Productos", JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Looks up a product by barcode, first among Articulos and then among Derivados, taking one
     * row from each query. No state filter is applied. If both miss, a warning is shown and
     * producto is left unchanged.
     */
    public void findByCodBar(String codbar) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM Articulos a WHERE a.codbar = :codbar", 
                Articulos.class);
            qr.setParameter("codbar", codbar);
            qr.setMaxResults(1);
            List<Productos> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                producto = resultlist.get(0);
            } else {
                qr = em.createQuery("SELECT d FROM Derivados d WHERE d.codbar = :codbar",
                    Derivados.class);
                qr.setParameter("codbar", codbar);
                qr.setMaxResults(1);
                resultlist = qr.getResultList();
                if (!resultlist.isEmpty()) {
                    producto = resultlist.get(0);
                } else {
                    JOptionPane.showMessageDialog(null, "Código no válido", 
                        "Productos", JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(
                Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Fills the document combo at (0,1) and picks its first entry as the default documento. The
     * document type follows the operation: TRASPASO for transfers, EGRESO for SALIDA, CONCILIACION
     * for conciliations, otherwise INGRESO. Sources are tried in order: documents assigned to the
     * user, then documents assigned to the session's cajas, then every enabled document of the
     * type.
     */
    private void setDocsEditor() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            int tipodoc = TipoDocumento.INGRESO.getValue();
            
            if (getOperacion() instanceof Traspasos) {
                tipodoc = TipoDocumento.TRASPASO.getValue();
            } else if (tipo == TipoOperacion.SALIDA) {
                tipodoc = TipoDocumento.EGRESO.getValue();
            } else if (tipo == TipoOperacion.CONCILIACION) {
                tipodoc = TipoDocumento.CONCILIACION.getValue();
            }
                    
            List<Cajas> cajaslist = SBSesion.getInstance().getCajas();
            
            List<Documentos> doclist = new ArrayList<>();
                
            if (SBSesion.getInstance().getUsuario() != null) {
                Query qr;
                // When isPrecioInEg is set, non-conciliation operations also accept COTIZACION
                // documents. Conciliations always accept CONTEO_INVENTARIO documents as a second
                // type.
                if (Sistema.getInstance().isPrecioInEg() && tipo != TipoOperacion.CONCILIACION) {
                    qr = em.createQuery("SELECT a.iddocumento FROM UsuariosDocs a "
                        + "WHERE a.idusuario = :usuario AND (a.iddocumento.tipo = :tipo OR"
                        + " a.iddocumento.tipo = :tipo2) AND a.iddocumento.estado = :estado" 
                        + " ORDER BY a.iddocumento.descripcion", Documentos.class);
                    qr.setParameter("tipo2", TipoDocumento.COTIZACION.getValue());
                } else if (tipo == TipoOperacion.CONCILIACION) {
                    qr = em.createQuery("SELECT a.iddocumento FROM UsuariosDocs a "
                        + "WHERE a.idusuario = :usuario AND (a.iddocumento.tipo = :tipo OR"
                        + " a.iddocumento.tipo = :tipo2) AND a.iddocumento.estado = :estado"
                        + " ORDER BY a.iddocumento.descripcion", Documentos.class);
                    qr.setParameter("tipo2", TipoDocumento.CONTEO_INVENTARIO.getValue());
                } else {
                    qr = em.createQuery("SELECT a.iddocumento FROM UsuariosDocs a "
                        + "WHERE a.idusuario = :usuario AND a.iddocumento.tipo = :tipo AND"
                        + " a.iddocumento.estado = :estado ORDER BY a.iddocumento.descripcion", 
                        Documentos.class);
                }
                qr.setParameter("usuario", SBSesion.getInstance().getUsuario());
                qr.setParameter("tipo", tipodoc);
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                doclist = qr.getResultList();
            }

            // Caja assignments are merged across all session cajas, each ordered by its preo value
            // from highest to lowest. A document assigned to several cajas is added only once.
            if (doclist.isEmpty()) {
                for (Cajas caja : cajaslist) {
                    Query qr;
                    if (Sistema.getInstance().isPrecioInEg() && tipo != TipoOperacion.CONCILIACION) {
                        qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a "
                            + "WHERE a.idcaja = :caja AND (a.iddocumento.tipo = :tipo OR"
                            + " a.iddocumento.tipo = :tipo2) AND a.iddocumento.estado = :estado"
                            + " ORDER BY a.preo DESC", Documentos.class);
                        qr.setParameter("tipo2", TipoDocumento.COTIZACION.getValue());
                    } else if (tipo == TipoOperacion.CONCILIACION) {
                        qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a "
                            + "WHERE a.idcaja = :caja AND (a.iddocumento.tipo = :tipo OR" 
                            + " a.iddocumento.tipo = :tipo2) AND a.iddocumento.estado = :estado"
                            + " ORDER BY a.preo DESC", Documentos.class);
                        qr.setParameter("tipo2", TipoDocumento.CONTEO_INVENTARIO.getValue());
                    } else {
                        qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a "
                            + "WHERE a.idcaja = :caja AND a.iddocumento.tipo = :tipo AND a.iddocumento.estado = :estado"
                            + " ORDER BY a.preo DESC", Documentos.class);
                    }
                    qr.setParameter("caja", caja);
                    qr.setParameter("tipo", tipodoc);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

                    List<Documentos> resultlist = qr.getResultList();
                    
                    for (Documentos doc : resultlist) {
                        if (!doclist.contains(doc))
                            doclist.add(doc);
                    }
                }

                if (doclist.isEmpty()) {
                    Query qr;
                    if (Sistema.getInstance().isPrecioInEg() && tipo != TipoOperacion.CONCILIACION) {
                        qr = em.createQuery("SELECT d FROM Documentos d WHERE "
                            + "(d.tipo = :tipo OR d.tipo = :tipo2) AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
                        qr.setParameter("tipo2", TipoDocumento.COTIZACION.getValue());
                    } else if (tipo == TipoOperacion.CONCILIACION) {
                        qr = em.createQuery("SELECT d FROM Documentos d WHERE "
                            + "(d.tipo = :tipo OR d.tipo = :tipo2) AND d.estado = :estado"
                            + " ORDER BY d.descripcion", Documentos.class);
                        qr.setParameter("tipo2", TipoDocumento.CONTEO_INVENTARIO.getValue());
                    } else {
                        qr = em.createQuery("SELECT d FROM Documentos d WHERE "
                            + "d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
                    }
                    qr.setParameter("tipo", tipodoc);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    doclist = qr.getResultList();
                }
            }
            
            JComboBox combo = new JComboBox();
            for (Documentos doc : doclist) {
                combo.addItem(doc);
            }
            this.cellEditor.setEditor(0, 1, new DefaultCellEditor(combo));
            
            // With an empty list the default document becomes null, so setAlmacenesEditor then
            // finds no document-specific warehouses.
            documento = null;
            if (!doclist.isEmpty()) {
                documento = doclist.get(0);
            }
        } catch (Exception ex) {
            Logger.getLogger(OperacionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Fills the origin warehouse combo at (1,1) with the warehouses linked to the current
     * documento through AsignacionDocs, ordered by preo from highest to lowest. If none are
     * linked, all enabled warehouses are used, ordered by description. The first becomes the
     * default. Transfers also get a destination combo at (1,3) listing every enabled warehouse.
     * The default is then written through setValueAt, which sets the operation's warehouse (null
     * when the list is empty) and reloads stock.
     */
    private void setAlmacenesEditor() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            JComboBox comboa = new JComboBox();
            List<Almacenes> resultlist;
            almacen = null;
            Query qr = em.createQuery("SELECT a.idalmacen FROM AsignacionDocs a WHERE "
                + "a.iddocumento = :documento ORDER BY a.preo DESC", Almacenes.class);
            qr.setParameter("documento", documento);
            resultlist = qr.getResultList();
            
            if (resultlist.isEmpty()) {
                qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                resultlist = qr.getResultList();
            }
            
            if (!resultlist.isEmpty()) {
                almacen = resultlist.get(0);
            }
            
            for (Almacenes itema : resultlist) {
                comboa.addItem(itema);
            }
            this.cellEditor.setEditor(1, 1, new DefaultCellEditor(comboa));
            if (getOperacion() instanceof Traspasos) {
                qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                this.cellEditor.setEditor(1, 3, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));
            }
            setValueAt(almacen, 1, 1);
        } catch (Exception ex) {
            Logger.getLogger(OperacionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
}
