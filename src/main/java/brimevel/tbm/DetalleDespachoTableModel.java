package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import brimevel.ent.DetalleDespacho;

/**
 * Lines of a dispatch: one per product and unit with goods pending, holding in haber the
 * quantity dispatched now ("Despachar", which starts at the whole pending balance). A negative
 * quantity is goods the client gives back instead of receiving them: the screen then makes a
 * credit note for getTotalMontoDev and takes the goods back into its warehouse. The balance shown
 * ("Saldo") is the sold quantity ("Vendido", totaldebe) minus what was already dispatched. The
 * columns are fixed, so the screen finds the description at column 5 and its totals row matches
 * them by index.
 */
public class DetalleDespachoTableModel extends AbstractTableModel {

    protected String[] columnNames;
    protected List<DetalleDespacho> detalleList;
    protected boolean readOnly;

    public DetalleDespachoTableModel() {
        columnNames = new String[]{"Despachar", "Saldo", "Vendido", "UMedida", "Código", "Descripción", "Precio", "Monto"};
        detalleList = new ArrayList<>();
        readOnly = false;
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        }
        return "";
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return detalleList.size();
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !readOnly && column == 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleDespacho detalle = detalleList.get(row);
        switch (column) {
            case 0:
                return detalle.getHaber();
            case 1:
                return detalle.getSaldo();
            case 2:
                return detalle.getTotalDebe();
            case 3:
                // The unit of the line first, then the product's own unit.
                if (detalle.getUnidad() != null) {
                    return detalle.getUnidad().getDescripcion();
                } else if (detalle.getProducto().getUnidad() != null) {
                    return detalle.getProducto().getUnidad().getDescripcion();
                }
                return null;
            case 4:
                return detalle.getProducto().getCodigo();
            case 5:
                return detalle.getProducto().getDescripcion();
            case 6:
                return detalle.getPrecio();
            case 7:
                return getMonto(detalle);
        }
        return null;
    }

    /**
     * Takes the quantity to dispatch. It may not go beyond the pending balance either way: 6
     * pending allows from -6 (all given back) to 6 (all delivered).
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column != 0 || value == null) {
            return;
        }
        DetalleDespacho detalle = detalleList.get(row);
        double cantidad;
        try {
            cantidad = Double.parseDouble(value.toString());
        } catch (NumberFormatException ex) {
            return;
        }
        if (Math.abs(cantidad) > detalle.getSaldo()) {
            JOptionPane.showMessageDialog(null, "La cantidad no puede exceder el saldo pendiente de " + detalle.getSaldo() + ".",
                    "Despacho", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        detalle.setHaber(cantidad);
        // Monto follows the quantity, so the whole row is refreshed.
        fireTableRowsUpdated(row, row);
    }

    public void addRow(DetalleDespacho detalle) {
        detalleList.add(detalle);
        int index = detalleList.size() - 1;
        fireTableRowsInserted(index, index);
    }

    /**
     * Replaces the list rather than clearing it, then notifies listeners so the table empties.
     */
    public void clearData() {
        detalleList = new ArrayList<>();
        fireTableDataChanged();
    }

    /**
     * The lines in row order, the ones dispatching nothing included.
     */
    public List<DetalleDespacho> getDetalleList() {
        return detalleList;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * The amount of the quantities dispatched and given back, at the line prices, rounded to
     * cents: 4 delivered at 10.00 and 1 given back at 5.00 give 35.00.
     */
    public double getTotalMonto() {
        BigDecimal total = BigDecimal.ZERO;
        for (DetalleDespacho detalle : detalleList) {
            Double monto = getMonto(detalle);
            if (monto != null) {
                total = total.add(new BigDecimal(monto.toString()));
            }
        }
        return total.setScale(2, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * The amount of the goods given back (the negative quantities) as a positive figure, rounded
     * to cents; 0 when nothing is given back.
     */
    public double getTotalMontoDev() {
        BigDecimal total = BigDecimal.ZERO;
        for (DetalleDespacho detalle : detalleList) {
            Double monto = getMonto(detalle);
            if (monto != null && monto < 0) {
                total = total.subtract(new BigDecimal(monto.toString()));
            }
        }
        return total.setScale(2, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * The quantity times the price, as the printed dispatch shows it; null without a price.
     */
    private Double getMonto(DetalleDespacho detalle) {
        if (detalle.getPrecio() == null || detalle.getHaber() == null) {
            return null;
        }
        return detalle.getHaber() * detalle.getPrecio();
    }
}
