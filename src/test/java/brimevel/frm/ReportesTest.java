package brimevel.frm;

import static brimevel.frm.CajaTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.prd.ent.Articulos;
import brimevel.stm.SistemaSTM;

/** The reports: Kardex and Existencias, a site report, the serial history and printing. */
public class ReportesTest {

  private static Almacenes almacen;

  private static Articulos articulo;

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    CajaTest.sesion();
    almacen = CajaTest.almacen("h18 Almacen Reportes");
    // A product with stock and no price assigned.
    articulo = CajaTest.articulo("H18-RP1", "h18 Te Verde");
    entrada(almacen, articulo, 5);
  }

  /**
   * Existencias lists the product's stock of 5 and every cell of its row, the price ones too,
   * shows (issue 15: a product without price threw NullPointerException).
   */
  @Test
  public void existenciasListsTheStockOfAProductWithoutPrice() throws Exception {
    List<List<Object>> rows = reporte("Almacenes", "Existencias");
    assertEquals(1, rows.size());
    // Code, description, unit, ..., stock 5, cost 10.00, ..., cost investment 50.00, price 0.00.
    assertEquals("5", String.valueOf(rows.get(0).get(6)));
    assertEquals("50.0", String.valueOf(rows.get(0).get(9)));
    assertEquals("0.0", String.valueOf(rows.get(0).get(10)));
  }

  /** Kardex lists the product's entry of 5 in the warehouse. */
  @Test
  public void kardexListsTheMovementsOfTheProduct() throws Exception {
    List<List<Object>> rows = reporte("Almacenes", "Kardex");
    assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("h18 entrada") && String.valueOf(row.get(6)).equals("5.0")));
  }

  /**
   * Runs a report of that category for the test's warehouse and returns the cells of the rows
   * that name the test's product (every cell read, as painting the table does).
   */
  private static List<List<Object>> reporte(String categoria, String nombre) throws Exception {
    Component screen = TestStart.open("btnReportes");
    try {
      JComboBox<?> categorias = (JComboBox<?>) field(screen, "cmbCategoria");
      JComboBox<?> reportes = (JComboBox<?>) field(screen, "cmbReporte");
      JComboBox<?> datos = (JComboBox<?>) field(screen, "cmbDatos");
      TestStart.edt(() -> {
        select(categorias, categoria);
        select(reportes, nombre);
        select(datos, almacen.toString());
      });
      TestStart.toolbar("Cargar");
      List<List<Object>> found = new ArrayList<>();
      TestStart.edt(() -> {
        TableModel model = ((JTable) field(screen, "tabLista")).getModel();
        for (int r = 0; r < model.getRowCount(); r++) {
          List<Object> cells = new ArrayList<>();
          for (int c = 0; c < model.getColumnCount(); c++) {
            cells.add(model.getValueAt(r, c));
          }
          if (cells.toString().contains(articulo.getCodigo()) || cells.toString().contains(articulo.getDescripcion())) {
            found.add(cells);
          }
        }
      });
      assertTrue(nombre + " lists no row of the product", !found.isEmpty());
      return found;
    } finally {
      CajaTest.close(screen);
    }
  }

  static void select(JComboBox<?> combo, String text) {
    for (int i = 0; i < combo.getItemCount(); i++) {
      if (combo.getItemAt(i) != null && combo.getItemAt(i).toString().equals(text)) {
        combo.setSelectedIndex(i);
        return;
      }
    }
    throw new IllegalArgumentException(text);
  }

  /** An entry of that quantity of the product into the warehouse, as the entry screen saves it. */
  static OperacionesAlmacen entrada(Almacenes almacen, Articulos articulo, double cantidad) {
    OperacionesAlmacen entrada = new OperacionesAlmacen();
    entrada.setAlmacen(almacen);
    entrada.setFecha(SistemaSTM.getInstance().getDate());
    entrada.setTipo(TipoOperacion.ENTRADA);
    entrada.setEstado(TipoEstadoOpe.OPERADO);
    entrada.setObservaciones("h18 entrada");
    DetalleOperacion detalle = new DetalleOperacion();
    detalle.setProducto(articulo);
    detalle.setEntrada(cantidad);
    detalle.setCosto(articulo.getCosto());
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    jpa.setSaveData(entrada, new ArrayList<>(Arrays.asList(detalle)));
    assertTrue(jpa.saveData());
    return entrada;
  }
}
