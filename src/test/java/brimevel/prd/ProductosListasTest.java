/*
 * Drives the product list screens, mostly the same way PreciosTest does: open by button name, edit
 * cells, press Guardar, then query with filas. Master and detail screens (combos, costs by
 * product) pick their tables by model class, and detail rows are written into the blank last row.
 * The search test presses the toolbar Buscar on a second thread and drives the search window from
 * this one. ProductosTest is used for its button helper, and PreciosTest for its data and cell
 * helpers.
 */
package brimevel.prd;

import static brimevel.prd.CatalogosProductosTest.celda;
import static brimevel.prd.CatalogosProductosTest.fila;
import static brimevel.prd.CatalogosProductosTest.nuevo;
import static brimevel.prd.CatalogosProductosTest.tabla;
import static brimevel.prd.PreciosTest.eliminar;
import static brimevel.prd.PreciosTest.filas;
import static brimevel.prd.PreciosTest.valor;
import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.table.mod.DynamicTableModel;

import brimevel.TestStart;
import brimevel.com.DBM;
import brimevel.ent.Costos;
import brimevel.enu.TipoCosto;
import brimevel.frm.BusquedaForm;
import brimevel.frm.MainForm;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.DetalleCombo;
import brimevel.prd.enu.TipoPrecio;
import brimevel.tbm.AsignacionCostosTableModel;

