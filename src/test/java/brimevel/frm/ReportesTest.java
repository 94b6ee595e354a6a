/*
 * Exercises the report screens and table models against the shared test database. The class setup
 * starts the program, opens a session and puts 5 units of one product into one warehouse, and
 * several tests read that stock back through a report. Screen tests open a toolbar button through
 * TestStart, pick combo entries on the event thread with select, press Cargar and read the table
 * model's cells; model tests build a table model directly and call cargarDatos. Data is written
 * through OperacionesJPA as the entry screen writes it (entrada, operacion), or with plain JPA
 * transactions. almacen and articulo are static and shared by every test, so they must exist
 * before any test that filters by them runs.
 */
package brimevel.frm;

import static brimevel.frm.CajaTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.print.bns.PrinterDoco;
import nescer.print.utl.PrintTools;

import brimevel.Sistema;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.enu.TipoCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ctr.OperacionesJPA;
import brimevel.ent.DetalleOrdenCompra;
import brimevel.ent.OrdenesCompra;
import brimevel.ent.StockAlmacen;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Series;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoEstadoSer;
import brimevel.rpt.DetalleOrdenCompraTM;
import brimevel.rpt.ExistenciasTM;
import brimevel.rpt.StockAlmacenTM;
import brimevel.spm.CajaVentaSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;

/** The reports: Kardex and Existencias, a site report, the serial history and printing. */
public class ReportesTest {

  /**
   * Warehouse created once in start; reporte, operacion and the purchase order test all write to
   * it or filter by it, so rows from every test that uses it pile up in the same warehouse.
   */
  private static Almacenes almacen;

  /**
   * Product RP1 with its entry of 5; reporte keeps only the rows whose cells mention its code or
   * its description.
   */
  private static Articulos articulo;

