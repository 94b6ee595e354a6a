/*
 * Binds the generic EntityJpaController to OperacionesAlmacen from the brimevel.alm.ent package,
 * passing the shared EntityManagerFactory and entity class upward.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.stm.ctr.EntityJpaController;

public class OperacionesAlmacenJpaController extends EntityJpaController<OperacionesAlmacen> {

    public OperacionesAlmacenJpaController(EntityManagerFactory emf) {
        super(emf, OperacionesAlmacen.class);
    }
}
