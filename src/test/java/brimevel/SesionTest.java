/*
 * Drives the running program through its Swing screens with the TestStart helpers: it logs users
 * in, opens menu commands, edits tables on the event dispatch thread and presses toolbar buttons,
 * then checks messages, files and the database. The three tests that need a start with a chosen
 * data source share one run of the nested Inicio class in a child JVM. inicio() starts that run on
 * first call and caches its report in a static field, and query reads the child's own database.
 * whileShowing, find, collect and paint are shared helpers, and StarBusinessTest reuses collect.
 * Plugin is written into a jar at run time so the plug-in loader finds it through a service entry.
 */
package brimevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.MenuElement;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.DataBaseManager;
import nescer.system.JpaController;
import nescer.system.bns.MenuData;
import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.system.frm.AboutForm;
import nescer.system.frm.MenuForm;
import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;

import brimevel.bns.MenuList;
import brimevel.com.DBM;
import brimevel.com.TestDatabase;
import brimevel.enu.TipoTema;
import brimevel.frm.LoginForm;
import brimevel.frm.MainForm;
import brimevel.plugins.mod.PluginForm;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.CargadorPlugins;

/**
 * The session menu (user, theme, help, about, printers, log out), the data-source chooser, the
 * plug-ins and the first run on a new database. The jobs that end the program (a start with a
 * chosen source and btnSalir) run in a second JVM of their own, on a database of their own.
 */
public class SesionTest {

  @BeforeClass
  public static void start() throws Exception {
    // Runs once before any test of the class, so every test here works on the same started program
    // and session.
    TestStart.start();
  }

  @Test
  public void usuarioChangesItsOwnPasswordAndTheOldOneIsRefused() throws Exception {
    // The user is created enabled, with the password the test later changes.
    TestStart.user("usuario_pepe", "vieja", TipoEstado.HABILITADO);
    LoginForm login = TestStart.showLogin();
    assertTrue(TestStart.logIn(login, "usuario_pepe", "vieja"));

    Component screen = TestStart.openAnew("btnUsuario");
    JTable table = TestStart.find((JInternalFrame) screen, JTable.class, t -> true);
    // Cleared so that the comparison after saving sees only the messages raised by Guardar.
    TestStart.MESSAGES.clear();
    TestStart.edt(() -> {
      // Rows 2, 3 and 4 of column 1 take the current password and then the new one twice.
      table.setValueAt("vieja", 2, 1);
      table.setValueAt("nueva", 3, 1);
      table.setValueAt("nueva", 4, 1);
    });
    TestStart.toolbar("Guardar");
    TestStart.close(screen);

    assertEquals(Arrays.asList("Datos guardados."), TestStart.MESSAGES);
    // The login form is shown again so both the old and the new password are tried against the
    // saved state.
    login = TestStart.showLogin();
    assertFalse(TestStart.logIn(login, "usuario_pepe", "vieja"));
    assertTrue(TestStart.logIn(login, "usuario_pepe", "nueva"));
  }

  @Test
  public void temaWritesTheChosenThemeToTheSettingsFile() throws Exception {
    try {
      // The handler runs as each window shows and, on the theme dialog only, sets the answer
      // before the dialog is answered.
      whileShowing(window -> {
        JOptionPane pane = window instanceof JDialog
            ? TestStart.find((JDialog) window, JOptionPane.class, p -> "Seleccione una opcion".equals(p.getMessage())) : null;
        if (pane != null) {
          // What the dialog keeps when GREEN is picked in its list before Aceptar.
          pane.setInputValue(TipoTema.GREEN);
        }
      }, () -> TestStart.open("btnTema"));

      Properties settings = new Properties();
      // The settings file is the one the session reports, so the check reads exactly what setTheme
      // wrote.
      try (InputStream in = new FileInputStream(SBSesion.getInstance().getFile())) {
        settings.load(in);
      }
      assertEquals("GREEN", settings.getProperty("theme"));
    } finally {
      // Restored in finally so the tests that run later see the default theme even if this one
      // fails.
      SBSesion.getInstance().setTheme(TipoTema.PREDETERMINADO);
    }
  }

  @Test
  public void ayudaShowsTheHelpOfTheScreenInFront() throws Exception {
    Component propiedades = TestStart.openAnew("btnPropiedades");
    // The index of the first message Ayuda adds, read at 138 so older messages are ignored.
    int before = TestStart.MESSAGES.size();
    TestStart.open("btnAyuda");
    TestStart.close(propiedades);

    String shown = TestStart.MESSAGES.get(before);
    // The help of the properties screen, which is in front, begins with these words.
    assertTrue(shown, shown.startsWith("Variables Formula Stock Almacen"));
  }

