/*
 * Persists warehouse operations together with their cash side in one JPA transaction, and later
 * reverses or erases them. Callers first load state through the setters (the setSaveData and
 * setDeleteData overloads and the flag setters), then call saveData, annulData or deleteData. Each
 * of these opens a transaction, runs the private save, annul or delete step, and commits or rolls
 * back. The steps share the fields as input, along with id counters read at the start of saveData
 * and annulData; each counter is handed out and then incremented as new records are persisted.
 * Stock lives in Inventario rows adjusted line by line, transfers and productions get a mirror
 * operation in the destination warehouse, and annulment answers every operation with reversing
 * records instead of deleting it.
 */
package brimevel.ctr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import nescer.system.DataBaseManager;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.DatosOperacion;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Inventario;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.ent.Produccion;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.ent.ComprasCredito;
import brimevel.ent.CostosCompra;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.Despachos;
import brimevel.ent.DetalleDespacho;
import brimevel.ent.Devoluciones;
import brimevel.ent.DocumentosPago;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.ent.MovGasto;
import brimevel.ent.MovSerie;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoDespacho;
import brimevel.enu.TipoEstadoDoc;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Series;
import brimevel.prd.ent.Servicios;
import brimevel.prd.enu.TipoEstadoSer;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.utl.Tools;

/**
 * Instances hold state. Fields set by earlier setter calls stay set until they are overwritten, so
 * a reused instance carries old lists and flags into its next saveData, annulData or deleteData
 * call.
 */
public class OperacionesJPA implements Serializable {

    /**
     * Supplies the entity manager factory, the creation timestamp, and the ids for dispatches and
     * accounts. saveData and annulData take their main id counters from DBM.getDataBaseManager()
     * instead.
     */
    private DataBaseManager dbm = null;
    /**
     * Cash operation written by save. It is persisted with a fresh id when it has none and merged
     * otherwise, and new cash, bank, account and gasto movements are linked to it.
     */
    private OperacionesCaja operacioncaja ;
    /**
     * Cash operation to reverse or erase when annul or delete has no warehouse operation supplying
     * one. Ventas, Compras and Devoluciones replace it with their own getOperacionCaja, even when
     * that is null.
     */
    private OperacionesCaja operacioncajadel ;
    private CertificacionFEL certificacion;
    /**
     * Date given to the reversing warehouse and cash operations that annul creates. It is set only
     * through the setDeleteData overloads.
     */
    private Date fecha ;
    /**
     * When true, save advances the document correlative even for an operation that already has an
     * id.
     */
    private boolean savedoc;
    /**
     * When true, annul, delete and the fold-in pass of save keep ComprasCredito and VentasCredito
     * rows instead of removing them.
     */
    private boolean flagpagos;
    /**
     * State written to payment documents touched by annul and delete. When it is null, annul falls
     * back to EN_COBRO and delete leaves the state unchanged.
     */
    private TipoEstadoDoc tipoEstado ;
    private CuentaClientes cuentaC ;
    private CuentaProveedores cuentaP ;
    /**
     * In save, each cash movement is persisted, merged or removed according to its amount. In
     * annul and delete with no cash operation, the first element is treated as a standalone
     * movement to erase together with its MovGasto rows.
     */
    private List<MovCaja> movcajaList ;
    private List<MovBanco> movbancoList ;
    private List<MovGasto> movgastoList ;
    private List<CostosCompra> costosList ;
    private List<MovCuentaP> movcuentapList ;
    private List<MovCuentaC> movcuentacList ;
    /**
     * Lines removed in the editor. save appends them to detalleList so that the line loop can
     * remove the ones flagged isDelete.
     */
    private List<DetalleOperacion> deleteList ;
    private List<DetalleOperacion> detalleList ;
    private OperacionesAlmacen operacion ;
    /**
     * Operations to annul or delete. When null, annul and delete run their loop once with no
     * warehouse operation, so only the cash and standalone-movement steps can act.
     */
    private List<OperacionesAlmacen> delOpeList ;
    /**
     * Earlier operations folded into the one being saved. Their lines are copied into it and
     * neutralised, and the exit quantities go back to stock.
     */
    private List<OperacionesAlmacen> upOpeList ;
    private List<Series> seriesList;
    /**
     * save casts each element to DatosOperacion, so anything else in the list fails the cast
     * inside the transaction.
     */
    private List<?> datosvariosList;
    private List<NotasCreditoC> notascList;
    private List<Cotizaciones> pedidosList;
    /**
     * Forces the line and stock pass in save for an existing sale or purchase, which otherwise
     * skips it.
     */
    private boolean flagDet;
    /**
     * On entries, moves pending temporary costs into product, derivative and inventory costs.
     */
    private boolean updateCostos;
    /**
     * Gives each line the same entry and exit quantity and skips the stock update for it.
     */
    private boolean flagSame;
    /**
     * State given to every quotation in pedidosList at the end of save.
     */
    private TipoEstadoOpe estadoP;
    /**
     * Highest line order already in use. New lines are numbered from maxorden + 1.
     */
    private short maxorden;
    /**
     * Next ids for new warehouse operations, cash operations, payment documents and series. They
     * are read once before the transaction and incremented after each use, so several new records
     * in one transaction get distinct ids.
     */
    private Integer idoperacion;
    private Integer idoperacionc;
    private Integer iddocpago;
    private Integer idserie;
    
    /**
     * Only the database manager comes from the caller. Every list and target starts null and every
     * flag starts off; estadoP is the one field with a non-empty default.
     */
    public OperacionesJPA(DataBaseManager dbm) {
        
        this.dbm = dbm;
        this.fecha = null;
        this.operacioncaja = null;
        this.savedoc = false;
        this.flagpagos = false;
        this.operacioncajadel = null;
        this.tipoEstado = null;
        this.cuentaC = null;
        this.cuentaP = null;
        this.operacion = null;
        this.deleteList = null;
        this.detalleList = null;
        this.costosList = null;
        this.movcajaList = null;
        this.movbancoList = null;
        this.movgastoList = null;
        this.movcuentapList = null;
        this.movcuentacList = null;
        this.certificacion = null;
        this.delOpeList = null;
        this.upOpeList = null;
        this.datosvariosList = null;
        this.seriesList = null;
        this.notascList = null;
        this.pedidosList = null;
        this.flagDet = false;
        this.updateCostos = false;
        this.flagSame = false;
        this.maxorden = 0;
        this.estadoP = TipoEstadoOpe.ANULADO;
    }
    
    /**
     * Creates a new manager on every call, never a shared one, and each caller closes what it
     * gets. save, annul and delete use one manager for the transaction and a second one for read
     * queries. Because of that, the queries read stored rows rather than changes still pending in
     * the transaction, and entities they return must be merged or referenced through the
     * transactional manager.
     */
    public EntityManager getEntityManager() {
        return dbm.getEntityManagerFactory().createEntityManager();
    }
    
    /**
     * Passing true keeps credit records when operations are annulled, deleted or folded in through
     * upOpeList.
     */
    public void setNoEliminarPagos(boolean value){
        flagpagos = value;
    }
    
    /**
     * Lets an edit of an existing operation still advance the document correlative past the number
     * it takes.
     */
    public void setSaveDoc(boolean value) {
        savedoc = value;
    }
    
    /**
     * Stores only the warehouse side and sets the cash operation and the cash and bank lists to
     * null. Account and account-movement fields from an earlier call are left as they were.
     */
    public void setSaveData(OperacionesAlmacen operacion, List<DetalleOperacion> detallelist) {
        setSaveData(operacion, detallelist, null, null, null);
    }
    
    public void setSaveData(OperacionesAlmacen operacion, List<DetalleOperacion> detallelist, 
            OperacionesCaja operacioncaja, List<MovCaja> movcajalist) {
        setSaveData(operacion, detallelist, operacioncaja, movcajalist, null);
    }
    
    public void setSaveData(OperacionesAlmacen operacion, List<DetalleOperacion> detallelist, 
            OperacionesCaja operacioncaja) {
        setSaveData(operacion, detallelist, operacioncaja, null, null);
    }
    
    /**
     * Cash-only save: the warehouse operation and its lines are cleared, so save skips the whole
     * warehouse and stock part.
     */
    public void setSaveData(OperacionesCaja operacioncaja, List<MovCaja> movcajalist, List<MovBanco> movbancolist) {
        setSaveData(null, null, operacioncaja, movcajalist, movbancolist);
    }
    
    /**
     * Sets the supplier account before delegating, because the private overload does not touch
     * account fields.
     */
    public void setSaveData(OperacionesCaja pago, List<MovCaja> movcajalist, List<MovBanco> movbancolist,
            CuentaProveedores cuentap) {
        this.cuentaP = cuentap;
        setSaveData(null, null, pago, movcajalist, movbancolist);
    }
    
    /**
     * Routes the untyped list by the class of its first element. MovCuentaP and MovCuentaC go to
     * their account-movement lists; anything else, including an empty list, is stored as gasto
     * movements. Example: a list whose first element is a MovCuentaC sets movcuentacList and
     * leaves movgastoList untouched.
     */
    public void setSaveData(OperacionesCaja operacioncaja, List<MovCaja> movcajalist, List<MovBanco> movbancolist,
            List<?> movlist) {
        if(movlist != null){
            if(!movlist.isEmpty() && movlist.get(0) instanceof MovCuentaP)
                this.movcuentapList = (List<MovCuentaP>)movlist;
            else if(!movlist.isEmpty() && movlist.get(0) instanceof MovCuentaC)
                this.movcuentacList = (List<MovCuentaC>)movlist;
            else
                this.movgastoList = (List<MovGasto>)movlist;
        }
        setSaveData(null, null, operacioncaja, movcajalist, movbancolist);
    }
    
    /**
     * Sets the client account before delegating, because the private overload does not touch
     * account fields.
     */
    public void setSaveData(OperacionesCaja pago, List<MovCaja> movcajalist, List<MovBanco> movbancolist,
            CuentaClientes cuentac) {
        this.cuentaC = cuentac;
        setSaveData(null, null, pago, movcajalist, movbancolist);
    }
    
    /**
     * Purchase variant. It also keeps the supplier account, its movements and the extra purchase
     * costs handled in the CostosCompra pass of save.
     */
    public void setSaveData(OperacionesAlmacen operacion, List<DetalleOperacion> detallelist, 
            OperacionesCaja operacioncaja, List<CostosCompra> costoslist, List<MovCaja> movcajalist, 
            List<MovBanco> movbancolist, CuentaProveedores cuentap, List<MovCuentaP> movlist) {
        this.cuentaP = cuentap;
        this.movcuentapList = movlist;
        this.costosList = costoslist;
        setSaveData(operacion, detallelist, operacioncaja, movcajalist, movbancolist);
    }
    
    /**
     * Sales variant. It also keeps the client account and its movements, which save writes under
     * the cash operation.
     */
    public void setSaveData(OperacionesAlmacen operacion, List<DetalleOperacion> detallelist, 
            OperacionesCaja operacioncaja, List<MovCaja> movcajalist, List<MovBanco> movbancolist,
            CuentaClientes cuentac, List<MovCuentaC> movlist) {
        this.cuentaC = cuentac;
        this.movcuentacList = movlist;
        setSaveData(operacion, detallelist, operacioncaja, movcajalist, movbancolist);
    }
    
    /**
     * Every public save overload ends here. These five fields are always overwritten, with null
     * for any part the overload does not take.
     */
    private void setSaveData(OperacionesAlmacen operacion, List<DetalleOperacion> detallelist, 
            OperacionesCaja operacioncaja, List<MovCaja> movcajalist, List<MovBanco> movbancolist) {
        this.operacion = operacion;
        this.detalleList = detallelist;
        this.operacioncaja = operacioncaja;
        this.movcajaList = movcajalist;
        this.movbancoList = movbancolist;
    }
    
    /**
     * Wraps a single operation in a list and uses the operation's own date for the reversing
     * records.
     */
    public void setDeleteData(OperacionesAlmacen operacion) {
        List<OperacionesAlmacen> operacioneslist = new ArrayList<>();
        operacioneslist.add(operacion);
        setDeleteData(operacioneslist, null, operacion.getFecha(), null);
    }
    
