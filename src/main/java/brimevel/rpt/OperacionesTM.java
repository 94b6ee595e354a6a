/*
 * Builds a read-only Swing table of warehouse operations, with an amount per document. The
 * constructor fixes the column list from the document type and the session user. getValueAt looks
 * each column up by its title, so every lookup stays correct whether or not the amount column
 * exists. cargarDatos must run before the table is shown, because it is the only place that
 * assigns operacionesList. It loads one row per detail line and folds consecutive lines of the
 * same operation into one document, whose amount is stored on the entity through setMontoCosto.
 */
package brimevel.rpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoOperacion;
import brimevel.com.DBM;
import brimevel.prd.ent.Unidades;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoUsuario;

public class OperacionesTM extends AbstractTableModel {

    /**
     * Column titles. getColumnClass and getValueAt switch on these exact strings, so renaming a
     * title here needs the same change there.
     */
    protected String columnNames[];
    List<OperacionesAlmacen> operacionesList;
    /**
     * Operation direction used as the :tipo query filter. It is SALIDA for every document type
     * except INGRESO.
     */
    private TipoOperacion tipo;
    private final TipoDocumento tipod;

    public OperacionesTM(TipoDocumento tipod) {

        String colmon = "Monto";
        // Only a logged-in user whose group is not ADMINISTRADOR loses the amount column; with no
        // user in the session the column stays.
        if (SBSesion.getInstance().getUsuario() != null && SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR) {
            colmon = null;
        }
        this.tipod = tipod;
        tipo = TipoOperacion.SALIDA;
        String cols;
        if (tipod == TipoDocumento.TRASPASO) {
            cols = "Fecha,Documento,Numero,Origen,Destino,"+colmon+",Observaciones,Usuario,Estado";
        } else {
            cols = "Fecha,Documento,Numero,"+colmon+",Observaciones,Usuario,Estado";
            if (tipod == TipoDocumento.INGRESO) {
                tipo = TipoOperacion.ENTRADA;
            }
        }
        // A null colmon is concatenated as the text "null", and removing ",null" drops that
        // column. Example: a non-administrator on TRASPASO gets
        // Fecha,Documento,Numero,Origen,Destino,Observaciones,Usuario,Estado, which is eight
        // columns instead of nine.
        cols = cols.replace(",null", ""); // obviar la columna en blanco
        columnNames = cols.split(",");

    }

