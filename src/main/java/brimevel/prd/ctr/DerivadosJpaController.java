/*
 * Controller for Derivados, made by handing the given factory and the Derivados class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Derivados;
import brimevel.stm.ctr.EntityJpaController;

public class DerivadosJpaController extends EntityJpaController<Derivados> {

    public DerivadosJpaController(EntityManagerFactory emf) {
        super(emf, Derivados.class);
    }
}