/** The product lists: supplies, by-products, combos, costs by product and the product search. */
public class ProductosListasTest {

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
  }

  @Test
  public void suppliesAndByProductsAreCreatedEditedAndDeleted() throws Exception {
    // Each entry holds the button name, a name used both as the description prefix and as the JPQL
    // entity name, and a code prefix. The same scenario runs once for supplies and once for
    // by-products.
    for (String[] lista : new String[][]{{"btnInsumos", "Insumos", "INS"}, {"btnSubProductos", "SubProductos", "SUB"}}) {
      JInternalFrame pantalla = (JInternalFrame) TestStart.openAnew(lista[0]);
      JTable tabla = tabla(pantalla);
      for (String nombre : new String[]{"Uno", "Dos"}) {
        nuevo(tabla, lista[1] + " " + nombre);
        celda(tabla, fila(tabla, lista[1] + " " + nombre), "codigo", lista[2] + "-" + nombre);
        celda(tabla, fila(tabla, lista[1] + " " + nombre), "costo", "3.5");
      }
      TestStart.toolbar("Guardar");
      // lista[1] goes straight into the FROM clause, so it must equal the entity name exactly.
      String jpql = "SELECT CONCAT(p.codigo, ' ', p.descripcion, ' ', p.costo, ' ', p.estado) FROM "
          + lista[1] + " p WHERE p.codigo LIKE '" + lista[2] + "-%' ORDER BY p.codigo";
      // For the supplies this expects "[INS-Dos Insumos Dos 3.5 1, INS-Uno Insumos Uno 3.5 1]",
      // with each new row stored with estado 1.
      assertEquals("[" + lista[2] + "-Dos " + lista[1] + " Dos 3.5 1, " + lista[2] + "-Uno " + lista[1] + " Uno 3.5 1]", filas(jpql));

      celda(tabla, fila(tabla, lista[1] + " Uno"), "costo", "4");
      eliminar(tabla, lista[1] + " Dos");
      TestStart.toolbar("Guardar");
      // After the cost of Uno becomes 4 and Dos is deleted, one row remains, for example "[INS-Uno
      // Insumos Uno 4 1]".
      assertEquals("[" + lista[2] + "-Uno " + lista[1] + " Uno 4 1]", filas(jpql));
      TestStart.close(pantalla);
    }
  }

  @Test
  public void aComboHoldsTwoProducts() throws Exception {
    Articulos cafe = PreciosTest.articulo("CMB-CAFE", "Cafe de Combo", 2.0);
    Articulos pan = PreciosTest.articulo("CMB-PAN", "Pan de Combo", 1.0);
    JInternalFrame pantalla = (JInternalFrame) TestStart.openAnew("btnCombos");
    JTable combos = tablaDe(pantalla, Combos.class);
    TestStart.toolbar("Nuevo");
    // Nuevo leaves the new row selected; its view index is converted to the model index the cell
    // helpers expect.
    int fila = combos.convertRowIndexToModel(combos.getSelectedRow());
    celda(combos, fila, "Descripción", "Combo Desayuno");
    celda(combos, fila, "codigo", "CMB-DESAYUNO");
    TestStart.toolbar("Guardar");

    // Selecting the saved combo is what gives the detail table below a combo to attach its
    // products to.
    TestStart.edt(() -> combos.setRowSelectionInterval(combos.convertRowIndexToView(fila(combos, "Combo Desayuno")),
        combos.convertRowIndexToView(fila(combos, "Combo Desayuno"))));
    JTable productos = tablaDe(pantalla, DetalleCombo.class);
    // Each call writes to whatever row is last at that moment. The second product therefore relies
    // on the detail offering a new blank row after the first is filled.
    ponerDetalle(productos, cafe, 1.0);
    ponerDetalle(productos, pan, 2.0);
    TestStart.toolbar("Guardar");
    // CONCAT renders the quantities 1.0 and 2.0 as 1 and 2.
    assertEquals("[Cafe de Combo 1, Pan de Combo 2]", filas("SELECT CONCAT(d.idproducto.descripcion, ' ', d.cantidad)"
        + " FROM DetalleCombo d WHERE d.idcombo.codigo = 'CMB-DESAYUNO' ORDER BY d.idproducto.descripcion"));
    TestStart.close(pantalla);
  }

  @Test
  public void costsAreAssignedToAProduct() throws Exception {
    PreciosTest.articulo("ASC-1", "Producto con Costos", 50.0);
    Costos flete = costo("Flete ASC", TipoCosto.FIJO, 5.0);
    Costos seguro = costo("Seguro ASC", TipoCosto.PORCENTAJE, 2.0);
    Costos arancel = costo("Arancel ASC", TipoCosto.PORCENTAJE, 10.0);
    JInternalFrame pantalla = (JInternalFrame) TestStart.openAnew("btnAsgCostos");
    // Both tables of the screen pass the first test. Excluding AsignacionCostosTableModel keeps
    // the product table from being matched to the cost detail.
    JTable productos = TestStart.find(pantalla, JTable.class, t -> t.getModel() instanceof DynamicTableModel
        && !(t.getModel() instanceof AsignacionCostosTableModel));
    JTable costos = TestStart.find(pantalla, JTable.class, t -> t.getModel() instanceof AsignacionCostosTableModel);
    TestStart.edt(() -> {
      int vista = productos.convertRowIndexToView(fila(productos, "Producto con Costos"));
      productos.setRowSelectionInterval(vista, vista);
    });
    // A null quantity sets only the Descripción cell; costs are not given a quantity here.
    ponerDetalle(costos, flete, null);
    ponerDetalle(costos, seguro, null);
    TestStart.toolbar("Guardar");
    String jpql = "SELECT a.idcosto.descripcion FROM AsignacionCostos a WHERE a.idproducto.codigo = 'ASC-1' ORDER BY a.idcosto.descripcion";
    assertEquals("[Flete ASC, Seguro ASC]", filas(jpql));

    // The Seguro row is given Arancel in place, so the save must replace one assignment, not add a
    // second.
    valor(costos, fila(costos, seguro), "Descripción", arancel);
    // The detail is the table last used, as after a click in it.
    TestStart.edt(() -> {
      // The listeners are called directly, so this does not depend on the window really holding
      // focus.
      for (FocusListener foco : costos.getFocusListeners()) {
        foco.focusGained(new FocusEvent(costos, FocusEvent.FOCUS_GAINED));
      }
    });
    eliminar(costos, flete);
    TestStart.toolbar("Guardar");
    assertEquals("[Arancel ASC]", filas(jpql));
    TestStart.close(pantalla);
  }

  @Test
  public void theProductSearchOfTheToolbarFindsTheArticlesAndTheirPrices() throws Exception {
    Articulos tornillo = PreciosTest.articulo("BSQ-1", "Tornillo Buscado 3/8", 1.0);
    PreciosTest.articulo("BSQ-2", "Tuerca Buscada 3/8", 1.0);
    PreciosTest.articulo("BSQ-3", "Tornillo Buscado 1/2", 1.0);
    PreciosTest.asignar(tornillo, PreciosTest.precio("Precio Buscado", TipoPrecio.DIRECTO, 0.0), 2.25);
    List<String> encontrados = new ArrayList<>();
    List<String> precios = new ArrayList<>();

    // BusquedaForm stays in TestStart.KEEP only for this test; the finally below takes it out even
    // if the search fails.
    TestStart.KEEP.add(BusquedaForm.class);
    // The Buscar press is expected to return only once the search window closes. It therefore runs
    // on its own thread while this one finds and drives the window.
    Thread buscar = new Thread(() -> {
      try {
        TestStart.edt(() -> {
          // The toolbar searches products while no screen of the desktop is selected.
          MainForm.getInstance().getXTabbedPane().setSelectedIndex(0);
          if (MainForm.getInstance().getJPFrames().getSelectedFrame() != null) {
            MainForm.getInstance().getJPFrames().getSelectedFrame().setSelected(false);
          }
        });
        TestStart.toolbar("Buscar");
      } catch (Exception ex) {
        throw new IllegalStateException(ex);
      }
    });
    try {
      buscar.start();
      BusquedaForm form = null;
      // Polls up to 200 times at 50 ms, about ten seconds. If no window shows, form stays null and
      // the lookups below fail.
      for (int i = 0; i < 200 && form == null; i++) {
        Thread.sleep(50);
        for (Window window : Window.getWindows()) {
          if (window instanceof BusquedaForm && window.isShowing()) {
            form = (BusquedaForm) window;
          }
        }
      }
      BusquedaForm busqueda = form;
      TestStart.edt(() -> {
        JTextField texto = TestStart.find(busqueda, JTextField.class, t -> true);
        texto.setText("tornillo 3/8");
        // The Enter key release is dispatched straight to the field to start the search on the
        // typed words.
        texto.dispatchEvent(new KeyEvent(texto, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
            KeyEvent.VK_ENTER, '\n'));
        JTable datos = TestStart.find(busqueda, JTable.class, t -> t.getRowCount() > 0);
        encontrados.addAll(textos(datos));
        datos.setRowSelectionInterval(0, 0);
        // The first result is selected, and the prices table is then found as another table whose
        // cells include Precio Buscado.
        precios.addAll(textos(TestStart.find(busqueda, JTable.class, t -> t != datos && textos(t).contains("Precio Buscado"))));
        ProductosTest.boton(busqueda, "Cancelar");
      });
      // The wait for the Buscar thread is capped at 20 seconds after Cancelar is pressed.
      buscar.join(20000);
    } finally {
      TestStart.KEEP.remove(BusquedaForm.class);
    }
    assertEquals(true, encontrados.contains("Tornillo Buscado 3/8"));
    // Only the article holding both words is expected. A match on tornillo alone or on 3/8 alone
    // must not be listed.
    assertEquals(false, encontrados.contains("Tuerca Buscada 3/8") || encontrados.contains("Tornillo Buscado 1/2"));
    assertEquals(true, precios.contains("Precio Buscado"));
  }

  /** The first table of the screen over rows of that entity class. */
  static JTable tablaDe(Container pantalla, Class<?> clase) {
    // The data class is compared with ==, so a subclass of clase does not match.
    return TestStart.find(pantalla, JTable.class, t -> t.getModel() instanceof DynamicTableModel
        && ((DynamicTableModel) t.getModel()).getDataClass() == clase);
  }

  /** The chosen object (and quantity) in the blank last row of a detail. */
  static void ponerDetalle(JTable tabla, Object objeto, Double cantidad) throws Exception {
    TestStart.edt(() -> {
      // The last row of the detail is assumed to be the blank one waiting for input.
      int vista = tabla.getRowCount() - 1;
      DynamicTableModel modelo = (DynamicTableModel) tabla.getModel();
      tabla.setValueAt(objeto, vista, tabla.convertColumnIndexToView(modelo.getColumnIndex("Descripción")));
      if (cantidad != null) {
        tabla.setValueAt(cantidad, vista, tabla.convertColumnIndexToView(modelo.getColumnIndex("Cantidad")));
      }
    });
  }

  static List<String> textos(JTable tabla) {
    List<String> textos = new ArrayList<>();
    // A null table gives an empty list; String.valueOf turns empty cells into the text "null".
    for (int fila = 0; tabla != null && fila < tabla.getRowCount(); fila++) {
      for (int col = 0; col < tabla.getColumnCount(); col++) {
        textos.add(String.valueOf(tabla.getValueAt(fila, col)));
      }
    }
    return textos;
  }

  static Costos costo(String descripcion, TipoCosto tipo, Double valor) {
    Costos costo = new Costos();
    costo.setDescripcion(descripcion);
    costo.setTipo(tipo);
    costo.setValor(valor);
    DBM.getDataBaseManager().getJpaController(Costos.class).create(costo);
    return costo;
  }
}
