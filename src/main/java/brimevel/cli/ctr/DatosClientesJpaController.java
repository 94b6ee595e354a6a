/*
 * Binds EntityJpaController to DatosClientes; unlike ClientesJpaController it does not override
 * create, so no id is assigned here.
 */
package brimevel.cli.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.cli.ent.DatosClientes;
import brimevel.stm.ctr.EntityJpaController;

public class DatosClientesJpaController extends EntityJpaController<DatosClientes> {

    public DatosClientesJpaController(EntityManagerFactory emf) {
        super(emf, DatosClientes.class);
    }
}
