/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Bitacora.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Bitacora;

public class BitacoraJpaController extends EntityJpaController<Bitacora> {

    public BitacoraJpaController(EntityManagerFactory emf) {
        super(emf, Bitacora.class);
    }
}
