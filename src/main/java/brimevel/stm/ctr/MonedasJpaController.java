/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Monedas.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Monedas;

public class MonedasJpaController extends EntityJpaController<Monedas> {

    public MonedasJpaController(EntityManagerFactory emf) {
        super(emf, Monedas.class);
    }
}