  /**
   * Runs once before any test; TestStart.start and CajaTest.sesion come first because every data
   * call after them goes through DBM and the open session.
   */
  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    CajaTest.sesion();
    almacen = TestData.almacen("Almacen Reportes");
    // A product with stock and no price assigned.
    articulo = CajaTest.articulo("RP1", "Te Verde");
    // This entry of 5 is the stock and the movement that the Existencias and Kardex tests read
    // back.
    entrada(almacen, articulo, 5);
  }

  /**
   * Existencias lists the product's stock of 5 and every cell of its row, the price ones too,
   * shows (a product without price must not throw NullPointerException).
   */
  @Test
  public void existenciasListsTheStockOfAProductWithoutPrice() throws Exception {
    // Only rows naming RP1 come back from reporte, so a size of 1 means the report lists the
    // product once in this warehouse.
    List<List<Object>> rows = reporte("Almacenes", "Existencias");
    assertEquals(1, rows.size());
    // Code, description, unit, ..., stock 5, cost 10.00, ..., cost investment 50.00, price 0.00.
    assertEquals("5", String.valueOf(rows.get(0).get(6)));
    // Compared as text, so a Double of 50.0 passes; a value that prints in another form, such as
    // 50.00, fails the check.
    assertEquals("50.0", String.valueOf(rows.get(0).get(9)));
    // A missing price must reach the cell as 0.0; String.valueOf of a null cell gives "null" and
    // fails here.
    assertEquals("0.0", String.valueOf(rows.get(0).get(10)));
  }

  /**
   * Stock por Asignación orders the maximum 1.1 less the stock 0.3: 0.8, not 0.81 (the limits
   * were taken at their binary value and rounded up).
   */
  @Test
  public void theStockReportOrdersTheMaximumLessTheStock() throws Exception {
    Almacenes bodega = TestData.almacen("Almacen Stock");
    Articulos clavo = TestData.articulo("ST1", "Clavo", 1.0);
    // Stock of 0.3 enters the new warehouse, below the minimum of 0.5 set on the stock limits
    // below.
    entrada(bodega, clavo, 0.3);
    StockAlmacen stock = new StockAlmacen();
    stock.setAlmacen(bodega);
    stock.setProducto(clavo);
    stock.setTiempoSolicitud(1);
    stock.setTiempoEntrega(1);
    stock.setMinimo(0.5);
    stock.setMaximo(1.1);
    // The limits row for this product and warehouse is saved before the model loads, so
    // cargarDatos can read it.
    DBM.getDataBaseManager().getJpaController(StockAlmacen.class).create(stock);
    StockAlmacenTM modelo = new StockAlmacenTM(false);
    // Loading only this fresh warehouse keeps other tests' limits out of the single row counted
    // next.
    modelo.cargarDatos(bodega);
    assertEquals(1, modelo.getRowCount());
    // A delta of 0.0 demands exactly the double 0.8 in column 8, the quantity to order: 1.1 less
    // 0.3.
    assertEquals(0.8, (Double) modelo.getValueAt(0, 8), 0.0);
  }

  /** The report of purchase orders lists an order saved without a supplier, with no supplier shown. */
  @Test
  public void anOrderWithoutSupplierIsListed() throws Exception {
    // The id comes from DBM's id allocation and is handed to the constructor before the order is
    // persisted; no supplier is ever set on it.
    OrdenesCompra orden = new OrdenesCompra(DBM.getDataBaseManager().getIdClass(OrdenesCompra.class));
    orden.setAlmacen(almacen);
    orden.setNumero(1L);
    orden.setFecha(SistemaSTM.getInstance().getDate());
    DetalleOrdenCompra linea = new DetalleOrdenCompra();
    linea.setOrdenCompra(orden);
    linea.setOrden((short) 1);
    linea.setProducto(articulo);
    linea.setCantidad(2.0);
    linea.setPrecio(3.0);
    // Order and line are persisted in one transaction, so both rows exist together when the model
    // reads them.
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      em.getTransaction().begin();
      em.persist(orden);
      em.persist(linea);
      em.getTransaction().commit();
    } finally {
      em.close();
    }
    DetalleOrdenCompraTM modelo = new DetalleOrdenCompraTM();
    // The order's own date bounds both ends of the range, so only orders of that day load.
    modelo.cargarDatos(orden.getFecha(), orden.getFecha());
    List<Object> fila = new ArrayList<>();
    for (int c = 0; c < modelo.getColumnCount(); c++) {
      // The code takes the last row as this order's line; the cells of that row are copied into
      // fila.
      fila.add(modelo.getValueAt(modelo.getRowCount() - 1, c));
    }
    // Column 5 holds the product code and column 3 the supplier, which stays null for an order
    // saved without one.
    assertEquals(articulo.getCodigo(), fila.get(5));
    assertNull(fila.get(3));
  }

  /**
   * Without IVA, the cost investment of 25 units of a box of 12 at 24.00 counts the leftover unit
   * too: 50.00 without IVA (the unit was left out).
   */
  @Test
  public void existenciasWithoutIvaCountTheLeftoverUnits() throws Exception {
    // 25 units taken in while the unit holds one, then the unit made a box of 12.
    Unidades caja = TestData.unidad("Caja de 12", 0);
    Almacenes otro = TestData.almacen("Almacen Cajas");
    // 25 units enter at a cost of 24.00 while the unit still counts one each.
    entrada(otro, TestData.articulo("RP3", "Te en Caja", caja, 24.0, 24.0), 25);
    // Only after the entry is the unit made a box of 12, so the 25 units become 2 boxes and 1 unit
    // left over; at 24.00 a box, each unit is worth 2.00.
    caja.setUnidades(12.0);
    DBM.getDataBaseManager().getJpaController(Unidades.class).edit(caja);
    ExistenciasTM modelo = new ExistenciasTM(true);
    // Loaded on the event thread, with the system date as the cut-off date.
    TestStart.edt(() -> modelo.cargarDatos(otro, SistemaSTM.getInstance().getDate()));
    int columna = 0;
    // The column is found by its header rather than by index, walking the headers until Inversion
    // Costo.
    while (!modelo.getColumnName(columna).equals("Inversion Costo")) {
      columna++;
    }
    // 25 units at 2.00 are 50.00 with IVA; counting only the 24 units of the two boxes would give
    // 48.00. Dividing by the IVA factor takes the tax out.
    assertEquals(50 / Sistema.getInstance().getIVAbig().doubleValue(), (Double) modelo.getValueAt(0, columna), 0.01);
  }

  /** Kardex lists the product's entry of 5 in the warehouse. */
  @Test
  public void kardexListsTheMovementsOfTheProduct() throws Exception {
    List<List<Object>> rows = reporte("Almacenes", "Kardex");
    // Column 6 of a Kardex row holds the quantity, and the row must also carry the "entrada" text
    // that entrada writes as observations; the rows go in the message so a failure shows what was
    // listed.
    assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("entrada") && String.valueOf(row.get(6)).equals("5.0")));
  }

  /**
   * Informes lists a site report compiled from the test's JRXML and fills it from the database:
   * the viewer shows the cash desk its query reads.
   */
  @Test
  public void aSiteReportIsFilledFromTheDatabase() throws Exception {
    // The cash desk the report's query finds through the caja parameter's default value.
    TestData.caja("Caja Informe", TipoCaja.CENTRAL);
    File carpeta = new File(Sistema.getInstance().getPathInformes());
    carpeta.mkdirs();
    File jrxml = new File(carpeta, "cajas.jrxml");
    // caja is not for prompting and defaults to "Caja Informe", so the query selects only that
    // desk whatever the screen gives for desde and hasta.
    Files.writeString(jrxml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"cajas\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">\n"
        + "<parameter name=\"desde\" class=\"java.util.Date\"/>\n"
        + "<parameter name=\"hasta\" class=\"java.util.Date\"/>\n"
        + "<parameter name=\"caja\" class=\"java.lang.String\" isForPrompting=\"false\"><defaultValueExpression><![CDATA[\"Caja Informe\"]]></defaultValueExpression></parameter>\n"
        + "<queryString><![CDATA[SELECT descripcion FROM cajas WHERE descripcion = $P{caja}]]></queryString>\n"
        + "<field name=\"descripcion\" class=\"java.lang.String\"/>\n"
        + "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
        + "<textFieldExpression><![CDATA[$F{descripcion}]]></textFieldExpression></textField></band></detail>\n"
        + "</jasperReport>\n");
    File jasper = new File(carpeta, "cajas.jasper");
    // Compiled beside the source in the reports folder; the Informes combo is then expected to
    // list it as "cajas".
    JasperCompileManager.compileReportToFile(jrxml.getPath(), jasper.getPath());
    Component screen = TestStart.open("btnInformes");
    try {
      TestStart.edt(() -> select((JComboBox<?>) field(screen, "cmbInforme"), "cajas"));
      TestStart.toolbar("Cargar");
      JasperViewer viewer = TestStart.waitFor(JasperViewer.class);
      // The filled print is reached through the viewer's viewer field and that field's
      // viewerContext, both read by reflection with field.
      JasperPrint print = ((JRViewerController) field(field(viewer, "viewer"), "viewerContext")).getJasperPrint();
      TestStart.edt(viewer::dispose);
      List<String> textos = new ArrayList<>();
      // Every text element of every page is collected; the detail band holds one text field, so
      // each row of the query yields one text.
      for (JRPrintPage page : print.getPages()) {
        for (JRPrintElement element : page.getElements()) {
          if (element instanceof JRPrintText) {
            textos.add(((JRPrintText) element).getFullText());
          }
        }
      }
      // A single text means the query returned exactly the one desk.
      assertEquals(Arrays.asList("Caja Informe"), textos);
    } finally {
      TestStart.close(screen);
      // Both report files are removed in finally, so the reports folder loses cajas even when an
      // assertion fails.
      jrxml.delete();
      jasper.delete();
    }
  }

  /** Kardex Serie lists the entry and the exit of a serial number. */
  @Test
  public void theSerialHistoryListsItsOperations() throws Exception {
    Articulos conserie = CajaTest.articulo("SR1", "Telefono");
    Series serie = new Series();
    serie.setProducto(conserie);
    serie.setNumero("SN0001");
    serie.setEstado(TipoEstadoSer.EN_ALMACEN);
    // The serial enters and then leaves; its state is changed on the same Series object between
    // the two saves.
    operacion(TipoOperacion.ENTRADA, "entrada serie", conserie, serie);
    serie.setEstado(TipoEstadoSer.FUERA_ALMACEN);
    operacion(TipoOperacion.SALIDA, "salida serie", conserie, serie);
    Component screen = TestStart.open("btnSeries");
    try {
      JTextField numero = (JTextField) field(screen, "txtSerie");
      TestStart.edt(() -> {
        numero.setText("SN0001");
        // The release of Enter on the field is what the test uses to start the search, sent on the
        // event thread as a key event.
        numero.dispatchEvent(new KeyEvent(numero, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
      });
      TableModel movimientos = ((JTable) field(screen, "tabMovimientos")).getModel();
      assertEquals(2, movimientos.getRowCount());
      // Rows come entry first, then exit; column 6 shows each operation's observations.
      assertEquals("entrada serie", movimientos.getValueAt(0, 6));
      assertEquals("salida serie", movimientos.getValueAt(1, 6));
    } finally {
      TestStart.close(screen);
    }
  }

  /**
   * Imprimir on a charged sale, whose document prints as a ticket on a printer this machine does
   * not have, writes the ticket with the sale's line to Impresiones/.
   */
  @Test
  public void aPrintedSaleWritesItsLinesToTheOutputFolder() throws Exception {
    Cajas caja = TestData.caja("Caja Imprimir", TipoCaja.CENTRAL);
    // Document number 301 is the same as the sale's number set below, so the cash screen can find
    // the sale by document and number.
    Documentos factura = CajaTest.documento("Ticket", TipoDocumento.VENTA, caja, 301L);
    Ventas venta = CajaTest.ventaEnEspera(almacen, caja, CajaTest.articulo("PR1", "Pan Dulce"), 4, 2.5);
    venta.setDocumento(factura);
    venta.setNumero(301L);
    venta.setEstado(TipoEstadoOpe.OPERADO);
    DBM.getDataBaseManager().getJpaController(Ventas.class).edit(venta);
    // The template sits in the working folder; the detail line pads the quantity to 4 and the
    // amount to 8 characters, right-aligned.
    File plantilla = new File("ticket.xdco").getAbsoluteFile();
    Files.writeString(plantilla.toPath(), "<ticket width=\"40\"><header><line>{DOCUMENTO} No. {NUMERO}</line></header>"
        + "<detail><line>{codigo} {descripcion} {cantidad|4|R|0.##} {monto|8|R|#,##0.00}</line></detail>"
        + "<footer><line>TOTAL: {TOTAL|8|R|#,##0.00}</line></footer></ticket>");
    PrinterDoco printerdoco = new PrinterDoco();
    printerdoco.setDocumento(factura.getFileName());
    printerdoco.setDoco(plantilla.getPath());
    // With this printer name the ticket is expected as a file in Impresiones, as the assertions
    // below require.
    printerdoco.setImpresora("impresora inexistente");
    PrintTools.savePrinterDoco(DBM.getDataBaseManager().getPrinterDocoPath(), factura.getFileName(), printerdoco);
    File salida = new File("Impresiones");
    // Files already in Impresiones are remembered, so only the file this print adds is read.
    Set<File> antes = new HashSet<>(Arrays.asList(salida.exists() ? salida.listFiles() : new File[0]));
    Component screen = TestStart.open("btnCaja");
    try {
      CajaVentaSpanModel cabecera = (CajaVentaSpanModel) field(screen, "modeloVenta");
      TestStart.edt(() -> {
        // Row 0 of the header model takes the document in column 1 and the number in column 2, as
        // a user would pick them.
        cabecera.setValueAt(factura, 0, 1);
        cabecera.setValueAt(301L, 0, 2);
      });
      // When the screen holds a docList, the test expects Imprimir to open an options menu; opcion
      // answers it with this document's entry.
      if (field(screen, "docList") != null) {
        HerramientasTest.opcion("Imprimir " + factura);
      }
      TestStart.toolbar("Imprimir");
    } finally {
      TestStart.close(screen);
      plantilla.delete();
      // The saved printer setting is an .xml file named after the document; it is removed with the
      // template so no other test prints through it.
      new File(DBM.getDataBaseManager().getPrinterDocoPath(), factura.getFileName() + ".xml").delete();
    }
    List<File> nuevos = new ArrayList<>(Arrays.asList(salida.listFiles()));
    nuevos.removeAll(antes);
    // Exactly one new file is expected; more would mean several tickets were written.
    assertEquals(1, nuevos.size());
    String ticket = Files.readString(nuevos.get(0).toPath());
    nuevos.get(0).delete();
    assertTrue(ticket, ticket.contains("No. 301"));
    // 4 units at 2.5 give a line amount of 10.00; the regex allows any padding between the fields.
    assertTrue(ticket, ticket.matches("(?s).*PR1 Pan Dulce\\s+4\\s+10\\.00.*"));
    assertTrue(ticket, ticket.matches("(?s).*TOTAL:\\s+10\\.00.*"));
  }

  /** An operation of one line, of one unit with that serial number, saved as its screen saves it. */
  private static void operacion(TipoOperacion tipo, String observaciones, Articulos articulo, Series serie) {
    OperacionesAlmacen operacion = new OperacionesAlmacen();
    operacion.setAlmacen(almacen);
    operacion.setFecha(SistemaSTM.getInstance().getDate());
    operacion.setTipo(tipo);
    operacion.setEstado(TipoEstadoOpe.OPERADO);
    operacion.setObservaciones(observaciones);
    DetalleOperacion detalle = new DetalleOperacion();
    detalle.setProducto(articulo);
    // ENTRADA books the unit as entry; any other type, SALIDA here, books it as exit.
    if (tipo == TipoOperacion.ENTRADA) {
      detalle.setEntrada(1.0);
    } else {
      detalle.setSalida(1.0);
    }
    detalle.setCosto(articulo.getCosto());
    // The line carries the serial as text, and the Series list passed next is saved with the
    // operation.
    detalle.setSerie(serie.getNumero());
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    jpa.setSaveData(operacion, new ArrayList<>(Arrays.asList(detalle)));
    jpa.setSeriesList(new ArrayList<>(Arrays.asList(serie)));
    // saveData reports success as a boolean, so a failed save fails the test at once.
    assertTrue(jpa.saveData());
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
      // The three combos are set on the event thread in the order a user would choose them:
      // category, report, then data.
      TestStart.edt(() -> {
        select(categorias, categoria);
        select(reportes, nombre);
        select(datos, almacen.toString());
      });
      TestStart.toolbar("Cargar");
      List<List<Object>> found = new ArrayList<>();
      // Cells are read on the event thread, calling getValueAt for every column, so a cell that
      // throws fails the report here.
      TestStart.edt(() -> {
        TableModel model = ((JTable) field(screen, "tabLista")).getModel();
        for (int r = 0; r < model.getRowCount(); r++) {
          List<Object> cells = new ArrayList<>();
          for (int c = 0; c < model.getColumnCount(); c++) {
            cells.add(model.getValueAt(r, c));
          }
          // A row counts when its text contains the code or the description of the shared product.
          if (cells.toString().contains(articulo.getCodigo()) || cells.toString().contains(articulo.getDescripcion())) {
            found.add(cells);
          }
        }
      });
      assertTrue(nombre + " lists no row of the product", !found.isEmpty());
      return found;
    } finally {
      TestStart.close(screen);
    }
  }

  /**
   * Selects the first item whose toString equals the text and returns; null items are skipped, and
   * no match throws IllegalArgumentException carrying the text. Callers here run it inside
   * TestStart.edt.
   */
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
    // Dated with the system date, so reports bounded by today's date list it.
    entrada.setFecha(SistemaSTM.getInstance().getDate());
    entrada.setTipo(TipoOperacion.ENTRADA);
    entrada.setEstado(TipoEstadoOpe.OPERADO);
    entrada.setObservaciones("entrada");
    DetalleOperacion detalle = new DetalleOperacion();
    detalle.setProducto(articulo);
    detalle.setEntrada(cantidad);
    // The line is costed at the product's own cost, the basis of the cost investment the
    // Existencias tests check.
    detalle.setCosto(articulo.getCosto());
    OperacionesJPA jpa = new OperacionesJPA(DBM.getDataBaseManager());
    jpa.setSaveData(entrada, new ArrayList<>(Arrays.asList(detalle)));
    assertTrue(jpa.saveData());
    // Returned so a caller can reach the saved operation.
    return entrada;
  }
}