    public void setDeleteData(OperacionesAlmacen operacion, Date fecha) {
        List<OperacionesAlmacen> operacioneslist = new ArrayList<>();
        operacioneslist.add(operacion);
        setDeleteData(operacioneslist, null, fecha, null);
    }
    
    /**
     * Passes a null date, so any reversing records annul creates get no date. deleteData does not
     * read the date.
     */
    public void setDeleteData(Compras compra) {
        List<OperacionesAlmacen> operacioneslist = new ArrayList<>();
        operacioneslist.add(compra);
        setDeleteData(operacioneslist, null, null, null);
    }
    
    public void setDeleteData(Ventas venta, Date fecha) {
        List<OperacionesAlmacen> operacioneslist = new ArrayList<>();
        operacioneslist.add(venta);
        setDeleteData(operacioneslist, null, fecha, null);
    }
    
    public void setDeleteData(Devoluciones devolucion, Date fecha) {
        List<OperacionesAlmacen> operacioneslist = new ArrayList<>();
        operacioneslist.add(devolucion);
        setDeleteData(operacioneslist, null, fecha, null);
    }
    
    public void setDeleteData(OperacionesCaja operacioncaja, Date fecha) {
        setDeleteData(null, operacioncaja, fecha, null);
    }
    
    public void setDeleteData(OperacionesCaja operacioncaja, Date fecha, TipoEstadoDoc tipo) {
        setDeleteData(null, operacioncaja, fecha, tipo);
    }
    
    /**
     * Keeps only one movement, the cash one when both are given. The three-argument call clears
     * delOpeList, operacioncajadel, fecha and tipoEstado, so annul and delete see only the
     * standalone movement.
     */
    public void setDeleteData(MovCaja movcaja, MovBanco movbanco) {
        if(movcaja != null){
            movcajaList = new ArrayList<>();
            movcajaList.add(movcaja);
        }
        else if(movbanco != null){
            movbancoList = new ArrayList<>();
            movbancoList.add(movbanco);
        }
        setDeleteData(null, null, null);
    }
    
    /**
     * All delete overloads end here. The four fields are always overwritten, with null for the
     * parts a caller leaves out.
     */
    public void setDeleteData(List<OperacionesAlmacen> operacionlist, OperacionesCaja operacioncaja, Date fecha, TipoEstadoDoc tipo) {
        this.delOpeList = operacionlist;
        this.operacioncajadel = operacioncaja;
        this.fecha = fecha;
        this.tipoEstado = tipo;
    }
    
    public void setDeleteList(List<DetalleOperacion> deletelist) {
        this.deleteList = deletelist;
    }
    
    public void setCertificacion(CertificacionFEL certificacion){
        this.certificacion = certificacion;
    }
    
    public void setUpdateList(List<OperacionesAlmacen> operacionlist) {
        this.upOpeList = operacionlist;
    }
    
    public void setDatosVarios(List<?> datosvarioslist){
        this.datosvariosList = datosvarioslist;
    }
    
    public void setSeriesList(List<Series> serieslist){
        this.seriesList = serieslist;
    }
    
    public void setNotasCList(List<NotasCreditoC> notaslist){
        this.notascList = notaslist;
    }
    
    /**
     * The state is applied to every quotation in the list, after everything else in save.
     */
    public void setPedidosList(List<Cotizaciones> pedidoslist, TipoEstadoOpe estado) {
        this.pedidosList = pedidoslist;
        this.estadoP = estado;
    }
    
    public void setActualizarDetalle(boolean value) {
        this.flagDet = value;
    }
    
    public void setActualizarCostos(boolean value){
        this.updateCostos = value;
    }
    
    public void setIgualarEntSal(boolean value){
        this.flagSame = value;
    }
    
    /**
     * Example: with value 3, the first new line saved gets order 4, the next one 5.
     */
    public void setMaxOrden(short value){
        this.maxorden = value;
    }
    
    /**
     * Validation runs outside the transaction, and a failure returns false without touching the
     * database. The four id counters are read before the transaction begins. Any annulment queued
     * in delOpeList runs inside the same transaction before save, so an edit that replaces an old
     * operation commits or rolls back as one unit.
     */
    public boolean saveData() {
        
        boolean result = false;
        if(validarDatos(operacion)){
            idoperacion = DBM.getDataBaseManager().getIdClass(OperacionesAlmacen.class);
            idoperacionc = DBM.getDataBaseManager().getIdClass(OperacionesCaja.class);
            iddocpago = DBM.getDataBaseManager().getIdClass(DocumentosPago.class);
            idserie = DBM.getDataBaseManager().getIdClass(Series.class);
            EntityManager em = null;
            try {
                em = getEntityManager();
                em.getTransaction().begin();
                if(delOpeList != null)
                    annul(em );
                // save returns false on a numbering conflict. The transaction then stays active
                // and is rolled back in finally, and saveData returns false.
                if(save(em )){
                    em.getTransaction().commit();
                    // Detaches the committed entities, so the manager being closed holds nothing
                    // further.
                    em.clear();
                    result = true;
                }
            } catch (Exception ex) {
                Logger.getLogger(OperacionesJPA.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "No se pudo Guardar la Operación.", "Error", JOptionPane.ERROR_MESSAGE) ;

            }finally{
                // Covers both a thrown exception and a false result from save; a committed
                // transaction is no longer active and is skipped.
                if(em != null && em.getTransaction().isActive())
                    em.getTransaction().rollback();
                if(em != null)
                    em.close();
            }
        }
        
        return result;
    }
    
    /**
     * Unlike saveData, there is no validation and no series counter; only the three counters annul
     * can hand out are read. It annuls whatever delOpeList, operacioncajadel or the standalone
     * movement lists hold.
     */
    public boolean annulData(){
        boolean result = false; 
        idoperacion = DBM.getDataBaseManager().getIdClass(OperacionesAlmacen.class);
        idoperacionc = DBM.getDataBaseManager().getIdClass(OperacionesCaja.class);
        iddocpago = DBM.getDataBaseManager().getIdClass(DocumentosPago.class);
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            annul(em );
            em.getTransaction().commit();
            result = true;
        } catch (Exception ex) {
            Logger.getLogger(OperacionesJPA.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "No se pudo Anular la Operación.", "Error", JOptionPane.ERROR_MESSAGE) ;

        }finally{
            if(em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            if(em != null)
                em.close();
        }
        return result;
    }
    
