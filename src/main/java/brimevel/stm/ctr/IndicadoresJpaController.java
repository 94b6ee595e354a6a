/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Indicadores rows.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Indicadores;

public class IndicadoresJpaController extends EntityJpaController<Indicadores> {

    public IndicadoresJpaController(EntityManagerFactory emf) {
        super(emf, Indicadores.class);
    }
}
