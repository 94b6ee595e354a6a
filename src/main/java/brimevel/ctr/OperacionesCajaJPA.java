/*
 * Writes cash operations to the database. saveData stores an operation with its cash movements,
 * bank movements and cash-count lines in one transaction. annulData marks an operation annulled
 * and books a mirror operation that reverses each of its movements. Both open two entity managers
 * from the injected DataBaseManager: em carries the transaction and every write, emq only runs
 * lookup queries, and both are closed in finally. Each returns true only after a commit; on any
 * exception it logs, rolls back and returns false.
 */
package brimevel.ctr;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.DataBaseManager;

import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ent.ArqueoCorteCaja;
import brimevel.ent.ChequesC;
import brimevel.ent.DocumentosPago;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.enu.TipoEstadoDoc;
import brimevel.stm.ent.Documentos;

public class OperacionesCajaJPA implements Serializable {
    
    /**
     * Supplies the entity manager factory and the creation timestamp; set only by the constructor.
     */
    private DataBaseManager dbm = null;
    
    public OperacionesCajaJPA(DataBaseManager dbm) {
        this.dbm = dbm;
    }
    
    /**
     * Each call builds a new EntityManager that the caller owns and must close.
     */
    public EntityManager getEntityManager() {
        return dbm.getEntityManagerFactory().createEntityManager();
    }
    
    /**
     * The shorter overloads pass null for the lists they lack, and the full method skips any null
     * list.
     */
    public boolean saveData(OperacionesCaja operacion, List<MovCaja> movcajalist) {
        return saveData(operacion, movcajalist, null, null);
    }
    
    public boolean saveData(OperacionesCaja operacion, List<MovCaja> movcajalist, List<MovBanco> movbancolist) {
        return saveData(operacion, movcajalist, movbancolist, null);
    }
    
