/*
 * Lists the AsignacionDocs rows whose document belongs to one given entity class, with columns
 * Documento, Caja, Almacen and Predeterminado. The class passed to the constructor filters the
 * query in cargarDatos. Every cell edit marks its row as updated for the inherited save.
 */
package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.mod.DynamicTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.com.DBM;
import brimevel.ent.AsignacionDocs;
import brimevel.stm.ent.Documentos;

public class AsignacionDocsTableModel extends DynamicTableModel
{
    /**
     * Entity class compared with the type of each assignment's document when loading.
     */
    private final Class dClass;
    
    public AsignacionDocsTableModel(Class dclass)
    {
        setVarList(AsignacionDocs.class,DBM.getDataBaseManager(),false);
        columnNames=new String[4];
        columnNames[0]="Documento";
        columnNames[1]="Caja";
        columnNames[2]="Almacen";
        columnNames[3]="Predeterminado";
        
        columnTitles=columnNames;
        dClass=dclass;
        setIdKey("idasignacion");
    }
    
    @Override
    public boolean isCellEditable(int row, int column)
    {
        return true;
    }
    
    @Override
    public Class getColumnClass(int column)
    {
        // Columns are resolved by lowercased name. Only Predeterminado is Boolean, so JTable shows
        // it as a check box.
        switch(columnNames[column].toLowerCase())
        {
            case "predeterminado":
                return Boolean.class;
            default:
            return String.class;
        }
    }
    
    @Override
    public Object getValueAt(int row, int column)
    {
        AsignacionDocs asignacion=(AsignacionDocs) dataList.get(row).getObject();
        switch(columnNames[column].toLowerCase())
        {
            case "documento":
                return asignacion.getDocumento();
            case "caja":
                return asignacion.getCaja();
            case "almacen":
                return asignacion.getAlmacen();
            case "predeterminado":
                return asignacion.isPredeterminado();
            default:
                return null;
        }
    }
    
    @Override
    public void setValueAt(Object value, int row, int column)
    {
        AsignacionDocs asignacion=(AsignacionDocs) dataList.get(row).getObject();
        switch(columnNames[column].toLowerCase())
        {
            case "documento":
                Documentos documento=(Documentos) value;
                asignacion.setDocumento(documento);
                break;
            case "caja":
                Cajas caja=(Cajas) value;
                asignacion.setCaja(caja);
                break;
            case "almacen":
                asignacion.setAlmacen((Almacenes) value);
                break;
            case "predeterminado":
                asignacion.setPredeterminado((Boolean) value);
                break;
            default:
                break;
        }
        // Every edit marks the row updated and fires a cell event, even for a column with no
        // matching case.
        setUpdate(row);
        fireTableCellUpdated(row, column);
    }
    
    @Override
    public void cargarDatos()
    {
        EntityManager em=getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try
        {
            // TYPE(a.iddocumento) compares the document's concrete entity type with dClass, so
            // only assignments for that document class are loaded. If the query fails, the error
            // is logged and super.cargarDatos is not called.
            Query qr=em.createQuery("SELECT a FROM AsignacionDocs a WHERE TYPE(a.iddocumento) = :type",AsignacionDocs.class);
            qr.setParameter("type",dClass);
            List<Object> datalist=qr.getResultList();
            super.cargarDatos(datalist);
        }
        catch(Exception ex)
        {
            Logger.getLogger(AsignacionDocsTableModel.class.getName()).log(Level.SEVERE,null,ex);
        }
        finally
        {
            em.close();
        }
    }
    
    @Override
    public String getModelName()
    {
        // Fixed model name, independent of the document class passed in.
        return "AsignacionDocs";
    }
}
