package brimevel.com;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.junit.Test;

/** The persistence unit builds the whole schema on MariaDB, and the program's own SQL runs on it. */
public class PersistenceUnitInfoSBTest {

  @Test
  public void everyEntityMapsToTheGeneratedSchema() throws Exception {
    EntityManager em = TestDatabase.getFactory().createEntityManager();
    try {
      List<String> names = new PersistenceUnitInfoSB(null).getManagedClassNames();
      assertEquals(names.size(), em.getMetamodel().getEntities().size());
      // Reading one row of each entity selects every mapped column of its tables.
      for (EntityType<?> type : em.getMetamodel().getEntities()) {
        em.createQuery("SELECT x FROM " + type.getName() + " x").setMaxResults(1).getResultList();
      }
      // StarBusiness.updateAsignacionDocs, a migration step of the program.
      em.getTransaction().begin();
      em.createNativeQuery("UPDATE asignaciondocs SET preo = 0 WHERE preo IS NULL").executeUpdate();
      em.createNativeQuery("ALTER TABLE asignaciondocs CHANGE preo preo TINYINT(1) NOT NULL DEFAULT '0'").executeUpdate();
      em.getTransaction().commit();
    } finally {
      em.close();
    }
  }
}
