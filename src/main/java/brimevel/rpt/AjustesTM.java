package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.SBSesion;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleConciliacion;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.stm.enu.TipoUsuario;

/**
 * Read-only table of inventory adjustments: one row per conciliation line, with the stock, the
 * physical count and their difference, all in base units. Cells are looked up by column header.
 */
public class AjustesTM extends AbstractTableModel {

    protected String[] columnNames;
    /**
     * Assigned only by cargarDatos, so it is null until a load succeeds.
     */
    List<DetalleConciliacion> detalleList;

    public AjustesTM() {
        String colmon = "Monto";
        // As in OperacionesTM, only a logged-in non-administrator loses the Monto column.
        if (SBSesion.getInstance().getUsuario() != null && SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR) {
            colmon = null;
        }
        String cols = "Almacen,Fecha,Documento,Codigo,Descripcion,Inventario,Fisico,Diferencia," + colmon + ",Usuario";
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
    }

    @Override
    public String getColumnName(int column) {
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
            case "Inventario":
            case "Fisico":
            case "Diferencia":
            case "Monto":
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleConciliacion detalle = detalleList.get(row);
        String colname = getColumnName(column);
        switch (colname) {
            case "Almacen":
                return detalle.getOperacion().getAlmacen().getDescripcion();
            case "Fecha":
                return detalle.getOperacion().getFecha();
            case "Documento":
                if (detalle.getOperacion().getDocumento() != null) {
                    return detalle.getOperacion().getDocumento() + " No. " + detalle.getOperacion().getNumero();
                }
                return null;
            case "Codigo":
                return detalle.getProducto().getCodigo();
            case "Descripcion":
                return detalle.getProducto().getDescripcion();
            case "Inventario":
                return detalle.getInventario();
            case "Fisico":
                return detalle.getCantidadFisica();
            case "Diferencia":
                // Count minus stock: a positive difference was stored as entrada, a negative one
                // as salida.
                return detalle.getEntrada() - detalle.getSalida();
            case "Monto":
                // The line's value at cost carries the sign of the difference, so a shortage
                // subtracts from the column total.
                if (detalle.getSalida() > 0) {
                    return -detalle.getMontoCosto();
                }
                return detalle.getMontoCosto();
            case "Usuario":
                if (detalle.getOperacion().getUsuario() != null) {
                    return detalle.getOperacion().getUsuario().getNombre();
                }
                return null;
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
     * Loads the lines of OPERADO conciliations dated between fecha1 and fecha2, both included. A
     * null almacen covers every warehouse. On failure the error is logged and the previous list
     * is kept.
     */
    public void cargarDatos(Almacenes almacen, Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr;
            if (almacen != null) {
                qr = em.createQuery("SELECT d FROM DetalleConciliacion d WHERE d.idoperacion.idalmacen = :almacen AND d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.idoperacion.estado = :estado ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.iddetallepk.orden", DetalleConciliacion.class);
                qr.setParameter("almacen", almacen);
            } else {
                qr = em.createQuery("SELECT d FROM DetalleConciliacion d WHERE d.idoperacion.fecha BETWEEN :fecha1 AND :fecha2 AND d.idoperacion.estado = :estado ORDER BY d.idoperacion.fecha, d.idoperacion.numero, d.iddetallepk.orden", DetalleConciliacion.class);
            }
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
            detalleList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(AjustesTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
