package brimevel.frm;

import static brimevel.frm.CajaTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.junit.BeforeClass;
import org.junit.Test;

import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Inventario;
import brimevel.com.DBM;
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

  private static Inventario stock(Almacenes almacen, Articulos articulo) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery("SELECT i FROM Inventario i WHERE i.idalmacen = :a AND i.idproducto = :p", Inventario.class)
          .setParameter("a", almacen).setParameter("p", articulo).getSingleResult();
    } finally {
      em.close();
    }
  }
}
