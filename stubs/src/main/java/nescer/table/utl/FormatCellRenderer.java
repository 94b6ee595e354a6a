package nescer.table.utl;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Replacement of the outside nescer.table library: a cell renderer that formats numbers and
 * dates. Decimal numbers (Double, Float, BigDecimal) are shown with the pattern given to the
 * constructor, "#,##0.00" by default (an empty pattern shows them as they are, BigDecimal in
 * plain notation); whole numbers (Integer, Long, Short) are shown without grouping, since they are
 * often codes or document numbers; dates as dd/MM/yyyy. Numbers are aligned right, dates centred
 * and text left, unless setColAlignment gives a column its own alignment. The decimal separator
 * is always the dot and the grouping one the comma, as the program reads numbers.
 * <p>
 * A cell whose value is itself a component (a JButton in a table of buttons) is painted as that
 * component. Selected cells take TabSettings.getSelColor when it is set.
 */
public class FormatCellRenderer extends DefaultTableCellRenderer {

  private static final String PATRON = "#,##0.00";

  private final Border border;
  private final DecimalFormat formatoDecimal;
  private final SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy");
  private final int fontSize;
  private final Map<Integer, Integer> alineaciones = new HashMap<>();

  /** Default formats and the look and feel's cell border. */
  public FormatCellRenderer() {
    this(null, null, 0);
  }

  /**
   * pattern is the DecimalFormat pattern of decimal numbers; "" shows them unformatted.
   */
  public FormatCellRenderer(String pattern) {
    this(null, pattern, 0);
  }

  /** Default formats with this border around every cell not holding the focus. */
  public FormatCellRenderer(Border border) {
    this(border, null, 0);
  }

  /**
   * border goes around every cell not holding the focus (null: the look and feel's); pattern is
   * the DecimalFormat pattern of decimal numbers (null: "#,##0.00", "": unformatted); fontSize is
   * the size of the table's font used by the cells (0 or less: the table's font as it is).
   */
  public FormatCellRenderer(Border border, String pattern, int fontSize) {
    this.border = border;
    this.fontSize = fontSize;
    String patron = pattern == null ? PATRON : pattern;
    this.formatoDecimal = patron.isEmpty() ? null
        : new DecimalFormat(patron, DecimalFormatSymbols.getInstance(Locale.US));
  }

  /**
   * Gives a column its own horizontal alignment (SwingConstants.LEFT, CENTER, RIGHT, ...). The
   * column is a model index (equal to the view index while the columns are not moved).
   */
  public void setColAlignment(int column, int alignment) {
    alineaciones.put(column, alignment);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    if (value instanceof Component) {
      return (Component) value;
    }
    // The base renderer keeps any colour set on it as the colour of every later cell: clearing
    // them makes each cell start from the table's (and lets a subclass colour one row).
    setForeground(null);
    setBackground(null);
    super.getTableCellRendererComponent(table, formatear(value), isSelected, hasFocus, row,
        column);
    int alineacion;
    if (value instanceof Number) {
      alineacion = SwingConstants.RIGHT;
    } else if (value instanceof Date) {
      alineacion = SwingConstants.CENTER;
    } else {
      alineacion = SwingConstants.LEFT;
    }
    if (table != null) {
      Integer propia = alineaciones.get(table.convertColumnIndexToModel(column));
      if (propia != null) {
        alineacion = propia;
      }
      if (fontSize > 0) {
        setFont(table.getFont().deriveFont((float) fontSize));
      }
    }
    setHorizontalAlignment(alineacion);
    Color seleccion = TabSettings.getSelColor();
    if (isSelected && seleccion != null) {
      setBackground(seleccion);
    }
    if (border != null && !hasFocus) {
      setBorder(border);
    }
    return this;
  }

  /** The text of a value, as the class comment describes. */
  private String formatear(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
      if (formatoDecimal != null) {
        double numero = ((Number) value).doubleValue();
        if (Double.isNaN(numero) || Double.isInfinite(numero)) {
          return value.toString();
        }
        return formatoDecimal.format(value);
      }
      if (value instanceof BigDecimal) {
        return ((BigDecimal) value).toPlainString();
      }
      return value.toString();
    }
    if (value instanceof Date) {
      return formatoFecha.format((Date) value);
    }
    return value.toString();
  }
}
