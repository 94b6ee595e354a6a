/*
 * Tests drive the warehouse screens the way a user would, then check the stock and records that
 * result. A test opens a menu entry's form through open(), sets header cells of its SpanModel on
 * the event thread and presses toolbar buttons through TestStart. It then reads the outcome
 * through TestData.stock or fresh JPA queries. The static helpers also save operations directly
 * through OperacionesJPA, which builds stock without the UI. Shared static state links the tests:
 * OPENED collects screens for the @After close, admin is created once and restored, and the base
 * warehouses and articles are shared. Tests that change Sistema settings put the earlier value
 * back in a finally block.
 */
package brimevel.frm;

import static brimevel.TestData.almacen;
import static brimevel.TestData.articulo;
import static brimevel.TestData.documento;
import static brimevel.TestData.find;
import static brimevel.TestData.stock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.table.frm.InternalForm;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanModel;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleConciliacion;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Inventario;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.bns.InventarioList;
import brimevel.cli.ctr.CotizacionesJPA;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.ent.StockAlmacen;
import brimevel.enu.TipoDespacho;
import brimevel.enu.TipoProduccion;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Productos;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoUsuario;
import brimevel.tbm.DetalleOperacionTableModel;

/**
 * Warehouse screens (entries, exits, transfers, reconciliation, production, stock settings,
 * locations) and the stock and numbering rules they rest on; with the base data the classes share.
 */
public class AlmacenTest {

  /**
   * Every screen opened through open() lands here, and close() empties it after each test so
   * screens do not pile up.
   */
  private static final List<Component> OPENED = new ArrayList<>();
  /**
   * Created on the first administrador() call and reused after that, so restoring the session
   * never creates a second user.
   */
  static Usuarios admin;
  /**
   * Entry document shared by every entrada() call, created lazily on the first one.
   */
  private static Documentos ingresos;
  private static Almacenes bodega;
  private static Almacenes tienda;
  private static Articulos harina;
  private static Articulos azucar;

  @BeforeClass
  public static void start() throws Exception {
    // Must run before anything below, since the helpers that follow touch the database and the
    // session.
    TestStart.start();
    administrador();
    bodega = almacen("Bodega almacen");
    tienda = almacen("Tienda almacen");
    // The costs 5.0 and 3.0 are what the production test's expected cost of 3.25 is computed from.
    harina = articulo("HAR", "Harina almacen", 5.0);
    azucar = articulo("AZU", "Azucar almacen", 3.0);
  }

  @Test
  public void entradaRaisesStockAndItsVoidRestoresIt() throws Exception {
    // The saved entry takes 1701 as its number (asserted below), which is also the text cargar
    // searches for.
    Documentos doc = documento("Ingreso almacen", TipoDocumento.INGRESO, 1701L);
    // Stock is read before the entry and checked relative to it, because other tests also add to
    // or take from bodega.
    double h = stock(bodega, harina);
    double a = stock(bodega, azucar);
    Component form = open("btnEntrada");
    SpanModel header = header(form);
    // Header row 0 column 1 holds the document and row 1 column 1 the warehouse; Swing models are
    // changed on the event thread.
    TestStart.edt(() -> {
      header.setValueAt(doc, 0, 1);
      header.setValueAt(bodega, 1, 1);
    });
    // Each line() call adds one product line to the operation's detail.
    line(header, harina, 10);
    line(header, azucar, 4);
    TestStart.toolbar("Guardar");

    assertEquals(h + 10, stock(bodega, harina), 0.001);
    assertEquals(a + 4, stock(bodega, azucar), 0.001);
    OperacionesAlmacen entrada = ultima(doc);
    assertEquals(Long.valueOf(1701), entrada.getNumero());

    // Loading the entry and pressing Eliminar leaves the record in the ANULADO state and puts both
    // stocks back.
    cargar("1701");
    TestStart.toolbar("Eliminar");
    assertEquals(h, stock(bodega, harina), 0.001);
    assertEquals(a, stock(bodega, azucar), 0.001);
    assertEquals(TipoEstadoOpe.ANULADO, find(OperacionesAlmacen.class, entrada.getIdoperacion()).getEstado());
  }

