/*
 * Fixes EntityJpaController to the Costos entity class and the factory it is handed.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.Costos;
import brimevel.stm.ctr.EntityJpaController;

public class CostosJpaController extends EntityJpaController<Costos> {

    public CostosJpaController(EntityManagerFactory emf) {
        super(emf, Costos.class);
    }
}
