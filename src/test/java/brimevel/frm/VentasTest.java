/*
 * Drives the sales screens through their Swing models the way a user would, and checks what they
 * store through JPA queries: stock, document counters, cash movements, receivables, credit notes,
 * service orders and dispatch balances. A single @BeforeClass setup builds one sales room, cash
 * desk, product with a public price of 45, two clients and a seller, and every test shares them.
 * Tests open a screen by its button, fill header cells with setValueAt on the event thread,
 * register dialog answers with TestStart.answer, then press Guardar. The helpers at the end chain
 * together, venta then pagar then Guardar, and read the stored rows back.
 */
package brimevel.frm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.table.frm.DialogSpanForm;
import nescer.table.spn.SpanModel;
import nescer.table.spn.SpanTable;

import brimevel.Sistema;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.cli.ent.Ventas;
import brimevel.cli.ent.VentasCredito;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.ent.AsignacionDocs;
import brimevel.ent.MovCaja;
import brimevel.ent.OrdenesServicio;
import brimevel.ent.NotasCreditoC;
import brimevel.enu.TipoDespacho;
import brimevel.enu.TipoDevolucion;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Servicios;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Vendedores;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.DespachosEsperaTableModel;
import brimevel.tbm.DetalleDespachoTableModel;
import brimevel.tbm.DetalleOperacionDnTableModel;
import brimevel.tbm.DetalleOperacionTableModel;
import brimevel.utl.Tools;

/**
 * Sales screens: cash and credit sales, client credit notes, service orders, waiting orders and
 * dispatch; with the sales room, cash desk, product price, clients and seller they share.
 */
public class VentasTest {

  /**
   * Set once in start and shared by every test, so stock of cafe in sala keeps changing from test
   * to test; tests compare before and after values, not absolutes.
   */
  static Almacenes sala;
  /**
   * Cash desk every document made by documento is assigned to, together with sala.
   */
  static Cajas caja;
  /**
   * Product with cost 20 and public price 45; the expected amounts below are multiples of 45.
   */
  static Articulos cafe;
  /**
   * Cash client, created with no days and no limit.
   */
  static Clientes contado;
  /**
   * Credit client; its 30 is the day count creditSaleMakesAReceivableDueAfterTheClientsDays adds
   * to the sale date.
   */
  static Clientes credito;

