package brimevel.tbm;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.ListTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.com.DBM;
import brimevel.ent.Despachos;
import brimevel.enu.TipoDespacho;

/**
 * The dispatches waiting for delivery: the dispatches a sale created (those with debe lines)
 * whose goods are not all delivered yet. The pending balance is the debe minus the haber of all
 * the lines of the sale's dispatches or, when the system dispatches by client, of all the lines
 * of the client. The chosen row is the Despachos itself.
 */
public class DespachosEsperaTableModel extends ListTableModel {

    public DespachosEsperaTableModel() {
        setVarList(Despachos.class, DBM.getDataBaseManager());
        columnNames = new String[]{"Fecha", "Operación", "Cliente"};
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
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
        Despachos despacho = (Despachos) dataList.get(row);
        switch (column) {
            case 0:
                return despacho.getFecha();
            case 1:
                return despacho.getOperacion() != null ? despacho.getOperacion().toString() : null;
            case 2:
                return despacho.getCliente() != null ? despacho.getCliente().getNombre() : null;
        }
        return null;
    }

    public Despachos getDespacho(int row) {
        return (Despachos) dataList.get(row);
    }

    /**
     * Loads the pending dispatches of every warehouse.
     */
    @Override
    public void cargarDatos() {
        cargarDatos(null);
    }

    /**
     * Loads the pending dispatches of the sales of the warehouse; a null warehouse does not
     * restrict the list.
     */
    public void cargarDatos(Almacenes almacen) {
        clearData();
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            String query = "SELECT d FROM Despachos d WHERE d.idoperacion IS NOT NULL "
                    + "AND EXISTS (SELECT x FROM DetalleDespacho x WHERE x.iddespacho = d AND x.debe > 0) ";
            // The balance is kept per client when dispatching by client, else per sale.
            if (Sistema.getInstance().getDespacho() == TipoDespacho.POR_CLIENTE) {
                query += "AND d.idcliente IN (SELECT y.iddespacho.idcliente FROM DetalleDespacho y "
                        + "GROUP BY y.iddespacho.idcliente HAVING SUM(y.debe) > SUM(y.haber)) ";
            } else {
                query += "AND d.idoperacion IN (SELECT y.iddespacho.idoperacion FROM DetalleDespacho y "
                        + "GROUP BY y.iddespacho.idoperacion HAVING SUM(y.debe) > SUM(y.haber)) ";
            }
            if (almacen != null) {
                query += "AND d.idoperacion.idalmacen = :almacen ";
            }
            query += "ORDER BY d.fecha, d.iddespacho";
            Query qr = em.createQuery(query, Despachos.class);
            if (almacen != null) {
                qr.setParameter("almacen", almacen);
            }
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            // Only logged; the table stays empty because it was cleared first.
            Logger.getLogger(DespachosEsperaTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "DespachosEspera";
    }
}
