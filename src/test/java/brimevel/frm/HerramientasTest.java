package brimevel.frm;

import static brimevel.frm.CajaTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.Configuracion;
import nescer.system.frm.BackupForm;
import nescer.system.frm.MenuForm;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.Inventario;
import brimevel.com.DBM;
import brimevel.com.TestDatabase;
import brimevel.prd.ent.Articulos;
import brimevel.stm.frm.ActivacionForm;

/** The database tools, and the licence activation the real start stops at. */
public class HerramientasTest {

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    CajaTest.sesion();
  }

  /** Actualizar Existencias puts back the stock the movements give (5) over a wrong one (99). */
  @Test
  public void dbUpdateRecomputesTheStockFromTheMovements() throws Exception {
    Almacenes almacen = CajaTest.almacen("h18 Almacen Existencias");
    Articulos articulo = CajaTest.articulo("H18-DB1", "h18 Azucar");
    ReportesTest.entrada(almacen, articulo, 5);
    Inventario inventario = stock(almacen, articulo);
    assertEquals(5.0, inventario.getCantidad(), 0.001);
    inventario.setCantidad(99.0);
    DBM.getDataBaseManager().getJpaController(Inventario.class).edit(inventario);

    SwingWorker<?, ?>[] worker = new SwingWorker<?, ?>[1];
    CajaTest.answer(ProcesoForm.class, dialog -> {
      ((JButton) field(dialog, "btnAceptar")).doClick();
      worker[0] = (SwingWorker<?, ?>) field(dialog, "worked");
    });
    TestStart.open("btnDBUpdate");
    worker[0].get();
    assertEquals(5.0, stock(almacen, articulo).getCantidad(), 0.001);
  }

  /** Without a licence the activation dialog refuses the code and never reports done. */
  @Test
  public void theActivationRefuses() throws Exception {
    int before = TestStart.MESSAGES.size();
    ActivacionForm[] activacion = new ActivacionForm[1];
    CajaTest.answer(ActivacionForm.class, dialog -> {
      ((JTextField) field(dialog, "txtEmpresa")).setText("h18 Empresa");
      ((JTextField) field(dialog, "txtCodigo")).setText("H18-CODIGO");
      ((JButton) field(dialog, "btnActivar")).doClick();
      ((JButton) field(dialog, "btnCancelar")).doClick();
    });
    TestStart.edt(() -> {
      // As DBM shows it when there is no lic.nsr.
      activacion[0] = new ActivacionForm(null, true);
      activacion[0].setLocationRelativeTo(null);
      activacion[0].setVisible(true);
    });
    assertFalse(activacion[0].isDone());
    assertTrue(TestStart.MESSAGES.subList(before, TestStart.MESSAGES.size()).toString(),
        TestStart.MESSAGES.subList(before, TestStart.MESSAGES.size()).stream().anyMatch(m -> m.startsWith("La activación fue rechazada")));
    TestStart.edt(() -> activacion[0].dispose());
  }

  /**
   * A backup made with Copia de Seguridad and loaded back with Restaurar brings back a cash desk
   * deleted in between. The program ends itself after a restore; that exit is refused here.
   */
  @Test
  public void aRestoredBackupBringsBackADeletedRow() throws Exception {
    fuenteDePrueba();
    Cajas caja = CajaTest.caja("h18 Caja Respaldo");
    File carpeta = new File(SBSesion.getInstance().getBackupPath());
    Set<File> antes = new HashSet<>(Arrays.asList(carpeta.exists() ? carpeta.listFiles() : new File[0]));
    TestStart.open("btnBackup");
    BackupForm copia = (BackupForm) ventana(BackupForm.class);
    esperar(copia);
    File archivo = null;
    for (File nuevo : carpeta.listFiles()) {
      if (!antes.contains(nuevo) && nuevo.getName().endsWith(".nbk")) {
        archivo = nuevo;
      }
    }
    assertTrue(Files.readString(archivo.toPath()).contains("h18 Caja Respaldo"));
    TestStart.edt(copia::dispose);

    DBM.getDataBaseManager().getJpaController(Cajas.class).destroy(caja.getIdcaja());
    assertEquals(0L, cajas("h18 Caja Respaldo"));
    File elegido = archivo;
    CajaTest.answer(JDialog.class, dialog -> {
      JFileChooser chooser = TestStart.find(dialog, JFileChooser.class, c -> true);
      chooser.setSelectedFile(elegido);
      chooser.approveSelection();
    });
    SecurityManager anterior = System.getSecurityManager();
    System.setSecurityManager(new SinSalida());
    try {
      TestStart.open("btnRestore");
      BackupForm restauracion = (BackupForm) ventana(BackupForm.class);
      esperar(restauracion);
      TestStart.edt(restauracion::dispose);
    } finally {
      System.setSecurityManager(anterior);
    }
    assertEquals(1L, cajas("h18 Caja Respaldo"));
  }

  /** A script of Settings/Scripts chosen in Procesar Script runs on the database. */
  @Test
  public void aScriptOfTheScriptsFolderRuns() throws Exception {
    fuenteDePrueba();
    Cajas caja = CajaTest.caja("h18 Caja Script");
    File script = new File(Sistema.SCRIPTS_PATH + "h18 renombrar caja.nsdb");
    script.getParentFile().mkdirs();
    Files.writeString(script.toPath(), "UPDATE cajas SET descripcion = 'h18 Caja Renombrada' WHERE idcaja = " + caja.getIdcaja() + ";\n");
    try {
      CajaTest.answer(MenuForm.class, dialog -> TestStart.find(dialog, JButton.class, b -> b.getText().equals("h18 renombrar caja")).doClick());
      TestStart.open("btnExecuteSc");
      BackupForm ejecucion = (BackupForm) ventana(BackupForm.class);
      SecurityManager anterior = System.getSecurityManager();
      System.setSecurityManager(new SinSalida());
      try {
        esperar(ejecucion);
      } finally {
        System.setSecurityManager(anterior);
      }
      TestStart.edt(ejecucion::dispose);
    } finally {
      script.delete();
    }
    assertEquals(1L, cajas("h18 Caja Renombrada"));
  }

  private static Inventario stock(Almacenes almacen, Articulos articulo) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery("SELECT i FROM Inventario i WHERE i.idalmacen = :a AND i.idproducto = :p", Inventario.class)
          .setParameter("a", almacen).setParameter("p", articulo).getSingleResult();
    } finally {
      em.close();
    }
  }
  /** Cash desks of that description, counted in the database itself. */
  private static long cajas(String descripcion) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return ((Number) em.createNativeQuery("SELECT COUNT(*) FROM cajas WHERE descripcion = ?")
          .setParameter(1, descripcion).getSingleResult()).longValue();
    } finally {
      em.close();
    }
  }

  /** The showing window of that class, waited for. */
  static Window ventana(Class<? extends Window> type) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (Window window : Window.getWindows()) {
        if (type.isInstance(window) && window.isShowing()) {
          return window;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError(type.getSimpleName() + " did not show");
  }

  /** Waits until the backup dialog's client has ended. */
  private static void esperar(BackupForm form) throws InterruptedException {
    for (int i = 0; i < 600 && !form.isDone(); i++) {
      Thread.sleep(100);
    }
    assertTrue(form.isDone());
  }

  /**
   * Points the session's data source settings (config.properties, what the backup, restore and
   * script clients use) at the test database, and the MySQL client folder at the PATH's.
   */
  static void fuenteDePrueba() throws IOException {
    Matcher url = Pattern.compile("jdbc:mariadb://([^:/]+):(\\d+)/([^?]+).*").matcher(TestDatabase.URL);
    assertTrue(url.matches());
    Configuracion configuracion = SBSesion.getInstance().getConfiguracion();
    File file = SBSesion.getInstance().getFile();
    configuracion.save(file);
    Files.writeString(file.toPath(), "host=" + url.group(1) + "\nport=" + url.group(2) + "\ndatabase=" + url.group(3)
        + "\nuser=" + TestDatabase.USER + "\npassword=" + TestDatabase.PASS + "\ndbmpath=" + new File(which("mysql")).getParent() + "\n",
        StandardOpenOption.APPEND);
    configuracion.load(file);
  }

  private static String which(String program) {
    for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
      if (new File(dir, program).canExecute()) {
        return new File(dir, program).getPath();
      }
    }
    throw new AssertionError(program + " not found");
  }

  /** Refuses System.exit, which the program calls after a restore; allows everything else. */
  private static final class SinSalida extends SecurityManager {
    @Override
    public void checkExit(int status) {
      throw new SecurityException("exit refused by the test");
    }

    @Override
    public void checkPermission(Permission perm) {
    }
  }
}
