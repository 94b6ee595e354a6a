/*
 * Presents Derivados entities, each wrapped in a StructTable row of dataList, as an eleven-column
 * Swing table and writes pending changes back through DerivadosJpaController. getValueAt reads
 * each entity, following its Articulos to get the family and brand text. setValueAt changes the
 * entity in place, flags the row with setUpdate and fires a cell event. Save deletes the ids
 * queued in listaEliminar, then creates rows in state NEW and edits rows in state UPDATE, logging
 * each step through guardarBitacora with the session user and terminal. Row images are read and
 * replaced through the same StructTable unwrapping.
 */
package brimevel.tbm;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ctr.DerivadosJpaController;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Unidades;
import brimevel.stm.SistemaSTM;

public class DerivadosTableModel extends DynamicTableModel{

    /**
     * The headers of columns 4 and 6 come from system settings, so their text can change, but
     * getValueAt, setValueAt and getColumnClass use fixed column indexes, so any reordering here
     * must be matched there. columnTitles is assigned the same array object, and idproducto is set
     * as the id key.
     */
    public DerivadosTableModel() {
        setVarList(Derivados.class, DBM.getDataBaseManager(),false);        
        columnNames = new String[11];
        columnNames[0] = "Producto Base";
        columnNames[1] = "Código";
        columnNames[2] = "Código Barras";
        columnNames[3] = "Descripción";
        columnNames[4] = Sistema.getInstance().getFamiliaDescrip();
        columnNames[5] = "Marca";
        columnNames[6] = Sistema.getInstance().getDetalleDescrip();
        columnNames[7] = "Unidad Medida";
        columnNames[8] = "Costo";
        columnNames[9] = "% Costo";
        columnNames[10] = "Estado";
        columnTitles = columnNames;
        setIdKey("idproducto");
    }


    /**
     * Family (4) and brand (5) are read from the linked Articulos rather than stored on the
     * derivado, so setValueAt has no case for them and they stay read-only. Every other column is
     * editable, and no read-only check is made here.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
          return  (column != 4 && column != 5);
    }

    /**
     * Only cost (8) and cost percentage (9) are typed Double, so the table renders and edits them
     * as numbers. Every other column, including the ones holding Articulos, Unidades and estado
     * objects, is declared String.
     */
    @Override
    public Class getColumnClass(int column) {
        Class clazz;
        switch (column) {
            case 8:
            case 9:
                clazz = Double.class;
                break;
            default:
                clazz = String.class;
        }
        return clazz;
    }

    /**
     * Columns 4, 5 and 7 follow links that may be absent and return null instead of throwing when
     * the article, its family or brand, or the unit is missing. Column 0 returns the Articulos
     * object itself, not its text.
     */
    @Override
    public Object getValueAt(int row, int column) {
        Derivados derivado = ((Derivados) ((StructTable)dataList.get(row)).getObject());
        Object retour;
        switch (column) {
            case 0:
                retour = derivado.getArticulo(); 
                break;
            case 1:
                retour = derivado.getCodigo(); 
                break;
            case 2:
                retour = derivado.getCodBar(); 
                break;
            case 3:
                retour = derivado.getDescripcion();
                break;
           case 4:
                if(derivado.getArticulo() == null || derivado.getArticulo().getFamilia() == null){
                    retour = null;
                }else{
                    retour = derivado.getArticulo().getFamilia().getDescripcion();
                }
                break;
           case 5:
                if(derivado.getArticulo() == null || derivado.getArticulo().getMarca() == null){
                    retour = null;
                }else{
                    retour = derivado.getArticulo().getMarca().getDescripcion();
                }
                break;
          case 6:
                retour =  derivado.getDetalle(); 
                break;
           case 7:
                if (derivado.getUnidad() != null)
                    retour =   derivado.getUnidad().toString(); 
                else 
                   retour = null;
                break;
           case 8:
                 retour = derivado.getCosto(); 
                 break;
           case 9:
                 retour = derivado.getPorcentaje(); 
                 break;
           case 10:
                 retour = derivado.getEstado(); 
                 break;

            default:
                retour = null;
        }
        return retour;
    }

