package brimevel.frm;

import static brimevel.frm.CajaTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.Configuracion;
import nescer.system.frm.BackupForm;
import nescer.system.frm.MenuForm;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Inventario;
import brimevel.alm.enu.TipoCaja;
import brimevel.com.DBM;
import brimevel.com.TestDatabase;
import brimevel.stm.enu.TipoDocumento;
import brimevel.imp.ImpArticulosTM;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Unidades;
import brimevel.stm.frm.ActivacionForm;

/** The database tools, and the licence activation the real start stops at. */
public class HerramientasTest {

  /** The session's settings file as it was before fuenteDePrueba, or null when there was none. */
  private static byte[] configuracionOriginal;

  private static boolean cambiada;

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    CajaTest.sesion();
  }

  /** Puts the settings file back, so that later starts in this folder read what they read before. */
  @AfterClass
  public static void restaurarConfiguracion() throws IOException {
    if (cambiada) {
      File file = SBSesion.getInstance().getFile();
      if (configuracionOriginal == null) {
        Files.deleteIfExists(file.toPath());
      } else {
        Files.write(file.toPath(), configuracionOriginal);
      }
      SBSesion.getInstance().getConfiguracion().load(file);
    }
  }

  /** Actualizar Existencias puts back the stock the movements give (5) over a wrong one (99). */
  @Test
  public void dbUpdateRecomputesTheStockFromTheMovements() throws Exception {
    Almacenes almacen = TestData.almacen("Almacen Existencias");
    Articulos articulo = CajaTest.articulo("DB1", "Azucar");
    ReportesTest.entrada(almacen, articulo, 5);
    Inventario inventario = TestData.inventario(almacen, articulo);
    assertEquals(5.0, inventario.getCantidad(), 0.001);
    inventario.setCantidad(99.0);
    DBM.getDataBaseManager().getJpaController(Inventario.class).edit(inventario);

    SwingWorker<?, ?>[] worker = new SwingWorker<?, ?>[1];
    TestStart.answer(ProcesoForm.class, dialog -> {
      ((JButton) field(dialog, "btnAceptar")).doClick();
      worker[0] = (SwingWorker<?, ?>) field(dialog, "worked");
    });
    TestStart.open("btnDBUpdate");
    worker[0].get();
    assertEquals(5.0, TestData.inventario(almacen, articulo).getCantidad(), 0.001);
  }

  /** Without a licence the activation dialog refuses the code and never reports done. */
  @Test
  public void theActivationRefuses() throws Exception {
    int before = TestStart.MESSAGES.size();
    ActivacionForm[] activacion = new ActivacionForm[1];
    TestStart.answer(ActivacionForm.class, dialog -> {
      ((JTextField) field(dialog, "txtEmpresa")).setText("Empresa");
      ((JTextField) field(dialog, "txtCodigo")).setText("CODIGO");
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
    Cajas caja = TestData.caja("Caja Respaldo", TipoCaja.CENTRAL);
    File carpeta = new File(SBSesion.getInstance().getBackupPath());
    Set<File> antes = new HashSet<>(Arrays.asList(carpeta.exists() ? carpeta.listFiles() : new File[0]));
    TestStart.open("btnBackup");
    BackupForm copia = TestStart.waitFor(BackupForm.class);
    esperar(copia);
    File archivo = null;
    for (File nuevo : carpeta.listFiles()) {
      if (!antes.contains(nuevo) && nuevo.getName().endsWith(".nbk")) {
        archivo = nuevo;
      }
    }
    assertTrue(Files.readString(archivo.toPath()).contains("Caja Respaldo"));
    TestStart.edt(copia::dispose);

    DBM.getDataBaseManager().getJpaController(Cajas.class).destroy(caja.getIdcaja());
    assertEquals(0L, cajas("Caja Respaldo"));
    elegirArchivo(archivo);
    SecurityManager anterior = System.getSecurityManager();
    System.setSecurityManager(new SinSalida());
    try {
      TestStart.open("btnRestore");
      BackupForm restauracion = TestStart.waitFor(BackupForm.class);
      esperar(restauracion);
      TestStart.edt(restauracion::dispose);
    } finally {
      System.setSecurityManager(anterior);
    }
    assertEquals(1L, cajas("Caja Respaldo"));
    archivo.delete();
  }

  /** A script of Settings/Scripts chosen in Procesar Script runs on the database. */
  @Test
  public void aScriptOfTheScriptsFolderRuns() throws Exception {
    fuenteDePrueba();
    Cajas caja = TestData.caja("Caja Script", TipoCaja.CENTRAL);
    File script = new File(Sistema.SCRIPTS_PATH + "renombrar caja.nsdb");
    script.getParentFile().mkdirs();
    Files.writeString(script.toPath(), "UPDATE cajas SET descripcion = 'Caja Renombrada' WHERE idcaja = " + caja.getIdcaja() + ";\n");
    try {
      opcion("renombrar caja");
      TestStart.open("btnExecuteSc");
      BackupForm ejecucion = TestStart.waitFor(BackupForm.class);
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
    assertEquals(1L, cajas("Caja Renombrada"));
  }

  /**
   * Sincronización writes the stock file of this database, and loads the same file as another
   * database's (DB2): a stock row deleted in between is back.
   */
  @Test
  public void aSyncFileIsWrittenAndLoaded() throws Exception {
    fuenteDePrueba();
    Almacenes almacen = TestData.almacen("Almacen Sincro");
    Articulos articulo = CajaTest.articulo("SY1", "Sal");
    ReportesTest.entrada(almacen, articulo, 7);
    File carpeta = new File(SBSesion.getInstance().getBackupPath());
    opcion("Generar Archivo Existencias");
    TestStart.open("btnSincro");
    BackupForm copia = TestStart.waitFor(BackupForm.class);
    esperar(copia);
    TestStart.edt(copia::dispose);
    File escrito = null;
    for (File file : carpeta.listFiles()) {
      if (file.getName().startsWith("DB1_Existencias") && (escrito == null || file.lastModified() >= escrito.lastModified())) {
        escrito = file;
      }
    }
    File otra = new File(carpeta, "DB2_Existencias_copia.nbk");
    Files.move(escrito.toPath(), otra.toPath(), StandardCopyOption.REPLACE_EXISTING);

    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      em.getTransaction().begin();
      em.remove(em.merge(TestData.inventario(almacen, articulo)));
      em.getTransaction().commit();
    } finally {
      em.close();
    }
    opcion("Cargar Archivo");
    elegirArchivo(otra);
    TestStart.open("btnSincro");
    BackupForm carga = TestStart.waitFor(BackupForm.class);
    esperar(carga);
    TestStart.edt(carga::dispose);
    otra.delete();
    assertEquals(7.0, TestData.inventario(almacen, articulo).getCantidad(), 0.001);
  }

  /** An Excel file of clients, chosen with Cargar and saved with Guardar, makes its clients. */
  @Test
  public void anExcelFileOfClientsIsImported() throws Exception {
    importar(xls("clientes.xls", new Object[][] {{"codigo", "nit", "nombre", "empresa", "direccion", "telefono", "tipo"},
        {"IMP1", "1234567", "Importado Uno", "", "Zona 1", "5555", ""},
        {"IMP2", "7654321", "Importado Dos", "", "Zona 2", "6666", ""}}), null);
    assertEquals(Arrays.asList("IMP1", "IMP2"), BancosTest.lista(
        "SELECT c.codigo FROM Clientes c WHERE c.nombre LIKE :c ORDER BY c.codigo", "Importado%"));
  }

  /** The list of clients exported to a folder is an Excel file that holds the client. */
  @Test
  public void theClientsAreExportedToAnExcelFile() throws Exception {
    TestData.cliente("Exportado", null, null);
    File carpeta = Files.createTempDirectory("export").toFile();
    Component screen = TestStart.open("btnExportar");
    try {
      TestStart.edt(() -> {
        ReportesTest.select((JComboBox<?>) field(screen, "cmbCategoria"), "Clientes");
        ReportesTest.select((JComboBox<?>) field(screen, "cmbReporte"), "Clientes");
      });
      TestStart.toolbar("Cargar");
      elegirArchivo(carpeta);
      TestStart.toolbar("Guardar");
    } finally {
      TestStart.close(screen);
    }
    File[] archivos = carpeta.listFiles();
    assertEquals(1, archivos.length);
    assertTrue(archivos[0].getName().startsWith("clientes_"));
    Workbook libro = Workbook.getWorkbook(archivos[0]);
    assertTrue(libro.getSheet(0).findCell("Exportado") != null);
    libro.close();
  }

  /** With derived products in use, the stock listed for export carries the expiry date of the article's stock. */
  @Test
  public void theStockListedForExportCarriesTheExpiryDate() throws Exception {
    Almacenes almacen = TestData.almacen("Almacen Vence");
    Articulos articulo = CajaTest.articulo("VE1", "Vacuna");
    Inventario existencia = new Inventario(almacen.getIdalmacen(), articulo.getIdproducto());
    existencia.setAlmacen(almacen);
    existencia.setProducto(articulo);
    existencia.setCantidad(3.0);
    existencia.setFechaVen(new Date());
    DBM.getDataBaseManager().getJpaController(Inventario.class).create(existencia);
    Field derivados = Sistema.class.getDeclaredField("isderivados");
    derivados.setAccessible(true);
    Object antes = derivados.get(Sistema.getInstance());
    derivados.set(Sistema.getInstance(), true);
    Component screen = TestStart.open("btnExportar");
    try {
      TestStart.edt(() -> {
        ReportesTest.select((JComboBox<?>) field(screen, "cmbCategoria"), "Productos");
        ReportesTest.select((JComboBox<?>) field(screen, "cmbReporte"), "Existencias");
        ReportesTest.select((JComboBox<?>) field(screen, "cmbAlmacen"), almacen.toString());
      });
      TestStart.toolbar("Cargar");
      JTable tabla = (JTable) field(screen, "tabLista");
      int fila = 0;
      while (!"VE1".equals(tabla.getModel().getValueAt(fila, 0))) {
        fila++;
      }
      assertNotNull(tabla.getModel().getValueAt(fila, 4));
    } finally {
      derivados.set(Sistema.getInstance(), antes);
      TestStart.close(screen);
    }
  }

  /** A sale line imported without a unit counts its quantity in the product's unit: 2 of a dozen are 24. */
  @Test
  public void anImportedSaleCountsItsQuantityInTheProductsUnit() throws Exception {
    Almacenes almacen = TestData.almacen("Almacen Docenas");
    Unidades docena = TestData.unidad("Docena importada", 0);
    docena.setUnidades(12.0);
    DBM.getDataBaseManager().getJpaController(Unidades.class).edit(docena);
    Articulos huevos = TestData.articulo("DOC1", "Huevos", docena, 1.0, 1.0);
    TestData.cliente("Cliente Docenas", null, null);
    TestData.documento("Factura Docenas", TipoDocumento.VENTA, 1L);
    String[] encabezado = new String[24];
    String[] fila = new String[24];
    Arrays.fill(encabezado, "c");
    Arrays.fill(fila, "");
    fila[2] = "Cliente Docenas";
    fila[3] = "Factura Docenas";
    fila[4] = "7";
    fila[13] = "DOC1";
    fila[14] = "Huevos";
    fila[16] = "2";
    fila[17] = "30";
    importar(xls("detalle ventas.xls", new Object[][] {encabezado, fila}), almacen);
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      DetalleOperacion linea = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idproducto = :p", DetalleOperacion.class)
          .setParameter("p", huevos).getSingleResult();
      assertEquals(24.0, linea.getSalida(), 0.001);
    } finally {
      em.close();
    }
  }

  /** A series file naming an unknown product after a known one adds no serial to the known one. */
  @Test
  public void aSeriesFileWithAnUnknownProductLeavesTheStock() throws Exception {
    Almacenes almacen = TestData.almacen("Almacen Series");
    Articulos articulo = CajaTest.articulo("SE1", "Radio");
    importar(xls("series.xls", new Object[][] {{"codigo", "descripcion", "costo", "numeroserie"},
        {"SE1", "Radio", "10", "SER-1"}, {"NOEXISTE", "Otro", "10", "SER-2"}}), almacen);
    assertEquals(0.0, TestData.stock(almacen, articulo), 0.001);
  }

  /** An amount cell shown with a thousands separator is read as its number. */
  @Test
  public void aFormattedCostInAnArticlesFileIsRead() throws Exception {
    File file = xls("articulos.xls", new Object[][] {{"codigo", "descripcion", "costo"}, {"AF1", "Formato", 1234.5}});
    Component screen = TestStart.open("btnImportar");
    try {
      elegirArchivo(file);
      TestStart.toolbar("Cargar");
      List<?> filas = ((ImpArticulosTM) field(screen, "modeloArticulos")).getDataList();
      assertEquals(1, filas.size());
      assertEquals(1234.5, ((DetalleOperacion) filas.get(0)).getCosto(), 0.001);
    } finally {
      TestStart.close(screen);
      file.delete();
    }
  }

  /** A date that is no date in a file of receivables, or a sale row with no number, ends the load with its error shown. */
  @Test
  public void aBadCellEndsTheLoadWithItsErrorShown() throws Exception {
    File[] files = {xls("cuentasc.xls", new Object[][] {{"fecha", "codigo", "nit", "nombre", "monto", "fechaven"},
        {"ayer", "CC1", "1", "Deudor", 10.0, ""}}),
        xls("detalle ventas.xls", new Object[][] {{"fecha", "nit", "cliente", "documento", "numero"}, {"", "", "Nadie", "Factura", ""}})};
    for (File file : files) {
      TestStart.MESSAGES.clear();
      Component screen = TestStart.open("btnImportar");
      try {
        elegirArchivo(file);
        TestStart.toolbar("Cargar");
      } finally {
        TestStart.close(screen);
        file.delete();
      }
      assertTrue(file.getName() + " " + TestStart.MESSAGES, TestStart.MESSAGES.stream().anyMatch(m -> m.startsWith("Error al")));
    }
  }

  /** Imports that file with Cargar and Guardar, into that warehouse when one is given, and waits for the import to end. */
  private static void importar(File file, Almacenes almacen) throws Exception {
    Component screen = TestStart.open("btnImportar");
    try {
      if (almacen != null) {
        TestStart.edt(() -> ReportesTest.select((JComboBox<?>) field(screen, "cmbAlmacenes"), almacen.toString()));
      }
      elegirArchivo(file);
      TestStart.toolbar("Cargar");
      TestStart.toolbar("Guardar");
      ((Thread) field(screen, "task")).join(30000);
    } finally {
      TestStart.close(screen);
      file.delete();
    }
  }

  /** An .xls file of that name in a new folder: text cells, and numbers shown as 1,234.50. */
  private static File xls(String name, Object[][] filas) throws Exception {
    File file = new File(Files.createTempDirectory("import").toFile(), name);
    WritableWorkbook libro = Workbook.createWorkbook(file);
    WritableSheet hoja = libro.createSheet("Hoja1", 0);
    for (int row = 0; row < filas.length; row++) {
      for (int col = 0; col < filas[row].length; col++) {
        hoja.addCell(filas[row][col] instanceof Double
            ? new jxl.write.Number(col, row, (Double) filas[row][col], new WritableCellFormat(NumberFormats.THOUSANDS_FLOAT))
            : new Label(col, row, (String) filas[row][col]));
      }
    }
    libro.write();
    libro.close();
    return file;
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

  /** Chooses the option of that text in the next options menu that opens. */
  static void opcion(String texto) {
    TestStart.answer(MenuForm.class, dialog -> TestStart.find(dialog, JButton.class, b -> b.getText().equals(texto)).doClick());
  }


  /** Chooses that file (or folder) in the next file chooser that opens. */
  static void elegirArchivo(File file) {
    TestStart.answer(JDialog.class, window -> TestStart.find((JDialog) window, JFileChooser.class, c -> true) != null, dialog -> {
      JFileChooser chooser = TestStart.find(dialog, JFileChooser.class, c -> true);
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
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
    if (!cambiada) {
      configuracionOriginal = file.exists() ? Files.readAllBytes(file.toPath()) : null;
      cambiada = true;
    }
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
