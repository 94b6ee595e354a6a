/*
 * Table model for production detail lines that reuses the parent's cell values and totals but
 * fixes its own columns and edit rules. The production mode chooses the columns: a quantity layout
 * with Familia and Observaciones, or a cost layout with Costo and Monto. Callers set the movement
 * type with setTipo and the produced or consumed line with setDetalleP; getSubList then returns
 * the edited rows plus that line, whose quantity or cost it derives from them.
 */
package brimevel.tbm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nescer.system.utl.NsrTools;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.enu.TipoMovProduccion;
import brimevel.enu.TipoProduccion;

public class DetalleProduccionTableModel extends DetalleOperacionTableModel {

    private DetalleOperacion detallep;
    private TipoMovProduccion tipo;
    /**
     * True in quantity production mode; together with tipo it decides whether edited quantities
     * are entradas or salidas.
     */
    private boolean flags;

    public DetalleProduccionTableModel() {
        tipodouble = new String[]{"cantidad", "costo", "monto"};
        editables = new String[]{"cantidad", "costo", "observaciones"};

        if (Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD) {
            columnNames = new String[]{"Cantidad", "Código", "Descripción",
                "Familia", "Observaciones"};
        } else {
            columnNames = new String[]{"Cantidad", "Código", "Descripción",
                "Costo", "Monto"};
        }
        // The parent's no-arg constructor creates no list and leaves descrip null, so the Monto
        // column shows the cost amount.
        detalleList = new ArrayList<>();
        tipo = TipoMovProduccion.PRODUCTO_DIVISIBLE;
        flags = Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        String colname = this.getColumnName(column).toLowerCase();

        // Rows whose root id is -1 are locked even when the model is editable.
        if (detalleList.get(row).getIdRaiz() != null
                && detalleList.get(row).getIdRaiz() == -1) {
            return false;
        }
        return (!readOnly && Arrays.asList(editables).contains(colname));
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        DetalleOperacion detalle = detalleList.get(row);
        final String colname = getColumnName(column).toLowerCase();
        Double cantidad;
        switch (colname) {
            case "cantidad":
                cantidad = Double.parseDouble(value.toString());
                // Quantity mode with a final product, or cost mode with a divisible product,
                // records entradas; every other case, including a null tipo after clearData,
                // records salidas, and no stock check applies here.
                if ((flags && tipo == TipoMovProduccion.PRODUCTO_FINAL)
                        || !flags && tipo == TipoMovProduccion.PRODUCTO_DIVISIBLE) {
                    detalle.setEntrada(cantidad);
                } else {
                    detalle.setSalida(cantidad);
                }
                fireTableRowsUpdated(row, row);
                break;
            case "costo":
                if (NsrTools.isDouble(value.toString())) {
                    detalle.setCosto(Double.parseDouble(value.toString()));
                    fireTableRowsUpdated(row, row);
                }   break;
            default:
                break;
        }
    }

    /**
     * A non-null costo overwrites the line's cost; null keeps the cost it already has.
     */
    public void setDetalleP(DetalleOperacion detalle, Double costo) {
        detallep = detalle;
        if (costo != null) {
            detallep.setCosto(costo);
        }
    }

    public List<DetalleOperacion> getSubList() {
        if (Sistema.getInstance().getProduccion() == TipoProduccion.POR_CANTIDAD) {
            return getSubList1();
        } else {
            return getSubList2();
        }
    }

    private List<DetalleOperacion> getSubList1() {
        List<DetalleOperacion> sublist = new ArrayList<>();
        Double cantidad = 0.00;

        for (DetalleOperacion detalle : detalleList) {
            // Only rows with a positive quantity are kept; each adds its quantity times its unit's
            // units, e.g. 2 of a 12-unit package plus 3 of a 1-unit item gives 27.
            Double entsal = detalle.getEntrada();
            if (entsal == 0) {
                entsal = detalle.getSalida();
            }
            if (entsal > 0) {
                if (detalle.getDerivado() != null) {
                    cantidad += detalle.getDerivado().getUnidad().getUnidades() * entsal;
                } else {
                    cantidad += detalle.getProducto().getUnidad().getUnidades() * entsal;
                }
                if (tipo == TipoMovProduccion.PRODUCTO_FINAL && detallep != null) {
                    detallep.setProduccion(true);
                }
                sublist.add(detalle);
            }
        }
        if (detallep != null) {
            // The total becomes the line's entrada for a divisible product and its salida
            // otherwise; the line is appended last.
            if (tipo == TipoMovProduccion.PRODUCTO_DIVISIBLE) {
                detallep.setProduccion(true);
                detallep.setEntrada(cantidad);
            } else {
                detallep.setSalida(cantidad);
            }
            sublist.add(detallep);
        }
        return sublist;
    }

    private List<DetalleOperacion> getSubList2() {
        List<DetalleOperacion> sublist = new ArrayList<>();

        for (DetalleOperacion detalle : detalleList) {
            // In cost mode every row is kept whatever its quantity, and a divisible line is
            // flagged as production once any row exists.
            if (tipo == TipoMovProduccion.PRODUCTO_DIVISIBLE && detallep != null) {
                detallep.setProduccion(true);
            }
            sublist.add(detalle);
        }
        if (detallep != null) {
            // A zero cost takes the sum of the rows' cost amounts, e.g. 10.5 and 4.5 give 15, and
            // the price is then set equal to the cost.
            if (detallep.getCosto() == 0) {
                detallep.setCosto(getTotalCosto());
            }
            detallep.setPrecio(detallep.getCosto(), Sistema.getInstance().getDecimalesPre());
            // A final product enters with quantity 1 unless a quantity was already set; any other
            // type consumes exactly 1.
            if (tipo == TipoMovProduccion.PRODUCTO_FINAL) {
                detallep.setProduccion(true);
                if (detallep.getEntrada() == 0) {
                    detallep.setEntrada(1.00);
                }
            } else {
                detallep.setSalida(1.00);
            }
            sublist.add(detallep);
        }
        return sublist;
    }

    @Override
    public void clearData() {
        super.clearData();
        detallep = null;
        // The parent also sets the row list to null, which addRow recreates; setTipo must be
        // called again before edits, otherwise quantities go to salida.
        tipo = null;
    }

    public void setTipo(TipoMovProduccion tipo) {
        this.tipo = tipo;
    }

    /**
     * True when the rows' quantities add up to a nonzero total; no rows gives false.
     */
    public boolean verificarCantidad() {
        double cantidad = 0;
        for (DetalleOperacion detalle : detalleList) {
            cantidad += detalle.getCantidad();
        }
        return cantidad != 0;
    }
}
