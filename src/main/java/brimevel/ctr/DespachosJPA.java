package brimevel.ctr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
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

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Inventario;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Ventas;
import brimevel.ent.Despachos;
import brimevel.ent.DetalleDespacho;
import brimevel.ent.Devoluciones;
import brimevel.ent.DocumentosPago;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoDevolucion;
import brimevel.enu.TipoEstadoDoc;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Servicios;
import brimevel.stm.ent.Documentos;

/**
 * Saves and deletes the dispatches made on the dispatch screen, each inside one transaction per
 * call.
 *
 * On the lines handed to saveData, haber is the quantity delivered now and debe the quantity the
 * client gives back, written as a negative number: 3 units returned is debe -3. A dispatch line
 * never adds to what is owed, so debe is free for this, and stored as it is it lowers the pending
 * balance (the sum of debe minus the sum of haber) by the returned quantity, as haber does by the
 * delivered one. Quantities are in base units, like the debe the sale wrote. After
 * setDevolucion(true) and setNota, the returned quantities also go back into stock through a
 * Devoluciones entry in the given warehouse, which carries the client's credit note.
 */
public class DespachosJPA implements Serializable {

    private DataBaseManager dbm = null;
    private boolean devolucion;
    private NotasCreditoC nota;

    public DespachosJPA(DataBaseManager dbm) {
        this.dbm = dbm;
        this.devolucion = false;
        this.nota = null;
    }

    /**
     * Each call opens a new EntityManager, and the caller has to close it.
     */
    public EntityManager getEntityManager() {
        return dbm.getEntityManagerFactory().createEntityManager();
    }

    /**
     * When true, the returned quantities of the lines (negative debe) are entered into the
     * warehouse given to saveData, and the note set with setNota is stored.
     */
    public void setDevolucion(boolean value) {
        this.devolucion = value;
    }

    /**
     * The credit note for the returned amount, still unsaved. It needs a client, date and monto;
     * saldo and estado are set on save.
     */
    public void setNota(NotasCreditoC nota) {
        this.nota = nota;
    }

