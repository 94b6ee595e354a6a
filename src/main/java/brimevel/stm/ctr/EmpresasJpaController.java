/*
 * Binds the create, edit, destroy and find calls of EntityJpaController to Empresas.
 */
package brimevel.stm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.stm.ent.Empresas;

public class EmpresasJpaController extends EntityJpaController<Empresas> {

    public EmpresasJpaController(EntityManagerFactory emf) {
        super(emf, Empresas.class);
    }
}
