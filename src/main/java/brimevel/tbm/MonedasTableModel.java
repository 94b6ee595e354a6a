package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.com.DBM;
import brimevel.stm.ent.Monedas;

/**
 * The currencies. The code is chosen from TipoMoneda and stored as its name ("GTQ"); only one
 * currency can be the default (Predeterminado), so marking one clears the mark of the others.
 * New currencies start enabled.
 */
public class MonedasTableModel extends DynamicTableModel {

    public MonedasTableModel() {
        setVarList(Monedas.class, DBM.getDataBaseManager(), false);
        // The screen sets its combo editors on "Código" and "Estado" by name.
        columnNames = new String[]{"Código", "Símbolo", "Descripción", "Predeterminado", "Estado"};
        columnTitles = columnNames;
        setIdKey("idmoneda");
        setParameterField("estado", TipoEstado.HABILITADO.getValue());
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
        return !isReadOnly();
    }

    @Override
    public Object getValueAt(int row, int column) {
        Monedas moneda = (Monedas) dataList.get(row).getObject();
        switch (column) {
            case 0:
                return moneda.getCodigo();
            case 1:
                return moneda.getSimbolo();
            case 2:
                return moneda.getDescripcion();
            case 3:
                return moneda.isPredeterminado();
            case 4:
                return moneda.getEstado();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Monedas moneda = (Monedas) dataList.get(row).getObject();
        switch (column) {
            case 0:
                // The combo gives a TipoMoneda, whose name is the ISO code kept.
                moneda.setCodigo(value != null ? value.toString() : null);
                break;
            case 1:
                moneda.setSimbolo(value != null && !value.toString().trim().isEmpty() ? value.toString().trim() : null);
                break;
            case 2:
                moneda.setDescripcion(value != null && !value.toString().trim().isEmpty() ? value.toString().trim() : null);
                break;
            case 3:
                boolean predeterminado = Boolean.TRUE.equals(value);
                if (predeterminado) {
                    // The other currencies that were the default lose the mark; each is saved.
                    for (int i = 0; i < dataList.size(); i++) {
                        Monedas otra = (Monedas) dataList.get(i).getObject();
                        if (i != row && otra.isPredeterminado() && dataList.get(i).getState() != DataState.EMPTY) {
                            otra.setPredeterminado(false);
                            setUpdate(i);
                            fireTableCellUpdated(i, column);
                        }
                    }
                }
                moneda.setPredeterminado(predeterminado);
                break;
            case 4:
                if (value == null) {
                    return;
                }
                moneda.setEstado((TipoEstado) value);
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
            Query qr = em.createQuery("SELECT m FROM Monedas m ORDER BY m.codigo", Monedas.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);
        } catch (Exception ex) {
            // Only logged; the rows of the previous load stay.
            Logger.getLogger(MonedasTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    @Override
    public String getModelName() {
        return "Monedas";
    }
}
