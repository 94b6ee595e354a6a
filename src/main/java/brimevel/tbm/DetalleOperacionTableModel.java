/*
 * Swing table model over the detail lines of a warehouse operation. The constructor fixes the
 * column headers from session and system settings, and every read, edit, type and editability
 * check is dispatched by the lowercased header text, so the column order can vary without changing
 * the switch cases. Edits write quantities, costs, prices, amounts and expiry dates into the
 * DetalleOperacion rows and fire row or cell events. addRow, removeRow and clearData manage the
 * row list, and removed rows that were already stored are kept aside in a delete list.
 * setOperacion must be called before quantity edits or grouped adds, because both read the
 * operation's type.
 */
package brimevel.tbm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import nescer.system.utl.NsrTools;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.enu.TipoOperacion;
import brimevel.prd.ent.Productos;
import brimevel.prd.enu.TipoUnidades;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoExistencia;
import brimevel.stm.enu.TipoUsuario;
import brimevel.utl.Tools;

/**
 * Clase Tabla Detalle de Operaciones de Almacen.
 *
 */
public class DetalleOperacionTableModel extends AbstractTableModel {

    /**
     * Header texts in display order; their lowercased forms are the keys matched against
     * editables, tipodouble and the getValue switch.
     */
    protected String[] columnNames;
    /**
     * Lowercased header names whose cells accept edits while readOnly is false.
     */
    protected String[] editables;
    /**
     * Lowercased header names reported as Double by getColumnClass; every other column is String.
     */
    protected String[] tipodouble;
    protected List<DetalleOperacion> detalleList;
    /**
     * Stored rows removed through removeRow; stays null until the first such removal and is reset
     * to null by clearData.
     */
    protected List<DetalleOperacion> deleteList;
    /**
     * When true no cell is editable, whatever editables lists.
     */
    protected boolean readOnly;
    private OperacionesAlmacen operacion;
    protected boolean decimales;
    /**
     * Limit on new rows in addRow; zero means no limit.
     */
    protected int maxrows;
    protected boolean agrupar;
    /**
     * Header of the packs column; an empty string when the system has no packs description, which
     * keeps that column out of the layout.
     */
    protected String packs;
    /**
     * Header pair for the value columns, or null when neither the administrator check nor the
     * price setting applies, in which case both columns are dropped.
     */
    private String descrip;
    private short maxorden;

    /**
     * Leaves every field at its default, so a subclass using it must assign columnNames, editables
     * and tipodouble itself before the table reads them.
     */
    public DetalleOperacionTableModel() {

    }

    public DetalleOperacionTableModel(final TipoOperacion tipo) {
        String cols;
        descrip = null;

        // Administrators get the cost pair; the price setting is checked afterwards and overrides
        // it, so an administrator also sees Precio,Monto when prices are on.
        SBSesion sesion = SBSesion.getInstance();
        if (sesion.getUsuario() != null && sesion.
                getUsuario().getGrupo().getTipo() == TipoUsuario.ADMINISTRADOR) {
            descrip = "Costo,Monto";
        }
        if (Sistema.getInstance().isPrecioInEg()) {
            descrip = "Precio,Monto";
        }

        editables = new String[]{"cantidad", "costo", "precio", "monto", "fechaven"};
        tipodouble = new String[]{"cantidad", "costo", "precio", "monto"};

        // A configured packs header also becomes a Double column, compared in lower case like
        // every other name.
        packs = Sistema.getInstance().getPacksDescrip();
        if (packs == null) {
            packs = "";
        } else {
            tipodouble = new String[]{"cantidad", "costo", "precio", "monto", packs.toLowerCase()};
        }

        // Cantidad comes first in every layout, which sumCantidad relies on by writing column 0;
        // FechaVen is added only for entries without a packs column.
        if (Sistema.getInstance().getTipoUnidades() != TipoUnidades.NINGUNA) {
            if (packs.isEmpty()) {
                if (Sistema.getInstance().isFechaVen()
                        && tipo == TipoOperacion.ENTRADA) {
                    cols = "Cantidad,UMedida,Código,Descripción," + descrip
                            + ",FechaVen";
                } else {
                    cols = "Cantidad,UMedida,Código,Descripción," + descrip;
                }
            } else {
                cols = "Cantidad,UMedida," + packs + ",Código,Descripción,"
                        + descrip;
            }
        } else if (packs.isEmpty()) {
            if (Sistema.getInstance().isFechaVen()
                    && tipo == TipoOperacion.ENTRADA) {
                cols = "Cantidad,Código,Descripción," + descrip + ",FechaVen";
            } else {
                cols = "Cantidad,Código,Descripción," + descrip;
            }
        } else {
            cols = "Cantidad," + packs + ",Código,Descripción," + descrip;
        }
        // A null descrip is concatenated as the text null; these replacements remove it with its
        // comma, e.g. Cantidad,Código,Descripción,null,FechaVen becomes
        // Cantidad,Código,Descripción,FechaVen, and a trailing ,null is cut.
        cols = cols.replace(",null,", ",");
        cols = cols.replace("null,", "");
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");

        // Starts with no rows and no operation, so setOperacion must follow before quantities can
        // be edited.
        clearData();
    }

