/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to TiposClientes rows.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.TiposClientes;

public class TiposClientesJpaController extends EntityJpaController<TiposClientes> {

    public TiposClientesJpaController(EntityManagerFactory emf) {
        super(emf, TiposClientes.class);
    }
}
