/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Documentos rows.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Documentos;

public class DocumentosJpaController extends EntityJpaController<Documentos> {

    public DocumentosJpaController(EntityManagerFactory emf) {
        super(emf, Documentos.class);
    }
}
