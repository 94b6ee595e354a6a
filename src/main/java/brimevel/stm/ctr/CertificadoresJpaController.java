/*
 * Controller for Certificadores rows, with a lookup typed to Integer ids.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Certificadores;

public class CertificadoresJpaController extends EntityJpaController<Certificadores> {

    public CertificadoresJpaController(EntityManagerFactory emf) {
        super(emf, Certificadores.class);
    }

    /**
     * Delegates to find, which opens and closes one EntityManager for each lookup.
     */
    public Certificadores findCertificadores(Integer id) {
        return find(id);
    }
}
