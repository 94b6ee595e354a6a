/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Frases.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Frases;

public class FrasesJpaController extends EntityJpaController<Frases> {

    public FrasesJpaController(EntityManagerFactory emf) {
        super(emf, Frases.class);
    }
}