    public String getColumnName(int column) {
        // A negative index yields "", which matches no case in the switches below and falls to
        // their defaults. An index past the end throws ArrayIndexOutOfBoundsException.
        if (column >= 0) {
            return columnNames[column];
        } else {
            return "";
        }
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Class getColumnClass(int column) {
        String colname = getColumnName(column);
        switch (colname) {
            case "Fecha":
                return Date.class;
            case "Numero":
                return Long.class;
            case "Monto":
                return Double.class;
            default:
                return String.class;
        }
    }

    public Object getValueAt(int row, int column) {
        String colname = getColumnName(column);
        OperacionesAlmacen operacion = operacionesList.get(row);
        switch (colname) {
            case "Fecha":
                return operacion.getFecha();
            case "Documento":
                if (operacion.getDocumento() != null) {
                    return operacion.getDocumento().toString();
                } else {
                    return null;
                }
            case "Numero":
                return operacion.getNumero();
            case "Monto":
                return operacion.getMontoCosto();
            case "Observaciones":
                // Joins the observations and the operation notes. Example: "Revisar" with notes
                // "Urgente" gives "Revisar; Urgente". An empty observation with notes "Urgente"
                // gives "Urgente", and when both are missing the cell is null.
                String observaciones = null;
                if (operacion.getObservaciones() != null && !operacion.getObservaciones().isEmpty()) {
                    observaciones = operacion.getObservaciones();
                }
                if (observaciones != null && operacion.getNotasOp() != null) {
                    observaciones += "; " + operacion.getNotasOp();
                } else if (observaciones == null) {
                    observaciones = operacion.getNotasOp();
                }
                return observaciones;
            case "Origen":
                return operacion.getAlmacen().getDescripcion();
            case "Destino":
                // Only Traspasos carry a destination warehouse, so other operations leave this
                // cell empty.
                if (operacion instanceof Traspasos) {
                    Traspasos traspaso = (Traspasos) operacion;
                    return (traspaso).getAlmacenDestino().getDescripcion();
                } else {
                    return null;
                }
            case "Usuario":
                if (operacion.getUsuario() != null) {
                    return operacion.getUsuario().getNombre();
                } else {
                    return null;
                }
            case "Estado":
                // Assumes every operation has a state; a null state throws here.
                return operacion.getEstado().toString();
            default:
                return null;
        }
    }

    public void setValueAt(Object value, int row, int column) {
    }

    public int getRowCount() {
        // Throws NullPointerException until cargarDatos has assigned the list.
        return operacionesList.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Without a warehouse, the other overload lists transfers from every warehouse. They are
     * filtered by type and direction, but not by document type.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        cargarDatos(null, fecha1, fecha2);
    }

    public void cargarDatos(Almacenes almacen, Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Each result row is one detail line: its operation, unit amount, moved quantity
            // (entrada + salida) and the product's unit. Ordering by fecha, numero and then the
            // operation keeps all lines of one operation adjacent, which the grouping loop below
            // relies on.
            Query qr;
            if (almacen == null) {
                // The flag only chooses whether line amounts use d.precio or d.costo; the rest of
                // the method is the same either way.
                if (Sistema.getInstance().isPrecioInEg()) { // usar precio en lugar de costo
                    qr = em.createQuery("SELECT d.idoperacion, d.precio, (d.entrada + d.salida), d.idproducto.idunidad FROM DetalleOperacion d WHERE TYPE(d.idoperacion) = :type AND d.idoperacion.tipo = :tipo AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.idoperacion");
                } else {
                    qr = em.createQuery("SELECT d.idoperacion, d.costo, (d.entrada + d.salida), d.idproducto.idunidad FROM DetalleOperacion d WHERE TYPE(d.idoperacion) = :type AND d.idoperacion.tipo = :tipo AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.idoperacion");
                }
                qr.setParameter("type", Traspasos.class);
            } else {
                if (Sistema.getInstance().isPrecioInEg()) { // usar precio en lugar de costo
                    qr = em.createQuery("SELECT d.idoperacion, d.precio, (d.entrada + d.salida), d.idproducto.idunidad FROM DetalleOperacion d WHERE d.idoperacion.idalmacen = :almacen AND d.idoperacion.iddocumento.tipo = :tipod AND d.idoperacion.tipo = :tipo AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.idoperacion");
                } else {
                    qr = em.createQuery("SELECT d.idoperacion, d.costo, (d.entrada + d.salida), d.idproducto.idunidad FROM DetalleOperacion d WHERE d.idoperacion.idalmacen = :almacen AND d.idoperacion.iddocumento.tipo = :tipod AND d.idoperacion.tipo = :tipo AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.idoperacion");
                }
                qr.setParameter("almacen", almacen);
                qr.setParameter("tipod", tipod.getValue());
            }
            // BETWEEN includes both dates.
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            qr.setParameter("tipo", tipo.getValue());
            List<Object[]> objectlist = qr.getResultList();
            // The list is replaced before the loop, so an exception midway leaves the documents
            // built so far. An exception before this line keeps the previous list.
            operacionesList = new ArrayList();
            OperacionesAlmacen operacion = null;
            BigDecimal monto = BigDecimal.ZERO;
            for (Object[] object : objectlist) {
                OperacionesAlmacen operaciontmp = (OperacionesAlmacen) object[0];
                // A change of operation closes the previous document: its summed amount is stored,
                // the document is added, and the sum restarts at zero.
                if (operacion != null && !operaciontmp.equals(operacion)) {
                    operacion.setMontoCosto(monto.doubleValue()); // fijar el monto en el documento
                    operacionesList.add(operacion); // agregar el documento a la lista
                    monto = BigDecimal.ZERO;
                }
                // Values pass through their string form into BigDecimal so the sum uses decimal
                // arithmetic. A null amount or quantity throws, and the catch below ends the load.
                BigDecimal costo = new BigDecimal(object[1].toString());
                BigDecimal cantidad = new BigDecimal(object[2].toString());

                Unidades unidad = (Unidades) object[3];
                if (unidad != null) {
                    // The quantity is divided by the unit's count of units and rounded to 2
                    // places. Example: 5 with a unit of 12 gives 0.42.
                    cantidad = cantidad.divide(new BigDecimal(unidad.getUnidades().toString()), 2, RoundingMode.HALF_EVEN); // aplicar unidad de medida (fracciones)
                }
                // Each line total is rounded to 2 places before it is added. Example: 2.50 × 3 =
                // 7.50, plus 1.999 × 2 = 3.998, which rounds to 4.00, gives 11.50.
                monto = monto.add(costo.multiply(cantidad).setScale(2, RoundingMode.HALF_EVEN)); // agregar el total de la linea
                operacion = operaciontmp;

            }
            // The last operation has no following row to trigger its flush, so it is stored here.
            // An empty result leaves operacion null and the list empty.
            if (operacion != null) {
                operacion.setMontoCosto(monto.doubleValue()); // fijar el monto en el documento
                operacionesList.add(operacion); // agregar el documento a la lista
            }
        } catch (Exception ex) {
            Logger.getLogger(OperacionesTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
