/*
 * Binds the generic EntityJpaController to DetalleComision, passing the shared
 * EntityManagerFactory and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.DetalleComision;
import brimevel.stm.ctr.EntityJpaController;

public class DetalleComisionJpaController extends EntityJpaController<DetalleComision> {

    public DetalleComisionJpaController(EntityManagerFactory emf) {
        super(emf, DetalleComision.class);
    }
}
