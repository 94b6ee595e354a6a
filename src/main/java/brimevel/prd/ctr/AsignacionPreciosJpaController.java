/*
 * Controller for AsignacionPrecios, whose key is the price id plus the product id, built on
 * EntityJpaController with the given factory.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.AsignacionPrecios;
import brimevel.stm.ctr.EntityJpaController;

public class AsignacionPreciosJpaController extends EntityJpaController<AsignacionPrecios> {

    public AsignacionPreciosJpaController(EntityManagerFactory emf) {
        super(emf, AsignacionPrecios.class);
    }
}
