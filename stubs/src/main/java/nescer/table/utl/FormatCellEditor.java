package nescer.table.utl;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

/**
 * Replacement of the outside nescer.table library: a text cell editor that gives back a value of
 * the column's class. The forms set it as the default editor of String, Double, Integer and Long
 * columns.
 * <p>
 * A number is shown for editing in plain notation without grouping (1234.5), with all its text
 * selected so the first key typed replaces it. When editing stops the text is read back as the
 * column's class (Double, Float, Integer, Long, Short or BigDecimal; commas are taken as grouping
 * and dropped): a text that is not a number of that class keeps the cell editing with a red
 * border, and an empty text in a number column cancels the edit, leaving the old value. Any other
 * column gets the text as typed. Numbers are aligned right and text left unless setColAlignment
 * gives a column its own alignment. Editing starts with a double click or by typing.
 */
public class FormatCellEditor extends AbstractCellEditor implements TableCellEditor {

  private final JTextField txtValor;
  private final Border bordeNormal;
  private final Border bordeError = BorderFactory.createLineBorder(Color.RED);
  private final Map<Integer, Integer> alineaciones = new HashMap<>();
  private Class<?> clase = String.class;
  private Object valor;

  public FormatCellEditor() {
    txtValor = new JTextField();
    bordeNormal = BorderFactory.createLineBorder(Color.BLACK);
    txtValor.setBorder(bordeNormal);
    // Enter ends the edit here, as in the table's default text editor.
    txtValor.addActionListener(e -> stopCellEditing());
  }

  /**
   * Gives a column its own horizontal alignment (SwingConstants.LEFT, CENTER, RIGHT, ...). The
   * column is a model index (equal to the view index while the columns are not moved).
   */
  public void setColAlignment(int column, int alignment) {
    alineaciones.put(column, alignment);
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
      int row, int column) {
    clase = table.getColumnClass(column);
    if (clase == null) {
      clase = value != null ? value.getClass() : String.class;
    }
    valor = value;
    txtValor.setBorder(bordeNormal);
    txtValor.setFont(table.getFont());
    txtValor.setText(texto(value));
    Integer propia = alineaciones.get(table.convertColumnIndexToModel(column));
    if (propia != null) {
      txtValor.setHorizontalAlignment(propia);
    } else if (Number.class.isAssignableFrom(clase)) {
      txtValor.setHorizontalAlignment(SwingConstants.RIGHT);
    } else {
      txtValor.setHorizontalAlignment(SwingConstants.LEFT);
    }
    txtValor.selectAll();
    return txtValor;
  }

  @Override
  public Object getCellEditorValue() {
    return valor;
  }

  @Override
  public boolean stopCellEditing() {
    String texto = txtValor.getText();
    if (!Number.class.isAssignableFrom(clase)) {
      valor = texto;
      return super.stopCellEditing();
    }
    String numero = texto.replace(",", "").trim();
    if (numero.isEmpty()) {
      cancelCellEditing();
      return true;
    }
    try {
      valor = convertir(new BigDecimal(numero));
    } catch (NumberFormatException | ArithmeticException ex) {
      txtValor.setBorder(bordeError);
      return false;
    }
    return super.stopCellEditing();
  }

  /** The number as the column's class; a fraction in a whole-number column is refused. */
  private Object convertir(BigDecimal numero) {
    if (clase == Integer.class) {
      return numero.intValueExact();
    }
    if (clase == Long.class) {
      return numero.longValueExact();
    }
    if (clase == Short.class) {
      return numero.shortValueExact();
    }
    if (clase == Float.class) {
      return numero.floatValue();
    }
    if (clase == BigDecimal.class) {
      return numero;
    }
    return numero.doubleValue();
  }

  private static String texto(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof Double || value instanceof Float) {
      double numero = ((Number) value).doubleValue();
      if (Double.isNaN(numero) || Double.isInfinite(numero)) {
        return "";
      }
      // The decimal text of a float or double is its shortest exact form (0.1f gives 0.1).
      return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }
    return value.toString();
  }
}
