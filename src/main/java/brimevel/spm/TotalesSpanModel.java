package brimevel.spm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JTable;

import nescer.table.spn.SpanModel;

/**
 * One-row strip of up to three totals of a report table: three label/value pairs. setData names
 * the column each value sums, "" leaves a slot empty, and "%" makes the slot the second total as
 * a percentage of the first. Only the rows the table shows are summed, so a filter on the table
 * is taken into account.
 */
public class TotalesSpanModel extends SpanModel {

    private final JTable tabla;
    private final String[] labels = new String[3];
    private final String[] datos = new String[3];
    private final BigDecimal[] totales = new BigDecimal[3];

    public TotalesSpanModel(JTable tabla) {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6"});
        this.tabla = tabla;
        for (int i = 0; i < 3; i++) {
            addToLabelMap(0, 2 * i, "");
            addToDataMap(0, 2 * i + 1, "total" + (i + 1));
        }
        clearData();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (isLabelCell(row, column)) {
            return labels[column / 2];
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        return totales[column / 2];
    }

    /**
     * Empties the labels, the columns and the totals.
     */
    @Override
    public void clearData() {
        super.clearData();
        for (int i = 0; i < 3; i++) {
            labels[i] = "";
            datos[i] = "";
            totales[i] = null;
        }
    }

    public void setLabel1(String label) {
        labels[0] = label;
        fireTableCellUpdated(0, 0);
    }

    public void setLabel2(String label) {
        labels[1] = label;
        fireTableCellUpdated(0, 2);
    }

    public void setLabel3(String label) {
        labels[2] = label;
        fireTableCellUpdated(0, 4);
    }

    /**
     * The table column names summed by the three slots, in the order of setLabel1..setLabel3.
     */
    public void setData(String dato1, String dato2, String dato3) {
        datos[0] = dato1;
        datos[1] = dato2;
        datos[2] = dato3;
    }

    /**
     * Sums each named column over the rows the table shows. A column the table does not have
     * gives no total; "%" gives the second total over the first, times 100, to two decimals (no
     * total when the first is 0).
     */
    public void calcularTotales() {
        for (int i = 0; i < 3; i++) {
            totales[i] = null;
            if (datos[i] == null || datos[i].isEmpty() || datos[i].equals("%")) {
                continue;
            }
            int col = -1;
            for (int c = 0; c < tabla.getColumnCount(); c++) {
                if (datos[i].equals(tabla.getColumnName(c))) {
                    col = c;
                    break;
                }
            }
            if (col < 0) {
                continue;
            }
            // Each value is read through its text, so 0.1 adds as 0.1 and not as its binary
            // expansion.
            BigDecimal total = BigDecimal.ZERO;
            for (int row = 0; row < tabla.getRowCount(); row++) {
                Object value = tabla.getValueAt(row, col);
                if (value instanceof Number) {
                    total = total.add(new BigDecimal(value.toString()));
                }
            }
            // At least two decimals, so a sum of 100.0 shows as 100.00.
            totales[i] = total.setScale(Math.max(2, total.scale()));
        }
        for (int i = 0; i < 3; i++) {
            if ("%".equals(datos[i]) && totales[0] != null && totales[1] != null
                    && totales[0].signum() != 0) {
                totales[i] = totales[1].multiply(BigDecimal.valueOf(100)).divide(totales[0], 2, RoundingMode.HALF_EVEN);
            }
        }
        fireTableRowsUpdated(0, 0);
    }
}
