/*
 * Runs the program's web shop jobs against a local TiendaServer whose files live in a temporary
 * folder: each test writes or reads the shop's JSON files through escribir and leer and drives the
 * screens through the toolbar. The class setup points the serveremoto setting at that server and
 * reloads the settings, and the class teardown puts the earlier value back and stops the server.
 * elegir answers the menu a toolbar button opens, and entrada fills the header of an Entrada
 * screen before Importar and Guardar run.
 */
package brimevel.utl;

import static org.junit.Assert.assertEquals;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JTable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.frm.MenuForm;

import brimevel.Sistema;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Inventario;
import brimevel.cli.ent.Clientes;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.spm.OperacionesSpanModel;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Propiedades;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.DetalleOperacionTableModel;
import standin.tienda.TiendaServer;

/**
 * The web shop jobs against the shop server stand-in (standin.tienda), started on a free port
 * with a new store folder and named in serveremoto with the shop code T01: the upload of
 * products, clients and stock (btnUpload), the download of the shop's clients (btnDownload) and
 * an entry loaded from a shop's dispatch (Entrada, Importar).
 */
public class TiendaTest {

  private static TiendaServer tienda;
  private static Path store;
  /**
   * Holds the value serveremoto had before the tests, as returned by setServerRemoto, so that stop
   * can restore it.
   */
  private static String serveremoto;

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    store = Files.createTempDirectory("tienda");
    // Port 0 is passed, so the real port is known only after start, through getPort, which is why
    // serveremoto is set last.
    tienda = new TiendaServer(0, store);
    tienda.start();
    // The last comma-separated field, T01, is the name of the folder under store that leer and
    // escribir use.
    serveremoto = setServerRemoto("127.0.0.1:" + tienda.getPort() + ", wsstarbusiness, T01");
  }

  @AfterClass
  public static void stop() throws Exception {
    // Restores the setting first and reloads it through setServerRemoto, so the settings no longer
    // name the server once it is stopped.
    setServerRemoto(serveremoto);
    tienda.stop();
  }

  @Test
  public void uploadSendsTheProductsClientsAndStockToTheShop() throws Exception {
    Articulos producto = TestData.articulo("UP1", "Tornillo envío", 0.0);
    TestData.precio(producto, "Precio " + producto.getCodigo(), 15.0, 1.0);
    existencia(TestData.almacen("Bodega envío"), producto, 12.0);
    TestData.cliente("Cliente envío", null, null);
    // Cleared so that the comparison below sees only the messages of this upload.
    TestStart.MESSAGES.clear();
    elegir("Enviar Datos", "Enviar");

    JsonArray productos = leer("productos");
    JsonArray clientes = leer("clientes");
    JsonArray inventario = leer("inventario");
    assertEquals("Tornillo envío", fila(productos, "codigo", "UP1").get("descripcion").getAsString());
    assertEquals(15.0, fila(productos, "codigo", "UP1").get("precio").getAsDouble(), 0);
    // The client was created with a null NIT and goes to the shop as "CF".
    assertEquals("CF", fila(clientes, "nombre", "Cliente envío").get("nit").getAsString());
    JsonObject existencia = fila(inventario, "codigo", "UP1");
    assertEquals("Bodega envío", existencia.get("almacen").getAsString());
    assertEquals(12.0, existencia.get("existencia").getAsDouble(), 0);
    // The counts come from the sizes of the three files, so the expected message holds whatever
    // other rows the database has.
    assertEquals("[Se enviaron:\n" + productos.size() + " Productos\n" + clientes.size() + " Clientes\n"
        + inventario.size() + " Existencias]", TestStart.MESSAGES.toString());
  }

  @Test
  public void downloadAddsTheShopsNewClients() throws Exception {
    TestData.cliente("Cliente web conocido", null, null);
    // The single-quoted text is accepted because escribir reparses it with Gson's lenient
    // JsonParser and writes it back as standard JSON.
    escribir("clientesweb", "[{'nit': 'CF', 'nombre': 'Cliente web conocido', 'estado': 3},"
        + " {'nit': '123', 'nombre': 'Cliente web nuevo', 'direccion': 'Zona 1', 'estado': 3},"
        + " {'nit': 'CF', 'nombre': 'Cliente web bloqueado', 'estado': 2}]");
    TestStart.MESSAGES.clear();
    elegir("Descargar Pedidos", "Recibir");

    // Three rows give "2 Clientes, 1 nuevos": the row with estado 2 is not counted, and the known
    // client is counted but not added again.
    assertEquals("[Se descargaron 2 Clientes, 1 nuevos.]", TestStart.MESSAGES.toString());
    assertEquals(1, clientes("Cliente web conocido").size());
    assertEquals(0, clientes("Cliente web bloqueado").size());
    Clientes nuevo = clientes("Cliente web nuevo").get(0);
    // The NIT '123' from the file is stored as "CF", as this assertion checks.
    assertEquals("CF", nuevo.getNit());
    assertEquals("Zona 1", nuevo.getDireccion());
    assertEquals(TipoEstadoC.HABILITADO, nuevo.getEstado());
  }

  @Test
  public void aClientStoredAsCFIsNotAddedAgainByTheNextDownload() throws Exception {
    escribir("clientesweb", "[{'nit': '', 'nombre': 'Cliente web sin NIT', 'estado': 3},"
        + " {'nit': '99', 'nombre': 'Cliente web NIT malo', 'estado': 3}]");
    TestStart.MESSAGES.clear();
    elegir("Descargar Pedidos", "Recibir");
    // The same file is downloaded twice: the first run adds both clients, and the second finds
    // them again, so each name is stored once.
    elegir("Descargar Pedidos", "Recibir");

    assertEquals("[Se descargaron 2 Clientes, 2 nuevos., Se descargaron 2 Clientes, 0 nuevos.]", TestStart.MESSAGES.toString());
    assertEquals(1, clientes("Cliente web sin NIT").size());
    assertEquals(1, clientes("Cliente web NIT malo").size());
  }

  @Test
  public void anEntryLoadsFromTheShopsDispatchAndSaves() throws Exception {
    Almacenes almacen = TestData.almacen("Bodega entrada");
    Documentos documento = TestData.documento("Ingreso tienda", TipoDocumento.INGRESO, 0L);
    Articulos tornillo = TestData.articulo("E1", "Tornillo entrada", 0.0);
    Articulos tuerca = TestData.articulo("E2", "Tuerca entrada", 0.0);
    // The detail rows use the ids of the two articles just created, and the document name and
    // number match the header that entrada sets.
    escribir("egresos", "[{'documento': 'Ingreso tienda', 'numero': 501, 'fecha': '2026-12-01 10:30:00',"
        + " 'observaciones': 'Envío de la tienda 7', 'detalleList': ["
        + "{'orden': 1, 'idproducto': " + tornillo.getIdproducto() + ", 'cantidad': 4, 'precio': 10, 'descuento': 0, 'costo': 6},"
        + "{'orden': 2, 'idproducto': " + tuerca.getIdproducto() + ", 'cantidad': 2.5, 'precio': 3, 'descuento': 0, 'costo': 1.5}]}]");
    // The number 501 and the document must match the file's 'documento' and 'numero' for Importar
    // to find the dispatch.
    JInternalFrame entrada = entrada(documento, almacen, 501L);
    try {
      TestStart.toolbar("Importar");
      // One table row for each of the two detailList entries.
      assertEquals(2, TestStart.find(entrada, JTable.class, t -> t.getModel() instanceof DetalleOperacionTableModel).getRowCount());
      TestStart.toolbar("Guardar");
    } finally {
      // Runs in finally on the event thread, so the frame is closed even when an assertion fails.
      TestStart.edt(entrada::dispose);
    }

    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion.iddocumento = :documento"
          + " AND d.idoperacion.numero = :numero ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
      qr.setParameter("documento", documento);
      qr.setParameter("numero", 501L);
      List<DetalleOperacion> lineas = qr.getResultList();
      assertEquals(2, lineas.size());
      assertEquals("Envío de la tienda 7", lineas.get(0).getOperacion().getObservaciones());
      assertEquals(almacen.getIdalmacen(), lineas.get(0).getOperacion().getAlmacen().getIdalmacen());
      assertEquals(tornillo.getIdproducto(), lineas.get(0).getProducto().getIdproducto());
      assertEquals(4.0, lineas.get(0).getEntrada(), 0);
      assertEquals(2.5, lineas.get(1).getEntrada(), 0);
      // This Inventario is built only to get its key; no stock row was created for this warehouse,
      // so the 4.0 comes from the saved entry alone.
      assertEquals(4.0, em.find(Inventario.class, new Inventario(almacen.getIdalmacen(), tornillo.getIdproducto()).getIdinventario()).getCantidad(), 0);
    } finally {
      em.close();
    }
  }

  @Test
  public void anUnknownDispatchIsAnsweredWithTheProgramsMessage() throws Exception {
    Documentos documento = TestData.documento("Ingreso sin envío", TipoDocumento.INGRESO, 0L);
    JInternalFrame entrada = entrada(documento, TestData.almacen("Bodega sin envío"), 502L);
    try {
      TestStart.MESSAGES.clear();
      TestStart.toolbar("Importar");
      // No 'egresos' file entry has number 502, so Importar reports the document description and
      // number and leaves the table empty.
      assertEquals("[No se encontró Ingreso sin envío No. 502]", TestStart.MESSAGES.toString());
      assertEquals(0, TestStart.find(entrada, JTable.class, t -> t.getModel() instanceof DetalleOperacionTableModel).getRowCount());
    } finally {
      TestStart.edt(entrada::dispose);
    }
  }

  /**
   * Stores serveremoto and reads the settings again, as the program's start does; gives the
   * value it had.
   */
  static String setServerRemoto(String valor) throws Exception {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    Propiedades propiedad;
    try {
      Query qr = em.createQuery("SELECT p FROM Propiedades p WHERE p.descripcion = :descripcion", Propiedades.class);
      qr.setParameter("descripcion", "serveremoto");
      // getSingleResult needs exactly one setting with this description; with none or several, JPA
      // throws and the class setup fails.
      propiedad = (Propiedades) qr.getSingleResult();
    } finally {
      em.close();
    }
    String anterior = propiedad.getValor();
    propiedad.setValor(valor);
    // The entity read by the closed EntityManager is saved through the program's JPA controller.
    DBM.getDataBaseManager().getJpaController(Propiedades.class).edit(propiedad);
    // getDeclaredMethod and setAccessible let the test call setPropiedades whatever its access, so
    // the new value is read into Sistema.
    Method setPropiedades = Sistema.class.getDeclaredMethod("setPropiedades");
    setPropiedades.setAccessible(true);
    setPropiedades.invoke(Sistema.getInstance());
    return anterior;
  }

  /**
   * Presses that button of MainForm's toolbar and chooses the option with that text in the
   * MenuForm it shows, as a click does. The menu is made modeless as it shows, so that the test's
   * closing of modal dialogs leaves it to the click.
   */
  static void elegir(String opcion, String boton) throws Exception {
    AWTEventListener listener = event -> {
      HierarchyEvent hierarchy = (HierarchyEvent) event;
      // Matching the component to the changed one keeps only the menu's own event, not those of
      // its children, and SHOWING_CHANGED with isShowing picks the moment it appears.
      if (hierarchy.getChanged() instanceof MenuForm && hierarchy.getComponent() == hierarchy.getChanged()
          && (hierarchy.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && hierarchy.getChanged().isShowing()) {
        MenuForm menu = (MenuForm) hierarchy.getChanged();
        menu.setModal(false);
        // The button is found now, while the menu shows; the click is queued with invokeLater so
        // that it runs after the showing finishes.
        EventQueue.invokeLater(TestStart.find(menu, JButton.class, b -> opcion.equals(b.getText()))::doClick);
      }
    };
    // Added before the toolbar press so the menu's event is caught, and removed in finally so
    // later windows get no clicks.
    Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.HIERARCHY_EVENT_MASK);
    try {
      TestStart.toolbar(boton);
    } finally {
      Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
    }
  }

  /** The Entrada screen with this document, warehouse and number in its header. */
  static JInternalFrame entrada(Documentos documento, Almacenes almacen, Long numero) throws Exception {
    JInternalFrame entrada = (JInternalFrame) TestStart.open("btnEntrada");
    // The header model is changed on the event thread, as Swing models expect.
    TestStart.edt(() -> {
      OperacionesSpanModel cabecera = (OperacionesSpanModel) TestStart.find(entrada, JTable.class,
          t -> t.getModel() instanceof OperacionesSpanModel).getModel();
      // The cell at row 0, column 1 takes the document, row 1, column 1 the warehouse, and row 0,
      // column 2 the number.
      cabecera.setValueAt(documento, 0, 1);
      cabecera.setValueAt(almacen, 1, 1);
      cabecera.setValueAt(numero, 0, 2);
    });
    return entrada;
  }

  static void existencia(Almacenes almacen, Articulos producto, Double cantidad) {
    // The row's key comes from the warehouse id and the product id, and the linked entities are
    // set as well before create.
    Inventario existencia = new Inventario(almacen.getIdalmacen(), producto.getIdproducto());
    existencia.setAlmacen(almacen);
    existencia.setProducto(producto);
    existencia.setCantidad(cantidad);
    DBM.getDataBaseManager().getJpaController(Inventario.class).create(existencia);
  }

  static List<Clientes> clientes(String nombre) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      Query qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nombre = :nombre", Clientes.class);
      qr.setParameter("nombre", nombre);
      // getResultList is called before close, so the list is complete when the EntityManager
      // closes.
      return qr.getResultList();
    } finally {
      em.close();
    }
  }

  /** The rows of the shop's store file of that name. */
  static JsonArray leer(String lista) throws Exception {
    // Reads store/T01/<lista>.json, the file the server keeps for that list.
    return JsonParser.parseString(Files.readString(store.resolve("T01").resolve(lista + ".json"))).getAsJsonArray();
  }

  /** Writes the shop's store file of that name, as the web shop or another shop would. */
  static void escribir(String lista, String json) throws Exception {
    // The shop folder may not exist yet when a test writes before any job has run.
    Files.createDirectories(store.resolve("T01"));
    Files.writeString(store.resolve("T01").resolve(lista + ".json"), JsonParser.parseString(json).toString(), StandardCharsets.UTF_8);
  }

  static JsonObject fila(JsonArray filas, String campo, String valor) {
    for (JsonElement fila : filas) {
      if (valor.equals(fila.getAsJsonObject().get(campo).getAsString())) {
        return fila.getAsJsonObject();
      }
    }
    // Fails with the whole array in the message when no row has that value, so the file's content
    // shows in the failure.
    throw new AssertionError(valor + " not in " + filas);
  }
}
