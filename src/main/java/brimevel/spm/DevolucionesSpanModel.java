/*
 * Drives the header grid of a return form as a span table model of eight columns of label and data
 * cells, whose editability and editors depend on the chosen return type. Choosing the type in row
 * 0 drops the linked sale, client and document, and swaps the document combo. For types other than
 * cash and internal note, the user picks a sale document and number, which finds an operated sale
 * and loads its client data, warehouse and line items into the item search model. For an internal
 * note, a NIT finds a client directly, while the operation record itself stays with the
 * superclass.
 */
package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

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
import nescer.table.mod.DynamicComboModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.DatosClientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.tbm.SearchClientesTableModel;
import brimevel.com.DBM;
import brimevel.ent.Devoluciones;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoDevolucion;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoRegimen;
import brimevel.tbm.SearchDetalleVentaTableModel;

public class DevolucionesSpanModel extends OperacionesSpanModel{
    /**
     * Item search model for the sale's lines; created in setCellEditor and reloaded whenever a
     * sale is loaded or the data is cleared.
     */
    private SearchDetalleVentaTableModel modeloProd;
    /**
     * Extra data rows of the sale's client, filled by setDatosVarios; clearData resets it to an
     * empty list rather than null.
     */
    private List<DatosClientes> datoscliList;
    /**
     * Caja picked at (0,3); any type other than DEVOLUCION_EFECTIVO sets it back to null.
     */
    private Cajas caja;
    private DetalleOperacion detalle;
    /**
     * Chosen return type; until it is set only the type cell is editable, and clearData leaves it
     * untouched.
     */
    private TipoDevolucion tipodn;
    /**
     * Sale document picked before a sale is found; once venta is set, getValueAt shows the sale's
     * own document instead.
     */
    private Documentos docventa;
    /**
     * Operated sale found by buscarVenta or loaded with setOperacionDn; while it is set,
     * setValueAt ignores new values for the sale document and number.
     */
    private Ventas venta;
    private Clientes cliente;
    private NotasCreditoC notac;

