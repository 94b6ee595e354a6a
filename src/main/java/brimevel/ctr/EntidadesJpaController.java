/*
 * Binds the generic EntityJpaController to Entidades by passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.Entidades;
import brimevel.stm.ctr.EntityJpaController;

public class EntidadesJpaController extends EntityJpaController<Entidades> {

    public EntidadesJpaController(EntityManagerFactory emf) {
        super(emf, Entidades.class);
    }
}
