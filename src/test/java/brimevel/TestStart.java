package brimevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import nescer.system.bns.MenuData;
import nescer.system.enu.TipoEstado;

import brimevel.bns.MenuList;
import brimevel.com.DBM;
import brimevel.com.TestDatabase;
import brimevel.frm.LoginForm;
import brimevel.frm.MainForm;
import brimevel.stm.enu.TipoUsuario;

/**
 * Test helper: the program's own start from the point where DBM has read the licence file.
 * behindLicence does what StarBusiness.main and DBManagerThread do, with the factory of
 * TestDatabase handed to DBM in place of the one the licence would give; initStarBusiness then
 * runs StarBusiness's own rest of the start (Sistema, migrations, menu, login, iniciarSesion,
 * MainForm) on the event dispatch thread.
 */
public final class TestStart {

  /** The texts of the message dialogs that answerDialogs closed. */
  public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<>());

  private static boolean answering;

  private static boolean started;

  private TestStart() {
  }

  public static synchronized void behindLicence() throws Exception {
    if (DBM.getEntityManagerFactory() != null) {
      return;
    }
    SBSesion.getInstance().setConfiguracion();
    DBM.initSettings(SBSesion.getInstance().getConfiguracion());
    setStatic("emf", TestDatabase.getFactory());
    // DBM.setEntityManager marks every cached id as not loaded yet.
    for (String id : new String[]{"idcaja", "idbitacora", "idcuentac", "idcuentap", "iddocumento"}) {
      setStatic(id, -1);
    }
    Constructor<DBM> constructor = DBM.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    setStatic("instance", constructor.newInstance());
    // The answer "1" to the question initStarBusiness asks on a new database.
    if (Sistema.getInstance().getCodigoDB() == null) {
      Sistema.getInstance().setDBSincro(1, 20, 10000000);
    }
  }

  /**
   * The start every test class shares, once a run: behind the licence, with the dialogs
   * answered, on the new database (which has no users yet and so asks for no login).
   */
  public static synchronized void start() throws Exception {
    if (!started) {
      behindLicence();
      answerDialogs();
      initStarBusiness();
      started = true;
    }
  }

  /** A code block that runs on the event dispatch thread. */
  public interface Edt {
    void run() throws Exception;
  }

  /** Runs the block on the event dispatch thread and waits for it; its failure is rethrown. */
  public static void edt(Edt block) throws Exception {
    Exception[] failure = new Exception[1];
    EventQueue.invokeAndWait(() -> {
      try {
        block.run();
      } catch (Exception ex) {
        failure[0] = ex;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  /**
   * Runs the menu entry of that name (its MenuData from MenuList) through Sistema.actionCommand,
   * as its menu item does, and returns the screen in front afterwards: the selected frame of the
   * desktop, or else the component of the selected tab.
   */
  public static Component open(String name) throws Exception {
    MenuData data = null;
    for (MenuData item : new MenuList().getDataList()) {
      if (name.equals(item.getName())) {
        data = item;
      }
    }
    MenuData entry = Objects.requireNonNull(data, name);
    Component[] front = new Component[1];
    edt(() -> {
      Sistema.getInstance().actionCommand(entry);
      MainForm main = MainForm.getInstance();
      front[0] = main.getJPFrames().getSelectedFrame();
      if (main.getXTabbedPane().getSelectedIndex() > 0 || front[0] == null) {
        front[0] = main.getXTabbedPane().getSelectedComponent();
      }
    });
    return front[0];
  }

  /** Presses the button of MainForm's toolbar with that text (Nuevo, Guardar, Cargar ...). */
  public static void toolbar(String text) throws Exception {
    edt(() -> find(MainForm.getInstance().getContentPane(), JButton.class, b -> text.equals(b.getText())).doClick());
  }

  /** StarBusiness.initStarBusiness on the event dispatch thread; returns when it has run. */
  public static void initStarBusiness() throws Exception {
    Method init = StarBusiness.class.getDeclaredMethod("initStarBusiness");
    init.setAccessible(true);
    EventQueue.invokeAndWait(() -> {
      try {
        init.invoke(null);
      } catch (IllegalAccessException | InvocationTargetException ex) {
        throw new IllegalStateException(ex);
      }
    });
  }

  /**
   * Closes, from a background thread, every message dialog the program shows (keeping its text)
   * and every other modal dialog but the login that opens while a test runs, so that none waits
   * for a person.
   */
  public static synchronized void answerDialogs() {
    if (answering) {
      return;
    }
    answering = true;
    Thread answerer = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(100);
          EventQueue.invokeAndWait(TestStart::closeDialogs);
        } catch (InterruptedException ex) {
          return;
        } catch (InvocationTargetException ex) {
          ex.printStackTrace();
        }
      }
    }, "answerDialogs");
    answerer.setDaemon(true);
    answerer.start();
  }

  private static void closeDialogs() {
    for (Window window : Window.getWindows()) {
      // The login, and the dialogs in KEEP, are left to the test that fills them in.
      if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal()
          && !(window instanceof LoginForm) && KEEP.stream().noneMatch(type -> type.isInstance(window))) {
        JOptionPane pane = find((JDialog) window, JOptionPane.class, p -> true);
        if (pane != null) {
          MESSAGES.add(String.valueOf(pane.getMessage()));
          pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : JOptionPane.OK_OPTION);
        }
        window.dispose();
      }
    }
  }

  /** The first component of that type in the container that passes the test, or null. */
  public static <T> T find(Container container, Class<T> type, Predicate<T> test) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component) && test.test(type.cast(component))) {
        return type.cast(component);
      }
      if (component instanceof Container) {
        T found = find((Container) component, type, test);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void setStatic(String name, Object value) throws ReflectiveOperationException {
    Field field = DBM.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /**
   * Classes of modal dialogs (and their subclasses) that answerDialogs leaves open, for the test
   * that fills them in: a class once for each answer that waits for it, so that an answer that
   * ends does not take away the one a test has just added.
   */
  public static final List<Class<?>> KEEP = new CopyOnWriteArrayList<>();

  // ------------------------------------------------------------------------------- login

  /** A user of a group of its own ("Grupo de " + name) with these permissions. */
  public static void user(String name, String clave, TipoEstado estado, String... permisos) {
    TestData.usuario(name, name, clave, TestData.grupo("Grupo de " + name, TipoUsuario.ESTANDAR, permisos), estado);
  }

  /** The login dialog, shown as the program shows it; returns once it shows. */
  public static LoginForm showLogin() throws Exception {
    EventQueue.invokeLater(() -> new LoginForm(null, true).setVisible(true));
    return waitFor(LoginForm.class);
  }

  /** The showing window of that class, waited for. */
  public static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
    for (int i = 0; i < 400; i++) {
      for (Window window : Window.getWindows()) {
        if (type.isInstance(window) && window.isShowing()) {
          return type.cast(window);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No " + type.getSimpleName() + " shown");
  }

  /** Types the user and password and presses Aceptar; true when the login accepted them. */
  public static boolean logIn(LoginForm login, String name, String clave) throws Exception {
    EventQueue.invokeAndWait(() -> {
      find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(name);
      find(login, JPasswordField.class, f -> true).setText(clave);
    });
    EventQueue.invokeAndWait(() -> find(login, JButton.class, b -> "Aceptar".equals(b.getText())).doClick());
    return login.isDone();
  }

  /** The program's start after the licence (StarBusiness.initStarBusiness) with this login. */
  public static void startAs(String name, String clave) throws Exception {
    Thread typist = new Thread(() -> {
      try {
        logIn(waitFor(LoginForm.class), name, clave);
      } catch (Exception ex) {
        throw new IllegalStateException(ex);
      }
    });
    typist.start();
    initStarBusiness();
  }

  // ---------------------------------------------------------------------- dialogs and screens

  /** A block run on the event dispatch thread with the dialog it answers. */
  public interface Answer {
    void run(Window dialog) throws Exception;
  }

  /**
   * Answers the next modal dialog of that class that opens (which answerDialogs leaves open
   * meanwhile): a background thread runs the block on it, on the event dispatch thread.
   */
  public static void answer(Class<? extends Window> type, Answer block) {
    answer(type, window -> true, block);
  }

  /** As above, for the first dialog of that class that passes the test. */
  public static void answer(Class<? extends Window> type, Predicate<Window> which, Answer block) {
    KEEP.add(type);
    Thread person = new Thread(() -> {
      try {
        for (int i = 0; i < 200; i++) {
          Thread.sleep(50);
          for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing() && which.test(window)) {
              edt(() -> block.run(window));
              return;
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        KEEP.remove(type);
      }
    }, "answer " + type.getSimpleName());
    person.setDaemon(true);
    person.start();
  }

  /**
   * Closes a screen as its close button does (a frame's tab goes with it); a screen that is no
   * frame is taken from its parent.
   */
  public static void close(Component screen) throws Exception {
    edt(() -> {
      if (screen instanceof JInternalFrame) {
        ((JInternalFrame) screen).doDefaultCloseAction();
      } else if (screen != null && screen.getParent() != null) {
        screen.getParent().remove(screen);
      }
    });
  }

  /**
   * The screen of the menu entry as a new one: a screen already open (a menu entry brings it to
   * the front as it was) is closed first.
   */
  public static Component openAnew(String command) throws Exception {
    close(open(command));
    return open(command);
  }
}
