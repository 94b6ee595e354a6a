package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.DynamicTableModel;

import brimevel.cli.ent.Localidades;
import brimevel.com.DBM;

/**
 * The municipalities, detail of the Localidades screen: the Localidades whose idraiz is their
 * department. Column 0 holds the row filter id (the department's key), not an entity field; the
 * department of a new row comes from the master through the idraiz parameter field. These are the
 * places the clients' search offers.
 */
public class MunicipiosTableModel extends DynamicTableModel {

    public MunicipiosTableModel() {
        setVarList(Localidades.class, DBM.getDataBaseManager(), true);
        columnNames = new String[]{"filtro", "Código", "Municipio"};
        columnTitles = columnNames;
        setIdKey("idlocalidad");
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
        Localidades localidad = (Localidades) dataList.get(row).getObject();
        switch (column) {
            case 1:
                return localidad.getCodigo();
            case 2:
                return localidad.getDescripcion();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            // The filter is row metadata, so the row is not marked as updated.
            dataList.get(row).setIdfiltro(value.toString());
            return;
        }
        Localidades localidad = (Localidades) dataList.get(row).getObject();
        // Blank text is stored as null, which the description's validation then reports.
        String texto = null;
        if (value != null && !value.toString().trim().isEmpty()) {
            texto = value.toString().trim();
        }
        switch (column) {
            case 1:
                localidad.setCodigo(texto);
                break;
            case 2:
                localidad.setDescripcion(texto);
                break;
            default:
                return;
        }
        setUpdate(row);
        fireTableCellUpdated(row, column);
    }

    /**
     * Loads the municipalities of every department at once; the screen shows those of the
     * selected department through the filter column.
     */
    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT l FROM Localidades l WHERE l.idraiz IS NOT NULL ORDER BY l.descripcion", Localidades.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(MunicipiosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "Municipios";
    }
}
