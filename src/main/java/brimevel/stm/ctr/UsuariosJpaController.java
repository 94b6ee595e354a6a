/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Usuarios.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Usuarios;

public class UsuariosJpaController extends EntityJpaController<Usuarios> {

    public UsuariosJpaController(EntityManagerFactory emf) {
        super(emf, Usuarios.class);
    }
}
