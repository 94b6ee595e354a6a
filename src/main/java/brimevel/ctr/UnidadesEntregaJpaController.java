/*
 * Binds the generic EntityJpaController to UnidadesEntrega, passing the shared
 * EntityManagerFactory and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.UnidadesEntrega;
import brimevel.stm.ctr.EntityJpaController;

public class UnidadesEntregaJpaController extends EntityJpaController<UnidadesEntrega> {

    public UnidadesEntregaJpaController(EntityManagerFactory emf) {
        super(emf, UnidadesEntrega.class);
    }
}
