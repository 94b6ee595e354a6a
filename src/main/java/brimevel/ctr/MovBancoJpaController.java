/*
 * Binds the generic EntityJpaController to MovBanco by passing the shared EntityManagerFactory and
 * the entity class upward.
 */
package brimevel.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.ent.MovBanco;
import brimevel.stm.ctr.EntityJpaController;

public class MovBancoJpaController extends EntityJpaController<MovBanco> {

    public MovBancoJpaController(EntityManagerFactory emf) {
        super(emf, MovBanco.class);
    }
}
