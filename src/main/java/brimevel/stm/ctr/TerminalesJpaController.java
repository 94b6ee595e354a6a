/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Terminales rows.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Terminales;

public class TerminalesJpaController extends EntityJpaController<Terminales> {

    public TerminalesJpaController(EntityManagerFactory emf) {
        super(emf, Terminales.class);
    }
}