    /**
     * No id counters are read, because delete only removes existing rows and updates stock and
     * documents.
     */
    public boolean deleteData(){
        boolean result = false;
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            delete(em );
            em.getTransaction().commit();
            result = true;
        } catch (Exception ex) {
            Logger.getLogger(OperacionesJPA.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "No se pudo Eliminar la Operación.", "Error", JOptionPane.ERROR_MESSAGE) ;

        }finally{
            if(em != null && em.getTransaction().isActive())
                em.getTransaction().rollback();
            if(em != null)
                em.close();
        }
        return result;
    }
    
    /**
     * Writes everything in a fixed order: numbering, the cash operation, the warehouse operation
     * and its dispatch, lines and stock, purchase costs, transfer and production mirrors,
     * folded-in operations, cash and bank movements, accounts and their movements, extra data,
     * credit notes, series and quotations. The cash operation is written before the warehouse
     * operation so sales, purchases and returns can link to its managed instance. Returns false
     * only when a document number cannot be used; every other problem reaches saveData as an
     * exception.
     */
    private boolean save(EntityManager em ){
        // Read-only manager for inventory and detail queries. It is opened only when a warehouse
        // operation is present and closed in finally.
        EntityManager emq = null;
        Query qr;
        List<Inventario> resultlist;
        DetalleOperacion detalleope ;
        try{
            Date fechacr = dbm.getFechaCr();
            double montopago = 0.0;
            TipoDocumento tipo = TipoDocumento.NINGUNO;
            String descripopecaja = null;
            // The payment date defaults to the system date and is replaced by the cash operation's
            // date. It dates the new account movements further down.
            Date fechapago = SistemaSTM.getInstance().getDate();
            Despachos despacho = null;
            if(operacioncaja != null){
                fechapago = operacioncaja.getFecha();
                descripopecaja = operacioncaja.getDescripcion();
            }
            if(operacion != null){
                operacion.setUsuario(SBSesion.getInstance().getUsuario());
                // An operation saved without lines gets an empty list, so the loops below run zero
                // times instead of failing.
                if(detalleList == null)
                    detalleList = new ArrayList<>();
                if(operacion.getEstado() == null)
                    operacion.setEstado(TipoEstadoOpe.OPERADO);
                // Deleted lines join the working list so that the line loop can remove those still
                // flagged isDelete.
                if(deleteList != null)
                    detalleList.addAll(deleteList);
                if(operacion.getDocumento() != null){
                    // Numbering runs for documents with an automatic correlative or with no DTE
                    // type. A DTE document with correlative 0 keeps the number it already has.
                    if(operacion.getDocumento().getCorrelativo() > 0 || operacion.getDocumento().getTipoDTE() == null){
                        tipo = operacion.getDocumento().getTipo();
                        long numero = Tools.getNumeroOpe(operacion);
                        // -1 marks a number that cannot be used. Returning false leaves the
                        // transaction to be rolled back by saveData.
                        if(numero == -1)
                            return false;
                        // The correlative moves past the number taken only when that number is not
                        // below it. This happens for new operations with automatic numbering, or
                        // for any operation when savedoc is set. Example: correlative 20 and
                        // number 20 set the correlative to 21; number 18 leaves it at 20.
                        if((savedoc || (operacion.getIdoperacion() == null && operacion.getDocumento().getCorrelativo() > 0)) 
                                && numero >= operacion.getDocumento().getCorrelativo()){
                            operacion.getDocumento().setCorrelativo(numero+1);
                            em.merge(operacion.getDocumento());
                        }
                        operacion.setNumero(numero);
                    }
                    // A cash operation without its own description is labelled "Pago" followed by
                    // the document and the number just assigned to the operation.
                    if(descripopecaja == null || descripopecaja.isEmpty()){
                        descripopecaja = "Pago " + operacion.getDocumento() + " No. " 
                            + operacion.getNumero();
                    }
                }
            }
            if(operacioncaja != null){
                // Finds the first free number for the cash document; see getNumeroOpe.
                if(operacioncaja.getDocumento() != null){
                    long numero = getNumeroOpe(operacioncaja);
                    if(numero == -1)
                        return false;
                    // Unlike the warehouse document, this correlative is set to number + 1
                    // whenever it is automatic, with no comparison against its current value.
                    if(operacioncaja.getDocumento().getCorrelativo() > 0){
                        operacioncaja.getDocumento().setCorrelativo(numero+1);
                        em.merge(operacioncaja.getDocumento());
                    }
                    operacioncaja.setNumero(numero);
                }
                operacioncaja.setDescripcion(descripopecaja);
                // New cash operations take the next counter value and the creation date. Existing
                // ones are merged, and the managed copy replaces the field so later links point at
                // it.
                if(operacioncaja.getIdoperacion() == null){
                    operacioncaja.setIdoperacion(idoperacionc);
                    idoperacionc++;
                    operacioncaja.setFechaCr(fechacr);
                    em.persist(operacioncaja);
                }
                else
                    operacioncaja = em.merge(operacioncaja);
            }
            if(operacion != null){
                // Purchases, sales and returns get a reference to the cash operation saved above,
                // which may be null.
                if(operacion instanceof Compras)
                    ((Compras)operacion).setOperacionCaja(operacioncaja);
                else if(operacion instanceof Ventas){
                    Ventas venta = (Ventas)operacion;
                    venta.setOperacionCaja(operacioncaja);
                    // A sale made from a quotation closes that quotation by marking it OPERADO.
                    if(venta.getCotizacion() != null){
                        venta.getCotizacion().setEstado(TipoEstadoOpe.OPERADO);
                        em.merge(venta.getCotizacion());
                    }
                    // Dispatch records are created only for new sales and only in the two dispatch
                    // modes. The header is filled and persisted once the operation itself is
                    // stored.
                    if((Sistema.getInstance().getDespacho() == TipoDespacho.POR_ALMACEN || 
                            Sistema.getInstance().getDespacho() == TipoDespacho.POR_CLIENTE) && venta.getIdventa() == null ){
                        despacho = new Despachos();
                        despacho.setCliente(venta.getCliente());
                    }
                }
                else if(operacion instanceof Devoluciones){
                    Devoluciones operaciondn = (Devoluciones)operacion;
                    operaciondn.setOperacionCaja(operacioncaja);
                    // Returns get a dispatch only in POR_CLIENTE mode and only when they carry a
                    // client credit note; that note's client becomes the dispatch client.
                    if(Sistema.getInstance().getDespacho() == TipoDespacho.POR_CLIENTE && operaciondn.getNotaCliente() != null){
                        despacho = new Despachos();
                        despacho.setCliente(operaciondn.getNotaCliente().getCliente());
                    }
                }
                // Documents with a DTE type get an uppercase random UUID the first time; an
                // existing UUID is kept on later saves.
                if(operacion.getDocumento() != null && operacion.getDocumento().getTipoDTE() != null && operacion.getUUID() == null){
                    String uuid = UUID.randomUUID().toString().toUpperCase();
                    operacion.setUUID(uuid);
                }
                // setNew(true) lets the line loop below run for a new operation and is cleared
                // inside that loop. New operations take the next warehouse counter value and the
                // creation date.
                if(operacion.getIdoperacion() == null){
                    operacion.setIdoperacion(idoperacion);
                    idoperacion++;
                    operacion.setFechaCr(fechacr);
                    operacion.setNew(true);
                    em.persist(operacion);
                }
                else
                    operacion = em.merge(operacion);
                // The dispatch copies document, number and date from the stored operation. Its id
                // comes from one dbm call per dispatch rather than from a preloaded counter.
                if(despacho != null){
                    despacho.setDocumento(operacion.getDocumento());
                    despacho.setNumero(operacion.getNumero());
                    despacho.setFecha(operacion.getFecha());
                    despacho.setFechaCr(fechacr);
                    despacho.setOperacion(operacion);
                    despacho.setIddespacho(dbm.getIdClass(Despachos.class));
                    em.persist(despacho);
                }
                // Order numbers for lines added in this save start right after maxorden.
                short orden = (short)(maxorden + 1);
                // A production still EN_PROCESO handles its production lines in this loop instead
                // of in the production block below.
                boolean isproceso = operacion instanceof Produccion && operacion.getEstado() == TipoEstadoOpe.EN_PROCESO;
                // Cache of inventory rows touched in this save, one per product and warehouse, so
                // several lines of the same product accumulate on one row. The folded-in pass also
                // uses it, and it is written out once near the end.
                List<Inventario> inventariolist = new ArrayList<>();
                emq = getEntityManager();
                // Existing sales and purchases skip the line and stock pass unless
                // setActualizarDetalle(true) was called. Any new operation, and every other
                // document type, goes through it.
                if(operacion.isNew() || flagDet || (tipo != TipoDocumento.VENTA && tipo != TipoDocumento.COMPRA)){
                    operacion.setNew(false);
                    for(Iterator<DetalleOperacion> it = detalleList.iterator(); it.hasNext() ;){
                        detalleope = it.next();
                        DetalleOperacion detalle = detalleope;
                        // When operations are being folded in, each line is replaced by a fresh
                        // copy. The copy holds the original's product, derivative, exit quantity,
                        // prices, order, cost, seller and root id, and lines flagged for deletion
                        // are dropped.
                        if(upOpeList != null){
                            if(detalle.isDelete())
                                detalle = null;
                            else{
                                detalle = new DetalleOperacion();
                                detalle.setProducto(detalleope.getProducto());
                                detalle.setDerivado(detalleope.getDerivado());
                                detalle.setSalidaT(detalleope.getSalida());
                                detalle.setBono(detalleope.getBono());
                                detalle.setPrecio(detalleope.getPrecio(),Sistema.getInstance().getDecimalesPre());
                                detalle.setOrden(detalleope.getOrden());
                                detalle.setDescuento(detalleope.getDescuento(), Sistema.getInstance().getDecimalesPre());
                                detalle.setObservaciones(detalleope.getObservaciones());
                                detalle.setCosto(detalleope.getCosto());
                                detalle.setVendedor(detalleope.getVendedor());
                                detalle.setIdRaiz(detalleope.getIdRaiz());
                            }
                        }
                        // Production lines of a production that is not in process are left to the
                        // production block below.
                        if(detalle != null && (!detalle.isProduccion() || isproceso)){
                            // The line quantity is its entry, or its exit when the entry is zero.
                            // It decides whether a dispatch line and a stock change are written.
                            double cantidad = detalle.getEntrada();
                            if(cantidad == 0)
                                cantidad = detalle.getSalida();
                            // Setting both sides to the same quantity gives a zero net movement,
                            // and the stock step below is skipped for these lines.
                            if(flagSame){
                                detalle.setEntradaT(cantidad);
                                detalle.setSalidaT(cantidad);
                            }
                            // getSaldo is read before any merge. Its value is added to the stored
                            // stock before the line's own entry minus exit is applied.
                            double saldo = detalle.getSaldo();
                            // A line that carries another operation's id loses it, so it is stored
                            // as a new line of this operation.
                            if(detalle.getIddetalle().getIdoperacion()!= null && 
                                    !detalle.getIddetalle().getIdoperacion().equals(operacion.getIdoperacion()))
                                detalle.getIddetalle().setIdoperacion(null);
                            // Existing lines flagged isDelete are removed through a reference,
                            // because the instance in hand is not managed by this manager.
                            if(detalle.getIddetalle().getIdoperacion()!= null && detalle.isDelete()){
                                DetalleOperacion detalledel = em.getReference(DetalleOperacion.class, detalle.getIddetalle());
                                em.remove(detalledel);
                            }
                            else if(detalle.getIddetalle().getIdoperacion()!= null && detalle.getOrden() != 0){
                                if(detalle.getIddetalle().getIdoperacion()!= null){
                                    if(operacion instanceof Ventas && !flagSame)
                                        detalle.setEntradaT(0.0);
                                    detalle = em.merge(detalle);
                                }
                            }
                            else{
                                // New lines join this operation with the next order number, and
                                // the counter advances only here.
                                detalle.setOperacion(operacion);
                                detalle.setOrden(orden);
                                em.persist(detalle);
                                orden++;
                            }
                            // Each line with a quantity adds a dispatch line: the exit becomes
                            // debe and the entry becomes haber. The derivative replaces the
                            // product when there is one.
                            if(despacho != null && cantidad > 0){
                                DetalleDespacho detalledes = new DetalleDespacho();
                                detalledes.setDespacho(despacho);
                                detalledes.setProducto(detalle.getProducto());
                                if(detalle.getDerivado() != null)
                                    detalledes.setProducto(detalle.getDerivado());
                                detalledes.setUnidad(detalle.getUnidad());
                                detalledes.setDebe(detalle.getSalida());
                                detalledes.setHaber(detalle.getEntrada());
                                detalledes.setPrecio(detalle.getPrecio());
                                detalledes.setOrden(detalle.getOrden());
                                em.persist(detalledes);
                            }
                            // Services, combos and flagSame lines do not move stock.
                            if(!flagSame && cantidad > 0 && !(detalle.getProducto() instanceof Servicios) && 
                                    !(detalle.getProducto() instanceof Combos)){
                                Inventario inventario = null;
                                // Linear lookup in the cache. Setting index to the size ends the
                                // loop at the first match.
                                for (int index = 0; index < inventariolist.size(); index++) {
                                    if(inventariolist.get(index).getProducto().equals(detalle.getProducto()) && 
                                            inventariolist.get(index).getAlmacen().equals(operacion.getAlmacen())){
                                        inventario = inventariolist.get(index);
                                        index = inventariolist.size();
                                    }
                                }
                                // On a cache miss the row is read through the query manager and
                                // cached. When no row exists, inventario stays null and a new one
                                // is built below.
                                if(inventario == null ){
                                    qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                                    qr.setParameter("producto", detalle.getProducto());
                                    qr.setParameter("almacen", operacion.getAlmacen());
                                    resultlist = qr.getResultList();
                                    if(!resultlist.isEmpty()){
                                        inventario = resultlist.get(0);
                                        inventariolist.add(inventario);
                                        // The earliest expiry date wins. The line's date replaces
                                        // the stored one when none is stored or when the line's
                                        // date is earlier.
                                        if(detalle.getFechaVen() != null && (inventario.getFechaVen() == null || 
                                                (inventario.getFechaVen() != null && detalle.getFechaVen().before(inventario.getFechaVen()))))
                                            inventario.setFechaVen(detalle.getFechaVen());
                                    }
                                }
                                if(inventario != null){
                                    // New stock = stored quantity + line saldo + entry - exit.
                                    // Example: stock 10, saldo 2, entry 0 and exit 5 give 10 + 2 =
                                    // 12, then 12 - 5 = 7.
                                    cantidad = inventario.getCantidad() + saldo;
                                    saldo = cantidad + (detalle.getEntrada() - detalle.getSalida());
                                    inventario.setCantidad(saldo);
                                    // The inventory cost moves only on entries, with
                                    // setActualizarCostos(true), and when a temporary cost is
                                    // pending.
                                    if(operacion.getTipo() == TipoOperacion.ENTRADA && updateCostos 
                                            && detalle.getProducto().getCostoTemp() != null)
                                        inventario.setCosto(detalle.getProducto().getCostoTemp());//actualizar costo
                                }
                                else{
                                    // A new row takes the warehouse of the line's operation, the
                                    // net movement as its quantity, and the product cost, or the
                                    // temporary cost when costs are being updated. Its key is
                                    // filled in when the cache is written out.
                                    inventario = new Inventario();
                                    inventario.setAlmacen(detalle.getOperacion().getAlmacen());
                                    inventario.setProducto(detalle.getProducto());
                                    saldo = detalle.getEntrada() - detalle.getSalida();
                                    inventario.setCantidad(saldo);
                                    inventario.setCosto(detalle.getProducto().getCosto());
                                    if(updateCostos && detalle.getProducto().getCostoTemp() != null)
                                        inventario.setCosto(detalle.getProducto().getCostoTemp());
                                    inventario.setFechaVen(detalle.getFechaVen());
                                    inventariolist.add(inventario);
                                }
                            }
                            // On entries with cost updating, a derivative takes the line cost and
                            // then any pending temporary and net costs. A plain product that is
                            // not a Derivados takes only its pending temporary costs.
                            if(operacion.getTipo() == TipoOperacion.ENTRADA && updateCostos){
                                if(detalle.getDerivado() != null){
                                    detalle.getDerivado().setCosto(detalle.getCosto());
                                    if(detalle.getDerivado().getCostoTemp() != null){
                                        detalle.getDerivado().setCosto(detalle.getDerivado().getCostoTemp());
                                        em.merge(detalle.getDerivado());
                                    }
                                    if(detalle.getDerivado().getCostoNetoTemp() != null){
                                        detalle.getDerivado().setCostoNeto(detalle.getDerivado().getCostoNetoTemp());
                                        em.merge(detalle.getDerivado());
                                    }
                                }//Los derivados no cambian el costo 
                                else if(!(detalle.getProducto() instanceof Derivados)){
                                    if(detalle.getProducto().getCostoTemp() != null){
                                        detalle.getProducto().setCosto(detalle.getProducto().getCostoTemp());
                                        em.merge(detalle.getProducto());
                                    }
                                    if(detalle.getProducto().getCostoNetoTemp() != null){
                                        detalle.getProducto().setCostoNeto(detalle.getProducto().getCostoNetoTemp());
                                        em.merge(detalle.getProducto());
                                    }
                                }
                            }
                            // Temporary costs are cleared on the product after each processed
                            // line, whether or not they were applied.
                            detalle.getProducto().setCostoTemp(null);
                            detalle.getProducto().setCostoNetoTemp(null);
                        }
                    }
                }
                // Purchase costs are renumbered from 1. Existing ones with zero amount are removed
                // and dropped from the list, and new ones with a positive amount are linked to the
                // operation, which must be a Compras here, and persisted. Other existing costs are
                // merged, while new ones with zero amount are skipped. Only kept costs advance the
                // order.
                if(costosList != null){
                    orden = 1;
                    for (Iterator<CostosCompra> it = costosList.iterator(); it.hasNext() ;) {
                        CostosCompra costo = it.next();
                        costo.setOrden(orden);
                        if(costo.getIdcosto().getIdcompra() != null && costo.getMonto() == 0.0){
                            CostosCompra costodel = em.getReference(CostosCompra.class, costo.getIdcosto());
                            em.remove(costodel);
                            it.remove();
                        }
                        else if(costo.getIdcosto().getIdcompra() == null && costo.getMonto() > 0.0){
                            costo.setCompra((Compras)operacion);
                            em.persist(costo);
                            orden++;
                        }
                        else if(costo.getIdcosto().getIdcompra() != null){
                            costo = em.merge(costo);
                            orden++;
                        }
                    }
                }
                if(operacion instanceof Traspasos){//los traspasos duplican el inventario
                    // The paired operation mirrors the transfer in the destination warehouse. It
                    // carries the same document, number, date and notes, state OPERADO, and the
                    // opposite direction: ENTRADA unless the source is ENTRADA.
                    Traspasos traspaso = ((Traspasos)operacion).getTraslado();
                    traspaso.setDocumento(operacion.getDocumento());
                    traspaso.setEstado(TipoEstadoOpe.OPERADO);
                    traspaso.setNumero(operacion.getNumero());
                    traspaso.setObservaciones(operacion.getObservaciones());
                    traspaso.setTipo(TipoOperacion.ENTRADA);
                    if(operacion.getTipo() == TipoOperacion.ENTRADA)
                        traspaso.setTipo(TipoOperacion.SALIDA);
                    traspaso.setFecha(operacion.getFecha());
                    traspaso.setTraslado((Traspasos)operacion);
                    // A new mirror takes the next warehouse id and is marked new so its lines are
                    // written exactly once. An existing mirror is only merged, and its lines are
                    // not rewritten on later saves.
                    if(traspaso.getIdtraspaso() == null){
                        traspaso.setNew(true);
                        traspaso.setIdoperacion(idoperacion);
                        idoperacion++;
                        traspaso.setFechaCr(fechacr);
                        em.persist(traspaso);
                    }
                    else
                        em.merge(traspaso);
                    List<Inventario> inventariolist2 = new ArrayList<>();
                    if(traspaso.isNew()){
                        traspaso.setNew(false);
                        // Each source line becomes a mirror line whose entry is the source exit,
                        // and that amount is added to the destination stock. A cache separate from
                        // the source one is used. Example: a source line with exit 4 raises
                        // destination stock 6 to 10.
                        for(Iterator<DetalleOperacion> it = detalleList.iterator(); it.hasNext() ;){
                            DetalleOperacion detalleope2 = it.next();
                            DetalleOperacion detalle = new DetalleOperacion();
                            detalle.setOperacion(traspaso);
                            detalle.setProducto(detalleope2.getProducto());
                            detalle.setCosto(detalleope2.getCosto());
                            detalle.setEntradaT(detalleope2.getSalida());
                            detalle.setPrecio(detalleope2.getPrecio(),Sistema.getInstance().getDecimalesPre());
                            detalle.setOrden(detalleope2.getOrden());
                            detalle.setDerivado(detalleope2.getDerivado());
                            em.persist(detalle);
                            Inventario inventario = null;
                            for (int index = 0; index < inventariolist2.size(); index++) {
                                if(inventariolist2.get(index).getProducto().equals(detalle.getProducto()) && 
                                    inventariolist2.get(index).getAlmacen().equals(traspaso.getAlmacen())){
                                    inventario = inventariolist2.get(index);
                                    index = inventariolist2.size();
                                }
                            }
                            if(inventario == null ){
                                qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                                qr.setParameter("producto", detalle.getProducto());
                                qr.setParameter("almacen", traspaso.getAlmacen());
                                resultlist = qr.getResultList();
                                if(!resultlist.isEmpty()){
                                    inventario = resultlist.get(0);
                                    inventariolist2.add(inventario);
                                }
                            }
                            if(inventario != null){
                                double saldo = inventario.getCantidad() + detalle.getEntrada();
                                inventario.setCantidad(saldo);
                            }
                            else{
                                inventario = new Inventario();
                                inventario.setAlmacen(traspaso.getAlmacen());
                                inventario.setProducto(detalle.getProducto());
                                double saldo = detalle.getEntrada();
                                inventario.setCantidad(saldo);
                                inventario.setCosto(detalle.getCosto());
                                inventariolist2.add(inventario);
                            }
                        }
                        // Rows without a key get it built from the warehouse and product ids and
                        // are persisted; the others are merged.
                        for (Inventario inventario : inventariolist2) {
                            if(inventario.getIdinventario().getIdproducto() == null){
                                inventario.getIdinventario().setIdalmacen(inventario.getAlmacen().getIdalmacen());
                                inventario.getIdinventario().setIdproducto(inventario.getProducto().getIdproducto());
                                em.persist(inventario);
                            }
                            else
                                em.merge(inventario);
                        }
                    }
                }
                if(operacion instanceof Produccion){//genera la operación de traslado
                    // The production's paired operation is filled like a transfer mirror but keeps
                    // the production's state. Finished production lines are moved onto it.
                    Produccion produccion = ((Produccion)operacion).getTraslado();
                    produccion.setDocumento(operacion.getDocumento());
                    produccion.setEstado(operacion.getEstado());
                    produccion.setNumero(operacion.getNumero());
                    produccion.setObservaciones(operacion.getObservaciones());
                    produccion.setTipo(TipoOperacion.ENTRADA);
                    if(operacion.getTipo() == TipoOperacion.ENTRADA)
                        produccion.setTipo(TipoOperacion.SALIDA);
                    produccion.setFecha(operacion.getFecha());
                    produccion.setTraslado((Produccion)operacion);
                    // A new mirror takes the next warehouse id and the creation date; an existing
                    // one is merged.
                    if(produccion.getIdproduccion() == null){
                        produccion.setNew(true);
                        produccion.setIdoperacion(idoperacion);
                        idoperacion++;
                        produccion.setFechaCr(fechacr);
                        em.persist(produccion);
                    }
                    else
                        em.merge(produccion);
                    // Order restarts at 1 for the lines placed on the production mirror.
                    orden = 1;
                    for(Iterator<DetalleOperacion> it = detalleList.iterator(); it.hasNext() ;){
                        DetalleOperacion detalle = it.next();
                        // Production lines stored under this operation are copied as new mirror
                        // lines, and the originals are removed afterwards. The copy's entry is the
                        // exit, or the entry when the exit is zero. New lines are attached to the
                        // mirror directly, and lines of another operation are re-pointed to it and
                        // merged.
                        if(detalle.isProduccion() && !isproceso){//elementos de produccion
                            DetalleOperacion detalledel = null;
                            boolean isdel = false;
                            if(detalle.getIddetalle().getIdoperacion()!= null && 
                                    detalle.getOperacion().equals(operacion)){//si es de ese movimiento
                                isdel = true;//identifica que se debe eliminar
                                DetalleOperacion detallep = new DetalleOperacion();
                                detallep.setOperacion(produccion);
                                detallep.setProducto(detalle.getProducto());
                                detallep.setCosto(detalle.getCosto());
                                if(detalle.getSalida() > 0)
                                    detallep.setEntradaT(detalle.getSalida());
                                else
                                    detallep.setEntradaT(detalle.getEntrada());
                                detallep.setPrecio(detalle.getPrecio(),Sistema.getInstance().getDecimalesPre());
                                detallep.setOrden(orden);
                                detallep.setDerivado(detalle.getDerivado());
                                em.persist(detallep);
                                orden++;
                            }
                            else if(detalle.getIddetalle().getIdoperacion() == null){
                                detalle.setOrden(orden);
                                detalle.setOperacion(produccion);
                                em.persist(detalle);
                                orden++;
                            }
                            else if(detalle.getIddetalle().getIdoperacion() != null){
                                detalle.setOperacion(produccion);
                                detalle = em.merge(detalle);
                            }
                            // Each moved line changes the destination stock immediately, with one
                            // query per line and no cache. A missing row is created with its key
                            // already filled in.
                            qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                            qr.setParameter("producto", detalle.getProducto());
                            qr.setParameter("almacen", produccion.getAlmacen());
                            resultlist = qr.getResultList();
                            if(!resultlist.isEmpty()){
                                Inventario inventario = resultlist.get(0);
                                double saldo = inventario.getCantidad() + (detalle.getEntrada() - detalle.getSalida());
                                inventario.setCantidad(saldo);
                                em.merge(inventario);
                            }
                            else{
                                Inventario inventario = new Inventario();
                                inventario.setAlmacen(produccion.getAlmacen());
                                inventario.setProducto(detalle.getProducto());
                                double saldo = detalle.getEntrada() - detalle.getSalida();
                                inventario.setCantidad(saldo);
                                inventario.setCosto(detalle.getCosto());
                                inventario.getIdinventario().setIdalmacen(inventario.getAlmacen().getIdalmacen());
                                inventario.getIdinventario().setIdproducto(inventario.getProducto().getIdproducto());
                                em.persist(inventario);
                            }
                            // Cost updates here copy the line cost directly, without temporary
                            // values.
                            if(produccion.getTipo() == TipoOperacion.ENTRADA && updateCostos){
                                if(detalle.getDerivado() != null){
                                    detalle.getDerivado().setCosto(detalle.getCosto());
                                    em.merge(detalle.getDerivado());
                                }
                                else if(!(detalle.getProducto() instanceof Derivados)){//Los derivados no cambian el costo 
                                    detalle.getProducto().setCosto(detalle.getCosto());
                                    em.merge(detalle.getProducto());
                                }
                            }
                            // The original line is removed only after its stock and cost effects
                            // have been applied.
                            if(isdel){
                                detalledel = em.getReference(DetalleOperacion.class, detalle.getIddetalle());
                                em.remove(detalledel);
                            }
                            orden++;
                        }
                    }
                }
                // Each folded-in operation has its lines reloaded, and each line's entry is set to
                // its exit so its net movement becomes zero. The exit is then added back to the
                // stock of that operation's warehouse; example: exit 3 on stock 5 gives 8. Rows
                // not found are not created.
                if(upOpeList != null){
                    for (OperacionesAlmacen opealm : upOpeList) {
                        qr = emq.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                        qr.setParameter("operacion",opealm);
                        List<DetalleOperacion> detallelist = qr.getResultList();
                        for (DetalleOperacion detalle : detallelist) {
                            detalle.setEntradaT(detalle.getSalida());
                            em.merge(detalle);
                            Inventario inventario = null;
                            for (int index = 0; index < inventariolist.size(); index++) {
                                if(inventariolist.get(index).getProducto().equals(detalle.getProducto()) && 
                                    inventariolist.get(index).getAlmacen().equals(opealm.getAlmacen())){
                                    inventario = inventariolist.get(index);
                                    index = inventariolist.size();
                                }
                            }
                            if(inventario == null ){
                                qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                                qr.setParameter("producto", detalle.getProducto());
                                qr.setParameter("almacen", opealm.getAlmacen());
                                resultlist = qr.getResultList();
                                if(!resultlist.isEmpty()){
                                    inventario = resultlist.get(0);
                                    inventariolist.add(inventario);
                                }
                            }
                            if(inventario != null){
                                double cantidad = inventario.getCantidad() + detalle.getSalida();
                                inventario.setCantidad(cantidad);
                            }
                        }
                        // Unless setNoEliminarPagos(true) was called, folded-in sales lose their
                        // credit rows.
                        if(!flagpagos && opealm instanceof Ventas){//eliminar los registros de venta crédito
                            qr = emq.createQuery("SELECT v FROM VentasCredito v WHERE v.idventa = :venta", VentasCredito.class);
                            qr.setParameter("venta", opealm);
                            List<VentasCredito> ventasclist = qr.getResultList();
                            for (VentasCredito ventac : ventasclist) {
                                VentasCredito ventacdel = em.getReference(VentasCredito.class, ventac.getIdcuenta());
                                em.remove(ventacdel);
                            }
                        }
                    }
                }
                // Writes out every cached row, including rows changed by the fold-in pass. Rows
                // without a key get it built from the warehouse and product ids and are persisted;
                // the rest are merged.
                for (Inventario inventario : inventariolist) {
                    if(inventario.getIdinventario().getIdproducto() == null){
                        inventario.getIdinventario().setIdalmacen(inventario.getAlmacen().getIdalmacen());
                        inventario.getIdinventario().setIdproducto(inventario.getProducto().getIdproducto());
                        em.persist(inventario);
                    }
                    else
                        em.merge(inventario);
                }
            }
            // Each cash movement first settles its payment document, then is deleted, stored or
            // updated according to its amount.
            if(movcajaList != null){
                for (MovCaja movcaja : movcajaList) {
                    montopago += movcaja.getIngreso() + movcaja.getEgreso();
                    if(movcaja.getDocPago() != null){//guardar o eliminar el documento de pago
                        DocumentosPago docpago = movcaja.getDocPago();
                        // Document rules: an existing document with zero amount is unlinked and
                        // removed, and a new one with a positive amount takes the next
                        // payment-document id. Any other existing document is merged, and a new
                        // zero-amount document is left alone.
                        if(docpago.getIddocpago() != null && docpago.getMonto() == 0.0){
                            movcaja.setDocPago(null);
                            em.remove(em.getReference(DocumentosPago.class, docpago.getIddocpago()));
                        }
                        else if(docpago.getIddocpago() == null && docpago.getMonto() > 0.0){
                            docpago.setIddocpago(iddocpago);
                            iddocpago++;
                            em.persist(docpago);
                        }
                        else if(docpago.getIddocpago() != null){
                            docpago = em.merge(docpago);
                        }
                    }
                    // Movement rules follow ingreso + egreso. An existing movement with zero is
                    // removed, and a new positive one is persisted under the cash operation with
                    // that operation's description as the default. An existing non-zero one is
                    // merged. Example: a new movement with ingreso 0 and egreso 0 is skipped
                    // entirely.
                    if(movcaja.getIdmovcaja().getIdoperacion() != null && 
                            movcaja.getIngreso() + movcaja.getEgreso() == 0.0){//eliminar
                        MovCaja movcajadel = em.getReference(MovCaja.class, movcaja.getIdmovcaja());
                        em.remove(movcajadel);
                    }
                    else if(movcaja.getIdmovcaja().getIdoperacion() == null && 
                            movcaja.getIngreso() + movcaja.getEgreso() > 0.0){//guardar
                        if(operacioncaja != null){
                            movcaja.setOperacion(operacioncaja);
                            if(movcaja.getDescripcion() == null)
                                movcaja.setDescripcion(operacioncaja.getDescripcion());
                        }
                        em.persist(movcaja);
                    }
                    else if(movcaja.getIdmovcaja().getIdoperacion() != null){//actualizar
                        if(movcaja.getDescripcion() == null && operacioncaja != null)
                            movcaja.setDescripcion(operacioncaja.getDescripcion());
                        movcaja = em.merge(movcaja);
                    }
                }
            }
            // Bank movements follow the same document and amount rules as cash movements.
            if(movbancoList != null){
                for (MovBanco movbanco : movbancoList) {
                    montopago += movbanco.getIngreso() + movbanco.getEgreso();
                    if(movbanco.getDocPago() != null){//guardar o eliminar el documento de pago
                        DocumentosPago docpago = movbanco.getDocPago();
                        if(docpago.getIddocpago() != null && docpago.getMonto() == 0.0){
                            movbanco.setDocPago(null);
                            em.remove(docpago);
                        }
                        else if(docpago.getIddocpago() == null && docpago.getMonto() > 0.0){
                            docpago.setIddocpago(iddocpago);
                            iddocpago++;
                            em.persist(docpago);
                        }
                        else if(docpago.getIddocpago() != null){
                            docpago = em.merge(docpago);
                        }
                    }
                    if(movbanco.getIdmovbanco().getIdoperacion() != null && 
                            movbanco.getIngreso() + movbanco.getEgreso() == 0.0){//eliminar
                        MovBanco movbancodel = em.getReference(MovBanco.class, movbanco.getIdmovbanco());
                        em.remove(movbancodel);
                    }
                    else if(movbanco.getIdmovbanco().getIdoperacion() == null && 
                            movbanco.getIngreso() + movbanco.getEgreso() > 0.0){//guardar
                        if(operacioncaja != null){
                            movbanco.setOperacion(operacioncaja);
                            if(movbanco.getDescripcion() == null)
                                movbanco.setDescripcion(operacioncaja.getDescripcion());
                        }
                        em.persist(movbanco);
                    }
                    else if(movbanco.getIdmovbanco().getIdoperacion() != null){//actualizar
                        if(movbanco.getDescripcion() == null && operacioncaja != null)
                            movbanco.setDescripcion(operacioncaja.getDescripcion());
                        movbanco = em.merge(movbanco);
                    }
                }
            }
            // A new account takes its id from dbm and is persisted; an existing account is merged.
            if(cuentaP != null){//proveedor
                if(cuentaP.getIdcuenta() == null){
                    cuentaP.setIdcuenta(dbm.getIdClass(CuentaProveedores.class));
                    em.persist(cuentaP);
                }
                else
                    em.merge(cuentaP);
            }
            if(cuentaC != null){//cliente
                if(cuentaC.getIdcuenta() == null){
                    cuentaC.setIdcuenta(dbm.getIdClass(CuentaClientes.class));
                    em.persist(cuentaC);
                }
                else
                    em.merge(cuentaC);
            }
            // Only movements not yet stored are written, dated with the payment date and linked to
            // the cash operation. Stored movements are left as they are.
            if(movcuentapList != null){
                for (MovCuentaP movcuenta : movcuentapList) {
                    if(movcuenta.getIdmovcuenta().getIdoperacion() == null){
                        movcuenta.setFecha(fechapago);
                        movcuenta.setOperacion(operacioncaja);
                        em.persist(movcuenta);
                    }
                }
            }
           if(movcuentacList != null){
                for (MovCuentaC movcuenta : movcuentacList) {
                    if(movcuenta.getIdmovcuenta().getIdoperacion() == null){
                        movcuenta.setFecha(fechapago);
                        movcuenta.setOperacion(operacioncaja);
                        em.persist(movcuenta);
                    }
                }
            }
            // New gasto movements are linked to the cash operation; stored ones are not touched.
            if(movgastoList != null){
                for (MovGasto movgasto : movgastoList) {
                    if(movgasto.getIdmovgasto().getIdoperacion() == null){
                        movgasto.setOperacion(operacioncaja);
                        em.persist(movgasto);
                    }
                }
            }
            // Extra data without a value is skipped, so clearing a value does not remove a stored
            // row.
            if(operacion != null && datosvariosList != null){
                for (Object object : datosvariosList) {
                    DatosOperacion dato = (DatosOperacion)object;
                    if(dato.getValor() != null && !dato.getValor().isEmpty()){//si tiene datos
                        dato.setOperacion(operacion);
                        if(dato.getIdasignacion() == null)
                            em.persist(dato);
                        else
                            em.merge(dato);
                    }
                }
            }
            // A return's new client credit note takes the return's document, number and date, plus
            // the next payment-document id.
            if(operacion instanceof Devoluciones){
                Devoluciones operaciondn = (Devoluciones)operacion;
                if(operaciondn.getNotaCliente() != null && operaciondn.getNotaCliente().getIddocpago() == null){
                    operaciondn.getNotaCliente().setDocumento(operacion.getDocumento());
                    operaciondn.getNotaCliente().setNumero(operacion.getNumero());
                    operaciondn.getNotaCliente().setFecha(operacion.getFecha());
                    operaciondn.getNotaCliente().setIddocpago(iddocpago);
                    iddocpago++;
                    em.persist(operaciondn.getNotaCliente());
                }
            }
            // New notes are numbered by getNumeroNota, and the correlative advances when the
            // number reaches it; a numbering conflict makes save return false. A stored note with
            // zero balance is marked COBRADO.
            if(notascList != null){
                for (NotasCreditoC notac : notascList) {
                    if(notac.getIddocpago() == null){//solo las nuevas
                        long numero = getNumeroNota(notac);
                        if(numero == -1)
                            return false;
                        if(notac.getDocumento().getCorrelativo() > 0 && numero >= notac.getDocumento().getCorrelativo()){
                            notac.getDocumento().setCorrelativo(numero+1);
                            em.merge(notac.getDocumento());
                        }
                        notac.setNumero(numero);
                        notac.setIddocpago(iddocpago);
                        iddocpago++;
                        em.persist(notac);
                    }
                    else if(notac.getSaldo() == 0){
                        notac.setEstado(TipoEstadoDoc.COBRADO);
                        em.merge(notac);
                    }
                }
            }
            // Each series is persisted with a new id or merged, then linked to the operation by a
            // new MovSerie, whether the series is new or existing. For a transfer it is linked to
            // the mirror as well.
            if(seriesList != null){
                for(Iterator<Series> it = seriesList.iterator(); it.hasNext() ;){
                    Series serie = it.next();
                    if(serie.getIdserie() == null){
                        serie.setIdserie(idserie);
                        idserie++;
                        em.persist(serie);
                    }
                    else
                        serie = em.merge(serie);
                    MovSerie movserie = new MovSerie();
                    movserie.setOperacion(operacion);
                    movserie.setSerie(serie);
                    em.persist(movserie);
                    if(operacion instanceof Traspasos){//duplicado
                        Traspasos traspaso = ((Traspasos)operacion).getTraslado();
                        movserie = new MovSerie();
                        movserie.setOperacion(traspaso);
                        movserie.setSerie(serie);
                        em.persist(movserie);
                    }
                }
            }
            // Every quotation takes the state given to setPedidosList.
            if(pedidosList != null){
                for (Cotizaciones pedido : pedidosList) {
                    pedido.setEstado(estadoP);
                    em.merge(pedido);
                }
            }
        }finally{
            if(emq != null)
                emq.close();
        }
        // Reached only when no document number was refused.
        return true;
    }
    
    /**
     * Records annulment as new reversing records instead of deletions. Each warehouse operation is
     * marked ANULADO, and a new operation with swapped direction and swapped line quantities
     * restores the stock; its cash operation is mirrored the same way. Account movements,
     * dispatches and credit rows are removed, and series are released or removed.
     */
    private void annul(EntityManager em ){
        // Query manager opened up front and closed in finally; it reads only stored rows.
        EntityManager emq = this.getEntityManager();
        try {
            Date fechacr = dbm.getFechaCr();
            // With no list the loop runs once with a null operation, which leaves only the cash
            // and standalone-movement steps active.
            for (int index = 0; index < (delOpeList != null?delOpeList.size():1); index++) {
                OperacionesAlmacen operaciond = null;
                if(delOpeList != null)
                    operaciond = delOpeList.get(index);
                if(operaciond != null){
                    operaciond.setEstado(TipoEstadoOpe.ANULADO);
                    em.merge(operaciond);
                    // The note names the document and number when the operation has a document;
                    // otherwise it uses a generic label.
                    String descripcion = "Anulación de operación";
                    if(operaciond instanceof Traspasos)
                        descripcion = "Anulación de traspaso";
                    if(operaciond.getDocumento() != null)
                        descripcion = "Anulación " + operaciond.getDocumento() + " " 
                                + operaciond.getNumero();
                    // The reversing operation is built from the base class whatever the original's
                    // subtype. It is ANULADO, dated with the fecha field, and keeps the document
                    // and number. ENTRADA and SALIDA are swapped, and any other type is kept.
                    OperacionesAlmacen newoperacion = new OperacionesAlmacen();
                    List<DetalleOperacion> newdetalleList = new ArrayList<>();
                    newoperacion.setAlmacen(operaciond.getAlmacen());
                    newoperacion.setEstado(TipoEstadoOpe.ANULADO);
                    newoperacion.setFecha(fecha);
                    newoperacion.setObservaciones(descripcion);
                    newoperacion.setDocumento(operaciond.getDocumento());
                    newoperacion.setNumero(operaciond.getNumero());
                    if(operaciond.getTipo() == TipoOperacion.ENTRADA)
                        newoperacion.setTipo(TipoOperacion.SALIDA);
                    else if(operaciond.getTipo() == TipoOperacion.SALIDA)
                        newoperacion.setTipo(TipoOperacion.ENTRADA);
                    else
                        newoperacion.setTipo(operaciond.getTipo());
                    newoperacion.setIdoperacion(idoperacion);
                    idoperacion++;
                    newoperacion.setFechaCr(fechacr);
                    // FEL certification data, when set, is stamped on the reversing operation.
                    if(certificacion != null){
                        newoperacion.setAutorizacion(certificacion.getAutorizacion());
                        newoperacion.setCertificador(certificacion.getCertificador());
                        newoperacion.setFechaFEL(certificacion.getFecha());
                    }
                    em.persist(newoperacion);
                    Query qr = emq.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("operacion",operaciond);
                    List<DetalleOperacion> resultlist = qr.getResultList(); 
                    // Each stored line is copied with entry and exit swapped, keeping order, cost
                    // and price.
                    for (DetalleOperacion detalle : resultlist) {
                        DetalleOperacion newdetalle = new DetalleOperacion();
                        newdetalle.setOperacion(newoperacion);
                        newdetalle.setProducto(detalle.getProducto());
                        newdetalle.setCosto(detalle.getCosto());
                        newdetalle.setEntradaT(detalle.getSalida());//invertir movimiento
                        newdetalle.setSalidaT(detalle.getEntrada());
                        newdetalle.setOrden(detalle.getOrden());
                        newdetalle.setPrecio(detalle.getPrecio(),Sistema.getInstance().getDecimalesPre());
                        em.persist(newdetalle);
                        newdetalleList.add(newdetalle);
                        // Stock moves by exit minus entry for non-service lines whose sides
                        // differ. Example: a sale line with exit 5 and entry 0 raises stock 12 to
                        // 17. Lines with equal sides, such as those written by flagSame or
                        // folding, leave stock alone.
                        if(!(detalle.getProducto() instanceof Servicios) && 
                                !detalle.getEntrada().equals(detalle.getSalida())){
                            qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                            qr.setParameter("producto", detalle.getProducto());
                            qr.setParameter("almacen", detalle.getOperacion().getAlmacen());
                            List<Inventario> inventariolist = qr.getResultList();
                            if(!inventariolist.isEmpty()){
                                Inventario inventario = inventariolist.get(0);
                                double saldo = inventario.getCantidad() + (detalle.getSalida() - detalle.getEntrada());
                                inventario.setCantidad(saldo);
                                em.merge(inventario);
                            }
                            else{
                                Inventario inventario = new Inventario();
                                inventario.setAlmacen(detalle.getOperacion().getAlmacen());
                                inventario.setProducto(detalle.getProducto());
                                double saldo = detalle.getSalida() - detalle.getEntrada();
                                inventario.setCantidad(saldo);
                                inventario.setCosto(detalle.getCosto());
                                em.persist(inventario);
                            }
                        }
                    }
                    if(operaciond instanceof Traspasos){//se genererá el traspaso al revés
                        // The mirror is marked ANULADO and gets its own reversing operation in the
                        // mirror's warehouse. That operation is SALIDA unless the mirror was a
                        // SALIDA.
                        Traspasos traspaso = ((Traspasos)operaciond).getTraslado();
                        traspaso.setEstado(TipoEstadoOpe.ANULADO);
                        em.merge(traspaso);
                        List<DetalleOperacion> detalletraList = new ArrayList<>();
                        OperacionesAlmacen newtraspaso = new OperacionesAlmacen();
                        newtraspaso.setAlmacen(traspaso.getAlmacen());
                        newtraspaso.setEstado(TipoEstadoOpe.ANULADO);
                        newtraspaso.setDocumento(traspaso.getDocumento());
                        newtraspaso.setNumero(traspaso.getNumero());
                        newtraspaso.setFecha(fecha);
                        descripcion = "Anulación de traspaso";
                        if(traspaso.getDocumento() != null)
                            descripcion = "Anulación " + traspaso.getDocumento() + " " 
                                + traspaso.getNumero();
                        newtraspaso.setObservaciones(descripcion);
                        newtraspaso.setTipo(TipoOperacion.SALIDA);
                        if(traspaso.getTipo() == TipoOperacion.SALIDA)
                            newtraspaso.setTipo(TipoOperacion.ENTRADA);
                        newtraspaso.setIdoperacion(idoperacion);
                        idoperacion++;
                        newtraspaso.setFechaCr(fechacr);
                        em.persist(newtraspaso);
                        qr = emq.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                        qr.setParameter("operacion",traspaso);
                        resultlist = qr.getResultList(); 
                        // Each mirror line becomes a reversing line whose exit is the original
                        // entry, and that amount leaves the mirror warehouse stock. Example: entry
                        // 4 on stock 10 gives 6.
                        for (DetalleOperacion detalle : resultlist) {
                            DetalleOperacion newdetalle = new DetalleOperacion();
                            newdetalle.setOperacion(newtraspaso);
                            newdetalle.setProducto(detalle.getProducto());
                            newdetalle.setCosto(detalle.getCosto());
                            newdetalle.setSalidaT(detalle.getEntrada());//invertir movimiento
                            newdetalle.setOrden(detalle.getOrden());
                            newdetalle.setPrecio(detalle.getPrecio(),Sistema.getInstance().getDecimalesPre());
                            em.persist(newdetalle);
                            detalletraList.add(newdetalle);
                            qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                            qr.setParameter("producto", detalle.getProducto());
                            qr.setParameter("almacen", traspaso.getAlmacen());
                            List<Inventario> inventariolist = qr.getResultList();
                            if(!inventariolist.isEmpty()){
                                Inventario inventario = inventariolist.get(0);
                                double saldo = inventario.getCantidad() - newdetalle.getSalida();
                                inventario.setCantidad(saldo);
                                em.merge(inventario);
                            }
                            else{
                                Inventario inventario = new Inventario();
                                inventario.setAlmacen(traspaso.getAlmacen());
                                inventario.setProducto(newdetalle.getProducto());
                                double saldo = -newdetalle.getSalida();
                                inventario.setCantidad(saldo);
                                inventario.setCosto(detalle.getCosto());
                                em.persist(inventario);
                            }
                        }
                    }
                }
                // The cash operation to reverse is operacioncajadel by default. For sales,
                // purchases and returns it is replaced by the operation's own cash operation, even
                // when that is null.
                OperacionesCaja opetmp = operacioncajadel;
                if(operaciond instanceof Ventas){
                    Ventas venta = (Ventas)operaciond;
                    opetmp = venta.getOperacionCaja();
                    // In the dispatch modes, the sale's dispatch lines are removed first, then the
                    // dispatch whose id was seen last.
                    if(Sistema.getInstance().getDespacho() == TipoDespacho.POR_ALMACEN || 
                            Sistema.getInstance().getDespacho() == TipoDespacho.POR_CLIENTE){
                        Query qr = emq.createQuery("SELECT d FROM DetalleDespacho d WHERE d.iddespacho.idoperacion = :venta", DetalleDespacho.class);
                        qr.setParameter("venta",operaciond);
                        List<DetalleDespacho> detallelist = qr.getResultList();
                        Integer iddespacho = null;
                        for(Iterator<DetalleDespacho> it = detallelist.iterator(); it.hasNext() ;){
                            DetalleDespacho detalle = it.next();
                            iddespacho = detalle.getDespacho().getIddespacho();
                            DetalleDespacho detalledel = em.getReference(DetalleDespacho.class, detalle.getIddetalle());
                            em.remove(detalledel);
                        }
                        if(iddespacho != null){
                            Despachos despachodel = em.getReference(Despachos.class, iddespacho);
                            em.remove(despachodel);
                        }
                    }
                }
                else if(operaciond instanceof Compras){
                    Compras compra = (Compras)operaciond;
                    opetmp = compra.getOperacionCaja();
                }
                else if(operaciond instanceof Devoluciones){
                    Devoluciones devolucion = (Devoluciones)operaciond;
                    opetmp = devolucion.getOperacionCaja();
                    // Returns with an id mark their client credit note ANULADO and drop their
                    // dispatch in the dispatch modes.
                    if(devolucion.getIdoperacion() != null){
                        if(devolucion.getNotaCliente() != null){
                            devolucion.getNotaCliente().setEstado(TipoEstadoDoc.ANULADO);
                            em.merge(devolucion.getNotaCliente());
                        }
                        if(Sistema.getInstance().getDespacho() == TipoDespacho.POR_ALMACEN || 
                                Sistema.getInstance().getDespacho() == TipoDespacho.POR_CLIENTE){
                            Query qr = emq.createQuery("SELECT d FROM DetalleDespacho d WHERE d.iddespacho.idoperacion = :operacion", DetalleDespacho.class);
                            qr.setParameter("operacion",operaciond);
                            List<DetalleDespacho> detallelist = qr.getResultList();
                            Integer iddespacho = null;
                            for(Iterator<DetalleDespacho> it = detallelist.iterator(); it.hasNext() ;){
                                DetalleDespacho detdes = it.next();
                                iddespacho = detdes.getDespacho().getIddespacho();
                                DetalleDespacho detdesdel = em.getReference(DetalleDespacho.class, detdes.getIddetalle());
                                em.remove(detdesdel);
                            }
                            if(iddespacho != null){
                                Despachos despachodel = em.getReference(Despachos.class, iddespacho);
                                em.remove(despachodel);
                            }
                        }
                    }
                }
                // The cash operation is marked ANULADO. A new OPERADO cash operation, dated with
                // fecha and sharing document and number, holds the reversing movements.
                if(opetmp != null){
                    opetmp.setEstado(TipoEstadoOpe.ANULADO);
                    opetmp = em.merge(opetmp);
                    OperacionesCaja newoperacion = new OperacionesCaja();
                    newoperacion.setDescripcion("Anulación " + opetmp.getDescripcion());
                    newoperacion.setCaja(opetmp.getCaja());
                    newoperacion.setDocumento(opetmp.getDocumento());
                    newoperacion.setNumero(opetmp.getNumero());
                    newoperacion.setFecha(fecha);
                    newoperacion.setEstado(TipoEstadoOpe.OPERADO);
                    newoperacion.setIdoperacion(idoperacionc);
                    idoperacionc++;
                    newoperacion.setFechaCr(fechacr);
                    em.persist(newoperacion);
                    Query qr = emq.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :operacion", MovCaja.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovCaja> movcajalist = qr.getResultList();
                    // Cash movements are copied with ingreso and egreso swapped. A payment
                    // document that is a client credit note gets the movement's ingreso back on
                    // its balance, and every linked document takes tipoEstado, or EN_COBRO when
                    // none was given. Example: a note with balance 20 and a movement with ingreso
                    // 30 give 50.
                    for (MovCaja movcaja : movcajalist) {
                        MovCaja newmovcaja = new MovCaja();
                        newmovcaja.setCaja(movcaja.getCaja());
                        newmovcaja.setFecha(movcaja.getFecha());
                        newmovcaja.setEgreso(movcaja.getIngreso());
                        newmovcaja.setIngreso(movcaja.getEgreso());
                        newmovcaja.setOperacion(newoperacion);
                        newmovcaja.setOrden(movcaja.getOrden());
                        if(movcaja.getDocPago() != null){
                            if(movcaja.getDocPago() instanceof NotasCreditoC){
                                double saldodoc = movcaja.getDocPago().getSaldo() + movcaja.getIngreso();
                                movcaja.getDocPago().setSaldo(saldodoc);
                            }
                            if(tipoEstado != null)
                                movcaja.getDocPago().setEstado(tipoEstado);
                            else
                                movcaja.getDocPago().setEstado(TipoEstadoDoc.EN_COBRO);
                            em.merge(movcaja.getDocPago());
                        }
                        newmovcaja.setDocPago(movcaja.getDocPago());
                        newmovcaja.setDescripcion("Anulación " + movcaja.getDescripcion());
                        em.persist(newmovcaja);
                    }
                    qr = emq.createQuery("SELECT m FROM MovBanco m WHERE m.idoperacion = :operacion", MovBanco.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovBanco> movbancolist = qr.getResultList();
                    // Bank movements are copied with ingreso and egreso swapped, keeping account,
                    // number, type and state; their documents are not touched.
                    for (MovBanco movbanco : movbancolist) {
                        MovBanco newmovbanco = new MovBanco();
                        newmovbanco.setCuenta(movbanco.getCuenta());
                        newmovbanco.setFecha(movbanco.getFecha());
                        newmovbanco.setNumero(movbanco.getNumero());
                        newmovbanco.setEgreso(movbanco.getIngreso());
                        newmovbanco.setIngreso(movbanco.getEgreso());
                        newmovbanco.setTipo(movbanco.getTipo());
                        newmovbanco.setEstado(movbanco.getEstado());
                        newmovbanco.setOperacion(newoperacion);
                        newmovbanco.setOrden(movbanco.getOrden());
                        newmovbanco.setDescripcion("Anulación " + movbanco.getDescripcion());
                        em.persist(newmovbanco);
                    }
                    // Account movements of the cash operation are deleted, not reversed.
                    qr = emq.createQuery("SELECT m FROM MovCuentaP m WHERE m.idoperacion = :operacion", MovCuentaP.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovCuentaP> movcuentaplist = qr.getResultList();
                    for (MovCuentaP movcuenta : movcuentaplist) {
                        MovCuentaP movcuentadel = em.getReference(MovCuentaP.class, movcuenta.getIdmovcuenta());
                        em.remove(movcuentadel);
                    }
                    qr = emq.createQuery("SELECT m FROM MovCuentaC m WHERE m.idoperacion = :operacion", MovCuentaC.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovCuentaC> movcuentaclist = qr.getResultList();
                    for (MovCuentaC movcuenta : movcuentaclist) {
                        MovCuentaC movcuentadel = em.getReference(MovCuentaC.class, movcuenta.getIdmovcuenta());
                        em.remove(movcuentadel);
                    }
                }
                // Without a cash operation, a standalone cash or bank movement from setDeleteData
                // is erased: its MovGasto rows first, then the movement itself. flag requires the
                // first movement to carry a key object.
                if(opetmp == null && (movcajaList != null || movbancoList != null)){
                    boolean flag = false;
                    String query = "";
                    Object mov = null;
                    if(movcajaList != null){
                        if(!movcajaList.isEmpty() && movcajaList.get(0).getIdmovcaja() != null)
                            flag = true;
                        mov = movcajaList.get(0);
                        query = "SELECT m FROM MovGasto m WHERE m.idmovcaja =:mov";
                    }
                    else if(movbancoList != null){
                        if(!movbancoList.isEmpty() && movbancoList.get(0).getIdmovbanco() != null)
                            flag = true;
                        mov = movbancoList.get(0);
                        query = "SELECT m FROM MovGasto m WHERE m.idmovbanco =:mov";
                    }
                    if(flag){
                        Query qr = emq.createQuery(query, MovGasto.class);
                        qr.setParameter("mov",mov);
                        List<MovGasto> movgastolist = qr.getResultList();
                        for(Iterator<MovGasto> it = movgastolist.iterator(); it.hasNext() ;){
                            MovGasto movgasto = it.next();
                            MovGasto movgastodel = em.getReference(MovGasto.class, movgasto.getIdmovgasto());
                            em.remove(movgastodel);
                        }
                        if(mov instanceof MovCaja){
                            MovCaja movcajadel = em.getReference(MovCaja.class, ((MovCaja)mov).getIdmovcaja());
                            em.remove(movcajadel);
                        }
                        else if(mov instanceof MovBanco){
                            MovBanco movbancodel = em.getReference(MovBanco.class, ((MovBanco)mov).getIdmovbanco());
                            em.remove(movbancodel);
                        }
                    }
                }
                // Unless setNoEliminarPagos(true) was called, credit rows of purchases or sales
                // are removed.
                if(!flagpagos){
                    if(operaciond instanceof Compras){
                        Query qr = emq.createQuery("SELECT c FROM ComprasCredito c WHERE c.idcompra = :compra", ComprasCredito.class);
                        qr.setParameter("compra", operaciond);
                        List<ComprasCredito> comprasclist = qr.getResultList();
                        for (ComprasCredito comprac : comprasclist) {
                            ComprasCredito compracdel = em.getReference(ComprasCredito.class, comprac.getIdcuenta());
                            em.remove(compracdel);
                        }
                    }
                    else if(operaciond instanceof Ventas){
                        Query qr = emq.createQuery("SELECT v FROM VentasCredito v WHERE v.idventa = :venta", VentasCredito.class);
                        qr.setParameter("venta", operaciond);
                        List<VentasCredito> ventasclist = qr.getResultList();
                        for (VentasCredito ventac : ventasclist) {
                            VentasCredito ventacdel = em.getReference(VentasCredito.class, ventac.getIdcuenta());
                            em.remove(ventacdel);
                        }
                    }
                }
                // Series movements of the operation, and of its mirror for transfers, are removed.
                // Purchased series are deleted, while sales and any SALIDA put their series back
                // EN_ALMACEN.
                if(operaciond != null){
                    Query qr;
                    if(operaciond instanceof Traspasos){
                        Traspasos traspaso = ((Traspasos)operaciond).getTraslado();
                        qr = emq.createQuery("SELECT m FROM MovSerie m WHERE m.idoperacion = :operacion "
                                + "OR m.idoperacion = :traspaso", MovSerie.class);
                        qr.setParameter("traspaso", traspaso);
                    }
                    else
                        qr = emq.createQuery("SELECT m FROM MovSerie m WHERE m.idoperacion = :operacion", MovSerie.class);
                    qr.setParameter("operacion",operaciond);
                    List<MovSerie> movserielist = qr.getResultList();
                    for (MovSerie movserie : movserielist) {
                        Series serie = movserie.getSerie();
                        MovSerie movseriedel = em.getReference(MovSerie.class, movserie.getIdmovserie());
                        em.remove(movseriedel);
                        if(operaciond instanceof Compras){
                            Series seriedel = em.getReference(Series.class, serie.getIdserie());
                            em.remove(seriedel);
                        }
                        else if(operaciond instanceof Ventas || operaciond.getTipo() == TipoOperacion.SALIDA ){
                            serie.setEstado(TipoEstadoSer.EN_ALMACEN);
                            em.merge(serie);
                        }
                    }
                }
            }
        }finally{
            emq.close();
        }
    }
    
    /**
     * Erases instead of reversing. It removes the warehouse operation with its extra data, lines
     * and paired mirror, and restores the stock they moved. It then removes the cash operation
     * with all its movements and undoes credit, standalone-movement and series records the way
     * annul does.
     */
    private void delete(EntityManager em ){
        EntityManager emq = this.getEntityManager();
        try {
            for (int index = 0; index < (delOpeList != null?delOpeList.size():1); index++) {
                OperacionesAlmacen operaciond = null;
                if(delOpeList != null)
                    operaciond = delOpeList.get(index);
                // The cash operation is picked the same way as in annul.
                OperacionesCaja opetmp = operacioncajadel;
                if(operaciond instanceof Ventas){
                    Ventas venta = (Ventas)operaciond;
                    opetmp = venta.getOperacionCaja();
                }
                else if(operaciond instanceof Compras){
                    Compras compra = (Compras)operaciond;
                    opetmp = compra.getOperacionCaja();
                }
                else if(operaciond instanceof Devoluciones){
                    Devoluciones operaciondn = (Devoluciones)operaciond;
                    opetmp = operaciondn.getOperacionCaja();
                    // A stored return's client credit note is removed outright.
                    if(operaciondn.getIdoperacion() != null && operaciondn.getNotaCliente() != null){
                        NotasCreditoC notadel = em.getReference(NotasCreditoC.class, operaciondn.getNotaCliente().getIddocpago());
                        em.remove(notadel);
                    }
                }
                // In the dispatch modes, dispatch lines and their header are removed for any
                // operation, not only for sales.
                if(Sistema.getInstance().getDespacho() == TipoDespacho.POR_ALMACEN || 
                        Sistema.getInstance().getDespacho() == TipoDespacho.POR_CLIENTE){
                    Query qr = emq.createQuery("SELECT d FROM DetalleDespacho d WHERE d.iddespacho.idoperacion = :operacion", DetalleDespacho.class);
                    qr.setParameter("operacion",operaciond);
                    List<DetalleDespacho> detallelist = qr.getResultList();
                    Integer iddespacho = null;
                    for(Iterator<DetalleDespacho> it = detallelist.iterator(); it.hasNext() ;){
                        DetalleDespacho detdes = it.next();
                        iddespacho = detdes.getDespacho().getIddespacho();
                        DetalleDespacho detdesdel = em.getReference(DetalleDespacho.class, detdes.getIddetalle());
                        em.remove(detdesdel);
                    }
                    if(iddespacho != null){
                        Despachos despachodel = em.getReference(Despachos.class, iddespacho);
                        em.remove(despachodel);
                    }
                }
                // Extra data rows go first. Then each line reverses its stock effect before it is
                // removed.
                if(operaciond != null){
                    Query qr = emq.createQuery("SELECT d FROM DatosOperacion d WHERE d.idoperacion = :operacion", DatosOperacion.class);
                    qr.setParameter("operacion",operaciond);
                    List<DatosOperacion> datosclist = qr.getResultList();
                    for (DatosOperacion datoc : datosclist) {
                        DatosOperacion datodel = em.getReference(DatosOperacion.class, datoc.getIdasignacion());
                        em.remove(datodel);
                    }
                    qr = emq.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("operacion",operaciond);
                    List<DetalleOperacion> resultlist = qr.getResultList(); 
                    for (DetalleOperacion detalle : resultlist) {
                        // Non-service lines give stock back by exit minus entry, and missing rows
                        // are not created. Example: a purchase line with entry 8 lowers stock 20
                        // to 12.
                        if(!(detalle.getProducto() instanceof Servicios)){
                            qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                            qr.setParameter("producto", detalle.getProducto());
                            qr.setParameter("almacen", detalle.getOperacion().getAlmacen());
                            List<Inventario> inventariolist = qr.getResultList();
                            if(!inventariolist.isEmpty()){
                                Inventario inventario = inventariolist.get(0);
                                double saldo = inventario.getCantidad() + (detalle.getSalida() - detalle.getEntrada());
                                inventario.setCantidad(saldo);
                                em.merge(inventario);
                            }
                        }
                        DetalleOperacion detalledel = em.getReference(DetalleOperacion.class, detalle.getIddetalle());
                        em.remove(detalledel);
                    }
                    // The header is removed only after all its lines.
                    OperacionesAlmacen operaciondel = em.getReference(OperacionesAlmacen.class, operaciond.getIdoperacion());
                    em.remove(operaciondel);
                    // The mirror transfer's or production's lines, stock and header are removed too.
                    if(operaciond instanceof Traspasos || operaciond instanceof Produccion){//se elimina también el traspaso asociado
                        OperacionesAlmacen traspaso = operaciond instanceof Traspasos ? ((Traspasos)operaciond).getTraslado() : ((Produccion)operaciond).getTraslado();
                        qr = emq.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
                        qr.setParameter("operacion",traspaso);
                        resultlist = qr.getResultList(); 
                        // Mirror lines are reversed in the mirror's warehouse the same way,
                        // without the service check, and the mirror header is removed after them.
                        for (DetalleOperacion detalle : resultlist) {
                            qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                            qr.setParameter("producto", detalle.getProducto());
                            qr.setParameter("almacen", traspaso.getAlmacen());
                            List<Inventario> inventariolist = qr.getResultList();
                            if(!inventariolist.isEmpty()){
                                Inventario inventario = inventariolist.get(0);
                                double saldo = inventario.getCantidad() + (detalle.getSalida() - detalle.getEntrada());
                                inventario.setCantidad(saldo);
                                em.merge(inventario);
                            }
                            DetalleOperacion detalledel = em.getReference(DetalleOperacion.class, detalle.getIddetalle());
                            em.remove(detalledel);
                        }
                        operaciondel = em.getReference(OperacionesAlmacen.class, traspaso.getIdoperacion());
                        em.remove(operaciondel);
                    }
                }
                if(opetmp != null){
                    Query qr = emq.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :operacion", MovCaja.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovCaja> movcajalist = qr.getResultList();
                    // Each cash movement is removed. Its payment document gets the movement's
                    // ingreso back on its balance and takes tipoEstado when one is given; the
                    // document is removed once the balance reaches its amount. Example: amount
                    // 100, balance 40 and ingreso 60 give 100, so the document is removed; ingreso
                    // 50 would leave 90 and merge it.
                    for (MovCaja movcaja : movcajalist) {
                        MovCaja movcajadel = em.getReference(MovCaja.class, movcaja.getIdmovcaja());
                        em.remove(movcajadel);
                        if(movcaja.getDocPago() != null){
                            double saldodoc = movcaja.getDocPago().getSaldo() + movcaja.getIngreso();
                            movcaja.getDocPago().setSaldo(saldodoc);
                            if(tipoEstado != null)
                                movcaja.getDocPago().setEstado(tipoEstado);
                            if(saldodoc >= movcaja.getDocPago().getMonto()){
                                DocumentosPago docpagodel = em.getReference(DocumentosPago.class, movcaja.getDocPago().getIddocpago());
                                em.remove(docpagodel);
                            }
                            else
                                em.merge(movcaja.getDocPago());
                        }
                    }
                    // Bank, account and gasto movements of the cash operation are removed, then
                    // the cash operation itself.
                    qr = emq.createQuery("SELECT m FROM MovBanco m WHERE m.idoperacion = :operacion", MovBanco.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovBanco> movbancolist = qr.getResultList();
                    for (MovBanco movbanco : movbancolist) {
                        MovBanco movbancodel = em.getReference(MovBanco.class, movbanco.getIdmovbanco());
                        em.remove(movbancodel);
                    }
                    qr = emq.createQuery("SELECT m FROM MovCuentaP m WHERE m.idoperacion = :operacion", MovCuentaP.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovCuentaP> movcuentaplist = qr.getResultList();
                    for (MovCuentaP movcuenta : movcuentaplist) {
                        MovCuentaP movcuentadel = em.getReference(MovCuentaP.class, movcuenta.getIdmovcuenta());
                        em.remove(movcuentadel);
                    }
                    qr = emq.createQuery("SELECT m FROM MovCuentaC m WHERE m.idoperacion = :operacion", MovCuentaC.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovCuentaC> movcuentaclist = qr.getResultList();
                    for (MovCuentaC movcuenta : movcuentaclist) {
                        MovCuentaC movcuentadel = em.getReference(MovCuentaC.class, movcuenta.getIdmovcuenta());
                        em.remove(movcuentadel);
                    }
                    qr = emq.createQuery("SELECT m FROM MovGasto m WHERE m.idoperacion = :operacion", MovGasto.class);
                    qr.setParameter("operacion",opetmp);
                    List<MovGasto> movgastolist = qr.getResultList();
                    for (MovGasto movgasto : movgastolist) {
                        MovGasto movgastodel = em.getReference(MovGasto.class, movgasto.getIdmovgasto());
                        em.remove(movgastodel);
                    }
                    OperacionesCaja opecajadel = em.getReference(OperacionesCaja.class, opetmp.getIdoperacion());
                    em.remove(opecajadel);
                }
                // Unless setNoEliminarPagos(true) was called, credit rows of purchases or sales
                // are removed.
                if(!flagpagos){
                    if(operaciond instanceof Compras){
                        Query qr = emq.createQuery("SELECT c FROM ComprasCredito c WHERE c.idcompra = :compra", ComprasCredito.class);
                        qr.setParameter("compra", operaciond);
                        List<ComprasCredito> comprasclist = qr.getResultList();
                        for (ComprasCredito comprac : comprasclist) {
                            ComprasCredito compracdel = em.getReference(ComprasCredito.class, comprac.getIdcuenta());
                            em.remove(compracdel);
                        }
                    }
                    else if(operaciond instanceof Ventas){
                        Query qr = emq.createQuery("SELECT v FROM VentasCredito v WHERE v.idventa = :venta", VentasCredito.class);
                        qr.setParameter("venta", operaciond);
                        List<VentasCredito> ventasclist = qr.getResultList();
                        for (VentasCredito ventac : ventasclist) {
                            VentasCredito ventacdel = em.getReference(VentasCredito.class, ventac.getIdcuenta());
                            em.remove(ventacdel);
                        }
                    }
                }
                // Standalone movement erase as in annul, but without first checking that the
                // movement carries a key.
                if(opetmp == null && (movcajaList != null || movbancoList != null)){
                    String query = "";
                    Object mov = null;
                    if(movcajaList != null){
                        mov = movcajaList.get(0);
                        query = "SELECT m FROM MovGasto m WHERE m.idmovcaja =:mov";
                    }
                    else if(movbancoList != null){
                        mov = movbancoList.get(0);
                        query = "SELECT m FROM MovGasto m WHERE m.idmovbanco =:mov";
                    }
                    Query qr = emq.createQuery(query, MovGasto.class);
                    qr.setParameter("mov",mov);
                    List<MovGasto> movgastolist = qr.getResultList();
                    for(MovGasto movgasto : movgastolist){
                        MovGasto movgastodel = em.getReference(MovGasto.class, movgasto.getIdmovgasto());
                        em.remove(movgastodel);
                    }
                    if(mov instanceof MovCaja){
                        MovCaja movcajadel = em.getReference(MovCaja.class, ((MovCaja)mov).getIdmovcaja());
                        em.remove(movcajadel);
                    }
                    else if(mov instanceof MovBanco){
                        MovBanco movbancodel = em.getReference(MovBanco.class, ((MovBanco)mov).getIdmovbanco());
                        em.remove(movbancodel);
                    }
                }

                // Series are released or removed exactly as in annul.
                if(operaciond != null){
                    Query qr;
                    if(operaciond instanceof Traspasos){
                        Traspasos traspaso = ((Traspasos)operaciond).getTraslado();
                        qr = emq.createQuery("SELECT m FROM MovSerie m WHERE m.idoperacion = :operacion " 
                            + "OR m.idoperacion = :traspaso", MovSerie.class);
                        qr.setParameter("traspaso", traspaso);
                    }
                    else
                        qr = emq.createQuery("SELECT m FROM MovSerie m WHERE m.idoperacion = :operacion", MovSerie.class);
                    qr.setParameter("operacion",operaciond);
                    List<MovSerie> movserielist = qr.getResultList();
                    for (MovSerie movserie : movserielist) {
                        Series serie = movserie.getSerie();
                        MovSerie movseriedel = em.getReference(MovSerie.class, movserie.getIdmovserie());
                        em.remove(movseriedel);
                        if(operaciond instanceof Compras){
                            Series seriedel = em.getReference(Series.class, serie.getIdserie());
                            em.remove(seriedel);
                        }
                        else if(operaciond instanceof Ventas || operaciond.getTipo() == TipoOperacion.SALIDA ){
                            serie.setEstado(TipoEstadoSer.EN_ALMACEN);
                            em.merge(serie);
                        }
                    }
                }
            }
        }finally{
            emq.close();
        }
    }
    
    /**
     * Gathers every problem into one message and shows it in a single dialog, then returns false.
     * A null object passes, which lets cash-only saves through.
     */
    private boolean validarDatos(Object object){
        String message = "";
        if(object != null){
            OperacionesAlmacen operaciona = (OperacionesAlmacen)object;
            int size = 0;
            if(detalleList != null)
                size = detalleList.size();
            // A number of 0 is rejected only for documents without a DTE type.
            if(operaciona.getNumero() != null && operaciona.getNumero() == 0 && 
                    operaciona.getDocumento().getTipoDTE() == null){
                message = "El número de documento debe ser diferente de 0\r\n";
            }
            // An operation needs at least one line unless it is ANULADO.
            if(size == 0 && operaciona.getEstado() != TipoEstadoOpe.ANULADO)
                message += "Debe agregar un detalle a la operación\r\n";
            // The screen's two warehouse combos hold separate copies, so they are compared by id.
            if(operaciona instanceof Traspasos){
                Traspasos traspaso = (Traspasos)operaciona;
                if(traspaso.getAlmacenDestino() == null)
                    message += "Debe asignar un almacen destino\r\n";
                else if(traspaso.getAlmacenDestino().equals(operaciona.getAlmacen()))
                    message += "El almacen destino debe ser diferente al origen\r\n";
            }
            // Productions need a destination warehouse different from the source.
            if(operaciona instanceof Produccion){
                Produccion produccion = (Produccion)operaciona;
                if(produccion.getAlmacenDestino() == null)
                    message += "Debe asignar un almacen destino\r\n";
                else if(produccion.getAlmacenDestino().equals(operaciona.getAlmacen()))
                    message += "El almacen destino debe ser diferente al origen\r\n";
            }
            // Bean Validation constraints on the operation add their messages. A new validator
            // factory is built on each call.
            ValidatorFactory factory = Validation.buildDefaultValidatorFactory();// construir factory de validación
            Validator validator = factory.getValidator();// crear validator del factory
            Set<ConstraintViolation<Object>> violations = validator.validate( object );// obtener violaciones
            for (ConstraintViolation<Object> cv : violations) {
               message += cv.getMessage() + "\r\n";
            }
            if(!message.isEmpty()){
                JOptionPane.showMessageDialog(null, message , "Validación", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Starting from the cash operation's current number, steps upward until no other cash
     * operation of the same document uses that number. With a manual correlative (0), a taken
     * number is refused with a dialog and -1. Example: number 15, with 15 and 16 taken and an
     * automatic correlative, returns 17.
     */
    private long getNumeroOpe(OperacionesCaja operacion) {
        EntityManager em = getEntityManager();
        Query qr ;
        Documentos documento = operacion.getDocumento();
        List<OperacionesCaja> operacioneslist ;
        // The operation's number must be set, since it is unboxed into the starting value.
        long newnum = operacion.getNumero();
        
        try {
            if(documento != null){
                boolean valid = false;
                while(!valid){//buscar un número que no esté repetido
                    // An edited operation excludes itself, so keeping its own number is not a
                    // conflict.
                    if(operacion.getIdoperacion() != null){
                        qr = em.createQuery("SELECT o FROM OperacionesCaja o WHERE o.numero = :numero AND o.iddocumento = :documento AND o != :operacion", OperacionesCaja.class);
                        qr.setParameter("operacion", operacion);
                    }else
                        qr = em.createQuery("SELECT o FROM OperacionesCaja o WHERE o.numero = :numero AND o.iddocumento = :documento", OperacionesCaja.class);
                    qr.setParameter("numero", newnum);
                    qr.setParameter("documento", documento);
                    operacioneslist = qr.getResultList();
                    if(!operacioneslist.isEmpty() && documento.getCorrelativo() == 0){//el número ingresado ya existe
                        JOptionPane.showMessageDialog(null, "El número de documento ya fue ingresado.", "Documento de Pago", JOptionPane.ERROR_MESSAGE);
                        return -1;
                    }
                    else if(operacioneslist.isEmpty())
                        valid = true;
                    else
                        newnum++;
                }
            }
            return newnum;
        } finally{
            em.close();
        }
    }
    
    /**
     * Same search as getNumeroOpe, over client credit notes of the same document, excluding the
     * note itself when it has an id. -1 means a manual number that is already taken.
     */
    private long getNumeroNota(NotasCreditoC notac) {
        EntityManager em = this.getEntityManager();
        Query qr ;
        Documentos documento = notac.getDocumento();
        List<NotasCreditoC> notaslist ;
        long newnum = notac.getNumero();
        
        try {
            if(documento != null){
                boolean valid = false;
                while(!valid){//buscar un número que no esté repetido
                    if(notac.getIddocpago() != null){
                        qr = em.createQuery("SELECT n FROM NotasCreditoC n WHERE n.numero = :numero " 
                            +"AND n.iddocumento = :documento AND n != :nota", NotasCreditoC.class);
                        qr.setParameter("nota", notac);
                    }else
                        qr = em.createQuery("SELECT n FROM NotasCreditoC n WHERE n.numero = :numero AND n.iddocumento = :documento", NotasCreditoC.class);
                    qr.setParameter("numero", newnum);
                    qr.setParameter("documento", documento);
                    notaslist = qr.getResultList();
                    if(!notaslist.isEmpty() && documento.getCorrelativo() == 0){//el número ingresado ya existe
                        JOptionPane.showMessageDialog(null, "El número de documento ya fue ingresado.", "Nota de Crédito", JOptionPane.ERROR_MESSAGE);
                        return -1;
                    }
                    else if(notaslist.isEmpty())
                        valid = true;
                    else
                        newnum++;
                }
            }
            return newnum;
        } finally{
            em.close();
        }
    }

}
