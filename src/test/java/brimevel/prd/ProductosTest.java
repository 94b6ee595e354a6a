/*
 * Fills the product record cards as a user would, then checks both the stored entity and the
 * prices the sales side reads. ficha presses Nuevo on a second thread, waits for the ObjectForm to
 * show, and runs the test's block against it through TestStart.edt. dato writes beside a label in
 * the card's SpanTable, and precio writes into the card's detail of price rows. producto and
 * precios read the result back afterwards. One test instead edits the article list and its price
 * table in place, and another checks the messages an empty card produces.
 */
package brimevel.prd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.enu.TipoEstado;
import nescer.table.frm.ObjectForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.spn.SpanTable;

import brimevel.Sistema;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Marcas;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoPrecio;
import brimevel.prd.enu.TipoUnidades;
import brimevel.stm.ent.Impuestos;
import brimevel.tbm.ArticulosTableModel;
import brimevel.tbm.AsignacionPreciosATableModel;
import brimevel.stm.enu.TipoImpuesto;
import brimevel.utl.Tools;

/** The product screens: the record cards, the plain product lists, combos and the search. */
public class ProductosTest {

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
  }

  @Test
  public void anArticleCardStoresItsDataAndTwoPricesOneByPercentageOverCost() throws Exception {
    Familias familia = new Familias();
    familia.setDescripcion("Familia Ficha");
    // PreciosTest.jpa() is used as a general controller to create the catalog rows the card's
    // combos will offer.
    PreciosTest.jpa().create(familia);
    Marcas marca = new Marcas();
    marca.setDescripcion("Marca Ficha");
    PreciosTest.jpa().create(marca);
    Unidades unidad = TestData.unidad("Unidad Ficha", 2);
    // The tax is marked HABILITADO before it is saved.
    Impuestos iva = new Impuestos(null, 1, "IVA Ficha", TipoImpuesto.IVA, 12.0);
    iva.setEstado(TipoEstado.HABILITADO);
    PreciosTest.jpa().create(iva);
    Precios directo = PreciosTest.precio("Precio Ficha Directo", TipoPrecio.DIRECTO, 0.0);
    Precios margen = PreciosTest.precio("Precio Ficha Margen", TipoPrecio.PORCENTAJE, 0.0);
    Double[] mostrado = new Double[1];

    // The previous unit setting is kept and restored in the finally, so later tests see it
    // unchanged even if the card fails.
    TipoUnidades antes = Sistema.getInstance().getTipoUnidades();
    // The card has a unit cell while the units go per product; the screen reads it as it opens.
    Sistema.getInstance().setTipoUnidades(TipoUnidades.POR_PRODUCTO);
    try {
      JInternalFrame pantalla = (JInternalFrame) TestStart.openAnew("btnArticulos");
      ficha(form -> {
        dato(form, " Codigo:", "ART-FICHA");
        dato(form, " Descripcion:", "Articulo de Ficha");
        // The family label is built from Sistema's family description, so it follows that setting.
        dato(form, " " + Sistema.getInstance().getFamiliaDescrip() + ":", familia);
        dato(form, " Marca:", marca);
        dato(form, " Unidad Medida:", unidad);
        dato(form, " Impuesto:", iva);
        dato(form, " Costo:", "20");
        JTable precios = detalle(form);
        // Rows 0 and 1 are view rows of the card's price detail: a direct price with its own sale
        // price, then a margin price.
        precio(precios, 0, "Descripción", directo);
        precio(precios, 0, "Precio Venta", 31.5);
        precio(precios, 1, "Descripción", margen);
        precio(precios, 1, "% Ganancia", 25.0);
        // The sale price is read right after the 25 % is entered. With a cost of 20 it is expected
        // to be 25.0, as asserted below.
        mostrado[0] = (Double) precios.getValueAt(1, precios.convertColumnIndexToView(
            ((DynamicTableModel) precios.getModel()).getColumnIndex("Precio Venta")));
        boton(form, "Aceptar");
      });
      TestStart.close(pantalla);
    } finally {
      Sistema.getInstance().setTipoUnidades(antes);
    }

    Articulos articulo = producto(Articulos.class, "ART-FICHA");
    assertEquals("Articulo de Ficha Familia Ficha Marca Ficha Unidad Ficha IVA Ficha 20.0",
        articulo.getDescripcion() + " " + articulo.getFamilia().getDescripcion() + " "
            + articulo.getMarca().getDescripcion() + " " + articulo.getUnidad().getDescripcion() + " "
            + articulo.getImpuesto().getNombre() + " " + articulo.getCosto());
    // 25 % over the cost of 20, shown in the card and read by the sales screens.
    assertEquals(Double.valueOf(25.0), mostrado[0]);
    // The direct price keeps its typed 31.5; the margin price is stored as 25.0.
    assertEquals("[Precio Ficha Directo 31.5, Precio Ficha Margen 25.0]", precios(articulo));
  }

  @Test
  public void aMarginOverCostGivesADirectPriceAndAPercentagePriceFollowsTheCost() throws Exception {
    PreciosTest.articulo("PCT-1", "Articulo Margen", 80.0);
    Precios directo = PreciosTest.precio("Precio Margen Directo", TipoPrecio.DIRECTO, 0.0);
    Precios margen = PreciosTest.precio("Precio Margen Porcentaje", TipoPrecio.PORCENTAJE, 0.0);
    JInternalFrame pantalla = (JInternalFrame) TestStart.openAnew("btnArticulos");
    JTable articulos = TestStart.find(pantalla, JTable.class, t -> t.getModel() instanceof ArticulosTableModel);
    JTable precios = TestStart.find(pantalla, JTable.class, t -> t.getModel() instanceof AsignacionPreciosATableModel);
    TestStart.edt(() -> {
      // Each price goes into the last (blank) row, and its margin into the row before, which is
      // the row just filled. This relies on a new blank row appearing once a description is set.
      // With a cost of 80, 50 % gives 120 and 30 % gives 104.
      int vista = articulos.convertRowIndexToView(CatalogosProductosTest.fila(articulos, "PCT-1"));
      articulos.setRowSelectionInterval(vista, vista);
      precio(precios, precios.getRowCount() - 1, "Descripción", directo);
      precio(precios, precios.getRowCount() - 2, "% Ganancia", 50.0);
      precio(precios, precios.getRowCount() - 1, "Descripción", margen);
      precio(precios, precios.getRowCount() - 2, "% Ganancia", 30.0);
    });
    TestStart.toolbar("Guardar");
    assertEquals("[Precio Margen Directo 120.0, Precio Margen Porcentaje 104.0]", precios(producto(Articulos.class, "PCT-1")));

    // With the cost raised to 100, the direct price stays at 120 while the percentage one follows:
    // 100 plus 30 % is 130.
    CatalogosProductosTest.celda(articulos, CatalogosProductosTest.fila(articulos, "PCT-1"), "Costo", "100");
    TestStart.toolbar("Guardar");
    assertEquals("[Precio Margen Directo 120.0, Precio Margen Porcentaje 130.0]", precios(producto(Articulos.class, "PCT-1")));
    TestStart.close(pantalla);
  }

  @Test
  public void aDerivedProductCardTakesItsBaseArticleAndAPrice() throws Exception {
    Articulos base = PreciosTest.articulo("BASE-DER", "Saco de Harina", 100.0);
    Precios precio = PreciosTest.precio("Precio Derivado", TipoPrecio.DIRECTO, 0.0);
    JInternalFrame pantalla = (JInternalFrame) TestStart.openAnew("btnDerivados");
    ficha(form -> {
      dato(form, " Producto Base:", base);
      dato(form, " Codigo:", "DER-LIBRA");
      dato(form, " Descripcion:", "Libra de Harina");
      dato(form, " Costo:", "1");
      // The cost and its percentage are both 1, read back as 1.0 and 1.0 below.
      dato(form, " %Costo:", "1");
      precio(detalle(form), 0, "Descripción", precio);
      precio(detalle(form), 0, "Precio Venta", 1.75);
      boton(form, "Aceptar");
    });
    TestStart.close(pantalla);

    Derivados derivado = producto(Derivados.class, "DER-LIBRA");
    assertEquals("Libra de Harina Saco de Harina 1.0 1.0", derivado.getDescripcion() + " "
        + derivado.getArticulo().getDescripcion() + " " + derivado.getCosto() + " " + derivado.getPorcentaje());
    assertEquals("[Precio Derivado 1.75]", precios(derivado));
  }

  @Test
  public void aServiceCardStoresItsDataAndAPrice() throws Exception {
    Precios precio = PreciosTest.precio("Precio Servicio", TipoPrecio.DIRECTO, 0.0);
    JInternalFrame pantalla = (JInternalFrame) TestStart.openAnew("btnServicios");
    ficha(form -> {
      dato(form, " Codigo:", "SRV-INST");
      dato(form, " Descripcion:", "Instalación");
      dato(form, " Costo:", "40");
      precio(detalle(form), 0, "Descripción", precio);
      precio(detalle(form), 0, "Precio Venta", 75.0);
      boton(form, "Aceptar");
    });
    TestStart.close(pantalla);

    Servicios servicio = producto(Servicios.class, "SRV-INST");
    assertEquals("Instalación 40.0", servicio.getDescripcion() + " " + servicio.getCosto());
    assertEquals("[Precio Servicio 75.0]", precios(servicio));
  }

  @Test
  public void anEmptyCardIsRefusedWithTheEntitysMessages() throws Exception {
    for (String boton : new String[]{"btnArticulos", "btnDerivados", "btnServicios"}) {
      // Only messages added after this point are checked, taken as a subList from the earlier
      // size.
      int antes = TestStart.MESSAGES.size();
      JInternalFrame pantalla = (JInternalFrame) TestStart.openAnew(boton);
      ficha(form -> {
        // Aceptar on the empty card must be refused; Cancelar then closes it so ficha can return.
        boton(form, "Aceptar");
        boton(form, "Cancelar");
      });
      String mensaje = TestStart.MESSAGES.subList(antes, TestStart.MESSAGES.size()).toString();
      assertTrue(boton + " " + mensaje, mensaje.contains("Debe especificar una Descripción"));
      // The messages must come from the entity with its own wording, not a raw validation text.
      assertTrue(boton + " " + mensaje, !mensaje.contains("Bean Validation"));
      TestStart.close(pantalla);
    }
  }

  /** What a test does in a record card. */
  interface Ficha {
    void llenar(ObjectForm form) throws Exception;
  }

  /**
   * Nuevo of the toolbar opens the record card of the screen in front; the block fills it in (on
   * the event dispatch thread) and presses its buttons. Returns when the card is closed.
   */
  static void ficha(Ficha ficha) throws Exception {
    TestStart.KEEP.add(ObjectForm.class);
    // A failure of the Nuevo thread is kept here and rethrown after the join, so it fails the test
    // instead of being lost on that thread.
    Exception[] fallo = new Exception[1];
    Thread nuevo = new Thread(() -> {
      try {
        TestStart.toolbar("Nuevo");
      } catch (Exception ex) {
        fallo[0] = ex;
      }
    });
    try {
      nuevo.start();
      ObjectForm form = null;
      // Polls for the card up to 200 times at 50 ms; a card that never shows leaves form null for
      // the block.
      for (int i = 0; i < 200 && form == null; i++) {
        Thread.sleep(50);
        for (Window window : Window.getWindows()) {
          if (window instanceof ObjectForm && window.isShowing()) {
            form = (ObjectForm) window;
          }
        }
      }
      ObjectForm abierta = form;
      TestStart.edt(() -> ficha.llenar(abierta));
      // Waits up to 20 seconds for the Nuevo press to return after the block has pressed the
      // card's buttons.
      nuevo.join(20000);
    } finally {
      TestStart.KEEP.remove(ObjectForm.class);
    }
    if (fallo[0] != null) {
      throw fallo[0];
    }
  }

  /** The value an editor gives, stored in the data cell to the right of the label. */
  static void dato(ObjectForm form, String etiqueta, Object valor) {
    // The label must match a cell exactly, including the leading space and trailing colon. The
    // value is written through the model to the next column, so no view conversion applies. An
    // unknown label ends in the AssertionError.
    SpanTable tabla = TestStart.find(form, SpanTable.class, t -> true);
    for (int fila = 0; fila < tabla.getModel().getRowCount(); fila++) {
      for (int col = 0; col < tabla.getModel().getColumnCount(); col++) {
        if (etiqueta.equals(tabla.getModel().getValueAt(fila, col))) {
          tabla.getModel().setValueAt(valor, fila, col + 1);
          return;
        }
      }
    }
    throw new AssertionError("Sin " + etiqueta);
  }

  static JTable detalle(ObjectForm form) {
    // The card is expected to hold one DynamicTableModel table, its price detail; the first found
    // is used.
    return TestStart.find(form, JTable.class, t -> t.getModel() instanceof DynamicTableModel);
  }

  /** The value an editor gives, stored in a row shown by the detail of the card. */
  static void precio(JTable tabla, int vista, String columna, Object valor) {
    // vista is already a view row; only the column, looked up by model name, is converted.
    tabla.setValueAt(valor, vista, tabla.convertColumnIndexToView(
        ((DynamicTableModel) tabla.getModel()).getColumnIndex(columna)));
  }

  static void boton(Component ventana, String texto) {
    // Clicks the first button whose text equals texto exactly.
    TestStart.find((java.awt.Container) ventana, JButton.class, b -> texto.equals(b.getText())).doClick();
  }

  static <T extends Productos> T producto(Class<T> clase, String codigo) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      // The class's simple name serves as the entity name. getSingleResult throws when no product,
      // or more than one, has the code.
      return em.createQuery("SELECT p FROM " + clase.getSimpleName() + " p WHERE p.codigo = :codigo", clase)
          .setParameter("codigo", codigo).getSingleResult();
    } finally {
      em.close();
    }
  }

  /** The product's prices, as the sales screens read them (Tools.getAsignacionPrecios), sorted. */
  static String precios(Productos producto) {
    List<String> precios = new ArrayList<>();
    // No warehouse is passed, and each value is formatted by getValorPrecio(2, 0.0) before
    // sorting.
    for (AsignacionPrecios asignacion : Tools.getAsignacionPrecios(producto, 1.0, null, null)) {
      precios.add(asignacion.getPrecio().getDescripcion() + " " + asignacion.getValorPrecio(2, 0.0));
    }
    precios.sort(null);
    return precios.toString();
  }
}
