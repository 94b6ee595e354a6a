/*
 * Persistence controller for warehouses: it passes the factory and Almacenes.class to the generic
 * EntityJpaController, which supplies the behaviour.
 */
package brimevel.alm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.alm.ent.Almacenes;
import brimevel.stm.ctr.EntityJpaController;

public class AlmacenesJpaController extends EntityJpaController<Almacenes> {

    public AlmacenesJpaController(EntityManagerFactory emf) {
        super(emf, Almacenes.class);
    }
}