    /**
     * Stores a new dispatch with its numbered lines. Lines with nothing delivered or returned are
     * not stored. almacen is only used for a return. Returns true only after the commit succeeds.
     */
    public boolean saveData(Despachos despacho, List<DetalleDespacho> detallelist, Almacenes almacen) {
        boolean result = false;
        if (this.validarDatos(despacho, detallelist)) {
            EntityManager em = null;
            EntityManager emq = null;
            // Read once so every row saved by this call shares the same creation date.
            Date fechacr = dbm.getFechaCr();
            try {
                em = getEntityManager();
                // emq is only used for reads, so they run outside em's persistence context.
                emq = getEntityManager();
                // Both numbers are found before anything changes, so a refused number leaves the
                // dispatch, the note and their documents as they were.
                long numero = this.getNumeroDoc(despacho);
                if (numero == -1) {
                    return false;
                }
                long numeronota = 0;
                if (devolucion && nota.getDocumento() != null) {
                    numeronota = this.getNumeroNota(nota);
                    if (numeronota == -1) {
                        return false;
                    }
                }
                em.getTransaction().begin();
                // Only an auto-numbered document (correlativo above 0) advances its counter, and
                // only when the number reaches it: correlativo 15 with numero 15 becomes 16.
                if (despacho.getDocumento().getCorrelativo() > 0 && numero >= despacho.getDocumento().getCorrelativo()) {
                    despacho.getDocumento().setCorrelativo(numero + 1);
                    em.merge(despacho.getDocumento());
                }
                despacho.setNumero(numero);
                despacho.setIddespacho(dbm.getIdClass(Despachos.class));
                despacho.setFechaCr(fechacr);
                em.persist(despacho);
                List<DetalleDespacho> devolucionlist = new ArrayList<>();
                short orden = 1;
                for (DetalleDespacho detalle : detallelist) {
                    // The table gives a quantity handed back as a negative haber; it is stored as
                    // a negative debe, which lowers what the client has pending.
                    if (detalle.getHaber() < 0) {
                        detalle.setDebe(detalle.getHaber());
                        detalle.setHaber(0.0);
                    }
                    if (detalle.getHaber() > 0 || detalle.getDebe() < 0) {
                        detalle.setDespacho(despacho);
                        detalle.setOrden(orden);
                        em.persist(detalle);
                        orden++;
                        if (detalle.getDebe() < 0) {
                            devolucionlist.add(detalle);
                        }
                    }
                }
                if (devolucion && !devolucionlist.isEmpty()) {
                    if (nota.getDocumento() != null) {
                        if (nota.getDocumento().getCorrelativo() > 0 && numeronota >= nota.getDocumento().getCorrelativo()) {
                            nota.getDocumento().setCorrelativo(numeronota + 1);
                            em.merge(nota.getDocumento());
                        }
                        nota.setNumero(numeronota);
                    }
                    saveDevolucion(em, emq, despacho, devolucionlist, almacen, fechacr);
                }
                em.getTransaction().commit();
                result = true;
            } catch (Exception ex) {
                Logger.getLogger(DespachosJPA.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "No se pudo Guardar el Despacho.", "Error", JOptionPane.ERROR_MESSAGE);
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
        }
        return result;
    }

    /**
     * Removes a delivery and its lines. A dispatch with a line carrying debe was made by a sale
     * (debe above 0) or holds a return (debe below 0), whose stock and credit note stand apart;
     * then nothing is removed and false is returned without a message.
     */
    public boolean deleteData(Despachos despacho) {
        boolean result = false;
        EntityManager em = null;
        EntityManager emq = null;
        try {
            em = getEntityManager();
            // Reads go through a second EntityManager so the loaded rows are not managed by the
            // one that writes; writes use references by id.
            emq = getEntityManager();
            Query qr = emq.createQuery("SELECT d FROM DetalleDespacho d WHERE d.iddespacho = :despacho", DetalleDespacho.class);
            qr.setParameter("despacho", despacho);
            List<DetalleDespacho> detallelist = qr.getResultList();
            for (DetalleDespacho detalle : detallelist) {
                if (detalle.getDebe() != null && detalle.getDebe() != 0) {
                    return false;
                }
            }
            em.getTransaction().begin();
            // Lines are removed before the dispatch they point to.
            for (DetalleDespacho detalle : detallelist) {
                DetalleDespacho detalledel = em.getReference(DetalleDespacho.class, detalle.getIddetalle());
                em.remove(detalledel);
            }
            Despachos despachodel = em.getReference(Despachos.class, despacho.getIddespacho());
            em.remove(despachodel);
            em.getTransaction().commit();
            result = true;
        } catch (Exception ex) {
            Logger.getLogger(DespachosJPA.class.getName()).log(Level.SEVERE, null, ex);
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
     * Stores the credit note and a Devoluciones ENTRADA in almacen with one line per returned
     * quantity, and adds those quantities to the stock, in the caller's transaction.
     */
    private void saveDevolucion(EntityManager em, EntityManager emq, Despachos despacho,
            List<DetalleDespacho> devolucionlist, Almacenes almacen, Date fechacr) {
        // A dispatch of a single sale ties the note to that sale; a dispatch by client has none.
        if (despacho.getOperacion() instanceof Ventas) {
            nota.setVenta((Ventas) despacho.getOperacion());
        }
        // Nothing of the note is used yet, so its whole amount is open.
        nota.setSaldo(nota.getMonto());
        nota.setEstado(TipoEstadoDoc.EN_COBRO);
        nota.setIddocpago(dbm.getIdClass(DocumentosPago.class));
        em.persist(nota);
        // The return shares the note's document and number, as a return saved with its note does.
        Devoluciones operacion = new Devoluciones();
        operacion.setAlmacen(almacen);
        operacion.setDocumento(nota.getDocumento());
        operacion.setNumero(nota.getNumero());
        operacion.setFecha(despacho.getFecha());
        operacion.setTipo(TipoOperacion.ENTRADA);
        operacion.setEstado(TipoEstadoOpe.OPERADO);
        operacion.setTipoDn(TipoDevolucion.DEVOLUCION);
        operacion.setObservaciones("Devolución, " + despacho);
        operacion.setUsuario(SBSesion.getInstance().getUsuario());
        operacion.setDocPago(nota);
        operacion.setIdoperacion(dbm.getIdClass(OperacionesAlmacen.class));
        operacion.setFechaCr(fechacr);
        em.persist(operacion);
        List<Inventario> inventariolist = new ArrayList<>();
        short orden = 1;
        for (DetalleDespacho detalle : devolucionlist) {
            double cantidad = -detalle.getDebe();
            DetalleOperacion detalleope = new DetalleOperacion();
            detalleope.setOperacion(operacion);
            // A dispatch line holds a derived product as itself; the operation line holds its base
            // article, whose stock moves, and the derivado beside it.
            if (detalle.getProducto() instanceof Derivados) {
                Derivados derivado = (Derivados) detalle.getProducto();
                detalleope.setProducto(derivado.getArticulo());
                detalleope.setDerivado(derivado);
            } else {
                detalleope.setProducto(detalle.getProducto());
            }
            detalleope.setUnidad(detalle.getUnidad());
            detalleope.setEntradaT(cantidad);
            detalleope.setPrecio(detalle.getPrecio(), Sistema.getInstance().getDecimalesPre());
            detalleope.setCosto(detalle.getProducto().getCosto());
            detalleope.setOrden(orden);
            em.persist(detalleope);
            orden++;
            // Services and combos keep no stock.
            if (!(detalleope.getProducto() instanceof Servicios) && !(detalleope.getProducto() instanceof Combos)) {
                // Rows are gathered in a list because emq does not see quantities changed earlier
                // in this call: two lines of the same product in different units add up on the
                // same row.
                Inventario inventario = null;
                for (Inventario inventariotmp : inventariolist) {
                    if (inventariotmp.getProducto().equals(detalleope.getProducto())) {
                        inventario = inventariotmp;
                        break;
                    }
                }
                if (inventario == null) {
                    Query qr = emq.createQuery("SELECT i FROM Inventario i WHERE i.idproducto = :producto AND i.idalmacen = :almacen", Inventario.class);
                    qr.setParameter("producto", detalleope.getProducto());
                    qr.setParameter("almacen", almacen);
                    List<Inventario> resultlist = qr.getResultList();
                    if (!resultlist.isEmpty()) {
                        inventario = resultlist.get(0);
                    } else {
                        // A missing row starts at 0 with the product cost; its key is filled
                        // before persisting below.
                        inventario = new Inventario();
                        inventario.setAlmacen(almacen);
                        inventario.setProducto(detalleope.getProducto());
                        inventario.setCantidad(0d);
                        inventario.setCosto(detalleope.getProducto().getCosto());
                    }
                    inventariolist.add(inventario);
                }
                inventario.setCantidad(inventario.getCantidad() + cantidad);
            }
        }
        for (Inventario inventario : inventariolist) {
            if (inventario.getIdinventario().getIdproducto() == null) {
                inventario.getIdinventario().setIdalmacen(inventario.getAlmacen().getIdalmacen());
                inventario.getIdinventario().setIdproducto(inventario.getProducto().getIdproducto());
                em.persist(inventario);
            } else {
                em.merge(inventario);
            }
        }
    }

    /**
     * Every problem is gathered into one dialog before returning false.
     */
    private boolean validarDatos(Despachos despacho, List<DetalleDespacho> detallelist) {
        String message = "";
        int size = 0;
        for (DetalleDespacho detalle : detallelist) {
            if (detalle.getHaber() > 0 || detalle.getDebe() < 0) {
                size++;
            }
        }
        if (despacho.getDocumento() == null) {
            message = "Debe asignar un documento\r\n";
        }
        // Only an explicit 0 is rejected; a null number is caught when numbering.
        if (despacho.getNumero() != null && despacho.getNumero() == 0) {
            message += "El número de documento debe ser diferente de 0\r\n";
        }
        if (size == 0) {
            message += "Debe ingresar una cantidad a despachar\r\n";
        }
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Object>> violations = validator.validate(despacho);
        for (ConstraintViolation<Object> cv : violations) {
            message += cv.getMessage() + "\r\n";
        }
        if (!message.isEmpty()) {
            JOptionPane.showMessageDialog(null, message, "Validación", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Starts from the dispatch's own number. A taken number is an error with manual numbering
     * (correlativo 0) and returns -1; with automatic numbering it is raised until free, e.g. 15
     * taken and 16 free gives 16.
     */
    private long getNumeroDoc(Despachos despacho) {
        EntityManager em = getEntityManager();
        Documentos documento = despacho.getDocumento();
        long newnum = despacho.getNumero();
        try {
            boolean valid = false;
            while (!valid) {
                Query qr = em.createQuery("SELECT d FROM Despachos d WHERE d.numero = :numero AND d.iddocumento = :documento", Despachos.class);
                qr.setParameter("numero", newnum);
                qr.setParameter("documento", documento);
                List<Despachos> despachoslist = qr.getResultList();
                if (!despachoslist.isEmpty() && documento.getCorrelativo() == 0) {
                    JOptionPane.showMessageDialog(null, "El número de documento ya fue asignado.", "Aviso",
                            JOptionPane.ERROR_MESSAGE);
                    return -1;
                }
                if (despachoslist.isEmpty()) {
                    valid = true;
                } else {
                    newnum++;
                }
            }
        } finally {
            em.close();
        }
        return newnum;
    }

    /**
     * Same search for the credit note's document. A note without a number starts from the
     * document's correlativo.
     */
    private long getNumeroNota(NotasCreditoC notac) {
        EntityManager em = getEntityManager();
        Documentos documento = notac.getDocumento();
        long newnum = notac.getNumero() != null ? notac.getNumero() : documento.getCorrelativo();
        try {
            boolean valid = false;
            while (!valid) {
                Query qr = em.createQuery("SELECT n FROM NotasCreditoC n WHERE n.numero = :numero AND n.iddocumento = :documento", NotasCreditoC.class);
                qr.setParameter("numero", newnum);
                qr.setParameter("documento", documento);
                List<NotasCreditoC> notaslist = qr.getResultList();
                if (!notaslist.isEmpty() && documento.getCorrelativo() == 0) {
                    JOptionPane.showMessageDialog(null, "El número de documento ya fue ingresado.", "Nota de Crédito",
                            JOptionPane.ERROR_MESSAGE);
                    return -1;
                }
                if (notaslist.isEmpty()) {
                    valid = true;
                } else {
                    newnum++;
                }
            }
        } finally {
            em.close();
        }
        return newnum;
    }
}