  /** An entry saved with no document chosen is saved and raises the stock. */
  @Test
  public void entradaWithoutDocumentIsSaved() throws Exception {
    double h = stock(bodega, harina);
    Component form = open("btnEntrada");
    SpanModel header = header(form);
    TestStart.edt(() -> {
      header.setValueAt(null, 0, 1);
      header.setValueAt(bodega, 1, 1);
    });
    line(header, harina, 7);
    TestStart.toolbar("Guardar");

    assertEquals(h + 7, stock(bodega, harina), 0.001);
  }

  /** With prices in warehouse operations, an amount typed in Monto sets the line's price and leaves its cost. */
  @Test
  public void anAmountTypedUnderPricesSetsThePrice() throws Exception {
    // The getter gives a boolean while the setter takes a TipoOpcion, so the earlier value is kept
    // as the enum to be restored in finally.
    TipoOpcion antes = Sistema.getInstance().isPrecioInEg() ? TipoOpcion.SI : TipoOpcion.NO;
    Sistema.getInstance().setPrecioInEg(TipoOpcion.SI);
    try {
      Component form = open("btnEntrada");
      SpanModel header = header(form);
      TestStart.edt(() -> header.setValueAt(bodega, 1, 1));
      line(header, harina, 4);
      DetalleOperacionTableModel detalle = field(form, "modeloDetalle");
      DetalleOperacion linea = detalle.getDetalleList().get(0);
      double costo = linea.getCosto();
      // Typing 36 as the Monto of a line with quantity 4 gives a price of 36 / 4 = 9.0, while the
      // line's cost stays unchanged.
      TestStart.edt(() -> detalle.setValueAt("36", 0, detalle.findColumn("Monto")));
      assertEquals(9.0, linea.getPrecio(), 0.001);
      assertEquals(costo, linea.getCosto(), 0.001);
    } finally {
      Sistema.getInstance().setPrecioInEg(antes);
    }
  }

  /** Waiting orders consolidated into an entry add up, as entrada, the quantities of a product they share. */
  @Test
  public void consolidatedOrdersAddUpTheQuantitiesOfAnEntry() throws Exception {
    Documentos pedidos = documento("Pedido almacen", TipoDocumento.COTIZACION, 1L);
    // Two waiting orders of the same document, both numbered 1, for 2 and 3 harina; consolidated,
    // they make one line of 2 + 3 = 5.
    for (double cantidad : new double[] {2, 3}) {
      Cotizaciones pedido = new Cotizaciones();
      pedido.setDocumento(pedidos);
      pedido.setAlmacen(bodega);
      pedido.setNumero(1L);
      pedido.setFecha(SistemaSTM.getInstance().getDate());
      pedido.setEstado(TipoEstadoOpe.EN_SOLICITUD);
      DetalleCotizacion linea = new DetalleCotizacion();
      linea.setProducto(harina);
      linea.setCantidad(cantidad);
      linea.setPrecio(5.0);
      assertTrue(new CotizacionesJPA(DBM.getDataBaseManager()).saveData(pedido, Arrays.asList(linea)));
    }
    TipoDespacho antes = Sistema.getInstance().getDespacho();
    // With despacho set to PEDIDOS, Cargar in the entry screen brings in the waiting orders of the
    // chosen document.
    Sistema.getInstance().setDespacho(TipoDespacho.PEDIDOS);
    try {
      Component form = open("btnEntrada");
      TestStart.edt(() -> header(form).setValueAt(pedidos, 0, 1));
      TestStart.toolbar("Cargar");
      DetalleOperacionTableModel detalle = field(form, "modeloDetalle");
      List<DetalleOperacion> lineas = detalle.getDetalleList();
      assertEquals(1, lineas.size());
      assertEquals(5.0, lineas.get(0).getCantidad(), 0.001);
      // The consolidated quantity goes to the entry side only; its salida stays 0.
      assertEquals(0.0, lineas.get(0).getSalida(), 0.001);
    } finally {
      Sistema.getInstance().setDespacho(antes);
    }
  }

