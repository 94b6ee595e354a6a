/*
 * Lists the pending sales for the register screen. cargarDatos builds a JPQL query on the
 * PENDIENTE state, adds the warehouse and register filters only when they are given, and replaces
 * dataList with the result sorted by creation time. getValueAt, getVenta and getTotalCliente all
 * read that same list by row, so a row index stays valid only until the next cargarDatos. If the
 * query fails, the error is logged and no result is loaded.
 */
package brimevel.tbm;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;

/**
 * The sales waiting to be paid at a cash register: sales still PENDIENTE whose cash operation
 * belongs to the register, in the order they were made.
 */
public class VentasEsperaTableModel extends ListTableModel {

    /**
     * The "hh" pattern gives a 12-hour clock with a day-half marker, so a sale stored at 14:05
     * shows as 02:05 PM.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public VentasEsperaTableModel() {
        setVarList(Ventas.class, DBM.getDataBaseManager());
        columnNames = new String[4];
        columnNames[0] = "Hora";
        columnNames[1] = "Cliente";
        columnNames[2] = "Vendedor";
        columnNames[3] = "Monto";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        // Monto is the only numeric column, so the table renders it as a number; the other three
        // columns are text.
        if (column == 3) {
            return Double.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Ventas venta = (Ventas) dataList.get(row);
        switch (column) {
            // The time the sale was stored, from the database clock.
            case 0:
                return venta.getFechaCr() != null ? timeFormat.format(venta.getFechaCr()) : null;
            case 1:
                return venta.getCliente().getNombre();
            case 2:
                // A sale may have no seller, and the cell is then left blank.
                return venta.getVendedor() != null ? venta.getVendedor().getNombre() : null;
            case 3:
                return venta.getMonto();
        }
        return null;
    }

    public Ventas getVenta(int row) {
        return (Ventas) dataList.get(row);
    }

    /**
     * The amount of all the waiting sales of the client.
     */
    public Double getTotalCliente(Clientes cliente) {
        // The total adds the amounts of every loaded sale whose client equals the given one. For
        // example, a client with waiting sales of 100.0 and 25.5 gives 125.5, and a client with
        // none gives 0.0.
        double total = 0;
        for (Object object : dataList) {
            Ventas venta = (Ventas) object;
            if (venta.getCliente().equals(cliente)) {
                total += venta.getMonto();
            }
        }
        return total;
    }

    /**
     * Loads the waiting sales of the warehouse and cash register. A null warehouse or register
     * does not restrict the list.
     */
    public void cargarDatos(Almacenes almacen, Cajas caja) {
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // Each optional condition added here must also get its parameter bound below under the
            // same test, or the query fails on a missing or unknown parameter.
            String query = "SELECT v FROM Ventas v WHERE v.estado = :estado";
            if (almacen != null) {
                query += " AND v.idalmacen = :almacen";
            }
            if (caja != null) {
                query += " AND v.idoperacioncaja.idcaja = :caja";
            }
            query += " ORDER BY v.fechacr";
            Query qr = em.createQuery(query, Ventas.class);
            qr.setParameter("estado", TipoEstadoOpe.PENDIENTE.getValue());
            if (almacen != null) {
                qr.setParameter("almacen", almacen);
            }
            if (caja != null) {
                qr.setParameter("caja", caja);
            }
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(VentasEsperaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "VentasEspera";
    }
}
