/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Permisos.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Permisos;

public class PermisosJpaController extends EntityJpaController<Permisos> {

    public PermisosJpaController(EntityManagerFactory emf) {
        super(emf, Permisos.class);
    }
}
