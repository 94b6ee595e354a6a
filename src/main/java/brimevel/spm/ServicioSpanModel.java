/*
 * Presents one Servicios entity as a fixed grid of five rows and four columns, made of label cells
 * and value cells, for a Swing table. The constructor registers a label text or a data key at each
 * grid position. getValueAt and setValueAt switch on the key at the requested cell to read or
 * write the matching entity property, and setCellEditor attaches combo and search editors to the
 * same positions. A typed family or category name can create and persist a new record after a
 * yes/no prompt. Save creates or edits the entity and then writes an audit entry for it.
 */
package brimevel.spm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.ListTableModel;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;
import nescer.table.utl.SpanCellRenderer;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ent.Categorias;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Servicios;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Impuestos;

public class ServicioSpanModel extends SpanModel
{
    /**
     * Row count reported to the table. The constructor sets it to 5 to match grid rows 0 to 4.
     */
    protected int rows;
    
    public ServicioSpanModel()
    {
        super(new String[]{"Col1","Col2","Col3","Col4"},Servicios.class);
        
        // In each row, label cells sit in columns 0 and 2 and data cells in columns 1 and 3. The
        // data key registered here is the string that getValueAt and setValueAt switch on.
        addToLabelMap(0,0," Codigo:");
        addToDataMap(0,1, "codigo");
        addToLabelMap(0,2," Impuesto:");
        addToDataMap(0,3, "impuesto");
        addToLabelMap(1,0," Descripcion:");
        addToDataMap(1,1, "descrip");
        // The description cell gets a span of 3 from column 1, so it fills the rest of the
        // four-column row after its label.
        addToSpanMap(1, 1, 3);
        addToLabelMap(2,0," "+Sistema.getInstance().getFamiliaDescrip()+":");
        addToDataMap(2,1, "familia");
        // The category label and value appear only when a category description is configured. The
        // same check decides whether setCellEditor installs the category editor.
        if(Sistema.getInstance().getCategoriaDescrip()!=null)
        {
            addToLabelMap(2,2," "+Sistema.getInstance().getCategoriaDescrip()+":");
            addToDataMap(2,3, "categoria");
        }
        else
        {
            // Without a category, the cell gets an empty key spanning two columns. "" matches no
            // case, so getValueAt returns null there, and setValueAt changes nothing but still
            // fires an update.
            addToDataMap(2,2,"");
            addToSpanMap(2, 2, 2);
        }
        addToLabelMap(3,0," "+Sistema.getInstance().getDetalleDescrip()+":");
        addToDataMap(3,1, "detalle");
        addToSpanMap(3, 1, 3);
        addToLabelMap(4,0," Costo:");
        addToDataMap(4,1, "costo");
        addToLabelMap(4,2," Estado:");
        addToDataMap(4,3, "estado");
        
        rows=5;
        setCellEditor();
        setCellRenderer();
        // clearData runs last, so the model starts with an empty entity already marked HABILITADO.
        clearData();
    }

    @Override
    public int getRowCount() {
      return rows;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // The entity is fetched before the label check. Label cells return their registered text,
        // and data cells are resolved through their key.
        Servicios servicio=getServicio();
        if(isLabelCell(row, column))
        {
            return getLabelMap(row,column);
        }
        else
        {
            String dato=getDataMap(row,column);
            if(dato==null) return null;
            switch(dato)
            {
                case "codigo":
                    return servicio.getCodigo();
                case "descrip":
                    return servicio.getDescripcion();
                case "familia":
                    // Family and category cells show only the linked record's description, or null
                    // when no record is linked.
                    if(servicio.getFamilia()!=null)
                    {
                        return servicio.getFamilia().getDescripcion();
                    }
                    return null;
                case "categoria":
                    if(servicio.getCategoria()!=null)
                    {
                        return servicio.getCategoria().getDescripcion();
                    }
                    return null;
                case "detalle":
                    return servicio.getDetalle();
                case "costo":
                    return servicio.getCosto();
                case "impuesto":
                    return servicio.getImpuesto();
                case "estado":
                    return servicio.getEstado();
                default:
                    return null;
            }
        }
    }
    
