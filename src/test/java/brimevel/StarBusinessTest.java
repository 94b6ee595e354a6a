package brimevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.MenuElement;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.JpaController;
import nescer.system.bns.MenuData;
import nescer.system.enu.TipoEstado;

import brimevel.bns.MenuList;
import brimevel.com.DBM;
import brimevel.frm.LoginForm;
import brimevel.frm.MainForm;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.ent.Permisos;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoUsuario;

/** The program's own start behind the licence: login, menu and the commands of the menu. */
public class StarBusinessTest {

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
  }

  @Test
  public void loginAcceptsAnEnabledUserAndRefusesAWrongPassword() throws Exception {
    user("ana", "clave1", TipoEstado.HABILITADO, "btnMarcas");
    user("eva", "clave2", TipoEstado.DESHABILITADO, "btnMarcas");
    LoginForm login = showLogin();

    assertFalse(logIn(login, "ana", "mala"));
    assertTrue(TestStart.MESSAGES.contains("Usuario o clave incorrecta."));
    assertFalse(logIn(login, "eva", "clave2"));
    assertTrue(logIn(login, "ana", "clave1"));
    assertEquals("ana", SBSesion.getInstance().getUsuario().getUsuario());
    assertEquals("btnMarcas", SBSesion.getInstance().getUsuario().getGrupo().getPermisosList().get(0).getPermiso());
  }

  @Test
  public void theMenuShowsWhatTheUsersGroupPermits() throws Exception {
    user("luis", "clave3", TipoEstado.HABILITADO, "btnClientes", "btnBancos");
    Thread typist = new Thread(() -> {
      try {
        logIn(waitForLogin(), "luis", "clave3");
      } catch (Exception ex) {
        throw new IllegalStateException(ex);
      }
    });
    typist.start();
    TestStart.initStarBusiness();

    Set<String> shown = new TreeSet<>();
    collect(MainForm.getInstance().getJMenuBar(), shown);
    Set<String> expected = new TreeSet<>(Arrays.asList("btnClientes", "btnBancos"));
    for (MenuData data : new MenuList().getDataList()) {
      if (data.getMenu().equals("SesionSB")) {
        expected.add(data.getName());
      }
    }
    assertEquals(expected, shown);
  }

  @Test
  public void everyCommandOfTheMenuOpensItsScreen() throws Exception {
    List<String> failures = new ArrayList<>();
    Handler severe = new Handler() {
      @Override
      public void publish(LogRecord record) {
        if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
          failures.add(record.getLoggerName() + ": " + record.getMessage() + " " + record.getThrown());
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    Logger.getLogger("").addHandler(severe);
    try {
      for (MenuData data : new MenuList().getDataList()) {
        String name = data.getName();
        // btnSalir ends the program.
        if (name.equals("sep") || name.contains("mnu") || name.equals("btnSalir")) {
          continue;
        }
        int before = failures.size();
        try {
          EventQueue.invokeAndWait(() -> Sistema.getInstance().actionCommand(data));
        } catch (InvocationTargetException ex) {
          failures.add(name + ": " + ex.getCause());
        }
        if (failures.size() > before) {
          failures.add(before, "-- " + name);
        }
      }
    } finally {
      Logger.getLogger("").removeHandler(severe);
    }
    assertEquals(new ArrayList<String>(), failures);
  }

  private static void user(String name, String clave, TipoEstado estado, String... permisos) {
    JpaController jpa = DBM.getDataBaseManager().getJpaController(Usuarios.class);
    GrupoUsuarios grupo = new GrupoUsuarios(null, "Grupo de " + name);
    grupo.setTipo(TipoUsuario.ESTANDAR);
    jpa.create(grupo);
    for (String permiso : permisos) {
      Permisos row = new Permisos(null, permiso);
      row.setGrupo(grupo);
      jpa.create(row);
    }
    Usuarios usuario = new Usuarios();
    usuario.setUsuario(name);
    usuario.setNombre(name);
    usuario.setClave(clave);
    usuario.setGrupo(grupo);
    usuario.setEstado(estado);
    jpa.create(usuario);
  }

  private static LoginForm showLogin() throws Exception {
    EventQueue.invokeLater(() -> new LoginForm(null, true).setVisible(true));
    return waitForLogin();
  }

  private static LoginForm waitForLogin() throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      for (Window window : Window.getWindows()) {
        if (window instanceof LoginForm && window.isShowing()) {
          return (LoginForm) window;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No login shown");
  }

  /** Types the user and password and presses Aceptar; true when the login accepted them. */
  private static boolean logIn(LoginForm login, String name, String clave) throws Exception {
    EventQueue.invokeAndWait(() -> {
      TestStart.find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(name);
      TestStart.find(login, JPasswordField.class, f -> true).setText(clave);
    });
    EventQueue.invokeAndWait(() -> TestStart.find(login, JButton.class, b -> "Aceptar".equals(b.getText())).doClick());
    return login.isDone();
  }

  private static void collect(MenuElement element, Set<String> names) {
    for (MenuElement child : element.getSubElements()) {
      if (child instanceof JMenuItem && !(child instanceof JMenu)) {
        names.add(((JMenuItem) child).getName());
      }
      collect(child, names);
    }
  }
}
