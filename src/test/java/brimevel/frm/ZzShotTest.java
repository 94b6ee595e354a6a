package brimevel.frm;

import java.awt.Component;
import javax.swing.JTable;
import org.junit.Test;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.cli.ent.Ventas;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;

public class ZzShotTest {
  @Test
  public void shot() throws Exception {
    TestStart.start();
    Cajas caja = CajaTest.caja("h18 Caja Foto");
    Almacenes almacen = CajaTest.almacen("h18 Almacen Foto");
    Documentos factura = CajaTest.documento("h18 Factura Foto", TipoDocumento.VENTA, caja, 900L);
    CajaTest.sesion(factura);
    Ventas venta = CajaTest.ventaEnEspera(almacen, caja, CajaTest.articulo("H18-FT1", "h18 Pan Foto"), 3, 30);
    Component screen = TestStart.open("btnCaja");
    JTable espera = (JTable) CajaTest.field(screen, "tabVentasEspera");
    TestStart.edt(() -> {
      for (int row = 0; row < espera.getRowCount(); row++) {
        if (((brimevel.tbm.VentasEsperaTableModel) espera.getModel()).getVenta(espera.convertRowIndexToModel(row)).getIdventa().equals(venta.getIdventa())) {
          espera.setRowSelectionInterval(row, row);
        }
      }
    });
    Thread.sleep(1500);
    new ProcessBuilder("import", "-display", ":105", "-window", "root", "/tmp/h18_caja.png").inheritIO().start().waitFor();
    CajaTest.close(screen);
    Component ing = TestStart.open("btnIngresos1");
    CajaTest.movimiento(ing, caja, "h18 Ingreso foto", null, "60");
    TestStart.toolbar("Guardar");
    java.util.List<Object> shown = new java.util.ArrayList<>();
    CajaTest.answer(nescer.table.frm.SearchForm.class, d -> {
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(d.getWidth(), d.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
      d.paint(img.getGraphics());
      javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/h18_buscar.png"));
      d.dispose();
    });
    TestStart.toolbar("Cargar");
    Thread.sleep(500);
  }
}
