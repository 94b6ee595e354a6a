/*
 * Binds the generic EntityJpaController to PreciosAlmacen, passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.PreciosAlmacen;
import brimevel.stm.ctr.EntityJpaController;

public class PreciosAlmacenJpaController extends EntityJpaController<PreciosAlmacen> {

    public PreciosAlmacenJpaController(EntityManagerFactory emf) {
        super(emf, PreciosAlmacen.class);
    }
}
