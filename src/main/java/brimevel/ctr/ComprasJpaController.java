/*
 * Persistence controller for Compras; the generic EntityJpaController does the work, typed by the
 * class passed up.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.Compras;
import brimevel.stm.ctr.EntityJpaController;

public class ComprasJpaController extends EntityJpaController<Compras> {

    public ComprasJpaController(EntityManagerFactory emf) {
        super(emf, Compras.class);
    }
}