    /**
     * The value must match what each cast expects: Articulos for column 0, Unidades for 7,
     * TipoEstado for 10, and text that parses as a double for 8 and 9. Columns 1 to 3, 8 and 9
     * call toString on the value, so only column 6 treats null as clearing the detail. Columns 4
     * and 5 have no case and are ignored.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        Derivados derivado = ((Derivados) ((StructTable)dataList.get(row)).getObject());
        switch (column) {
             case 0:
                derivado.setArticulo((Articulos) value);
                // Choosing a base product also overwrites the description and code from that
                // product before the row is flagged.
                setDerivado(derivado);
                setUpdate(row);                
                fireTableCellUpdated(row, column);
                break;
            case 1:
                derivado.setCodigo(value.toString());
                setUpdate(row);          
                fireTableCellUpdated(row, column);
                break;
            case 2:
                derivado.setCodBar(value.toString());
                setUpdate(row);                
                fireTableCellUpdated(row, column);
                break;
            case 3:
                derivado.setDescripcion(value.toString());
                setUpdate(row);                
                fireTableCellUpdated(row, column);
                break;
          case 6:
                if (value != null)
                    derivado.setDetalle(value.toString()); 
                else 
                    derivado.setDetalle(null);
                setUpdate(row);                
                fireTableCellUpdated(row, column);
                break;
           case 7:
                 derivado.setUnidad((Unidades) value);
                 setUpdate(row);                
                 fireTableCellUpdated(row, column);
                 break;
           case 8:
                 derivado.setCosto(Double.parseDouble(value.toString()));
                 setUpdate(row);                
                 fireTableCellUpdated(row, column);
                 break;
           case 9:
                 derivado.setPorcentaje(Double.parseDouble(value.toString()));
                 setUpdate(row);                
                 fireTableCellUpdated(row, column);
                 break;
           case 10:
                 derivado.setEstado((TipoEstado) value);
                 setUpdate(row);                
                 fireTableCellUpdated(row, column);
                 break;
        }
    }

    /**
     * The name is built from the code alone; for example, code A12 gives A12.jpg.
     */
    public String getImageName(int row) {
        Derivados derivado = ((Derivados) ((StructTable)dataList.get(row)).getObject());
        return derivado.getCodigo() + ".jpg";
    }


    public byte[] getImage(int row){
        Derivados derivado = ((Derivados) ((StructTable)dataList.get(row)).getObject());
        return derivado.getImagen();
    }

    /**
     * This only flags the row for update; no table event is fired, because the image is not a
     * column.
     */
    public void setImage(byte[] image,int row){
        Derivados derivado = ((Derivados) ((StructTable)dataList.get(row)).getObject());
        derivado.setImagen(image);
        setUpdate(row);
    }

    /**
     * Precondition: the articulo has just been set and is not null. Both fields take the base
     * product's text with a question mark appended, so code 100 becomes 100?.
     */
    private void setDerivado(Derivados  derivado) {
        derivado.setDescripcion(derivado.getArticulo().getDescripcion() + "?");
        derivado.setCodigo(derivado.getArticulo().getCodigo() + "?");
    }

    /**
     * Nothing is written while the model is read-only.
     */
    @Override
    public void Save() {
        if (!isReadOnly()){
             DerivadosJpaController derivadosjpa = new DerivadosJpaController(DBM.getEntityManagerFactory());
             // Deletions run first, and only when deletion is enabled and ids are queued. Each
             // queued entry is cast to an Integer id, then destroyed and logged one at a time.
             if ((isDelete)&&(listaEliminar.size() > 0)) {
                    for (int i = 0;i < listaEliminar.size();i++){

                         Integer id = (Integer) listaEliminar.get(i);
                        derivadosjpa.destroy(id);                         
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(), id, Derivados.class, "Eliminación Derivado: " + id);
                    }
             }
             // Rows are then walked in order: NEW rows are created, UPDATE rows are edited, and
             // rows in any other state are skipped. The log entry after create reads getIdderivado
             // from the same object that was passed to create.
             for (int i = 0;i < dataList.size();i++){
                if (((StructTable)dataList.get(i)).getState() == DataState.NEW){
                   Derivados derivado  = (Derivados)((StructTable)dataList.get(i)).getObject();
                   derivadosjpa.create(derivado);
                   SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(), derivado.getIdderivado(), Derivados.class, "Creación Derivado Código: " + derivado.getCodigo());
                }else
                 if (((StructTable)dataList.get(i)).getState() == DataState.UPDATE){
                   Derivados derivado  = (Derivados)((StructTable)dataList.get(i)).getObject();
                   derivadosjpa.edit(derivado);
                   SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(), derivado.getIdderivado(), Derivados.class,"Modificación Derivado Código: " + derivado.getCodigo());
                }
            }            
        }

    }
   

}
