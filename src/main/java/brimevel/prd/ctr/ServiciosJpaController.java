/*
 * Controller for Servicios, made by handing the given factory and the Servicios class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Servicios;
import brimevel.stm.ctr.EntityJpaController;

public class ServiciosJpaController extends EntityJpaController<Servicios> {

    public ServiciosJpaController(EntityManagerFactory emf) {
        super(emf, Servicios.class);
    }
}
