/*
 * Shows one product's per-warehouse stock settings as table rows: warehouse, supplier, request and
 * delivery days, and minimum and maximum quantities. Each row also carries a filter id that groups
 * rows and is shown as a read-only first column. Edits to columns 1 to 6 change the row's entity,
 * mark it updated and fire a cell event. getNewObject derives a fresh record from an existing row,
 * and removeObject deletes the first row that matches by filter and warehouse.
 */
package brimevel.tbm;

import java.util.Objects;

import nescer.table.mod.DynamicTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.com.DBM;
import brimevel.ent.Proveedores;
import brimevel.ent.StockAlmacen;
import brimevel.prd.ent.Productos;

public class StockAlmacenTableModel extends DynamicTableModel {

    /**
     * Rows are identified by the "idasignacionpk" key, and the columns are addressed by fixed
     * index.
     */
    public StockAlmacenTableModel() {
        setVarList(StockAlmacen.class,DBM.getDataBaseManager(),true);
        columnNames = new String[]{"filtro", "Almacen", "Proveedor","Dias Solicitud", "Dias Entrega", "Minimo" , "Maximo"};
        columnTitles= columnNames;
        setIdKey("idasignacionpk");
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 3: return Integer.class;
            case 4: return Integer.class;
            case 5: return Double.class;
            case 6: return Double.class;
            default: return String.class;
        }
    }

    /**
     * Column 0 holds the filter id and cannot be edited. Columns 1 to 6 can.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return (column > 0);
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Column 0 comes from the row wrapper, not from the StockAlmacen entity.
        if (column == 0) {
            return dataList.get(row).getIdfiltro();
        } else {
            StockAlmacen stock = (StockAlmacen) dataList.get(row).getObject();
            switch (column) {
                case 1: return stock.getAlmacen();
                case 2: return stock.getProveedor();
                case 3: return stock.getTiempoSolicitud();
                case 4: return stock.getTiempoEntrega();
                case 5: return stock.getMinimo();
                case 6: return stock.getMaximo();
            }
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        StockAlmacen asignacion = (StockAlmacen) dataList.get(row).getObject();
        switch (column) {
            // Changing the filter id only regroups the row, so it is neither marked updated nor
            // announced with a cell event.
            case 0: dataList.get(row).setIdfiltro(value.toString());
                break;
            case 1: asignacion.setAlmacen((Almacenes)value);
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case 2: asignacion.setProveedor((Proveedores)value);
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            // Day counts are parsed from their text form, so "7" stores 7.
            case 3: asignacion.setTiempoSolicitud(Integer.valueOf(value.toString()));
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case 4: asignacion.setTiempoEntrega(Integer.valueOf(value.toString()));
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            // A null value clears the minimum. Any other value is parsed as a double, for example
            // "2.5" stores 2.5.
            case 5: if (value != null) {
                        asignacion.setMinimo(Double.valueOf(value.toString()));
                    } else {
                        asignacion.setMinimo(null);
                    }
                    setUpdate(row);
                    fireTableCellUpdated(row, column);
                break;
            case 6: if (value != null) {
                        asignacion.setMaximo(Double.valueOf(value.toString()));
                    } else {
                        asignacion.setMaximo(null);
                    }
                    setUpdate(row);
                    fireTableCellUpdated(row, column);
                break;
        }
    }

    /**
     * Creates an unsaved record for the given product that copies only the warehouse of the row at
     * that index. The supplier, days and limits are left unset.
     */
    public Object getNewObject(Object root,int row) {
        StockAlmacen stock  = (StockAlmacen) dataList.get(row).getObject();
        StockAlmacen newstock = new StockAlmacen();
        Productos producto = (Productos) root;
        newstock.setProducto(producto);
        newstock.setAlmacen(stock.getAlmacen());
        return newstock;
    }

    /**
     * Scans rows in order and removes only the first one whose filter id equals the argument and
     * whose warehouse matches. Objects.equals lets two null warehouses match. Removal passes the
     * entity's idstock so the deletion can be tracked.
     */
    public void removeObject(String filter, Object object) {
        StockAlmacen stock = (StockAlmacen) object;
        for (int index = 0; index < dataList.size(); index++) {
            if (filter.equals(dataList.get(index).getIdfiltro())) {
                StockAlmacen objdelete = (StockAlmacen) dataList.get(index).getObject();
                if (Objects.equals(objdelete.getAlmacen(), stock.getAlmacen())) {
                    removeRow(index, objdelete.getIdstock());
                    return;
                }
            }
        }
    }
}
