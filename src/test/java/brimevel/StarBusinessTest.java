/*
 * Checks login, the menu the user's permissions allow and each menu command, on a program started
 * once by TestStart. Users are created with permissions, logged in through the login form, and the
 * results read from SBSesion and the main window's menu bar. The command test fires each menu
 * entry on the event dispatch thread while a handler on the root logger collects SEVERE records.
 */
package brimevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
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

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.bns.MenuData;
import nescer.system.enu.TipoEstado;

import brimevel.bns.MenuList;
import brimevel.frm.LoginForm;
import brimevel.frm.MainForm;

/** The program's own start behind the licence: login, menu and the commands of the menu. */
public class StarBusinessTest {

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
  }

  @Test
  public void loginAcceptsAnEnabledUserAndRefusesAWrongPassword() throws Exception {
    TestStart.user("ana", "clave1", TipoEstado.HABILITADO, "btnMarcas");
    // Same permission and a right password but disabled, so its refusal comes from the state
    // alone.
    TestStart.user("eva", "clave2", TipoEstado.DESHABILITADO, "btnMarcas");
    LoginForm login = TestStart.showLogin();

    assertFalse(TestStart.logIn(login, "ana", "mala"));
    assertTrue(TestStart.MESSAGES.contains("Usuario o clave incorrecta."));
    assertFalse(TestStart.logIn(login, "eva", "clave2"));
    assertTrue(TestStart.logIn(login, "ana", "clave1"));
    assertEquals("ana", SBSesion.getInstance().getUsuario().getUsuario());
    assertEquals("btnMarcas", SBSesion.getInstance().getUsuario().getGrupo().getPermisosList().get(0).getPermiso());
  }

  @Test
  public void theMenuShowsWhatTheUsersGroupPermits() throws Exception {
    TestStart.user("luis", "clave3", TipoEstado.HABILITADO, "btnClientes", "btnBancos");
    // Starts the program again as luis, so the menu is rebuilt for that user's group.
    TestStart.startAs("luis", "clave3");

    Set<String> shown = new TreeSet<>();
    SesionTest.collect(MainForm.getInstance().getJMenuBar(), shown);
    Set<String> expected = new TreeSet<>(Arrays.asList("btnClientes", "btnBancos"));
    for (MenuData data : new MenuList().getDataList()) {
      // Entries of the SesionSB menu are expected whatever the group permits.
      if (data.getMenu().equals("SesionSB")) {
        expected.add(data.getName());
      }
    }
    assertEquals(expected, shown);
  }

  @Test
  public void everyCommandOfTheMenuOpensItsScreen() throws Exception {
    List<String> failures = new ArrayList<>();
    // Collects every record at SEVERE or above from any logger whose records reach the root.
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
          // invokeAndWait wraps what the command throws in InvocationTargetException, which is
          // added as a failure.
          EventQueue.invokeAndWait(() -> Sistema.getInstance().actionCommand(data));
        } catch (InvocationTargetException ex) {
          failures.add(name + ": " + ex.getCause());
        }
        if (failures.size() > before) {
          // A header goes in before this command's failures: with two earlier entries it is
          // inserted at index 2.
          failures.add(before, "-- " + name);
        }
      }
    } finally {
      Logger.getLogger("").removeHandler(severe);
    }
    // Compared to an empty list so a failure message shows every entry at once.
    assertEquals(new ArrayList<String>(), failures);
  }
}
