package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.DynamicTableModel;

import brimevel.alm.ent.AsignacionCajas;
import brimevel.alm.ent.Cajas;
import brimevel.com.DBM;
import brimevel.stm.ent.Terminales;

/**
 * Cajas assigned to each warehouse, the detail of the "Asignación de Cajas" screen: each row
 * gives a caja of the warehouse to a terminal, optionally for one user only (its login name).
 * Column 0 holds the row filter id (the warehouse's key), not an entity field; the warehouse of a
 * new row comes from the master through the idalmacen parameter field.
 */
public class AsignacionCajasTableModel extends DynamicTableModel {

    public AsignacionCajasTableModel() {
        setVarList(AsignacionCajas.class, DBM.getDataBaseManager(), true);
        // The screen sets its combo editors on "Caja" and "Terminal" by name.
        columnNames = new String[]{"filtro", "Caja", "Terminal", "Usuario"};
        columnTitles = columnNames;
        setIdKey("idasignacion");
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !isReadOnly() && column > 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return dataList.get(row).getIdfiltro();
        }
        AsignacionCajas asignacion = (AsignacionCajas) dataList.get(row).getObject();
        switch (column) {
            case 1:
                return asignacion.getCaja();
            case 2:
                return asignacion.getTerminal();
            case 3:
                return asignacion.getUsernm();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        AsignacionCajas asignacion = (AsignacionCajas) dataList.get(row).getObject();
        switch (column) {
            // The filter is row metadata, so the row is not marked as updated.
            case 0:
                dataList.get(row).setIdfiltro(value.toString());
                return;
            case 1:
                asignacion.setCaja((Cajas) value);
                break;
            case 2:
                asignacion.setTerminal((Terminales) value);
                break;
            case 3:
                // A blank user name clears it, so the caja serves every user of the terminal.
                if (value == null || value.toString().trim().isEmpty()) {
                    asignacion.setUsernm(null);
                } else {
                    asignacion.setUsernm(value.toString().trim());
                }
                break;
            default:
                return;
        }
        setUpdate(row);
        fireTableCellUpdated(row, column);
    }

    /**
     * Loads the assignments of every warehouse at once; the screen shows those of the selected
     * warehouse through the filter column.
     */
    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM AsignacionCajas a ORDER BY a.idalmacen.descripcion, a.idcaja.descripcion", AsignacionCajas.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(AsignacionCajasTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "AsignacionCajas";
    }
}
