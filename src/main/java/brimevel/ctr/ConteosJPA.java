package brimevel.ctr;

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

import brimevel.ent.ConteoInventario;
import brimevel.ent.DetalleConteo;
import brimevel.stm.ent.Documentos;

/**
 * Saves and deletes physical inventory counts with their lines, each inside one transaction per
 * call. A count moves no stock; it is only loaded later into a reconciliation.
 */
public class ConteosJPA implements Serializable {

    private DataBaseManager dbm = null;
    private short maxorden;

    public ConteosJPA(DataBaseManager dbm) {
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
     * A new count gets its id and number; an existing one is merged. Lines marked for deletion are
     * removed when they are stored, lines keyed to this count with an orden are merged, and every
     * other line is stored as new. Returns true only after the commit succeeds.
     */
    public boolean saveData(ConteoInventario conteo, List<DetalleConteo> detallelist) {
        boolean result = false;
        if (this.validarDatos(conteo, detallelist)) {
            EntityManager em = null;
            try {
                em = getEntityManager();
                em.getTransaction().begin();
                long numero = this.getNumeroDoc(conteo);
                // -1 means a manual number already in use; the message was already shown.
                if (numero == -1) {
                    em.getTransaction().rollback();
                    return false;
                }
                // Only a new count on an auto-numbered document (correlativo above 0) advances the
                // counter, and only when the number reaches it: correlativo 15 with numero 15
                // becomes 16, numero 10 leaves it at 15.
                if (conteo.getIdconteo() == null && conteo.getDocumento().getCorrelativo() > 0
                        && numero >= conteo.getDocumento().getCorrelativo()) {
                    conteo.getDocumento().setCorrelativo(numero + 1);
                    em.merge(conteo.getDocumento());
                }
                conteo.setNumero(numero);
                if (conteo.getIdconteo() == null) {
                    conteo.setIdconteo(dbm.getIdClass(ConteoInventario.class));
                    em.persist(conteo);
                } else {
                    // The managed copy replaces the local reference, so the lines below link to
                    // the instance em tracks.
                    conteo = em.merge(conteo);
                }
                short orden = (short) (maxorden + 1);
                for (DetalleConteo detalle : detallelist) {
                    boolean stored = detalle.getIddetalle().getIdconteo() != null
                            && detalle.getIddetalle().getIdconteo().equals(conteo.getIdconteo())
                            && detalle.getOrden() != null && detalle.getOrden() != 0;
                    if (detalle.isDelete()) {
                        // A deleted line that was never stored in this count has nothing to remove.
                        if (stored) {
                            DetalleConteo detalledel = em.getReference(DetalleConteo.class, detalle.getIddetalle());
                            em.remove(detalledel);
                        }
                    } else if (stored) {
                        detalle.setConteoInventario(conteo);
                        em.merge(detalle);
                    } else {
                        // Lines of another count (a consolidation) lose that key and are stored
                        // as new lines of this one.
                        detalle.getIddetalle().setIdconteo(null);
                        detalle.setConteoInventario(conteo);
                        detalle.setOrden(orden);
                        em.persist(detalle);
                        orden++;
                    }
                }
                em.getTransaction().commit();
                result = true;
            } catch (Exception ex) {
                Logger.getLogger(ConteosJPA.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "No se pudo Guardar el Conteo.", "Error", JOptionPane.ERROR_MESSAGE);
            } finally {
                if (em != null) {
                    em.close();
                }
            }
        }
        return result;
    }

    /**
     * Removes the count and its lines outright; no stock is touched.
     */
    public boolean deleteData(ConteoInventario conteo) {
        boolean result = false;
        EntityManager em = null;
        EntityManager emq = null;
        try {
            em = getEntityManager();
            // Reads go through a second EntityManager so the loaded rows are not managed by the
            // one that writes; writes use references by id.
            emq = getEntityManager();
            em.getTransaction().begin();
            Query qr = emq.createQuery("SELECT d FROM DetalleConteo d WHERE d.idconteo = :conteo", DetalleConteo.class);
            qr.setParameter("conteo", conteo);
            List<DetalleConteo> detallelist = qr.getResultList();
            // Lines are removed before the count they point to.
            for (DetalleConteo detalle : detallelist) {
                DetalleConteo detalledel = em.getReference(DetalleConteo.class, detalle.getIddetalle());
                em.remove(detalledel);
            }
            ConteoInventario conteodel = em.getReference(ConteoInventario.class, conteo.getIdconteo());
            em.remove(conteodel);
            em.getTransaction().commit();
            result = true;
        } catch (Exception ex) {
            Logger.getLogger(ConteosJPA.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "No se pudo Eliminar el Conteo.", "Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (em != null) {
                em.close();
            }
            if (emq != null) {
                emq.close();
            }
        }
        return result;
    }

    /**
     * Every problem is gathered into one dialog before returning false. Lines marked for deletion
     * do not count as detail.
     */
    private boolean validarDatos(ConteoInventario conteo, List<DetalleConteo> detallelist) {
        String message = "";
        int size = 0;
        for (DetalleConteo detalle : detallelist) {
            if (!detalle.isDelete()) {
                size++;
            }
        }
        // Only an explicit 0 is rejected; a null number is caught when numbering.
        if (conteo.getNumero() != null && conteo.getNumero() == 0) {
            message = "El número de documento debe ser diferente de 0\r\n";
        }
        if (size == 0) {
            message += "Debe agregar un detalle a la operación\r\n";
        }
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Object>> violations = validator.validate(conteo);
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
     * Starts from the count's own number. A taken number is an error with manual numbering
     * (correlativo 0) and returns -1; with automatic numbering it is raised until free, e.g. 15
     * taken and 16 free gives 16. When editing, the count itself is excluded.
     */
    private long getNumeroDoc(ConteoInventario conteo) {
        EntityManager em = getEntityManager();
        Documentos documento = conteo.getDocumento();
        long newnum = conteo.getNumero();
        try {
            boolean valid = false;
            Query qr;
            while (!valid) {
                if (conteo.getIdconteo() != null) {
                    qr = em.createQuery("SELECT c FROM ConteoInventario c WHERE c.numero = :numero AND c.iddocumento = :documento AND c != :conteo", ConteoInventario.class);
                    qr.setParameter("conteo", conteo);
                } else {
                    qr = em.createQuery("SELECT c FROM ConteoInventario c WHERE c.numero = :numero AND c.iddocumento = :documento", ConteoInventario.class);
                }
                qr.setParameter("numero", newnum);
                qr.setParameter("documento", documento);
                List<ConteoInventario> conteoslist = qr.getResultList();
                if (!conteoslist.isEmpty() && documento.getCorrelativo() == 0) {
                    JOptionPane.showMessageDialog(null, "El número de documento ya fue asignado.", "Aviso",
                            JOptionPane.ERROR_MESSAGE);
                    return -1;
                }
                if (conteoslist.isEmpty()) {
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
