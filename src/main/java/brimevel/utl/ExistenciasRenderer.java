package brimevel.utl;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import nescer.table.utl.FormatCellRenderer;

/**
 * Renderer of a stock table: numbers and dates formatted as FormatCellRenderer does, and the row
 * written in red when its stock is zero or less. The stock is read from the model column whose
 * name starts with "existencia" (any case); a table without one marks each numeric cell that is
 * zero or less instead.
 */
public class ExistenciasRenderer extends FormatCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // A cell holding a component is painted as that component, untouched.
        if (component != this) {
            return component;
        }
        if (!isSelected && isSinExistencia(table, value, row)) {
            setForeground(Color.RED);
        }
        return this;
    }

    private boolean isSinExistencia(JTable table, Object value, int row) {
        Object existencia = value;
        TableModel model = table.getModel();
        for (int col = 0; col < model.getColumnCount(); col++) {
            String name = model.getColumnName(col);
            if (name != null && name.toLowerCase().startsWith("existencia")) {
                // The view row may differ from the model row when the table is sorted or filtered.
                existencia = model.getValueAt(table.convertRowIndexToModel(row), col);
                break;
            }
        }
        return existencia instanceof Number && ((Number) existencia).doubleValue() <= 0;
    }
}
