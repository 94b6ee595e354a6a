/*
 * Lists operated sales of one document type within a date range for a Swing table, sorted so that
 * each seller's sales come together. cargarDatos picks one of two queries depending on the type,
 * binds the shared parameters and replaces ventasList. The table methods then read each Ventas row
 * column by column. ventasList is the only state between loading and display, so cargarDatos must
 * run before rows are asked for.
 */
package brimevel.rpt;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.stm.enu.TipoDocumento;

/**
 * Read-only table of operated sales grouped by the seller of the sale, one row per sale. Sales
 * without a seller come with an empty seller cell.
 */
public class VentasVendedorTM extends AbstractTableModel {

    /**
     * Vendedor is the first column because the rows are sorted by seller name, so the column reads
     * as a grouping.
     */
    protected String[] columnNames = new String[9];
    List<Ventas> ventasList;

    public VentasVendedorTM() {
        columnNames[0] = "Vendedor";
        columnNames[1] = "Almacen";
        columnNames[2] = "Fecha";
        columnNames[3] = "Documento";
        columnNames[4] = "Numero";
        columnNames[5] = "CodigoC";
        columnNames[6] = "NIT";
        columnNames[7] = "Cliente";
        columnNames[8] = "Monto";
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
        // Date for Fecha, Long for Numero and Double for Monto let the table sort these columns by
        // value rather than as text.
        switch (column) {
            case 2:
                return Date.class;
            case 4:
                return Long.class;
            case 8:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Ventas venta = ventasList.get(row);
        switch (column) {
            case 0:
                // A sale without a seller gives null here; the LEFT JOIN in cargarDatos is what
                // keeps such sales in the list.
                if (venta.getVendedor() != null) {
                    return venta.getVendedor().getNombre();
                }
                return null;
            case 1:
                // Warehouse and client are read without a null check, so a sale without them
                // throws here.
                return venta.getAlmacen().getDescripcion();
            case 2:
                return venta.getFecha();
            case 3:
                if (venta.getDocumento() != null) {
                    return venta.getDocumento().toString();
                }
                return null;
            case 4:
                return venta.getNumero();
            case 5:
                return venta.getCliente().getCodigo();
            case 6:
                return venta.getCliente().getNit();
            case 7:
                return venta.getCliente().getNombre();
            case 8:
                return venta.getMonto();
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
        return ventasList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Loads the OPERADO sales of the document type dated between fecha1 and fecha2, both
     * included, ordered by seller name, date and number. VENTA also brings in credit, account and
     * NDI sales, as in VentasTM. The LEFT JOIN keeps the sales without a seller, which sort
     * together. On failure the error is logged and the previous list is kept.
     */
    public void cargarDatos(TipoDocumento tipo, Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr;
            // Only VENTA widens the filter. With VENTA all four type parameters are bound; any
            // other type binds only tipo.
            if (tipo == TipoDocumento.VENTA) {
                // Whether sales with no seller, which have a null d.nombre, sort first or last is
                // decided by the database.
                qr = em.createQuery("SELECT v FROM Ventas v LEFT JOIN v.idvendedor d WHERE (v.iddocumento.tipo = :tipo OR v.iddocumento.tipo = :tipo2 OR v.iddocumento.tipo = :tipo3 OR v.iddocumento.tipo = :tipo4) AND v.estado = :estado AND v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY d.nombre, v.fecha, v.numero", Ventas.class);
                // These three are bound only in this branch because the other query has no such
                // parameters, and JPA rejects a parameter name the query does not declare.
                qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
                qr.setParameter("tipo3", TipoDocumento.VENTA_CUENTA.getValue());
                qr.setParameter("tipo4", TipoDocumento.VENTA_NDI.getValue());
            } else {
                qr = em.createQuery("SELECT v FROM Ventas v LEFT JOIN v.idvendedor d WHERE v.iddocumento.tipo = :tipo AND v.estado = :estado AND v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY d.nombre, v.fecha, v.numero", Ventas.class);
            }
            // The parameters both queries share are bound after the branch. A null tipo throws
            // here, and the exception is caught and logged below.
            qr.setParameter("tipo", tipo.getValue());
            qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
            // BETWEEN includes both ends, and a fecha1 later than fecha2 gives an empty list.
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            ventasList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(VentasVendedorTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The EntityManager is closed whether the query succeeded or failed.
            em.close();
        }
    }
}
