/*
 * Tests the receivables and payables screens and the client and supplier note screens, filling
 * their models and pressing toolbar buttons, then checking balances, payments and stored rows. The
 * one-time setup makes an administrator and an independent cash box, assigns a CAJA document and a
 * COMPRA document to that box, and keeps a shared supplier. Accounts to pay are seeded directly
 * into the database, through cargo() for clients, and buscar() loads an account holder into an
 * accounts screen; ComprasFormTest also uses buscar(). Screens are closed after each test.
 */
package brimevel.frm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.enu.TipoEstado;
import nescer.table.spn.SpanModel;

import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoCaja;
import brimevel.cli.ent.Clientes;
import brimevel.com.DBM;
import brimevel.ent.AsignacionDocs;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.ent.NotasCreditoP;
import brimevel.ent.NotasDebitoC;
import brimevel.ent.NotasDebitoP;
import brimevel.ent.Proveedores;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.FooterTableModel;
import brimevel.utl.Tools;

/** Credit accounts and notes: receivables, payables, client and supplier notes. */
public class CuentasTest {

  private static Cajas caja;
  private static Proveedores proveedor;

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    AlmacenTest.administrador();
    // The box must be stored before the asignar calls below, since asignar reads it from the
    // static field.
    caja = TestData.caja("Caja cuentas", TipoCaja.INDEPENDIENTE);
    // The receipt that a client payment makes is expected to come from this CAJA document, as the
    // first test checks.
    asignar(TestData.documento("Recibo", TipoDocumento.CAJA, 300L));
    asignar(TestData.documento("Pago proveedor", TipoDocumento.COMPRA, 1L));
    proveedor = TestData.proveedor("Proveedor");
  }

  @After
  public void closeScreens() throws Exception {
    AlmacenTest.close();
  }

  @Test
  public void aPartialPaymentLowersTheReceivableAndMakesAReceipt() throws Exception {
    Clientes cliente = TestData.cliente("Cliente cuenta", 30, 1000.0);
    // 100 owed; a payment of 40 must leave 100 − 40 = 60.
    NotasDebitoC cuenta = cargo(cliente, TestData.documento("Cargo", TipoDocumento.NOTA_DEBITO_CL, 1L), 100.0);

    Component form = AlmacenTest.open("btnCuentasCr2");
    buscar(form, cliente.getNombre());
    VentasTest.pagar(40.0, false);
    TestStart.toolbar("Guardar");

    assertEquals(40.0, Tools.getPagosCuenta(cuenta), 0.001);
    assertEquals(60.0, Tools.getSaldoCuentaC(cliente), 0.001);
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      // getSingleResult requires exactly one movement for the account, so a second or missing
      // movement fails the test here.
      MovCuentaC mov = em.createQuery("SELECT m FROM MovCuentaC m WHERE m.idcuenta = :c", MovCuentaC.class)
          .setParameter("c", cuenta).getSingleResult();
      OperacionesCaja recibo = mov.getOperacion();
      assertEquals(TipoDocumento.CAJA, recibo.getDocumento().getTipo());
      assertNotNull(recibo.getNumero());
    } finally {
      em.close();
    }
  }

  /** Looking up a second client shows that client's totals in the footer, not the first one's. */
  @Test
  public void theFooterTotalsAreThoseOfTheClientLookedUpLast() throws Exception {
    Documentos doc = TestData.documento("Cargo pie", TipoDocumento.NOTA_DEBITO_CL, 1L);
    Clientes primero = TestData.cliente("Cliente pie uno", 30, 1000.0);
    Clientes segundo = TestData.cliente("Cliente pie dos", 30, 1000.0);
    // Two clients on one document, owing 100 and 30; after looking up the second, footer cell (0,
    // 3) must read 30, not 100.
    cargo(primero, doc, 100.0);
    cargo(segundo, doc, 30.0);

    Component form = AlmacenTest.open("btnCuentasCr2");
    buscar(form, primero.getNombre());
    buscar(form, segundo.getNombre());
    FooterTableModel pie = AlmacenTest.field(form, "modeloFooter");
    assertEquals(30.0, (Double) pie.getValueAt(0, 3), 0.001);
  }

  @Test
  public void aPaymentLowersThePayable() throws Exception {
    // A local supplier shadowing the shared one, so only this payable is listed for it.
    Proveedores proveedor = TestData.proveedor("Proveedor cuenta");
    NotasDebitoP cuenta = new NotasDebitoP();
    cuenta.setIdcuenta(DBM.getInstance().getIdCuentaP());
    cuenta.setProveedor(proveedor);
    cuenta.setDocumento(TestData.documento("Cargo proveedor", TipoDocumento.NOTA_DEBITO_PR, 1L));
    cuenta.setNumero(1L);
    cuenta.setFecha(SistemaSTM.getInstance().getDate());
    cuenta.setFechaven(SistemaSTM.getInstance().getDate());
    cuenta.setMonto(80.0);
    cuenta.setEstado(TipoEstado.HABILITADO);
    // Stored directly and due today, then paid in full: payments reach 80 and a single movement of
    // 80 is recorded.
    DBM.getDataBaseManager().getJpaController(NotasDebitoP.class).create(cuenta);

    Component form = AlmacenTest.open("btnCuentasCr1");
    buscar(form, proveedor.getNombre());
    VentasTest.pagar(80.0, false);
    TestStart.toolbar("Guardar");

    assertEquals(80.0, Tools.getPagosCuenta(cuenta), 0.001);
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      MovCuentaP mov = em.createQuery("SELECT m FROM MovCuentaP m WHERE m.idcuenta = :c", MovCuentaP.class)
          .setParameter("c", cuenta).getSingleResult();
      assertEquals(80.0, mov.getMonto(), 0.001);
    } finally {
      em.close();
    }
  }

  @Test
  public void aClientDebitNoteIsAReceivableAndNeedsItsClient() throws Exception {
    Clientes cliente = TestData.cliente("Cliente nota", null, null);
    Documentos doc = TestData.documento("Nota debito", TipoDocumento.NOTA_DEBITO_CL, 7L);
    Component form = AlmacenTest.open("btnNotasD1");
    SpanModel nota = AlmacenTest.field(form, "model");
    TestStart.edt(() -> {
      nota.setValueAt(doc, 0, 1);
      // The amount is entered at (1, 5) with the client left empty, so the first save is refused.
      nota.setValueAt(30, 1, 5);
    });
    TestStart.MESSAGES.clear();
    TestStart.toolbar("Guardar");
    assertEquals("[Debe seleccionar un Cliente.]", TestStart.MESSAGES.toString());

    TestStart.edt(() -> nota.setValueAt(cliente, 1, 1));
    TestStart.toolbar("Guardar");
    assertEquals(30.0, Tools.getSaldoCuentaC(cliente), 0.001);
    // After the one saved note, the document's correlativo reads 2.
    assertEquals(2L, (long) TestData.find(Documentos.class, doc.getIddocumento()).getCorrelativo());
  }

  @Test
  public void supplierNotesNumberedByHandAreSavedOnceAndNeedTheirSupplier() throws Exception {
    Documentos debito = TestData.documento("Nota debito prov", TipoDocumento.NOTA_DEBITO_PR, 0L);
    Component form = AlmacenTest.open("btnNotasD2");
    SpanModel nota = AlmacenTest.field(form, "model");
    TestStart.edt(() -> {
      nota.setValueAt(debito, 0, 1);
      // The note number is typed by hand at (0, 2).
      nota.setValueAt(11, 0, 2);
      nota.setValueAt(55, 1, 5);
    });
    TestStart.MESSAGES.clear();
    TestStart.toolbar("Guardar");
    assertEquals("[Debe seleccionar un Proveedor.]", TestStart.MESSAGES.toString());
    TestStart.edt(() -> nota.setValueAt(proveedor, 1, 1));
    TestStart.toolbar("Guardar");
    // A second note with the same number 11 and an amount of 10; it is refused as a duplicate, so
    // only the first note with 55 is stored.
    TestStart.edt(() -> {
      nota.setValueAt(11, 0, 2);
      nota.setValueAt(proveedor, 1, 1);
      nota.setValueAt(10, 1, 5);
    });
    TestStart.MESSAGES.clear();
    TestStart.toolbar("Guardar");
    assertEquals("[El número de documento ya existe.]", TestStart.MESSAGES.toString());
    List<NotasDebitoP> debitos = notas(NotasDebitoP.class, debito);
    assertEquals(1, debitos.size());
    assertEquals(Long.valueOf(11), debitos.get(0).getNumero());
    assertEquals(55.0, debitos.get(0).getMonto(), 0.001);

    Documentos credito = TestData.documento("Nota credito prov", TipoDocumento.NOTA_CREDITO_PR, 3L);
    form = AlmacenTest.open("btnNotasC2");
    SpanModel notac = AlmacenTest.field(form, "model");
    TestStart.edt(() -> {
      notac.setValueAt(credito, 0, 1);
      notac.setValueAt(proveedor, 1, 1);
      // No number typed here; the saved credit note gets 1, and its saldo starts at the full 20.
      notac.setValueAt(20, 1, 5);
    });
    TestStart.toolbar("Guardar");
    List<NotasCreditoP> creditos = notas(NotasCreditoP.class, credito);
    assertEquals(1, creditos.size());
    assertEquals(Long.valueOf(1), creditos.get(0).getNumero());
    assertEquals(20.0, creditos.get(0).getSaldo(), 0.001);
  }

  // ---------------------------------------------------------------- helpers

  /** A stored debit note of the client for that amount, due today, numbered after the client's account id. */
  private static NotasDebitoC cargo(Clientes cliente, Documentos doc, double monto) {
    NotasDebitoC cuenta = new NotasDebitoC();
    // The id comes from the database manager and is reused as the note number, so each seeded note
    // gets its own number even on a shared document.
    cuenta.setIdcuenta(DBM.getInstance().getIdCuentaC());
    cuenta.setCliente(cliente);
    cuenta.setDocumento(doc);
    cuenta.setNumero(Long.valueOf(cuenta.getIdcuenta()));
    cuenta.setFecha(SistemaSTM.getInstance().getDate());
    cuenta.setFechaven(SistemaSTM.getInstance().getDate());
    cuenta.setMonto(monto);
    cuenta.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(NotasDebitoC.class).create(cuenta);
    return cuenta;
  }

  private static void asignar(Documentos doc) {
    AsignacionDocs asignacion = new AsignacionDocs();
    asignacion.setDocumento(doc);
    asignacion.setCaja(caja);
    DBM.getDataBaseManager().getJpaController(AsignacionDocs.class).create(asignacion);
  }

  /** Enter in the accounts screen's search field, and the client or supplier of that name chosen. */
  static void buscar(Component form, String nombre) throws Exception {
    AlmacenTest.elegir(nombre);
    JTextField txt = AlmacenTest.field(form, "txtBusqueda");
    TestStart.edt(() -> txt.dispatchEvent(new KeyEvent(txt, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
        KeyEvent.VK_ENTER, '\n')));
  }

  private static <T> List<T> notas(Class<T> type, Documentos doc) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      // The entity name in the query is the class's simple name, so type must be a mapped entity
      // whose entity name equals it.
      return em.createQuery("SELECT n FROM " + type.getSimpleName() + " n WHERE n.iddocumento = :d", type)
          .setParameter("d", doc).getResultList();
    } finally {
      em.close();
    }
  }
}
