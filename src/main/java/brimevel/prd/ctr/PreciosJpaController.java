/*
 * Controller for Precios, made by handing the given factory and the Precios class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Precios;
import brimevel.stm.ctr.EntityJpaController;

public class PreciosJpaController extends EntityJpaController<Precios> {

    public PreciosJpaController(EntityManagerFactory emf) {
        super(emf, Precios.class);
    }
}