    /**
     * Lays out four rows on eight columns, where a span covers that many columns from its start,
     * e.g. the blank label at (0,4) with span 4 fills columns 4 to 7. Editors are built before
     * clearData so that clearData can reset the item search model.
     */
    public DevolucionesSpanModel() {
        super(new String[] {"Col1", "Col2","Col3","Col4","Col5", "Col6","Col7","Col8"}, Devoluciones.class);
        addToLabelMap(0, 0, " Tipo Operacion:");
        addToDataMap(0, 1, "tipodn");
        
        addToLabelMap(0, 2, " Caja:");
        addToDataMap(0, 3, "caja");
        
        addToLabelMap(0, 4, "");
        addToSpanMap(0, 4, 4);
        
        addToLabelMap(1, 0, " Documento:");
        addToDataMap(1, 1, "documento");
        
        addToDataMap(1, 2, "numerodoc");
        // Under the FEL regime the authorization text takes columns 4 and 5; otherwise a blank
        // label spans columns 3 to 5, so Fecha sits at columns 6 and 7 in both layouts.
        if(Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL){
            addToLabelMap(1, 3, " FEL:");
            addToDataMap(1, 4, "docfel");
            addToSpanMap(1, 4, 2);
        } else {
            addToLabelMap(1, 3, "");
            addToSpanMap(1, 3, 3);
        }
        addToLabelMap(1, 6, " Fecha:");
        addToDataMap(1, 7, "fecha");
        
        addToLabelMap(2, 0, " Documento Venta:");
        addToDataMap(2, 1, "docventa");
        addToDataMap(2, 2, "numdocventa");
        if(Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL){
            addToLabelMap(2, 3, " FEL Venta:");
            addToDataMap(2, 4, "docvnfel");
            addToSpanMap(2, 4, 2);
        } else {
            addToLabelMap(2, 3, "");
            addToSpanMap(2, 3, 3);
        }
        addToLabelMap(2, 6, " Fecha Venta:");
        addToDataMap(2, 7, "fechaventa");
        
        addToLabelMap(3, 0, " NIT:");
        addToDataMap(3, 1, "nit");
        addToLabelMap(3, 2, " Cliente:");
        addToDataMap(3, 3, "cliente");
        addToSpanMap(3, 3, 2);
        
        addToLabelMap(3, 5, "");
        addToLabelMap(3, 6, " Almacen:");
        addToDataMap(3, 7, "almacen");
        
        rows = 4;
        setCellEditor();
        clearData();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {
        // The FEL texts and the sale date are display-only because they are derived from the
        // loaded operation or sale.
        if (isReadOnly() || (rowIndex==1 && colIndex==4) || (rowIndex==2 && (colIndex==4 || colIndex==7))) return false;
        // The later rules narrow by type: for DEVOLUCION_EFECTIVO the caja cell passes, the whole
        // sale row is locked, and in row 3 only almacen stays open; NIT and client are editable
        // only for NOTA_INTERNA.
        if(tipodn==null && (rowIndex!=0 || colIndex!=1)) return false;
        if(tipodn!=null && (tipodn!=TipoDevolucion.DEVOLUCION_EFECTIVO && rowIndex==0 && colIndex==3)) return false;
        if(tipodn!=null && ((tipodn==TipoDevolucion.DEVOLUCION_EFECTIVO || tipodn==TipoDevolucion.NOTA_INTERNA) && rowIndex==2)) return false;
        if(tipodn!=null && (tipodn!=TipoDevolucion.NOTA_INTERNA && rowIndex==3 && colIndex!=7)) return false;
        return super.isCellEditable(rowIndex, colIndex);
    }
    
    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        if(isLabelCell(rowIndex, colIndex)) return getLabelMap(rowIndex, colIndex);
        String dato=getDataMap(rowIndex, colIndex);
        if(dato==null) return null;
        switch (dato) {
            case "tipodn":
                return tipodn;
            case "caja":
                return caja;
            case "fechaventa":
                if (venta != null) {
                    return venta.getFecha();
                } else {
                    return null;
                }
            case "docventa":
                if (venta != null) {
                    return venta.getDocumento();
                } else {
                    return docventa;
                }
            case "numdocventa":
                if (venta != null) {
                    return venta.getNumero();
                } else {
                    return null;
                }
            case "nit":
                // An explicitly chosen client wins over the sale's client, and the NIT and client
                // cells use the same precedence, so they show the same person.
                if (cliente != null) {
                    return cliente.getNit();
                } else if (venta != null) {
                    return venta.getCliente().getNit();
                } else {
                    return null;
                }
            case "cliente":
                if (cliente != null) {
                    return cliente.getNombre();
                } else if (venta != null) {
                    return venta.getCliente().getNombre();
                } else {
                    return null;
                }
            case "almacen":
                // The warehouse is read from the operation record, so it is kept with the record
                // rather than in this model.
                return getOperacion().getAlmacen();
            case "docfel":
                // Text is built only when the operation has an authorization, e.g. "Serie: A,
                // Número: 10"; otherwise the cell is empty.
                return getOperacion().getAutorizacion() != null ? "Serie: " + getOperacion().getSerieFEL() + ", Número: " + getOperacion().getNumeroFEL() : null;
            case "docvnfel":
                return venta != null && venta.getAutorizacion() != null ? "Serie: " + venta.getSerieFEL() + ", Número: " + venta.getNumeroFEL() : null;
            default:
                return super.getValueAt(rowIndex, colIndex);
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int colIndex) {
        String dato=getDataMap(rowIndex, colIndex);
        if(dato==null) return;
        switch (dato) {
            case "tipodn":
                // The type is stored first so that setDocsEditor sees it and applies its
                // NOTA_INTERNA filter; any type except cash drops the caja and offers
                // NOTA_CREDITO_CL documents.
                tipodn=(TipoDevolucion)value;
                if(tipodn != TipoDevolucion.DEVOLUCION_EFECTIVO){
                    caja=null;
                    setDocsEditor(TipoDocumento.NOTA_CREDITO_CL);
                }
                // Cash and internal notes are not tied to a sale, so the sale link is dropped;
                // cash then replaces the combo with INGRESO documents.
                if(tipodn == TipoDevolucion.DEVOLUCION_EFECTIVO || tipodn == TipoDevolucion.NOTA_INTERNA){
                    venta = null;
                    docventa = null;
                    if(tipodn == TipoDevolucion.DEVOLUCION_EFECTIVO){
                        setDocsEditor(TipoDocumento.INGRESO);
                    } 
                }
                // A type change also discards the chosen client and document, passing null to
                // setDocumento.
                cliente = null;
                documento = null;
                setDocumento(documento);
                fireTableCellUpdated(rowIndex, colIndex);
                break;
            case "caja":
                if (value!=null) {
                    caja = (Cajas)value;
                } else {
                    caja = null;
                }
                fireTableCellUpdated(rowIndex, colIndex);
                break;
            case "documento":
                documento=(Documentos)value;
                setDocumento(documento);
                fireTableCellUpdated(rowIndex, colIndex);
                break;
            case "docventa":
                // Once a sale is loaded the choice is ignored, keeping the shown document equal to
                // the sale's.
                if (venta == null) {
                    docventa = (Documentos) value;
                    fireTableCellUpdated(rowIndex, colIndex);
                }
                break;
            case "numdocventa":
                if (venta == null) {
                    // The sale document must be chosen first, since the search filters by
                    // docventa. A non-numeric value is reported and no search is made.
                    try {
                        // Trimming lets " 1502 " search for 1502; a null value becomes the text
                        // "null" and fails parsing.
                        buscarVenta(Long.parseLong(String.valueOf(value).trim()));
                    } catch (NumberFormatException ex) {
                        JOptionPane.showMessageDialog(null, "Número no válido: "+value, "Aviso",JOptionPane.INFORMATION_MESSAGE);
                    }
                    fireTableCellUpdated(rowIndex, colIndex);
                }
                break;
            case "almacen":
                getOperacion().setAlmacen((Almacenes)value);
                fireTableCellUpdated(rowIndex, colIndex); 
                break;
            case "cliente":
                cliente = (Clientes)value;
                // The NIT at (3,1) is derived from the client, so it is repainted as well.
                fireTableCellUpdated(3, 1); 
                fireTableCellUpdated(rowIndex, colIndex);
                break;
            case "nit": 
                // buscarCliente keeps the previous client when no enabled client has that NIT.
                if(value!=null){
                    buscarCliente(value.toString());
                    fireTableCellUpdated(3, 3); 
                    fireTableCellUpdated(rowIndex, colIndex);
                }
                break;
            default:
                super.setValueAt(value, rowIndex, colIndex);
                break;
        }
    }
    
    @Override
    public void clearData(){
        // tipodn is not reset here, so the chosen type stays in force across a clear.
        super.clearData();
        detalle=null;
        docventa=null;
        caja = null;
        datoscliList = new ArrayList<>();
        // modeloProd is null when setCellEditor threw before creating it; otherwise the item
        // search drops the old sale's lines.
        if (modeloProd != null) {
            modeloProd.setVenta(null);
            modeloProd.cargarDatos();
        }
        venta=null;
        cliente=null;
        notac=null;
    }

    @Override
    public String getModelName() {
        return "DatosDev";
    }

    public Devoluciones getOperacionDn() {
        return (Devoluciones)getObject();
    }

    /**
     * Loads an existing record; caja is copied only when the record has a cash operation, and the
     * client data and item search are not reloaded here.
     */
    public void setOperacionDn(Devoluciones operacion) {
        super.setObject(operacion);
        if(operacion.getOperacionCaja() != null){
            caja = operacion.getOperacionCaja().getCaja();
        }
        venta = operacion.getVenta();
        tipodn = operacion.getTipoDn();
    }

    public List<DatosClientes> getDatosList() {
        return datoscliList;
    }

    public TipoDevolucion getTipoDn() {
        return tipodn;
    }

    public void setTipoDn(TipoDevolucion tipo) {
        this.tipodn = tipo;
    }

    public Cajas getCaja() {
        return caja;
    }

    public void setCaja(Cajas caja) {
        this.caja = caja;
    }

    public Clientes getCliente() {
        return cliente;
    }

    public void setCliente(Clientes cliente) {
        this.cliente = cliente;
    }

    public NotasCreditoC getNotaC() {
        return notac;
    }

    public void setNotaC(NotasCreditoC notac) {
        this.notac = notac;
    }

    public DetalleOperacion getDetalle() {
        return detalle;
    }
    
    @Override
    public void setCellEditor(){
        // Each call replaces the whole editor set and resets caja; an exception is logged and
        // skips the remaining registrations, leaving those cells without their editor.
        cellEditor = new SpanCellEditor();
        caja = null;
        EntityManager em=DBM.getEntityManagerFactory().createEntityManager();
        try {
                JComboBox comboc =new JComboBox();
                // The leading null item lets the caja be left empty; without a session terminal it
                // is the only choice.
                comboc.addItem(null);
                if(SBSesion.getInstance().getTerminal()!=null){
                    Query qrCaja = em.createQuery("SELECT a.idcaja FROM AsignacionCajas a WHERE a.idterminal = :terminal", Cajas.class);
                    qrCaja.setParameter("terminal", SBSesion.getInstance().getTerminal());
                    List<Cajas> cajaslist = qrCaja.getResultList();
                    // Sin cajas asignadas a la terminal se ofrecen todas las habilitadas
                    if(cajaslist.isEmpty()){
                        qrCaja = em.createQuery("SELECT c FROM Cajas c WHERE c.estado = :estado ORDER BY C.descripcion",Cajas.class);
                        qrCaja.setParameter("estado",TipoEstado.HABILITADO.getValue());
                        cajaslist = qrCaja.getResultList();
                    }
                    for (Cajas item : cajaslist) {
                        comboc.addItem(item);
                    }
                }
                cellEditor.setEditor(0,1, new DefaultCellEditor(new JComboBox(TipoDevolucion.values())));
                cellEditor.setEditor(0,3, new DefaultCellEditor(comboc));

                // Documents offered for the original sale are the enabled ones of the four sale
                // types.
                Query qr = em.createQuery("SELECT d FROM Documentos d WHERE (d.tipo = :tipo1 OR d.tipo = :tipo2 OR d.tipo = :tipo3 OR d.tipo = :tipo4) AND d.estado = :estado ORDER BY d.descripcion",Documentos.class);
                qr.setParameter("tipo1",TipoDocumento.VENTA.getValue());
                qr.setParameter("tipo2",TipoDocumento.VENTA_CREDITO.getValue());
                qr.setParameter("tipo3",TipoDocumento.VENTA_CUENTA.getValue());
                qr.setParameter("tipo4",TipoDocumento.VENTA_NDI.getValue());
                qr.setParameter("estado",TipoEstado.HABILITADO.getValue());
                List<Documentos> doclist=qr.getResultList();
                JComboBox combodoc =new JComboBox();
                for (Documentos doc :doclist) 
                    combodoc.addItem(doc);
                cellEditor.setEditor(2,1, new DefaultCellEditor(combodoc));

                // Item search at (4,1), bound to a sale later through setVenta.
                modeloProd =new SearchDetalleVentaTableModel();
                editorp = new SearchCellEditor(modeloProd);
                editorp.setSize(650, 200);
                cellEditor.setEditor(4,1, editorp);

                cellEditor.setEditor(1, 7, new JDateChooserCellEditor());

                qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.tipo = :tipo AND a.estado = :estado ORDER BY a.descripcion",Almacenes.class);
                qr.setParameter("tipo", TipoAlmacen.SALA_DE_VENTAS.getValue());
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                List<Almacenes> resultlist = qr.getResultList();
                // The first enabled sales-room warehouse in description order becomes the default
                // almacen.
                if(!resultlist.isEmpty()) almacen=resultlist.get(0);
                cellEditor.setEditor(3,7, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));

                // Client search editor for (3,3), its list loaded once here.
                SearchClientesTableModel modelocli = new SearchClientesTableModel(DBM.getDataBaseManager());
                SearchCellEditor editorc = new SearchCellEditor(modelocli,1);
                modelocli.cargarDatos();
                editorc.setSize(650, 200);
                cellEditor.setEditor(3,3, editorc);
        } catch (Exception ex) {
            Logger.getLogger(DevolucionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    public Ventas getVenta() {
        return venta;
    }
    
    /**
     * venta must not be null, since it is read for the client, the warehouse and the item search,
     * which is reloaded with that sale's lines.
     */
    private void setVenta(Ventas venta) {
        this.venta=venta;
        setDatosVarios(venta.getCliente());
        getOperacion().setAlmacen(venta.getAlmacen());
        modeloProd.setVenta(venta);
        modeloProd.cargarDatos();
    }

    private void setDatosVarios(Clientes cliente){
        EntityManager em=DBM.getEntityManagerFactory().createEntityManager();
        try {
            // On failure datoscliList keeps its earlier value, which is the empty list when
            // reached through buscarVenta.
            Query qr = em.createQuery("SELECT d FROM DatosClientes d WHERE d.idcliente = :cliente",DatosClientes.class);
            qr.setParameter("cliente",cliente);
            datoscliList=qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(DevolucionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    private void buscarVenta(Long numero){
        EntityManager em=DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Only OPERADO sales with the chosen document and number match; with several matches
            // the first returned is used.
            Query qr=em.createQuery("SELECT v From Ventas v WHERE v.iddocumento = :documento AND v.numero = :numero AND v.estado = :estado", Ventas.class);
            qr.setParameter("documento", docventa);
            qr.setParameter("numero", numero);
            qr.setParameter("estado",TipoEstadoOpe.OPERADO.getValue());
            List<Ventas> ventaslist=qr.getResultList();
            if(!ventaslist.isEmpty()){
                // clearData runs before setVenta so the found sale's data is not wiped; it also
                // clears docventa, which getValueAt then takes from the sale.
                clearData();
                setVenta(ventaslist.get(0));
            } else {
                JOptionPane.showMessageDialog(null, "No se encontró "+docventa+" No. "+numero, "Aviso",JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            Logger.getLogger(DevolucionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Rebuilds the document combo at (1,1) for the given type; under NOTA_INTERNA only documents
     * with no tipodte are listed.
     */
    private void setDocsEditor(TipoDocumento tipodoc){
        EntityManager em=DBM.getEntityManagerFactory().createEntityManager();
        try {
            JComboBox combod = new JComboBox();
            Query qr;
            if(tipodn == TipoDevolucion.NOTA_INTERNA){
                qr=em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.tipodte IS NULL AND d.estado = :estado ORDER BY d.descripcion",Documentos.class);
            } else {
               qr=em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion",Documentos.class); 
            }
            qr.setParameter("tipo", tipodoc.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Documentos> doclist=qr.getResultList();
            for (Documentos doc :doclist) combod.addItem(doc);
            cellEditor.setEditor(1, 1, new DefaultCellEditor(combod));
        } catch (Exception ex) {
            Logger.getLogger(DevolucionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * At most one enabled client is taken, the first by name among those with that NIT; no match
     * or an error leaves cliente as it was.
     */
    private void buscarCliente(String nit){
        EntityManager em=DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr=em.createQuery("SELECT c FROM Clientes c WHERE c.nit = :nit AND c.estado = :estado ORDER BY c.nombre", Clientes.class);
            qr.setMaxResults(1);
            qr.setParameter("nit", nit);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Clientes> resultlist = qr.getResultList();
            if(!resultlist.isEmpty()) cliente=resultlist.get(0);
        } catch (Exception ex) {
            Logger.getLogger(DevolucionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
