package brimevel.imp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;

/**
 * The sales invoices of ExpVentasTM summarised by number range: one row per run of consecutive
 * numbers of one document on one day, with the first and last number, how many sales the run
 * holds, how many of them are annulled and the amounts of the operated ones. The nine column names
 * set here must stay in step with getColumnClass and getValueAt, which switch on the same indexes.
 */
public class ExpVentasRangoTM extends AbstractTableModel {

    protected String[] columnNames = new String[9];
    private List<RangoVentas> rangosList;

    public ExpVentasRangoTM() {
        super();

        columnNames[0] = "fecha";
        columnNames[1] = "documento";
        columnNames[2] = "del";
        columnNames[3] = "al";
        columnNames[4] = "cantidad";
        columnNames[5] = "anuladas";
        columnNames[6] = "bienes";
        columnNames[7] = "servicios";
        columnNames[8] = "total";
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
        switch (column) {
            case 0:
                return Date.class;
            case 2:
            case 3:
                return Long.class;
            case 4:
            case 5:
                return Integer.class;
            case 6:
            case 7:
            case 8:
                return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        RangoVentas rango = rangosList.get(row);

        switch (column) {
            case 0:
                return rango.fecha;
            case 1:
                if (rango.documento != null) {
                    return rango.documento.toString();
                } else {
                    return null;
                }
            case 2:
                return rango.del;
            case 3:
                return rango.al;
            case 4:
                return rango.cantidad;
            case 5:
                return rango.anuladas;
            case 6:
                return rango.bienes;
            case 7:
                return rango.servicios;
            case 8:
                return rango.bienes + rango.servicios;
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {

    }

    @Override
    public int getRowCount() {
        return rangosList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Reads the same sales as ExpVentasTM (types VENTA and VENTA_CREDITO, documents whose
     * description contains "Factura", dated from fecha1 to fecha2 inclusive), ordered by document,
     * date and number, and groups them into ranges. On failure the error is logged and the table
     * is left empty.
     */
    public void cargarDatos(Date fecha1, Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            rangosList = new ArrayList<>();

            Query qr = em.createQuery(
                    "SELECT v FROM Ventas v "
                    + "WHERE (v.iddocumento.tipo = :tipo1 OR v.iddocumento.tipo = :tipo2) "
                    + "AND v.iddocumento.descripcion LIKE '%Factura%' "
                    + "AND v.fecha BETWEEN :fecha1 AND :fecha2 "
                    + "ORDER BY v.iddocumento, v.fecha, v.numero",
                    Ventas.class);

            qr.setParameter("tipo1", TipoDocumento.VENTA.getValue());
            qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            List<Ventas> ventasList = qr.getResultList();

            RangoVentas rango = null;
            for (Ventas v : ventasList) {
                // A new range starts when the document or the date changes, or when the number
                // does not follow the previous one. Numbers 101 to 105 and 108 on one day give
                // two rows, 101-105 and 108-108, so a gap in the numbering shows.
                if (rango == null || !Objects.equals(rango.documento, v.getDocumento())
                        || !Objects.equals(rango.fecha, v.getFecha())
                        || v.getNumero() == null || rango.al == null
                        || v.getNumero() != rango.al + 1) {
                    rango = new RangoVentas();
                    rango.fecha = v.getFecha();
                    rango.documento = v.getDocumento();
                    rango.del = v.getNumero();
                    rangosList.add(rango);
                }
                rango.al = v.getNumero();
                rango.cantidad++;
                // As in ExpVentasTM, only operated sales add to the amounts; goods are the total
                // minus the service part.
                if (v.getEstado() == TipoEstadoOpe.OPERADO) {
                    rango.bienes += v.getMonto() - v.getMontoSer();
                    rango.servicios += v.getMontoSer();
                } else {
                    rango.anuladas++;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(ExpVentasRangoTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * One row of the table: a run of consecutive numbers of one document on one day.
     */
    private static class RangoVentas {

        private Date fecha;
        private Documentos documento;
        private Long del;
        private Long al;
        private int cantidad;
        private int anuladas;
        private double bienes;
        private double servicios;
    }
}
