/*
 * Drives the purchases screen as a user would, filling its table models and pressing toolbar
 * buttons, then reads the results back from the database with JPQL. A one-time setup stores a
 * warehouse, an independent cash box, a COMPRA document assigned to that box, a supplier and an
 * administrator in static fields that every test shares. A test fills the header with compra(),
 * adds lines with linea(), and sets the payment-dialog answer with pagar() before pressing
 * Guardar. It then looks up the newest purchase of the shared document with ultima(). Screens are
 * closed after each test so the next one opens on fresh models.
 */
package brimevel.frm;

import static brimevel.TestData.articulo;
import static brimevel.TestData.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

import com.toedter.calendar.JDateChooser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.table.spn.SpanModel;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.Inventario;
import brimevel.alm.enu.TipoCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.com.DBM;
import brimevel.ent.AsignacionCostos;
import brimevel.ent.AsignacionDocs;
import brimevel.ent.Compras;
import brimevel.ent.ComprasCredito;
import brimevel.ent.Costos;
import brimevel.ent.CostosCompra;
import brimevel.ent.MovCaja;
import brimevel.ent.Proveedores;
import brimevel.enu.TipoCosto;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Productos;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoMetodoCosto;
import brimevel.stm.enu.TipoUsuario;
import brimevel.tbm.CuentasCreditoModel;
import brimevel.tbm.DetalleCompraTableModel;
import brimevel.utl.Tools;

/** Purchases (Proveedores, Compras): paid in cash, on credit to the supplier, and voided. */
public class ComprasFormTest {

  /**
   * Made the session user only while the voiding test loads and deletes a purchase; the previous
   * user is put back in a finally block.
   */
  private static Usuarios admin;
  private static Almacenes bodega;
  private static Cajas caja;
  /**
   * Every purchase in this class is made on this one document, which is why ultima() can find the
   * latest one by document alone.
   */
  private static Documentos factura;
  private static Proveedores proveedor;

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    admin = TestData.usuario("comprador", "Compras", "clave", TestData.grupo("Admin compras", TipoUsuario.ADMINISTRADOR),
        TipoEstado.HABILITADO);

