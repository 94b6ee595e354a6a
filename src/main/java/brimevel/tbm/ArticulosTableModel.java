/*
 * Edits a list of Articulos entities in a Swing table whose columns come from system
 * configuration, so several columns appear only when their description or option is set.
 * getValueAt, setValueAt and getColumnClass find columns by lowercased name rather than by index,
 * so column positions can vary between configurations. Edits mark rows as updated. Save later
 * deletes queued ids, creates new rows and edits updated rows through a JPA controller, logging
 * each change. Typed brand, family, category or classification names can create new records after
 * a yes/no prompt.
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
import brimevel.prd.ctr.ArticulosJpaController;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Categorias;
import brimevel.prd.ent.Clasificaciones;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Marcas;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoSerie;
import brimevel.prd.enu.TipoUnidades;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Impuestos;

public class ArticulosTableModel extends DynamicTableModel
{
    /**
     * The configured descriptions double as column titles. A null description drops its column and
     * skips its branch in the lookups.
     */
    private String packs;
    private String codbar;
    private String detdescrip;
    private final String famdescrip;
    private final String catdescrip;
    private String cladescrip;
    /**
     * Lowercased names of the columns reported as Double. The packs title is appended when
     * configured, so that column is numeric too.
     */
    private String[] tipodouble;
    
    public ArticulosTableModel()
    {
        setVarList(Articulos.class,DBM.getDataBaseManager(),false);
        
        tipodouble=new String[]{"costo","costo real","costo neto"};
        famdescrip=Sistema.getInstance().getFamiliaDescrip();
        catdescrip=Sistema.getInstance().getCategoriaDescrip();
        cladescrip=Sistema.getInstance().getClaseDescrip();
        codbar=Sistema.getInstance().getCodBarDescrip();
        detdescrip=Sistema.getInstance().getDetalleDescrip();
        packs=Sistema.getInstance().getPacksDescrip();
        if(packs!=null)
            tipodouble=new String[]{"costo","costo real","costo neto",packs.toLowerCase()};
        
        String umedida=null;
        String costo="Costo";
        // With net cost enabled, the single Costo column becomes two, because the text "Costo
        // Real,Costo Neto" is later split on the comma.
        if(Sistema.getInstance().isCostoNeto()) costo="Costo Real,Costo Neto";
        // umedida stays null unless units are per product, so otherwise the Unidad Medida column
        // is dropped.
        if(Sistema.getInstance().getTipoUnidades()==TipoUnidades.POR_PRODUCTO) umedida="Unidad Medida";
        String cols;
        // The Serie column is added only when series are in use, and getColumnClass reports it as
        // Boolean.
        if(Sistema.getInstance().getSeries() != TipoSerie.NINGUNO)
            cols="Código,"+codbar+",Descripción,"+famdescrip+",Marca,"+catdescrip+","+cladescrip+","+detdescrip+","+umedida+","+packs+","+costo+",Impuesto,Estado,Serie";
        else
            cols="Código,"+codbar+",Descripción,"+famdescrip+",Marca,"+catdescrip+","+cladescrip+","+detdescrip+","+umedida+","+packs+","+costo+",Impuesto,Estado";
        
        // Drop the columns whose description is not configured
        cols=cols.replace(",null","");
        // For example, with umedida and packs both null, the text ",null,null,Costo" loses both
        // ",null" pieces in the first replace and becomes ",Costo".
        cols=cols.replace(",null,",",");
        
        columnNames=cols.split(",");
        // Titles and names share one array, and every lookup below compares against these names.
        columnTitles=columnNames;
        
        setIdKey("idproducto");
    }
    
    @Override
    public boolean isCellEditable(int row, int column)
    {
        // Every cell is editable. Columns with no setter branch are simply ignored on write, apart
        // from marking the row.
        return true;
    }
    
    @Override
    public Class getColumnClass(int column)
    {
        // For example, "Costo Real" lowercases to "costo real", which is in tipodouble, so the
        // column is Double. "Serie" gives Boolean, and all other columns are String.
        String colname=getColumnName(column).toLowerCase();
        if(Arrays.asList(tipodouble).contains(colname))
            return Double.class;
        else
            if(colname.equals("serie"))
                return Boolean.class;
            else
                return String.class;
    }
    
    @Override
    public Object getValueAt(int row, int column)
    {
        Articulos articulo=(Articulos) dataList.get(row).getObject();
        String colname=getColumnName(column).toLowerCase();
        // Fixed titles are matched first. Configurable titles fall to the default branch, which
        // tests them in this order: barcode, family, category, classification, detail, packs. So a
        // configured description equal to a fixed title such as "marca" is served by the fixed
        // case.
        switch(colname)
        {
            case "código":
                return articulo.getCodigo();
            case "descripción":
                return articulo.getDescripcion();
            case "marca":
                if(articulo.getMarca()!=null)
                    return articulo.getMarca().getDescripcion();
                return null;
            case "unidad medida":
                if(articulo.getUnidad()!=null)
                    return articulo.getUnidad().toString();
                return null;
            // Both cost titles read the same field, so plain Costo and Costo Real show the same
            // value. Costo Neto reads the separate net field.
            case "costo":
            case "costo real":
                return articulo.getCosto();
            case "costo neto":
                return articulo.getCostoNeto();
            case "estado":
                return articulo.getEstado();
            case "serie":
                return articulo.isSerie();
            case "impuesto":
                return articulo.getImpuesto();
            default:
                if(codbar!=null && colname.equals(codbar.toLowerCase()))
                {
                    return articulo.getCodBar();
                }
                else
                if(colname.equals(famdescrip.toLowerCase()))
                {
                    // A matched family, category or classification with no linked record drops out
                    // of the chain to the final return null.
                    if(articulo.getFamilia()!=null)
                        return articulo.getFamilia().getDescripcion();
                }
                else
                if(catdescrip!=null && colname.equals(catdescrip.toLowerCase()))
                {
                    if(articulo.getCategoria()!=null)
                        return articulo.getCategoria().getDescripcion();
                }
                else
                if(cladescrip!=null && colname.equals(cladescrip.toLowerCase()))
                {
                    if(articulo.getClasificacion()!=null)
                        return articulo.getClasificacion().getDescripcion();
                }
                else
                if(colname.equals(detdescrip.toLowerCase()))
                {
                    return articulo.getDetalle();
                }
                else
                if(packs!=null && colname.equals(packs.toLowerCase()))
                {
                    return articulo.getPacks();
                }
                return null;
        }
    }
    
    @Override
    public void setValueAt(Object value, int row, int column)
    {
        Articulos articulo=(Articulos) dataList.get(row).getObject();
        String colname=getColumnName(column).toLowerCase();
        // Stays true unless the user declines to create a new record. In that case the row is
        // neither marked for saving nor repainted.
        boolean update=true;
        switch(colname)
        {
            case "código":
                articulo.setCodigo(value.toString());
                break;
            case "descripción":
                articulo.setDescripcion(value.toString());
                break;
            case "marca":
                // A Marcas value or null is assigned directly, and null clears the brand. Any
                // other value is a typed name; on yes, a new brand with that description is
                // persisted and then linked.
                if(value!=null && !(value instanceof Marcas))
                {
                    if(JOptionPane.showConfirmDialog(null, "¿Desea crear la Marca "+value.toString()+"?","Nueva Marca",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                    {
                        Marcas marca=new Marcas();
                        marca.setDescripcion(value.toString());
                        DBM.getDataBaseManager().getJpaController(Marcas.class).create(marca);
                        articulo.setMarca(marca);
                    }
                    else
                        update=false;
                }
                else
                    articulo.setMarca((Marcas) value);
                break;
            case "unidad medida":
                articulo.setUnidad((Unidades) value);
                break;
            case "costo":
            case "costo real":
                // Numeric cells parse the value's text, so "8.75" becomes 8.75. Null or
                // non-numeric input throws here, before the row is marked.
                articulo.setCosto(Double.parseDouble(value.toString()));
                break;
            case "costo neto":
                articulo.setCostoNeto(Double.parseDouble(value.toString()));
                break;
            case "impuesto":
                if(value!=null)
                    articulo.setImpuesto((Impuestos)value);
                else
                    articulo.setImpuesto(null);
                break;
            case "estado":
                articulo.setEstado((TipoEstado) value);
                break;
            case "serie":
                articulo.setSerie((Boolean) value);
                break;
            default:
                if(codbar!=null && colname.equals(codbar.toLowerCase()))
                {
                    articulo.setCodBar(value.toString());
                }
                else
                if(colname.equals(detdescrip.toLowerCase()))
                {
                    // The detail cell accepts null, which clears the field.
                    if(value!=null)
                        articulo.setDetalle(value.toString());
                    else
                        articulo.setDetalle(null);
                }
                else
                if(colname.equals(famdescrip.toLowerCase()))
                {
                    // Family, category and classification share one pattern. Null clears the link,
                    // an entity of the matching type is linked directly, and other text prompts to
                    // create and persist a new record with that description.
                    if(value!=null)
                    {
                        if(value instanceof Familias)
                            articulo.setFamilia((Familias) value);
                        else
                        if(JOptionPane.showConfirmDialog(null, "¿Desea crear la Familia "+value.toString()+"?","Nueva Familia",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                        {
                            Familias familia=new Familias();
                            familia.setDescripcion(value.toString());
                            DBM.getDataBaseManager().getJpaController(Familias.class).create(familia);
                            articulo.setFamilia(familia);
                        }
                        else
                            update=false;
                    }
                    else
                        articulo.setFamilia(null);
                }
                else
                if(catdescrip!=null && colname.equals(catdescrip.toLowerCase()))
                {
                    if(value!=null)
                    {
                        if(value instanceof Categorias)
                            articulo.setCategoria((Categorias) value);
                        else
                        if(JOptionPane.showConfirmDialog(null, "¿Desea crear "+Sistema.getInstance().getCategoriaDescrip()+" "+value.toString()+"?","Nuevo Dato",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                        {
                            Categorias categoria=new Categorias();
                            categoria.setDescripcion(value.toString());
                            DBM.getDataBaseManager().getJpaController(Categorias.class).create(categoria);
                            articulo.setCategoria(categoria);
                        }
                        else
                            update=false;
                    }
                    else
                        articulo.setCategoria(null);
                }
                else
                if(cladescrip!=null && colname.equals(cladescrip.toLowerCase()))
                {
                    if(value!=null)
                    {
                        if(value instanceof Clasificaciones)
                            articulo.setClasificacion((Clasificaciones) value);
                        else
                        if(JOptionPane.showConfirmDialog(null, "¿Desea crear "+Sistema.getInstance().getClaseDescrip()+" "+value.toString()+"?","Nuevo Dato",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                        {
                            Clasificaciones clase=new Clasificaciones();
                            clase.setDescripcion(value.toString());
                            DBM.getDataBaseManager().getJpaController(Clasificaciones.class).create(clase);
                            articulo.setClasificacion(clase);
                        }
                        else
                            update=false;
                    }
                    else
                        articulo.setClasificacion((Clasificaciones) value);
                }
                else
                if(packs!=null && colname.equals(packs.toLowerCase()))
                {
                    articulo.setPacks(Double.parseDouble(value.toString()));
                }
                break;
        }
        if(update)
        {
            // setUpdate marks the row so that Save edits it. The event repaints only this cell.
            setUpdate(row);
            fireTableCellUpdated(row, column);
        }
    }
    
    public String getImageName(int row)
    {
        Articulos articulo=(Articulos) dataList.get(row).getObject();
        // The image name is the article code plus ".jpg", so code A100 gives "A100.jpg".
        return articulo.getCodigo()+".jpg";
    }
    
    public byte[] getImage(int row)
    {
        Articulos articulo=(Articulos) dataList.get(row).getObject();
        return articulo.getImagen();
    }
    
    public void setImage(byte[] image, int row)
    {
        Articulos articulo=(Articulos) dataList.get(row).getObject();
        articulo.setImagen(image);
        // Marks the row for saving but fires no table event, since no column shows the image.
        setUpdate(row);
    }
    
    @Override
    public void Save()
    {
        // A read-only model saves nothing.
        if(!this.isReadOnly())
        {
            // A new controller is built on the shared entity manager factory for each save.
            ArticulosJpaController articulosjpa=new ArticulosJpaController(DBM.getEntityManagerFactory());
            // Deletions run first: one destroy call per queued id, each followed by an audit entry
            // naming that id.
            if(isDelete)
            {
                if(listaEliminar.size() > 0)
                {
                    for(int i=0; i < listaEliminar.size(); i++)
                    {
                        Integer id=(Integer) listaEliminar.get(i);
                        articulosjpa.destroy(id);
                        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(),id,Articulos.class,"Eliminación Artículo: "+id);
                    }
                }
            }
            
            // Only rows in state NEW are created and rows in state UPDATE edited; rows in other
            // states are not written. Each write is logged with the session user and terminal, the
            // article id and its code.
            for(int i=0; i<dataList.size(); i++)
            {
                if(dataList.get(i).getState()==DataState.NEW)
                {
                    Articulos articulo=(Articulos) dataList.get(i).getObject();
                    articulosjpa.create(articulo);
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(),articulo.getIdarticulo(),Articulos.class,"Creación Artículo Código: "+articulo.getCodigo());
                }
                else
                if(dataList.get(i).getState()==DataState.UPDATE)
                {
                    Articulos articulo=(Articulos) dataList.get(i).getObject();
                    articulosjpa.edit(articulo);
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(),articulo.getIdarticulo(),Articulos.class,"Modificación Artículo Código: "+articulo.getCodigo());
                }
            }
        }
    }
}
