/*
 * Persistence controller for AsignacionDocs that adds nothing to EntityJpaController beyond fixing
 * the entity class.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.AsignacionDocs;
import brimevel.stm.ctr.EntityJpaController;

public class AsignacionDocsJpaController extends EntityJpaController<AsignacionDocs> {

    public AsignacionDocsJpaController(EntityManagerFactory emf) {
        super(emf, AsignacionDocs.class);
    }
}
