/*
 * Swing table model that lists sales (Ventas) and never lets a cell be edited. The constructor
 * builds the column headers once, choosing the FEL or non-FEL layout and dropping optional
 * columns. One of the two cargarDatos overloads then fills ventasList from the database, and
 * getRowCount and getValueAt read that list, so a load has to happen before the table asks for
 * rows. Columns are resolved by their header text rather than by position, so getColumnClass and
 * getValueAt keep working whichever optional columns are present.
 */
package brimevel.rpt;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoIndicador;
import brimevel.stm.enu.TipoRegimen;

public class VentasTM extends AbstractTableModel {

    /**
     * Header texts in display order; they are also the keys that getColumnClass and getValueAt
     * switch on, so renaming a header means renaming its case labels too.
     */
    protected String[] columnNames;
    /**
     * Rows of the table, replaced wholesale by each cargarDatos call; a failed load only logs and
     * leaves the previous list in place.
     */
    List<Ventas> ventasList;
    /**
     * Name of the sales indicator group, read once from the database and used both as a header and
     * to recognise that column in getValueAt; when it is null the column is left out.
     */
    String indicador;

    public VentasTM() {
        this(false);
    }

    public VentasTM(boolean fechacr) {
        // These stay null when their column is not wanted, and string concatenation below turns
        // them into the text "null", which the replace step strips out.
        String fechaop = null;
        String coltipoc = null;
        indicador = getIndicador();
        if (fechacr) {
            fechaop = "FechaOp.";
        }
        if (Sistema.getInstance().isColTipoCliente()) {
            coltipoc = "Tipo Cliente";
        }

        // Non-FEL layout: it has an Empresa column but no FEL series or number, and no Tipo
        // Cliente even when that option is on.
        String cols = "Almacen,Fecha,Documento,Numero,CodigoC,NIT,Cliente,Municipio,Departamento,Empresa,Monto,Observaciones,Usuario,"
                + indicador + ",Estado," + fechaop;

        // The FEL layout replaces the whole list: it adds Serie FEL and Numero FEL, drops Empresa
        // and can include Tipo Cliente.
        if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL) {
            cols = "Almacen,Fecha,Documento,Numero,Serie FEL,Numero FEL,CodigoC,NIT,Cliente,Municipio,Departamento,Monto,Observaciones,Usuario,"
                    + indicador + "," + coltipoc + ",Estado," + fechaop;
        }
        // Example: with no indicator group, no client-type option and fechacr false, the FEL
        // string ends "...,Usuario,null,null,Estado,null"; removing every ",null" leaves
        // "...,Usuario,Estado", so split yields only real headers.
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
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
        // Types are chosen by header, so dates, numbers and amounts keep their types wherever the
        // optional columns shift them.
        switch (colname) {
            case "Fecha":
            case "FechaOp.":
                return java.util.Date.class;
            case "Numero":
            case "Numero FEL":
                return Long.class;
            case "Monto":
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Ventas venta = ventasList.get(row);
        String colname = getColumnName(column);
        switch (colname) {
            case "Almacen":
                return venta.getAlmacen().getDescripcion();
            case "Fecha":
                return venta.getFecha();
            case "Documento":
                if (venta.getDocumento() != null) {
                    return venta.getDocumento().toString();
                } else{
                    return null;
                }
            case "Numero":
                return venta.getNumero();
            case "Serie FEL":
                return venta.getSerieFEL();
            case "Numero FEL":
                return venta.getNumeroFEL();
            case "NIT":
                return venta.getCliente().getNit();
            case "CodigoC":
                return venta.getCliente().getCodigo();
            case "Cliente":
                return venta.getCliente().getNombre();
            case "Municipio":
                if (venta.getCliente().getLocalidad() != null) {
                    return venta.getCliente().getLocalidad().getDescripcion();
                } else {
                    return null;
                }
            case "Departamento":
                // Departamento is the parent (idraiz) of the client's locality, so both levels are
                // null-checked before its description is read.
                if (venta.getCliente().getLocalidad() != null && venta.getCliente().getLocalidad().getIdraiz() != null) {
                    return venta.getCliente().getLocalidad().getIdraiz().getDescripcion();
                } else {
                    return null;
                }
            case "Empresa":
                return venta.getCliente().getEmpresa();
            case "Monto":
                // Sales not in the OPERADO state show 0.0 instead of their amount, so a total over
                // this column counts only operated sales.
                if (venta.getEstado() == TipoEstadoOpe.OPERADO) {
                    return venta.getMonto();
                } else {
                    return 0.0;
                }
            case "Observaciones":
                String observaciones = null;
                // Empty observations count as absent. For example, "A" with notes "B" gives "A;
                // B", "" with notes "B" gives "B", and "A" with null notes stays "A".
                if (venta.getObservaciones() != null && !venta.getObservaciones().isEmpty()) {
                    observaciones = venta.getObservaciones();
                }
                if (observaciones != null && venta.getNotasOp() != null) {
                    observaciones += "; " + venta.getNotasOp();
                } else if (observaciones == null) {
                    observaciones = venta.getNotasOp();
                }
                return observaciones;
            case "Usuario":
                if (venta.getUsuario() != null) {
                    return venta.getUsuario().getNombre();
                } else {
                    return null;
                }
            case "Estado":
                return venta.getEstado().toString();
            case "FechaOp.":
                return venta.getFechaCr();
            case "Tipo Cliente":
                if (venta.getCliente().getTipo() != null) {
                    return venta.getCliente().getTipo().getDescripcion();
                } else {
                    return null;
                }
            default:
                // The indicator header comes from the database, so it cannot be a case label and
                // is matched here instead; any other unknown header yields null.
                if (indicador != null && colname.equals(indicador)) {
                    if (venta.getIndicador() != null) {
                        return venta.getIndicador().getDescripcion();
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return ventasList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Loads sales of one document type whose fecha lies between fecha1 and fecha2, optionally
     * limited to one warehouse, ordered by date and then by number. The dates are bound as given,
     * so any time of day they carry narrows the range.
     */
    public void cargarDatos(TipoDocumento tipo, Almacenes almacen, java.util.Date fecha1, java.util.Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            em.clear();

            // Asking for VENTA also brings in the credit, account and NDI sale types; any other
            // tipo is matched alone.
            if (tipo == TipoDocumento.VENTA) {
                if (almacen != null) {
                    qr = em.createQuery("SELECT v FROM Ventas v WHERE v.idalmacen = :almacen AND (v.iddocumento.tipo = :tipo OR v.iddocumento.tipo = :tipo2 OR v.iddocumento.tipo = :tipo3 OR v.iddocumento.tipo = :tipo4) AND v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY v.fecha, v.numero", Ventas.class);
                    qr.setParameter("almacen", almacen);
                } else {
                    qr = em.createQuery("SELECT v FROM Ventas v WHERE (v.iddocumento.tipo = :tipo OR v.iddocumento.tipo = :tipo2 OR v.iddocumento.tipo = :tipo3 OR v.iddocumento.tipo = :tipo4) AND v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY v.fecha, v.numero", Ventas.class);
                }
                qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
                qr.setParameter("tipo3", TipoDocumento.VENTA_CUENTA.getValue());
                qr.setParameter("tipo4", TipoDocumento.VENTA_NDI.getValue());
            } else {
                if (almacen != null) {
                    qr = em.createQuery("SELECT v FROM Ventas v WHERE v.idalmacen = :almacen AND v.iddocumento.tipo = :tipo AND v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY v.fecha, v.numero", Ventas.class);
                    qr.setParameter("almacen", almacen);
                } else {
                    qr = em.createQuery("SELECT v FROM Ventas v WHERE v.iddocumento.tipo = :tipo AND v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY v.fecha, v.numero", Ventas.class);
                }
            }
            qr.setParameter("tipo", tipo.getValue());
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            ventasList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(VentasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Loads sales of five sale-like types, CONSIGNACION included, filtering on the creation date
     * fechacr rather than fecha, while still ordering by fecha and numero.
     */
    public void cargarDatos(Almacenes almacen, java.util.Date fecha1, java.util.Date fecha2) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();

            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            // The range is widened to whole days in the default time zone: a fecha1 of the 5th at
            // 14:30 becomes the 5th at 00:00:00.000, and a fecha2 of the 7th at 09:00 becomes the
            // 7th at 23:59:59.999.
            cal1.setTime(fecha1);
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);

            cal2.setTime(fecha2);
            cal2.set(Calendar.HOUR_OF_DAY, 23);
            cal2.set(Calendar.MINUTE, 59);
            cal2.set(Calendar.SECOND, 59);
            cal2.set(Calendar.MILLISECOND, 999);
            Query qr;
            if (almacen != null) {
                qr = em.createQuery("SELECT v FROM Ventas v WHERE v.idalmacen = :almacen AND (v.iddocumento.tipo = :tipo1 OR v.iddocumento.tipo = :tipo2 OR v.iddocumento.tipo = :tipo3 OR v.iddocumento.tipo = :tipo4 OR v.iddocumento.tipo = :tipo5) AND v.fechacr BETWEEN :fecha1 AND :fecha2 ORDER BY v.fecha, v.numero", Ventas.class);
                qr.setParameter("almacen", almacen);
            } else {
                qr = em.createQuery("SELECT v FROM Ventas v WHERE (v.iddocumento.tipo = :tipo1 OR v.iddocumento.tipo = :tipo2 OR v.iddocumento.tipo = :tipo3 OR v.iddocumento.tipo = :tipo4 OR v.iddocumento.tipo = :tipo5) AND v.fechacr BETWEEN :fecha1 AND :fecha2 ORDER BY v.fecha, v.numero", Ventas.class);
            }
            qr.setParameter("tipo1", TipoDocumento.VENTA.getValue());
            qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
            qr.setParameter("tipo3", TipoDocumento.VENTA_CUENTA.getValue());
            qr.setParameter("tipo4", TipoDocumento.CONSIGNACION.getValue());
            qr.setParameter("tipo5", TipoDocumento.VENTA_NDI.getValue());
            qr.setParameter("fecha1", cal1.getTime());
            qr.setParameter("fecha2", cal2.getTime());
            ventasList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(VentasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Called from the constructor before the headers are built. GROUP BY returns each VENTAS
     * indicator group once, and the first row becomes the header; an empty result or a failed
     * query gives null, which drops the column.
     */
    private String getIndicador() {
        String result = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT i.grupo FROM Indicadores i WHERE i.tipo = :tipo GROUP BY i.grupo");
            qr.setParameter("tipo", TipoIndicador.VENTAS.getValue());
            List<String> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                result = resultlist.get(0);
            }
        } catch (Exception ex) {
            Logger.getLogger(VentasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return result;
    }
}