  @Test
  public void salidaLowersStockAndItsVoidRestoresIt() throws Exception {
    Documentos doc = documento("Egreso almacen", TipoDocumento.EGRESO, 1703L);
    // These entries put 20 of each article in first, so the exit has stock to take from.
    entrada(bodega, harina, 20);
    entrada(bodega, azucar, 20);
    double h = stock(bodega, harina);
    double a = stock(bodega, azucar);
    Component form = open("btnSalida");
    SpanModel header = header(form);
    TestStart.edt(() -> {
      header.setValueAt(doc, 0, 1);
      header.setValueAt(bodega, 1, 1);
    });
    line(header, harina, 6);
    line(header, azucar, 2);
    TestStart.toolbar("Guardar");

    assertEquals(h - 6, stock(bodega, harina), 0.001);
    assertEquals(a - 2, stock(bodega, azucar), 0.001);
    cargar("1703");
    TestStart.toolbar("Eliminar");
    assertEquals(h, stock(bodega, harina), 0.001);
    assertEquals(a, stock(bodega, azucar), 0.001);
  }

  @Test
  public void traspasoMovesStockAndRefusesTheSameWarehouse() throws Exception {
    Documentos doc = documento("Traslado almacen", TipoDocumento.TRASPASO, 1L);
    entrada(bodega, harina, 10);
    double origen = stock(bodega, harina);
    double destino = stock(tienda, harina);
    Component form = open("btnTraspasos");
    SpanModel header = header(form);
    // Each combo of the screen holds its own copy of the warehouses.
    TestStart.edt(() -> {
      header.setValueAt(doc, 0, 1);
      // Row 1 column 1 is the origin and row 1 column 3 the destination; the same warehouse in
      // both must make the save fail.
      header.setValueAt(find(Almacenes.class, bodega.getIdalmacen()), 1, 1);
      header.setValueAt(find(Almacenes.class, bodega.getIdalmacen()), 1, 3);
    });
    line(header, harina, 3);
    // Cleared so that the assertion sees only the messages of this save.
    TestStart.MESSAGES.clear();
    TestStart.toolbar("Guardar");
    assertTrue(TestStart.MESSAGES.toString(), TestStart.MESSAGES.toString().contains("El almacen destino debe ser diferente al origen"));
    // The refused save leaves the origin stock untouched.
    assertEquals(origen, stock(bodega, harina), 0.001);

    // Only the destination changes; the line typed before is still in the detail when the form is
    // saved again.
    TestStart.edt(() -> header.setValueAt(find(Almacenes.class, tienda.getIdalmacen()), 1, 3));
    TestStart.toolbar("Guardar");
    assertEquals(origen - 3, stock(bodega, harina), 0.001);
    assertEquals(destino + 3, stock(tienda, harina), 0.001);
  }

  @Test
  public void conciliacionSetsStockToTheCount() throws Exception {
    Documentos doc = documento("Conciliacion almacen", TipoDocumento.CONCILIACION, 1L);
    // A new warehouse starts empty, so the counts below are absolute: harina 10, azucar 0.
    Almacenes sala = almacen("Sala almacen");
    entrada(sala, harina, 10);
    Component form = open("btnConciliacion");
    SpanModel header = header(form);
    TestStart.edt(() -> {
      header.setValueAt(doc, 0, 1);
      header.setValueAt(sala, 1, 1);
    });
    line(header, harina, 7);
    line(header, azucar, 2);
    DetalleOperacionTableModel detalle = field(form, "modeloDetalle");
    // Counting 7 harina against a stock of 10 gives a salida of 10 - 7 = 3 on the reconciliation
    // line.
    assertEquals(3.0, ((DetalleConciliacion) detalle.getDetalleList().get(0)).getSalida(), 0.001);
    TestStart.toolbar("Guardar");

    assertEquals(7, stock(sala, harina), 0.001);
    assertEquals(2, stock(sala, azucar), 0.001);
  }

