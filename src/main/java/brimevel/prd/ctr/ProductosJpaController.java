/*
 * Controller for Productos on EntityJpaController; findProductos only forwards the id to the
 * inherited find, so its results are find's.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Productos;
import brimevel.stm.ctr.EntityJpaController;

public class ProductosJpaController extends EntityJpaController<Productos> {

    public ProductosJpaController(EntityManagerFactory emf) {
        super(emf, Productos.class);
    }

    public Productos findProductos(Integer id) {
        return find(id);
    }
}
