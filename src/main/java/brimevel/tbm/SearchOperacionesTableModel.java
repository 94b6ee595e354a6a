package brimevel.tbm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.enu.TipoOperacion;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;

/**
 * Tabla de visualización de resultados de búsqueda de operaciones de almacén de una clase
 * (Ventas, Compras, Traspasos, Produccion o entradas y salidas)
 * 
 */
public class SearchOperacionesTableModel extends ListTableModel {

    private final Class dClass;
    private Documentos documento;
    private TipoOperacion tipo;

    /**
     * dclass is the exact class of the operations listed. The second column shows the client of
     * sales, the supplier of purchases and the warehouse of any other operation.
     */
    public SearchOperacionesTableModel(Class dclass) {
        setVarList(dclass, DBM.getDataBaseManager());
        columnNames = new String[5];
        columnNames[0] = "Fecha";
        if (Ventas.class.equals(dclass)) {
            columnNames[1] = "Cliente";
        } else if (Compras.class.equals(dclass)) {
            columnNames[1] = "Proveedor";
        } else {
            columnNames[1] = "Almacen";
        }
        columnNames[2] = "Documento";
        columnNames[3] = "Numero";
        columnNames[4] = "Estado";
        columnTitles = columnNames;
        this.dClass = dclass;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        if (column == 0) {
            return Date.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        OperacionesAlmacen operacion = (OperacionesAlmacen) dataList.get(row);
        switch (column) {
            case 0 : return operacion.getFecha();
            case 1 : if (operacion instanceof Ventas) {
                        Ventas venta = (Ventas) operacion;
                        return venta.getCliente() != null ? venta.getCliente().getNombre() : null;
                     }
                     if (operacion instanceof Compras) {
                        Compras compra = (Compras) operacion;
                        return compra.getProveedor() != null ? compra.getProveedor().getNombre() : null;
                     }
                     return operacion.getAlmacen().getDescripcion();
            case 2 : return operacion.getDocumento() != null ? operacion.getDocumento().getDescripcion() : null;
            // The number is text so that the search matches it from its first digits.
            case 3 : return String.valueOf(operacion.getNumero());
            case 4 : return operacion.getEstado() != null ? operacion.getEstado().toString() : null;
        }
        return null;
    }

    /**
     * Limits the search to one document; null searches every document.
     */
    public void setDocumento(Documentos documento) {
        this.documento = documento;
    }

    /**
     * Limits the search to entries or exits; null searches both.
     */
    public void setTipo(TipoOperacion tipo) {
        this.tipo = tipo;
    }

    @Override
    public void cargarDatos() {
        // With no date chosen, the window starts at the system date and runs one calendar month,
        // both ends included.
        if (date == null) {
            date = SistemaSTM.getInstance().getDate();
        }
        Calendar fecha2 = new GregorianCalendar();
        fecha2.setTime(date);
        fecha2.add(Calendar.MONTH, 1);
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // TYPE() keeps only operations of exactly the class given to the constructor, so a
            // search of plain entries and exits leaves out sales, purchases and the rest.
            String query = "SELECT o FROM OperacionesAlmacen o WHERE TYPE(o) = :type AND o.fecha BETWEEN :fecha1 AND :fecha2";
            if (documento != null) {
                query += " AND o.iddocumento = :documento";
            }
            if (tipo != null) {
                query += " AND o.tipo = :tipo";
            }
            // Newest first; within one date, highest number first.
            query += " ORDER BY o.fecha desc, o.numero desc";
            Query qr = em.createQuery(query, OperacionesAlmacen.class);
            qr.setParameter("type", dClass);
            qr.setParameter("fecha1", date);
            qr.setParameter("fecha2", fecha2.getTime());
            if (documento != null) {
                qr.setParameter("documento", documento);
            }
            if (tipo != null) {
                qr.setParameter("tipo", tipo.getValue());
            }
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; the table stays empty because it was cleared first.
            Logger.getLogger(SearchOperacionesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "Search" + dClass.getSimpleName();
    }
}
