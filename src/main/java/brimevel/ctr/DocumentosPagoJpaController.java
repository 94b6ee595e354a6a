/*
 * Binds the generic EntityJpaController to DocumentosPago, passing the shared EntityManagerFactory
 * and the entity class to the superclass.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.DocumentosPago;
import brimevel.stm.ctr.EntityJpaController;

public class DocumentosPagoJpaController extends EntityJpaController<DocumentosPago> {

    public DocumentosPagoJpaController(EntityManagerFactory emf) {
        super(emf, DocumentosPago.class);
    }
}
