package nescer.table.utl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Replacement of the outside nescer.table library: the editor of a SpanTable, holding one editor
 * per cell. setEditor(row, column, editor) gives a cell its own editor (a combo box, a date
 * chooser, a search editor...); every other cell is edited as text. The table uses this object as
 * its editor: each edit is handed to the editor of the cell being edited, and that editor's
 * stop and cancel events are passed on to the table.
 */
public class SpanCellEditor extends AbstractCellEditor implements TableCellEditor {

  private final Map<Point, TableCellEditor> editors = new HashMap<>();
  private final DefaultCellEditor textEditor;
  private final CellEditorListener relay = new CellEditorListener() {
    @Override
    public void editingStopped(ChangeEvent e) {
      fireEditingStopped();
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
      fireEditingCanceled();
    }
  };
  private TableCellEditor current;

  public SpanCellEditor() {
    JTextField text = new JTextField();
    text.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    textEditor = new DefaultCellEditor(text);
    textEditor.setClickCountToStart(1);
  }

  /**
   * Gives the cell (model row and column) its own editor; null takes it away, so the cell is
   * edited as text again.
   */
  public void setEditor(int row, int column, TableCellEditor editor) {
    Point cell = new Point(column, row);
    if (editor == null) {
      editors.remove(cell);
    } else {
      editors.put(cell, editor);
    }
  }

  /** The cell's own editor, or null when it is edited as text. */
  public TableCellEditor getEditor(int row, int column) {
    return editors.get(new Point(column, row));
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    TableCellEditor editor = editorAt(table, row, column);
    // The editor is listened to only once it holds the value: a combo box fires its action (and
    // so a stop) while the value is being put in it.
    setCurrent(null);
    Component component = editor.getTableCellEditorComponent(table, value, isSelected, row,
        column);
    setCurrent(editor);
    return component;
  }

  @Override
  public Object getCellEditorValue() {
    return current != null ? current.getCellEditorValue() : null;
  }

  /**
   * Asks the editor of the cell under the mouse whether a click starts editing (a combo box
   * opens at once, text needs one click); keys and calls from the program always may.
   */
  @Override
  public boolean isCellEditable(EventObject e) {
    if (e instanceof MouseEvent && e.getSource() instanceof JTable) {
      JTable table = (JTable) e.getSource();
      Point point = ((MouseEvent) e).getPoint();
      int row = table.rowAtPoint(point);
      int column = table.columnAtPoint(point);
      if (row >= 0 && column >= 0) {
        return editorAt(table, row, column).isCellEditable(e);
      }
    }
    return true;
  }

  @Override
  public boolean shouldSelectCell(EventObject e) {
    return current == null || current.shouldSelectCell(e);
  }

  @Override
  public boolean stopCellEditing() {
    if (current == null) {
      fireEditingStopped();
      return true;
    }
    return current.stopCellEditing();
  }

  @Override
  public void cancelCellEditing() {
    if (current == null) {
      fireEditingCanceled();
    } else {
      current.cancelCellEditing();
    }
  }

  private TableCellEditor editorAt(JTable table, int row, int column) {
    int modelRow = table.convertRowIndexToModel(row);
    int modelColumn = table.convertColumnIndexToModel(column);
    TableCellEditor editor = getEditor(modelRow, modelColumn);
    return editor != null ? editor : textEditor;
  }

  /** Listens to the editor now in use (none for null), and no longer to the one before it. */
  private void setCurrent(TableCellEditor editor) {
    if (current != editor) {
      if (current != null) {
        current.removeCellEditorListener(relay);
      }
      current = editor;
      if (current != null) {
        current.addCellEditorListener(relay);
      }
    }
  }
}
