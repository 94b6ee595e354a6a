/*
 * Controller for Insumos, made by handing the given factory and the Insumos class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Insumos;
import brimevel.stm.ctr.EntityJpaController;

public class InsumosJpaController extends EntityJpaController<Insumos> {

    public InsumosJpaController(EntityManagerFactory emf) {
        super(emf, Insumos.class);
    }
}
