/*
 * Persistence controller for caja assignments: it passes the factory and AsignacionCajas.class to
 * the generic EntityJpaController, which supplies the behaviour.
 */
package brimevel.alm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.alm.ent.AsignacionCajas;
import brimevel.stm.ctr.EntityJpaController;

public class AsignacionCajasJpaController extends EntityJpaController<AsignacionCajas> {

    public AsignacionCajasJpaController(EntityManagerFactory emf) {
        super(emf, AsignacionCajas.class);
    }
}
