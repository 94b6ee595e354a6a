package nescer.table.utl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import nescer.table.mod.ListTableModel;

/**
 * Replacement of the outside nescer.table library: a cell editor that picks a row of a
 * ListTableModel (clients, products, families, ...). Editing the cell gives a text field with,
 * below it, a list of the model's rows; what is typed filters the list on one column (the search
 * column, 0 unless given), ignoring case and accents. A "*" in the text stands for any run of
 * characters and a "?" for one; the text must match the start of the value, unless the editor was
 * built with asterisco, which puts an implicit "*" in front so it may match anywhere.
 * <p>
 * Up and Down (and the page keys) move through the list, whose first row is selected whenever the
 * text filters it; a click selects a row and a double click picks it. Enter (or leaving the cell)
 * ends the edit with the selected row's object (getRow of the model), or with the typed text as a
 * String when no row is selected; with neither the edit is cancelled. A function key ends the edit
 * with the String "cmd_F1" ... "cmd_F12", a command for the model. Escape cancels.
 * <p>
 * With limpiarFiltro (the default) each edit starts with an empty text and the whole list;
 * without it the text of the last search is kept, selected, so typing replaces it. The list's
 * size is set by setSize (by default the cell's width, at least 250, by 200). Its column widths
 * are kept through TabSettings under the model's name, when it has one.
 */
public class SearchCellEditor extends AbstractCellEditor implements TableCellEditor {

  private static final int ANCHO_MINIMO = 250;
  private static final int ALTO_DEFECTO = 200;

  private final ListTableModel model;
  private final int column;
  private final boolean asterisco;
  private final boolean limpiarFiltro;
  private final JTextField txtBuscar;
  private final JTable tabLista;
  private final JScrollPane jspLista;
  private final TableRowSorter<TableModel> sorter;
  private JWindow ventana;
  private JTable tabla;
  private int ancho;
  private int alto = ALTO_DEFECTO;
  private Object valor;
  private String ultimoTexto = "";
  private boolean anchosCambiados;

  /** Searches on the model's first column. */
  public SearchCellEditor(ListTableModel model) {
    this(model, 0);
  }

  /** Searches on this model column. */
  public SearchCellEditor(ListTableModel model, int column) {
    this(model, column, false);
  }

  /** asterisco lets the text match anywhere in the value, not only at its start. */
  public SearchCellEditor(ListTableModel model, int column, boolean asterisco) {
    this(model, column, asterisco, true);
  }

  /** limpiarFiltro starts each edit with an empty text instead of the last search. */
  public SearchCellEditor(ListTableModel model, int column, boolean asterisco,
      boolean limpiarFiltro) {
    this(model, column, asterisco, limpiarFiltro, null);
  }

  /** renderer, when not null, paints every cell of the list. */
  public SearchCellEditor(ListTableModel model, int column, boolean asterisco,
      boolean limpiarFiltro, TableCellRenderer renderer) {
    this.model = model;
    this.column = column;
    this.asterisco = asterisco;
    this.limpiarFiltro = limpiarFiltro;

    txtBuscar = new JTextField();
    txtBuscar.setBorder(BorderFactory.createLineBorder(Color.BLACK));

    tabLista = new JTable(model) {
      @Override
      public boolean isCellEditable(int row, int col) {
        return false;
      }

      @Override
      public TableCellRenderer getCellRenderer(int row, int col) {
        return renderer != null ? renderer : super.getCellRenderer(row, col);
      }
    };
    FormatCellRenderer formato = new FormatCellRenderer();
    tabLista.setDefaultRenderer(Object.class, formato);
    tabLista.setDefaultRenderer(Number.class, formato);
    tabLista.setDefaultRenderer(Double.class, formato);
    tabLista.setDefaultRenderer(Float.class, formato);
    tabLista.setDefaultRenderer(BigDecimal.class, formato);
    tabLista.setDefaultRenderer(Date.class, formato);
    tabLista.setFocusable(false);
    tabLista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    sorter = new TableRowSorter<>(model);
    tabLista.setRowSorter(sorter);
    jspLista = new JScrollPane(tabLista);
    jspLista.setBorder(BorderFactory.createLineBorder(Color.GRAY));

    initListeners();
  }

