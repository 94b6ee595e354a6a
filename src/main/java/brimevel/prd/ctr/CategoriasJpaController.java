/*
 * Controller for Categorias, made by passing the given factory and the Categorias class to
 * EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.Categorias;
import brimevel.stm.ctr.EntityJpaController;

public class CategoriasJpaController extends EntityJpaController<Categorias> {

    public CategoriasJpaController(EntityManagerFactory emf) {
        super(emf, Categorias.class);
    }
}