  @Test
  public void ayudaWithThePrintersInFrontRaisesNoError() throws Exception {
    // The printers window is given no name.
    Component impresoras = TestStart.open("btnImpresora");
    try {
      // Passes as long as no exception escapes; finally closes the printers window either way.
      TestStart.open("btnAyuda");
    } finally {
      TestStart.close(impresoras);
    }
  }

  @Test
  public void acercaWritesEveryLineInsideItsPicture() throws Exception {
    List<AboutForm> shown = new ArrayList<>();
    // Every AboutForm that shows during the command is collected, and exactly one is expected.
    whileShowing(window -> {
      if (window instanceof AboutForm) {
        shown.add((AboutForm) window);
      }
    }, () -> TestStart.open("btnAcerca"));
    assertEquals(1, shown.size());
    // The picture is the panel placed directly in the dialog's content pane, not one nested
    // deeper.
    JPanel picture = TestStart.find(shown.get(0), JPanel.class, p -> p.getParent() == shown.get(0).getContentPane());

    // The picture as painted, and as painted with no text: the pixels that differ are the text.
    BufferedImage[] painted = new BufferedImage[2];
    TestStart.edt(() -> {
      // A panel that was never laid out can have zero size, and a BufferedImage of zero width or
      // height cannot be made.
      picture.setSize(picture.getPreferredSize());
      painted[0] = paint(picture);
      shown.get(0).setText();
      painted[1] = paint(picture);
    });
    int width = painted[0].getWidth();
    List<Integer> rows = new ArrayList<>();
    boolean atRightEdge = false;
    for (int y = 0; y < painted[0].getHeight(); y++) {
      for (int x = 0; x < width; x++) {
        if (painted[0].getRGB(x, y) != painted[1].getRGB(x, y)) {
          // Each differing pixel adds its row, so a row may appear many times; the band count
          // below tolerates the repeats.
          rows.add(y);
          atRightEdge |= x == width - 1;
        }
      }
    }
    // Version, product line, contact and copyright: four bands of text rows, none cut off.
    int bands = 0;
    for (int i = 0; i < rows.size(); i++) {
      // A new band starts at the first row and wherever a row skips past the previous one plus
      // one; for rows 10, 10, 11, 20 this gives two bands, since 10 is not above 11.
      if (i == 0 || rows.get(i) > rows.get(i - 1) + 1) {
        bands++;
      }
    }
    assertEquals(4, bands);
    // The last text row must lie above the picture's bottom row, so no line is cut at the bottom.
    assertTrue(rows.get(rows.size() - 1) < painted[0].getHeight() - 1);
    assertFalse(atRightEdge);
  }

  @Test
  public void impresoraWritesADocumentsPrintSettingsAndReadsThemBack() throws Exception {
    // A fresh id from DBM, so the document does not clash with existing ones.
    Documentos documento = new Documentos(DBM.getInstance().getIdDocumento(), "ReciboImpresora");
    documento.setTipo(TipoDocumento.VENTA);
    documento.setEstado(TipoEstado.HABILITADO);
    documento.setMotivoA(TipoOpcion.NO);
    documento.setDoco("rep/reciboimpresora.jasper");
    DBM.getDataBaseManager().getJpaController(Documentos.class).create(documento);
    // The file the printers screen writes for this document, checked after saving and deleted
    // after reading back.
    File file = new File(DBM.getDataBaseManager().getPrinterDocoPath() + documento.getFileName() + ".xml");

    Component screen = TestStart.open("btnImpresora");
    JTable table = TestStart.find((JInternalFrame) screen, JTable.class, t -> true);
    TestStart.edt(() -> {
      // The last row of the table receives the document, the value 3 in column 3 and true in
      // column 4.
      int row = table.getRowCount() - 1;
      table.setValueAt(documento, row, 0);
      table.setValueAt(3, row, 3);
      table.setValueAt(true, row, 4);
    });
    TestStart.toolbar("Guardar");
    TestStart.close(screen);
    assertTrue(file.exists());

    // Reopened so the model is built again from what was written, not from the edited table.
    screen = TestStart.open("btnImpresora");
    DynamicTableModel model = ((InternalForm) screen).getModel();
    TestStart.close(screen);
    // Deleted before the checks, so a failing assertion still leaves no settings file behind.
    file.delete();
    for (int row = 0; row < model.getRowCount(); row++) {
      // The row is matched by the lower-case name as read back, not by the document name
      // ReciboImpresora.
      if ("reciboimpresora".equals(model.getValueAt(row, 0))) {
        assertEquals("rep/reciboimpresora.jasper", model.getValueAt(row, 1));
        assertEquals(3, model.getValueAt(row, 3));
        assertEquals(true, model.getValueAt(row, 4));
        return;
      }
    }
    // Reached only when no row of the reopened model carries that name.
    throw new AssertionError("The settings of reciboimpresora were not read back");
  }

