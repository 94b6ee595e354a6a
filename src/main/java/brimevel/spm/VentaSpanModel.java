/*
 * Table model for the header of a sale-entry form: an eight-column grid of label and data cells
 * for document, number, FEL data, date, customer NIT/CUI and name, warehouse, quantity and an
 * optional seller, all read from and written to the Ventas object held by the superclass. The
 * constructor runs in a set order. setIsAsignacion comes first, because the customer search editor
 * built inside setCellEditor reads its flag. setCellEditor then installs the editors and picks the
 * warehouse, cash register and seller flags. clearData and setDocsEditor run next, and the seller
 * cell is placed only once those flags are known. User edits reach setValueAt, which resolves
 * customers from the database, a certifier web service or a create dialog, and rebuilds the
 * register and document choices when the warehouse changes. Each EntityManager opened here is
 * closed in a finally block, and exceptions are logged rather than rethrown.
 */
package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.system.utl.NsrTools;
import nescer.table.frm.DialogSpanForm;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoCaja;
import brimevel.bns.ClientesWS;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.DatosClientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.cli.spm.ClienteSpanModel;
import brimevel.cli.tbm.SearchClientesTableModel;
import brimevel.com.DBM;
import brimevel.fel.WebServiceDF;
import brimevel.fel.WebServiceFEL;
import brimevel.fel.WebServiceG4;
import brimevel.fel.WebServiceIF;
import brimevel.fel.WebServiceMP;
import brimevel.fel.WebServiceTD;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Empresas;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.ent.Vendedores;
import brimevel.stm.enu.TipoBusqueda;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoRegimen;
import brimevel.stm.enu.TipoUsuario;
import brimevel.stm.fel.UrlsFEL;
import brimevel.tbm.SearchProductosTableModel;
import brimevel.utl.ProductosExRenderer;
import brimevel.utl.Tools;

public class VentaSpanModel extends OperacionesSpanModel {

    /**
     * Sale operations list kept for callers through getVentasList/setVentasList; clearData resets
     * it to null.
     */
    List<OperacionesAlmacen> ventasList;
    /**
     * Extra data rows for the selected customer, loaded by setDatosVarios when a customer is
     * chosen by name; clearData replaces it with an empty list.
     */
    List<DatosClientes> datoscliList;
    /**
     * Default seller: the first enabled seller linked to the session user, found in setCellEditor.
     * getVendedor falls back to it, and clearData puts it back on each new sale.
     */
    private Vendedores vendedor = null;
    /**
     * Seller flags computed in setCellEditor: whether any seller was loaded, whether any is marked
     * for detail lines, and whether the seller cell is shown at all (read once by the
     * constructor).
     */
    private boolean isVendedores, isVenDetalle, isVerVendedores;
    /**
     * isPedirVendedor is also set in setCellEditor. isAsignacion records whether any
     * customer-to-seller assignment rows exist. isDocos is set by setDocsEditor when documents
     * were found through register or warehouse assignments rather than the generic fallback.
     */
    private boolean isPedirVendedor, isAsignacion, isDocos;
    /**
     * Placeholder "VENTA" document with no id, created only for a CENTRAL register and offered
     * first in its document combo; clearData and setDocCaja apply it.
     */
    private Documentos docencaja;
    private double montoPagos;
    /**
     * Cell that habilitarEdicion forces editable; -1 in both means no override, the value
     * clearData restores.
     */
    private int rowedit, coledit;
    private Cajas caja;
    private CuentaClientes cuentac;
    /**
     * True while the customer is kept from one sale to the next; clearData keeps the customer only
     * when this is set.
     */
    private boolean flagCliente = false;
    /**
     * Raised only around the programmatic refresh of the NIT cell, so listeners can tell through
     * isFireTable that the update came from this model.
     */
    private boolean flagFire = false;
    /**
     * Set by getClienteDocIdLocal when any customer row matched, even a blocked or disabled one,
     * so that getClienteDocID stops before the web lookup and the create dialog.
     */
    private boolean flagExiste = false;

