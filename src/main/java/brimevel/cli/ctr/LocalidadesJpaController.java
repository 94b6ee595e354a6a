/*
 * Binds EntityJpaController to Localidades; it does not override create, so entities are stored
 * with whatever id they already carry.
 */
package brimevel.cli.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.cli.ent.Localidades;
import brimevel.stm.ctr.EntityJpaController;

public class LocalidadesJpaController extends EntityJpaController<Localidades> {

    public LocalidadesJpaController(EntityManagerFactory emf) {
        super(emf, Localidades.class);
    }
}
