/*
 * Binds the generic EntityJpaController to NotasDebitoP, passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.NotasDebitoP;
import brimevel.stm.ctr.EntityJpaController;

public class NotasDebitoPJpaController extends EntityJpaController<NotasDebitoP> {

    public NotasDebitoPJpaController(EntityManagerFactory emf) {
        super(emf, NotasDebitoP.class);
    }
}
