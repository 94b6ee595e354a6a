/*
 * Drives the Administración screens as a user would, then checks what they stored. Each test opens
 * a screen by its menu command through TestStart, writes cells with JTable.setValueAt inside
 * TestStart.edt, and presses toolbar buttons by their text: Nuevo before typing a new row, Guardar
 * before closing. Results are read back with list, a JPQL query on an EntityManager of its own, or
 * from the menu a later login shows. The helpers find rows by the value a column shows and convert
 * between model and view indices, so a sorted or filtered table still hits the intended row. All
 * tests share the program started once in start.
 */
package brimevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.swing.JInternalFrame;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import nescer.system.bns.MenuData;
import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.table.enu.DataState;
import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;

import brimevel.bns.CategoriaReporte;
import brimevel.bns.MenuList;
import brimevel.bns.ReportesList;
import brimevel.com.DBM;
import brimevel.enu.TipoGasto;
import brimevel.enu.TipoMoneda;
import brimevel.fel.TipoAfiliacion;
import brimevel.frm.MainForm;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.ent.Permisos;
import brimevel.stm.ent.Terminales;
import brimevel.stm.enu.TipoDatos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoGrupo;
import brimevel.stm.enu.TipoImpuesto;
import brimevel.stm.enu.TipoIndicador;
import brimevel.stm.enu.TipoUsuario;

/** The Administración menu: properties, groups and their permissions, users and the catalogues. */
public class AdministracionTest {

