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
 * The departments, master of the Localidades screen: the Localidades without idraiz. Rows added
 * here are stored without idraiz, so they are departments too; their municipalities are the
 * detail (MunicipiosTableModel), linked on idraiz.
 */
public class DepartamentosTableModel extends DynamicTableModel {

    public DepartamentosTableModel() {
        setVarList(Localidades.class, DBM.getDataBaseManager(), false);
        columnNames = new String[]{"Código", "Departamento"};
        columnTitles = columnNames;
        setIdKey("idlocalidad");
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !isReadOnly();
    }

    @Override
    public Object getValueAt(int row, int column) {
        Localidades localidad = (Localidades) dataList.get(row).getObject();
        switch (column) {
            case 0:
                return localidad.getCodigo();
            case 1:
                return localidad.getDescripcion();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Localidades localidad = (Localidades) dataList.get(row).getObject();
        // Blank text is stored as null, which the description's validation then reports.
        String texto = null;
        if (value != null && !value.toString().trim().isEmpty()) {
            texto = value.toString().trim();
        }
        switch (column) {
            case 0:
                localidad.setCodigo(texto);
                break;
            case 1:
                localidad.setDescripcion(texto);
                break;
            default:
                return;
        }
        setUpdate(row);
        fireTableCellUpdated(row, column);
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT l FROM Localidades l WHERE l.idraiz IS NULL ORDER BY l.descripcion", Localidades.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(DepartamentosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "Departamentos";
    }
}