  @Test
  public void aPluginJarAddsItsMenuAndGetsTheCommandsTheProgramDoesNotKnow() throws Exception {
    File plugins = new File(Sistema.ROOT_PATH + "plugins");
    plugins.mkdirs();
    File jar = new File(plugins, "prueba.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      // The service entry is named after PluginForm and holds Plugin's class name, the layout
      // ServiceLoader reads, followed by Plugin's own class bytes copied from the test classpath.
      out.putNextEntry(new JarEntry("META-INF/services/" + PluginForm.class.getName()));
      out.write(Plugin.class.getName().getBytes(StandardCharsets.UTF_8));
      String clazz = Plugin.class.getName().replace('.', '/') + ".class";
      out.putNextEntry(new JarEntry(clazz));
      try (InputStream in = SesionTest.class.getResourceAsStream("/" + clazz)) {
        in.transferTo(out);
      }
    }
    // Kept so finally can put back the context class loader whatever the plug-in loading sets.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // The user's group is granted the plug-in's command, so its entry can appear in the menu.
    TestStart.user("usuario_plugin", "clave", TipoEstado.HABILITADO, "btnPluginPrueba");
    try {
      // What StarBusiness.main does with the plugins folder, then the rest of the start.
      assertTrue(CargadorPlugins.cargarPlugins());
      SBSesion.getInstance().setPluginsList(CargadorPlugins.getPlugins());
      TestStart.startAs("usuario_plugin", "clave");

      Set<String> menu = new TreeSet<>();
      collect(MainForm.getInstance().getJMenuBar(), menu);
      assertTrue(menu.toString(), menu.contains("btnPluginPrueba"));
      // Emptied so the assertion counts only the command given by this click.
      Plugin.COMMANDS.clear();
      Component[] front = new Component[1];
      // The click and the reading of the selected frame run in one task on the event dispatch
      // thread, so the frame read is the one the click opened.
      TestStart.edt(() -> {
        ((JMenuItem) find(MainForm.getInstance().getJMenuBar(), "btnPluginPrueba")).doClick();
        front[0] = MainForm.getInstance().getJPFrames().getSelectedFrame();
      });
      assertEquals(Arrays.asList("btnPluginPrueba"), Plugin.COMMANDS);
      assertEquals("Plugin Prueba", ((JInternalFrame) front[0]).getTitle());
      TestStart.close(front[0]);
    } finally {
      // Undoes the plug-in list, class loader, jar and folder even when an assertion failed.
      SBSesion.getInstance().setPluginsList(null);
      Thread.currentThread().setContextClassLoader(loader);
      jar.delete();
      plugins.delete();
    }
  }

  // ------------------------------------------------------------------- start in a second JVM

  /** What the second JVM reported, once it has run (see Inicio). */
  private static Properties inicio;

  @Test
  public void theChosenDataSourceIsTheOneUsed() throws Exception {
    // Each of the three tests calls inicio(), and only the first call starts the child JVM.
    Properties report = inicio();
    assertEquals("Sucursal", report.getProperty("source"));
    assertEquals("sucursal", report.getProperty("database"));
  }

  @Test
  public void aFirstRunWithoutUsersShowsEveryEntryAndCreatesTheTerminal() throws Exception {
    Properties report = inicio();
    assertEquals(report.getProperty("expected"), report.getProperty("menu"));
    // Exactly one terminal row carries the name the child reported.
    assertEquals("1", query("SELECT COUNT(*) FROM terminales WHERE nombre = ?", report.getProperty("terminal")));
  }

  @Test
  public void salirLogsTheClosingOfTheSessionAndEndsTheProgram() throws Exception {
    Properties report = inicio();
    assertEquals("0", report.getProperty("exit"));
    assertEquals("1", query("SELECT COUNT(*) FROM bitacora b JOIN usuarios u ON b.idusuario = u.idusuario"
        + " WHERE u.usuario = ? AND b.descripcion = ?", "usuario_salir", "Cierre de Sesión"));
  }

