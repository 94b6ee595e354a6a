/*
 * Controller for Familias, made by handing the given factory and the Familias class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Familias;
import brimevel.stm.ctr.EntityJpaController;

public class FamiliasJpaController extends EntityJpaController<Familias> {

    public FamiliasJpaController(EntityManagerFactory emf) {
        super(emf, Familias.class);
    }
}
