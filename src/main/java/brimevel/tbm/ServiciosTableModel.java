/*
 * Presents service records as editable table rows, where three of the columns are titled with the
 * family, category and detail labels configured in the system settings. The column list is built
 * from those labels, and because cells are read and written by lowercased column title rather than
 * by index, a column can drop out without shifting the others. An edit changes the row's entity,
 * marks the row updated and fires a cell event. Typing free text into the family or category
 * column can immediately persist a new entity after the user confirms. Save later deletes the
 * queued ids, then creates or edits the rows by state, logging each action to the audit log.
 */
package brimevel.tbm;

import java.util.Arrays;

import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ctr.ServiciosJpaController;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Categorias;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Servicios;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Impuestos;

public class ServiciosTableModel extends DynamicTableModel
{
    /**
     * Configured label for the detail column, held so cell access can match it against the
     * lowercased column title.
     */
    private String detdescrip;
    private final String famdescrip;
    private final String catdescrip;
    /**
     * Lowercased column titles that hold double values, checked by getColumnClass.
     */
    private final String[] tipodouble;
    
    public ServiciosTableModel() {
        
        setVarList(Servicios.class,DBM.getDataBaseManager(),false);
        tipodouble = new String[]{"costo"};
        
        detdescrip=Sistema.getInstance().getDetalleDescrip();
        famdescrip=Sistema.getInstance().getFamiliaDescrip();
        catdescrip=Sistema.getInstance().getCategoriaDescrip();
        
        // A label that is not configured concatenates as the literal "null", so it appears as
        // ",null," in the comma list and the replace below can strip it.
        String cols = "Código,Descripción,"+famdescrip+","+catdescrip+","+
                                                           detdescrip+",Costo,Impuesto,Estado";
       //omite la columna cuya descripcion no esta configurada
       cols = cols.replace(",null,", ",");
       columnNames= cols.split(",");
       columnTitles= columnNames;
       // Rows are identified by the "idproducto" key.
       setIdKey("idproducto");
    }
    
    @Override
    public boolean isCellEditable(int row, int column)
    {
        return true;
    }
    
    /**
     * Matches on the lowercased title, so "Costo" becomes "costo" and returns Double.class. Every
     * other column, including the configured ones, reports String.class.
     */
    @Override
    public Class getColumnClass(int column)
    {
        String colname = getColumnName(column).toLowerCase();
        if (Arrays.asList(tipodouble).contains(colname))
        {
           return Double.class;
        }
        return String.class;
    }
    
    /**
     * The fixed titles are resolved first, so a configured label equal to one of them is served by
     * the fixed case. Otherwise the configured labels are tried in the order family, category,
     * detail. A missing family or category yields null.
     */
    @Override
    public Object getValueAt(int row, int column)
    {
       Servicios servicio = (Servicios) dataList.get(row).getObject();
       String colname = getColumnName(column).toLowerCase();
       switch (colname){
           case "código":                 return servicio.getCodigo();
           case "descripción":            return servicio.getDescripcion();
           case "costo":                  return servicio.getCosto();
           case "impuesto":               return servicio.getImpuesto();
           case "estado":                 return servicio.getEstado();
           default:
               if (colname.equals(famdescrip.toLowerCase())){
                  if (servicio.getFamilia()!=null)
                  return servicio.getFamilia().getDescripcion();
               }else if (colname.equals(catdescrip.toLowerCase())){
                  if (servicio.getCategoria()!=null)
                  return servicio.getCategoria().getDescripcion();
               
               } else if (colname.equals(detdescrip.toLowerCase())){
                  return servicio.getDetalle();
               }
           
       }
       return null;
    }
    
