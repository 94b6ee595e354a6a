package brimevel.tbm;

import java.util.ArrayList;
import java.util.List;

import brimevel.alm.ent.DetalleOperacion;
import brimevel.stm.SistemaSTM;

/**
 * Quantity is always editable unless read-only. Price, headed "Precio Final" under price lists, is
 * editable only after setEditPrecio(true), and clearData turns that off again.
 */
public class DetalleOperacionDnTableModel extends DetalleVentaTableModel {
    private boolean flagp;
    
    @Override
    public boolean isCellEditable(int row, int column) {
        String column_name = getColumnName(column).toLowerCase();
        return (!readOnly && ("cantidad".equals(column_name) || (flagp && ("precio".equals(column_name) || "precio final".equals(column_name)))));
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        DetalleOperacion detalle = detalleList.get(row);
        String column_name = getColumnName(column).toLowerCase();
        if (detalle.getProducto() != null && "cantidad".equals(column_name)) {
            Double cantidad = Double.parseDouble(value.toString());
            // a saldo of -1 means no limit
            if (cantidad <= detalle.getSaldo() || detalle.getSaldo().equals(-1.0)){
                detalle.setEntrada(cantidad);
                fireTableRowsUpdated(row, row);
            }
        } else if (detalle.getProducto() != null && ("precio".equals(column_name) || "precio final".equals(column_name))){
            detalle.setPrecio(Double.parseDouble(value.toString()), SistemaSTM.getInstance().getDecimalesPre());
            fireTableRowsUpdated(row, row);
        }
    }

    @Override
    public void clearData() {
        super.clearData();
        flagp = false;
    }
    
    @Override
    public List<DetalleOperacion> getDetalleList() {
        // The returned list holds the table's own objects; their return limit in saldo is left
        // as it is, so a quantity can still be edited after a refused save.
        if (detalleList == null) return null; 
        return new ArrayList<DetalleOperacion>(detalleList);
    }

    /**
     * Removes lines with quantity 0 or less, right before a save, and gives the lines kept a saldo
     * of 0, the stock the save adds back for a new line. The index advances only when a line is
     * kept, because a removal shifts the rest down.
     */
    public void removeRows(){
        int index = 0;
        while (index < detalleList.size())
            if (detalleList.get(index).getCantidad() <= 0)
                detalleList.remove(index);
            else
                detalleList.get(index++).setSaldo(0.0);
        fireTableDataChanged();
    }
    
    public void setEditPrecio(boolean value){
        flagp =value;
    }
}