    @Override
    public String getColumnName(int column) {
        // A negative index yields an empty name, which matches no editable, Double or value
        // column.
        if (column >= 0) {
            return columnNames[column];
        }
        return "";
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        String colname = getColumnName(column).toLowerCase();
        return (!readOnly && Arrays.asList(editables).contains(colname));
    }

    @Override
    public Class getColumnClass(int column) {
        String colname = getColumnName(column).toLowerCase();
        if (Arrays.asList(tipodouble).contains(colname)) {
            return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // With no list getRowCount is zero, so a table asks for no cells.
        if (detalleList != null) {
            DetalleOperacion detalle = detalleList.get(row);
            final String colname = getColumnName(column).toLowerCase();
            return getValue(detalle, colname);
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        DetalleOperacion detalle = detalleList.get(row);
        final String colname = getColumnName(column).toLowerCase();
        switch (colname) {
            case "cantidad":
                // Entries store the quantity as entrada without a stock check; other operation
                // types go through the check below.
                if (getOperacion().getTipo() == TipoOperacion.ENTRADA) {
                    detalle.setEntrada(Double.parseDouble(value.toString()));
                    fireTableRowsUpdated(row, row);
                } else {
                    boolean flag = true;
                    final double cantidad = Double.parseDouble(value.toString());
                    // Stock is checked only when the system checks existence on every operation
                    // and the document is not a quotation; a derived product is checked in place
                    // of its base product.
                    if (Sistema.getInstance().getExistencia() == TipoExistencia.TODA_OPERACION
                            && getOperacion().getDocumento().getTipo() != TipoDocumento.COTIZACION) {
                        if (detalle.getDerivado() != null) {
                            flag = Tools.verificarExistencia(getOperacion().getAlmacen(),
                                    detalle.getDerivado(), cantidad, null);
                        } else {
                            flag = Tools.verificarExistencia(getOperacion().getAlmacen(),
                                    detalle.getProducto(), cantidad, null);
                        }
                    }
                    // A failed check leaves the row unchanged and fires no event, so the table
                    // keeps showing the previous quantity.
                    if (flag) {
                        detalle.setSalida(cantidad);
                        fireTableRowsUpdated(row, row);
                    }
                }
                break;
            case "costo":
                // Text that isDouble rejects is ignored without a message and the row keeps its
                // old cost.
                if (NsrTools.isDouble(value.toString())) {
                    detalle.setCosto(Double.parseDouble(value.toString()));
                    fireTableRowsUpdated(row, row);
                }   break;
            case "precio":
                if (NsrTools.isDouble(value.toString())) {
                    // The price is stored with the system's price decimals.
                    detalle.setPrecio(Double.parseDouble(value.toString()),
                            Sistema.getInstance().getDecimalesPre());
                    fireTableRowsUpdated(row, row);
                }   break;
            case "monto":
                // The amount typed is the one the cell shows.
                if (NsrTools.isDouble(value.toString())) {
                    if (isMontoPrecio()) {
                        detalle.setMontoPrecio(Double.parseDouble(value.toString()),
                                Sistema.getInstance().getDecimalesPre());
                    } else {
                        detalle.setMontoCosto(Double.
                                parseDouble(value.toString()));
                    }
                    fireTableRowsUpdated(row, row);
                }   break;
            case "fechaven":
                // Only this cell is repainted, since the expiry date feeds no other column; the
                // value is cast to Date, so the editor must supply a Date.
                detalle.setFechaVen((Date) value);
                fireTableCellUpdated(row, column);
                break;
            default:
                break;
        }
    }

    /**
     * The Monto column holds the price amount when the value columns are price based, otherwise
     * the cost amount.
     */
    private boolean isMontoPrecio() {
        return descrip != null && !descrip.contains("Costo");
    }

    public Object getValue(DetalleOperacion detalle, final String colname) {

        // A row without a product shows null in every column.
        if (detalle.getProducto() != null) {
            switch (colname.toLowerCase()) {
                case "cantidad":
                    return detalle.getCantidad();
                case "código":
                    if (detalle.getDerivado() != null) {
                        return detalle.getDerivado().getCodigo();
                    }
                    return detalle.getProducto().getCodigo();
                case "descripción":
                    if (detalle.getDerivado() != null) {
                        return detalle.getDerivado().getDescripcion();
                    }
                    return detalle.getProducto().getDescripcion();
                // Unit precedence is the row's own unit, then the derived product's unit, then the
                // base product's unit; when a derived product exists without a unit the base unit
                // is not consulted and the cell is null.
                case "umedida":
                    if (detalle.getUnidad() != null) {
                        return detalle.getUnidad().getDescripcion();
                    }
                    if (detalle.getDerivado() != null) {
                        if (detalle.getDerivado().getUnidad() != null) {
                            return detalle.getDerivado().getUnidad().getDescripcion();
                        }
                    } else if (detalle.getProducto().getUnidad() != null) {
                        return detalle.getProducto().getUnidad().getDescripcion();
                    }
                    break;
                case "descuento":
                    return detalle.getDescuento();
                case "costo":
                    return detalle.getCosto();
                case "precio":
                    return detalle.getPrecio();
                case "monto":
                    if (isMontoPrecio()) {
                        return detalle.getMontoPrecio();
                    }
                    return detalle.getMontoCosto();
                case "familia":
                    if (detalle.getProducto().getFamilia() != null) {
                        return detalle.getProducto().getFamilia();
                    }   break;
                case "observaciones":
                    return detalle.getObservaciones();
                case "fechaven":
                    return detalle.getFechaVen();
                case "serie":
                    return detalle.getSerie();
                default:
                    // The packs column has no fixed case label, so it is matched here against the
                    // configured header.
                    if (packs != null && colname.equals(packs.toLowerCase())) {
                        return detalle.getPacks();
                    }   break;
            }
        }
        return null;
    }

    public Double getTotalCantidad() {
        if (detalleList == null || detalleList.isEmpty()) {
            return 0.00;
        }
        BigDecimal bigtotal;
        BigDecimal bigmonto;
        Double cantidad;
        // The scale-2 start does not round the sum: BigDecimal.add keeps the larger scale of its
        // operands, so the total stays exact until doubleValue.
        bigtotal = new BigDecimal("0.00").setScale(2,
                RoundingMode.HALF_EVEN);
        for (int i = 0; i < detalleList.size(); i++) {
            DetalleOperacion detalle = detalleList.get(i);
            // Each row counts its entrada, or its salida when entrada is zero, e.g. a row with
            // entrada 2.5 and one with salida 1.25 total 3.75.
            cantidad = detalle.getEntrada();
            if (cantidad == 0) {
                cantidad = detalle.getSalida();
            }
            // Building from the Double's text keeps its shortest decimal form, e.g. 0.1 stays 0.1
            // rather than the binary expansion the double constructor would give.
            bigmonto = new BigDecimal(cantidad.toString());
            bigtotal = bigtotal.add(bigmonto);
        }
        return bigtotal.doubleValue();
    }

    /**
     * Same sum as getTotalCantidad but returned as the exact BigDecimal, with BigDecimal.ZERO for
     * no rows.
     */
    public BigDecimal getTotalUnidades() {
        BigDecimal bigtotal = BigDecimal.ZERO;
        if (detalleList == null || detalleList.isEmpty()) {
            return bigtotal;
        }
        BigDecimal bigmonto;
        Double cantidad;
        for (int i = 0; i < detalleList.size(); i++) {
            DetalleOperacion detalle = detalleList.get(i);
            cantidad = detalle.getEntrada();
            if (cantidad == 0) {
                cantidad = detalle.getSalida();
            }
            bigmonto = new BigDecimal(cantidad.toString());
            bigtotal = bigtotal.add(bigmonto);
        }
        return bigtotal;
    }

    public Double getTotalPrecio() {
        if (detalleList == null || detalleList.isEmpty()) {
            return 0.00;
        }
        BigDecimal bigtotal;
        BigDecimal bigmonto;
        bigtotal = new BigDecimal("0.00").setScale(2,
                RoundingMode.HALF_EVEN);
        for (int i = 0; i < detalleList.size(); i++) {
            DetalleOperacion detalle = detalleList.get(i);
            // Sums each row's price amount; getTotalCosto and getTotalDescuento do the same with
            // the cost and discount amounts.
            bigmonto = new BigDecimal(detalle.getMontoPrecio().toString());
            bigtotal = bigtotal.add(bigmonto);
        }
        return bigtotal.doubleValue();
    }

    public Double getTotalCosto() {
        if (detalleList == null || detalleList.isEmpty()) {
            return 0.00;
        }
        BigDecimal bigtotal;
        BigDecimal bigmonto;
        bigtotal = BigDecimal.ZERO;
        for (int i = 0; i < detalleList.size(); i++) {
            DetalleOperacion detalle = detalleList.get(i);
            bigmonto = new BigDecimal(detalle.getMontoCosto().toString());
            bigtotal = bigtotal.add(bigmonto);
        }
        return bigtotal.doubleValue();
    }

    public Double getTotalDescuento() {
        if (detalleList == null || detalleList.isEmpty()) {
            return 0.00;
        }
        BigDecimal bigtotal;
        BigDecimal bigmonto;
        bigtotal = new BigDecimal("0.00").setScale(2,
                RoundingMode.HALF_EVEN);
        for (int i = 0; i < detalleList.size(); i++) {
            DetalleOperacion detalle = detalleList.get(i);
            bigmonto = new BigDecimal(detalle.getMontoDescuento().toString());
            bigtotal = bigtotal.add(bigmonto);
        }
        return bigtotal.doubleValue();
    }

    @Override
    public int getRowCount() {
        if (detalleList != null) {
            return detalleList.size();
        }
        return 0;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    public DetalleOperacion getRow(int row) {
        if (detalleList != null) {
            return detalleList.get(row);
        }
        return null;
    }

    public int getDetalleRow(Productos producto) {
        return getDetalleRow(null, producto);
    }

    public int getDetalleRow(DetalleOperacion detalle) {
        return getDetalleRow(detalle, null);
    }

    /**
     * Finds the first row whose effective product (derived product if set, otherwise base product)
     * equals the one sought and whose unit matches; returns -1 when none matches or there is no
     * list.
     */
    private int getDetalleRow(DetalleOperacion det, Productos pro) {
        int row = -1;
        if (detalleList != null) {
            boolean flag1, flag2;
            Productos prodtmp = pro;
            // Searching by detail uses the detail's derived product when it has one, else its base
            // product.
            if (prodtmp == null) {
                prodtmp = det.getProducto();
                if (det.getDerivado() != null) {
                    prodtmp = det.getDerivado();
                }
            }
            for (int i = 0; i < detalleList.size(); i++) {
                flag1 = (detalleList.get(i).getDerivado() == null && detalleList
                        .get(i).getProducto().equals(prodtmp));
                flag2 = (detalleList.get(i).getDerivado() != null && detalleList
                        .get(i).getDerivado().equals(prodtmp));
                if (flag1 || flag2) {
                    flag1 = false;
                    // Units match when both are set and equal, or when the row has none and
                    // neither does the probe; a search by product alone therefore finds only rows
                    // without a unit.
                    if (detalleList.get(i).getUnidad() != null
                            && det != null && det.getUnidad() != null) {
                        flag1 = detalleList.get(i).getUnidad().equals(det.getUnidad());
                    } else if (detalleList.get(i).getUnidad() == null
                            && (det == null || det.getUnidad() == null)) {
                        flag1 = true;
                    }
                    if (flag1) {
                        row = i;
                        break;
                    }
                }
            }
        }
        return row;
    }

    /**
     * readOnly, agrupar and the column layout survive the reset.
     */
    public void clearData() {
        detalleList = null;
        deleteList = null;
        operacion = null;
        maxrows = 0;
        maxorden = 0;
        fireTableDataChanged();
    }

    public void removeRow(int row) {
        if (detalleList != null && row >= 0) {
            DetalleOperacion detalle = detalleList.get(row);
            // Only rows already stored with an operation id are flagged and kept in deleteList;
            // rows never saved are simply dropped.
            if (detalle.getIddetalle().getIdoperacion() != null) {
                detalle.setDelete(true);
                if (deleteList == null) {
                    deleteList = new ArrayList<>();
                }
                deleteList.add(detalle);
            }
            detalleList.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    public void addRow(DetalleOperacion detalle) {
        addRow(detalle, false);
    }

    /**
     * Only the parameter decides grouping; the agrupar field is not read here. A matching row
     * absorbs the new quantity and price amount, and the sum is stored as entrada in an entry and
     * as salida otherwise, e.g. 2 existing plus 3 new gives 5.
     */
    public void addRow(DetalleOperacion detalle, boolean agrupar) {
        if (detalleList == null) {
            detalleList = new ArrayList<>();
        }
        int row;
        Double cantidad, monto;
        boolean newrow = true;
        if (agrupar) {
            row = getDetalleRow(detalle);
            if (row != -1) {
                // Merging reads the operation type, so setOperacion must have been called.
                cantidad = detalleList.get(row).getCantidad() + detalle.getCantidad();
                monto = detalleList.get(row).getMontoPrecio() + detalle.getMontoPrecio();
                if (getOperacion().getTipo() == TipoOperacion.ENTRADA) {
                    detalleList.get(row).setEntrada(cantidad);
                } else {
                    detalleList.get(row).setSalida(cantidad);
                }
                detalleList.get(row).setMontoPrecio(monto, Sistema.getInstance().getDecimalesPre());
                fireTableRowsUpdated(row, row);
                newrow = false;
            }
        }
        if (newrow) {
            row = detalleList.size();
            // Rows merged above are not counted against the limit; with maxrows 10 and 10 rows,
            // the eleventh detail is discarded after an information dialog.
            if (maxrows > 0 && row >= maxrows) {
                JOptionPane.showMessageDialog(null, "Ha llegado al máximo("
                        + maxrows + " filas) del detalle.",
                        "Detalle Venta", JOptionPane.INFORMATION_MESSAGE);
            } else {
                detalleList.add(detalle);
                fireTableRowsInserted(row, row);
            }
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean value) {
        readOnly = value;
    }

    public boolean isAgrupar() {
        return agrupar;
    }

    public void setAgrupar(boolean value) {
        agrupar = value;
    }

    public List<DetalleOperacion> getDetalleList() {
        return detalleList;
    }

    public List<DetalleOperacion> getDeleteList() {
        return deleteList;
    }

    public Class getModelClass() {
        return DetalleOperacion.class;
    }

    public OperacionesAlmacen getOperacion() {
        return operacion;
    }

    public void setOperacion(OperacionesAlmacen operacion) {
        this.operacion = operacion;
        // The operation must be non-null; its document's line limit replaces maxrows, while an
        // operation without a document leaves the current limit.
        if (operacion.getDocumento() != null) {
            setMaxRows(operacion.getDocumento().getMaxLines());
        }
    }

    public int getMaxRows() {
        return maxrows;
    }

    public void setMaxRows(final int value) {
        maxrows = value;
    }

    public short getMaxOrden() {
        return maxorden;
    }

    public void setMaxOrden(final short value) {
        maxorden = value;
    }

    /**
     * Adds to the row's current quantity and writes the sum back through column 0, the Cantidad
     * column in every layout, so the stock check and entrada or salida choice of setValueAt apply,
     * e.g. 3 in the row plus 2 writes 5.
     */
    public void sumCantidad(Double cantidad, int row) {
        cantidad += getRow(row).getCantidad();
        setValueAt(cantidad, row, 0);
    }
}
