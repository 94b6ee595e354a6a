/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Propiedades rows.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Propiedades;

public class PropiedadesJpaController extends EntityJpaController<Propiedades> {

    public PropiedadesJpaController(EntityManagerFactory emf) {
        super(emf, Propiedades.class);
    }
}
