/*
 * Presents the operated detail lines of warehouse operations in a date range as a read-only Swing
 * table. The constructor fixes the columns and the operation direction from the document type and
 * the session user. cargarDatos then fills detalleList with a JPA query. getColumnClass and
 * getValueAt look each column up by its header text rather than by index, so they keep working
 * when the amount column is left out. A load has to run before the table asks for rows.
 */
package brimevel.rpt;

import java.math.BigDecimal;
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
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.com.DBM;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoUsuario;

public class DetalleOperacionesTM extends AbstractTableModel {

    /**
     * Headers in display order; their count depends on the document type and on whether the amount
     * column survived the constructor.
     */
    protected String[] columnNames;
    /**
     * Assigned only by cargarDatos. Until a load has run it is null, so getRowCount and
     * getValueAt need a load first. A failed first load leaves it empty.
     */
    List<DetalleOperacion> detalleList;
    /**
     * Document type the table was built for; it picks the column set and, when a warehouse is
     * given, the document filter of the query.
     */
    private final TipoDocumento tipod;
    /**
     * Operation direction sent to every query; fixed once in the constructor.
     */
    private TipoOperacion tipo;

    public DetalleOperacionesTM(TipoDocumento tipod) {
        String colmon = "Monto";
        // colmon becomes null only for a logged-in user outside the administrator group, so the
        // amount column is also kept when no user is in session.
        if (SBSesion.getInstance().getUsuario() != null
                && SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR) {
            colmon = null;
        }
        this.tipod = tipod;
        // Transfers and every document type other than INGRESO query SALIDA operations; only
        // INGRESO switches the direction to ENTRADA.
        tipo = TipoOperacion.SALIDA;
        String cols;
        if (tipod == TipoDocumento.TRASPASO) {
            cols = "Fecha,Documento,Numero,Origen,Destino,Cantidad,Codigo,Descripcion," + colmon + ",Observaciones";
        } else {
            cols = "Fecha,Documento,Numero,Cantidad,Codigo,Descripcion," + colmon
                    + ",Observaciones";
            if (tipod == TipoDocumento.INGRESO) {
                tipo = TipoOperacion.ENTRADA;
            }
        }
        // non-administrators get no "Monto" column
        cols = cols.replace(",null", "");
        // Example: a non-administrator on TRASPASO gets "...,Descripcion,null,Observaciones". The
        // replace drops ",null" and the split yields 9 headers instead of 10.
        columnNames = cols.split(",");
    }

    @Override
    public String getColumnName(int column) {
        // A negative index yields an empty name, which getColumnClass maps to String and
        // getValueAt to null; an index past the end throws.
        if (column >= 0) {
            return columnNames[column];
        }
        return "";
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        String colname = getColumnName(column);
        switch (colname) {
            case "Fecha":
                return Date.class;
            case "Numero":
                return Long.class;
            case "Monto":
                return Double.class;
            case "Cantidad":
                return BigDecimal.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        String colname = getColumnName(column);
        switch (colname) {
            case "Fecha":
                return detalleList.get(row).getOperacion().getFecha();
            case "Documento":
                if (detalleList.get(row).getOperacion().getDocumento() != null) {
                    return detalleList.get(row).getOperacion().getDocumento().toString();
                }   return null;
            case "Numero":
                return detalleList.get(row).getOperacion().getNumero();
            case "Monto":
                // Whether the amount is the price total or the cost total is read from the system
                // settings on each call.
                if (Sistema.getInstance().isPrecioInEg()) {
                    return detalleList.get(row).getMontoPrecio();
                } else {
                    return detalleList.get(row).getMontoCosto();
                }
            case "Origen":
                return detalleList.get(row).getOperacion().getAlmacen().getDescripcion();
            // Only transfer operations carry a destination warehouse; for any other operation the
            // cell is empty.
            case "Destino":
                if (detalleList.get(row).getOperacion() instanceof Traspasos) {
                    Traspasos traspaso = (Traspasos) detalleList.get(row).getOperacion();
                    return traspaso.getAlmacenDestino().getDescripcion();
                }
                return null;
            case "Cantidad":
                return detalleList.get(row).getCantidad();
            case "Codigo":
                return detalleList.get(row).getProducto().getCodigo();
            case "Descripcion":
                return detalleList.get(row).getProducto().getDescripcion();
            case "Observaciones":
                return detalleList.get(row).getObservaciones();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return detalleList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Passing no warehouse selects the transfer-only query.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        cargarDatos(null, fecha1, fecha2);
    }

    /**
     * Both queries keep operations in the OPERADO state with the constructor's direction, dated
     * from fecha1 to fecha2 inclusive, sorted by date and then number. With a warehouse the query
     * also matches the document type; without one it keeps only Traspasos operations and matches
     * neither warehouse nor document type. This method fires no table event itself.
     */
    public void cargarDatos(Almacenes almacen, Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Query qr;
        try {
            em.clear();
            if (almacen == null) {
                qr = em.createQuery(
                        "SELECT d FROM DetalleOperacion d WHERE TYPE(d.idoperacion) = :type"
                        + " AND d.idoperacion.tipo = :tipo "
                        + "AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.idoperacion.estado = :estado "
                        + "ORDER BY d.idoperacion.fecha, d.idoperacion.numero");
                qr.setParameter("type", Traspasos.class);
            } else {
                qr = em.createQuery(
                        "SELECT d FROM DetalleOperacion d WHERE d.idoperacion.idalmacen = :almacen "
                        + "AND d.idoperacion.iddocumento.tipo = :tipod AND d.idoperacion.tipo = :tipo "
                        + "AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.idoperacion.estado = :estado "
                        + "ORDER BY d.idoperacion.fecha, d.idoperacion.numero");
                qr.setParameter("almacen", almacen);
                qr.setParameter("tipod", tipod.getValue());
            }
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
            qr.setParameter("tipo", tipo.getValue());
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(DetalleOperacionesTM.class.getName()).log(Level.SEVERE, null, ex);
            // A failing reload keeps the rows from the previous successful load, since the list is
            // replaced only when the query returns.
            if (detalleList == null) {
                detalleList = new ArrayList<>();
            }
        } finally {
            em.close();
        }

    }

}