    @Override
    public void setValueAt(Object value, int row, int column)
    {
        Servicios servicio=getServicio();
        String dato=getDataMap(row,column);
        // Label cells have no data key, so writes to them return here without firing an update
        // event.
        if(dato==null) return;
        switch(dato)
        {
            case "codigo":
                servicio.setCodigo(value.toString());
                break;
            case "descrip":
                servicio.setDescripcion(value.toString());
                break;
            case "familia":
                // A Familias value means an existing record was picked, and any other value is
                // treated as a typed name. If the user answers yes, a new family with that
                // description is persisted first and then linked. On no, the service keeps its
                // previous family.
                if(value instanceof Familias)
                {
                    servicio.setFamilia((Familias) value);
                }
                else
                if(JOptionPane.showConfirmDialog(null, "¿Desea crear la Familia "+value.toString()+"?","Nueva Familia",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                {
                    Familias familia=new Familias();
                    familia.setDescripcion(value.toString());
                    DBM.getDataBaseManager().getJpaController(Familias.class).create(familia);
                    servicio.setFamilia(familia);
                }
                break;
            case "categoria":
                if(value instanceof Categorias)
                {
                    servicio.setCategoria((Categorias) value);
                }
                else
                if(JOptionPane.showConfirmDialog(null, "¿Desea crear "+Sistema.getInstance().getCategoriaDescrip()+" "+value.toString()+"?","Nuevo Dato",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                {
                    Categorias categoria=new Categorias();
                    categoria.setDescripcion(value.toString());
                    DBM.getDataBaseManager().getJpaController(Categorias.class).create(categoria);
                    servicio.setCategoria(categoria);
                }
                break;
            case "detalle":
                servicio.setDetalle(value.toString());
                break;
            case "costo":
                // The cost is parsed from the value's text, so "12.5" becomes 12.5. Non-numeric
                // text throws NumberFormatException.
                servicio.setCosto(Double.parseDouble(value.toString()));
                break;
            case "impuesto":
                if(value!=null)
                    servicio.setImpuesto((Impuestos)value);
                else
                    servicio.setImpuesto(null);
                break;
            case "estado":
                servicio.setEstado((TipoEstado) value);
                break;
        }
        // Fires for every keyed cell, including when a creation prompt was declined and nothing
        // changed.
        fireTableCellUpdated(row, column);
    }

    @Override
    public void clearData()
    {
        // Runs after the parent reset so a fresh service defaults to the enabled state. It relies
        // on super.clearData leaving an object that getServicio can cast.
        super.clearData();
        getServicio().setEstado(TipoEstado.HABILITADO);
    }
    
    public Servicios getServicio()
    {
        return (Servicios) super.getObject();
    }
    
    public void Save()
    {
        // A null product id marks a service not yet stored, so it is created; otherwise it is
        // edited. Each branch then logs the session user and terminal, the entity id, the class,
        // and a message naming the code.
        if(getServicio().getIdproducto()==null)
        {
            DBM.getDataBaseManager().getJpaController(Servicios.class).create(getServicio());
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(),getServicio().getIdservicio(),Servicios.class,"Creación Servicio Código: "+getServicio().getCodigo());
        }
        else
        {
            DBM.getDataBaseManager().getJpaController(Servicios.class).edit(getServicio());
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(),getServicio().getIdservicio(),Servicios.class,"Modificación Servicio Código: "+getServicio().getCodigo());
        }
    }

    public void setCellEditor()
    {
        cellEditor=new SpanCellEditor();
        // This entity manager serves only the tax query. It is closed in the finally block whether
        // or not setup fails.
        EntityManager em=DBM.getEntityManagerFactory().createEntityManager();
        try
        {
            ListTableModel familias=new ListTableModel(Familias.class,DBM.getDataBaseManager());
            familias.setModelName("SearchFamilias");
            SearchCellEditor editorFam=new SearchCellEditor(familias,1);
            editorFam.setSize(250,200);
            familias.cargarDatos();
            // Editor positions mirror the data map: (0,3) tax, (2,1) family, (2,3) category, (4,3)
            // state.
            if(Sistema.getInstance().getCategoriaDescrip()!=null)
            {
                ListTableModel cates=new ListTableModel(Categorias.class,DBM.getDataBaseManager());
                cates.setModelName("SearchCategorias");
                SearchCellEditor editorCat=new SearchCellEditor(cates,1);
                editorCat.setSize(250,200);
                cates.cargarDatos();
                cellEditor.setEditor(2,3,editorCat);
            }
            // Taxes are loaded in tipo order into a plain combo. The tax, family and state editors
            // are attached after this query, so if it throws, those cells get no editor and the
            // exception is only logged.
            Query qr=em.createQuery("SELECT i FROM Impuestos i ORDER BY i.tipo",Impuestos.class);
            List<Impuestos> implist=qr.getResultList();
            JComboBox comboi=new JComboBox();
            for(Impuestos impuesto : implist)
            {
                comboi.addItem(impuesto);
            }
            cellEditor.setEditor(0,3,new DefaultCellEditor(comboi));
            cellEditor.setEditor(2,1,editorFam);
            cellEditor.setEditor(4,3,new DefaultCellEditor(new JComboBox(TipoEstado.values())));
            
        }
        catch(Exception ex)
        {
            Logger.getLogger(ServicioSpanModel.class.getName()).log(Level.SEVERE,null,ex);
        }
        finally
        {
            em.close();
        }
    }
    
    @Override
    public void setCellRenderer()
    {
        cellRenderer=new SpanCellRenderer(14,null);
    }
}
