/*
 * Gives AsignacionClientes rows their persistence operations, all inherited from
 * EntityJpaController and bound to the given factory.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.AsignacionClientes;
import brimevel.stm.ctr.EntityJpaController;

public class AsignacionClientesJpaController extends EntityJpaController<AsignacionClientes> {

    public AsignacionClientesJpaController(EntityManagerFactory emf) {
        super(emf, AsignacionClientes.class);
    }
}