    public VentaSpanModel() {
        // The eight column names are placeholders; the grid content comes from the label, data and
        // span maps filled below.
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6", "Col7", "Col8"}, Ventas.class);
        int r = 0;
        addToLabelMap(r, 0, " Documento:");
        addToDataMap(r, 1, "documento");
        addToDataMap(r, 2, "numerodoc");
        // Under the FEL regime, row 0 shows the FEL series and number in column 4 spanning two
        // cells. Otherwise an empty label spans columns 3 to 5, so the date always sits in columns
        // 6 and 7.
        if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL) {
            addToLabelMap(r, 3, " FEL:");
            addToDataMap(r, 4, "docfel");
            addToSpanMap(r, 4, 2);
        } else {
            addToLabelMap(r, 3, "");
            addToSpanMap(r, 3, 3);
        }
        addToLabelMap(r, 6, " Fecha:");
        addToDataMap(r, 7, "fecha");
        ++r;
        addToLabelMap(r, 0, " NIT/CUI:");
        addToDataMap(r, 1, "nit");
        addToLabelMap(r, 2, " Cliente:");
        addToDataMap(r, 3, "cliente");
        addToSpanMap(r, 3, 3);
        addToLabelMap(r, 6, " Almacen:");
        addToDataMap(r, 7, "almacen");
        ++r;
        addToSpanMap(r, 1, 2);
        addToLabelMap(r, 3, " Cantidad:");
        addToDataMap(r, 4, "cantidad");
        addToLabelMap(r, 5, "");
        // rows ends at 3, so the grid has rows 0 to 2.
        rows = ++r;
        vendedor = null;
        flagCliente = false;
        flagFire = false;
        // Must run before setCellEditor, because setClientesEditor chooses between loading all
        // customers and only the seller's customers from isAsignacion.
        setIsAsignacion();
        setCellEditor();
        // clearData needs caja, which setCellEditor has just resolved. setDocsEditor runs after it
        // and leaves the first document of the new combo as the current one.
        clearData();
        setDocsEditor();
        // isVerVendedores is known only after setCellEditor. When the seller cell is hidden, the
        // empty cell at column 5 spans to the end of row 2 instead.
        if (isVerVendedores) {
            addToLabelMap(2, 6, " Vendedor:");
            addToDataMap(2, 7, "vendedor");
        } else {
            addToSpanMap(2, 5, 3);
        }
    }

    /**
     * A cell opened by habilitarEdicion wins over every other rule, and the FEL cell (0,4) is
     * never editable. The number cell (0,2) is locked only when all three hold: the sale is saved
     * or comes from a cotización, and the user is ESTANDAR or LIMITADO. Every other cell defers to
     * the superclass, except the date (0,7), which a logged-in non-administrator cannot edit. With
     * no session user the type stays ADMINISTRADOR, so nothing extra is locked.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        TipoUsuario tipou = TipoUsuario.ADMINISTRADOR;
        if (SBSesion.getInstance().getUsuario() != null) {
            tipou = SBSesion.getInstance().getUsuario().getGrupo().getTipo();
        }
        if (row == rowedit && column == coledit) {
            return true;
        }
        if (row == 0 && column == 4) {
            return false;//Documento FEL
        }
        if ((getVenta().getIdventa() == null && getCotizacion() == null) || (tipou != TipoUsuario.ESTANDAR && tipou != TipoUsuario.LIMITADO) || (row != 0 || column != 2)) {
            boolean flag = false;
            if (SBSesion.getInstance().getUsuario() != null) {
                if (tipou != TipoUsuario.ADMINISTRADOR) {
                    flag = true;
                }
            }
            //fecha
            if (row == 0 && column == 7 && flag) {
                return false;
            }
            return super.isCellEditable(row, column);
        }
        return false;
    }

    /**
     * Label cells return their text. Unmapped cells return null. The keys handled here are built
     * from the sale's customer, warehouse, seller and FEL data, and any other key falls to the
     * superclass.
     */
    @Override
    public Object getValueAt(int row, int column) {
        Ventas venta = getVenta();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "nit" -> {
                if (venta.getCliente() != null) {
                    if (venta.getCliente().getNit() != null) {
                        return venta.getCliente().getNit();
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            // A customer with a company shows as "name / company", for example "Ana / Comercial",
            // and otherwise just the name.
            case "cliente" -> {
                if (venta.getCliente() != null) {
                    if (venta.getCliente().getEmpresa() != null) {
                        return venta.getCliente().getNombre() + " / " + venta.getCliente().getEmpresa();
                    } else {
                        return venta.getCliente().getNombre();
                    }
                } else {
                    return null;
                }
            }

            case "almacen" -> {
                if (venta.getAlmacen() != null) {
                    return venta.getAlmacen().getDescripcion();
                } else {
                    return null;
                }
            }
            // The "codigo" key shows the description of the current product from the superclass
            // rather than its code.
            case "codigo" -> {
                if (producto != null) {
                    return producto.getDescripcion();
                } else {
                    return null;
                }
            }
            case "vendedor" -> {
                return getVendedor();
            }
            // FEL series and number are shown only once the sale has an authorization; before that
            // the cell is empty.
            case "docfel" -> {
                if (venta.getAutorizacion() != null) {
                    return "Serie: " + venta.getSerieFEL() + ", Número: " + venta.getNumeroFEL();
                } else {
                    return null;
                }
            }
            default -> {
                return super.getValueAt(row, column);
            }
        }

    }

    /**
     * Cells with no data key are ignored. Each known key updates the sale and fires refreshes for
     * the cells it affects.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        String dato = getDataMap(row, column);
        if (dato != null) {
            switch (dato) {
                case "nit" -> {
                    // A typed NIT/CUI is resolved by getClienteDocID, which may consult the
                    // certifier web service or open a dialog. The result can be null, leaving the
                    // sale without a customer.
                    getVenta().setCliente(getClienteDocID(value.toString()));
                    // The NIT cell (column 1) is refreshed with flagFire raised, and the name cell
                    // (column 3) without it, so listeners can skip reacting to the NIT refresh.
                    flagFire = true;
                    fireTableCellUpdated(row, 1);
                    flagFire = false;
                    fireTableCellUpdated(row, 3);
                }
                case "cliente" -> {
                    if (value != null) {
                        // The search editor hands over a Clientes object. Free text is matched by
                        // exact name, and an unknown name opens the new-customer dialog.
                        if (value instanceof Clientes) {
                            getVenta().setCliente((Clientes) value);
                        } else {
                            getVenta().setCliente(getClienteNombre(value.toString()));
                        }
                        if (getVenta().getCliente() != null) {
                            // Loads the customer's extra data rows only when a customer was
                            // actually resolved.
                            setDatosVarios(getVenta().getCliente());
                        }
                        flagFire = true;
                        fireTableCellUpdated(row, 1);
                        flagFire = false;
                        fireTableCellUpdated(row, 3);
                    }
                }
                case "almacen" -> {
                    almacen = (Almacenes) value;
                    getVenta().setAlmacen(almacen);
                    // Order matters here: existencias follow the new warehouse, then setCaja
                    // resolves the register for it. setDocsEditor depends on both and rebuilds the
                    // document list, and setDocumento applies the first document of that list.
                    actualizarExistencias();
                    setCaja(getVenta().getAlmacen());
                    setDocsEditor();
                    setDocumento(documento);
                    fireTableCellUpdated(row, column);
                }
                case "cantidad" -> {
                    // Only numeric input is considered. A value of 0 or below, such as "-2",
                    // clears cantidad to null, while non-numeric text leaves the previous value
                    // untouched.
                    if (NsrTools.isDouble(value.toString())) {
                        cantidad = new BigDecimal(value.toString());
                        if (cantidad.doubleValue() > 0) {
                            fireTableCellUpdated(row, column);
                        } else {
                            cantidad = null;
                        }
                    }
                }
                case "vendedor" -> {
                    vendedor = (Vendedores) value;
                    getVenta().setVendedor(vendedor);
                    // The seller is copied to the linked cotización too, because getVendedor reads
                    // the cotización's seller first.
                    if (getVenta().getCotizacion() != null) {
                        getVenta().getCotizacion().setVendedor(vendedor);
                    }
                    fireTableCellUpdated(row, column);
                    // When customers are assigned to sellers, changing the seller drops the
                    // current customer and reloads the customer search with only that seller's
                    // customers.
                    if (isAsignacion) {
                        getVenta().setCliente(null);
                        fireTableCellUpdated(1, 3);
                        flagFire = true;
                        fireTableCellUpdated(1, 1);
                        flagFire = false;
                        setClientesEditor();
                    }
                }
                case "documento" -> {
                    documento = (Documentos) value;
                    setDocumento(documento);
                }
                default -> super.setValueAt(value, row, column);
            }
        }

    }

    /**
     * The customer is captured before super.clearData so it can be restored when the keep-customer
     * flag is on.
     */
    @Override
    public void clearData() {
        Clientes cliente = getVenta().getCliente();
        getVenta().setCotizacion(null);
        getVenta().setOperacionCaja(null);
        getVenta().setUsuario(null);
        super.clearData();
        ventasList = null;
        // The cotización is cleared again after super.clearData so the sale starts without one
        // whatever the superclass did.
        getVenta().setCotizacion(null);
        getVenta().setFechaTmp(null);
        datoscliList = new ArrayList();
        // A CENTRAL register starts each sale on its placeholder "VENTA" document.
        if (caja != null && caja.getTipo() == TipoCaja.CENTRAL) {
            setDocumento(docencaja);
        }
        montoPagos = 0.0;
        cuentac = null;
        rowedit = -1;
        coledit = -1;
        flagFire = false;
        // Puts the default seller back, discarding any seller picked for the previous sale.
        getVenta().setVendedor(vendedor);
        if (isMDCliente()) {
            getVenta().setCliente(cliente);
        }
    }

    @Override
    public String getModelName() {
        return "DatosVenta";
    }

    public Ventas getVenta() {
        return (Ventas) super.getObject();
    }

    public List<OperacionesAlmacen> getVentasList() {
        return ventasList;
    }

    public void setVentasList(List<OperacionesAlmacen> ventaslist) {
        ventasList = ventaslist;
    }

    public List<DatosClientes> getDatosList() {
        return datoscliList;
    }

    public Cotizaciones getCotizacion() {
        return getVenta().getCotizacion();
    }

    /**
     * Stores the cotización and sets usuariop to the name of the first user recorded in Bitacora
     * for that cotización id with entity type "Cotizaciones". usuariop is reset first, so a null
     * or unsaved cotización, or a missing log row, leaves it null.
     */
    public void setCotizacion(Cotizaciones cotizacion) {
        EntityManager em = null;
        try {
            getVenta().setCotizacion(cotizacion);
            usuariop = null;
            if (cotizacion != null) {
                if (cotizacion.getIdcotizacion() != null) {
                    em = DBM.getEntityManagerFactory().createEntityManager();
                    Query qr = em.createQuery("SELECT b.idusuario FROM Bitacora b WHERE b.identidad = :identidad "
                            + "AND b.ctype = :type", Usuarios.class);
                    qr.setParameter("identidad", cotizacion.getIdcotizacion());
                    qr.setParameter("type", Cotizaciones.class.getSimpleName());
                    List<Usuarios> usuarioslist = qr.getResultList();
                    if (!usuarioslist.isEmpty()) {
                        usuariop = usuarioslist.get(0).getNombre();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public Cajas getCaja() {
        return caja;
    }

    /**
     * Precedence: the cotización's seller, then the seller set on the sale, then the default
     * seller. A sale from a cotización therefore always reports the cotización's seller, even when
     * it is null.
     */
    public Vendedores getVendedor() {
        if (getVenta().getCotizacion() != null) {
            return getVenta().getCotizacion().getVendedor();
        }
        if (getVenta().getVendedor() != null) {
            return getVenta().getVendedor();
        }
        return vendedor;
    }

    public boolean isVendedores() {
        return isVendedores;
    }

    public boolean isVerVendedores() {
        return isVerVendedores;
    }

    public boolean isPedirVendedor() {
        return isPedirVendedor;
    }

    public boolean isVendedorDetalle() {
        return isVenDetalle;
    }

    /**
     * Changes only the sale's seller and refreshes cell (2,7); the default seller field is
     * untouched, so clearData still restores it.
     */
    public void setVendedor(Vendedores vendedor) {
        getVenta().setVendedor(vendedor);
        fireTableCellUpdated(2, 7);
    }

    public void setMontoPagos(double monto) {
        montoPagos = monto;
    }

    public double getMontoPagos() {
        return montoPagos;
    }

    public void setCuentaC(CuentaClientes cuenta) {
        cuentac = cuenta;
    }

    public CuentaClientes getCuentaC() {
        return cuentac;
    }

    public boolean isAsignacionDocos() {
        return isDocos;
    }

    /**
     * Forces one cell editable regardless of the other rules in isCellEditable; clearData resets
     * it to (-1,-1).
     */
    public void habilitarEdicion(int row, int col) {
        rowedit = row;
        coledit = col;
    }

    public boolean edicionHabilitada() {
        if (coledit != -1 && rowedit != -1) {
            return true;
        }
        return false;
    }

    /**
     * Highlights the customer cell (1,3) in orange while the customer is kept across sales, and
     * removes the highlight when turned off.
     */
    public void setMDCliente(boolean value) {
        flagCliente = value;
        if (value) {
            getCellRenderer().setCellBackColor(1, 3, Color.ORANGE);
        } else {
            getCellRenderer().removeCellBackColor(1, 3);
        }
    }

    public boolean isMDCliente() {
        return flagCliente;
    }

    /**
     * Only for a CENTRAL register, puts the placeholder "VENTA" document on the current operation;
     * other registers leave it unchanged.
     */
    public void setDocCaja() {
        if (caja != null && caja.getTipo() == TipoCaja.CENTRAL) {
            getOperacion().setDocumento(docencaja);
        }
    }

    public boolean isFireTable() {
        return flagFire;
    }

    /**
     * Rebuilds every editor. It also resets the warehouse, register and all four seller flags, so
     * the constructor reads the seller flags only after this call.
     */
    @Override
    public void setCellEditor() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            cellEditor = new SpanCellEditor();
            setClientesEditor();
            editorp = null;
            modeloProductos = null;
            TipoBusqueda tipob = Sistema.getInstance().getTipoBusqueda();
            // A product search editor is built only when the configured search type name contains
            // neither "DESCRIPCION" nor "CODIGO"; otherwise editorp and modeloProductos stay null.
            if (!tipob.toString().contains("DESCRIPCION") && !tipob.toString().contains("CODIGO")) {
                modeloProductos = new SearchProductosTableModel(Ventas.class);
                ProductosExRenderer renderer = new ProductosExRenderer();
                editorp = new SearchCellEditor((modeloProductos), 1, Sistema.getInstance().isAsterisco(),
                        Sistema.getInstance().isLimpiarFiltro(), renderer);
            }
            // CODIGO_VENTA and CODBAR_VENTA fix the product lookup key. Any other search type uses
            // the key stored in the session's form settings.
            if (tipob == TipoBusqueda.CODIGO_VENTA) {
                asignarTipoBusqueda("codigo");
            } else if (tipob == TipoBusqueda.CODBAR_VENTA) {
                asignarTipoBusqueda("codbar");
            } else {
                asignarTipoBusqueda(SBSesion.getInstance().getFormSettings().getVentasProd());
            }
            cellEditor.setEditor(0, 7, new JDateChooserCellEditor());
            JComboBox comboa = new JComboBox();
            // Starts from the session's register. setCaja below may resolve it again when the
            // session has none.
            caja = SBSesion.getInstance().getCaja();
            //Setear Almacenes
            List<Almacenes> almaceneslist = getAlmacenenes(TipoAlmacen.SALA_DE_VENTAS);
            for (Almacenes itema : almaceneslist) {
                comboa.addItem(itema);
            }
            cellEditor.setEditor(1, 7, new DefaultCellEditor(comboa));
            almacen = null;
            if (almaceneslist != null && !almaceneslist.isEmpty()) {
                almacen = almaceneslist.get(0);
                setCaja(almacen);
            }
            //Asignacion de Vendedores
            isVendedores = false;
            isVerVendedores = false;
            isVenDetalle = false;
            isPedirVendedor = false;
            List<Vendedores> vendedoreslist = new ArrayList();
            Usuarios user = SBSesion.getInstance().getUsuario();
            JComboBox combov = new JComboBox();
            // Sellers linked to the session user come first, and the first of them by name becomes
            // the default seller.
            if (user != null) {
                Query qr = em.createQuery("SELECT v FROM Vendedores v WHERE v.idusuario = :usuario AND v.estado = :estado ORDER BY v.nombre", Vendedores.class);
                qr.setParameter("usuario", user);
                qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                vendedoreslist = qr.getResultList();
                if (!vendedoreslist.isEmpty()) {
                    vendedor = vendedoreslist.get(0);
                }
            }
            // With no linked seller, or no session user, every enabled seller is offered after a
            // leading null item, so the combo can hold no seller.
            if (vendedoreslist.isEmpty()) {
                Query qr = em.createQuery("SELECT v FROM Vendedores v WHERE v.estado = :estado ORDER BY v.nombre", Vendedores.class);
                qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                vendedoreslist = qr.getResultList();
                combov.addItem(null);
            }
            int count = 0;
            for (Vendedores item : vendedoreslist) {
                isVendedores = true;
                if (item.getEnDetalle() == TipoOpcion.SI) {
                    isVenDetalle = true;
                }
                // Sellers with code 0 are counted separately, and that count decides whether the
                // seller cell is shown and whether a seller must be asked for.
                if (item.getCodigo() == 0) {
                    ++count;
                }
                combov.addItem(item);
            }
            // Example: a user linked to two sellers with codes 0 and 5 gives count 1 and a default
            // seller, so the cell is shown and, since 1 < 2, a seller is requested. With three
            // enabled sellers, none linked, none with code 0 and no default seller, the cell is
            // hidden but isPedirVendedor is still true.
            if (count > 0 || vendedor != null) {
                isVerVendedores = true;
                if (count < vendedoreslist.size()) {
                    isPedirVendedor = true;
                }
            } else {
                isPedirVendedor = true;
            }
            cellEditor.setEditor(2, 7, new DefaultCellEditor(combov));
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * First checks the local database. Any match stops there: the customer if usable, or null
     * after the disabled warning. Otherwise, when the company has a certifier info URL, the
     * certifier web service is asked for the name, NIT and address. The database is then searched
     * again, also by the NIT returned from the web. Finally a dialog creates the customer, or
     * updates the name that the web reported differently.
     */
    private Clientes getClienteDocID(String docid) {
        flagExiste = false;
        Clientes cliente = getClienteDocIdLocal(docid, null);
        if (cliente != null || flagExiste) {
            return cliente;
        }
        Empresas empresa = SBSesion.getInstance().getEmpresa();
        if (empresa == null) {
            // Without a session company, the current warehouse's company is used to find the
            // certifier URLs.
            empresa = almacen.getEmpresa();
        }
        UrlsFEL urls = SBSesion.getInstance().getUrlsFEL(empresa);
        String docidtmp = null, nombretmp = "", direcciontmp = null, tipoid = "NIT";
        // The web lookup runs only when the company has a configured info URL. A certifier type
        // outside the five listed leaves wsfel null, and the id is then treated as not found on
        // the web.
        boolean isweb = (urls != null && urls.getUrlInfo() != null);
        if (isweb) {
            WebServiceFEL wsfel = null;
            switch (empresa.getCertificador().getTipo()) {
                case DIGIFACT:
                    wsfel = new WebServiceDF(empresa, urls);
                    break;
                case G4S:
                    wsfel = new WebServiceG4(empresa, urls);
                    break;
                case INFILE:
                    wsfel = new WebServiceIF(empresa, urls);
                    break;
                case TOTALDOC:
                    wsfel = new WebServiceTD(empresa, urls);
                    break;
                case MEGAPRINT:
                    wsfel = new WebServiceMP(empresa, urls);
                    break;
            }
            if (wsfel != null) {
                // Ids longer than ten characters are sent as CUI, otherwise as NIT:
                // "1234567890123" (13 chars) goes as CUI and "1234567" as NIT.
                if (docid.length() > 10) {
                    tipoid = "CUI";
                }
                ClientesWS clientews = wsfel.consultaDatosCliente(tipoid, docid);
                if (clientews != null) {
                    nombretmp = clientews.getNombre();
                    docidtmp = clientews.getNit();
                    direcciontmp = clientews.getDireccion();
                }
            }
        }
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        boolean flag = false;
        try {
            Query qr;
            if (docidtmp != null) {
                // The second NIT parameter lets a record stored under the web-normalized NIT match
                // even when the typed id differs in form.
                qr = em.createQuery("SELECT c FROM Clientes c WHERE (c.nit = :nit1 OR c.nit = :nit2 OR c.codigo = :codigo) ORDER BY c.estado DESC", Clientes.class);
                qr.setParameter("nit2", docidtmp);
            } else {
                qr = em.createQuery("SELECT c FROM Clientes c WHERE (c.nit = :nit1 OR c.codigo = :codigo) ORDER BY c.estado DESC", Clientes.class);
            }
            qr.setParameter("nit1", docid.toUpperCase());
            qr.setParameter("codigo", docid);
            List<Clientes> clientesList = qr.getResultList();
            if (!clientesList.isEmpty()) {
                // Only the first row, the one with the highest estado, is checked; a blocked or
                // disabled first row yields null after a warning.
                if (clientesList.get(0).getEstado() != TipoEstadoC.BLOQUEADO && clientesList.get(0).getEstado() != TipoEstadoC.DESHABILITADO) {
                    cliente = clientesList.get(0);
                    if (!nombretmp.isEmpty()) {
                        // A stored name that differs from the web name, compared on the uppercased
                        // stored name, is replaced, and the dialog then opens as "Modificar Datos
                        // Cliente" so the user can confirm the change.
                        if (!cliente.getNombre().toUpperCase().equals(nombretmp)) {
                            cliente.setNombre(nombretmp);
                            flag = true;
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(null, "Cliente Deshabilitado.", "Aviso", JOptionPane.WARNING_MESSAGE);
                }
            } else {
                flag = true;
            }
            // With the web lookup used and no customer found, a null web NIT means the service
            // returned nothing: a warning is shown and no dialog opens. An empty web NIT skips
            // both.
            if (cliente == null && isweb && (docidtmp == null || docidtmp.isEmpty())) {
                if (docidtmp == null) {
                    JOptionPane.showMessageDialog(null, "NIT/CUI no válido.", "Aviso", JOptionPane.WARNING_MESSAGE);
                }
            } else if (flag) {
                String titulo = "Nuevo Cliente";
                int height = 250;
                ClienteSpanModel modelo;
                // The "btnClientes" permission selects the larger customer form (320 px instead of
                // 250).
                if (Tools.existePermiso("btnClientes")) {
                    modelo = new ClienteSpanModel(2, DBM.getDataBaseManager());
                    height = 320;
                } else {
                    modelo = new ClienteSpanModel(DBM.getDataBaseManager());
                }
                // A new customer is prefilled with the uppercased id and the web name and address,
                // and is enabled. If the dialog is cancelled the method returns null, or the
                // unchanged existing customer in the update case.
                if (cliente == null) {
                    modelo.getCliente().setNit(docid.toUpperCase());
                    modelo.getCliente().setNombre(nombretmp);
                    modelo.getCliente().setDireccion(direcciontmp);
                    modelo.getCliente().setEstado(TipoEstadoC.HABILITADO);
                } else {
                    titulo = "Modificar Datos Cliente";
                    modelo.setCliente(cliente);
                }
                DialogSpanForm newcliente = new DialogSpanForm(titulo, modelo);
                newcliente.setLocationRelativeTo(null);
                newcliente.setSize(700, height);
                newcliente.setVisible(true);
                if (newcliente.isDone()) {
                    cliente = (Clientes) newcliente.getObject();
                }
                newcliente.dispose();
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return cliente;
    }

    /**
     * Matches the uppercased id against nit, or the raw id against codigo. The one call shown
     * passes null as the second id, which selects the two-condition query.
     */
    private Clientes getClienteDocIdLocal(String docid1, String docid2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Clientes cliente = null;
        try {
            Query qr;
            if (docid2 != null) {
                qr = em.createQuery("SELECT c FROM Clientes c WHERE (c.nit = :nit1 OR c.nit = :nit2 OR c.codigo = :codigo) ORDER BY c.estado DESC", Clientes.class);
                qr.setParameter("nit2", docid2);
            } else {
                qr = em.createQuery("SELECT c FROM Clientes c WHERE (c.nit = :nit1 OR c.codigo = :codigo) ORDER BY c.estado DESC", Clientes.class);
            }
            qr.setParameter("nit1", docid1.toUpperCase());
            qr.setParameter("codigo", docid1);
            List<Clientes> clientesList = qr.getResultList();
            // Records a match before the state check, so a blocked or disabled customer still
            // counts as existing for getClienteDocID.
            flagExiste = !clientesList.isEmpty();
            if (!clientesList.isEmpty()) {
                if (clientesList.get(0).getEstado() != TipoEstadoC.BLOQUEADO && clientesList.get(0).getEstado() != TipoEstadoC.DESHABILITADO) {
                    cliente = clientesList.get(0);
                } else {
                    JOptionPane.showMessageDialog(null, "Cliente Deshabilitado.", "Aviso", JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return cliente;
    }

    /**
     * Exact name match; only the first row is checked. An unknown name opens the new-customer
     * dialog with the name prefilled, and a cancelled dialog returns null.
     */
    private Clientes getClienteNombre(String nombre) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Clientes cliente = null;
        try {
            Query qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nombre = :nombre", Clientes.class);
            qr.setParameter("nombre", nombre);
            List<Clientes> clientesList = qr.getResultList();
            if (!clientesList.isEmpty()) {
                if (clientesList.get(0).getEstado() != TipoEstadoC.BLOQUEADO && clientesList.get(0).getEstado() != TipoEstadoC.DESHABILITADO) {
                    cliente = clientesList.get(0);
                } else {
                    JOptionPane.showMessageDialog(null, "Cliente Deshabilitado.", "Aviso", JOptionPane.WARNING_MESSAGE);
                }
            } else {
                int height = 250;
                ClienteSpanModel modelo;
                if (Tools.existePermiso("btnClientes")) {
                    modelo = new ClienteSpanModel(2, DBM.getDataBaseManager());
                    height = 320;
                } else {
                    modelo = new ClienteSpanModel(DBM.getDataBaseManager());
                }
                modelo.getCliente().setNombre(nombre);
                modelo.getCliente().setEstado(TipoEstadoC.HABILITADO);
                DialogSpanForm newcliente = new DialogSpanForm("Nuevo Cliente", modelo);
                newcliente.setLocationRelativeTo(null);
                newcliente.setSize(700, height);
                newcliente.setVisible(true);
                if (newcliente.isDone()) {
                    cliente = (Clientes) newcliente.getObject();
                }
                newcliente.dispose();
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return cliente;
    }

    /**
     * Installs the customer search editor at (1,3). It loads the current seller's assigned
     * customers when assignments exist, and all customers otherwise.
     */
    private void setClientesEditor() {
        SearchClientesTableModel modeloClientes = new SearchClientesTableModel(DBM.getDataBaseManager());
        SearchCellEditor editorc = new SearchCellEditor(modeloClientes, 1, Sistema.getInstance().isAsterisco());
        editorc.setSize(800, 200);
        cellEditor.setEditor(1, 3, editorc);
        if (isAsignacion) {
            modeloClientes.cargarDatos(getVendedor());
        } else {
            modeloClientes.cargarDatos();
        }
    }

    private void setIsAsignacion() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        isAsignacion = false;
        try {
            // MAX over an empty table gives null, so the flag is true only when at least one
            // assignment row exists.
            Query qr = em.createQuery("SELECT MAX(a.idcliente.idcliente) FROM AsignacionClientes a");
            if (qr.getSingleResult() != null) {
                isAsignacion = true;
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Replaces the customer's extra data list; if the query fails, the previous list is kept.
     */
    public void setDatosVarios(Clientes cliente) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d FROM DatosClientes d WHERE d.idcliente = :cliente", DatosClientes.class);
            qr.setParameter("cliente", cliente);
            datoscliList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Returns the registers that a document is assigned to, or null if the query fails.
     */
    public List<Cajas> getCajasDoc(Documentos doc) {
        List<Cajas> cajaslist = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a.idcaja FROM AsignacionDocs a WHERE a.iddocumento = :documento", Cajas.class);
            qr.setParameter("documento", doc);
            cajaslist = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return cajaslist;
    }

    /**
     * Builds the document combo at (0,1) from two sources: the documents the session user may use
     * (six sale types, enabled) and the documents available to the register or warehouse. The
     * combo keeps their intersection, or the whole second list when the user has no document rows.
     * The first combo item becomes the current document.
     */
    private void setDocsEditor() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            docencaja = null;
            isDocos = false;
            JComboBox combo = new JComboBox();
            boolean flag = false;
            List<Documentos> doclist = new ArrayList();
            if (SBSesion.getInstance().getUsuario() != null) {
                Query qr = em.createQuery("SELECT a.iddocumento FROM UsuariosDocs a WHERE "
                        + "a.idusuario = :usuario AND (a.iddocumento.tipo = :tipo1 "
                        + "OR a.iddocumento.tipo = :tipo2 OR a.iddocumento.tipo = :tipo3 OR "
                        + "a.iddocumento.tipo = :tipo4 OR a.iddocumento.tipo = :tipo5 "
                        + "OR a.iddocumento.tipo = :tipo6) AND a.iddocumento.estado = :estado "
                        + "ORDER BY a.iddocumento.descripcion", Documentos.class);
                qr.setParameter("usuario", SBSesion.getInstance().getUsuario());
                qr.setParameter("tipo1", (int) TipoDocumento.VENTA.getValue());
                qr.setParameter("tipo2", (int) TipoDocumento.CONSIGNACION.getValue());
                qr.setParameter("tipo3", (int) TipoDocumento.COTIZACION.getValue());
                qr.setParameter("tipo4", (int) TipoDocumento.VENTA_CREDITO.getValue());
                qr.setParameter("tipo5", (int) TipoDocumento.VENTA_CUENTA.getValue());
                qr.setParameter("tipo6", (int) TipoDocumento.VENTA_NDI.getValue());
                qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                doclist = qr.getResultList();
            }
            List<Documentos> resultlist;
            if (caja != null) {
                Query qr;
                // An INDEPENDENT register first takes documents assigned to it for the current
                // warehouse. If there are none, it falls back to its assignments that have no
                // warehouse, finishing that query's parameters in the flag block below.
                if (caja.getTipo() == TipoCaja.INDEPENDIENTE) {
                    qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a WHERE "
                            + "a.idcaja = :caja AND a.idalmacen = :almacen AND (a.iddocumento.tipo = :tipo1 "
                            + "OR a.iddocumento.tipo = :tipo2 OR a.iddocumento.tipo = :tipo3 OR "
                            + "a.iddocumento.tipo = :tipo4 OR a.iddocumento.tipo = :tipo5 "
                            + "OR a.iddocumento.tipo = :tipo6) AND a.iddocumento.estado = :estado ORDER BY a.preo DESC, "
                            + "a.iddocumento.descripcion", Documentos.class);
                    qr.setParameter("almacen", getVenta().getAlmacen());
                    qr.setParameter("tipo1", (int) TipoDocumento.VENTA.getValue());
                    qr.setParameter("tipo2", (int) TipoDocumento.CONSIGNACION.getValue());
                    qr.setParameter("tipo3", (int) TipoDocumento.COTIZACION.getValue());
                    qr.setParameter("tipo4", (int) TipoDocumento.VENTA_CREDITO.getValue());
                    qr.setParameter("tipo5", (int) TipoDocumento.VENTA_CUENTA.getValue());
                    qr.setParameter("tipo6", (int) TipoDocumento.VENTA_NDI.getValue());
                    qr.setParameter("caja", caja);
                    qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                    resultlist = qr.getResultList();
                    if (resultlist.isEmpty()) {
                        qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a WHERE "
                                + "a.idcaja = :caja AND a.idalmacen = NULL AND (a.iddocumento.tipo = :tipo1 "
                                + "OR a.iddocumento.tipo = :tipo2 OR a.iddocumento.tipo = :tipo3 OR "
                                + "a.iddocumento.tipo = :tipo4 OR a.iddocumento.tipo = :tipo5 "
                                + "OR a.iddocumento.tipo = :tipo6) AND a.iddocumento.estado = :estado ORDER BY a.preo DESC, "
                                + "a.iddocumento.descripcion", Documentos.class);
                        qr.setParameter("tipo1", (int) TipoDocumento.VENTA.getValue());
                        flag = true;
                    }
                } else {
                    // Any other register type takes every enabled document assigned to it, with no
                    // type filter, and offers the placeholder "VENTA" document first; the loop
                    // below narrows the rest to non-VENTA types.
                    qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a WHERE "
                            + "a.idcaja = :caja AND a.iddocumento.estado = :estado ORDER BY a.preo DESC, "
                            + "a.iddocumento.descripcion", Documentos.class);
                    docencaja = new Documentos(null, "VENTA");
                    combo.addItem(docencaja);
                    qr.setParameter("caja", caja);
                    qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                    resultlist = qr.getResultList();
                }
                if (flag) {
                    qr.setParameter("tipo2", (int) TipoDocumento.CONSIGNACION.getValue());
                    qr.setParameter("tipo3", (int) TipoDocumento.COTIZACION.getValue());
                    qr.setParameter("tipo4", (int) TipoDocumento.VENTA_CREDITO.getValue());
                    qr.setParameter("tipo5", (int) TipoDocumento.VENTA_CUENTA.getValue());
                    qr.setParameter("tipo6", (int) TipoDocumento.VENTA_NDI.getValue());
                    qr.setParameter("caja", caja);
                    qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                    resultlist = qr.getResultList();
                }
                // With no assignment for the register, all enabled documents of the sale types are
                // offered and isDocos stays false. The CENTRAL query omits VENTA, since the
                // placeholder stands in for it.
                if (resultlist.isEmpty()) {
                    combo = new JComboBox();
                    if (caja.getTipo() == TipoCaja.INDEPENDIENTE) {
                        qr = em.createQuery("SELECT d FROM Documentos d "
                                + "WHERE (d.tipo = :tipo1 OR d.tipo = :tipo2 OR "
                                + "d.tipo = :tipo3 OR d.tipo = :tipo4 OR "
                                + "d.tipo = :tipo5 OR d.tipo = :tipo6) AND d.estado = :estado "
                                + "ORDER BY d.descripcion", Documentos.class);
                        qr.setParameter("tipo1", (int) TipoDocumento.VENTA.getValue());
                    } else {
                        qr = em.createQuery("SELECT d FROM Documentos d "
                                + "WHERE (d.tipo = :tipo2 OR d.tipo = :tipo3 OR "
                                + "d.tipo = :tipo4 OR d.tipo = :tipo5 OR d.tipo = :tipo6) "
                                + "AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
                        docencaja = new Documentos(null, "VENTA");
                        combo.addItem(docencaja);
                    }
                    qr.setParameter("tipo2", (int) TipoDocumento.CONSIGNACION.getValue());
                    qr.setParameter("tipo3", (int) TipoDocumento.COTIZACION.getValue());
                    qr.setParameter("tipo4", (int) TipoDocumento.VENTA_CREDITO.getValue());
                    qr.setParameter("tipo5", (int) TipoDocumento.VENTA_CUENTA.getValue());
                    qr.setParameter("tipo6", (int) TipoDocumento.VENTA_NDI.getValue());
                    qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                    resultlist = qr.getResultList();
                } else {
                    isDocos = true;
                }
            } else {
                // With no register, documents assigned to the current warehouse are used, and
                // isDocos records whether any were found.
                Query qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a WHERE "
                        + "a.idalmacen = :almacen AND (a.iddocumento.tipo = :tipo1 "
                        + "OR a.iddocumento.tipo = :tipo2 OR a.iddocumento.tipo = :tipo3 OR "
                        + "a.iddocumento.tipo = :tipo4 OR a.iddocumento.tipo = :tipo5 "
                        + "OR a.iddocumento.tipo = :tipo6) AND a.iddocumento.estado = :estado ORDER BY a.preo DESC, "
                        + "a.iddocumento.descripcion", Documentos.class);
                qr.setParameter("almacen", getVenta().getAlmacen());
                qr.setParameter("tipo1", (int) TipoDocumento.VENTA.getValue());
                qr.setParameter("tipo2", (int) TipoDocumento.CONSIGNACION.getValue());
                qr.setParameter("tipo3", (int) TipoDocumento.COTIZACION.getValue());
                qr.setParameter("tipo4", (int) TipoDocumento.VENTA_CREDITO.getValue());
                qr.setParameter("tipo5", (int) TipoDocumento.VENTA_CUENTA.getValue());
                qr.setParameter("tipo6", (int) TipoDocumento.VENTA_NDI.getValue());
                qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                resultlist = qr.getResultList();
                if (!resultlist.isEmpty()) {
                    isDocos = true;
                }
            }
            // An empty user list lets every document through; otherwise a document is kept only if
            // it equals one in the user list.
            for (Documentos doc : resultlist) {
                if (doclist.isEmpty()) {
                    flag = true;
                } else {
                    flag = false;
                    for (int index = 0; index < doclist.size(); index++) {
                        if (doc.equals(doclist.get(index))) {
                            flag = true;
                        }
                    }
                }
                if (flag) {
                    // A CENTRAL register adds only consignment, cotización, credit, account and
                    // NDI documents here, because VENTA is already covered by the placeholder.
                    if (caja == null || caja.getTipo() == TipoCaja.INDEPENDIENTE
                            || (caja.getTipo() == TipoCaja.CENTRAL
                            && (doc.getTipo() == TipoDocumento.CONSIGNACION
                            || doc.getTipo() == TipoDocumento.COTIZACION
                            || doc.getTipo() == TipoDocumento.VENTA_CREDITO
                            || doc.getTipo() == TipoDocumento.VENTA_CUENTA
                            || doc.getTipo() == TipoDocumento.VENTA_NDI))) {
                        combo.addItem(doc);
                    }
                }
            }
            cellEditor.setEditor(0, 1, new DefaultCellEditor(combo));
            documento = null;
            // documento becomes the first combo entry, which for a CENTRAL register is the
            // placeholder, or null when the combo is empty.
            if (combo.getItemCount() > 0) {
                documento = (Documentos) combo.getItemAt(0);
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Uses the session register when there is one. Otherwise it takes the registers that have
     * document assignments for the warehouse: exactly one is used directly, and among several the
     * first CENTRAL one wins. For example, one INDEPENDENT and one CENTRAL register give the
     * CENTRAL one. Failing that, a single enabled register with no assignments at all is used, and
     * otherwise caja stays null.
     */
    private void setCaja(Almacenes almacen) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        caja = SBSesion.getInstance().getCaja();
        try {
            if (caja == null) {
                Query qr = em.createQuery("SELECT a.idcaja FROM AsignacionDocs a WHERE a.idalmacen = :almacen GROUP BY a.idcaja", Cajas.class);
                qr.setParameter("almacen", almacen);
                List<Cajas> resultlist = qr.getResultList();
                if (resultlist.size() == 1) {
                    caja = resultlist.get(0);
                } else {
                    for (Cajas result : resultlist) {
                        if (result.getTipo() == TipoCaja.CENTRAL) {
                            caja = result;
                            break;
                        }
                    }
                    // Reached when the warehouse has no assigned register, or only non-CENTRAL
                    // ones; the unassigned register is used only when it is the only one.
                    if (caja == null) {
                        qr = em.createQuery("SELECT c FROM Cajas c WHERE c NOT IN "
                                + "(SELECT a.idcaja FROM AsignacionDocs a) AND c.estado = :estado", Cajas.class);
                        qr.setParameter("estado", (int) TipoEstado.HABILITADO.getValue());
                        resultlist = qr.getResultList();
                        if (resultlist.size() == 1) {
                            caja = resultlist.get(0);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(VentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

}
