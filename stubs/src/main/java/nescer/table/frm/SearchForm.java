package nescer.table.frm;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import nescer.table.mod.ListTableModel;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.TabSettings;

/**
 * Replacement of the outside nescer.table library: the modal search dialog over the rows of a
 * ListTableModel (operations, clients, suppliers, payments, ...), from which the caller takes the
 * chosen row's object.
 *
 * <p>What is typed in the search field filters the list on one column (the search column; on
 * every column when none is given), ignoring case and accents. A "*" in the text stands for any run of characters and
 * a "?" for one; the text must match the start of the value, unless the form was built with
 * asterisco, which puts an implicit "*" in front so it may match anywhere. The first row left by
 * the filter is selected. Up, Down and the page keys move through the list; Enter or a double
 * click choose the selected rows (several may be selected with Ctrl and Shift) and close the
 * dialog, Escape or Cancelar close it without a choice.
 *
 * <p>Built with fecha, the dialog also shows the first day of the period the model searches
 * (its date, which the model sets on its first load when it is null); choosing another date sets
 * it in the model and loads the model again.
 *
 * <p>The dialog may be shown several times: each showing starts without a choice, with the text
 * given to setStartChar (empty otherwise). After setVisible returns, getSelectObject gives the
 * chosen object (the first one when several were chosen), or null, and getListObjects all of
 * them, or null. The column widths are kept through TabSettings under the model's name.
 */
public class SearchForm extends javax.swing.JDialog {

  private static final long serialVersionUID = 1L;

  private final ListTableModel model;
  private final int column;
  private final boolean asterisco;
  private final boolean fecha;
  private final TableRowSorter<TableModel> sorter;
  private Object selectObject;
  private List listObjects;
  private String textoInicial = "";
  private boolean cargandoFecha;
  private boolean anchosCambiados;

  /** Searches on every column of the model. */
  public SearchForm(ListTableModel model) {
    this(model, -1, false, false);
  }

  /**
   * Searches on this model column; asterisco lets the text match anywhere in the value, not only
   * at its start.
   */
  public SearchForm(ListTableModel model, int column, boolean asterisco) {
    this(model, column, asterisco, false);
  }

  /** As above; fecha shows the date the model's search period starts on. */
  public SearchForm(ListTableModel model, int column, boolean asterisco, boolean fecha) {
    super((java.awt.Frame) null, true);
    this.model = model;
    this.column = column;
    this.asterisco = asterisco;
    this.fecha = fecha;
    initComponents();
    tabLista.setModel(model);
    sorter = new TableRowSorter<>(model);
    tabLista.setRowSorter(sorter);
    FormatCellRenderer formato = new FormatCellRenderer();
    tabLista.setDefaultRenderer(Object.class, formato);
    tabLista.setDefaultRenderer(String.class, formato);
    tabLista.setDefaultRenderer(Number.class, formato);
    tabLista.setDefaultRenderer(Double.class, formato);
    tabLista.setDefaultRenderer(Integer.class, formato);
    tabLista.setDefaultRenderer(Long.class, formato);
    tabLista.setDefaultRenderer(BigDecimal.class, formato);
    tabLista.setDefaultRenderer(Date.class, formato);
    lblFecha.setVisible(fecha);
    jdcFecha.setVisible(fecha);
    initListeners();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    java.awt.GridBagConstraints gridBagConstraints;

    lblBuscar = new javax.swing.JLabel();
    txtBuscar = new javax.swing.JTextField();
    lblFecha = new javax.swing.JLabel();
    jdcFecha = new com.toedter.calendar.JDateChooser();
    jScrollPane1 = new javax.swing.JScrollPane();
    tabLista = new javax.swing.JTable() {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isCellEditable(int row, int col) {
        return false;
      }
    };
    pnlBotones = new javax.swing.JPanel();
    btnAceptar = new javax.swing.JButton();
    btnCancelar = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
    setTitle("Búsqueda");
    getContentPane().setLayout(new java.awt.GridBagLayout());

    lblBuscar.setText("Buscar:");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 5);
    getContentPane().add(lblBuscar, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 5, 10);
    getContentPane().add(txtBuscar, gridBagConstraints);

