/*
 * Holds the sales footer totals in a three-row, five-column grid: sub-total, discount and total in
 * column 4, plus an optional captioned value in row 0. setTotal and setDescuento keep total =
 * subtotal - descuento, while setCosto or setUtilidad can replace what the sub-total cell shows
 * and relabel it. Cash received and change are stored here too, and they survive clearData while
 * setMantenerVuelto(true) is in effect.
 */
package brimevel.spm;

import java.math.BigDecimal;

import nescer.table.spn.SpanModel;

import brimevel.utl.Tools;

public class FooterVentasSpanModel extends SpanModel {


    private Double subtotal;
    private Double descuento;
    private Double prcdescuento;
    private Double total;
    private Double utilidad;
    private Double costo;
    /**
     * Cash and change are primitives; clearData resets them only while flagVuelto is false.
     */
    private double vuelto;
    private double efectivo;
    private boolean isCambioTotal;
    private BigDecimal totalpro;
    private boolean flagVuelto;

    public FooterVentasSpanModel(String descriptp) {
        
        setColumns(new String[] {"Col1", "Col2", "Col3", "Col4", "Col5"});

        // With a caption, row 0 shows it next to totalpro; without one, the first three cells of
        // row 0 merge into a single blank label.
        if (descriptp != null) {
            addToLabelMap(0, 0, " " + descriptp + ":");
            addToDataMap(0, 1, "totalpro");
            addToLabelMap(0, 2, "");
        } else {
            addToLabelMap(0, 0, "");
            addToSpanMap(0, 0, 3);
        }

        addToLabelMap(0, 3, " SUB-TOTAL:");
        addToDataMap(0, 4, "subtotal");

        addToLabelMap(1, 0, "");
        addToSpanMap(1, 0, 3);
        addToLabelMap(1, 3, " DESCUENTO:");
        addToDataMap(1, 4, "descuento");
        
        addToLabelMap(2, 0, "");
        addToSpanMap(2, 0, 3);
        addToLabelMap(2, 3, " TOTAL:");
        addToDataMap(2, 4, "total");

        flagVuelto = false;
        clearData();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the discount is typed in; the total follows from the detail lines.
        return !isReadOnly() && row == 1 && column == 4;
    }

    @Override
    public int getRowCount() {
        return 3;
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
            case "subtotal":
                // The sub-total cell shows costo if it is set, otherwise utilidad, otherwise
                // subtotal; setCosto and setUtilidad each clear the other.
                if (costo != null) 
                    return costo;
                else if (utilidad != null)
                    return utilidad;
                return subtotal;
            case "descuento":
                return descuento;
            case "total":
                return total;
            case "totalpro":
                return totalpro;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (row == 1 && column == 4) {
            if (Tools.validarUsuario("Usuario sin privilegio para realizar Descuento.")) {
                // This runs only after the privilege check passes. The typed text is parsed and
                // stored negated as prcdescuento, so "5" becomes -5.0, and descuento and total
                // stay as they were. Text that is not a decimal number makes the BigDecimal
                // constructor throw NumberFormatException.
                BigDecimal val = new BigDecimal(value.toString());
                val = val.negate();
                setPrcDescuento(val.doubleValue());
            }
        }
    }

    @Override
    public void clearData() {
        super.clearData();
        total = 0.0;
        subtotal = 0.0;
        descuento = 0.0;
        prcdescuento = 0.0;
        // When flagVuelto is true, efectivo and vuelto keep their values across a clear; costo and
        // utilidad are not reset here in either case.
        if (!flagVuelto) {
            efectivo = 0.0;
            vuelto = 0.0;
        }
        totalpro = null;
        isCambioTotal = false;
        fireTableCellUpdated(0, 4);
    }

    public String getModelName() {
        return "FooterVentas";
    }

    public Double getSubTotal() {
        return subtotal;
    }

    public void setSubTotal(Double value) {
        subtotal = value;
        fireTableCellUpdated(0, 4);
    }

    public Double getDescuento() {
        return descuento;
    }

    public void setDescuento(Double value) {
        if (value != null) {
            descuento = value;
            // Example: a subtotal of 100.0 and a descuento of 10.0 give a total of 90.0. A null
            // value leaves both untouched, and no cell update is fired.
            total = subtotal - descuento;
        }
    }

    public Double getPrcDescuento() {
        return prcdescuento;
    }

    public void setPrcDescuento(Double value) {

        prcdescuento = value;
        fireTableCellUpdated(1, 4);
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double value) {
        total = value;
        // This is the inverse of setDescuento: a total of 90.0 with a descuento of 10.0 gives a
        // subtotal of 100.0.
        subtotal = total + descuento;
        fireTableCellUpdated(0, 4);
        fireTableCellUpdated(2, 4);
        
    }
    public void setUtilidad(Double value){
        utilidad = value;
        costo=null;
        // Switching the label of cell (0,3) keeps it in step with the value shown next to it.
        if(utilidad!=null)
            addToLabelMap(0, 3, " UTILIDAD:");
        else
            addToLabelMap(0, 3, " SUB-TOTAL:");
        fireTableCellUpdated(0, 3);
        fireTableCellUpdated(0, 4);
    }
    
    public void setCosto(Double value){
        costo = value;
        utilidad=null;
        if(costo!=null)
            addToLabelMap(0, 3, " COSTO:");
        else
            addToLabelMap(0, 3, " SUB-TOTAL:");
        fireTableCellUpdated(0, 3);
        fireTableCellUpdated(0, 4);
        
    }
    public double getEfectivo() {
        return efectivo;
    }

    public void setEfectivo(double value) {
        efectivo = value;
    }

    public double getVuelto() {
        return vuelto;
    }
    
    public void setVuelto(double value) {
        vuelto = value;
    }

    public boolean isCambioTotal() {
        return isCambioTotal;
    }
    
    public void setCambioTotal(boolean value) {
        isCambioTotal = value;
    }

    public BigDecimal getTotalPro() {
        return totalpro;
    }
    
    public void setTotalPro(BigDecimal value) {
        totalpro = value;
        fireTableCellUpdated(0, 1);
    }

    public void setMantenerVuelto(boolean value) {
        flagVuelto = value;
    }

    public boolean isMantenerVuelto() {
        return flagVuelto;
    }
}