    public boolean saveData(OperacionesCaja operacion, List<MovCaja> movcajalist, List<MovBanco> movbancolist, List<ArqueoCorteCaja> arqueolist) {
        boolean result = false;
        EntityManager em = null;
        EntityManager emq = null;
        try {
            em = getEntityManager();
            // A second manager for the number lookups, kept outside the transaction that em
            // carries.
            emq = getEntityManager();
            em.getTransaction().begin();
            
            Documentos documento = operacion.getDocumento();
            // An operation counts as numbered only with both an id and a number, so a stored
            // operation with no number also gets one, while one with a number keeps it.
            boolean asignado = operacion.getIdoperacion() != null && operacion.getNumero() != null;
            boolean numerar = !asignado;
            // Fetched once and then counted up locally, so payment documents created in this call
            // get consecutive ids in list order, cash movements before bank movements.
            int iddocpago = DBM.getDataBaseManager().getIdClass(DocumentosPago.class);            
            // A new or unnumbered operation takes the first correlativo that no operation of this
            // document already uses, and always leaves the counter one past it. Example:
            // correlativo 10 with 10 and 11 taken gives numero 12 and correlativo 13.
            while (!asignado) {
                Query qr = emq.createQuery("SELECT o FROM OperacionesCaja o WHERE o.numero = :numero AND o.iddocumento = :documento", OperacionesCaja.class);
                qr.setParameter("numero", documento.getCorrelativo());
                qr.setParameter("documento", documento);
                List<OperacionesCaja> operacionesList = qr.getResultList();
                if (operacionesList.isEmpty()) {
                    operacion.setNumero(documento.getCorrelativo());
                    asignado = true;
                }
                documento.setCorrelativo(documento.getCorrelativo() + 1L);
            }
            // When numbered here, stores the advanced correlativo in the same transaction as the
            // operation.
            if (numerar) {
                em.merge(documento);
            }
            
            // With no id, the operation gets a fresh id and creation date and is persisted;
            // otherwise the managed copy returned by merge replaces the local reference, so the
            // new movements below link to the managed entity.
            if (operacion.getIdoperacion() == null) {
                operacion.setIdoperacion(DBM.getDataBaseManager().getIdClass(OperacionesCaja.class));
                operacion.setFechaCr(dbm.getFechaCr());
                em.persist(operacion);
            } else {
                operacion = em.merge(operacion);
            }
            // Shared by cash and bank lists and raised only for newly persisted movements.
            // Example: two new cash movements get orden 1 and 2, and the first new bank movement
            // gets 3.
            short orden = 1;
            if (movcajalist != null) {
                for (MovCaja movcaja : movcajalist) {
                    if (movcaja.getDocPago() != null) {
                        // A new payment document is stored only with a positive monto; one with no
                        // id and monto of zero or less is neither persisted nor merged.
                        if (movcaja.getDocPago().getIddocpago() == null && movcaja.getDocPago().getMonto() > 0D) {
                            movcaja.getDocPago().setIddocpago(iddocpago);
                            iddocpago++;
                            em.persist(movcaja.getDocPago());
                        } else if (movcaja.getDocPago().getIddocpago() != null) {                            
                            em.merge(movcaja.getDocPago());
                        }
                    }
                    // A stored movement whose ingreso plus egreso is 0 is deleted, a new one with
                    // a positive sum is linked, described and persisted, and any other stored one
                    // is merged. A new movement with a sum of 0 is ignored. Example: a stored 50
                    // ingreso edited to 0 is removed.
                    if (movcaja.getIdmovcaja().getIdoperacion() != null && movcaja.getIngreso() + movcaja.getEgreso() == 0D) {
                        em.remove(em.merge(movcaja));
                    } else if (movcaja.getIdmovcaja().getIdoperacion() == null && movcaja.getIngreso() + movcaja.getEgreso() > 0D) {
                        movcaja.setOperacion(operacion);
                        if (movcaja.getDescripcion() == null) {
                            movcaja.setDescripcion(operacion.getDescripcion());
                        }
                        movcaja.setOrden(orden);
                        em.persist(movcaja);
                        orden++;
                    } else if (movcaja.getIdmovcaja().getIdoperacion() != null) {
                        movcaja = em.merge(movcaja);
                    }
                }
            }
            if (movbancolist != null) {
                for (MovBanco movbanco : movbancolist) {
                    if (movbanco.getDocPago() != null) {
                        if (movbanco.getDocPago().getIddocpago() == null && movbanco.getDocPago().getMonto() > 0D) {
                            movbanco.getDocPago().setIddocpago(iddocpago);
                            iddocpago++;
                            em.persist(movbanco.getDocPago());
                        } else if (movbanco.getDocPago().getIddocpago() != null) {
                            em.merge(movbanco.getDocPago());
                        }
                    }
                    // Same three cases as the cash movements, keyed on the bank movement id.
                    if (movbanco.getIdmovbanco().getIdoperacion() != null && movbanco.getIngreso() + movbanco.getEgreso() == 0D) {
                        em.remove(em.merge(movbanco));
                    } else if (movbanco.getIdmovbanco().getIdoperacion() == null && movbanco.getIngreso() + movbanco.getEgreso() > 0D) {
                        movbanco.setOperacion(operacion);
                        if (movbanco.getDescripcion() == null) {
                            movbanco.setDescripcion(operacion.getDescripcion());
                        }
                        movbanco.setOrden(orden);
                        em.persist(movbanco);
                        orden++;
                    } else if (movbanco.getIdmovbanco().getIdoperacion() != null) {
                        movbanco = em.merge(movbanco);
                    }
                }
            }
            if (arqueolist != null) {
                for (ArqueoCorteCaja arqueo : arqueolist) {
                    // Only new cash-count lines with a positive cantidad are stored; lines that
                    // already have an id are left unchanged.
                    if (arqueo.getIdarqueo() == null && arqueo.getCantidad() > 0) {
                        arqueo.setOperacionCaja(operacion);
                        em.persist(arqueo);
                    }
                }
            }
            em.getTransaction().commit();
            result = true;
        } catch (Exception ex) {
            Logger.getLogger(OperacionesCajaJPA.class.getName()).log(Level.SEVERE, null, ex);
            if (em != null && em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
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
     * Keeps the original movements and adds reversing ones, so the cash and bank balances net to
     * zero for this operation.
     */
    public boolean annulData(OperacionesCaja operacion) {
        boolean result = false;
        EntityManager em = null;
        EntityManager emq = null;
        try {
            em = getEntityManager();
            emq = getEntityManager();        
            em.getTransaction().begin();
            operacion.setEstado(TipoEstadoOpe.ANULADO);
            operacion = em.merge(operacion);
            //Entrada o Salida de Caja
            OperacionesCaja newoperacion = new OperacionesCaja();
            // The reversing operation reuses the original's document and numero, so no correlativo
            // is consumed, and is stored already annulled.
            newoperacion.setCaja(operacion.getCaja());
            newoperacion.setDescripcion("Anulación de " + operacion.getDescripcion());
            newoperacion.setDocumento(operacion.getDocumento());
            newoperacion.setNumero(operacion.getNumero());
            newoperacion.setFecha(operacion.getFecha());
            newoperacion.setEstado(TipoEstadoOpe.ANULADO);
            newoperacion.setIdoperacion(DBM.getDataBaseManager().getIdClass(OperacionesCaja.class));
            newoperacion.setFechaCr(dbm.getFechaCr());
            em.persist(newoperacion);            
            // The query takes the entity managed by em as its parameter, so it matches on the
            // original operation's identity.
            Query qr = emq.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :operacion", MovCaja.class);
            qr.setParameter("operacion", operacion);
            List<MovCaja> movcajaList = qr.getResultList();
            // Each copy swaps ingreso and egreso and keeps orden and the payment document.
            // Example: a movement with ingreso 100 and egreso 0 yields one with ingreso 0 and
            // egreso 100.
            for (MovCaja movcaja : movcajaList) {
                MovCaja newmovcaja = new MovCaja();
                newmovcaja.setCaja(movcaja.getCaja());
                newmovcaja.setFecha(movcaja.getFecha());
                newmovcaja.setEgreso(movcaja.getIngreso());
                newmovcaja.setIngreso(movcaja.getEgreso());
                newmovcaja.setOperacion(newoperacion);
                newmovcaja.setDescripcion("Anulación de " + movcaja.getDescripcion());
                newmovcaja.setDocPago(movcaja.getDocPago());
                newmovcaja.setOrden(movcaja.getOrden());
                // A cheque tied to the annulled movement goes back to EN_COBRO, and the change is
                // written in the same transaction.
                if (movcaja.getDocPago() != null && movcaja.getDocPago() instanceof ChequesC) {
                    movcaja.getDocPago().setEstado(TipoEstadoDoc.EN_COBRO);
                    em.merge(movcaja.getDocPago());
                }
                em.persist(newmovcaja);                
            }
            //Entrada o Salida de Banco
            qr = emq.createQuery("SELECT m FROM MovBanco m WHERE m.idoperacion = :operacion", MovBanco.class);
            qr.setParameter("operacion", operacion);
            List<MovBanco> movbancoList = qr.getResultList();
            // Bank copies also keep account, number, type and status, with ingreso and egreso
            // swapped as for cash.
            for (MovBanco movbanco : movbancoList) {
                MovBanco newmovbanco = new MovBanco();
                newmovbanco.setCuenta(movbanco.getCuenta());
                newmovbanco.setFecha(movbanco.getFecha());
                newmovbanco.setNumero(movbanco.getNumero());
                newmovbanco.setEgreso(movbanco.getIngreso());
                newmovbanco.setIngreso(movbanco.getEgreso());
                newmovbanco.setTipo(movbanco.getTipo());
                newmovbanco.setEstado(movbanco.getEstado());
                newmovbanco.setOperacion(newoperacion);
                newmovbanco.setDescripcion("Anulación de " + movbanco.getDescripcion());
                newmovbanco.setDocPago(movbanco.getDocPago());
                newmovbanco.setOrden(movbanco.getOrden());
                em.persist(newmovbanco);
            }
            // Cash-count lines are not reversed but deleted outright.
            qr = emq.createQuery("SELECT a FROM ArqueoCorteCaja a WHERE a.idoperacion = :operacion", ArqueoCorteCaja.class);
            qr.setParameter("operacion", operacion);
            List<ArqueoCorteCaja> arqueolist = qr.getResultList();
            for (ArqueoCorteCaja arqueo : arqueolist) {
                // The rows were loaded by emq, so a reference obtained through em is needed before
                // em can remove them.
                ArqueoCorteCaja arqueodel = em.getReference(ArqueoCorteCaja.class, arqueo.getIdarqueo());
                em.remove(arqueodel);
            }
            em.getTransaction().commit();
            result = true;
        } catch (Exception ex) {
            Logger.getLogger(OperacionesCajaJPA.class.getName()).log(Level.SEVERE, null, ex);
            if (em != null && em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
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
    
}
