/*
 * Controller for Comisiones, taken from the stm entity package, with all behavior inherited from
 * EntityJpaController.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Comisiones;
import brimevel.stm.ctr.EntityJpaController;

public class ComisionesJpaController extends EntityJpaController<Comisiones> {

    public ComisionesJpaController(EntityManagerFactory emf) {
        super(emf, Comisiones.class);
    }
}
