package brimevel.cli.ctr;

import java.io.Serializable;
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

import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.stm.ent.Documentos;

/**
 * Saves quotations (pedidos) made from the warehouse screen together with their lines, inside one
 * transaction per call. A quotation moves no stock; it is only loaded later into an operation.
 */
public class CotizacionesJPA implements Serializable {

    private DataBaseManager dbm = null;
    private short maxorden;

    public CotizacionesJPA(DataBaseManager dbm) {
        this.dbm = dbm;
        this.maxorden = 0;
    }

    /**
     * Each call opens a new EntityManager, and the caller has to close it.
     */
    public EntityManager getEntityManager() {
        return dbm.getEntityManagerFactory().createEntityManager();
    }

    /**
     * New lines are numbered after this value. With maxorden 4 they get orden 5, 6 and so on.
     */
    public void setMaxOrden(short value) {
        this.maxorden = value;
    }

    /**
     * A new quotation gets its id, number and creation date; an existing one is merged. Lines
     * marked for deletion are removed when they are stored, lines keyed to this quotation with an
     * orden are merged, and every other line is stored as new. Returns true only after the commit
     * succeeds.
     */
    public boolean saveData(Cotizaciones cotizacion, List<DetalleCotizacion> detallelist) {
        boolean result = false;
        if (this.validarDatos(cotizacion, detallelist)) {
            EntityManager em = null;
            try {
                em = getEntityManager();
                em.getTransaction().begin();
                long numero = this.getNumeroDoc(cotizacion);
                // -1 means a manual number already in use; the message was already shown.
                if (numero == -1) {
                    return false;
                }
                // Only a new quotation on an auto-numbered document (correlativo above 0)
                // advances the counter, and only when the number reaches it: correlativo 15 with
                // numero 15 becomes 16, numero 10 leaves it at 15.
                if (cotizacion.getIdcotizacion() == null && cotizacion.getDocumento().getCorrelativo() > 0
                        && numero >= cotizacion.getDocumento().getCorrelativo()) {
                    cotizacion.getDocumento().setCorrelativo(numero + 1);
                    em.merge(cotizacion.getDocumento());
                }
                cotizacion.setNumero(numero);
                if (cotizacion.getIdcotizacion() == null) {
                    cotizacion.setIdcotizacion(dbm.getIdClass(Cotizaciones.class));
                    cotizacion.setFechaCr(dbm.getFechaCr());
                    em.persist(cotizacion);
                } else {
                    // The managed copy replaces the local reference, so the lines below link to
                    // the instance em tracks.
                    cotizacion = em.merge(cotizacion);
                }
                short orden = (short) (maxorden + 1);
                for (DetalleCotizacion detalle : detallelist) {
                    boolean stored = detalle.getIddetalle().getIdcotizacion() != null
                            && detalle.getIddetalle().getIdcotizacion().equals(cotizacion.getIdcotizacion())
                            && detalle.getOrden() != null && detalle.getOrden() != 0;
                    if (detalle.isDelete()) {
                        // A deleted line that was never stored in this quotation has nothing to
                        // remove.
                        if (stored) {
                            DetalleCotizacion detalledel = em.getReference(DetalleCotizacion.class, detalle.getIddetalle());
                            em.remove(detalledel);
                        }
                    } else if (stored) {
                        detalle.setCotizacion(cotizacion);
                        em.merge(detalle);
                    } else {
                        // Lines of another quotation (a consolidation) lose that key and are
                        // stored as new lines of this one.
                        detalle.getIddetalle().setIdcotizacion(null);
                        detalle.setCotizacion(cotizacion);
                        detalle.setOrden(orden);
                        em.persist(detalle);
                        orden++;
                    }
                }
                em.getTransaction().commit();
                result = true;
            } catch (Exception ex) {
                Logger.getLogger(CotizacionesJPA.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "No se pudo Guardar la Cotización.", "Error", JOptionPane.ERROR_MESSAGE);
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
     * Every problem is gathered into one dialog before returning false. Lines marked for deletion
     * do not count as detail.
     */
    private boolean validarDatos(Cotizaciones cotizacion, List<DetalleCotizacion> detallelist) {
        String message = "";
        int size = 0;
        for (DetalleCotizacion detalle : detallelist) {
            if (!detalle.isDelete()) {
                size++;
            }
        }
        // Only an explicit 0 is rejected; a null number is caught when numbering.
        if (cotizacion.getNumero() != null && cotizacion.getNumero() == 0) {
            message = "El número de documento debe ser diferente de 0\r\n";
        }
        if (size == 0) {
            message += "Debe agregar un detalle a la operación\r\n";
        }
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Object>> violations = validator.validate(cotizacion);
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
     * Starts from the quotation's own number. A taken number is an error with manual numbering
     * (correlativo 0) and returns -1; with automatic numbering it is raised until free, e.g. 15
     * taken and 16 free gives 16. When editing, the quotation itself is excluded.
     */
    private long getNumeroDoc(Cotizaciones cotizacion) {
        EntityManager em = getEntityManager();
        Documentos documento = cotizacion.getDocumento();
        long newnum = cotizacion.getNumero();
        try {
            boolean valid = false;
            Query qr;
            while (!valid) {
                if (cotizacion.getIdcotizacion() != null) {
                    qr = em.createQuery("SELECT c FROM Cotizaciones c WHERE c.numero = :numero AND c.iddocumento = :documento AND c != :cotizacion", Cotizaciones.class);
                    qr.setParameter("cotizacion", cotizacion);
                } else {
                    qr = em.createQuery("SELECT c FROM Cotizaciones c WHERE c.numero = :numero AND c.iddocumento = :documento", Cotizaciones.class);
                }
                qr.setParameter("numero", newnum);
                qr.setParameter("documento", documento);
                List<Cotizaciones> cotizacioneslist = qr.getResultList();
                if (!cotizacioneslist.isEmpty() && documento.getCorrelativo() == 0) {
                    JOptionPane.showMessageDialog(null, "El número de documento ya fue asignado.", "Aviso",
                            JOptionPane.ERROR_MESSAGE);
                    return -1;
                }
                if (cotizacioneslist.isEmpty()) {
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
