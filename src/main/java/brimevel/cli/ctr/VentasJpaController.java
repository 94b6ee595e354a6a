/*
 * Binds EntityJpaController to Ventas; without a create override, no id is filled in before
 * storing.
 */
package brimevel.cli.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.cli.ent.Ventas;
import brimevel.stm.ctr.EntityJpaController;

public class VentasJpaController extends EntityJpaController<Ventas> {

    public VentasJpaController(EntityManagerFactory emf) {
        super(emf, Ventas.class);
    }
}
