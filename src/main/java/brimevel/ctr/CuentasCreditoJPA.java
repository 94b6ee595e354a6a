package brimevel.ctr;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import brimevel.bns.CuentasCredito;
import brimevel.cli.ent.CuentaClientes;
import brimevel.ent.CuentaProveedores;

/**
 * Removes client and supplier credit accounts chosen on the accounts screen, all inside one
 * transaction per call.
 */
public class CuentasCreditoJPA implements Serializable {

    private EntityManagerFactory emf = null;

    public CuentasCreditoJPA(EntityManagerFactory emf) {
        this.emf = emf;
    }

    /**
     * Each call opens a new EntityManager, and the caller has to close it.
     */
    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * Each row removes its client account (VentasCredito or NotasDebitoC) or its supplier account
     * (ComprasCredito or NotasDebitoP); the sale or purchase itself stays. Rows of payment
     * documents carry neither and are skipped. An account that already has payment movements is
     * not removed: a message names it, false is returned and nothing of the call is committed, so
     * its payments have to be annulled first.
     */
    public boolean deleteData(List<CuentasCredito> cuentaslist) {
        boolean result = false;
        EntityManager em = null;
        EntityManager emq = null;
        try {
            em = getEntityManager();
            // Reads go through a second EntityManager so the loaded rows are not managed by the
            // one that writes; writes use references by id.
            emq = getEntityManager();
            em.getTransaction().begin();
            for (CuentasCredito cuenta : cuentaslist) {
                if (cuenta.getCuentaCliente() != null) {
                    Query qr = emq.createQuery("SELECT COUNT(m) FROM MovCuentaC m WHERE m.idcuenta = :cuenta");
                    qr.setParameter("cuenta", cuenta.getCuentaCliente());
                    if (((Number) qr.getSingleResult()).longValue() > 0) {
                        mensajePagos(cuenta);
                        return false;
                    }
                    CuentaClientes cuentadel = em.getReference(CuentaClientes.class, cuenta.getCuentaCliente().getIdcuenta());
                    em.remove(cuentadel);
                } else if (cuenta.getCuentaProveedor() != null) {
                    Query qr = emq.createQuery("SELECT COUNT(m) FROM MovCuentaP m WHERE m.idcuenta = :cuenta");
                    qr.setParameter("cuenta", cuenta.getCuentaProveedor());
                    if (((Number) qr.getSingleResult()).longValue() > 0) {
                        mensajePagos(cuenta);
                        return false;
                    }
                    CuentaProveedores cuentadel = em.getReference(CuentaProveedores.class, cuenta.getCuentaProveedor().getIdcuenta());
                    em.remove(cuentadel);
                }
            }
            em.getTransaction().commit();
            result = true;
        } catch (Exception ex) {
            Logger.getLogger(CuentasCreditoJPA.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "No se pudo Eliminar la Cuenta.", "Error", JOptionPane.ERROR_MESSAGE);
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

    private void mensajePagos(CuentasCredito cuenta) {
        JOptionPane.showMessageDialog(null, "La cuenta " + cuenta.getDocumento() + " tiene pagos registrados.\n"
                + "Debe anular los pagos antes de eliminarla.", "Eliminar Cuenta", JOptionPane.WARNING_MESSAGE);
    }
}