  /**
   * Runs Inicio once in a second JVM, in the folder run-inicio beside this run's folder, whose
   * Settings/Source holds two data sources; gives its report and its exit code.
   */
  private static synchronized Properties inicio() throws Exception {
    // Synchronized and cached, so the child runs at most once per test JVM.
    if (inicio == null) {
      Path folder = new File(System.getProperty("user.dir")).getParentFile().toPath().resolve("run-inicio");
      // Leftovers of an earlier run are removed; reverse order deletes the files before their
      // folders.
      if (Files.exists(folder)) {
        try (Stream<Path> paths = Files.walk(folder)) {
          paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
      }
      Path sources = Files.createDirectories(folder.resolve("Settings").resolve("Source"));
      Files.writeString(sources.resolve("Principal.properties"), "host=localhost\ndatabase=principal\n");
      Files.writeString(sources.resolve("Sucursal.properties"), "host=localhost\ndatabase=sucursal\n");
      // The same java and classpath, pointed at a database whose name ends in _inicio; the working
      // folder makes the child's relative inicio.txt land in this folder.
      Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"), "-Dsb.test.url=" + inicioUrl(),
          "-Dsb.test.user=" + TestDatabase.USER, "-Dsb.test.password=" + TestDatabase.PASS,
          Inicio.class.getName(), "Sucursal")
          .directory(folder.toFile()).redirectErrorStream(true)
          .redirectOutput(folder.resolve("inicio.log").toFile()).start();
      // Waits at most 120 seconds, then kills the child.
      if (!process.waitFor(120, TimeUnit.SECONDS)) {
        process.destroyForcibly();
      }
      Properties report = new Properties();
      File file = folder.resolve("inicio.txt").toFile();
      // The report is missing when the child failed before writing it; only exit is then set and
      // the property checks fail.
      if (file.exists()) {
        try (InputStream in = new FileInputStream(file)) {
          report.load(in);
        }
      }
      // exitValue throws while the process is alive, so a child still running after the forced
      // kill is reported as timeout.
      report.setProperty("exit", process.isAlive() ? "timeout" : String.valueOf(process.exitValue()));
      inicio = report;
    }
    return inicio;
  }

  private static String inicioUrl() {
    return TestDatabase.URL.replaceFirst("(//[^/]+/[^?]+)", "$1_inicio");
  }

