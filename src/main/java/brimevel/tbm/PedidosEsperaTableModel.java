package brimevel.tbm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Entregas;

/**
 * The orders (sales EN_SOLICITUD) waiting to be delivered, or the sales of a saved delivery or
 * of a cash operation that paid them. The rows are the Ventas themselves; the "Seleccion" column
 * marks the ones the delivery or the payment takes. Pending orders load unselected, the sales of
 * a saved delivery or operation load selected. Nothing is saved from here.
 */
public class PedidosEsperaTableModel extends DynamicTableModel {

    public PedidosEsperaTableModel() {
        setVarList(Ventas.class, DBM.getDataBaseManager(), false);
        columnNames = new String[]{"Fecha", "Documento", "Cliente", "Vendedor", "Monto", "Seleccion"};
        columnTitles = columnNames;
        setIdKey("idoperacion");
        // Read-only: no blank row is added; isCellEditable still opens the selection.
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 5;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return Date.class;
            case 4:
                return Double.class;
            case 5:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Ventas venta = getObject(row);
        switch (column) {
            case 0:
                return venta.getFecha();
            case 1:
                return venta.toString();
            case 2:
                return venta.getCliente().getNombre();
            case 3:
                return venta.getVendedor() != null ? venta.getVendedor().getNombre() : null;
            case 4:
                return venta.getMonto();
            case 5:
                return venta.isSelect();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 5) {
            getObject(row).setSelect((Boolean) value);
            fireTableCellUpdated(row, column);
        }
    }

    @Override
    public Ventas getObject(int row) {
        return (Ventas) dataList.get(row).getObject();
    }

    /**
     * The pending orders of the warehouse dated up to fecha, oldest first; a null warehouse does
     * not restrict the list.
     */
    public void cargarDatos(Almacenes almacen, Date fecha) {
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            String query = "SELECT v FROM Ventas v WHERE v.estado = :estado AND v.fecha <= :fecha";
            if (almacen != null) {
                query += " AND v.idalmacen = :almacen";
            }
            query += " ORDER BY v.fecha, v.fechacr";
            Query qr = em.createQuery(query, Ventas.class);
            qr.setParameter("estado", TipoEstadoOpe.EN_SOLICITUD.getValue());
            qr.setParameter("fecha", fecha);
            if (almacen != null) {
                qr.setParameter("almacen", almacen);
            }
            cargarVentas(qr.getResultList(), false);
        } catch (Exception ex) {
            Logger.getLogger(PedidosEsperaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * The sales of a saved delivery, in the order they were put in it.
     */
    public void cargarDatos(Entregas entrega) {
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d.idventa FROM DetalleEntrega d WHERE d.identrega = :entrega "
                    + "ORDER BY d.iddetallepk.orden", Ventas.class);
            qr.setParameter("entrega", entrega);
            cargarVentas(qr.getResultList(), true);
        } catch (Exception ex) {
            Logger.getLogger(PedidosEsperaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * The sales paid by a cash operation.
     */
    public void cargarDatos(OperacionesCaja operacion) {
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT v FROM Ventas v WHERE v.idoperacioncaja = :operacion "
                    + "ORDER BY v.fecha, v.fechacr", Ventas.class);
            qr.setParameter("operacion", operacion);
            cargarVentas(qr.getResultList(), true);
        } catch (Exception ex) {
            Logger.getLogger(PedidosEsperaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    private void cargarVentas(List<Ventas> ventaslist, boolean select) {
        for (Ventas venta : ventaslist) {
            venta.setSelect(select);
            addRow(venta, DataState.NONE);
        }
    }

    /**
     * The selected sales, in list order.
     */
    public List<Ventas> getSelectList() {
        List<Ventas> resultlist = new ArrayList<>();
        List<Ventas> ventaslist = getDataList();
        for (Ventas venta : ventaslist) {
            if (venta.isSelect()) {
                resultlist.add(venta);
            }
        }
        return resultlist;
    }

    /**
     * The amount of the selected sales; 0 with none selected.
     */
    public double getMonto() {
        double monto = 0;
        for (Ventas venta : getSelectList()) {
            monto += venta.getMonto();
        }
        return monto;
    }

    @Override
    public String getModelName() {
        return "PedidosEspera";
    }
}
