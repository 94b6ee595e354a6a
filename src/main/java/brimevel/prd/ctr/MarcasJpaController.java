/*
 * Controller for Marcas, made by handing the given factory and the Marcas class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Marcas;
import brimevel.stm.ctr.EntityJpaController;

public class MarcasJpaController extends EntityJpaController<Marcas> {

    public MarcasJpaController(EntityManagerFactory emf) {
        super(emf, Marcas.class);
    }
}
