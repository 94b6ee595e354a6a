package brimevel.tbm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.ListTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.com.DBM;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Productos;
import brimevel.stm.ent.TiposClientes;

/**
 * Read-only list of the enabled prices of one product, as the client pays them (after the
 * assignment's or the price's discount). With a client type only the prices of that type and the
 * general ones are listed; with a warehouse, only the prices of that warehouse and those not tied
 * to any.
 */
public class SearchPreciosTableModel extends ListTableModel {

    private Productos producto;
    private final TiposClientes tipo;
    private final Almacenes almacen;

    public SearchPreciosTableModel(Productos producto, TiposClientes tipo, Almacenes almacen) {
        setVarList(AsignacionPrecios.class, DBM.getDataBaseManager());
        columnNames = new String[3];
        columnNames[0] = "Descripción";
        columnNames[1] = "Precio";
        columnNames[2] = "Cantidad Mínima";
        columnTitles = columnNames;
        this.producto = producto;
        this.tipo = tipo;
        this.almacen = almacen;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        if (column == 0) {
            return String.class;
        }
        return Double.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        AsignacionPrecios asignacion = (AsignacionPrecios) dataList.get(row);
        switch (column) {
            case 0:
                return asignacion.getPrecio().getDescripcion();
            case 1:
                return asignacion.getValorFinal(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
            case 2:
                return asignacion.getCantidadMin();
        }
        return null;
    }

    /**
     * Takes effect on the next cargarDatos call; null leaves the list empty.
     */
    public void setProducto(Productos producto) {
        this.producto = producto;
    }

    @Override
    public void cargarDatos() {
        clearData();
        if (producto == null) {
            return;
        }
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            String query = "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND a.idprecio.estado = :estado";
            if (tipo != null) {
                query += " AND (a.idprecio.idtipoc = :tipoc OR a.idprecio.idtipoc IS NULL)";
            }
            if (almacen != null) {
                // Prices assigned to other warehouses only are left out.
                query += " AND a.idprecio IN (SELECT p FROM Precios p LEFT JOIN PreciosAlmacen pa "
                        + "ON p = pa.idprecio WHERE pa.idalmacen = :almacen OR pa.idalmacen IS NULL)";
            }
            // The preferred price first, then from the highest.
            query += " ORDER BY a.preo DESC, a.valor DESC";
            Query qr = em.createQuery(query, AsignacionPrecios.class);
            qr.setParameter("producto", producto);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            if (tipo != null) {
                qr.setParameter("tipoc", tipo);
            }
            if (almacen != null) {
                qr.setParameter("almacen", almacen);
            }
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchPreciosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "SearchPrecios";
    }
}
