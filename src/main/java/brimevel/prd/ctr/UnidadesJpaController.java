/*
 * Controller for Unidades, made by handing the given factory and the Unidades class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Unidades;
import brimevel.stm.ctr.EntityJpaController;

public class UnidadesJpaController extends EntityJpaController<Unidades> {

    public UnidadesJpaController(EntityManagerFactory emf) {
        super(emf, Unidades.class);
    }
}
