package nescer.system;

/**
 * Replacement of the outside nescer.system library: the base of the program's system singletons.
 * It holds the database manager they read their data through, and declares the command each one
 * dispatches (menu entries, buttons, ...).
 */
public abstract class SystemDataManager {

  private DataBaseManager dataBaseManager;

  /** The database manager set by setDataBaseManager, or null before that. */
  public DataBaseManager getDataBaseManager() {
    return dataBaseManager;
  }

  public void setDataBaseManager(DataBaseManager dataBaseManager) {
    this.dataBaseManager = dataBaseManager;
  }

  /** Runs the command of the source object (a MenuData, a menu item, a button, ...). */
  public abstract void actionCommand(Object object);
}
