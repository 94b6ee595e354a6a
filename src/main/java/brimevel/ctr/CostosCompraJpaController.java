/*
 * Types EntityJpaController for CostosCompra rows over the given factory and declares no
 * operations of its own.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.CostosCompra;
import brimevel.stm.ctr.EntityJpaController;

public class CostosCompraJpaController extends EntityJpaController<CostosCompra> {

    public CostosCompraJpaController(EntityManagerFactory emf) {
        super(emf, CostosCompra.class);
    }
}
