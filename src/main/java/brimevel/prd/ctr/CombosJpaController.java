/*
 * Controller for Combos, made by handing the given factory and the Combos class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Combos;
import brimevel.stm.ctr.EntityJpaController;

public class CombosJpaController extends EntityJpaController<Combos> {

    public CombosJpaController(EntityManagerFactory emf) {
        super(emf, Combos.class);
    }
}
