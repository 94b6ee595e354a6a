/*
 * Controller for SubProductos, made by passing the given factory and the SubProductos entity class
 * to EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.SubProductos;
import brimevel.stm.ctr.EntityJpaController;

public class SubProductosJpaController extends EntityJpaController<SubProductos> {

    public SubProductosJpaController(EntityManagerFactory emf) {
        super(emf, SubProductos.class);
    }
}
