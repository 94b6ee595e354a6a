package brimevel.tbm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.JpaController;
import nescer.system.bns.MenuData;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.SBSesion;
import brimevel.bns.MenuList;
import brimevel.com.DBM;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.ent.Permisos;

/**
 * The permissions of each user group, detail of the Grupos screen: one row per menu option (the
 * entries of MenuList and of the first plugin's menu, without separators, headers and the session
 * menu, which the program always shows) with a "Permiso" check. A checked option is a Permisos
 * row of the group naming the option; at login the program shows only the options of the user's
 * group. The rows of a group are built when the group is selected (addData); checking an option
 * creates its Permisos row when saved, unchecking a stored one deletes it. Options can be neither
 * added nor removed here, only checked.
 */
public class PermisosGrupoTableModel extends DynamicTableModel {

    /** The filter ids (group keys) whose rows are loaded. */
    private final Set<String> cargados;
    /** The options, by menu entry name, in menu order. */
    private final Map<String, MenuData> opcionesMap;

    public PermisosGrupoTableModel() {
        setVarList(Permisos.class, DBM.getDataBaseManager(), true);
        columnNames = new String[]{"filtro", "Menú", "Opción", "Permiso"};
        columnTitles = columnNames;
        setIdKey("idpermiso");
        setEditOnly(true);
        cargados = new HashSet<>();
        opcionesMap = getOpciones();
    }

    @Override
    public Class getColumnClass(int column) {
        if (column == 3) {
            return Boolean.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !isReadOnly() && column == 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        StructTable data = dataList.get(row);
        Permisos permiso = (Permisos) data.getObject();
        switch (column) {
            case 0:
                return data.getIdfiltro();
            case 1:
                return opcionesMap.get(permiso.getPermiso()).getMenu();
            case 2:
                return opcionesMap.get(permiso.getPermiso()).getText();
            case 3:
                return isPermitido(data);
        }
        return null;
    }

    /**
     * Checking keeps a stored permission (or marks a new one to be created); unchecking marks a
     * stored permission to be deleted (or forgets a new one).
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        StructTable data = dataList.get(row);
        if (column == 0) {
            // The filter is row metadata, so the row is not marked as updated.
            data.setIdfiltro(value.toString());
            return;
        }
        if (column != 3 || value == null) {
            return;
        }
        boolean permitido = (Boolean) value;
        Permisos permiso = (Permisos) data.getObject();
        if (permiso.getIdpermiso() != null) {
            if (permitido) {
                listaEliminar.remove(permiso.getIdpermiso());
            } else if (!listaEliminar.contains(permiso.getIdpermiso())) {
                listaEliminar.add(permiso.getIdpermiso());
            }
            isDelete = !listaEliminar.isEmpty();
        } else {
            data.setState(permitido ? DataState.NEW : DataState.NONE);
        }
        fireTableCellUpdated(row, column);
    }

    /**
     * Rows are built per group when the group is selected, so loading only forgets the groups
     * loaded before.
     */
    @Override
    public void cargarDatos() {
        cargados.clear();
        super.cargarDatos(new ArrayList<>());
    }

    /**
     * Adds the options of the group, checked as its stored permissions say, unless they are
     * already there.
     */
    @Override
    public void addData(Object object, String filter) {
        if (object == null || cargados.contains(filter)) {
            return;
        }
        GrupoUsuarios grupo = (GrupoUsuarios) object;
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT p FROM Permisos p WHERE p.idgrupo = :grupo", Permisos.class);
            qr.setParameter("grupo", grupo);
            List<Permisos> permisoslist = qr.getResultList();
            for (MenuData mnudata : opcionesMap.values()) {
                Permisos permiso = null;
                for (Permisos p : permisoslist) {
                    if (mnudata.getName().equals(p.getPermiso())) {
                        permiso = p;
                    }
                }
                // An option the group lacks gets an unstored row, created only when checked.
                if (permiso == null) {
                    permiso = new Permisos();
                    permiso.setGrupo(grupo);
                    permiso.setPermiso(mnudata.getName());
                }
                addRow(permiso, DataState.NONE, filter);
            }
            cargados.add(filter);
        } catch (Exception ex) {
            Logger.getLogger(PermisosGrupoTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Takes the row out; a stored permission is deleted when saved. The Grupos screen removes the
     * rows of a group it deletes this way.
     */
    @Override
    public void removeRow(int index) {
        StructTable data = dataList.get(index);
        Permisos permiso = (Permisos) data.getObject();
        Object id = null;
        if (permiso.getIdpermiso() != null && !listaEliminar.contains(permiso.getIdpermiso())) {
            id = permiso.getIdpermiso();
        }
        removeRow(index, id);
    }

    /**
     * Deletes the unchecked stored permissions, then creates the checked new ones.
     */
    @Override
    public void Save() {
        if (isReadOnly()) {
            return;
        }
        JpaController jpa = getDataBaseManager().getJpaController(Permisos.class);
        eliminarPermisos(jpa);
        for (StructTable data : dataList) {
            if (data.getState() == DataState.NEW) {
                // Persisting gives the row its generated id, so it is a stored permission from now on.
                jpa.create(data.getObject());
                data.setState(DataState.NONE);
            }
        }
    }

    /**
     * Deletes the unchecked stored permissions right away (the Grupos screen does it before saving
     * the groups, so a deleted group has no permissions left).
     */
    @Override
    public void DeleteData() {
        eliminarPermisos(getDataBaseManager().getJpaController(Permisos.class));
    }

    /**
     * Destroys each id of listaEliminar; the rows still shown for them become unstored, unchecked
     * options again.
     */
    private void eliminarPermisos(JpaController jpa) {
        while (!listaEliminar.isEmpty()) {
            Object id = listaEliminar.get(0);
            jpa.destroy(id);
            listaEliminar.remove(0);
            for (StructTable data : dataList) {
                Permisos permiso = (Permisos) data.getObject();
                if (id.equals(permiso.getIdpermiso())) {
                    permiso.setIdpermiso(null);
                    data.setState(DataState.NONE);
                }
            }
        }
        isDelete = false;
    }

    private boolean isPermitido(StructTable data) {
        Permisos permiso = (Permisos) data.getObject();
        if (permiso.getIdpermiso() != null) {
            return !listaEliminar.contains(permiso.getIdpermiso());
        }
        return data.getState() == DataState.NEW;
    }

    /**
     * The options a permission can be given for: the menu entries the program hides without one,
     * read once, when the model is built.
     */
    private Map<String, MenuData> getOpciones() {
        List<MenuData> datalist = new ArrayList<>(new MenuList().getDataList());
        if (SBSesion.getInstance().getPluginsList() != null) {
            datalist.addAll(SBSesion.getInstance().getPluginsList().get(0).getMenuList());
        }
        Map<String, MenuData> resultmap = new LinkedHashMap<>();
        for (MenuData mnudata : datalist) {
            if (!mnudata.getMenu().equals("SesionSB") && !mnudata.getName().equals("sep")
                    && !mnudata.getName().contains("mnu")) {
                resultmap.put(mnudata.getName(), mnudata);
            }
        }
        return resultmap;
    }

    @Override
    public String getModelName() {
        return "PermisosGrupo";
    }
}
