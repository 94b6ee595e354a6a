/*
 * Binds the generic EntityJpaController to Gastos by passing the shared EntityManagerFactory and
 * entity class upward.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.Gastos;
import brimevel.stm.ctr.EntityJpaController;

public class GastosJpaController extends EntityJpaController<Gastos> {

    public GastosJpaController(EntityManagerFactory emf) {
        super(emf, Gastos.class);
    }
}
