/*
 * Shows Frases entities as a fixed five-column table, reading and writing each entity field
 * directly rather than through the parent's field mapping. Columns 0 and 1 hold integer codes,
 * column 2 a description, column 3 the entity's toString, and column 4 a TipoEstado. Each edit
 * marks its row with setUpdate and then fires cell updates. cargarDatos replaces the rows with
 * every Frases, sorted by codigotf and then codigoes.
 */
package brimevel.stm.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.DataBaseManager;
import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.stm.ent.Frases;

public class FrasesTableModel extends DynamicTableModel {

    public FrasesTableModel(DataBaseManager dbm) {
        setVarList(Frases.class, dbm, true);
        
        // The positions in this array must match the column indexes used in getColumnClass,
        // getValueAt and setValueAt.
        columnNames = new String[5];        
        columnNames[0] = "Tipo Frase";
        columnNames[1] = "Código Escenario";
        columnNames[2] = "Descripción";
        columnNames[3] = "TF-CE";
        columnNames[4] = "Estado";
        
        // Titles share the same array as the names, so changing one changes the other.
        columnTitles = columnNames;
        setIdKey("idfrase");
    }

    @Override
    public Class getColumnClass(int column) {
        // Declaring Integer and TipoEstado lets the table pick suitable renderers and editors for
        // the code and status columns; all other columns are plain text.
        if(column == 0 || column == 1)
            return Integer.class;
        
        if(column == 4)
            return TipoEstado.class;
        
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // TF-CE is derived from the other columns
        return column != 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Frases frase = (Frases) ((StructTable) dataList.get(row)).getObject();
        switch (column) {
            case 0:
                return frase.getCodigoTipoFrase();
            case 1:
                return frase.getCodigoEscenario();
            case 2:
                return frase.getDescripcion();
            case 3:
                // Column 3 is produced from frase.toString() and has no stored field of its own.
                return frase.toString();
            case 4:
                return frase.getEstado();
        }
        // Any column index outside 0 to 4 reads as null.
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Frases frase = (Frases) ((StructTable) dataList.get(row)).getObject();

        // Column 3 has no case, so a write to it does nothing; isCellEditable also keeps it from
        // being edited.
        switch (column) {
            case 0:
                if (value != null) {
                    // The value is parsed from its text, so "12" becomes 12, while text that is
                    // not a number throws NumberFormatException before the row is marked.
                    frase.setCodigoTipoFrase(Integer.valueOf(value.toString()));
                } else {
                    frase.setCodigoTipoFrase(null);
                }
                setUpdate(row);
                fireTableCellUpdated(row, column);
                // Column 3 is repainted as well because it is displayed from toString. Only edits
                // to columns 0 and 1 trigger this.
                fireTableCellUpdated(row, 3);
                break;
            case 1:
                if (value != null) {
                    frase.setCodigoEscenario(Integer.valueOf(value.toString()));
                } else {
                    frase.setCodigoEscenario(null);
                }
                setUpdate(row);
                fireTableCellUpdated(row, column);
                fireTableCellUpdated(row, 3);
                break;
            case 2:
                if (value != null) {
                    frase.setDescripcion(value.toString());
                } else {
                    frase.setDescripcion(null);
                }
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
                
            case 4:
                // The value must be a TipoEstado or null; any other type throws
                // ClassCastException.
                frase.setEstado((TipoEstado) value);                
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            
        }
    }

    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT f FROM Frases f ORDER BY f.codigotf, f.codigoes", Frases.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);

        } catch (Exception ex) {
            Logger.getLogger(FrasesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The entity manager is closed in finally. If the query fails, the error is logged and
            // the current rows are not replaced.
            em.close();
        }

    }
}
