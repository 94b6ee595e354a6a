/*
 * Lists invoice-type sales for a date range as a read-only table, one row per Ventas. Each amount
 * is split into goods and services, and each sale is labelled as operated or voided. cargarDatos
 * fills ventasList and the table methods read it by index. cargarDatos must run before the table
 * asks for rows, since ventasList is unset until then, and after a failed load the list is empty.
 */
package brimevel.imp;

import java.util.ArrayList;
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

public class ExpVentasFELTM extends AbstractTableModel 
{
protected String[] columnNames = new String[11];
private List<Ventas> ventasList;

public ExpVentasFELTM()
{
    columnNames[0] = "fecha";
    columnNames[1] = "nit";
    columnNames[2] = "cliente";
    columnNames[3] = "documento";
    columnNames[4] = "serie";
    columnNames[5] = "numero";
    columnNames[6] = "bienes";
    columnNames[7] = "servicios";
    columnNames[8] = "exento";
    columnNames[9] = "observaciones";
    columnNames[10] = "estado";
}

@Override
public String getColumnName(int column) {
    if(column >= 0)
        return this.columnNames[column];
    return "";
}

@Override
public boolean isCellEditable(int row, int col) {
    return false;
}

@Override
public Class getColumnClass(int col)
{
    switch(col){
        case 0: return java.util.Date.class;
        case 5: return Long.class;
        case 6:
        case 7:
        case 8: return Double.class;
        default: return String.class;
    }
}

@Override
public Object getValueAt(int row, int col) {

    Ventas venta = ventasList.get(row);
    switch(col){
        case 0: return venta.getFecha();
        case 1: return venta.getCliente().getNit();
        case 2: return venta.getCliente().getNombre();
        case 3: if(venta.getDocumento() != null) return venta.getDocumento().toString();
                else return null;
        case 4: return venta.getSerieFEL();
        case 5: return venta.getNumeroFEL();
        // Goods are the total minus the services part: a sale with monto 150 and montoSer 50 shows
        // 100 here and 50 under servicios. Any sale not in OPERADO shows 0.0 in both columns.
        case 6: if(venta.getEstado() == TipoEstadoOpe.OPERADO) return venta.getMonto() - venta.getMontoSer();
                else return 0.0d;
        case 7: if(venta.getEstado() == TipoEstadoOpe.OPERADO) return venta.getMontoSer();
                else return 0.0d;
        // The exempt amount is always reported as zero.
        case 8: return 0.0d;
        case 9: return venta.getObservaciones();
        // Every state other than OPERADO is labelled ANULADA.
        case 10:if(venta.getEstado() == TipoEstadoOpe.OPERADO) return "OPERADA";
                else return "ANULADA";
    }
    return null;
}

@Override
public void setValueAt(Object value, int row, int col) {

}

public int getRowCount() {
    return ventasList.size();
}

public int getColumnCount() {
    return this.columnNames.length;
}

/**
 * Selects sales of the four sale document types that have an authorization set, a document
 * description containing Factura, and a date in the inclusive range fecha1 to fecha2. The state is
 * not filtered, so voided invoices appear and getValueAt zeroes their amounts. Results are grouped
 * by document, then ordered by date and number.
 */
public void cargarDatos(Date fecha1, Date fecha2) 
{
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
        em.clear();
        Query qr = em.createQuery("SELECT v FROM Ventas v WHERE (v.iddocumento.tipo = :tipo1 OR " + 
                "v.iddocumento.tipo = :tipo2 OR v.iddocumento.tipo = :tipo3 OR " +
                "v.iddocumento.tipo = :tipo4) AND v.autorizacion IS NOT NULL AND " +
                "v.iddocumento.descripcion LIKE '%Factura%' AND " +
                "v.fecha BETWEEN :fecha1 AND :fecha2 ORDER BY v.iddocumento, v.fecha, v.numero", Ventas.class);
        qr.setParameter("tipo1", TipoDocumento.VENTA.getValue());
        qr.setParameter("tipo2", TipoDocumento.VENTA_CREDITO.getValue());
        qr.setParameter("tipo3", TipoDocumento.VENTA_CUENTA.getValue());
        qr.setParameter("tipo4", TipoDocumento.VENTA_NDI.getValue());
        qr.setParameter("fecha1", fecha1);
        qr.setParameter("fecha2", fecha2);
        ventasList = qr.getResultList();
    }
    catch (Exception ex) {
        Logger.getLogger(ExpVentasFELTM.class.getName()).log(Level.SEVERE, null, ex);
        ventasList = new ArrayList<Ventas>();
    } finally {
        em.close();
    }
}
}
