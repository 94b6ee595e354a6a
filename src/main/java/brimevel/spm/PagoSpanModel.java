/*
 * Builds the cash payment form over an OperacionesCaja object. The cash box and description are
 * written into the operation, while the total and the cash received are held by the model itself
 * and the change is worked out from them each time it is read. The constructor lays out the cells,
 * starts both amounts at 0 and then fills the cash box combo, which also picks the default box.
 * The caller sets the total through setTotal and checks isUpdate before using the operation.
 */
package brimevel.spm;

import java.math.BigDecimal;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SpanCellEditor;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.com.DBM;

/**
 * Cash payment of a set of orders, shown in a dialog: the cash box, the date and description of
 * the cash operation, the total to pay, the cash received and the change. The operation is not
 * written here; the caller stores it with the orders it pays.
 */
public class PagoSpanModel extends SpanModel {

    /**
     * Read by the query in setCellEditor to find the warehouse's cash boxes.
     */
    private final Almacenes almacen;
    /**
     * Kept outside the operation; only getVuelto and the total and cash cells use it.
     */
    private Double total;
    private Double efectivo;

    /**
     * The cash boxes offered are those assigned to the warehouse, or every enabled one when it has
     * none.
     */
    public PagoSpanModel(Almacenes almacen) {
        // Labels sit in columns 0 and 2, values in columns 1 and 3.
        super(new String[]{"Col1", "Col2", "Col3", "Col4"}, OperacionesCaja.class);
        addToLabelMap(0, 0, " Caja:");
        addToDataMap(0, 1, "caja");
        addToLabelMap(0, 2, " Fecha:");
        addToDataMap(0, 3, "fecha");
        addToNoEditableList(0, 3);

        addToLabelMap(1, 0, " Descripción:");
        addToDataMap(1, 1, "descripcion");
        addToSpanMap(1, 1, 3);

        addToLabelMap(2, 0, " Total:");
        addToDataMap(2, 1, "total");
        // The total can be changed only through setTotal, never by typing in the cell.
        addToNoEditableList(2, 1);
        addToLabelMap(2, 2, " Efectivo:");
        addToDataMap(2, 3, "efectivo");

        addToLabelMap(3, 0, "");
        // An empty label spanning two columns fills the left half of the last row, leaving the
        // change at the right.
        addToSpanMap(3, 0, 2);
        addToLabelMap(3, 2, " Vuelto:");
        addToDataMap(3, 3, "vuelto");
        addToNoEditableList(3, 3);

        // Must be assigned before setCellEditor runs, since its query filters by this warehouse.
        this.almacen = almacen;
        total = 0.0;
        efectivo = 0.0;
        setCellEditor();
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public Object getValueAt(int row, int column) {
        OperacionesCaja operacion = getOperacion();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "caja":
                return operacion.getCaja();
            case "fecha":
                return operacion.getFecha();
            case "descripcion":
                return operacion.getDescripcion();
            case "total":
                return total;
            case "efectivo":
                return efectivo;
            case "vuelto":
                return getVuelto();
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
            case "caja":
                getOperacion().setCaja((Cajas) value);
                break;
            case "descripcion":
                getOperacion().setDescripcion(value != null ? value.toString() : null);
                break;
            case "efectivo":
                // Non-numeric text throws NumberFormatException and keeps the cash amount.
                efectivo = Double.parseDouble(value.toString());
                // The change is derived from the cash, so its cell is redrawn as well.
                fireTableCellUpdated(3, 3);
                break;
        }
        // The edited cell is redrawn even when its case above changed nothing, as with the
        // read-only cells.
        fireTableCellUpdated(row, column);
    }

    public OperacionesCaja getOperacion() {
        return (OperacionesCaja) super.getObject();
    }

    public void setTotal(Double total) {
        this.total = total;
        // A new total changes the change too.
        fireTableCellUpdated(2, 1);
        fireTableCellUpdated(3, 3);
    }

    public void setEfectivo(Double efectivo) {
        this.efectivo = efectivo;
        fireTableCellUpdated(2, 3);
        fireTableCellUpdated(3, 3);
    }

    /**
     * Cash received minus the total, to the cent: 100 for a total of 87.5 gives 12.50.
     */
    public Double getVuelto() {
        // Going through the text avoids binary noise: 0.3 minus 0.1 as doubles gives
        // 0.19999999999999998, but through BigDecimal it gives 0.2.
        return new BigDecimal(efectivo.toString()).subtract(new BigDecimal(total.toString())).doubleValue();
    }

    /**
     * A cash box is required, and the cash must cover the total.
     */
    @Override
    public boolean isUpdate() {
        String mensaje = null;
        if (getOperacion().getCaja() == null) {
            mensaje = "Debe seleccionar una Caja.";
        } else if (getVuelto() < 0) {
            mensaje = "El efectivo no cubre el total.";
        }
        if (mensaje != null) {
            JOptionPane.showMessageDialog(null, mensaje, "Aviso", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // DISTINCT lists each enabled box once, however many assignments link it to the
            // warehouse.
            Query qr = em.createQuery("SELECT DISTINCT a.idcaja FROM AsignacionCajas a WHERE a.idalmacen = :almacen AND a.idcaja.estado = :estado ORDER BY a.idcaja.descripcion", Cajas.class);
            qr.setParameter("almacen", almacen);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Cajas> cajaslist = qr.getResultList();
            // With no box assigned to the warehouse, every enabled box is offered instead.
            if (cajaslist.isEmpty()) {
                qr = em.createQuery("SELECT c FROM Cajas c WHERE c.estado = :estado ORDER BY c.descripcion", Cajas.class);
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                cajaslist = qr.getResultList();
            }
            JComboBox comboc = new JComboBox();
            for (Cajas caja : cajaslist) {
                comboc.addItem(caja);
            }
            // The first cash box is the default.
            if (!cajaslist.isEmpty()) {
                getOperacion().setCaja(cajaslist.get(0));
            }
            cellEditor.setEditor(0, 1, new DefaultCellEditor(comboc));
        } catch (Exception ex) {
            Logger.getLogger(PagoSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The entity manager is created here for these queries only, so it is closed on both
            // the normal and the failing path.
            em.close();
        }
    }
}
