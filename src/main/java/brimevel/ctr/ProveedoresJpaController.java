/*
 * Binds the generic EntityJpaController to Proveedores by passing the shared EntityManagerFactory
 * and the entity class upward.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.Proveedores;
import brimevel.stm.ctr.EntityJpaController;

public class ProveedoresJpaController extends EntityJpaController<Proveedores> {

    public ProveedoresJpaController(EntityManagerFactory emf) {
        super(emf, Proveedores.class);
    }
}