    bodega = TestData.almacen("Bodega compras");
    caja = TestData.caja("Caja compras", TipoCaja.INDEPENDIENTE);
    factura = TestData.documento("Factura compra", TipoDocumento.COMPRA, 1L);
    // Tying the document to the cash box is what makes a cash purchase's outflow land in this box,
    // as the first test asserts through getOperacionCaja().getCaja().
    AsignacionDocs asignacion = new AsignacionDocs();
    asignacion.setDocumento(factura);
    asignacion.setCaja(caja);
    DBM.getDataBaseManager().getJpaController(AsignacionDocs.class).create(asignacion);
    proveedor = TestData.proveedor("Proveedor compras");
  }

  @After
  public void closeScreens() throws Exception {
    AlmacenTest.close();
  }

  @Test
  public void aCashPurchaseRaisesStockAndCostsAndPaysOutOfTheDocumentsCashBox() throws Exception {
    Articulos harina = articulo("COMPRA-A", "Harina compras", 5.0);
    Articulos azucar = articulo("COMPRA-B", "Azucar compras", 8.0);
    // A fixed 0.5 per unit on the flour and a 10 percent duty on the sugar; the stored purchase
    // costs must come to 0.5 × 10 = 5.0 and 10% of 4 × 12.25 = 4.9.
    costo("Flete", TipoCosto.FIJO, 0.5, harina);
    costo("Arancel", TipoCosto.PORCENTAJE, 10.0, azucar);
    // The costing method and net-cost option are global settings, so they are saved here and
    // restored in the finally block even if the form steps fail, keeping other tests on their own
    // settings.
    TipoMetodoCosto metodo = Sistema.getInstance().getMetodoCosto();
    TipoOpcion neto = Sistema.getInstance().getCostoNeto();
    Sistema.getInstance().setMetodoCosto(TipoMetodoCosto.PEPS);
    Sistema.getInstance().setCostoNeto(TipoOpcion.SI);
    try {
      Component form = compra();
      DetalleCompraTableModel detalle = AlmacenTest.field(form, "modeloDetalle");
      linea(form, harina, 10, "6.50");
      linea(form, azucar, 4, "12.25");
      // The real cost of the flour, apart from its invoice price, which is its net cost.
      TestStart.edt(() -> detalle.setValueAt("7.00", 0, detalle.findColumn("Costo Real")));
      // 120 in cash with no due date, so nothing goes on credit; the asserted outflow is the 114
      // total, not the cash handed over.
      pagar(120.0, null);
      TestStart.toolbar("Guardar");
    } finally {
      Sistema.getInstance().setMetodoCosto(metodo);
      Sistema.getInstance().setCostoNeto(neto);
    }

    Compras compra = ultima();
    // 10 × 6.50 + 4 × 12.25 = 65 + 49 = 114; the added costs and the typed real cost do not change
    // the amount.
    assertEquals(114.0, compra.getMonto(), 0.001);
    assertEquals(10.0, inventario(harina).getCantidad(), 0.001);
    assertEquals(4.0, inventario(azucar).getCantidad(), 0.001);
    // The flour's cost takes the real cost typed in its line, while its net cost keeps the invoice
    // price; the sugar had no real cost typed, so its cost stays at the price even with its 10
    // percent duty.
    assertEquals(7.0, find(Articulos.class, harina.getIdproducto()).getCosto(), 0.001);
    assertEquals(6.5, find(Articulos.class, harina.getIdproducto()).getCostoNeto(), 0.001);
    assertEquals(12.25, find(Articulos.class, azucar.getIdproducto()).getCosto(), 0.001);
    assertEquals(7.0, inventario(harina).getCosto(), 0.001);
    assertEquals(12.25, inventario(azucar).getCosto(), 0.001);
    assertEquals(caja, compra.getOperacionCaja().getCaja());
    // Exactly one cash movement is expected for the purchase's cash operation, an outflow of the
    // full total.
    List<MovCaja> movimientos = lista("SELECT m FROM MovCaja m WHERE m.idoperacion = :o", MovCaja.class, compra.getOperacionCaja());
    assertEquals(1, movimientos.size());
    assertEquals(114.0, movimientos.get(0).getEgreso(), 0.001);
    assertEquals(caja, movimientos.get(0).getCaja());
    // Ordered by the key's orden, so the flour's freight (5.0) comes before the sugar's duty
    // (4.9).
    List<CostosCompra> costos = lista("SELECT c FROM CostosCompra c WHERE c.idcompra = :o ORDER BY c.idcostopk.orden", CostosCompra.class, compra);
    assertEquals(2, costos.size());
    assertEquals(5.0, costos.get(0).getMonto(), 0.001);
    assertEquals(4.9, costos.get(1).getMonto(), 0.001);
    // Paid in full with no due date, the purchase leaves no payable behind.
    assertTrue(lista("SELECT c FROM ComprasCredito c WHERE c.idcompra = :o", ComprasCredito.class, compra).isEmpty());
  }

  @Test
  public void aCreditPurchaseIsAPayableListedAndPaidInCuentasPorPagar() throws Exception {
    Articulos arroz = articulo("COMPRA-C", "Arroz compras", 5.0);
    Component form = compra();
    // 3 × 20 = 60 for the whole purchase.
    linea(form, arroz, 3, "20");
    Calendar vence = Calendar.getInstance();
    vence.setTime(SistemaSTM.getInstance().getDate());
    vence.add(Calendar.DATE, 30);
    // 10 paid now and the rest due in 30 days, so the payable is recorded for the full 60 with 10
    // already paid against it.
    pagar(10.0, vence.getTime());
    TestStart.toolbar("Guardar");

    Compras compra = ultima();
    ComprasCredito cuenta = lista("SELECT c FROM ComprasCredito c WHERE c.idcompra = :o", ComprasCredito.class, compra).get(0);
    assertEquals(60.0, cuenta.getMonto(), 0.001);
    assertEquals(proveedor, cuenta.getProveedor());
    assertNotNull(cuenta.getFechaven());
    assertEquals(10.0, Tools.getPagosCuenta(cuenta), 0.001);
    assertEquals(10.0, lista("SELECT m FROM MovCaja m WHERE m.idoperacion = :o", MovCaja.class, compra.getOperacionCaja()).get(0).getEgreso(), 0.001);

    // Opens the payables screen (any open CuentasForm is closed first) and looks up the supplier
    // so the new account is listed.
    Component cuentas = open("btnCuentasCr1", CuentasForm.class);
    CuentasCreditoModel modelo = AlmacenTest.field(cuentas, "modeloCuentas");
    CuentasTest.buscar(cuentas, proveedor.getNombre());
    int fila = -1;
    // Keeps the last row whose account equals the payable; fila stays -1 when the account is not
    // listed, which the next assertion rejects.
    for (int row = 0; row < modelo.getRowCount(); row++) {
      if (cuenta.equals(modelo.getCuenta(row))) {
        fila = row;
      }
    }
    assertTrue(fila >= 0);
    // The listed balance is 60 − 10 = 50.
    assertEquals(50.0, (Double) modelo.getValueAt(fila, modelo.findColumn("Saldo")), 0.001);
    // Saving in the payables screen brings up the same PagoForm dialog, so the same helper pays
    // the remaining 50, bringing payments to the full 60.
    pagar(50.0, null);
    TestStart.toolbar("Guardar");
    assertEquals(60.0, Tools.getPagosCuenta(cuenta), 0.001);
  }

  @Test
  public void voidingAPurchaseRestoresStockAndRemovesItsPayable() throws Exception {
    Articulos frijol = articulo("COMPRA-D", "Frijol compras", 5.0);
    Component form = compra();
    linea(form, frijol, 5, "9");
    Calendar vence = Calendar.getInstance();
    vence.setTime(SistemaSTM.getInstance().getDate());
    vence.add(Calendar.DATE, 15);
    // Nothing paid in cash and a due date given, so the whole 5 × 9 = 45 goes on credit.
    pagar(0.0, vence.getTime());
    TestStart.toolbar("Guardar");
    Compras compra = ultima();
    assertEquals(5.0, inventario(frijol).getCantidad(), 0.001);
    assertEquals(1, lista("SELECT c FROM ComprasCredito c WHERE c.idcompra = :o", ComprasCredito.class, compra).size());

    Usuarios usuario = SBSesion.getInstance().getUsuario();
    SBSesion.getInstance().setUsuario(admin);
    try {
      // The purchase number is set up as the pick before Cargar loads it, as buscar does with a
      // name before Enter; Eliminar then voids what was loaded.
      AlmacenTest.elegir(String.valueOf(compra.getNumero()));
      TestStart.toolbar("Cargar");
      TestStart.toolbar("Eliminar");
    } finally {
      SBSesion.getInstance().setUsuario(usuario);
    }

    // Voiding takes the 5 units back out of stock and deletes the payable, while the purchase row
    // stays with state ANULADO.
    assertEquals(0.0, inventario(frijol).getCantidad(), 0.001);
    assertEquals(TipoEstadoOpe.ANULADO, find(Compras.class, compra.getIdcompra()).getEstado());
    assertTrue(lista("SELECT c FROM ComprasCredito c WHERE c.idcompra = :o", ComprasCredito.class, compra).isEmpty());
  }

  @Test
  public void aPurchaseWithoutSupplierIsRefusedBeforeItsPayment() throws Exception {
    Articulos maiz = articulo("COMPRA-E", "Maiz compras", 5.0);
    // Only warehouse and document are filled, leaving the supplier empty.
    Component form = open("btnCompras", ComprasForm.class);
    SpanModel header = AlmacenTest.field(form, "modeloCompra");
    TestStart.edt(() -> {
      header.setValueAt(bodega, 1, 8);
      header.setValueAt(factura, 0, 1);
    });
    linea(form, maiz, 2, "3");
    // Cleared so the comparison below sees only the message raised by this save.
    TestStart.MESSAGES.clear();
    TestStart.toolbar("Guardar");
    assertEquals("[Debe asignar un proveedor.]", TestStart.MESSAGES.toString());
    // The refused save must leave no inventory row for the maize at all.
    assertTrue(lista("SELECT i FROM Inventario i WHERE i.idproducto = :o", Inventario.class, maiz).isEmpty());
  }

  /** The series dialog of a purchase, once closed, no longer answers F10 pressed in another window. */
  @Test
  public void aClosedSeriesDialogNoLongerAnswersF10() throws Exception {
    // A one-element array holds the dialog so the lambda run on the event thread can hand it back.
    SeriesForm[] dialogo = new SeriesForm[1];
    TestStart.edt(() -> {
      // Built with no owner and disposed at once, before any key is pressed.
      dialogo[0] = new SeriesForm(null, Compras.class, TipoOperacion.ENTRADA);
      dialogo[0].dispose();
    });
    // The event's source is a new panel outside the dialog, standing for a key pressed in another
    // window.
    KeyEvent f10 = new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F10,
        KeyEvent.CHAR_UNDEFINED);
    // Dispatched through the global focus manager, so any key handling registered there still sees
    // it.
    TestStart.edt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(f10));
    assertFalse(dialogo[0].isDone());
  }

  // ---------------------------------------------------------------- helpers

  /** Opens Compras and fills warehouse, document and supplier, as the user does. */
  private static Component compra() throws Exception {
    Component form = open("btnCompras", ComprasForm.class);
    SpanModel header = AlmacenTest.field(form, "modeloCompra");
    TestStart.edt(() -> {
      // Cells are addressed as (row, column) in the header layout: warehouse at (1, 8), document
      // at (0, 1), supplier at (1, 3); moving a header field breaks these helpers.
      header.setValueAt(bodega, 1, 8);
      header.setValueAt(factura, 0, 1);
      header.setValueAt(proveedor, 1, 3);
    });
    return form;
  }

  /** Picks the product and types the quantity in the header, then the price in its line. */
  private static void linea(Component form, Productos producto, double cantidad, String precio) throws Exception {
    SpanModel header = AlmacenTest.field(form, "modeloCompra");
    DetalleCompraTableModel detalle = AlmacenTest.field(form, "modeloDetalle");
    TestStart.edt(() -> {
      // Product at (2, 1) and quantity at (2, 4); the price goes into the last detail row, where
      // the line added by them is expected.
      header.setValueAt(producto, 2, 1);
      header.setValueAt(cantidad, 2, 4);
      detalle.setValueAt(precio, detalle.getRowCount() - 1, detalle.findColumn("Precio"));
    });
  }

  /** Opens the menu entry's screen, closing first one of its class left open elsewhere. */
  private static Component open(String name, Class<?> type) throws Exception {
    // Closing a tab of the same class first makes the menu entry open a new screen with empty
    // models rather than reuse one left by another test.
    for (Component tab : MainForm.getInstance().getXTabbedPane().getComponents()) {
      if (type.isInstance(tab)) {
        TestStart.close(tab);
      }
    }
    return AlmacenTest.open(name);
  }

  /**
   * Pays that cash in the payment dialog Guardar opens and, with a due date, leaves the rest on
   * credit.
   */
  private static void pagar(double efectivo, Date vence) {
    // The answer is registered before Guardar is pressed and runs when the PagoForm dialog
    // appears.
    TestStart.answer(PagoForm.class, dialog -> {
      JFormattedTextField txt = AlmacenTest.field(dialog, "txtEfectivo");
      txt.setValue(efectivo);
      if (vence != null) {
        JDateChooser fecha = AlmacenTest.field(dialog, "jdcFechaVen");
        fecha.setDate(vence);
        // The predicate takes the first check box found, so this step relies on the dialog having
        // the credit box as that one.
        TestStart.find(dialog, JCheckBox.class, c -> true).setSelected(true);
      }
      TestStart.find(dialog, JButton.class, b -> "Aceptar".equals(b.getText())).doClick();
    });
  }

  /** A cost of the catalogue (btnCostos) assigned to the product (btnAsgCostos). */
  private static void costo(String nombre, TipoCosto tipo, double valor, Productos producto) {
    // The cost and its assignment are stored straight through the JPA controllers, without the
    // catalogue screens.
    Costos costo = new Costos();
    costo.setDescripcion(nombre);
    costo.setTipo(tipo);
    costo.setValor(valor);
    DBM.getDataBaseManager().getJpaController(Costos.class).create(costo);
    AsignacionCostos asignacion = new AsignacionCostos();
    asignacion.setProducto(producto);
    asignacion.setCosto(costo);
    DBM.getDataBaseManager().getJpaController(AsignacionCostos.class).create(asignacion);
  }

  /** The last purchase of the test's document. */
  private static Compras ultima() {
    // Newest operation first; get(0) throws when no purchase was saved on the document, failing
    // the test there.
    List<Compras> compras = lista("SELECT c FROM Compras c WHERE c.iddocumento = :o ORDER BY c.idoperacion DESC", Compras.class, factura);
    return compras.get(0);
  }

  /**
   * The stock row of the product in the test warehouse.
   */
  private static Inventario inventario(Productos producto) {
    return TestData.inventario(bodega, producto);
  }

  /**
   * Each query gets its own entity manager, closed in finally, so results come from the database
   * as the screens left it; the parameter is always named o.
   */
  private static <T> List<T> lista(String jpql, Class<T> type, Object valor) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery(jpql, type).setParameter("o", valor).getResultList();
    } finally {
      em.close();
    }
  }
}
