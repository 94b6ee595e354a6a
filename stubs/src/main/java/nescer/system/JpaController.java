package nescer.system;

/**
 * Replacement of the outside nescer.system library: the controller that
 * DataBaseManager.getJpaController hands out for an entity class. Each call runs in a
 * transaction of its own.
 */
public interface JpaController {

  /** Persists a new entity. */
  void create(Object entity);

  /** Merges the state of an entity into the database. */
  void edit(Object entity);

  /** Removes the entity with this id. */
  void destroy(Object id);
}
