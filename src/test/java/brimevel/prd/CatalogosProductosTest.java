package brimevel.prd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.table.mod.DynamicTableModel;

import brimevel.Sistema;
import brimevel.TestStart;
import brimevel.com.DBM;

/** The product catalogues edited in a list: families, categories, classes, brands and units. */
public class CatalogosProductosTest {

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
  }

  @Test
  public void eachCatalogueCreatesEditsAndDeletesItsRows() throws Exception {
    String[][] catalogos = {{"btnFamilias", "Familias"}, {"btnCategorias", "Categorias"},
        {"btnClases", "Clasificaciones"}, {"btnMarcas", "Marcas"}, {"btnUnidades", "Unidades"}};
    // The classes are a menu entry only while the "cladescrip" setting names them.
    Sistema.getInstance().setClaseDescrip("Clase");
    try {
      for (String[] catalogo : catalogos) {
        catalogo(catalogo[0], catalogo[1]);
      }
    } finally {
      Sistema.getInstance().setClaseDescrip(null);
    }
  }

  /** Two rows created, one edited and one deleted in the list the menu entry opens. */
  private static void catalogo(String boton, String entidad) throws Exception {
    String a = entidad + " Uno";
    String b = entidad + " Dos";
    JInternalFrame lista = (JInternalFrame) TestStart.openAnew(boton);
    JTable tabla = tabla(lista);
    nuevo(tabla, a);
    nuevo(tabla, b);
    if (entidad.equals("Unidades")) {
      for (String nombre : new String[]{a, b}) {
        celda(tabla, fila(tabla, nombre), "Decimales", "2");
        celda(tabla, fila(tabla, nombre), "Unidades", "1");
      }
    }
    TestStart.toolbar("Guardar");
    assertEquals(entidad, Arrays.asList(b, a), descripciones(entidad));

    celda(tabla, fila(tabla, a), "Descripción", a + " Editada");
    TestStart.edt(() -> tabla.setRowSelectionInterval(tabla.convertRowIndexToView(fila(tabla, b)), tabla.convertRowIndexToView(fila(tabla, b))));
    TestStart.toolbar("Eliminar");
    TestStart.toolbar("Guardar");
    assertEquals(entidad, Arrays.asList(a + " Editada"), descripciones(entidad));
    TestStart.close(lista);
  }

  @Test
  public void aBlankDescriptionIsRefusedWithTheEntitysMessage() throws Exception {
    JInternalFrame lista = (JInternalFrame) TestStart.openAnew("btnMarcas");
    JTable tabla = tabla(lista);
    nuevo(tabla, "Marca Vaciada");
    TestStart.toolbar("Guardar");
    int antes = TestStart.MESSAGES.size();

    celda(tabla, fila(tabla, "Marca Vaciada"), "Descripción", "");
    TestStart.toolbar("Guardar");
    assertTrue(TestStart.MESSAGES.subList(antes, TestStart.MESSAGES.size()).toString(),
        TestStart.MESSAGES.get(antes).endsWith(": Debe especificar una descripción\n"));
    TestStart.toolbar("Cancelar");
    assertEquals(Arrays.asList("Marca Vaciada"), descripciones("Marcas", "Marca Vaciada", ""));

    // A new row left blank stores nothing.
    TestStart.toolbar("Nuevo");
    TestStart.toolbar("Guardar");
    assertEquals(Arrays.asList("Marca Vaciada"), descripciones("Marcas", "Marca Vaciada", ""));
    TestStart.close(lista);
  }

  /** The list's table of a screen. */
  static JTable tabla(Container pantalla) {
    return TestStart.find(pantalla, JTable.class, t -> t.getModel() instanceof DynamicTableModel);
  }

  /** Nuevo of the toolbar, then the text typed in the description of the row it selects. */
  static void nuevo(JTable tabla, String texto) throws Exception {
    TestStart.toolbar("Nuevo");
    celda(tabla, tabla.convertRowIndexToModel(tabla.getSelectedRow()), "Descripción", texto);
  }

  /** Types the text in the cell of that column title, as a user ends an edit with Enter. */
  static void celda(JTable tabla, int fila, String columna, String texto) throws Exception {
    TestStart.edt(() -> {
      int col = tabla.convertColumnIndexToView(((DynamicTableModel) tabla.getModel()).getColumnIndex(columna));
      tabla.editCellAt(tabla.convertRowIndexToView(fila), col);
      Component editor = tabla.getEditorComponent();
      ((JTextField) editor).setText(texto);
      ((JTextField) editor).postActionEvent();
    });
  }

  /** The model row of the first cell that equals the value, or -1. */
  static int fila(JTable tabla, Object texto) {
    DynamicTableModel modelo = (DynamicTableModel) tabla.getModel();
    for (int row = 0; row < modelo.getRowCount(); row++) {
      for (int col = 0; col < modelo.getColumnCount(); col++) {
        if (texto.equals(modelo.getValueAt(row, col))) {
          return row;
        }
      }
    }
    return -1;
  }

  /** The descriptions of the entity's stored rows that begin with the prefix, or equal the other texts. */
  static List<String> descripciones(String entidad, String... textos) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      String prefijo = textos.length == 0 ? entidad + " " : textos[0];
      return em.createQuery("SELECT e.descripcion FROM " + entidad + " e WHERE e.descripcion LIKE :prefijo"
          + " OR e.descripcion IN :textos ORDER BY e.descripcion", String.class)
          .setParameter("prefijo", prefijo + "%").setParameter("textos", Arrays.asList(textos.length == 0 ? new String[]{prefijo} : textos))
          .getResultList();
    } finally {
      em.close();
    }
  }
}