    lblFecha.setText("Desde:");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 5, 5);
    getContentPane().add(lblFecha, gridBagConstraints);

    jdcFecha.setPreferredSize(new java.awt.Dimension(130, 22));
    jdcFecha.setMinimumSize(new java.awt.Dimension(130, 22));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 5, 10);
    getContentPane().add(jdcFecha, gridBagConstraints);

    tabLista.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    tabLista.setFillsViewportHeight(true);
    jScrollPane1.setViewportView(tabLista);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
    getContentPane().add(jScrollPane1, gridBagConstraints);

    pnlBotones.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

    btnAceptar.setText("Aceptar");
    btnAceptar.addActionListener(evt -> aceptar());
    pnlBotones.add(btnAceptar);

    btnCancelar.setText("Cancelar");
    btnCancelar.addActionListener(evt -> cancelar());
    pnlBotones.add(btnCancelar);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
    getContentPane().add(pnlBotones, gridBagConstraints);

    setSize(new java.awt.Dimension(600, 400));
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
    txtBuscar.addActionListener(evt -> aceptar());
    txtBuscar.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        int pagina = Math.max(1, jScrollPane1.getViewport().getHeight()
            / Math.max(1, tabLista.getRowHeight()));
        switch (e.getKeyCode()) {
          case KeyEvent.VK_UP:
            mover(-1);
            break;
          case KeyEvent.VK_DOWN:
            mover(1);
            break;
          case KeyEvent.VK_PAGE_UP:
            mover(-pagina);
            break;
          case KeyEvent.VK_PAGE_DOWN:
            mover(pagina);
            break;
          default:
            return;
        }
        e.consume();
      }
    });
    // Enter in the list chooses, instead of moving to the next row.
    tabLista.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "aceptar");
    tabLista.getActionMap().put("aceptar", new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        aceptar();
      }
    });
    tabLista.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int fila = tabLista.rowAtPoint(e.getPoint());
        if (fila >= 0 && e.getClickCount() >= 2) {
          tabLista.setRowSelectionInterval(fila, fila);
          aceptar();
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
    jdcFecha.addPropertyChangeListener("date", evt -> {
      if (!cargandoFecha && evt.getNewValue() instanceof Date) {
        model.setDate((Date) evt.getNewValue());
        model.cargarDatos();
        filtrar();
      }
    });
    // Escape closes without a choice.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelar");
    getRootPane().getActionMap().put("cancelar", new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        cancelar();
      }
    });
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        SwingUtilities.invokeLater(() -> {
          txtBuscar.requestFocusInWindow();
          txtBuscar.setCaretPosition(txtBuscar.getText().length());
        });
      }

      @Override
      public void componentHidden(ComponentEvent e) {
        guardarAnchos();
      }
    });
  }

  /**
   * Shows the dialog; each showing starts without a choice, with the start text in the search
   * field and, with fecha, the model's current date.
   */
  @Override
  public void setVisible(boolean visible) {
    if (visible && !isVisible()) {
      preparar();
    }
    super.setVisible(visible);
  }

  /**
   * The character that opened the search (a key typed by the user) starts the search text of the
   * next showing. Control characters and blanks (Enter, for example) start it empty.
   */
  public void setStartChar(char car) {
    if (car != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(car)
        && !Character.isWhitespace(car)) {
      textoInicial = String.valueOf(car);
    } else {
      textoInicial = "";
    }
  }

  /** The chosen object (the first of them when several were chosen), or null. */
  public Object getSelectObject() {
    return selectObject;
  }

  /** Every chosen object, in the order of the list, or null when nothing was chosen. */
  public List getListObjects() {
    return listObjects;
  }

  private void preparar() {
    selectObject = null;
    listObjects = null;
    String titulo = column >= 0 && column < model.getColumnCount()
        ? model.getColumnName(column) : null;
    lblBuscar.setText(titulo != null && !titulo.isEmpty() ? titulo + ":" : "Buscar:");
    if (fecha) {
      cargandoFecha = true;
      jdcFecha.setDate(model.getDate());
      cargandoFecha = false;
    }
    txtBuscar.setText(textoInicial);
    textoInicial = "";
    filtrar();
    TabSettings.loadColsSet(tabLista, model.getModelName());
    anchosCambiados = false;
  }

  private void guardarAnchos() {
    if (anchosCambiados) {
      anchosCambiados = false;
      TabSettings.saveColsSet(tabLista, model.getModelName());
    }
  }

  /** Closes the dialog with the selected rows as the choice; nothing happens without rows. */
  private void aceptar() {
    int[] filas = tabLista.getSelectedRows();
    if (filas.length == 0) {
      if (tabLista.getRowCount() == 1) {
        filas = new int[] {0};
      } else {
        return;
      }
    }
    List elegidos = new ArrayList();
    for (int fila : filas) {
      elegidos.add(model.getRow(tabLista.convertRowIndexToModel(fila)));
    }
    listObjects = elegidos;
    selectObject = elegidos.get(0);
    setVisible(false);
  }

  private void cancelar() {
    selectObject = null;
    listObjects = null;
    setVisible(false);
  }

  /** Applies the search text to the list and selects the first row it leaves. */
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
        if (column >= 0 && column < entry.getValueCount()) {
          return coincide(patron, entry.getValue(column));
        }
        for (int i = 0; i < entry.getValueCount(); i++) {
          if (coincide(patron, entry.getValue(i))) {
            return true;
          }
        }
        return false;
      }
    });
    if (tabLista.getRowCount() > 0) {
      tabLista.setRowSelectionInterval(0, 0);
      tabLista.scrollRectToVisible(tabLista.getCellRect(0, 0, true));
    } else {
      tabLista.clearSelection();
    }
  }

  private static boolean coincide(Pattern patron, Object dato) {
    return dato != null && patron.matcher(normalizar(dato.toString())).lookingAt();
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
    String sinAcentos = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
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

  private javax.swing.JButton btnAceptar;
  private javax.swing.JButton btnCancelar;
  private javax.swing.JScrollPane jScrollPane1;
  private com.toedter.calendar.JDateChooser jdcFecha;
  private javax.swing.JLabel lblBuscar;
  private javax.swing.JLabel lblFecha;
  private javax.swing.JPanel pnlBotones;
  private javax.swing.JTable tabLista;
  private javax.swing.JTextField txtBuscar;
}
