/*
 * Persistence controller for Inventario rows: it passes the factory and Inventario.class to the
 * generic EntityJpaController, which supplies the behaviour.
 */
package brimevel.alm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.alm.ent.Inventario;
import brimevel.stm.ctr.EntityJpaController;

public class InventarioJpaController extends EntityJpaController<Inventario> {

    public InventarioJpaController(EntityManagerFactory emf) {
        super(emf, Inventario.class);
    }
}