  /**
   * Runs once for the class; the system and admin user must exist before any data is created, so
   * TestStart.start and administrador come first.
   */
  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    AlmacenTest.administrador();
    sala = TestData.almacen("Sala ventas ventas");
    caja = TestData.caja("Caja ventas", TipoCaja.INDEPENDIENTE);
    cafe = TestData.articulo("CAF", "Cafe ventas", 20.0);
    TestData.precio(cafe, "Publico " + cafe.getCodigo(), 45.0, null);
    // Stocks 100 units of cafe in the sales room for all later sales.
    AlmacenTest.entrada(sala, cafe, 100);
    contado = TestData.cliente("Cliente contado ventas", null, null);
    credito = TestData.cliente("Cliente credito ventas", 30, 1000.0);
    // A seller tied to the admin user, saved directly through its JPA controller; without it the
    // sales screen has no seller to show.
    Vendedores vendedor = new Vendedores();
    vendedor.setCodigo(17);
    vendedor.setNombre("Vendedor ventas");
    vendedor.setUsuario(AlmacenTest.admin);
    vendedor.setEnDetalle(TipoOpcion.NO);
    vendedor.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Vendedores.class).create(vendedor);
  }

  /**
   * Closes whatever screens a test left open, so the next test's open call starts from a fresh
   * form.
   */
  @After
  public void closeScreens() throws Exception {
    AlmacenTest.close();
  }

  @Test
  public void cashSaleLowersStockTakesTheDocumentsNumberAndTakesCashWithChange() throws Exception {
    // Correlativo 120 with serie "A", so the sale should take number 120 and push the counter to
    // 121.
    Documentos doc = documento("Factura ventas", TipoDocumento.VENTA, 120L, "A");
    AlmacenTest.entrada(sala, cafe, 10);
    // Read after the extra entry, so only the 2 units sold change it.
    double antes = TestData.stock(sala, cafe);
    venta(doc, contado, 2);
    pagar(100.0, false);
    TestStart.toolbar("Guardar");

    assertEquals(antes - 2, TestData.stock(sala, cafe), 0.001);
    Ventas venta = (Ventas) AlmacenTest.ultima(doc);
    assertEquals(Long.valueOf(120), venta.getNumero());
    // The document is reloaded from the database, because the local object still holds the counter
    // as it was created.
    assertEquals(121L, (long) TestData.find(Documentos.class, doc.getIddocumento()).getCorrelativo());
    // 2 units at 45 gives 90.
    assertEquals(90.0, venta.getMonto(), 0.001);
    // Exactly one cash movement per cash sale is expected.
    List<MovCaja> movs = movCaja(venta);
    assertEquals(1, movs.size());
    // 100 given, 90 kept: the change went back.
    assertEquals(90.0, movs.get(0).getIngreso(), 0.001);
  }

  @Test
  public void aSaleWithoutClientOrSellerIsRefusedWithItsMessage() throws Exception {
    // Counter 1 and no serie; the document is valid, so only the missing client and seller can
    // stop the save.
    Documentos doc = documento("Factura sin cliente ventas", TipoDocumento.VENTA, 1L, null);
    Component form = AlmacenTest.open("btnVentas");
    SpanModel header = AlmacenTest.header(form, "modeloVenta");
    TestStart.edt(() -> {
      header.setValueAt(sala, 1, 7);
      header.setValueAt(doc, 0, 1);
      // The seller cell is cleared so the second Guardar has a reason to refuse.
      header.setValueAt(null, 2, 7);
    });
    AlmacenTest.line(header, cafe, 1);
    // Cleared so the assertion sees only the messages of the two Guardar presses below.
    TestStart.MESSAGES.clear();
    TestStart.toolbar("Guardar");
    // With the client now set, the second Guardar can refuse only for the seller, which gives the
    // two messages in this order.
    TestStart.edt(() -> header.setValueAt(contado, 1, 3));
    TestStart.toolbar("Guardar");

    assertEquals("[Debe asignar un cliente., Debe asignar un vendedor.]", TestStart.MESSAGES.toString());
    // Neither refusal stored a sale under this document.
    assertEquals(null, AlmacenTest.ultima(doc));
  }

  @Test
  public void creditSaleMakesAReceivableDueAfterTheClientsDays() throws Exception {
    Documentos doc = documento("Factura credito ventas", TipoDocumento.VENTA, 1L, null);
    // Balance read before the sale, so the assertion checks only the growth from this sale.
    double saldo = Tools.getSaldoCuentaC(credito);
    venta(doc, credito, 3);
    // No cash and the credit box checked, so all of 3 × 45 = 135 goes to the receivable.
    pagar(0.0, true);
    TestStart.toolbar("Guardar");

    Ventas venta = (Ventas) AlmacenTest.ultima(doc);
    VentasCredito cuenta = cuenta(venta);
    assertEquals(135.0, cuenta.getMonto(), 0.001);
    assertEquals(saldo + 135.0, Tools.getSaldoCuentaC(credito), 0.001);
    assertEquals(credito, cuenta.getCliente());
    Calendar vence = Calendar.getInstance();
    vence.setTime(venta.getFecha());
    vence.add(Calendar.DATE, 30);
    Calendar fechaven = Calendar.getInstance();
    fechaven.setTime(cuenta.getFechaven());
    // Sale date plus 30 days must give the same day of the year as the due date.
    assertEquals(vence.get(Calendar.DAY_OF_YEAR), fechaven.get(Calendar.DAY_OF_YEAR));
  }

  @Test
  public void aReturnPutsTheStockBackWithItsCreditNote() throws Exception {
    Documentos factura = documento("Factura dev ventas", TipoDocumento.VENTA, 1L, null);
    Documentos nota = TestData.documento("Nota credito ventas", TipoDocumento.NOTA_CREDITO_CL, 1L);
    AlmacenTest.entrada(sala, cafe, 10);
    // Sells 4 units paid with 200, leaving units to return.
    Ventas venta = vendida(factura, 4, 200.0);
    double antes = TestData.stock(sala, cafe);

    Component form = devolucion(nota, factura, venta);
    DetalleOperacionTableModel detalle = AlmacenTest.field(form, "modeloDetalle");
    // Returns 1 of the 4 units sold, so stock rises by 1 and the note is worth 1 × 45 = 45.
    TestStart.edt(() -> detalle.setValueAt(1.0, 0, detalle.findColumn("Cantidad")));
    TestStart.toolbar("Guardar");

    assertEquals(antes + 1, TestData.stock(sala, cafe), 0.001);
    NotasCreditoC notac = notaDeVenta(venta);
    assertEquals(45.0, notac.getMonto(), 0.001);
    assertEquals(contado, notac.getCliente());
  }

  /** A return refused at Guardar, here for want of its document, still takes a quantity typed afterwards. */
  @Test
  public void aRefusedReturnStillTakesANewQuantity() throws Exception {
    Documentos factura = documento("Factura dev rechazo ventas", TipoDocumento.VENTA, 1L, null);
    AlmacenTest.entrada(sala, cafe, 10);
    Ventas venta = vendida(factura, 4, 200.0);

    // No credit-note document is passed, so Guardar must refuse.
    Component form = devolucion(null, factura, venta);
    DetalleOperacionTableModel detalle = AlmacenTest.field(form, "modeloDetalle");
    int cantidad = detalle.findColumn("Cantidad");
    TestStart.edt(() -> detalle.setValueAt(1.0, 0, cantidad));
    TestStart.MESSAGES.clear();
    TestStart.toolbar("Guardar");
    assertEquals("[Debe seleccionar un Documento.]", TestStart.MESSAGES.toString());
    // After the refusal the same cell is edited again and must keep the new value 2.
    TestStart.edt(() -> detalle.setValueAt(2.0, 0, cantidad));
    assertEquals(2.0, (Double) detalle.getValueAt(0, cantidad), 0.001);
  }

  /** Under price lists, a discount note's line takes the price typed in its "Precio Final" column. */
  @Test
  public void aDiscountLineUnderPriceListsTakesItsPrice() throws Exception {
    // The price-list setting lives in a shared singleton, so its value is saved here and restored
    // in finally for the other tests.
    TipoOpcion antes = Sistema.getInstance().getPrecioLista();
    Sistema.getInstance().setPrecioLista(TipoOpcion.SI);
    try {
      DetalleOperacionDnTableModel detalle = new DetalleOperacionDnTableModel();
      DetalleOperacion linea = new DetalleOperacion();
      linea.setProducto(cafe);
      linea.setEntrada(1.0);
      linea.setPrecio(45.0, 2);
      detalle.addRow(linea);
      // Price editing is switched on before checking that the "Precio Final" cell can be edited.
      detalle.setEditPrecio(true);
      int precio = detalle.findColumn("Precio Final");
      assertTrue(detalle.isCellEditable(0, precio));
      // The model is used directly, with no screen, and the typed 5 must reach the line's price.
      detalle.setValueAt(5.0, 0, precio);
      assertEquals(5.0, linea.getPrecio(), 0.001);
    } finally {
      Sistema.getInstance().setPrecioLista(antes);
    }
  }

  /**
   * Choosing another sale in a return, after a change of type has freed the first one, replaces
   * the lines of the sale chosen before.
   */
  @Test
  public void aReturnShowsOnlyTheLinesOfTheLastSaleChosen() throws Exception {
    Documentos factura = documento("Factura dev dos ventas", TipoDocumento.VENTA, 1L, null);
    // Both sales use the same invoice document and have one line each, 1 unit and 2 units, so
    // lines kept from both would give two rows.
    Ventas primera = vendida(factura, 1, 100.0);
    Ventas segunda = vendida(factura, 2, 100.0);

    Component form = AlmacenTest.open("btnNotasC1");
    SpanModel header = AlmacenTest.header(form);
    TestStart.edt(() -> {
      header.setValueAt(TipoDevolucion.DEVOLUCION, 0, 1);
      header.setValueAt(factura, 2, 1);
      header.setValueAt(primera.getNumero(), 2, 2);
      // Changing the type between the two choices frees the first sale before the second one is
      // chosen.
      header.setValueAt(TipoDevolucion.DEVOLUCION_EFECTIVO, 0, 1);
      header.setValueAt(factura, 2, 1);
      header.setValueAt(segunda.getNumero(), 2, 2);
    });
    DetalleOperacionTableModel detalle = AlmacenTest.field(form, "modeloDetalle");
    // One row means the second sale's line replaced the first one's instead of being added to it.
    assertEquals(1, detalle.getRowCount());
  }

  @Test
  public void aNotaInternaIsSaved() throws Exception {
    // Counter 5, but the assertion below expects number 1, so the internal note does not take its
    // number from this counter.
    Documentos nota = TestData.documento("Nota interna ventas", TipoDocumento.NOTA_CREDITO_CL, 5L);
    Component form = AlmacenTest.open("btnNotasC1");
    SpanModel header = AlmacenTest.header(form);
    SpanModel datos = AlmacenTest.header(form, "modeloDatosVarios");
    TestStart.edt(() -> {
      header.setValueAt(TipoDevolucion.NOTA_INTERNA, 0, 1);
      header.setValueAt(nota, 1, 1);
      header.setValueAt(contado, 3, 3);
      // The amount 25 entered in the various-data model becomes both the note's amount and its
      // open balance.
      datos.setValueAt(25, 1, 5);
    });
    TestStart.MESSAGES.clear();
    TestStart.toolbar("Guardar");

    // An empty list means Guardar raised no message.
    assertEquals("[]", TestStart.MESSAGES.toString());
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      // getSingleResult fails if the document holds no note or more than one.
      NotasCreditoC notac = em.createQuery("SELECT n FROM NotasCreditoC n WHERE n.iddocumento = :d", NotasCreditoC.class)
          .setParameter("d", nota).getSingleResult();
      assertEquals(25.0, notac.getMonto(), 0.001);
      assertEquals(25.0, notac.getSaldo(), 0.001);
      assertEquals(contado, notac.getCliente());
      assertEquals(Long.valueOf(1), notac.getNumero());
    } finally {
      em.close();
    }
  }

  @Test
  public void aServiceOrderIsSavedWithItsLines() throws Exception {
    Documentos doc = TestData.documento("Orden servicio ventas", TipoDocumento.ORDEN_SERVICIO, 40L);
    // A service with zero cost and a public price of 60, saved directly through its JPA
    // controller.
    Servicios revision = new Servicios();
    revision.setCodigo("REV");
    revision.setDescripcion("Revision ventas");
    revision.setUnidad(cafe.getUnidad());
    revision.setCosto(0.0);
    revision.setCostoNeto(0.0);
    revision.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Servicios.class).create(revision);
    TestData.precio(revision, "Publico " + revision.getCodigo(), 60.0, null);

    Component form = AlmacenTest.open("btnOrdenS");
    SpanModel header = AlmacenTest.header(form, "modeloOrden");
    TestStart.edt(() -> {
      // The line row is filled twice: product then quantity, first the service with 1 and then
      // cafe with 2, which gives 60 + 2 × 45 = 150.
      header.setValueAt(doc, 0, 1);
      header.setValueAt(sala, 0, 4);
      header.setValueAt(contado, 1, 3);
      header.setValueAt(revision, 2, 1);
      header.setValueAt(1, 2, 4);
      header.setValueAt(cafe, 2, 1);
      header.setValueAt(2, 2, 4);
    });
    TestStart.toolbar("Guardar");

    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      OrdenesServicio orden = em.createQuery("SELECT o FROM OrdenesServicio o WHERE o.iddocumento = :d", OrdenesServicio.class)
          .setParameter("d", doc).getSingleResult();
      assertEquals(Long.valueOf(40), orden.getNumero());
      assertEquals(contado, orden.getCliente());
      // A newly saved order stays pending.
      assertEquals(TipoEstadoOpe.PENDIENTE, orden.getEstado());
      assertEquals(150.0, orden.getMonto(), 0.001);
      // Ordered by the line's position, so index 0 is the service and index 1 is cafe.
      List<DetalleCotizacion> lineas = em.createQuery("SELECT d FROM DetalleCotizacion d WHERE d.idcotizacion = :o "
          + "ORDER BY d.iddetallepk.orden", DetalleCotizacion.class).setParameter("o", orden).getResultList();
      assertEquals(2, lineas.size());
      assertEquals(revision, lineas.get(0).getProducto());
      assertEquals(2.0, lineas.get(1).getCantidad(), 0.001);
    } finally {
      em.close();
    }
  }

  @Test
  public void waitingOrdersAreChargedInCash() throws Exception {
    // A warehouse of its own, holding the waiting order built below.
    Almacenes ruta = TestData.almacen("Pedidos ventas");
    // The order is stored in the requested state through OperacionesJPA, not through a screen,
    // with 2 × 45 = 90 as its amount.
    Ventas pedido = new Ventas();
    pedido.setAlmacen(ruta);
    pedido.setCliente(contado);
    pedido.setFecha(SistemaSTM.getInstance().getDate());
    pedido.setTipo(TipoOperacion.SALIDA);
    pedido.setEstado(TipoEstadoOpe.EN_SOLICITUD);
    pedido.setMonto(90.0);
    DetalleOperacion linea = new DetalleOperacion();
    linea.setProducto(cafe);
    linea.setSalida(2.0);
    linea.setPrecio(45.0, 2);
    List<DetalleOperacion> lineas = new ArrayList<>();
    lineas.add(linea);
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    jpa.setSaveData(pedido, lineas);
    assertTrue(jpa.saveData());

    Component form = AlmacenTest.open("btnPedidos");
    JComboBox<?> almacenes = AlmacenTest.field(form, "cmbAlmacen");
    // The combo item is the warehouse as stored, reloaded by id.
    TestStart.edt(() -> almacenes.setSelectedItem(TestData.find(Almacenes.class, ruta.getIdalmacen())));
    TestStart.toolbar("Nuevo");
    JCheckBox todos = AlmacenTest.field(form, "chkSelect");
    // Clicking the select-all box marks every waiting order of the chosen warehouse.
    TestStart.edt(todos::doClick);
    // Registered before Guardar: the dialog that asks for the cash desk gets caja in its first row
    // and is accepted.
    TestStart.answer(DialogSpanForm.class, dialog -> {
      TestStart.find(dialog, SpanTable.class, t -> true).getModel().setValueAt(caja, 0, 1);
      TestStart.find(dialog, JButton.class, b -> "Aceptar".equals(b.getText())).doClick();
    });
    TestStart.toolbar("Guardar");

    Ventas cobrado = TestData.find(Ventas.class, pedido.getIdventa());
    // Charging moves the order from requested to operated and books its 90 as a cash income in
    // caja.
    assertEquals(TipoEstadoOpe.OPERADO, cobrado.getEstado());
    List<MovCaja> movs = movCaja(cobrado);
    assertEquals(90.0, movs.get(0).getIngreso(), 0.001);
    assertEquals(caja, movs.get(0).getCaja());
  }

  @Test
  public void aDispatchDeliversPartOfASaleAndRefusesMoreThanPending() throws Exception {
    Documentos factura = documento("Factura despacho ventas", TipoDocumento.VENTA, 1L, null);
    Documentos entrega = TestData.documento("Entrega ventas", TipoDocumento.DESPACHO, 1L);
    // The dispatch mode is a shared setting, so it is saved here and restored in finally.
    TipoDespacho antes = Sistema.getInstance().getDespacho();
    Sistema.getInstance().setDespacho(TipoDespacho.POR_ALMACEN);
    try {
      Ventas venta = vendida(factura, 4, 200.0);

      Component form = AlmacenTest.open("btnDespacho");
      SpanModel header = AlmacenTest.header(form, "modeloDespacho");
      TestStart.edt(() -> header.setValueAt(sala, 1, 7));
      DespachosEsperaTableModel espera = AlmacenTest.field(form, "modeloEspera");
      JTable pendientes = AlmacenTest.field(form, "tabDespachosEspera");
      TestStart.edt(() -> {
        for (int row = 0; row < espera.getRowCount(); row++) {
          if (espera.getDespacho(row).getOperacion().equals(venta)) {
            // The model row is converted to the view index, because the view may be sorted
            // differently from the model.
            pendientes.setRowSelectionInterval(pendientes.convertRowIndexToView(row), pendientes.convertRowIndexToView(row));
          }
        }
        header.setValueAt(entrega, 0, 1);
      });
      DetalleDespachoTableModel detalle = AlmacenTest.field(form, "modeloDetalle");
      TestStart.MESSAGES.clear();
      // 5 is more than the 4 sold, so the model refuses it with the pending-balance message and
      // keeps the cell for the next value.
      TestStart.edt(() -> detalle.setValueAt(5, 0, 0));
      assertEquals("[La cantidad no puede exceder el saldo pendiente de 4.0.]", TestStart.MESSAGES.toString());
      // 3 of the 4 units are delivered, leaving 1 pending.
      TestStart.edt(() -> detalle.setValueAt(3, 0, 0));
      TestStart.toolbar("Guardar");

      EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
      try {
        // Over all dispatch lines of this sale, the debe sum must be the 4 owed and the haber sum
        // the 3 delivered.
        Object[] totales = (Object[]) em.createQuery("SELECT SUM(d.debe), SUM(d.haber) FROM DetalleDespacho d "
            + "WHERE d.iddespacho.idoperacion = :v").setParameter("v", venta).getSingleResult();
        assertEquals(4.0, (Double) totales[0], 0.001);
        assertEquals(3.0, (Double) totales[1], 0.001);
      } finally {
        em.close();
      }
    } finally {
      Sistema.getInstance().setDespacho(antes);
    }
  }

  // ---------------------------------------------------------------- helpers

  /** Opens Ventas and fills document, client, warehouse and one line, as the user does. */
  /** The return screen with a return of that sale under that credit-note document (null for none). */
  private static Component devolucion(Documentos nota, Documentos factura, Ventas venta) throws Exception {
    // Used by the return tests; the sale's type, note document, invoice document and number are
    // entered in this order on the event thread.
    Component form = AlmacenTest.open("btnNotasC1");
    SpanModel header = AlmacenTest.header(form);
    TestStart.edt(() -> {
      header.setValueAt(TipoDevolucion.DEVOLUCION, 0, 1);
      header.setValueAt(nota, 1, 1);
      header.setValueAt(factura, 2, 1);
      header.setValueAt(venta.getNumero(), 2, 2);
    });
    return form;
  }

  /** A sale of that quantity to the cash client, paid in cash with that amount and saved; the sale as stored. */
  static Ventas vendida(Documentos factura, double cantidad, double efectivo) throws Exception {
    // Fills the form, registers the payment answer, then saves; pagar must come before Guardar so
    // the dialog it opens is answered.
    venta(factura, contado, cantidad);
    pagar(efectivo, false);
    TestStart.toolbar("Guardar");
    // The latest operation stored under the invoice document, cast to a sale.
    return (Ventas) AlmacenTest.ultima(factura);
  }

  /**
   * Opens Ventas and fills warehouse, document, client and one cafe line of that quantity, as the
   * user does; saving is left to the caller.
   */
  static void venta(Documentos doc, Clientes cliente, double cantidad) throws Exception {
    Component form = AlmacenTest.open("btnVentas");
    SpanModel header = AlmacenTest.header(form, "modeloVenta");
    TestStart.edt(() -> {
      header.setValueAt(sala, 1, 7);
      header.setValueAt(doc, 0, 1);
      header.setValueAt(cliente, 1, 3);
    });
    AlmacenTest.line(header, cafe, cantidad);
  }

  /** Pays in the payment dialog the sale opens: cash typed and, when asked, the rest on credit. */
  static void pagar(double efectivo, boolean alCredito) {
    // Only registers the answer; the dialog is handled when a later Guardar opens it.
    TestStart.answer(PagoForm.class, dialog -> {
      JFormattedTextField txt = AlmacenTest.field(dialog, "txtEfectivo");
      txt.setValue(efectivo);
      if (alCredito) {
        // The payment dialog's first check box is the one ticked for the rest on credit.
        TestStart.find(dialog, JCheckBox.class, c -> true).setSelected(true);
      }
      TestStart.find(dialog, JButton.class, b -> "Aceptar".equals(b.getText())).doClick();
    });
  }

  /** A document of the sales room's cash desk; serie may be null. */
  static Documentos documento(String nombre, TipoDocumento tipo, long correlativo, String serie) {
    Documentos doc = TestData.documento(nombre, tipo, correlativo, serie);
    // Assigning the document to caja and sala lets the sales screens for that room offer it.
    AsignacionDocs asignacion = new AsignacionDocs();
    asignacion.setDocumento(doc);
    asignacion.setCaja(caja);
    asignacion.setAlmacen(sala);
    DBM.getDataBaseManager().getJpaController(AsignacionDocs.class).create(asignacion);
    return doc;
  }

  /**
   * Cash movements are looked up by the sale's cash operation, not by the sale itself.
   */
  static List<MovCaja> movCaja(Ventas venta) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :o", MovCaja.class)
          .setParameter("o", venta.getOperacionCaja()).getResultList();
    } finally {
      // The entity manager is closed before the caller reads the result, so the entities returned
      // are detached.
      em.close();
    }
  }

  /**
   * The credit note tied to the sale; getSingleResult throws when there is none or more than one.
   */
  static NotasCreditoC notaDeVenta(Ventas venta) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery("SELECT n FROM NotasCreditoC n WHERE n.idventa = :v", NotasCreditoC.class)
          .setParameter("v", venta).getSingleResult();
    } finally {
      em.close();
    }
  }

  /**
   * The receivable tied to the sale; like notaDeVenta, it expects exactly one row.
   */
  static VentasCredito cuenta(Ventas venta) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery("SELECT v FROM VentasCredito v WHERE v.idventa = :v", VentasCredito.class)
          .setParameter("v", venta).getSingleResult();
    } finally {
      em.close();
    }
  }
}