  @Test
  public void produccionTakesInputsMakesTheProductAndItsDeleteUndoesBoth() throws Exception {
    // Production uses a TRASPASO type document; 1702 is the number cargar searches for below.
    Documentos doc = documento("Produccion almacen", TipoDocumento.TRASPASO, 1702L);
    Almacenes planta = almacen("Planta almacen");
    // The plant must be of type PRODUCCION and is stored through the JPA controller before the
    // screen reads it.
    planta.setTipo(TipoAlmacen.PRODUCCION);
    DBM.getDataBaseManager().getJpaController(Almacenes.class).edit(planta);
    Articulos pan = articulo("PAN", "Pan almacen", 1.0);
    entrada(planta, harina, 10);
    entrada(planta, azucar, 10);
    TipoProduccion antes = Sistema.getInstance().getProduccion();
    // CANTIDAD_COSTO is the setting under which the product's cost is derived from its inputs, as
    // asserted below.
    Sistema.getInstance().setProduccion(TipoProduccion.CANTIDAD_COSTO);
    try {
      Component form = open("btnProduccion");
      SpanModel header = header(form);
      TestStart.edt(() -> {
        header.setValueAt(doc, 0, 1);
        header.setValueAt(planta, 1, 1);
        header.setValueAt(tienda, 1, 3);
        // Row 2 holds the product to make (column 1) and its quantity (column 4); row 4 takes each
        // input as an InventarioList with its quantity in column 4.
        header.setValueAt(pan, 2, 1);
        header.setValueAt(4, 2, 4);
        header.setValueAt(new InventarioList(harina, 10.0), 4, 1);
        header.setValueAt(2, 4, 4);
        header.setValueAt(new InventarioList(azucar, 10.0), 4, 1);
        header.setValueAt(1, 4, 4);
      });
      TestStart.toolbar("Guardar");

      // Inputs leave the plant (10 - 2 = 8 harina, 10 - 1 = 9 azucar) and the 4 pan made go to
      // tienda, the destination set in row 1 column 3.
      assertEquals(8, stock(planta, harina), 0.001);
      assertEquals(9, stock(planta, azucar), 0.001);
      assertEquals(4, stock(tienda, pan), 0.001);
      // (2 x 5.00 + 1 x 3.00) / 4
      assertEquals(3.25, find(Articulos.class, pan.getIdproducto()).getCosto(), 0.001);

      cargar("1702");
      TestStart.MESSAGES.clear();
      TestStart.toolbar("Eliminar");
      // Eliminar asks for this confirmation before removing the production.
      assertEquals("[Confirma que desea eliminar la operacion en pantalla?]", TestStart.MESSAGES.toString());
      assertEquals(10, stock(planta, harina), 0.001);
      assertEquals(10, stock(planta, azucar), 0.001);
      assertEquals(0, stock(tienda, pan), 0.001);
      // ultima skips voided operations, so null means no active operation is left with this
      // document.
      assertEquals(null, ultima(doc));
    } finally {
      Sistema.getInstance().setProduccion(antes);
    }
  }

  @Test
  public void aStandardUserOpensAnEntryWithPacksConfigured() throws Exception {
    // The pack description is kept here and restored in finally, because it becomes a column title
    // of the entry detail.
    String packs = Sistema.getInstance().getPacksDescrip();
    Sistema.getInstance().setPacksDescrip("Cajas almacen");
    // A standard user from its own group is logged in; administrador() in finally logs the admin
    // back in.
    SBSesion.getInstance().setUsuario(TestData.usuario("bodeguero", "Bodeguero almacen", "clave",
        TestData.grupo("Bodegueros almacen", TipoUsuario.ESTANDAR), TipoEstado.HABILITADO));
    try {
      DetalleOperacionTableModel detalle = field(open("btnEntrada"), "modeloDetalle");
      // The pack column is found by the configured description and holds Double values.
      assertEquals(Double.class, detalle.getColumnClass(detalle.findColumn("Cajas almacen")));
    } finally {
      Sistema.getInstance().setPacksDescrip(packs);
      administrador();
    }
  }

