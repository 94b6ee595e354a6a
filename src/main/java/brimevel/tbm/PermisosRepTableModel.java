package brimevel.tbm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.bns.CategoriaReporte;
import brimevel.bns.ReportesList;
import brimevel.com.DBM;
import brimevel.stm.ctr.GrupoUsuariosJpaController;
import brimevel.stm.ent.GrupoUsuarios;

/**
 * Detail of the reports allowed to each user group: one row per report of the ReportesList
 * catalog, with a check box. The permissions live in the group's reportes text, a comma-separated
 * list of category code plus bitmask (for example "alm6,cli1"), which ReportesForm reads through
 * ReportesList.setReportesGrupo; Save writes that text back into the group.
 *
 * The rows of a group are built when the form selects it (addData), tagged with the group's id
 * in the hidden "filtro" column. Rows can only be checked or unchecked, never added or removed.
 */
public class PermisosRepTableModel extends DynamicTableModel {

    private final ReportesList reportesList;
    // The groups whose rows are loaded, by their filter id.
    private final Map<String, GrupoUsuarios> gruposMap;

    public PermisosRepTableModel() {
        setVarList(PermisoReporte.class, DBM.getDataBaseManager(), true);
        columnNames = new String[]{"filtro", "Categoría", "Reporte", "Permitido"};
        columnTitles = columnNames;
        setEditOnly(true);
        reportesList = new ReportesList();
        gruposMap = new HashMap<>();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !isReadOnly() && column == 3;
    }

    @Override
    public Class getColumnClass(int column) {
        if (column == 3) {
            return Boolean.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return dataList.get(row).getIdfiltro();
        }
        PermisoReporte permiso = (PermisoReporte) dataList.get(row).getObject();
        switch (column) {
            case 1:
                return permiso.categoria.getDescripcion();
            case 2:
                return permiso.reporte.getDescripcion();
            case 3:
                return permiso.permitido;
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            dataList.get(row).setIdfiltro(value.toString());
        } else if (column == 3) {
            PermisoReporte permiso = (PermisoReporte) dataList.get(row).getObject();
            permiso.permitido = Boolean.TRUE.equals(value);
            setUpdate(row);
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * Only forgets the loaded groups: the rows of each group are built by addData when the form
     * selects it.
     */
    @Override
    public void cargarDatos() {
        gruposMap.clear();
        clearData();
    }

    /**
     * Adds one row per report of the catalog for the group, checked when the group's reportes
     * text grants it. A group already loaded keeps its rows, and their unsaved changes.
     */
    @Override
    public void addData(Object object, String filter) {
        if (gruposMap.containsKey(filter)) {
            return;
        }
        GrupoUsuarios grupo = (GrupoUsuarios) object;
        gruposMap.put(filter, grupo);
        Map<String, Integer> mascaras = getMascaras(grupo.getReportes());
        for (CategoriaReporte categoria : reportesList.getDataList()) {
            int mascara = mascaras.containsKey(categoria.getCodigo()) ? mascaras.get(categoria.getCodigo()) : 0;
            for (CategoriaReporte reporte : categoria.getReportesList()) {
                PermisoReporte permiso = new PermisoReporte(categoria, reporte, (mascara & reporte.getValue()) == reporte.getValue());
                addRow(permiso, DataState.NONE, filter);
            }
        }
    }

    /**
     * Writes the reportes text of every group with changed rows.
     */
    @Override
    public void Save() {
        if (!isReadOnly()) {
            GrupoUsuariosJpaController grupojpa = new GrupoUsuariosJpaController(DBM.getEntityManagerFactory());
            Map<String, GrupoUsuarios> cambiados = new LinkedHashMap<>();
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getState() == DataState.UPDATE) {
                    String filter = dataList.get(i).getIdfiltro();
                    cambiados.put(filter, gruposMap.get(filter));
                }
            }
            for (Map.Entry<String, GrupoUsuarios> entry : cambiados.entrySet()) {
                GrupoUsuarios grupo = entry.getValue();
                grupo.setReportes(getReportes(entry.getKey(), grupo.getReportes()));
                grupojpa.edit(grupo);
            }
        }
    }

    @Override
    public String getModelName() {
        return "PermisosRep";
    }

    /**
     * The reportes text of a group from its rows. The bits of the reports listed are replaced by
     * the check boxes; bits and codes the catalog does not show now (reports left out by the
     * settings) are kept from the previous text. Categories with no report allowed are left out.
     */
    private String getReportes(String filter, String anterior) {
        Map<String, Integer> mascaras = getMascaras(anterior);
        Map<String, Integer> nuevas = new LinkedHashMap<>();
        for (CategoriaReporte categoria : reportesList.getDataList()) {
            int mascara = mascaras.containsKey(categoria.getCodigo()) ? mascaras.remove(categoria.getCodigo()) : 0;
            for (CategoriaReporte reporte : categoria.getReportesList()) {
                mascara &= ~reporte.getValue();
            }
            nuevas.put(categoria.getCodigo(), mascara);
        }
        for (int i = 0; i < dataList.size(); i++) {
            if (filter.equals(dataList.get(i).getIdfiltro())) {
                PermisoReporte permiso = (PermisoReporte) dataList.get(i).getObject();
                if (permiso.permitido) {
                    nuevas.put(permiso.categoria.getCodigo(), nuevas.get(permiso.categoria.getCodigo()) | permiso.reporte.getValue());
                }
            }
        }
        nuevas.putAll(mascaras);
        StringBuilder reportes = new StringBuilder();
        for (Map.Entry<String, Integer> entry : nuevas.entrySet()) {
            if (entry.getValue() > 0) {
                if (reportes.length() > 0) {
                    reportes.append(",");
                }
                reportes.append(entry.getKey()).append(entry.getValue());
            }
        }
        return reportes.toString();
    }

    /**
     * The bitmask of each category code in a reportes text, read as ReportesList reads it: the
     * first three characters of each entry are the code and the rest the mask.
     */
    private static Map<String, Integer> getMascaras(String reportes) {
        Map<String, Integer> mascaras = new LinkedHashMap<>();
        if (reportes != null) {
            for (String data : reportes.split(",")) {
                if (!data.isEmpty()) {
                    mascaras.put(data.substring(0, 3), Integer.parseInt(data.substring(3)));
                }
            }
        }
        return mascaras;
    }

    /**
     * One row: a report of a category and whether the group may run it.
     */
    private static class PermisoReporte {

        private final CategoriaReporte categoria;
        private final CategoriaReporte reporte;
        private boolean permitido;

        PermisoReporte(CategoriaReporte categoria, CategoriaReporte reporte, boolean permitido) {
            this.categoria = categoria;
            this.reporte = reporte;
            this.permitido = permitido;
        }
    }
}
