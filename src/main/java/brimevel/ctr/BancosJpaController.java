/*
 * Binds EntityJpaController to the Bancos entity and the supplied EntityManagerFactory, with no
 * added methods.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.Bancos;
import brimevel.stm.ctr.EntityJpaController;

public class BancosJpaController extends EntityJpaController<Bancos> {

    public BancosJpaController(EntityManagerFactory emf) {
        super(emf, Bancos.class);
    }
}
