/*
 * Types the generic EntityJpaController for AsignacionCostos over the supplied factory; it
 * declares no operations of its own.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.AsignacionCostos;
import brimevel.stm.ctr.EntityJpaController;

public class AsignacionCostosJpaController extends EntityJpaController<AsignacionCostos> {

    public AsignacionCostosJpaController(EntityManagerFactory emf) {
        super(emf, AsignacionCostos.class);
    }
}
