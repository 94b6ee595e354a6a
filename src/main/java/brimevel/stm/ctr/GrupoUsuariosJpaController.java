/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to GrupoUsuarios rows.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.GrupoUsuarios;

public class GrupoUsuariosJpaController extends EntityJpaController<GrupoUsuarios> {

    public GrupoUsuariosJpaController(EntityManagerFactory emf) {
        super(emf, GrupoUsuarios.class);
    }
}
