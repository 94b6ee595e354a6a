/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Vendedores rows.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Vendedores;

public class VendedoresJpaController extends EntityJpaController<Vendedores> {

    public VendedoresJpaController(EntityManagerFactory emf) {
        super(emf, Vendedores.class);
    }
}
