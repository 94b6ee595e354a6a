package brimevel.spm;

import nescer.table.spn.SpanModel;

/**
 * Two-row strip under the detail of a return or credit note: the observations, the amount of the
 * sale it refers to, the state and balance of the resulting note, and the total. It edits no
 * entity; the form reads the values back with the getters.
 */
public class DatosDevolucionesSpanModel extends SpanModel {

    private String observaciones;
    private Double montoventa;
    private String estado;
    private Double saldo;
    private Double total;
    private boolean isTotalEditable;

    public DatosDevolucionesSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6"});
        addToLabelMap(0, 0, " Observaciones:");
        addToDataMap(0, 1, "observaciones");
        // The observations fill columns 1 to 3, leaving the sale amount in columns 4 and 5.
        addToSpanMap(0, 1, 3);
        addToLabelMap(0, 4, " Monto Venta:");
        addToDataMap(0, 5, "montoventa");
        addToNoEditableList(0, 5);

        addToLabelMap(1, 0, " Estado:");
        addToDataMap(1, 1, "estado");
        addToNoEditableList(1, 1);
        addToLabelMap(1, 2, " Saldo:");
        addToDataMap(1, 3, "saldo");
        addToNoEditableList(1, 3);
        addToLabelMap(1, 4, " TOTAL:");
        addToDataMap(1, 5, "total");

        isTotalEditable = false;
        clearData();
    }

    /**
     * The total is typed only while setTotalEditable(true) is on (internal notes); otherwise it
     * follows the detail lines.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        if (isReadOnly()) {
            return false;
        }
        if (row == 1 && column == 5) {
            return isTotalEditable;
        }
        return super.isCellEditable(row, column);
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "observaciones":
                return observaciones;
            case "montoventa":
                return montoventa;
            case "estado":
                return estado;
            case "saldo":
                return saldo;
            case "total":
                return total;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        String dato = getDataMap(row, column);
        if (dato == null) {
            return;
        }
        switch (dato) {
            case "observaciones":
                if (value != null) {
                    observaciones = value.toString();
                } else {
                    observaciones = null;
                }
                break;
            case "total":
                // Non-numeric text throws NumberFormatException and leaves the total unchanged.
                total = Double.parseDouble(value.toString());
                break;
        }
        fireTableCellUpdated(row, column);
    }

    /**
     * A new note starts with no observations, no sale amount, state or balance, and a total of 0.
     * Whether the total can be typed is kept.
     */
    @Override
    public void clearData() {
        super.clearData();
        observaciones = null;
        montoventa = null;
        estado = null;
        saldo = null;
        total = 0.0;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
        fireTableCellUpdated(0, 1);
    }

    public void setMontoVenta(Double monto) {
        montoventa = monto;
        fireTableCellUpdated(0, 5);
    }

    public void setEstado(String estado) {
        this.estado = estado;
        fireTableCellUpdated(1, 1);
    }

    public void setSaldo(Double saldo) {
        this.saldo = saldo;
        fireTableCellUpdated(1, 3);
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
        fireTableCellUpdated(1, 5);
    }

    public void setTotalEditable(boolean value) {
        isTotalEditable = value;
    }
}
