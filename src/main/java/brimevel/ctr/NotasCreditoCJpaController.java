/*
 * Binds the generic EntityJpaController to NotasCreditoC, passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.NotasCreditoC;
import brimevel.stm.ctr.EntityJpaController;

public class NotasCreditoCJpaController extends EntityJpaController<NotasCreditoC> {

    public NotasCreditoCJpaController(EntityManagerFactory emf) {
        super(emf, NotasCreditoC.class);
    }
}
