/*
 * Flattens sales lines into a read-only table for export, one row per DetalleOperacion of an
 * operated Ventas. The constructor picks the column layout from TipoImportacion. The other methods
 * work from column names rather than fixed indexes: getColumnClass infers each type from the name,
 * and getValueAt switches on it, so both layouts share one mapping. cargarDatos must run before
 * the table reads rows, since detalleList is unset until then, and after a failed load the list is
 * empty.
 */
package brimevel.imp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;

public class ExpDetVentasTM extends AbstractTableModel 
{
protected String[] columnNames;
List<DetalleOperacion> detalleList;
/**
 * Lowercased names of the columns reported as Double. getColumnClass checks membership here, so a
 * new numeric column needs its name added to this list.
 */
private final String[] tipodouble = {"monto", "montos", "cantidad", "precio", "descuento", "costo", "im1d1", "im2d2"};

    public ExpDetVentasTM(TipoImportacion tipo) 
    {       
        String cols;
        // VENTAS gets the full 24-column layout with electronic-invoice and tax fields. Any other
        // value, including null, gets the 13-column basic layout.
        if(tipo == TipoImportacion.VENTAS)
            cols = "fecha,nit,cliente,documento,numero,autorizacion,fecha.cert,numerofel,seriefel,certificador,monto,montos,observaciones,codigo,producto,unidad,cantidad,precio,descuento,costo,im1d1,im2d2,uid3,frd4";
        else cols = "fecha,nit,cliente,documento,numero,monto,observaciones,codigo,producto,unidad,cantidad,precio,descuento";
        
        columnNames = cols.split(",");
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return this.columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public Class getColumnClass(int col) 
    {
        // The order of the tests matters: any name containing fecha, including fecha.cert, becomes
        // a Date before the other checks run. In the VENTAS layout, for example, column 6 is
        // fecha.cert and maps to Date, column 4 is numero and maps to Long, and column 10 is monto
        // and maps to Double. Unmatched names such as numerofel fall back to String.
        String colname = getColumnName(col).toLowerCase();
        if(colname.contains("fecha"))
            return java.util.Date.class;
        else if(colname.equalsIgnoreCase("numero"))
            return Long.class;
        else if(Arrays.asList(tipodouble).contains(colname)) 
            return Double.class;
        else return String.class;
    }

    @Override
    public Object getValueAt(int row, int col) 
    {
        DetalleOperacion detalle = detalleList.get(row);
        Ventas venta = (Ventas) detalle.getOperacion();
        // Values are chosen by name, so the same column index means different fields in the two
        // layouts, and a name missing from this switch produces a null cell.
        String colname = getColumnName(col).toLowerCase();
        switch (colname) {
            case "fecha":
                return venta.getFecha();
            case "nit":
                return venta.getCliente().getNit();
            case "cliente":
                return venta.getCliente().getNombre();
            case "documento":
                // Documento, certificador and unidad are optional references, and each is checked
                // for null so that a missing one shows an empty cell.
                if (venta.getDocumento() != null)
                    return venta.getDocumento().getDescripcion();
                else return null;
            case "numero":
                return venta.getNumero();
            case "autorizacion":
                return venta.getAutorizacion();
            case "fecha.cert":
                return venta.getFechaFEL();
            case "numerofel":
                return venta.getNumeroFEL();
            case "seriefel":
                return venta.getSerieFEL();
            case "certificador":
                if (venta.getCertificador() != null)
                    return venta.getCertificador().getTipo();
                else return null;
            case "monto":
                return venta.getMonto();
            case "montos":
                return venta.getMontoSer();
            case "observaciones":
                return venta.getObservaciones();
            case "codigo":
                return detalle.getProducto().getCodigo();
            case "producto":
                return detalle.getProducto().getDescripcion();
            case "unidad":
                if (detalle.getUnidad() != null)
                    return detalle.getUnidad().getDescripcion();
                else return null;
            case "cantidad":
                // Quantity is converted to double to match the Double type that the name lookup
                // assigns to cantidad.
                return detalle.getCantidad().doubleValue();
            case "precio":
                return detalle.getPrecio();
            case "descuento":
                return detalle.getDescuento();
            case "costo":
                return detalle.getCosto();
            case "im1d1":
                return detalle.getImpuesto1();
            case "im2d2":
                return detalle.getImpuesto2();
            case "uid3":
                return venta.getUUID();
            case "frd4":
                return venta.getFrases();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
    }

    public int getRowCount() {
        return detalleList.size();
    }

    public int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * Loads only lines whose sale is in the OPERADO state and falls in the inclusive range fecha1
     * to fecha2. A null almacen drops the warehouse condition. Ordering by date, customer,
     * document, creation time and line order keeps the lines of each sale together.
     */
    public void cargarDatos(Almacenes almacen, Date fecha1, Date fecha2) 
    {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            if(almacen != null){
                qr = em.createQuery("SELECT d FROM DetalleOperacion d INNER JOIN Ventas v ON " + 
                "d.idoperacion = v WHERE v.idalmacen = :almacen AND v.estado = :estado AND " +
                "v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY v.fecha, " +
                "v.idcliente.nombre, v.iddocumento.descripcion, v.fechacr, d.iddetallepk.orden",
                DetalleOperacion.class);
                qr.setParameter("almacen", almacen);
            }
            else{
                qr = em.createQuery("SELECT d FROM DetalleOperacion d INNER JOIN Ventas v ON " + 
                "d.idoperacion = v WHERE v.estado = :estado AND " +
                "v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY v.fecha, " +
                "v.idcliente.nombre, v.iddocumento.descripcion, v.fechacr, d.iddetallepk.orden",
                DetalleOperacion.class);
            }
            qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
            qr.setParameter("fecha1", fecha1);
            qr.setParameter("fecha2", fecha2);
            detalleList = qr.getResultList();
        }
        catch (Exception ex) {
            Logger.getLogger(ExpDetVentasTM.class.getName()).log(Level.SEVERE, null, ex);
            // Resetting to an empty list keeps getRowCount and getValueAt usable after a failure,
            // which is only logged.
            detalleList = new ArrayList<>();
        } finally {
            em.close();
        }
    }
}
