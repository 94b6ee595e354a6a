package nescer.system;

import java.util.Date;

import javax.persistence.EntityManagerFactory;

/**
 * Replacement of the outside nescer.system library: what the program's database manager hands
 * to the forms, table models and JPA helpers. The program supplies the one implementation
 * (brimevel.com.DBM); this base holds no logic of its own.
 */
public abstract class DataBaseManager {

  /** The factory of the program's persistence unit. */
  public abstract EntityManagerFactory getEntityManagerFactory();

  /** The controller that creates, edits and removes entities of this class, or null. */
  public abstract JpaController getJpaController(Class<?> dClass);

  /** The current date and time of the database server, or null when it cannot be read. */
  public abstract Date getFechaCr();

  /** The next free id for a new entity of this class in this terminal's range, or null. */
  public abstract Integer getIdClass(Class<?> dClass);

  /** The folder of the program, ending with the file separator. */
  public abstract String getPath();

  /** The folder of the printer layouts of this user or installation. */
  public abstract String getPrinterDocoPath();

  /** True when this machine is the database server. */
  public abstract boolean isServer();

  /** Runs a named action of the program (for example "UPDATE_CERTS"). */
  public abstract void actionEvent(String key);
}
