/*
 * Saves and deletes deliveries, and the cash operations that settle sales, through JPA, and shows
 * Swing dialogs for validation and credit checks. Each save and delete method opens its own
 * EntityManager and transaction, commits on success, and in finally rolls back whatever is still
 * active and closes. Saving a delivery gives it a free document number and one ordered
 * DetalleEntrega per sale, marking the sales PENDIENTE. Saving a cash operation records one
 * MovCaja per sale, can renumber sales under a document and open credit accounts, and marks the
 * sales OPERADO. The delete methods undo those state changes.
 */
package brimevel.ctr;

import com.toedter.calendar.JDateChooser;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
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
import nescer.system.enu.TipoEstado;
import nescer.system.utl.NsrTools;

import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.ent.VentasCredito;
import brimevel.ent.DetalleEntrega;
import brimevel.ent.Entregas;
import brimevel.ent.MovCaja;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDTE;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.Tools;

/**
 * Holds only the DataBaseManager and keeps no EntityManager between calls, so every method works
 * with managers it creates itself.
 */
public class EntregasJPA implements Serializable {

    private DataBaseManager dbm = null;

    public EntregasJPA(DataBaseManager dbm) {
        this.dbm = dbm;
    }

    /**
     * Each call creates a new EntityManager that the caller must close; the save, delete and
     * numbering methods close theirs in finally.
     */
    public EntityManager getEntityManager() {
        return dbm.getEntityManagerFactory().createEntityManager();
    }

