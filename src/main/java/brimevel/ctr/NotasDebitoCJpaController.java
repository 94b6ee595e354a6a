/*
 * Binds the generic EntityJpaController to NotasDebitoC, passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.NotasDebitoC;
import brimevel.stm.ctr.EntityJpaController;

public class NotasDebitoCJpaController extends EntityJpaController<NotasDebitoC> {

    public NotasDebitoCJpaController(EntityManagerFactory emf) {
        super(emf, NotasDebitoC.class);
    }
}
