/*
 * Binds the generic EntityJpaController to UsuariosDocs, passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.UsuariosDocs;
import brimevel.stm.ctr.EntityJpaController;

public class UsuariosDocsJpaController extends EntityJpaController<UsuariosDocs> {

    public UsuariosDocsJpaController(EntityManagerFactory emf) {
        super(emf, UsuariosDocs.class);
    }
}
