/*
 * Controller for Articulos, made by handing the given factory and the Articulos class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Articulos;
import brimevel.stm.ctr.EntityJpaController;

public class ArticulosJpaController extends EntityJpaController<Articulos> {

    public ArticulosJpaController(EntityManagerFactory emf) {
        super(emf, Articulos.class);
    }
}
