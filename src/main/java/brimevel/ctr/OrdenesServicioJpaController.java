/*
 * Binds the generic EntityJpaController to OrdenesServicio, passing the shared
 * EntityManagerFactory and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.OrdenesServicio;
import brimevel.stm.ctr.EntityJpaController;

public class OrdenesServicioJpaController extends EntityJpaController<OrdenesServicio> {

    public OrdenesServicioJpaController(EntityManagerFactory emf) {
        super(emf, OrdenesServicio.class);
    }
}
