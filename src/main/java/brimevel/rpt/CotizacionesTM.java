package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Cotizaciones;
import brimevel.com.DBM;
import brimevel.stm.enu.TipoDocumento;

/**
 * Read-only table of client orders (quotation documents) for a date range, one row per order.
 * Service orders share the Cotizaciones entity but have their own document type, so they are
 * left out. Cells are looked up by column header.
 */
public class CotizacionesTM extends AbstractTableModel {

    protected String[] columnNames;
    List<Cotizaciones> cotizacionesList;

    public CotizacionesTM() {
        columnNames = "Almacen,Fecha,Documento,Numero,CodigoC,NIT,Cliente,Vendedor,Monto,Observaciones,Estado".split(",");
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        } else {
            return "";
        }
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
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Cotizaciones cotizacion = cotizacionesList.get(row);
        String colname = getColumnName(column);
        switch (colname) {
            case "Almacen":
                if (cotizacion.getAlmacen() != null) {
                    return cotizacion.getAlmacen().getDescripcion();
                }
                return null;
            case "Fecha":
                return cotizacion.getFecha();
            case "Documento":
                return cotizacion.getDocumento().toString();
            case "Numero":
                return cotizacion.getNumero();
            // An order made from the warehouse screen has no client, and its client cells stay
            // empty.
            case "CodigoC":
                if (cotizacion.getCliente() != null) {
                    return cotizacion.getCliente().getCodigo();
                }
                return null;
            case "NIT":
                if (cotizacion.getCliente() != null) {
                    return cotizacion.getCliente().getNit();
                }
                return null;
            case "Cliente":
                if (cotizacion.getCliente() != null) {
                    return cotizacion.getCliente().getNombre();
                }
                return null;
            case "Vendedor":
                if (cotizacion.getVendedor() != null) {
                    return cotizacion.getVendedor().getNombre();
                }
                return null;
            case "Monto":
                // Annulled orders show 0.0, so the summed column counts the others only.
                if (cotizacion.getEstado() == TipoEstadoOpe.ANULADO) {
                    return 0.0;
                }
                return cotizacion.getMonto();
            case "Observaciones":
                return cotizacion.getObservaciones();
            case "Estado":
                // An operated order has been invoiced, as the order search shows it.
                if (cotizacion.getEstado() == TipoEstadoOpe.OPERADO) {
                    return "FACTURADO";
                }
                return cotizacion.getEstado().toString();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Null until cargarDatos succeeds.
        return cotizacionesList == null ? 0 : cotizacionesList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Orders dated between fecha1 and fecha2, both included, in every state. On failure the error
     * is logged and the previous list is kept.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr = em.createQuery("SELECT c FROM Cotizaciones c WHERE c.iddocumento.tipo = :tipo AND c.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY c.fecha, c.numero", Cotizaciones.class);
            qr.setParameter("tipo", TipoDocumento.COTIZACION.getValue());
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            cotizacionesList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(CotizacionesTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