  /**
   * Runs once for the class, before any test, so every test works on the same started program and
   * database.
   */
  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
  }

  @Test
  public void propiedadesSavesAValueThatSistemaAndTheMenuReadBack() throws Exception {
    // Kept so the finally block puts the original caption back even when an assertion fails, since
    // later code reads the same Sistema value.
    String before = Sistema.getInstance().getFamiliaDescrip();
    try {
      Component screen = TestStart.openAnew("btnPropiedades");
      JTable table = TestStart.find((JInternalFrame) screen, JTable.class, t -> true);
      // Row 6 and column 3 are view indices; the assertions below require them to be the value
      // cell of the famdescrip property.
      TestStart.edt(() -> table.setValueAt("Linea", 6, 3));
      TestStart.toolbar("Guardar");
      TestStart.close(screen);

      // Three reads of one change: the value held by Sistema, the stored Propiedades row, and the
      // text of the btnFamilias menu entry.
      assertEquals("Linea", Sistema.getInstance().getFamiliaDescrip());
      assertEquals(Arrays.asList("Linea"), list("SELECT p.valor FROM Propiedades p WHERE p.descripcion = ?1", "famdescrip"));
      assertEquals("Linea", entry("btnFamilias").getText());
    } finally {
      Sistema.getInstance().setFamiliaDescrip(before);
      // saveData stores the restored value, so "Linea" does not stay in the database after the
      // test.
      Sistema.getInstance().saveData();
    }
  }

  @Test
  public void gruposSavesTheCheckedPermissionsAndANewLoginShowsOnlyThem() throws Exception {
    InternalForm screen = (InternalForm) TestStart.openAnew("btnGrupos");
    typeNew(master(screen), "descripcion", "Cajeros", "tipo", TipoUsuario.ESTANDAR);
    // The first Guardar stores the new group; the second stores the permission checks made in its
    // detail.
    TestStart.toolbar("Guardar");
    permitir(screen, "Cajeros", true, "btnMarcas", "btnBancos");
    TestStart.toolbar("Guardar");
    TestStart.close(screen);

    // Only the two checked options are stored; the query sorts them by name to match the expected
    // list.
    assertEquals(Arrays.asList("btnBancos", "btnMarcas"), list("SELECT p.permiso FROM Permisos p"
        + " WHERE p.idgrupo.descripcion = ?1 ORDER BY p.permiso", "Cajeros"));
    // menuOf logs in a new user of the group; menuWith adds the session entries every user gets.
    assertEquals(menuWith("btnBancos", "btnMarcas"), menuOf("usuario_caja", "Cajeros"));
  }

  @Test
  public void aPermissionUncheckedInGruposIsNoLongerShownAtTheNextLogin() throws Exception {
    // The group starts with two permissions; unchecking btnAlmacenes must leave only btnMarcas in
    // the next login's menu.
    TestData.grupo("Bodega", TipoUsuario.ESTANDAR, "btnMarcas", "btnAlmacenes");
    InternalForm screen = (InternalForm) TestStart.openAnew("btnGrupos");
    permitir(screen, "Bodega", false, "btnAlmacenes");
    TestStart.toolbar("Guardar");
    TestStart.close(screen);

    assertEquals(menuWith("btnMarcas"), menuOf("usuario_bodega", "Bodega"));
  }

  @Test
  public void permisos1SavesTheReportsAGroupMaySee() throws Exception {
    TestData.grupo("Reportes", TipoUsuario.ESTANDAR);
    InternalForm screen = (InternalForm) TestStart.openAnew("btnPermisos1");
    JTable detail = select(screen, "descripcion", "Reportes");
    // Column 3 is a model index turned into a view index; row 0 of the detail must be the first
    // report of the first category, as the assertion reads it.
    TestStart.edt(() -> detail.setValueAt(true, 0, detail.convertColumnIndexToView(3)));
    TestStart.toolbar("Guardar");
    TestStart.close(screen);

    // The first report of the first category: its category code and its bit.
    CategoriaReporte categoria = new ReportesList().getDataList().get(0);
    // The expected value is built from ReportesList, the first category's code and its first
    // report's value, rather than from a fixed string.
    assertEquals(Arrays.asList(categoria.getCodigo() + categoria.getReportesList().get(0).getValue()),
        list("SELECT g.reportes FROM GrupoUsuarios g WHERE g.descripcion = ?1", "Reportes"));
  }

  @Test
  public void usuariosCreatesAUserWhoCanLogIn() throws Exception {
    GrupoUsuarios grupo = TestData.grupo("Ventas", TipoUsuario.ESTANDAR);
    InternalForm screen = (InternalForm) TestStart.openAnew("btnUsuarios");
    // These names must be resolved by getColumnIndex of this screen's model; type fails the test
    // on any that is not.
    typeNew(master(screen), "Usuario", "usuario_ana", "Nombre", "Ana", "Clave", "c1", "Grupo", grupo, "Estado", TipoEstado.HABILITADO);
    TestStart.toolbar("Guardar");
    TestStart.close(screen);

    // A login with the typed password that succeeds shows the user, key and enabled state were
    // stored.
    assertTrue(TestStart.logIn(TestStart.showLogin(), "usuario_ana", "c1"));
    assertEquals("Ventas", SBSesion.getInstance().getUsuario().getGrupo().getDescripcion());
  }

  @Test
  public void theCataloguesSaveTwoRowsWithTheirValuesEditOneAndDeleteOne() throws Exception {
    // The values cover text, numbers and enums, so each column is written, stored and read back in
    // its own type.
    catalogue("btnEmpresas", "Empresas", "nombre", "Emp C",
        row("nombre", "Emp A", "nit", "1234567", "direccion", "Calle 1", "afiliacioniva", TipoAfiliacion.GEN, "estado", TipoEstado.DESHABILITADO),
        row("nombre", "Emp B", "nit", "7654321", "direccion", "Calle 2", "estado", TipoEstado.DESHABILITADO));
    catalogue("btnDocumentos", "Documentos", "descripcion", "DocC",
        row("descripcion", "DocA", "serie", "A", "correlativo", 5L, "tipo", TipoDocumento.COTIZACION),
        row("descripcion", "DocB", "serie", "B", "correlativo", 7L, "tipo", TipoDocumento.COMPRA));
    catalogue("btnDatosVarios", "DatosVarios", "descripcion", "Dato C",
        row("descripcion", "Dato A", "tipo", TipoDatos.TEXTO, "grupo", TipoGrupo.CLIENTES, "orden", (short) 7, "estado", TipoEstado.DESHABILITADO),
        row("descripcion", "Dato B", "tipo", TipoDatos.NUMERO, "grupo", TipoGrupo.VENTAS, "orden", (short) 8, "estado", TipoEstado.DESHABILITADO));
    catalogue("btnGastos", "Gastos", "descripcion", "Gasto C",
        row("descripcion", "Gasto A", "tipo", TipoGasto.FIJO),
        row("descripcion", "Gasto B", "tipo", TipoGasto.VARIABLE));
    catalogue("btnVendedores", "Vendedores", "nombre", "Vend C",
        row("nombre", "Vend A", "codigo", 9101, "endetalle", TipoOpcion.SI, "estado", TipoEstado.DESHABILITADO),
        row("nombre", "Vend B", "codigo", 9102, "estado", TipoEstado.DESHABILITADO));
    catalogue("btnComisiones", "Comisiones", "descripcion", "Com C",
        row("descripcion", "Com A"), row("descripcion", "Com B"));
    // Here the key column is matched by its header, Departamento, while the query below uses the
    // entity field descripcion.
    catalogue("btnLocalidades", "Localidades", "descripcion", "Depto C",
        row("Departamento", "Depto A", "Código", "H1"), row("Departamento", "Depto B", "Código", "H2"));
    catalogue("btnMonedas", "Monedas", "descripcion", "Moneda C",
        row("Descripción", "Moneda A", "Código", TipoMoneda.PAB, "Símbolo", "B/.", "Estado", TipoEstado.DESHABILITADO),
        row("Descripción", "Moneda B", "Código", TipoMoneda.BZD, "Símbolo", "BZ$", "Estado", TipoEstado.DESHABILITADO));
    catalogue("btnIndicadores", "Indicadores", "descripcion", "Ind C",
        row("descripcion", "Ind A", "grupo", "G1", "tipo", TipoIndicador.VENTAS, "estado", TipoEstado.DESHABILITADO),
        row("descripcion", "Ind B", "grupo", "G2", "tipo", TipoIndicador.COMPRAS, "estado", TipoEstado.DESHABILITADO));
    catalogue("btnFrases", "Frases", "descripcion", "Frase C",
        row("Descripción", "Frase A", "Tipo Frase", 91, "Código Escenario", 1, "Estado", TipoEstado.DESHABILITADO),
        row("Descripción", "Frase B", "Tipo Frase", 91, "Código Escenario", 2, "Estado", TipoEstado.DESHABILITADO));
    catalogue("btnImpuestos", "Impuestos", "nombre", "Imp C",
        row("nombre", "Imp A", "codigoug", 91, "tipo", TipoImpuesto.IVA, "valor", 12.0, "estado", TipoEstado.DESHABILITADO),
        row("nombre", "Imp B", "codigoug", 92, "tipo", TipoImpuesto.NINGUNO, "valor", 0.5, "estado", TipoEstado.DESHABILITADO));
    // Both run inside this test, after every catalogue.
    terminales();
    asgUsuDocs();
  }

  /** Terminals are created by the logins; the screen names them and deletes them. */
  private static void terminales() throws Exception {
    for (String nombre : new String[]{"terminal-1", "terminal-2"}) {
      Terminales terminal = new Terminales();
      // Each terminal takes the next id from getIdClass before create.
      terminal.setIdterminal(DBM.getDataBaseManager().getIdClass(Terminales.class));
      terminal.setNombre(nombre);
      terminal.setCodigoDB(1);
      DBM.getDataBaseManager().getJpaController(Terminales.class).create(terminal);
    }
    InternalForm screen = (InternalForm) TestStart.openAnew("btnTerminales");
    JTable table = master(screen);
    // find gives a model row; type and delete convert it to the view row themselves.
    type(table, find(table, "nombre", "terminal-1"), "descripcion", "Caja");
    delete(table, find(table, "nombre", "terminal-2"));
    TestStart.toolbar("Guardar");
    TestStart.close(screen);

    // The LIKE pattern matches both terminals; only the renamed one may remain, with its new
    // description.
    assertEquals(Arrays.asList("Caja"), list("SELECT t.descripcion FROM Terminales t WHERE t.nombre LIKE ?1", "terminal-%"));
  }

  /** Documents assigned to a user in the detail: two added, one changed, one taken away. */
  private static void asgUsuDocs() throws Exception {
    TestStart.user("usuario_docs", "clave", TipoEstado.HABILITADO);
    Documentos[] docs = new Documentos[3];
    for (int i = 0; i < docs.length; i++) {
      docs[i] = TestData.documento("DocAsignado" + i, TipoDocumento.VENTA, 0L);
    }
    InternalForm screen = (InternalForm) TestStart.openAnew("btnAsgUsuDocs");
    JTable detail = select(screen, "Usuario", "usuario_docs");
    // blank is looked up again for the second entry, since the row just filled is no longer EMPTY.
    type(detail, blank(detail), "Documento", docs[0]);
    type(detail, blank(detail), "Documento", docs[1]);
    TestStart.toolbar("Guardar");
    TestStart.close(screen);
    String query = "SELECT u.iddocumento.descripcion FROM UsuariosDocs u WHERE u.idusuario.usuario = ?1 ORDER BY u.iddocumento.descripcion";
    assertEquals(Arrays.asList("DocAsignado0", "DocAsignado1"), list(query, "usuario_docs"));

    screen = (InternalForm) TestStart.openAnew("btnAsgUsuDocs");
    JTable again = select(screen, "Usuario", "usuario_docs");
    type(again, find(again, "Documento", docs[0]), "Documento", docs[2]);
    TestStart.edt(() -> again.dispatchEvent(new FocusEvent(again, FocusEvent.FOCUS_GAINED)));
    delete(again, find(again, "Documento", docs[1]));
    TestStart.toolbar("Guardar");
    TestStart.close(screen);
    // After docs[0] was replaced by docs[2] and docs[1] deleted, only DocAsignado2 may be
    // assigned.
    assertEquals(Arrays.asList("DocAsignado2"), list(query, "usuario_docs"));
  }

  // ------------------------------------------------------------------------------- helpers

  private static Object[] row(Object... values) {
    // The varargs array itself is the row: column names and values alternating.
    return values;
  }

  /**
   * One catalogue screen: Nuevo and the values of two rows (column, value, ...; the key column
   * first), Guardar; then, on the screen opened again, the values read back, the key of the first
   * row changed to edited and the second row deleted, Guardar. The keys stored must be edited
   * alone.
   */
  private static void catalogue(String command, String entity, String field, String edited, Object[] first, Object[] second) throws Exception {
    InternalForm screen = (InternalForm) TestStart.openAnew(command);
    typeNew(master(screen), first);
    typeNew(master(screen), second);
    TestStart.toolbar("Guardar");
    TestStart.close(screen);

    screen = (InternalForm) TestStart.openAnew(command);
    JTable table = master(screen);
    DynamicTableModel model = screen.getModel();
    for (Object[] values : new Object[][]{first, second}) {
      // Each row is found by its first pair, the key column and its value, before every pair is
      // compared.
      int row = find(table, (String) values[0], values[1]);
      for (int i = 0; i < values.length; i += 2) {
        // Compared as text so a Short, Long, Integer or enum matches whatever type the model gives
        // back; (short) 7 and a model value of 7 both read "7".
        assertEquals(command + " " + values[i], String.valueOf(values[i + 1]),
            String.valueOf(model.getValueAt(row, model.getColumnIndex((String) values[i]))));
      }
    }
    type(table, find(table, (String) first[0], first[1]), (String) first[0], edited);
    delete(table, find(table, (String) second[0], second[1]));
    TestStart.toolbar("Guardar");
    TestStart.close(screen);

    // The query asks for all three keys; only edited may be found, as the first key was renamed
    // and the second row deleted.
    assertEquals(command, Arrays.asList(edited), list("SELECT e." + field + " FROM " + entity + " e WHERE e." + field
        + " IN (?1, ?2, ?3)", first[1], second[1], edited));
  }

  /** The master list of a screen (the only list of a ListForm). */
  public static JTable master(InternalForm screen) {
    // The master is the table built on the screen's own model; detail tables have models of their
    // own.
    return TestStart.find(screen, JTable.class, t -> t.getModel() == screen.getModel());
  }

  /** Nuevo on the toolbar, then the values (column, value, ...) typed in the new row. */
  static void typeNew(JTable table, Object... values) throws Exception {
    TestStart.toolbar("Nuevo");
    // A one-element array lets the lambda run by edt hand the row number back out.
    int[] row = new int[1];
    TestStart.edt(() -> {
      // The new row's first cell is being edited: Escape, then each cell as its editor gives it.
      if (table.isEditing()) {
        table.getCellEditor().cancelCellEditing();
      }
      // The selection is a view row; type expects a model row.
      row[0] = table.convertRowIndexToModel(table.getSelectedRow());
    });
    type(table, row[0], values);
  }

  /** The values (column, value, ...) given to a row of the table's model, cell by cell. */
  static void type(JTable table, int row, Object... values) throws Exception {
    DynamicTableModel model = (DynamicTableModel) table.getModel();
    TestStart.edt(() -> {
      for (int i = 0; i < values.length; i += 2) {
        int column = model.getColumnIndex((String) values[i]);
        // A column name the model does not know fails with that name.
        assertTrue(String.valueOf(values[i]), column >= 0);
        // JTable.setValueAt takes view indices, so the model row and column are converted first.
        table.setValueAt(values[i + 1], table.convertRowIndexToView(row), table.convertColumnIndexToView(column));
      }
    });
  }

  /** Selects the row and presses Eliminar (the question is answered yes). */
  static void delete(JTable table, int row) throws Exception {
    TestStart.edt(() -> {
      // row is a model index; selection works on view indices.
      int view = table.convertRowIndexToView(row);
      table.setRowSelectionInterval(view, view);
    });
    TestStart.toolbar("Eliminar");
  }

  /** The model row whose column shows that value; fails when there is none. */
  public static int find(JTable table, String column, Object value) {
    DynamicTableModel model = (DynamicTableModel) table.getModel();
    int index = model.getColumnIndex(column);
    for (int row = 0; row < model.getRowCount(); row++) {
      // A row filtered out of the view converts to -1 and is skipped; comparing by String.valueOf
      // lets 9101 match a cell holding the Integer 9101.
      if (table.convertRowIndexToView(row) >= 0 && String.valueOf(value).equals(String.valueOf(model.getValueAt(row, index)))) {
        return row;
      }
    }
    throw new AssertionError(column + " = " + value + " not listed");
  }

  /** The blank row the detail shows for a new entry. */
  static int blank(JTable detail) {
    DynamicTableModel model = (DynamicTableModel) detail.getModel();
    for (int row = 0; row < model.getRowCount(); row++) {
      // Only an EMPTY row that is visible counts.
      if (model.getState(row) == DataState.EMPTY && detail.convertRowIndexToView(row) >= 0) {
        return row;
      }
    }
    throw new AssertionError("No blank row");
  }

  /** Selects the master row whose column shows the text; gives the detail list. */
  static JTable select(InternalForm screen, String column, String text) throws Exception {
    JTable master = master(screen);
    int view = master.convertRowIndexToView(find(master, column, text));
    TestStart.edt(() -> master.setRowSelectionInterval(view, view));
    // The detail is a JTable other than the master; the screen must hold just these two for the
    // right one to be returned.
    return TestStart.find(screen, JTable.class, t -> t != master);
  }

  /** In Grupos, the permission check of each option given, for the group. */
  private static void permitir(InternalForm screen, String grupo, boolean permitido, String... opciones) throws Exception {
    JTable detail = select(screen, "descripcion", grupo);
    DynamicTableModel model = (DynamicTableModel) detail.getModel();
    TestStart.edt(() -> {
      for (int row = 0; row < model.getRowCount(); row++) {
        int view = detail.convertRowIndexToView(row);
        // Each detail row holds a Permisos; only visible rows whose permiso is among opciones get
        // the check in model column 3.
        if (view >= 0 && Arrays.asList(opciones).contains(((Permisos) model.getObject(row)).getPermiso())) {
          detail.setValueAt(permitido, view, detail.convertColumnIndexToView(3));
        }
      }
    });
  }

  /** The menu entries shown after the start with a login of a new user of the group. */
  private static Set<String> menuOf(String usuario, String grupo) throws Exception {
    // The new user gets the password "clave" and the group read back by its description, then the
    // program is started with that login.
    TestData.usuario(usuario, usuario, "clave", (GrupoUsuarios) list("SELECT g FROM GrupoUsuarios g WHERE g.descripcion = ?1", grupo).get(0),
        TipoEstado.HABILITADO);
    TestStart.startAs(usuario, "clave");
    Set<String> shown = new TreeSet<>();
    // The entries go into a TreeSet, so the comparison with menuWith ignores order.
    SesionTest.collect(MainForm.getInstance().getJMenuBar(), shown);
    return shown;
  }

  /** These entries and the session menu, which every user sees. */
  private static Set<String> menuWith(String... names) {
    Set<String> expected = new TreeSet<>(Arrays.asList(names));
    for (MenuData data : new MenuList().getDataList()) {
      // Entries of the SesionSB menu are added because every user sees them.
      if (data.getMenu().equals("SesionSB")) {
        expected.add(data.getName());
      }
    }
    return expected;
  }

  private static MenuData entry(String name) {
    // Looks up the MenuList entry with this command name; fails naming it when there is none.
    for (MenuData data : new MenuList().getDataList()) {
      if (data.getName().equals(name)) {
        return data;
      }
    }
    throw new AssertionError(name);
  }

  /** The results of a JPQL query with positional parameters. */
  static List<Object> list(String jpql, Object... values) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      javax.persistence.Query query = em.createQuery(jpql);
      for (int i = 0; i < values.length; i++) {
        // JPQL positional parameters start at 1, so values[0] binds ?1.
        query.setParameter(i + 1, values[i]);
      }
      // The results are copied into a list of the caller's own before the EntityManager is closed.
      return new ArrayList<Object>(query.getResultList());
    } finally {
      em.close();
    }
  }
}
