/*
 * Binds the generic EntityJpaController to StockAlmacen, passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.StockAlmacen;
import brimevel.stm.ctr.EntityJpaController;

public class StockAlmacenJpaController extends EntityJpaController<StockAlmacen> {

    public StockAlmacenJpaController(EntityManagerFactory emf) {
        super(emf, StockAlmacen.class);
    }
}
