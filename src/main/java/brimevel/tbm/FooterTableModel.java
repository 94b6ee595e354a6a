package brimevel.tbm;

import java.util.Arrays;

import nescer.table.mod.ListTableModel;

/**
 * The totals row shown under a detail table, with as many columns as the detail so each cell
 * sits under its column. Rows are arrays of cell values given by the form ("" for blanks, the
 * "TOTAL" label, the amounts); the form rewrites the amounts with setValueAt as the detail
 * changes. Nothing is edited here. A column's class is that of its value in the first row, so
 * the form's renderers for String and Double format the cells.
 */
public class FooterTableModel extends ListTableModel {

    public FooterTableModel(int columns) {
        columnNames = new String[columns];
        Arrays.fill(columnNames, "");
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        if (getRowCount() > 0) {
            Object value = getValueAt(0, column);
            if (value != null) {
                return value.getClass();
            }
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Object[] fila = (Object[]) dataList.get(row);
        // A row shorter than the table leaves the last cells empty.
        if (column < fila.length) {
            return fila[column];
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (row >= getRowCount()) {
            return;
        }
        Object[] fila = (Object[]) dataList.get(row);
        if (column < fila.length) {
            fila[column] = value;
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * Adds a row of cell values; a longer array than the table has columns keeps its extra
     * values unseen.
     */
    public void addRow(Object[] fila) {
        dataList.add(fila);
        int index = dataList.size() - 1;
        fireTableRowsInserted(index, index);
    }
}
