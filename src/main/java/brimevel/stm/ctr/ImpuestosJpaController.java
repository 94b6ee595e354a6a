/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Impuestos.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Impuestos;

public class ImpuestosJpaController extends EntityJpaController<Impuestos> {

    public ImpuestosJpaController(EntityManagerFactory emf) {
        super(emf, Impuestos.class);
    }
}
