package nescer.table.spn;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import nescer.table.utl.SpanCellEditor;
import nescer.table.utl.SpanCellRenderer;

/**
 * Replacement of the outside nescer.table library: the table that shows a SpanModel as a form.
 * A cell that the model's span map makes cover several columns is drawn, clicked, selected and
 * edited as one cell: the columns it covers belong to it. The grid has no column header (the
 * column names of a span model are placeholders) and one cell is selected at a time.
 *
 * <p>Each cell is edited with the model's SpanCellEditor, which hands the edit to the cell's own
 * editor, and drawn with the model's SpanCellRenderer when the model has one, otherwise with the
 * table's default renderer (a SpanCellRenderer unless the form sets another). The action
 * "selectColumnCell", which the forms bind to Enter, ends the edit in progress, or starts editing
 * the selected cell, or, when that cell cannot be edited, moves to the next one that can.
 *
 * <p>Columns cannot be moved, so view and model columns are the same.
 */
public class SpanTable extends JTable {

  /** Name of the action that edits the selected cell (see the class comment). */
  public static final String SELECT_COLUMN_CELL = "selectColumnCell";

  private static final int DEFAULT_ROW_HEIGHT = 20;

  public SpanTable(SpanModel model) {
    this(model, DEFAULT_ROW_HEIGHT);
  }

  /** A table whose rows are this many pixels high. */
  public SpanTable(SpanModel model, int rowHeight) {
    super(model);
    setRowHeight(rowHeight > 0 ? rowHeight : DEFAULT_ROW_HEIGHT);
    setCellSelectionEnabled(true);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setShowGrid(true);
    setIntercellSpacing(new Dimension(1, 1));
    setSurrendersFocusOnKeystroke(true);
    getTableHeader().setReorderingAllowed(false);
    setDefaultRenderer(Object.class, new SpanCellRenderer());
    setDefaultEditor(Object.class, new SpanCellEditor());
    getActionMap().put(SELECT_COLUMN_CELL, new SelectColumnCellAction());
  }

  /** The model shown, or null when the table was given a model of another kind. */
  public SpanModel getSpanModel() {
    return getModel() instanceof SpanModel ? (SpanModel) getModel() : null;
  }

  @Override
  public void updateUI() {
    super.updateUI();
    setUI(new SpanTableUI());
  }

