/*
 * Drives the price screens of the running desktop and checks the database after each save. Each
 * test opens a screen by its toolbar button name and fills its JTable with the cell helpers from
 * CatalogosProductosTest and the ones below. It then presses Guardar and reads the stored rows
 * with a JPQL query through filas. Price assignments are also read back through
 * Tools.getAsignacionPrecios, so a test checks both the stored rows and what a sale would offer.
 * The other product tests import the static helpers here, so their signatures are shared.
 */
package brimevel.prd;

import static brimevel.prd.CatalogosProductosTest.celda;
import static brimevel.prd.CatalogosProductosTest.fila;
import static brimevel.prd.CatalogosProductosTest.nuevo;
import static brimevel.prd.CatalogosProductosTest.tabla;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JInternalFrame;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.JpaController;
import nescer.table.mod.DynamicTableModel;

import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.com.DBM;
import brimevel.enu.TipoCosto;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Precios;
import brimevel.prd.enu.TipoPrecio;
import brimevel.utl.Tools;

/** Price lists, prices by warehouse and the costs lists. */
public class PreciosTest {

  @BeforeClass
  public static void start() throws Exception {
    // TestStart.start runs once before any test of the class, so all tests here work against the
    // same started desktop.
    TestStart.start();
  }

  @Test
  public void priceListsAreCreatedEditedAndDeleted() throws Exception {
    JInternalFrame lista = (JInternalFrame) TestStart.openAnew("btnPrecios");
    JTable tabla = tabla(lista);
    // Each description ends in a suffix such as PT, AP or CT, so the LIKE filters of the queries
    // pick only this test's rows.
    nuevo(tabla, "Precio Lista PT");
    // valor, not celda, sets the tipo because the column takes the enum object a combo editor
    // would give, not typed text.
    valor(tabla, fila(tabla, "Precio Lista PT"), "tipo", TipoPrecio.DIRECTO);
    nuevo(tabla, "Precio Margen PT");
    valor(tabla, fila(tabla, "Precio Margen PT"), "tipo", TipoPrecio.PORCENTAJE);
    celda(tabla, fila(tabla, "Precio Margen PT"), "valor", "30");
    TestStart.toolbar("Guardar");
    // CONCAT renders DIRECTO as 1 and PORCENTAJE as 2. The 30 typed as text comes back as 30, and
    // the list price, never given a value, shows 0.
    assertEquals("[Precio Lista PT 1 0, Precio Margen PT 2 30]",
        filas("SELECT CONCAT(p.descripcion, ' ', p.tipo, ' ', p.valor) FROM Precios p WHERE p.descripcion LIKE 'Precio % PT' ORDER BY p.descripcion"));

    // One save both updates a row and removes another, so a single Guardar must do both.
    celda(tabla, fila(tabla, "Precio Lista PT"), "valor", "12.5");
    eliminar(tabla, "Precio Margen PT");
    TestStart.toolbar("Guardar");
    assertEquals("[Precio Lista PT 12.5]",
        filas("SELECT CONCAT(p.descripcion, ' ', p.valor) FROM Precios p WHERE p.descripcion LIKE 'Precio % PT'"));
    TestStart.close(lista);
  }

  @Test
  public void theSalesScreensReadThePricesOfTheirWarehouse() throws Exception {
    Articulos producto = articulo("AP-1", "Producto Precios Almacen", 10.0);
    Precios sala = precio("Precio Sala AP", TipoPrecio.DIRECTO, 0.0);
    Precios bodega = precio("Precio Bodega AP", TipoPrecio.DIRECTO, 0.0);
    asignar(producto, sala, 15.0);
    asignar(producto, bodega, 13.0);
    Almacenes norte = TestData.almacen("Almacen Norte AP");
    Almacenes sur = TestData.almacen("Almacen Sur AP");

    JInternalFrame lista = (JInternalFrame) TestStart.openAnew("btnAsgPrecios");
    JTable tabla = tabla(lista);
    // nuevaFila returns the model index of the new row, so both cells below land in the same row
    // even when the table is sorted.
    int fila = nuevaFila(tabla);
    valor(tabla, fila, "idprecio", sala);
    valor(tabla, fila, "idalmacen", norte);
    fila = nuevaFila(tabla);
    valor(tabla, fila, "idprecio", bodega);
    valor(tabla, fila, "idalmacen", sur);
    TestStart.toolbar("Guardar");
    // Each warehouse sees only the price tied to it, read for a quantity of 1.
    assertEquals(Arrays.asList("Precio Sala AP"), precios(producto, norte));
    assertEquals(Arrays.asList("Precio Bodega AP"), precios(producto, sur));

    // The bodega price moves to the north; the sala price, without warehouse, goes everywhere.
    valor(tabla, fila(tabla, bodega), "idalmacen", norte);
    // setRowSelectionInterval takes view indexes, so the model row found by fila is converted
    // first.
    TestStart.edt(() -> tabla.setRowSelectionInterval(tabla.convertRowIndexToView(fila(tabla, sala)),
        tabla.convertRowIndexToView(fila(tabla, sala))));
    TestStart.toolbar("Eliminar");
    TestStart.toolbar("Guardar");
    // precios sorts the names, so the expected order does not depend on the order the query
    // returns.
    assertEquals(Arrays.asList("Precio Bodega AP", "Precio Sala AP"), precios(producto, norte));
    assertEquals(Arrays.asList("Precio Sala AP"), precios(producto, sur));
    TestStart.close(lista);
  }

