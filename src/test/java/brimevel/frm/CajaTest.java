package brimevel.frm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.enu.TipoEstado;
import nescer.table.frm.SearchForm;
import nescer.table.mod.ListTableModel;

import brimevel.SBSesion;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.ent.AsignacionDocs;
import brimevel.ent.Gastos;
import brimevel.ent.MovCaja;
import brimevel.ent.UsuariosDocs;
import brimevel.prd.ent.Articulos;
import brimevel.enu.TipoCorteCaja;
import brimevel.enu.TipoGasto;
import brimevel.spm.CorteCajaSpanModel;
import brimevel.spm.FooterVentasSpanModel;
import brimevel.spm.OperacionCajaSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.tbm.VentasEsperaTableModel;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoUsuario;

/** The cash desks: a waiting sale charged, cash in and out, and the cash cut. */
public class CajaTest {

  private static Usuarios usuario;

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
  }

  /**
   * A sale of 90.00 left waiting on the cash desk is loaded with TOTAL 90.00 and charged in cash
   * through PagoForm: it becomes OPERADO with the document's number and a cash income of 90.00.
   */
  @Test
  public void aWaitingSaleIsChargedThroughThePaymentForm() throws Exception {
    Cajas caja = TestData.caja("Caja Ventas", TipoCaja.CENTRAL);
    Almacenes almacen = TestData.almacen("Almacen Caja");
    Documentos factura = documento("Factura", TipoDocumento.VENTA, caja, 501L);
    sesion(factura);
    Ventas venta = ventaEnEspera(almacen, caja, articulo("CJ1", "Cafe"), 3, 30);

    Component screen = TestStart.open("btnCaja");
    try {
      JTable espera = (JTable) field(screen, "tabVentasEspera");
      FooterVentasSpanModel footer = (FooterVentasSpanModel) field(screen, "modeloFooter");
      TestStart.edt(() -> {
        VentasEsperaTableModel modelo = (VentasEsperaTableModel) espera.getModel();
        for (int row = 0; row < espera.getRowCount(); row++) {
          if (modelo.getVenta(espera.convertRowIndexToModel(row)).getIdventa().equals(venta.getIdventa())) {
            espera.setRowSelectionInterval(row, row);
          }
        }
      });
      assertEquals(90.0, footer.getSubTotal(), 0.001);
      assertEquals(90.0, footer.getTotal(), 0.001);

      pay(PagoForm.class, "100");
      TestStart.toolbar("Guardar");

      EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
      try {
        Ventas saved = em.find(Ventas.class, venta.getIdventa());
        assertEquals(TipoEstadoOpe.OPERADO, saved.getEstado());
        assertEquals(factura, saved.getDocumento());
        assertEquals(Long.valueOf(501), saved.getNumero());
        OperacionesCaja cobro = saved.getOperacionCaja();
        List<MovCaja> movs = em.createQuery("SELECT m FROM MovCaja m WHERE m.idoperacion = :op", MovCaja.class)
            .setParameter("op", cobro).getResultList();
        assertEquals(1, movs.size());
        assertEquals(90.0, movs.get(0).getIngreso(), 0.001);
        assertEquals(caja, movs.get(0).getCaja());
      } finally {
        em.close();
      }
    } finally {
      TestStart.close(screen);
    }
  }

  /**
   * Two waiting sales of one client and one of another are selected and consolidated with Nuevo:
   * the first takes the second's line (total 25.00); the other client's sale is kept whole.
   */
  @Test
  public void consolidatingWaitingSalesKeepsTheSaleOfAnotherClient() throws Exception {
    sesion();
    Cajas caja = TestData.caja("Caja Consolidar", TipoCaja.CENTRAL);
    Almacenes almacen = TestData.almacen("Almacen Consolidar");
    Ventas primera = ventaEnEspera(almacen, caja, articulo("CO1", "Pan"), 2, 10);
    Ventas segunda = ventaEnEspera(almacen, caja, articulo("CO2", "Sal"), 1, 5);
    segunda.setCliente(primera.getCliente());
    DBM.getDataBaseManager().getJpaController(Ventas.class).edit(segunda);
    Ventas otra = ventaEnEspera(almacen, caja, articulo("CO3", "Miel"), 3, 7);

    Component screen = TestStart.open("btnCaja");
    try {
      JTable espera = (JTable) field(screen, "tabVentasEspera");
      TestStart.edt(() -> {
        VentasEsperaTableModel modelo = (VentasEsperaTableModel) field(screen, "modeloEspera");
        modelo.cargarDatos(almacen, caja);
        espera.setRowSelectionInterval(0, espera.getRowCount() - 1);
      });
      TestStart.toolbar("Nuevo");

      EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
      try {
        assertEquals(25.0, em.find(Ventas.class, primera.getIdventa()).getMonto(), 0.001);
        assertEquals(null, em.find(Ventas.class, segunda.getIdventa()));
        assertEquals(21.0, em.find(Ventas.class, otra.getIdventa()).getMonto(), 0.001);
        assertEquals(1L, em.createQuery("SELECT COUNT(d) FROM DetalleOperacion d WHERE d.idoperacion = :v")
            .setParameter("v", em.find(Ventas.class, otra.getIdventa())).getSingleResult());
      } finally {
        em.close();
      }
    } finally {
      TestStart.close(screen);
    }
  }

  /**
   * A cash income of 60.00 saved without a document is found again by Cargar (the search must not
   * join on a cash document), where the cash payment of a sale is not listed, and deleted with
   * Eliminar.
   */
  @Test
  public void aCashIncomeWithoutDocumentIsSavedFoundAndDeleted() throws Exception {
    sesion();
    Cajas caja = TestData.caja("Caja Ingresos", TipoCaja.CENTRAL);
    Ventas venta = venta(TestData.almacen("Almacen Ingresos"), caja, articulo("IN1", "Leche"), 2, 15, TipoEstadoOpe.OPERADO);
    Component screen = TestStart.open("btnIngresos1");
    try {
      movimiento(screen, caja, "Ingreso sin documento", null, "60");
      TestStart.toolbar("Guardar");
      List<MovCaja> saved = movimientos(caja);
      assertEquals(2, saved.size());
      saved.removeIf(mov -> mov.getOperacion().equals(venta.getOperacionCaja()));
      assertEquals(1, saved.size());
      assertEquals(60.0, saved.get(0).getIngreso(), 0.001);
      assertEquals(null, saved.get(0).getOperacion().getDocumento());

      List<Object> shown = new ArrayList<>();
      choose(shown, mov -> ((MovCaja) mov).getCaja().equals(caja));
      TestStart.toolbar("Cargar");
      shown.removeIf(mov -> !((MovCaja) mov).getCaja().equals(caja));
      assertEquals(saved, shown);
      TestStart.toolbar("Eliminar");
      assertEquals(1, movimientos(caja).size());
    } finally {
      TestStart.close(screen);
    }
  }

  /** A cash expense with a cash document and an expense kind takes the document's number. */
  @Test
  public void aCashExpenseTakesTheDocumentNumberAndItsExpenseKind() throws Exception {
    sesion();
    Cajas caja = TestData.caja("Caja Egresos", TipoCaja.CENTRAL);
    Documentos recibo = documento("Recibo Egreso", TipoDocumento.CAJA, caja, 71L);
    Gastos gasto = new Gastos();
    gasto.setDescripcion("Papeleria");
    gasto.setTipo(TipoGasto.values()[0]);
    gasto.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Gastos.class).create(gasto);
    Component screen = TestStart.open("btnEgresos1");
    try {
      movimiento(screen, caja, "Compra de papel", recibo, "25");
      TestStart.edt(() -> ((OperacionCajaSpanModel) field(screen, "modeloOperacionCaja")).setValueAt(gasto, 2, 5));
      TestStart.toolbar("Guardar");
      List<MovCaja> saved = movimientos(caja);
      assertEquals(1, saved.size());
      assertEquals(25.0, saved.get(0).getEgreso(), 0.001);
      assertEquals(Long.valueOf(71), saved.get(0).getOperacion().getNumero());
      EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
      try {
        assertEquals(gasto, em.createQuery("SELECT m.idgasto FROM MovGasto m WHERE m.idoperacion = :op")
            .setParameter("op", saved.get(0).getOperacion()).getSingleResult());
      } finally {
        em.close();
      }
    } finally {
      TestStart.close(screen);
    }
  }

  /**
   * The cut shows as the cash of the desk what was taken in and out (150.00 - 40.00), and is saved
   * with the count of 110.00 (one 100 and one 10), which takes that cash out.
   */
  @Test
  public void theCashCutExpectsWhatWasDoneAndIsSavedWithItsCount() throws Exception {
    sesion();
    Cajas caja = TestData.caja("Caja Corte", TipoCaja.CENTRAL);
    documento("Recibo Corte", TipoDocumento.CAJA, caja, 1L);
    operacionCaja(caja, 150, 0);
    operacionCaja(caja, 0, 40);
    Component screen = TestStart.open("btnCorte");
    try {
      CorteCajaSpanModel corte = (CorteCajaSpanModel) field(screen, "modeloCorte");
      TableModel arqueo = ((JTable) field(screen, "tabArqueo")).getModel();
      TestStart.edt(() -> {
        corte.setValueAt(caja, 0, 1);
        corte.setValueAt(TipoCorteCaja.EGRESAR, 9, 1);
        for (int row = 0; row < arqueo.getRowCount(); row++) {
          if (arqueo.getValueAt(row, 0).toString().trim().matches("Q (100|10)\\.00")) {
            arqueo.setValueAt(1, row, 1);
          }
        }
      });
      assertEquals(110.0, corte.getDetalleCorte().getEfectivo(), 0.001);
      assertEquals(110.0, corte.getDetalleCorte().getEfectivo2(), 0.001);
      TestStart.toolbar("Guardar");
      EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
      try {
        OperacionesCaja operacion = em.createQuery("SELECT o FROM OperacionesCaja o WHERE o.descripcion = :d", OperacionesCaja.class)
            .setParameter("d", "Corte de Caja Caja Corte").getSingleResult();
        assertEquals(Long.valueOf(2), em.createQuery("SELECT SUM(a.cantidad) FROM ArqueoCorteCaja a WHERE a.idoperacion = :op")
            .setParameter("op", operacion).getSingleResult());
        assertEquals(0.0, (Double) em.createQuery("SELECT SUM(m.ingreso - m.egreso) FROM MovCaja m WHERE m.idcaja = :caja")
            .setParameter("caja", caja).getSingleResult(), 0.001);
      } finally {
        em.close();
      }
    } finally {
      TestStart.close(screen);
    }
  }

  // ---- helpers shared by the test classes of the cash desks, banks, tools and reports ----

  /** Logs the test's administrator in (the session user), with the documents given to it. */
  static Usuarios sesion(Documentos... documentos) {
    if (usuario == null) {
      GrupoUsuarios grupo = new GrupoUsuarios(null, "Administradores");
      grupo.setTipo(TipoUsuario.ADMINISTRADOR);
      grupo.setReportes("pro31,alm16383,prv511,cli65535,vnd7,cja1,bnc7,ors1,sat31,sis7");
      DBM.getDataBaseManager().getJpaController(Usuarios.class).create(grupo);
      usuario = TestData.usuario("admin_caja", "Administrador", "clave_caja", grupo, TipoEstado.HABILITADO);
    }
    for (Documentos documento : documentos) {
      UsuariosDocs asignacion = new UsuariosDocs();
      asignacion.setUsuario(usuario);
      asignacion.setDocumento(documento);
      DBM.getDataBaseManager().getJpaController(UsuariosDocs.class).create(asignacion);
    }
    SBSesion.getInstance().setUsuario(usuario);
    return usuario;
  }

  /** Fills the header of the cash income / expense screen and the amount. */
  static void movimiento(Component screen, Cajas caja, String descripcion, Documentos documento, String monto) throws Exception {
    OperacionCajaSpanModel modelo = (OperacionCajaSpanModel) field(screen, "modeloOperacionCaja");
    JFormattedTextField efectivo = (JFormattedTextField) field(screen, "txtEfectivo");
    TestStart.edt(() -> {
      modelo.setValueAt(caja, 1, 1);
      modelo.setValueAt(descripcion, 2, 1);
      if (documento != null) {
        modelo.setValueAt(documento, 0, 1);
      }
      efectivo.setText(monto);
      efectivo.commitEdit();
    });
  }

  /** The cash movements of a cash desk. */
  static List<MovCaja> movimientos(Cajas caja) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery("SELECT m FROM MovCaja m WHERE m.idcaja = :caja", MovCaja.class).setParameter("caja", caja).getResultList();
    } finally {
      em.close();
    }
  }

  /** A cash income or expense of today on the desk, saved as its screen saves it. */
  static OperacionesCaja operacionCaja(Cajas caja, double ingreso, double egreso) {
    OperacionesCaja operacion = new OperacionesCaja();
    operacion.setCaja(caja);
    operacion.setFecha(SistemaSTM.getInstance().getDate());
    operacion.setEstado(TipoEstadoOpe.OPERADO);
    operacion.setDescripcion("movimiento");
    MovCaja mov = new MovCaja();
    mov.setOrden((short) 0);
    mov.setCaja(caja);
    mov.setFecha(operacion.getFecha());
    mov.setDescripcion("movimiento");
    mov.setIngreso(ingreso);
    mov.setEgreso(egreso);
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    jpa.setSaveData(operacion, new ArrayList<>(Arrays.asList(mov)), null);
    assertTrue(jpa.saveData());
    return operacion;
  }


  static Articulos articulo(String codigo, String descripcion) {
    return TestData.articulo(codigo, descripcion, TestData.unidad("Unidad " + codigo, 0), 10.0, 0.0);
  }

  /** A document of that kind, assigned to the cash desk when one is given. */
  static Documentos documento(String descripcion, TipoDocumento tipo, Cajas caja, long correlativo) {
    Documentos documento = TestData.documento(descripcion, tipo, correlativo, "CJ");
    if (caja != null) {
      AsignacionDocs asignacion = new AsignacionDocs();
      asignacion.setDocumento(documento);
      asignacion.setCaja(caja);
      asignacion.setPredeterminado(true);
      DBM.getDataBaseManager().getJpaController(AsignacionDocs.class).create(asignacion);
    }
    return documento;
  }

  /** A sale of one line left waiting on the cash desk, saved as the sales screen leaves it. */
  public static Ventas ventaEnEspera(Almacenes almacen, Cajas caja, Articulos articulo, double cantidad, double precio) {
    return venta(almacen, caja, articulo, cantidad, precio, TipoEstadoOpe.PENDIENTE);
  }

  /**
   * A sale of one line on the cash desk: PENDIENTE waits to be charged; OPERADO is paid in cash
   * (its payment a cash income of the amount), as the sales screen saves them.
   */
  static Ventas venta(Almacenes almacen, Cajas caja, Articulos articulo, double cantidad, double precio, TipoEstadoOpe estado) {
    Ventas venta = new Ventas();
    venta.setAlmacen(almacen);
    venta.setCliente(TestData.cliente("Cliente " + articulo.getCodigo(), null, null));
    venta.setFecha(SistemaSTM.getInstance().getDate());
    venta.setTipo(TipoOperacion.SALIDA);
    venta.setEstado(estado);
    venta.setMonto(cantidad * precio);
    venta.setMontoSer(0.0);
    venta.setDescuento(0.0);
    DetalleOperacion detalle = new DetalleOperacion();
    detalle.setProducto(articulo);
    detalle.setSalida(cantidad);
    detalle.setCosto(articulo.getCosto());
    detalle.setPrecio(precio);
    detalle.setDescuento(0.0, 2);
    OperacionesCaja operacioncaja = new OperacionesCaja();
    operacioncaja.setCaja(caja);
    operacioncaja.setFecha(venta.getFecha());
    operacioncaja.setEstado(estado);
    List<MovCaja> pago = null;
    if (estado == TipoEstadoOpe.OPERADO) {
      MovCaja efectivo = new MovCaja();
      efectivo.setOrden((short) 0);
      efectivo.setCaja(caja);
      efectivo.setFecha(venta.getFecha());
      efectivo.setIngreso(venta.getMonto());
      pago = new ArrayList<>(Arrays.asList(efectivo));
    }
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    jpa.setSaveData(venta, new ArrayList<>(Arrays.asList(detalle)), operacioncaja, pago);
    assertTrue(jpa.saveData());
    return venta;
  }

  /** Pays the next payment dialog that opens in cash: types the amount and presses Aceptar. */
  static void pay(Class<? extends Window> type, String efectivo) {
    TestStart.answer(type, dialog -> {
      JFormattedTextField text = (JFormattedTextField) field(dialog, "txtEfectivo");
      text.setText(efectivo);
      text.commitEdit();
      ((JButton) field(dialog, "btnAceptar")).doClick();
    });
  }

  /**
   * Answers the next search that opens: keeps the objects it lists in shown, and chooses the
   * one that passes the test (if any).
   */
  static void choose(List<Object> shown, Predicate<Object> test) {
    TestStart.answer(SearchForm.class, dialog -> {
      JTable lista = (JTable) field(dialog, "tabLista");
      ListTableModel model = (ListTableModel) lista.getModel();
      for (int row = 0; row < lista.getRowCount(); row++) {
        Object object = model.getRow(lista.convertRowIndexToModel(row));
        shown.add(object);
        if (test.test(object)) {
          lista.setRowSelectionInterval(row, row);
          lista.getActionMap().get("aceptar").actionPerformed(null);
          return;
        }
      }
      dialog.dispose();
    });
  }

  /** A private field of a screen (its models and tables). */
  public static Object field(Object owner, String name) {
    try {
      Field field = null;
      for (Class<?> type = owner.getClass(); field == null; type = type.getSuperclass()) {
        try {
          field = type.getDeclaredField(name);
        } catch (NoSuchFieldException ex) {
          if (type.getSuperclass() == null) {
            throw ex;
          }
        }
      }
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