  /** The first value the query gives on the database of the second JVM. */
  private static String query(String sql, String... values) throws Exception {
    try (Connection cn = DriverManager.getConnection(inicioUrl(), TestDatabase.USER, TestDatabase.PASS);
        PreparedStatement st = cn.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        // JDBC parameters are counted from 1, so values[0] fills the first placeholder.
        st.setString(i + 1, values[i]);
      }
      try (ResultSet rs = st.executeQuery()) {
        // The queries used here are COUNT(*), which always return one row.
        rs.next();
        return rs.getString(1);
      }
    }
  }

  /**
   * The second JVM: the program's start with a data source to choose (args[0]) on a new database
   * without users, then a login and btnSalir, which must end the JVM with 0. It writes what it saw
   * to inicio.txt: the source chosen, its database setting, the menu shown and the menu expected,
   * and the terminal's name.
   */
  public static final class Inicio {

    private Inicio() {
    }

    public static void main(String[] args) throws Exception {
      // start blocks on the data-source menu, so this thread waits for that MenuForm and clicks
      // the button labelled with args[0]; it is started before start for that reason.
      Thread chooser = new Thread(() -> {
        try {
          MenuForm menu = TestStart.waitFor(MenuForm.class);
          EventQueue.invokeAndWait(() -> TestStart.find(menu, JButton.class, b -> args[0].equals(b.getText())).doClick());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      });
      chooser.start();
      TestStart.start();

      Properties report = new Properties();
      report.setProperty("source", SBSesion.getInstance().getFileName());
      report.setProperty("database", SBSesion.getInstance().getConfiguracion().getDataBase());
      Set<String> shown = new TreeSet<>();
      collect(MainForm.getInstance().getJMenuBar(), shown);
      Set<String> expected = new TreeSet<>();
      for (MenuData data : new MenuList().getDataList()) {
        // Separators and entries whose name holds mnu are left out, matching collect, which skips
        // JMenu headers.
        if (!data.getName().equals("sep") && !data.getName().contains("mnu")) {
          expected.add(data.getName());
        }
      }
      report.setProperty("menu", shown.toString());
      report.setProperty("expected", expected.toString());
      report.setProperty("terminal", SBSesion.getInstance().getTerminal().getNombre());
      // A relative path, so the file lands in the working folder the parent gave the process.
      try (FileOutputStream out = new FileOutputStream("inicio.txt")) {
        report.store(out, null);
      }

      TestStart.user("usuario_salir", "clave", TipoEstado.HABILITADO);
      assertTrue(TestStart.logIn(TestStart.showLogin(), "usuario_salir", "clave"));
      MenuData salir = new MenuList().getDataList().stream().filter(d -> d.getName().equals("btnSalir")).findFirst().get();
      // Runs btnSalir on the event dispatch thread; a normal end exits with 0, which the parent
      // checks.
      EventQueue.invokeAndWait(() -> Sistema.getInstance().actionCommand(salir));
      // Reached only when btnSalir did not end the program.
      System.exit(3);
    }
  }

  /** The plug-in the test puts in a jar: one menu entry, and every command it is asked for kept. */
  public static final class Plugin implements PluginForm {

    /**
     * Static so the test can read the commands without holding the instance the loader created.
     */
    static final List<String> COMMANDS = new ArrayList<>();

    /**
     * The single entry; btnPluginPrueba is the name the test looks for in the menu bar.
     */
    private final List<MenuData> menu = Arrays.asList(new MenuData("Prueba", "btnPluginPrueba", "Plugin Prueba"));

    @Override
    public String getPluginName() {
      return "Prueba";
    }

    @Override
    public String getVersion() {
      return "1.0";
    }

    @Override
    public List<MenuData> getMenuList() {
      return menu;
    }

    @Override
    public InternalForm getInternalForm(Sistema sistema, SBSesion sesion, String comando) {
      COMMANDS.add(comando);
      // A form with empty actions and no model, enough to be shown as a frame.
      InternalForm form = new InternalForm() {
        @Override
        public void nuevo() {
        }

        @Override
        public void cancelar() {
        }

        @Override
        public void guardar() {
        }

        @Override
        public void eliminar() {
        }

        @Override
        public void evento(String key) {
        }

        @Override
        public DynamicTableModel getModel() {
          return null;
        }
      };
      // The title is what the test checks on the frame in front.
      form.setTitle("Plugin Prueba");
      form.setClosable(true);
      form.setSize(300, 200);
      return form;
    }

    @Override
    public List<String> getEntities() {
      return new ArrayList<>();
    }

    @Override
    public JpaController getJpaController(DataBaseManager dbm, Class<?> dClass) {
      return null;
    }
  }

  // ------------------------------------------------------------------------------- helpers

  /**
   * Runs the block while every window that shows is handed to the handler at once, on the event
   * dispatch thread, before any other event (so before the dialogs are answered).
   */
  static void whileShowing(Consumer<Window> handler, TestStart.Edt block) throws Exception {
    AWTEventListener listener = event -> {
      HierarchyEvent he = (HierarchyEvent) event;
      // Only a window's own SHOWING_CHANGED event passes, since the source must equal the changed
      // component, and only when it is now showing, so hiding is ignored.
      if ((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && he.getSource() == he.getChanged()
          && he.getChanged() instanceof Window && he.getChanged().isShowing()) {
        handler.accept((Window) he.getChanged());
      }
    };
    // Added before the block and removed in finally so the listener does not outlive this call.
    Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.HIERARCHY_EVENT_MASK);
    try {
      block.run();
    } finally {
      Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
    }
  }

  private static BufferedImage paint(JPanel panel) {
    // Sized from the panel's current size, so the caller must size it first; paint runs on the
    // calling thread.
    BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = image.createGraphics();
    panel.paint(g);
    g.dispose();
    return image;
  }

  /** The menu element of that name under this one, or null. */
  static MenuElement find(MenuElement element, String name) {
    // Depth-first in element order, returning the first match, so the first of several items with
    // one name wins.
    for (MenuElement child : element.getSubElements()) {
      if (name.equals(child.getComponent().getName())) {
        return child;
      }
      MenuElement found = find(child, name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  static void collect(MenuElement element, Set<String> names) {
    for (MenuElement child : element.getSubElements()) {
      // JMenu is itself a JMenuItem, so it is excluded to keep only leaf items; recursion still
      // descends into it.
      if (child instanceof JMenuItem && !(child instanceof JMenu)) {
        names.add(((JMenuItem) child).getName());
      }
      collect(child, names);
    }
  }
}
