/*
 * Controller for DetalleCombo, made by passing the given factory and the DetalleCombo entity class
 * to EntityJpaController.
 */
package brimevel.prd.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.prd.ent.DetalleCombo;
import brimevel.stm.ctr.EntityJpaController;

public class DetalleComboJpaController extends EntityJpaController<DetalleCombo> {

    public DetalleComboJpaController(EntityManagerFactory emf) {
        super(emf, DetalleCombo.class);
    }
}