    /**
     * The update flag stays true unless the user declines to create a new family or category. In
     * that case the row keeps its previous value, is not marked as updated, and no cell event
     * fires.
     */
    @Override
    public void setValueAt(Object value, int row, int column)
    {
        Servicios servicio = (Servicios) dataList.get(row).getObject();
        String colname = getColumnName(column).toLowerCase();
        boolean update=true;
        
        switch (colname){
           case "código":                 servicio.setCodigo(value.toString()); break;
           case "descripción":            servicio.setDescripcion(value.toString()); break;
           // Parses the text form, so "12.5" stores 12.5. Non-numeric text throws
           // NumberFormatException.
           case "costo":                  servicio.setCosto(Double.parseDouble(value.toString())); break;
           case "impuesto":                
               if (value != null)servicio.setImpuesto((Impuestos) value);
               else servicio.setImpuesto(null); 
               break;
           case "estado":                 servicio.setEstado((TipoEstado)value); break;
           default:
            // The editor may pass either an existing Familias or plain text. Text triggers a
            // confirmation and, if accepted, persists the new family right away, independent of
            // Save.
            if (colname.equals(famdescrip.toLowerCase())){
                    if (value!=null)
                    {
                        if (value instanceof Familias)servicio.setFamilia((Familias) value);
                        else {
                            if (JOptionPane.showConfirmDialog(null, "¿Desea crear la Familia "+value.toString()+"?","Nueva Familia",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.OK_OPTION){
                            Familias familia = new Familias();
                            familia.setDescripcion(value.toString());
                            DBM.getDataBaseManager().getJpaController(Familias.class).create(familia);
                            servicio.setFamilia(familia);
                        }else update=false;
                        };
                      }
                    else servicio.setFamilia(null);
                    
            }else if (colname.equals(detdescrip.toLowerCase())){
                if (value!=null)servicio.setDetalle(value.toString());
                else servicio.setDetalle(null);
            }else if (colname.equals(catdescrip.toLowerCase()))
                    {
                        if (value!=null){
                          if (value instanceof Categorias)servicio.setCategoria((Categorias) value);
                            else {
                               // The prompt uses the configured category label, read again from
                               // the system settings.
                               if (JOptionPane.showConfirmDialog(null, "¿Desea crear "+Sistema.getInstance().getCategoriaDescrip()+" "+value.toString()+"?","Nuevo Dato",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.OK_OPTION){
                                Categorias categoria = new Categorias();
                                categoria.setDescripcion(value.toString());
                                DBM.getDataBaseManager().getJpaController(Categorias.class).create(categoria);
                                servicio.setCategoria(categoria);
                             }else update=false;
                        }
                     }else servicio.setCategoria(null);
                    }
        }
        if (update)
        {
            setUpdate(row);
            fireTableCellUpdated(row, column);
        }
    }
    
    /**
     * Builds the file name from the row's code plus ".jpg", so code "A12" gives "A12.jpg".
     */
    public String getImageName(int row) {
        Articulos articulo = (Articulos) dataList.get(row).getObject();
        return articulo.getCodigo() + ".jpg";
    }
    
    public byte[] getImage(int row) {
        Articulos articulo = (Articulos) dataList.get(row).getObject();
        return articulo.getImagen();
    }
    
    /**
     * Marks the row updated so Save persists the image, but fires no table event.
     */
    public void setImage(byte[] image, int row) {
        Articulos articulo = (Articulos) dataList.get(row).getObject();
        articulo.setImagen(image);
        setUpdate(row);
    }
    
    /**
     * Does nothing in read-only mode. Deletions run first, then each row in the NEW state is
     * created and each row in the UPDATE state is edited. Rows in any other state are skipped.
     * Each action writes an audit entry with the current user and terminal.
     */
    @Override
    public void Save() {
        if (!isReadOnly()) {
             ServiciosJpaController serviciosjpa =new ServiciosJpaController(DBM.getEntityManagerFactory());
             
            if (isDelete && listaEliminar.size() > 0) {
                for (int i = 0; i < listaEliminar.size(); i++) {
                    // Queued deletions are stored as Integer ids and destroyed by id.
                    Integer id = (Integer)listaEliminar.get(i);
                    serviciosjpa.destroy(id);
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            id, Servicios.class, "Eliminación Servicio: "+id);
                }
            }

            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getState() == DataState.NEW) {
                    Servicios servicio = (Servicios) dataList.get(i).getObject();
                    serviciosjpa.create(servicio);
                        // Runs after create, so the audit entry uses the id read back from the
                        // entity.
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                                servicio.getIdservicio(), Servicios.class, "Creación Servicio Código: "+servicio.getCodigo());
                    } else if (dataList.get(i).getState() == DataState.UPDATE){
                      Servicios servicio = (Servicios) dataList.get(i).getObject();
                      serviciosjpa.edit(servicio);
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            servicio.getIdservicio(), Servicios.class, "Modificación Servicio Código: "+servicio.getCodigo());  
                        }
            }
        }
    }
}
