package brimevel.com;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.eclipse.persistence.jpa.PersistenceProvider;

/**
 * Test helper: builds the program's persistence unit as DBM.setEntityManager does once the
 * licence file is read (same unit, same properties, schema generation), on a new database of
 * the MariaDB that the setting sb.test.url points at (this machine by default). The driver
 * reports the server as MySQL (useMysqlMetadata), so that EclipseLink picks its MySQL platform.
 */
public final class TestDatabase {

  public static final String URL = System.getProperty("sb.test.url", "jdbc:mariadb://127.0.0.1:3306/sbtest?useMysqlMetadata=true");
  public static final String USER = System.getProperty("sb.test.user", "root");
  public static final String PASS = System.getProperty("sb.test.password", "");

  private static EntityManagerFactory emf;

  private TestDatabase() {
  }

  /**
   * The factory of a database created anew on the first call of this run; with the setting
   * sb.test.keep=true an existing one is kept (the test launcher's next start).
   */
  public static synchronized EntityManagerFactory getFactory() throws SQLException {
    if (emf == null) {
      // jdbc:mariadb://host:port/database?options: the server URL, then the database name.
      int slash = URL.indexOf('/', URL.indexOf("//") + 2);
      String database = URL.substring(slash + 1).replaceAll("\\?.*", "");
      try (Connection cn = DriverManager.getConnection(URL.substring(0, slash + 1), USER, PASS);
          Statement st = cn.createStatement()) {
        if (!Boolean.getBoolean("sb.test.keep")) {
          st.executeUpdate("DROP DATABASE IF EXISTS `" + database + "`");
        }
        st.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + database + "`");
      }
      Map<String, String> props = new HashMap<>();
      props.put("eclipselink.cache.shared.default", "false");
      props.put("javax.persistence.jdbc.driver", "org.mariadb.jdbc.Driver");
      props.put("javax.persistence.jdbc.url", URL);
      props.put("javax.persistence.jdbc.user", USER);
      props.put("javax.persistence.jdbc.password", PASS);
      props.put("eclipselink.ddl-generation", "create-or-extend-tables");
      props.put("eclipselink.ddl-generation.output-mode", "database");
      URL root = PersistenceUnitInfoSB.class.getProtectionDomain().getCodeSource().getLocation();
      emf = new PersistenceProvider().createContainerEntityManagerFactory(new PersistenceUnitInfoSB(root), props);
    }
    return emf;
  }
}
