package brimevel.stm.ctr;

import java.io.Serializable;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import nescer.system.JpaController;

/**
 * The JPA controller of one entity class, which every *JpaController of the program extends.
 * Each call runs in a transaction of its own and rolls back when it fails. create and edit take
 * any entity (Sistema.saveData merges Empresas through the Propiedades controller).
 */
public class EntityJpaController<T> implements JpaController, Serializable {

    private static final long serialVersionUID = 1L;
    private final transient EntityManagerFactory emf;
    private final Class<T> entityClass;

    public EntityJpaController(EntityManagerFactory emf, Class<T> entityClass) {
        this.emf = emf;
        this.entityClass = entityClass;
    }

    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    @Override
    public void create(Object entity) {
        transaction(em -> em.persist(entity));
    }

    @Override
    public void edit(Object entity) {
        transaction(em -> em.merge(entity));
    }

    @Override
    public void destroy(Object id) {
        transaction(em -> em.remove(em.getReference(entityClass, id)));
    }

    /** The entity with this id, or null when there is none. */
    public T find(Object id) {
        EntityManager em = getEntityManager();
        try {
            return em.find(entityClass, id);
        } finally {
            em.close();
        }
    }

    private void transaction(Consumer<EntityManager> work) {
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            work.accept(em);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }
}