  @Test
  public void stockSettingsOfAProductAreSavedPerWarehouse() throws Exception {
    // A fresh article, so that the query below finds only the row this test saves.
    Articulos sal = articulo("SAL", "Sal almacen", 1.0);
    Component form = open("btnStock");
    DynamicTableModel productos = field(form, "datos");
    DynamicTableModel stock = field(form, "detalle");
    JTable tabla = field(form, "tabDatos");
    TestStart.edt(() -> {
      // Rows are searched in model order and converted to view order, because the table's view may
      // be sorted differently; selecting the product fills the stock detail.
      for (int row = 0; row < productos.getRowCount(); row++) {
        if (sal.equals(productos.getObject(row))) {
          int vista = tabla.convertRowIndexToView(row);
          tabla.setRowSelectionInterval(vista, vista);
        }
      }
      // The last detail row is the one filled in: warehouse in column 1, whole numbers in columns
      // 3 and 4, minimum in 5 and maximum in 6.
      int fila = stock.getRowCount() - 1;
      stock.setValueAt(bodega, fila, 1);
      stock.setValueAt(2, fila, 3);
      stock.setValueAt(3, fila, 4);
      stock.setValueAt(5.0, fila, 5);
      stock.setValueAt(50.0, fila, 6);
    });
    TestStart.toolbar("Guardar");

    // A new EntityManager reads what was stored instead of the screen's objects; it is closed in
    // finally.
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      StockAlmacen fila = em.createQuery("SELECT s FROM StockAlmacen s WHERE s.idproducto = :p", StockAlmacen.class)
          .setParameter("p", sal).getSingleResult();
      assertEquals(bodega, fila.getAlmacen());
      assertEquals(5.0, fila.getMinimo(), 0.001);
      assertEquals(50.0, fila.getMaximo(), 0.001);
    } finally {
      em.close();
    }
  }

  @Test
  public void inventarioStoresTheLocationAndLeavesTheStock() throws Exception {
    Almacenes deposito = almacen("Deposito almacen");
    entrada(deposito, harina, 12);
    Component form = open("btnInventario");
    DynamicTableModel inventario = ((InternalForm) form).getModel();
    TestStart.edt(() -> {
      for (int row = 0; row < inventario.getRowCount(); row++) {
        Inventario fila = (Inventario) inventario.getObject(row);
        if (fila.getAlmacen().equals(deposito) && fila.getProducto().equals(harina)) {
          // Column 4 of the inventory model is the location.
          inventario.setValueAt("Estante 3 almacen", row, 4);
        }
      }
    });
    TestStart.toolbar("Guardar");

    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      Inventario fila = em.createQuery("SELECT i FROM Inventario i WHERE i.idalmacen = :a AND i.idproducto = :p", Inventario.class)
          .setParameter("a", deposito).setParameter("p", harina).getSingleResult();
      assertEquals("Estante 3 almacen", fila.getUbicacion());
      // The stock of 12 from the entry above is unchanged by the location edit.
      assertEquals(12.0, fila.getCantidad(), 0.001);
    } finally {
      em.close();
    }
  }

  @Test
  public void aTransfersVoidAndDeleteUndoTheStockOfBothHalves() throws Exception {
    Almacenes origen = almacen("Origen almacen");
    Almacenes destino = almacen("Destino almacen");
    entrada(origen, azucar, 10);
    Documentos doc = documento("Traslado reglas almacen", TipoDocumento.TRASPASO, 1L);
    // Moving 4 of 10 leaves 6 in the origin and 4 in the destination, as asserted next.
    Traspasos anulado = traspaso(doc, origen, destino, 4);
    assertEquals(6, stock(origen, azucar), 0.001);
    assertEquals(4, stock(destino, azucar), 0.001);
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    // The transfer is fetched again before setDeleteData; annulData puts both stocks back and
    // marks the linked half ANULADO.
    jpa.setDeleteData(find(Traspasos.class, anulado.getIdoperacion()), anulado.getFecha());
    assertTrue(jpa.annulData());
    assertEquals(10, stock(origen, azucar), 0.001);
    assertEquals(0, stock(destino, azucar), 0.001);
    assertEquals(TipoEstadoOpe.ANULADO, find(Traspasos.class, anulado.getTraslado().getIdoperacion()).getEstado());

    // A second transfer of 3 (10 to 7 and 0 to 3); deleteData restores both stocks and removes the
    // linked half, so find returns null.
    Traspasos borrado = traspaso(doc, origen, destino, 3);
    jpa = new OperacionesJPA(DBM.getDataBaseManager());
    jpa.setDeleteData(find(Traspasos.class, borrado.getIdoperacion()), borrado.getFecha());
    assertTrue(jpa.deleteData());
    assertEquals(10, stock(origen, azucar), 0.001);
    assertEquals(0, stock(destino, azucar), 0.001);
    assertEquals(null, find(Traspasos.class, borrado.getTraslado().getIdoperacion()));
  }

  @Test
  public void handNumbersAreRefusedWhenTakenAndAutomaticNumbersSkipThem() throws Exception {
    Documentos manual = documento("Ingreso manual almacen", TipoDocumento.INGRESO, 0L);
    // Number 7 is accepted the first time; saving 7 again with this document is refused with the
    // message below.
    assertTrue(guardar(manual, 7L));
    TestStart.MESSAGES.clear();
    assertFalse(guardar(manual, 7L));
    assertEquals("[El número de documento ya fue ingresado.]", TestStart.MESSAGES.toString());

    Documentos automatico = documento("Ingreso automatico almacen", TipoDocumento.INGRESO, 5L);
    // Both saves ask for 5: the first takes 5, the second is moved on to 6, and the document's
    // counter ends at 7.
    assertTrue(guardar(automatico, 5L));
    assertTrue(guardar(automatico, 5L));
    assertEquals(Long.valueOf(6), ultima(automatico).getNumero());
    assertEquals(7L, (long) find(Documentos.class, automatico.getIddocumento()).getCorrelativo());
  }

  @After
  public void closeScreens() throws Exception {
    // Runs after every test, so each test starts with no screens open.
    close();
  }

  // ---------------------------------------------------------------- helpers shared by the classes

  /** Opens the menu entry's screen (TestStart.open) and keeps it to be closed after the test. */
  static Component open(String name) throws Exception {
    // The name is that of the menu button; every form goes into OPENED.
    Component form = TestStart.open(name);
    OPENED.add(form);
    return form;
  }

  /** Closes the screens the test opened. */
  static void close() throws Exception {
    for (Component form : OPENED) {
      TestStart.close(form);
    }
    OPENED.clear();
  }

  /**
   * An administrator of its own logged in for the session, so voids need no second login; the
   * session keeps no cash desk of an earlier login, as at the first start.
   */
  static void administrador() throws ReflectiveOperationException {
    // cajasList is private in SBSesion, so it is reset to an empty list by reflection.
    Field cajas = SBSesion.class.getDeclaredField("cajasList");
    cajas.setAccessible(true);
    cajas.set(SBSesion.getInstance(), new ArrayList<>());
    // On later calls the same admin is logged in again and the method returns without making
    // another user.
    if (admin != null) {
      SBSesion.getInstance().setUsuario(admin);
      return;
    }
    admin = TestData.usuario("adminalmacen", "Administrador almacen", "clave", TestData.grupo("Admin almacen", TipoUsuario.ADMINISTRADOR),
        TipoEstado.HABILITADO);
    SBSesion.getInstance().setUsuario(admin);
  }

  /** Stock made with the program's own controller: an entry of that quantity. */
  static void entrada(Almacenes almacen, Productos producto, double cantidad) {
    if (ingresos == null) {
      // Created with a counter of 1 on first use.
      ingresos = documento("Ingresos base almacen", TipoDocumento.INGRESO, 1L);
    }
    OperacionesAlmacen operacion = new OperacionesAlmacen();
    operacion.setDocumento(ingresos);
    // The number comes from the in-memory ingresos, which is never reloaded; each entry therefore
    // asks for the same number, and the numbering test shows the controller moving a taken number
    // on for a document with a nonzero counter.
    operacion.setNumero(ingresos.getCorrelativo());
    operacion.setAlmacen(almacen);
    operacion.setTipo(TipoOperacion.ENTRADA);
    assertTrue(guardar(operacion, producto, cantidad));
  }

  /** A transfer of azucar saved with the program's own controller. */
  private static Traspasos traspaso(Documentos doc, Almacenes origen, Almacenes destino, double cantidad) {
    Traspasos traspaso = new Traspasos();
    // The linked half is created empty; after the save, its id identifies the destination side
    // that the tests check.
    traspaso.setTraslado(new Traspasos());
    traspaso.setDocumento(doc);
    // The document is found again so that the number follows the counter as earlier transfers
    // advanced it.
    traspaso.setNumero(find(Documentos.class, doc.getIddocumento()).getCorrelativo());
    traspaso.setAlmacen(origen);
    traspaso.setAlmacenDestino(destino);
    // SALIDA makes guardar put the quantity in salida.
    traspaso.setTipo(TipoOperacion.SALIDA);
    assertTrue(guardar(traspaso, azucar, cantidad));
    return traspaso;
  }

  /** An entry of one harina with that document and number, saved with the program's controller. */
  private static boolean guardar(Documentos doc, long numero) {
    OperacionesAlmacen operacion = new OperacionesAlmacen();
    // Found again so that the operation carries the document as currently stored, counter
    // included.
    operacion.setDocumento(find(Documentos.class, doc.getIddocumento()));
    operacion.setNumero(numero);
    operacion.setAlmacen(bodega);
    operacion.setTipo(TipoOperacion.ENTRADA);
    return guardar(operacion, harina, 1.0);
  }

  /**
   * The operation of today with one line of that quantity of the product (in or out, as its type),
   * saved with the program's own controller.
   */
  private static boolean guardar(OperacionesAlmacen operacion, Productos producto, double cantidad) {
    operacion.setFecha(SistemaSTM.getInstance().getDate());
    DetalleOperacion detalle = new DetalleOperacion();
    detalle.setProducto(producto);
    if (operacion.getTipo() == TipoOperacion.ENTRADA) {
      detalle.setEntrada(cantidad);
    } else {
      detalle.setSalida(cantidad);
    }
    // The line's cost is taken from the product's current cost.
    detalle.setCosto(producto.getCosto());
    List<DetalleOperacion> detalles = new ArrayList<>();
    detalles.add(detalle);
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    // setSaveData must come before saveData; a refusal returns false, and its message reaches
    // TestStart.MESSAGES.
    jpa.setSaveData(operacion, detalles);
    return jpa.saveData();
  }

  /** The last operation stored with that document. */
  static OperacionesAlmacen ultima(Documentos doc) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      // Voided operations are excluded, and the highest id comes first, so the newest one is
      // taken; the state is compared by its stored value.
      List<OperacionesAlmacen> list = em.createQuery("SELECT o FROM OperacionesAlmacen o WHERE o.iddocumento = :d "
          + "AND o.estado <> :anulado ORDER BY o.idoperacion DESC", OperacionesAlmacen.class)
          .setParameter("d", doc).setParameter("anulado", TipoEstadoOpe.ANULADO.getValue()).getResultList();
      // null when the document has no operation that is not voided.
      return list.isEmpty() ? null : list.get(0);
    } finally {
      em.close();
    }
  }

  /** A private field of the screen, read by reflection. */
  @SuppressWarnings("unchecked")
  static <T> T field(Object form, String name) throws ReflectiveOperationException {
    // getDeclaredField only sees fields declared on the form's own class, not those it inherits.
    Field field = form.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(form);
  }

  static SpanModel header(Component form) throws ReflectiveOperationException {
    // modeloOperacion is the header model name the operation screens share.
    return header(form, "modeloOperacion");
  }

  static SpanModel header(Component form, String name) throws ReflectiveOperationException {
    return field(form, name);
  }

  /** Picks the product in the header's product cell and types the quantity, as the user does. */
  static void line(SpanModel header, Productos producto, double cantidad) throws Exception {
    TestStart.edt(() -> {
      header.setValueAt(producto, 2, 1);
      header.setValueAt(cantidad, 2, 4);
    });
  }

  /** Cargar, and in its search the first operation numbered so. */
  static void cargar(String numero) throws Exception {
    // The answer is registered first so that it is ready when Cargar opens the search dialog.
    elegir(numero);
    TestStart.toolbar("Cargar");
  }

  /** The first row found by that text in the next search dialog is chosen (Aceptar). */
  static void elegir(String texto) {
    // The handler acts on the next SearchForm: it fills txtBuscar, then clicks the button labelled
    // Aceptar.
    TestStart.answer(SearchForm.class, dialog -> {
      JTextField buscar = field(dialog, "txtBuscar");
      buscar.setText(texto);
      TestStart.find(dialog, JButton.class, b -> "Aceptar".equals(b.getText())).doClick();
    });
  }
}