  /** The rectangle of the whole cell covering (row, column), spanned columns included. */
  @Override
  public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
    SpanModel model = getSpanModel();
    if (model == null || row < 0 || column < 0 || row >= getRowCount()
        || column >= getColumnCount()) {
      return super.getCellRect(row, column, includeSpacing);
    }
    int start = model.getSpanStart(row, column);
    int end = Math.min(start + model.getSpan(row, start), getColumnCount()) - 1;
    if (start == column && end <= column) {
      return super.getCellRect(row, column, includeSpacing);
    }
    Rectangle first = super.getCellRect(row, start, includeSpacing);
    Rectangle last = super.getCellRect(row, Math.max(end, start), includeSpacing);
    first.width = last.x + last.width - first.x;
    return first;
  }

  /** The first column of the cell under the point, so a click on a spanned cell selects it. */
  @Override
  public int columnAtPoint(Point point) {
    int column = super.columnAtPoint(point);
    int row = super.rowAtPoint(point);
    SpanModel model = getSpanModel();
    if (model != null && row >= 0 && column >= 0) {
      return model.getSpanStart(row, column);
    }
    return column;
  }

  /**
   * Keeps the selection on whole cells. Moving right from a spanning cell goes to the cell after
   * it (the first cell of the next row at the end of a row); coming to a covered column from
   * anywhere else selects the spanning cell.
   */
  @Override
  public void changeSelection(int row, int column, boolean toggle, boolean extend) {
    SpanModel model = getSpanModel();
    if (model != null && row >= 0 && column >= 0 && row < getRowCount()
        && column < getColumnCount()) {
      int start = model.getSpanStart(row, column);
      if (start != column) {
        int leadRow = getSelectionModel().getLeadSelectionIndex();
        int leadColumn = getColumnModel().getSelectionModel().getLeadSelectionIndex();
        if (leadRow == row && leadColumn >= start && leadColumn < column) {
          int next = start + model.getSpan(row, start);
          if (next < getColumnCount()) {
            column = next;
          } else {
            row = row + 1 < getRowCount() ? row + 1 : 0;
            column = 0;
          }
        } else {
          column = start;
        }
      }
    }
    super.changeSelection(row, column, toggle, extend);
  }

  /** Editing a covered column edits the cell that spans it. */
  @Override
  public boolean editCellAt(int row, int column, EventObject e) {
    SpanModel model = getSpanModel();
    if (model != null && row >= 0 && column >= 0 && row < getRowCount()
        && column < getColumnCount()) {
      column = model.getSpanStart(row, column);
    }
    return super.editCellAt(row, column, e);
  }

  /**
   * The model's SpanCellEditor, unless the cell has no editor of its own there and the form set
   * another kind of default editor, which is then used.
   */
  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    TableCellEditor byClass = super.getCellEditor(row, column);
    SpanModel model = getSpanModel();
    if (model != null && model.cellEditor != null) {
      if (model.cellEditor.getEditor(row, column) != null || byClass == null
          || byClass instanceof SpanCellEditor) {
        return model.cellEditor;
      }
    }
    return byClass;
  }

  /** The model's own renderer when it has one, otherwise the table's. */
  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    SpanModel model = getSpanModel();
    if (model != null && model.cellRenderer != null) {
      return model.cellRenderer;
    }
    return super.getCellRenderer(row, column);
  }

  /** Installs no column header in the enclosing scroll pane: the grid is a form. */
  @Override
  protected void configureEnclosingScrollPane() {
  }

  /** Starts editing the cell and gives the editor the focus; a combo box opens its list. */
  private void startEditing(int row, int column) {
    changeSelection(row, column, false, false);
    if (editCellAt(row, column)) {
      Component editor = getEditorComponent();
      if (editor != null) {
        editor.requestFocusInWindow();
        if (editor instanceof JComboBox) {
          JComboBox<?> combo = (JComboBox<?>) editor;
          SwingUtilities.invokeLater(() -> {
            if (combo.isShowing()) {
              combo.showPopup();
            }
          });
        }
      }
    }
  }

  /** Selects the first editable cell after (row, column), reading on to the next rows. */
  private void selectNextEditable(int row, int column) {
    int rows = getRowCount();
    int columns = getColumnCount();
    if (rows <= 0 || columns <= 0) {
      return;
    }
    int from = row < 0 || column < 0 ? -1 : row * columns + column;
    for (int step = 1; step <= rows * columns; step++) {
      int index = Math.floorMod(from + step, rows * columns);
      int r = index / columns;
      int c = index % columns;
      SpanModel model = getSpanModel();
      if (model != null && model.getSpanStart(r, c) != c) {
        continue;
      }
      if (isCellEditable(r, c)) {
        changeSelection(r, c, false, false);
        return;
      }
    }
  }

  /** The action bound to "selectColumnCell". */
  private final class SelectColumnCellAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (isEditing()) {
        getCellEditor().stopCellEditing();
        return;
      }
      int row = getSelectionModel().getLeadSelectionIndex();
      int column = getColumnModel().getSelectionModel().getLeadSelectionIndex();
      if (row >= 0 && column >= 0 && row < getRowCount() && column < getColumnCount()) {
        SpanModel model = getSpanModel();
        if (model != null) {
          column = model.getSpanStart(row, column);
        }
        if (isCellEditable(row, column)) {
          startEditing(row, column);
          return;
        }
      } else {
        row = -1;
        column = -1;
      }
      selectNextEditable(row, column);
    }
  }

  /** Paints each cell once over all the columns it covers, with its own grid lines. */
  private static final class SpanTableUI extends BasicTableUI {

    @Override
    public void paint(Graphics g, JComponent c) {
      int rows = table.getRowCount();
      int columns = table.getColumnCount();
      if (rows <= 0 || columns <= 0) {
        return;
      }
      Rectangle bounds = new Rectangle(0, 0, table.getWidth(), table.getHeight());
      Rectangle clip = g.getClipBounds();
      if (clip == null) {
        clip = bounds;
      }
      if (!bounds.intersects(clip)) {
        return;
      }
      int firstRow = table.rowAtPoint(new Point(0, clip.y));
      int lastRow = table.rowAtPoint(new Point(0, clip.y + clip.height - 1));
      if (firstRow < 0) {
        firstRow = 0;
      }
      if (lastRow < 0) {
        lastRow = rows - 1;
      }
      SpanModel model = table.getModel() instanceof SpanModel ? (SpanModel) table.getModel() : null;
      for (int row = firstRow; row <= lastRow; row++) {
        for (int column = 0; column < columns; column++) {
          if (model != null && model.getSpanStart(row, column) != column) {
            continue;
          }
          Rectangle whole = table.getCellRect(row, column, true);
          if (!whole.intersects(clip)) {
            continue;
          }
          paintCell(g, table.getCellRect(row, column, false), row, column);
          paintGrid(g, whole);
        }
      }
      rendererPane.removeAll();
    }

    private void paintGrid(Graphics g, Rectangle whole) {
      g.setColor(table.getGridColor());
      int right = whole.x + whole.width - 1;
      int bottom = whole.y + whole.height - 1;
      if (table.getShowHorizontalLines()) {
        g.drawLine(whole.x, bottom, right, bottom);
      }
      if (table.getShowVerticalLines()) {
        g.drawLine(right, whole.y, right, bottom);
      }
    }

    private void paintCell(Graphics g, Rectangle cell, int row, int column) {
      if (table.isEditing() && table.getEditingRow() == row
          && table.getEditingColumn() == column) {
        Component editor = table.getEditorComponent();
        if (editor != null) {
          editor.setBounds(cell);
          editor.validate();
        }
        return;
      }
      TableCellRenderer renderer = table.getCellRenderer(row, column);
      Component component = table.prepareRenderer(renderer, row, column);
      rendererPane.paintComponent(g, component, table, cell.x, cell.y, cell.width, cell.height,
          true);
    }
  }
}
