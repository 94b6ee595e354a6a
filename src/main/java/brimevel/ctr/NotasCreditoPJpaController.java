/*
 * Binds the generic EntityJpaController to NotasCreditoP, passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.NotasCreditoP;
import brimevel.stm.ctr.EntityJpaController;

public class NotasCreditoPJpaController extends EntityJpaController<NotasCreditoP> {

    public NotasCreditoPJpaController(EntityManagerFactory emf) {
        super(emf, NotasCreditoP.class);
    }
}
