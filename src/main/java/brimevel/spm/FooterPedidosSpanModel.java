/*
 * A fixed one-row table model for an orders footer: a blank label spans columns 0 to 2, then the
 * TOTAL label and its value. The value is set by the owner through setTotal, and clearData resets
 * it to 0.0.
 */
package brimevel.spm;

import nescer.table.spn.SpanModel;

/**
 * One-row footer of the orders being delivered: the total of the detail in column 4.
 */
public class FooterPedidosSpanModel extends SpanModel {

    /**
     * Starts at 0.0 through clearData; setTotal may also store null, which getValueAt returns
     * unchanged.
     */
    private Double total;

    public FooterPedidosSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5"});
        addToLabelMap(0, 0, "");
        // One blank cell spans columns 0 to 2.
        addToSpanMap(0, 0, 3);
        addToLabelMap(0, 3, " TOTAL:");
        addToDataMap(0, 4, "total");
        clearData();
    }

    /**
     * The total follows the detail and is never typed.
     */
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
            return getLabelMap(row, column);
        }
        if ("total".equals(getDataMap(row, column))) {
            return total;
        }
        return null;
    }

    @Override
    public void clearData() {
        super.clearData();
        total = 0.0;
    }

    @Override
    public String getModelName() {
        return "FooterPedidos";
    }

    public void setTotal(Double value) {
        total = value;
        // Only the value cell at row 0, column 4 is repainted.
        fireTableCellUpdated(0, 4);
    }
}
