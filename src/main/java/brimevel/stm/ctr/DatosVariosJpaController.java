/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to DatosVarios rows.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.DatosVarios;

public class DatosVariosJpaController extends EntityJpaController<DatosVarios> {

    public DatosVariosJpaController(EntityManagerFactory emf) {
        super(emf, DatosVarios.class);
    }
}