    /**
     * Validation runs before any EntityManager exists, so a rejected delivery returns false with
     * nothing opened; ventaslist must be non-null because its size is read outside the try. The
     * returned number comes from getNumeroDoc, which queries through its own EntityManager outside
     * this transaction.
     */
    public boolean saveData(Entregas entrega, List<Ventas> ventaslist) {
        boolean result = false;
        if (this.validarDatos(entrega, ventaslist.size())) {
            EntityManager em = null;
            // The creation timestamp comes from dbm, not from the local clock.
            Date fechacr = dbm.getFechaCr();
            try {
                em = getEntityManager();
                em.getTransaction().begin();
                long numero = this.getNumeroDoc(entrega);
                if (numero == -1) {
                    // Returning here still runs the finally block, which rolls back the
                    // transaction begun above and closes the manager.
                    return false;
                }
                // Only a new delivery on an auto-numbered document (correlativo above 0) advances
                // the document counter to the number after the one used, and only when the number
                // reaches it: correlativo 15 with numero 15 becomes 16, numero 10 leaves it at 15.
                if (entrega.getIdentrega() == null && entrega.getDocumento().getCorrelativo() > 0
                        && numero >= entrega.getDocumento().getCorrelativo()) {
                    entrega.getDocumento().setCorrelativo(numero + 1);
                    em.merge(entrega.getDocumento());
                }
                // The stored number may be higher than the one the user typed, because
                // getNumeroDoc skips numbers already taken on auto-numbered documents.
                entrega.setNumero(numero);
                if (entrega.getIdentrega() == null) {
                    // The id comes from dbm.getIdClass and is set before persist, not generated by
                    // the provider.
                    entrega.setIdentrega(dbm.getIdClass(Entregas.class));
                    entrega.setFechaCr(fechacr);
                    em.persist(entrega);
                    // Detail lines are numbered 1, 2, 3… in list order.
                    short orden = 1;
                    for (Ventas venta : ventaslist) {
                        venta.setEstado(TipoEstadoOpe.PENDIENTE);
                        em.merge(venta);
                        DetalleEntrega detalle = new DetalleEntrega();
                        detalle.setEntrega(entrega);
                        detalle.setVenta(venta);
                        detalle.setOrden(orden);
                        em.persist(detalle);
                        orden++;
                    }
                } else {
                    // Editing an existing delivery merges only its header; its detail lines and
                    // sales are left as they are, so ventaslist serves only the size check.
                    em.merge(entrega);
                }
                em.getTransaction().commit();
                result = true;
            } catch (Exception ex) {
                Logger.getLogger(EntregasJPA.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (em != null) {
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                    em.close();
                }
            }
        }
        return result;
    }

    /**
     * Either operacion or documento may be null: without an operation no cash movements are
     * written, and without a document sales keep their current number. Any break in the loop sets
     * iserror, which skips the commit, so the rollback in finally discards everything persisted so
     * far, including earlier cash movements and credit accounts.
     */
    public boolean saveData(OperacionesCaja operacion, Documentos documento, List<Ventas> ventaslist) {
        boolean result = false;
        boolean flagdoc = false;
        if (this.validarDatos(operacion, ventaslist.size())) {
            EntityManager em = null;
            Date fechacr = dbm.getFechaCr();
            try {
                em = getEntityManager();
                em.getTransaction().begin();
                // With a document, numero starts one past the highest OperacionesAlmacen number on
                // it and is handed out to each renumbered sale in turn.
                long numero = 0;
                if (documento != null) {
                    numero = this.getNumeroDoc(documento);
                }
                if (numero == -1) {
                    return false;
                }
                Short orden;
                Integer idcuenta = null;
                if (operacion != null) {
                    operacion.setFechaCr(fechacr);
                    operacion.setIdoperacion(dbm.getIdClass(OperacionesCaja.class));
                    em.persist(operacion);
                } else {
                    // Without a cash operation, the starting id for new credit accounts is taken
                    // from dbm and incremented once per account.
                    idcuenta = dbm.getIdClass(CuentaClientes.class);
                }
                orden = 1;
                boolean iserror = false;
                for (Ventas venta : ventaslist) {
                    if (operacion != null) {
                        MovCaja movcaja = new MovCaja();
                        movcaja.setOperacion(operacion);
                        movcaja.setCaja(operacion.getCaja());
                        movcaja.setFecha(operacion.getFecha());
                        // Each movement books the full sale amount as income, in list order.
                        movcaja.setDescripcion("Pago " + venta.toString());
                        movcaja.setIngreso(venta.getMonto());
                        movcaja.setOrden(orden++);
                        em.persist(movcaja);
                    }
                    // Sales already on this document keep their number and don't set flagdoc, so
                    // the counter is updated only if at least one sale was moved onto it.
                    if (documento != null && !documento.equals(venta.getDocumento())) {
                        flagdoc = true;
                        if (documento.getTipo() == TipoDocumento.VENTA_CREDITO) {
                            VentasCredito ventac = new VentasCredito();
                            Integer diascre = venta.getCliente().getDiasCredito();
                            Double montolim = venta.getCliente().getLimiteCredito();
                            // A client is refused when neither days nor limit is set, or when
                            // either one is zero: days 30 with no limit passes, days 0 is refused.
                            if (((diascre == null && montolim == null) ||
                                 (diascre != null && diascre == 0) ||
                                 (montolim != null && montolim == 0))) {
                                iserror = true;
                                JOptionPane.showMessageDialog(null,
                                        "El Cliente " + venta.getCliente().getNombre() + " no tiene crédito.",
                                        "Venta Crédito",JOptionPane.INFORMATION_MESSAGE);
                                break;
                            }
                            boolean flagcre = false;
                            Date fechaven = null;
                            // Due date is the sale date plus the credit days: a sale dated the 1st
                            // with 30 days falls due on the 31st.
                            if (diascre != null && diascre > 0) {
                                Calendar calendar = new GregorianCalendar();
                                calendar.setTime(venta.getFecha());
                                calendar.add(Calendar.DATE, diascre);
                                fechaven = calendar.getTime();
                                ventac.setFechaven(fechaven);
                            } else if (diascre == null) {
                                flagcre = true;
                            }
                            if (montolim != null && montolim > 0) {
                                double saldoc = Tools.getSaldoCuentaC(venta.getCliente());
                                // Current balance plus this sale is compared with the limit: a
                                // balance of 800 plus a sale of 300 exceeds a limit of 1000, which
                                // needs both a Yes from the user and a user who passes
                                // Tools.validarUsuario.
                                if (saldoc + venta.getMonto() > montolim) {
                                    int option = JOptionPane.showConfirmDialog(null,
                                            "El Cliente ha excedido el limite de Crédito.\n ¿Desea continuar?",
                                            "Pago de Venta", JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                                    if (option != JOptionPane.YES_OPTION) {
                                        iserror = true;
                                        break;
                                    }
                                    if (!Tools.validarUsuario("Usuario sin privilegio para conceder credito")) {
                                        iserror = true;
                                        break;
                                    }
                                }
                            }
                            Integer maxventasc = venta.getCliente().getMaxVentasCredito();
                            if (maxventasc != null && maxventasc > 0) {
                                int count = Tools.getCuentasPendientesC(venta.getCliente());
                                // The maximum counts pending credit accounts, and reaching it
                                // refuses the sale: with a maximum of 3, a client with 3 pending
                                // is refused.
                                if (count >= maxventasc) {
                                    JOptionPane.showMessageDialog(null,
                                            "El Cliente ha llegado al Máximo de Ventas al Crédito.",
                                            "Venta Crédito", JOptionPane.WARNING_MESSAGE);
                                    iserror = true;
                                    break;
                                }
                            }
                            if (flagcre) {
                                JDateChooser jd = new JDateChooser();
                                String message = "Fecha de Vencimiento:\n";
                                Object[] params = {message, jd};
                                int option = JOptionPane.showConfirmDialog(null, params,
                                        "Fecha", JOptionPane.OK_CANCEL_OPTION);
                                if (option == JOptionPane.OK_OPTION) {
                                    // params[1] is the same chooser shown in the dialog, so this
                                    // reads the date the user picked.
                                    fechaven = ((JDateChooser) params[1]).getDate();
                                } else {
                                    iserror = true;
                                    break;
                                }
                                // The chosen date must fall strictly after the system date from
                                // SistemaSTM; no date, or today or earlier, cancels the save.
                                if (fechaven != null && fechaven.after(SistemaSTM.getInstance().getDate())) {
                                    ventac.setFechaven(fechaven);
                                    diascre = NsrTools.getDaysDiff(venta.getFecha(), fechaven);
                                } else {
                                    iserror = true;
                                    JOptionPane.showMessageDialog(null, "Fecha no válida.", "Venta Crédito", JOptionPane.INFORMATION_MESSAGE);
                                    break;
                                }
                            }
                            // An FCAM document requires a due date, which is copied to the sale's
                            // temporary date field.
                            if (documento.getTipoDTE() != null
                                    && documento.getTipoDTE() == TipoDTE.FCAM) {
                                if (fechaven == null) {
                                    iserror = true;
                                    JOptionPane.showMessageDialog(null,
                                            "La Factura Cambiaria debe contener una Fecha de Pago.", "Aviso",
                                            JOptionPane.WARNING_MESSAGE);
                                    break;
                                }
                                venta.setFechaTmp(fechaven);
                            }
                            ventac.setVenta(venta);
                            ventac.setMonto(venta.getMonto());
                            ventac.setCliente(venta.getCliente());
                            ventac.setEstado(TipoEstado.HABILITADO);
                            // Post-increment gives consecutive account ids starting from the value
                            // read from dbm.
                            ventac.setIdcuenta(idcuenta++);
                            em.persist(ventac);
                        }
                        venta.setDocumento(documento);
                        // Renumbered sales get consecutive numbers: starting at 51 with three new
                        // sales gives 51, 52, 53 and leaves numero at 54.
                        venta.setNumero(numero++);
                    }
                    // Every sale, renumbered or not, is linked to the operation (null when none is
                    // given) and marked OPERADO.
                    venta.setOperacionCaja(operacion);
                    venta.setEstado(TipoEstadoOpe.OPERADO);
                    em.merge(venta);
                    // Detail lines with a positive quantity are merged; lines at zero or below are
                    // removed by id through a reference.
                    if (venta.getDetalleList() != null) {
                        for (DetalleOperacion detalle : venta.getDetalleList()) {
                            if (detalle.getCantidad() > 0) {
                                em.merge(detalle);
                            } else {
                                DetalleOperacion detalledel = (DetalleOperacion) em.getReference(
                                        DetalleOperacion.class, detalle.getIddetalle());
                                em.remove(detalledel);
                            }
                        }
                    }
                }
                if (!iserror) {
                    if (documento != null && flagdoc) {
                        // numero is already one past the last number used, so the counter holds
                        // the next free number (54 in the example above).
                        documento.setCorrelativo(numero);
                        em.merge(documento);
                    }
                    em.getTransaction().commit();
                    result = true;
                }
            } catch (Exception ex) {
                Logger.getLogger(EntregasJPA.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (em != null) {
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                    em.close();
                }
            }
        }
        return result;
    }

    /**
     * A delivery is removed only when none of its sales has a cash operation: MAX then yields
     * null. Otherwise it returns false without changes. Queries run on emq and removals on em, so
     * loaded details are removed through references obtained from em.
     */
    public boolean deleteData(Entregas entrega) {
        boolean result = false;
        EntityManager em = null;
        EntityManager emq = null;
        try {
            em = getEntityManager();
            emq = getEntityManager();
            em.getTransaction().begin();
            Query qr = emq.createQuery("SELECT MAX(d.idventa.idoperacion) FROM DetalleEntrega d WHERE d.identrega = :entrega AND d.idventa.idoperacioncaja IS NOT NULL");
            qr.setParameter("entrega", entrega);
            Object maxid = qr.getSingleResult();
            if (maxid == null) {
                qr = emq.createQuery("SELECT d FROM DetalleEntrega d WHERE d.identrega = :entrega",DetalleEntrega.class);
                qr.setParameter("entrega", entrega);
                List<DetalleEntrega> resultlist = qr.getResultList();
                for (DetalleEntrega detalle : resultlist) {
                    // Each sale of the delivery goes back to EN_SOLICITUD before its detail line
                    // is removed.
                    detalle.getVenta().setEstado(TipoEstadoOpe.EN_SOLICITUD);
                    em.merge(detalle.getVenta());
                    DetalleEntrega detalledel = (DetalleEntrega) em.getReference(DetalleEntrega.class, detalle.getIddetalle());
                    em.remove(detalledel);
                }
                // The delivery is removed after all its detail lines.
                Entregas entregadel = (Entregas) em.getReference(
                        Entregas.class, entrega.getIdentrega());
                em.remove(entregadel);
                em.getTransaction().commit();
                result = true;
            }
        } catch (Exception ex) {
            Logger.getLogger(EntregasJPA.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
            if (emq != null) {
                emq.close();
            }
        }
        return result;
    }

    /**
     * Removes the operation's cash movements, detaches its sales and sets them back to PENDIENTE,
     * then removes the operation, all in one transaction. Credit accounts, sale numbers and detail
     * changes written by the cash-operation save are not touched here.
     */
    public boolean deleteData(OperacionesCaja operacion) {
        boolean result = false;
        EntityManager em = null;
        EntityManager emq = null;
        try {
            em = getEntityManager();
            emq = getEntityManager();
            em.getTransaction().begin();
            Query qr = emq.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :operacion", MovCaja.class);
            qr.setParameter("operacion", operacion);
            List<MovCaja> movcajalist = qr.getResultList();
            // Movements are loaded through emq, so each one is removed through a reference from
            // em.
            for (MovCaja movcaja : movcajalist) {
                MovCaja movcajadel = (MovCaja) em.getReference(
                                        MovCaja.class, movcaja.getIdmovcaja());
                em.remove(movcajadel);
            }
            qr = emq.createQuery("SELECT v FROM Ventas v WHERE v.idoperacioncaja = :operacion",Ventas.class);
            qr.setParameter("operacion", operacion);
            List<Ventas> ventaslist = qr.getResultList();
            for (Ventas venta : ventaslist) {
                venta.setEstado(TipoEstadoOpe.PENDIENTE);
                venta.setOperacionCaja(null);
                em.merge(venta);
            }
            OperacionesCaja opedel = (OperacionesCaja) em.getReference(
                    OperacionesCaja.class, operacion.getIdoperacion());
            em.remove(opedel);
            em.getTransaction().commit();
            result = true;
        } catch (Exception ex) {
            Logger.getLogger(EntregasJPA.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
            if (emq != null) {
                emq.close();
            }
        }
        return result;
    }

    /**
     * Collects every problem into one message and shows it in a single dialog. A null delivery
     * passes. A null number is allowed, but 0 is refused. A new default ValidatorFactory is built
     * on each call.
     */
    private boolean validarDatos(Entregas entrega, int size) {
        String message = "";
        if (entrega != null) {
            if (entrega.getDocumento() == null) {
                message = "Debe asignar un documento\r\n";
            }
            if (entrega.getNumero() != null && entrega.getNumero() == 0) {
                message += "El número de documento debe ser diferente de 0\r\n";
            }
            if (size == 0) {
                message += "Debe agregar un detalle a la operación\r\n";
            }
            ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
            Validator validator = factory.getValidator();
            Set<ConstraintViolation<Object>> violations = validator.validate(entrega);
            for (ConstraintViolation cv : violations) {
                message += cv.getMessage() + "\r\n";
            }
            if (!message.isEmpty()) {
                JOptionPane.showMessageDialog(null, message, "Validación",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * An empty sale list is refused even without an operation; Bean Validation runs only on a
     * non-null operation.
     */
    private boolean validarDatos(OperacionesCaja operacion, int size) {
        String message = "";
        if (size == 0) {
            message += "Debe seleccionar al menos una venta\r\n";
        }
        if (operacion != null) {
            ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
            Validator validator = factory.getValidator();
            Set<ConstraintViolation<Object>> violations = validator.validate(operacion);
            for (ConstraintViolation cv : violations) {
                message += cv.getMessage() + "\r\n";
            }
        }
        if (!message.isEmpty()) {
            JOptionPane.showMessageDialog(null, message, "Validación",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Starts from the number already on the delivery, which must be non-null when a document is
     * set, since unboxing null throws and the caller reports the save as failed. On a manually
     * numbered document (correlativo 0) a taken number is refused with -1. Otherwise the number
     * climbs until free: with 15 and 16 taken, 15 becomes 17.
     */
    private long getNumeroDoc(Entregas entrega) {
        EntityManager em = getEntityManager();
        Documentos documento = entrega.getDocumento();
        long newnum = 0;
        try {
            if (documento != null) {
                newnum = entrega.getNumero();
                boolean valid = false;
                Query qr;
                while (!valid) {
                    // When editing, the delivery itself is excluded so that it doesn't collide
                    // with its own number.
                    if (entrega.getIdentrega() != null) {
                        qr = em.createQuery("SELECT e.identrega FROM Entregas e WHERE e.numero = :numero AND e.iddocumento = :documento AND e != :entrega", Entregas.class);
                        qr.setParameter("entrega", entrega);
                    } else {
                        qr = em.createQuery("SELECT e.identrega FROM Entregas e WHERE e.numero = :numero AND e.iddocumento = :documento", Entregas.class);
                    }
                    qr.setParameter("numero", newnum);
                    qr.setParameter("documento", documento);
                    List<Entregas> entregaslist = qr.getResultList();
                    if (!entregaslist.isEmpty() && documento.getCorrelativo() == 0) {
                        JOptionPane.showMessageDialog(null,
                                        "El número de documento ya fue asignado.","Aviso",
                                        JOptionPane.ERROR_MESSAGE);
                        return newnum = -1;
                    }
                    if (entregaslist.isEmpty()) {
                        valid = true;
                    } else {
                        newnum++;
                    }
                }
            }
        } finally {
            em.close();
        }
        return newnum;
    }

    /**
     * Returns one past the highest OperacionesAlmacen number for the document, 1 when it has none,
     * and -1 for a null document; the document's correlativo is not consulted.
     */
    private long getNumeroDoc(Documentos documento) {
        EntityManager em = getEntityManager();
        Long result = -1l;
        try {
            if (documento != null) {
                Query qr = em.createQuery("SELECT MAX(o.numero) FROM OperacionesAlmacen o WHERE o.iddocumento = :documento");
                qr.setParameter("documento", documento);
                result = (Long) qr.getSingleResult();
                if (result == null) {
                    result = 0l;
                }
                result++;
            }
        } finally {
            em.close();
        }
        return result;
    }
}