  @Test
  public void costsAreCreatedEditedAndDeleted() throws Exception {
    JInternalFrame lista = (JInternalFrame) TestStart.openAnew("btnCostos");
    JTable tabla = tabla(lista);
    nuevo(tabla, "Flete CT");
    // FIJO is stored as 1 and PORCENTAJE as 2, as the expected text below shows.
    valor(tabla, fila(tabla, "Flete CT"), "tipo", TipoCosto.FIJO);
    celda(tabla, fila(tabla, "Flete CT"), "valor", "5");
    nuevo(tabla, "Arancel CT");
    valor(tabla, fila(tabla, "Arancel CT"), "tipo", TipoCosto.PORCENTAJE);
    celda(tabla, fila(tabla, "Arancel CT"), "valor", "12");
    TestStart.toolbar("Guardar");
    assertEquals("[Arancel CT 2 12, Flete CT 1 5]",
        filas("SELECT CONCAT(c.descripcion, ' ', c.tipo, ' ', c.valor) FROM Costos c WHERE c.descripcion LIKE '% CT' ORDER BY c.descripcion"));

    // As with the prices, one Guardar must apply the new value of 7 and the removal of Arancel CT
    // together.
    celda(tabla, fila(tabla, "Flete CT"), "valor", "7");
    eliminar(tabla, "Arancel CT");
    TestStart.toolbar("Guardar");
    assertEquals("[Flete CT 1 7]",
        filas("SELECT CONCAT(c.descripcion, ' ', c.tipo, ' ', c.valor) FROM Costos c WHERE c.descripcion LIKE '% CT'"));
    TestStart.close(lista);
  }

  /** A line without a price assignment yet (as brought back from the database) takes the tier its quantity reaches. */
  @Test
  public void aLineWithoutAssignmentTakesThePriceOfTheTierItsQuantityReaches() throws Exception {
    Articulos producto = articulo("TR-1", "Producto Tramo TR", 5.0);
    TestData.precio(producto, "Precio Tramo TR", 8.5, 12.0);
    DetalleOperacion detalle = new DetalleOperacion();
    detalle.setProducto(producto);
    // The line's quantity of 12.0 is the same figure passed alongside the 8.5 price above, so the
    // line is expected to take 8.5.
    Tools.asignarCantidad(detalle, 12.0, null);
    assertEquals(Double.valueOf(8.5), detalle.getPrecio());
  }

  /** The value a cell's editor (a combo box) gives, stored in the cell of that column. */
  static void valor(JTable tabla, int fila, String columna, Object valor) throws Exception {
    // fila is a model row and columna a model column name resolved by
    // DynamicTableModel.getColumnIndex. Both are converted to view indexes because
    // JTable.setValueAt takes view indexes; without that, a sorted table or moved column would get
    // the wrong cell.
    TestStart.edt(() -> tabla.setValueAt(valor, tabla.convertRowIndexToView(fila),
        tabla.convertColumnIndexToView(((DynamicTableModel) tabla.getModel()).getColumnIndex(columna))));
  }

  /** Nuevo of the toolbar; the model row it selects. */
  static int nuevaFila(JTable tabla) throws Exception {
    TestStart.toolbar("Nuevo");
    int[] fila = new int[1];
    TestStart.edt(() -> {
      // getCellEditor is used without a null check, so Nuevo is expected to leave an editor open.
      // Cancelling it drops its pending value so it cannot overwrite the cells set next. The
      // one-slot array carries the index out of the lambda.
      tabla.getCellEditor().cancelCellEditing();
      fila[0] = tabla.convertRowIndexToModel(tabla.getSelectedRow());
    });
    return fila[0];
  }

  /** Selects the row holding the value and takes it out with Eliminar. */
  static void eliminar(JTable tabla, Object valor) throws Exception {
    TestStart.edt(() -> {
      int vista = tabla.convertRowIndexToView(fila(tabla, valor));
      tabla.setRowSelectionInterval(vista, vista);
    });
    TestStart.toolbar("Eliminar");
  }

  /** The prices (sorted) a sale in that warehouse offers for the product: Tools.getAsignacionPrecios. */
  static List<String> precios(Articulos producto, Almacenes almacen) {
    List<String> precios = new ArrayList<>();
    // The quantity is fixed at 1.0 and the third argument is null; only the product and warehouse
    // vary.
    for (AsignacionPrecios asignacion : Tools.getAsignacionPrecios(producto, 1.0, null, almacen)) {
      precios.add(asignacion.getPrecio().getDescripcion());
    }
    // sort(null) uses the natural String order.
    precios.sort(null);
    return precios;
  }

  static String filas(String jpql) {
    // Each call opens a new EntityManager and closes it in finally, even when the query fails.
    // getResultList().toString() gives the bracketed, comma-separated text the assertions compare
    // with.
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.createQuery(jpql).getResultList().toString();
    } finally {
      em.close();
    }
  }

  static JpaController jpa() {
    // The controller is requested for Precios, yet create is also called through it for
    // AsignacionPrecios here and for Familias, Marcas and Impuestos in ProductosTest.
    return DBM.getDataBaseManager().getJpaController(Precios.class);
  }

  static Articulos articulo(String codigo, String descripcion, Double costo) {
    // No third value is given and the last one is 0.0; only the code, description and cost vary
    // between callers.
    return TestData.articulo(codigo, descripcion, null, costo, 0.0);
  }

  static Precios precio(String descripcion, TipoPrecio tipo, Double valor) {
    Precios precio = new Precios();
    precio.setDescripcion(descripcion);
    precio.setTipo(tipo);
    precio.setValor(valor);
    jpa().create(precio);
    return precio;
  }

  static void asignar(Articulos producto, Precios precio, Double valor) {
    AsignacionPrecios asignacion = new AsignacionPrecios(producto);
    asignacion.setPrecio(precio);
    asignacion.setValor(valor, 2);
    jpa().create(asignacion);
  }

}
