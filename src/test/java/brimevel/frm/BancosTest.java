/*
 * Drives the bank screens end to end and checks what they persist. Each test opens a screen with
 * TestStart.open, sets cells of its models inside TestStart.edt, and presses toolbar buttons. It
 * then reads the stored rows back through unico or lista, each of which uses a fresh
 * EntityManager. Fixtures such as cuenta and the cheque in the reconciliation test are written
 * straight through JPA controllers or OperacionesJPA, not through the screens. Every opened screen
 * is closed in a finally block, so a failed assertion does not leave it open for the next test.
 */
package brimevel.frm;

import static brimevel.frm.CajaTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.enu.TipoEstado;
import nescer.table.frm.ListForm;
import nescer.table.mod.DynamicTableModel;

import brimevel.TestStart;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.ent.Bancos;
import brimevel.ent.Entidades;
import brimevel.ent.MovBanco;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoMovBanco;
import brimevel.spm.ConciliacionesSpanModel;
import brimevel.spm.MovBancoSpanModel;
import brimevel.spm.OperacionCajaSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.tbm.DocsBancoTableModel;
import brimevel.utl.Tools;

/** The banks: their entities and accounts, income and expense, and the reconciliation. */
public class BancosTest {

  /**
   * Runs once before any test. sesion() is given no documents, so it only creates the
   * administrator on first use and makes it the session user.
   */
  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    CajaTest.sesion();
  }

  /** A bank made in Entidades Bancarias is the bank of an account made in Definición de Cuentas. */
  @Test
  public void aBankAndAnAccountOfItAreDefined() throws Exception {
    Component bancos = TestStart.open("btnBancos");
    try {
      nuevaFila((ListForm) bancos, "descripcion", "Banco Lista");
      TestStart.toolbar("Guardar");
    } finally {
      TestStart.close(bancos);
    }
    // getSingleResult fails unless exactly one row matches, so the description 'Banco Lista' must
    // be used only by this test.
    Entidades entidad = (Entidades) unico("SELECT e FROM Entidades e WHERE e.descripcion = 'Banco Lista'");
    Component cuentas = TestStart.open("btnCuentasBc");
    try {
      nuevaFila((ListForm) cuentas, "identidad", entidad, "nombrecuenta", "Cuenta Lista", "numero", "0001");
      TestStart.toolbar("Guardar");
    } finally {
      TestStart.close(cuentas);
    }
    // The other tests use account numbers 0002 and 0003, so '0001' identifies only the account
    // saved here.
    Bancos cuenta = (Bancos) unico("SELECT b FROM Bancos b WHERE b.numero = '0001'");
    assertEquals(entidad, cuenta.getEntidad());
    assertEquals("Cuenta Lista", cuenta.getNombreCuenta());
  }

  /** A deposit of 500.00 and a cheque of 120.00 leave the account with 380.00. */
  @Test
  public void incomeAndExpenseMakeTheAccountBalance() throws Exception {
    // A separate account number per test keeps this balance free of movements made by the other
    // tests.
    Bancos cuenta = cuenta("0002");
    movimientoBanco("btnIngresos2", cuenta, TipoMovBanco.DEPOSITO, "500");
    movimientoBanco("btnEgresos2", cuenta, TipoMovBanco.CHEQUE, "120");
    // The balance at the system date is the deposit minus the cheque: 500 - 120 = 380.
    assertEquals(380.0, Tools.getSaldoBanco(cuenta, SistemaSTM.getInstance().getDate()), 0.001);
    // The condition egreso > 0 leaves only the cheque, since the deposit is stored as an income.
    List<?> cheques = lista("SELECT m FROM MovBanco m WHERE m.idcuenta = :c AND m.egreso > 0", cuenta);
    assertEquals(TipoEstadoDoc.EN_COBRO, ((MovBanco) cheques.get(0)).getEstado());
  }

  /** A cheque in collection, marked cashed in the reconciliation, leaves the pending list. */
  @Test
  public void aChequeMarkedCashedLeavesThePendingList() throws Exception {
    Bancos cuenta = cuenta("0003");
    MovBanco cheque = new MovBanco();
    cheque.setOrden((short) 0);
    cheque.setCuenta(cuenta);
    cheque.setFecha(SistemaSTM.getInstance().getDate());
    cheque.setTipo(TipoMovBanco.CHEQUE);
    cheque.setEstado(TipoEstadoDoc.EN_COBRO);
    cheque.setNumero(7001L);
    cheque.setNombre("Proveedor");
    cheque.setIngreso(0.0);
    cheque.setEgreso(75.0);
    OperacionesCaja operacion = new OperacionesCaja();
    operacion.setFecha(cheque.getFecha());
    operacion.setEstado(TipoEstadoOpe.OPERADO);
    operacion.setDescripcion("cheque");
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    // The operation is saved with no cash movements (null) and the cheque as its only bank
    // movement.
    jpa.setSaveData(operacion, null, new ArrayList<>(Arrays.asList(cheque)));
    assertTrue(jpa.saveData());

    Component screen = TestStart.open("btnConciliacionBc");
    try {
      ConciliacionesSpanModel filtro = (ConciliacionesSpanModel) field(screen, "modeloConciliacion");
      DocsBancoTableModel emitidos = (DocsBancoTableModel) field(screen, "modeloEmitidos");
      // In the filter, row 0 column 1 holds the account, row 1 column 1 the document kind and row
      // 1 column 3 the state.
      TestStart.edt(() -> {
        filtro.setValueAt(cuenta, 0, 1);
        filtro.setValueAt("Documentos Emitidos", 1, 1);
        filtro.setValueAt(TipoEstadoDoc.EN_COBRO, 1, 3);
      });
      assertEquals(1, emitidos.getRowCount());
      assertEquals(75.0, emitidos.getMonto(), 0.001);
      // Column 6 of the issued-documents table is the state of the document.
      TestStart.edt(() -> emitidos.setValueAt(TipoEstadoDoc.COBRADO, 0, 6));
      TestStart.toolbar("Guardar");
      // The list still filters on EN_COBRO, so after saving, the cheque now COBRADO is no longer
      // shown.
      assertEquals(0, emitidos.getRowCount());
    } finally {
      TestStart.close(screen);
    }
    // The new account has no other movement, so element 0 is the cheque.
    List<?> saved = lista("SELECT m FROM MovBanco m WHERE m.idcuenta = :c", cuenta);
    assertEquals(TipoEstadoDoc.COBRADO, ((MovBanco) saved.get(0)).getEstado());
  }

  /** Saves a bank movement of that kind and amount through the income or expense screen. */
  private static void movimientoBanco(String menu, Bancos cuenta, TipoMovBanco tipo, String monto) throws Exception {
    Component screen = TestStart.open(menu);
    try {
      OperacionCajaSpanModel operacion = (OperacionCajaSpanModel) field(screen, "modeloOperacionCaja");
      MovBancoSpanModel banco = (MovBancoSpanModel) field(screen, "modeloMovBanco");
      TestStart.edt(() -> {
        // The menu name is also written as the operation's description, in row 2 column 1.
        operacion.setValueAt(menu, 2, 1);
        banco.setValueAt(cuenta, 0, 1);
        banco.setValueAt(tipo, 1, 1);
        banco.setValueAt("Nombre", 2, 1);
        banco.setValueAt(monto, 2, 4);
      });
      TestStart.toolbar("Guardar");
    } finally {
      TestStart.close(screen);
    }
  }

  /** Nuevo in a list screen, and the values of the new row: column, value, column, value ... */
  static void nuevaFila(ListForm screen, Object... values) throws Exception {
    // The model is taken before Nuevo so the lambda can find the table that shows this same model
    // instance.
    DynamicTableModel model = screen.getModel();
    TestStart.toolbar("Nuevo");
    TestStart.edt(() -> {
      // Nuevo leaves the first cell of the new row in edition; the values are given instead.
      JTable table = TestStart.find(screen, JTable.class, t -> t.getModel() == model);
      if (table.isEditing()) {
        table.getCellEditor().cancelCellEditing();
      }
      // Values are read in pairs of column name and value; an odd count makes values[i + 1] go out
      // of bounds.
      int row = model.addEmptyRow();
      for (int i = 0; i < values.length; i += 2) {
        model.setValueAt(values[i + 1], row, model.getColumnIndex((String) values[i]));
      }
    });
  }

  /** An account of a new bank. */
  static Bancos cuenta(String numero) {
    // Builds the fixture directly through the JPA controllers, with "Banco " and "Cuenta " plus
    // the number as its names.
    Entidades entidad = new Entidades();
    entidad.setDescripcion("Banco " + numero);
    entidad.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Entidades.class).create(entidad);
    Bancos cuenta = new Bancos();
    cuenta.setEntidad(entidad);
    cuenta.setNombreCuenta("Cuenta " + numero);
    cuenta.setNumero(numero);
    cuenta.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Bancos.class).create(cuenta);
    return cuenta;
  }

  /**
   * Opens a new EntityManager for each query, so the result comes from what the screens stored,
   * and closes it even when getSingleResult throws.
   */
  static Object unico(String jpql) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery(jpql).getSingleResult();
    } finally {
      em.close();
    }
  }

  /**
   * Only the parameter named c is bound, so every query passed here must use :c.
   */
  static List<?> lista(String jpql, Object c) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery(jpql).setParameter("c", c).getResultList();
    } finally {
      em.close();
    }
  }
}
