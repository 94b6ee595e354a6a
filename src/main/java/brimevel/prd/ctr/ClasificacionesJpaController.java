/*
 * Controller for Clasificaciones, made by passing the given factory and the Clasificaciones entity
 * class to EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Clasificaciones;
import brimevel.stm.ctr.EntityJpaController;

public class ClasificacionesJpaController extends EntityJpaController<Clasificaciones> {

    public ClasificacionesJpaController(EntityManagerFactory emf) {
        super(emf, Clasificaciones.class);
    }
}