  /** The size of the list shown below the cell. */
  public void setSize(int width, int height) {
    ancho = width;
    alto = height;
  }

  @Override
  public boolean isCellEditable(EventObject e) {
    if (e instanceof MouseEvent) {
      return ((MouseEvent) e).getClickCount() >= 2;
    }
    return true;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int col) {
    tabla = table;
    valor = null;
    txtBuscar.setFont(table.getFont());
    txtBuscar.setText(limpiarFiltro ? "" : ultimoTexto);
    filtrar();
    txtBuscar.selectAll();
    return txtBuscar;
  }

  @Override
  public Object getCellEditorValue() {
    return valor;
  }

  @Override
  public boolean stopCellEditing() {
    int fila = tabLista.getSelectedRow();
    String texto = txtBuscar.getText().trim();
    if (fila >= 0) {
      valor = model.getRow(tabLista.convertRowIndexToModel(fila));
    } else if (!texto.isEmpty()) {
      valor = texto;
    } else {
      cancelCellEditing();
      return true;
    }
    terminar();
    return super.stopCellEditing();
  }

  @Override
  public void cancelCellEditing() {
    terminar();
    super.cancelCellEditing();
  }

  private void initListeners() {
    txtBuscar.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        filtrar();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        filtrar();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        filtrar();
      }
    });
    // Enter picks, as in the table's default text editor.
    txtBuscar.addActionListener(e -> stopCellEditing());
    txtBuscar.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        int pagina = Math.max(1, jspLista.getViewport().getHeight()
            / Math.max(1, tabLista.getRowHeight()));
        if (code == KeyEvent.VK_UP) {
          mover(-1);
        } else if (code == KeyEvent.VK_DOWN) {
          mover(1);
        } else if (code == KeyEvent.VK_PAGE_UP) {
          mover(-pagina);
        } else if (code == KeyEvent.VK_PAGE_DOWN) {
          mover(pagina);
        } else if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
          valor = "cmd_F" + (code - KeyEvent.VK_F1 + 1);
          terminar();
          fireEditingStopped();
        } else {
          return;
        }
        e.consume();
      }
    });
    txtBuscar.addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
        if (tabla != null) {
          mostrar();
          txtBuscar.requestFocusInWindow();
        }
      }

      @Override
      public void ancestorRemoved(AncestorEvent event) {
        ocultar();
      }

      @Override
      public void ancestorMoved(AncestorEvent event) {
        if (ventana != null && ventana.isVisible()) {
          mostrar();
        }
      }
    });
    txtBuscar.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        if (tabla != null && txtBuscar.isShowing()) {
          mostrar();
        }
      }

      @Override
      public void focusLost(FocusEvent e) {
        ocultar();
      }
    });
    tabLista.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int fila = tabLista.rowAtPoint(e.getPoint());
        if (fila >= 0 && e.getClickCount() >= 2 && tabla != null) {
          tabLista.setRowSelectionInterval(fila, fila);
          stopCellEditing();
        }
      }
    });
    tabLista.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      @Override
      public void columnMarginChanged(ChangeEvent e) {
        // Only a width dragged by the user is saved.
        if (tabLista.getTableHeader() != null
            && tabLista.getTableHeader().getResizingColumn() != null) {
          anchosCambiados = true;
        }
      }

      @Override
      public void columnAdded(TableColumnModelEvent e) {
      }

      @Override
      public void columnRemoved(TableColumnModelEvent e) {
      }

      @Override
      public void columnMoved(TableColumnModelEvent e) {
      }

      @Override
      public void columnSelectionChanged(ListSelectionEvent e) {
      }
    });
  }

  /** Applies the text to the list and selects its first row when the text is not empty. */
  private void filtrar() {
    String texto = txtBuscar.getText().trim();
    if (texto.isEmpty()) {
      sorter.setRowFilter(null);
      tabLista.clearSelection();
      return;
    }
    Pattern patron = patron(texto);
    sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
      @Override
      public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
        if (column < 0 || column >= entry.getValueCount()) {
          return false;
        }
        Object dato = entry.getValue(column);
        return dato != null && patron.matcher(normalizar(dato.toString())).lookingAt();
      }
    });
    if (tabLista.getRowCount() > 0) {
      tabLista.setRowSelectionInterval(0, 0);
      tabLista.scrollRectToVisible(tabLista.getCellRect(0, 0, true));
    } else {
      tabLista.clearSelection();
    }
  }

  /** The typed text as a pattern matched from the start of a normalised value. */
  private Pattern patron(String texto) {
    StringBuilder regex = new StringBuilder(asterisco ? ".*" : "");
    StringBuilder literal = new StringBuilder();
    for (char c : normalizar(texto).toCharArray()) {
      if (c == '*' || c == '?') {
        if (literal.length() > 0) {
          regex.append(Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        regex.append(c == '*' ? ".*" : ".");
      } else {
        literal.append(c);
      }
    }
    if (literal.length() > 0) {
      regex.append(Pattern.quote(literal.toString()));
    }
    return Pattern.compile(regex.toString(), Pattern.DOTALL);
  }

  /** Lower case without accents, so "Jose" finds "JOSÉ". */
  private static String normalizar(String texto) {
    String sinAcentos = Normalizer.normalize(texto, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "");
    return sinAcentos.toLowerCase(Locale.ROOT);
  }

  /** Moves the list's selection by delta rows. */
  private void mover(int delta) {
    int filas = tabLista.getRowCount();
    if (filas == 0) {
      return;
    }
    int fila = tabLista.getSelectedRow();
    fila = fila < 0 ? (delta > 0 ? 0 : filas - 1) : fila + delta;
    fila = Math.max(0, Math.min(filas - 1, fila));
    tabLista.setRowSelectionInterval(fila, fila);
    tabLista.scrollRectToVisible(tabLista.getCellRect(fila, 0, true));
  }

  /** Shows (or moves) the list below the text field, or above it without room below. */
  private void mostrar() {
    if (!txtBuscar.isShowing()) {
      return;
    }
    Window owner = SwingUtilities.getWindowAncestor(txtBuscar);
    if (ventana == null || ventana.getOwner() != owner) {
      if (ventana != null) {
        ventana.dispose();
      }
      ventana = new JWindow(owner);
      ventana.setType(Window.Type.POPUP);
      ventana.setFocusableWindowState(false);
      ventana.getContentPane().setLayout(new BorderLayout());
      ventana.getContentPane().add(jspLista, BorderLayout.CENTER);
    }
    if (!ventana.isVisible()) {
      anchosCambiados = false;
      TabSettings.loadColsSet(tabLista, model.getModelName());
    }
    Dimension tamano = new Dimension(
        ancho > 0 ? ancho : Math.max(ANCHO_MINIMO, txtBuscar.getWidth()), alto);
    Point punto = txtBuscar.getLocationOnScreen();
    Rectangle pantalla = txtBuscar.getGraphicsConfiguration().getBounds();
    int y = punto.y + txtBuscar.getHeight();
    if (y + tamano.height > pantalla.y + pantalla.height
        && punto.y - tamano.height >= pantalla.y) {
      y = punto.y - tamano.height;
    }
    int x = Math.max(pantalla.x,
        Math.min(punto.x, pantalla.x + pantalla.width - tamano.width));
    ventana.setBounds(x, y, tamano.width, tamano.height);
    if (!ventana.isVisible()) {
      ventana.setVisible(true);
    }
  }

  /** Hides the list, saving its column widths when the user changed them. */
  private void ocultar() {
    if (ventana == null || !ventana.isVisible()) {
      return;
    }
    ventana.setVisible(false);
    if (anchosCambiados) {
      anchosCambiados = false;
      TabSettings.saveColsSet(tabLista, model.getModelName());
    }
  }

  /** Ends an edit: remembers the text and hides the list. */
  private void terminar() {
    ultimoTexto = txtBuscar.getText();
    tabla = null;
    ocultar();
  }
}
