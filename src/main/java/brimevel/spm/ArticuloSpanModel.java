/*
 * Drives a six-row, six-column form for viewing and editing one Articulos record. The constructor
 * places caption cells, data keys and column spans row by row, switching some cells on Sistema
 * settings. It then installs the per-cell editors and renderer and resets the record. getValueAt
 * and setValueAt map each cell's data key to a getter or setter on the record from getArticulo,
 * and text typed into a lookup cell can create and persist a new lookup entity. clearData resets
 * the record and, when article codes are numeric, proposes the next code from the database; Save
 * creates or updates it and logs the action through guardarBitacora.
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
import nescer.system.enu.TipoOpcion;
import nescer.table.mod.ListTableModel;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;
import nescer.table.utl.SpanCellRenderer;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.com.DBM;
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

public class ArticuloSpanModel extends SpanModel{

    /**
     * Fixed row count reported by getRowCount; it must match the six rows (0 to 5) laid out in the
     * constructor.
     */
    protected int rows;
    
    public ArticuloSpanModel() {
        // The column names are generic; each caption column sits left of the value column it
        // describes, giving pairs (0,1), (2,3) and (4,5).
        super(new String[]{"Col1","Col2","Col3","Col4","Col5","Col6"}, Articulos.class);
        //row 0
        addToLabelMap(0, 0, " Codigo:");                  addToDataMap(0, 1, "codigo");
        // Without a configured barcode caption, the empty caption at (0,2) spans two columns so
        // the row still fills six columns, and no "codbar" key exists there, so the cell reads as
        // null and ignores writes.
        if(Sistema.getInstance().getCodBarDescrip()!=null){
            addToLabelMap(0, 2, " "+Sistema.getInstance().getCodBarDescrip()+":");addToDataMap(0, 3, "codbar");
        }else{
            addToLabelMap(0, 2, "");                              addToSpanMap(0, 2, 2);
        }
        addToLabelMap(0, 4, " Impuesto:");                addToDataMap(0, 5, "impuesto");
        //row 1
        addToLabelMap(1, 0, " Descripcion:");addToDataMap(1, 1, "descrip");addToSpanMap(1, 1, 5);
        //row 2
        addToLabelMap(2, 0, " "+Sistema.getInstance().getFamiliaDescrip()+":");addToDataMap(2, 1, "familia");
        addToLabelMap(2, 2, " Marca:");   addToDataMap(2, 3, "marca");
        addToLabelMap(2, 4, " "+Sistema.getInstance().getCategoriaDescrip()+":");;addToDataMap(2, 5, "categoria");
        //row 3
        addToLabelMap(3, 0, " "+Sistema.getInstance().getDetalleDescrip()+":");addToDataMap(3, 1, "detalle");
        // With series enabled, detalle spans columns 1 to 3 and the series pair takes 4 and 5;
        // otherwise detalle stretches across columns 1 to 5.
        if(Sistema.getInstance().getSeries()!=TipoSerie.NINGUNO){
            addToSpanMap(3, 1, 3);addToLabelMap(3, 4, " Serie:");
            addToDataMap(3, 5, "serie");
        }else{
            addToSpanMap(3, 1, 5);
        }
        //row 4
        if(Sistema.getInstance().getClaseDescrip()!=null){
            addToLabelMap(4, 0, " "+Sistema.getInstance().getClaseDescrip()+":");addToDataMap(4, 1, "clase");
        }else{
            addToLabelMap(4,0, "");                           addToSpanMap(4,0,2);
        }        
        // The unit-of-measure pair only appears when units are set per product; otherwise the
        // blank caption covers columns 2 and 3.
        if(Sistema.getInstance().getTipoUnidades()==TipoUnidades.POR_PRODUCTO){
            addToLabelMap(4, 2, " Unidad Medida:");           addToDataMap(4,3,"umedida");
        }else{
            addToLabelMap(4,2,"");                            addToSpanMap(4,2,2);
        }        
        if(Sistema.getInstance().getPacksDescrip()!=null){
            addToLabelMap(4, 4, " "+Sistema.getInstance().getPacksDescrip()+":"); addToDataMap(4,5,"packs");
        }else{
            addToLabelMap(4,4,"");                            addToSpanMap(4,4,2);
        }
        //row 5
        if(Sistema.getInstance().isCostoNeto()){
            // With net costing both costs are shown; otherwise the single cost is labelled plainly
            // and columns 2 and 3 are blanked by a span.
            addToLabelMap(5, 0, " Costo Real:");              addToDataMap(5,1,"costo");
            addToLabelMap(5, 2, " Costo Neto:");              addToDataMap(5,3,"coston");
        }else{
            addToLabelMap(5,0," Costo:");                     addToDataMap(5,1,"costo");
            addToLabelMap(5,2,"");                            addToSpanMap(5, 2, 2);
        }
        addToLabelMap(5, 4, " Estado:");                  addToDataMap(5, 5, "estado");
        //data
        rows=6;
        // Editors are attached by (row, column), so they rely on the data keys placed above;
        // clearData runs last so a new model starts with a reset record.
        setCellEditor();
        setCellRenderer();
        clearData();                
    }

    /**
     * Returns the field rather than counting the layout maps, so any added row must also raise
     * rows.
     */
    public int getRowCount() {
        return rows;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Articulos articulo=(Articulos) getArticulo();
        
        // Caption cells are answered from the label map before any data key is read.
        if(isLabelCell(row, column)){
            return getLabelMap(row,column);
        }
        String dato=(String) getDataMap(row, column);
        // Cells with neither caption nor key, such as those covered by a span, read as null.
        if(dato==null) return null;

        switch (dato) {
            case "codigo": return articulo.getCodigo();
            case "codbar": return articulo.getCodBar();
            case "descrip":return articulo.getDescripcion();
            // Familia and marca are shown as their description text, whereas categoria and clase
            // return the entity object itself.
            case "familia":
                if(articulo.getFamilia()!=null){
                    return articulo.getFamilia().getDescripcion();
                }else{
                    return null;
                }
            case "marca":
                if(articulo.getMarca()!=null){
                    return articulo.getMarca().getDescripcion();
                }else{
                    return null;
                }                
            case "categoria": return articulo.getCategoria();
            case "clase": return articulo.getClasificacion();
            case "detalle":return articulo.getDetalle();
            case "umedida":
                // A unit whose description is empty counts as no unit, so the cell shows null.
                if(articulo.getUnidad()!=null && !articulo.getUnidad().getDescripcion().isEmpty()){
                    return articulo.getUnidad();
                }else{
                    return null;
                }                
            case "packs":return articulo.getPacks();
            case "costo":return articulo.getCosto();
            case "coston":return articulo.getCostoNeto();
            case "impuesto":return articulo.getImpuesto();
            case "estado": return articulo.getEstado();
            // The boolean series flag is shown as TipoOpcion so it matches the SI/NO combo
            // installed at (3,5).
            case "serie":
                if(articulo.isSerie()) return TipoOpcion.SI;
                else return TipoOpcion.NO;
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Articulos articulo=(Articulos) getArticulo();
                
        String dato=(String) getDataMap(row, column);
        // Caption cells carry no data key, so writes to them are dropped without firing an update.
        if(dato==null) return;

        switch (dato) {
            case "codigo": articulo.setCodigo(value.toString());break;
            case "codbar": articulo.setCodBar(value.toString());break;
            case "descrip":articulo.setDescripcion(value.toString());break;
            case "familia": 
                // An entity picked from the search list is assigned directly; any other value
                // (typed text) asks whether to create a new Familias with that text, persists it,
                // then assigns it. Answering no leaves the current familia unchanged.
                if(value instanceof Familias){
                    articulo.setFamilia((Familias)value);
                }else{
                    if(JOptionPane.showConfirmDialog(null, "¿Desea crear la Familia "+value.toString()+"?"
                                            , "Nueva Familia", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                    {
                        Familias familia = new Familias();
                        familia.setDescripcion(value.toString());
                        DBM.getDataBaseManager().getJpaController(Familias.class).create(familia);
                        articulo.setFamilia(familia);
                    }
                }
                break;
            case "marca": 
                // Same pick-or-create rule as familia, applied to Marcas.
                if(value instanceof Marcas){
                    articulo.setMarca((Marcas)value);
                }else{
                    if(JOptionPane.showConfirmDialog(null, "¿Desea crear la Marca "+value.toString()+"?"
                                            , "Nueva Marca", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                    {
                        Marcas marca = new Marcas();
                        marca.setDescripcion(value.toString());
                        DBM.getDataBaseManager().getJpaController(Marcas.class).create(marca);
                        articulo.setMarca(marca);
                    }
                }
                break;
            case "categoria": 
                // Same pick-or-create rule; the prompt uses the configured category caption.
                if(value instanceof Categorias){
                    articulo.setCategoria((Categorias)value);
                }else{
                    if(JOptionPane.showConfirmDialog(null, "¿Desea crear "+Sistema.getInstance().getCategoriaDescrip()+" "+value.toString()+"?"
                                            , "Nuevo Dato", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                    {
                        Categorias categoria = new Categorias();
                        categoria.setDescripcion(value.toString());
                        DBM.getDataBaseManager().getJpaController(Categorias.class).create(categoria);
                        articulo.setCategoria(categoria);
                    }
                }
                break;
            case "clase": 
                // Same pick-or-create rule for Clasificaciones, prompted with the configured class
                // caption.
                if(value instanceof Clasificaciones){
                    articulo.setClasificacion((Clasificaciones)value);
                }else{
                    if(JOptionPane.showConfirmDialog(null, "¿Desea crear "+Sistema.getInstance().getClaseDescrip()+" "+value.toString()+"?"
                                            , "Nuevo Dato", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
                    {
                        Clasificaciones clase = new Clasificaciones();
                        clase.setDescripcion(value.toString());
                        DBM.getDataBaseManager().getJpaController(Clasificaciones.class).create(clase);
                        articulo.setClasificacion(clase);
                    }
                }
                break;
            case "detalle": articulo.setDetalle(value.toString());break;
            // The unit cell's editor is a combo filled with Unidades, so the value arrives as that
            // type.
            case "umedida": articulo.setUnidad((Unidades)value);break;   
            // Empty text clears packs to null; otherwise the text is parsed, e.g. "12" becomes
            // 12.0. Non-numeric text throws NumberFormatException.
            case "packs":if(!value.toString().isEmpty()){
                            articulo.setPacks(Double.parseDouble(value.toString()));
                         }else{
                             articulo.setPacks(null);
                         }break;
            // Costs are parsed with no empty-text branch, so "" throws NumberFormatException here.
            case "costo":articulo.setCosto(Double.parseDouble(value.toString()));break;
            case "coston":articulo.setCostoNeto(Double.parseDouble(value.toString()));break;
            case "estado": articulo.setEstado((TipoEstado) value);break;
            case "serie": 
                // Only SI sets the flag; NO, and a null value (the comparison is then false), both
                // clear it.
                if((TipoOpcion)value==TipoOpcion.SI) articulo.setSerie(true);
                else articulo.setSerie(false);break;
           case "impuesto":
               // A null value clears the tax; any other value is cast to Impuestos.
               if(value!=null){
                    articulo.setImpuesto((Impuestos) value);
                }else{
                    articulo.setImpuesto(null);    
                }break;
        }
        // Fires for every keyed cell, including when a create prompt was declined and nothing
        // changed.
        fireTableCellUpdated(row, column);
    }

    @Override
    public void clearData() {
        // The base reset runs first; then the new record defaults to enabled.
        super.clearData();
        getArticulo().setEstado(TipoEstado.HABILITADO);
        if(Sistema.getInstance().isCodArtNumerico()){
            //autoincrementa el codigo
            EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
            try {
                // Casts codigo to an unsigned number and takes the maximum over article rows, so
                // text codes are compared numerically: with codes "9" and "41", MAX gives 41 and
                // the new code becomes "42".
                Query qr = em.createNativeQuery("SELECT MAX(CAST(codigo AS UNSIGNED)) FROM productos WHERE DTYPE = ?1");
                qr.setParameter(1, "Articulos");
                Object obj = qr.getSingleResult();
                // A null result (no matching rows) or "0" skips the proposal and leaves the code
                // as the base reset left it.
                if(obj!=null && !obj.toString().equals("0")){
                    Long codigo = Long.parseLong(obj.toString()); 
                    codigo = (codigo + 1L); 
                    getArticulo().setCodigo( codigo.toString());
                }
            } catch (Exception ex) {
                // Query or parse failures are only logged; the form still opens with no proposed
                // code.
                Logger.getLogger(ArticuloSpanModel.class.getName()).log(Level.SEVERE, null, ex);
            }finally{
                // The entity manager is closed on success and failure alike.
                em.close();
            }        
        }
    }

    public Articulos getArticulo() {
        return (Articulos) super.getObject();
    }

    /**
     * A null idproducto means the record has never been persisted, so it is created; otherwise the
     * stored row is updated.
     */
    public void Save() {
        if(getArticulo().getIdproducto()==null){
            DBM.getDataBaseManager().getJpaController(Articulos.class).create(getArticulo());
            // Logging runs after create, so it reads the identifier as it stands once the record
            // is persisted.
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(), getArticulo().getIdarticulo(), Articulos.class, "Creación Artículo Código: "+getArticulo().getCodigo());
        }else{
            DBM.getDataBaseManager().getJpaController(Articulos.class).edit(getArticulo());
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(),SBSesion.getInstance().getTerminal(), getArticulo().getIdarticulo(), Articulos.class, "Modificación Artículo Código: "+getArticulo().getCodigo());
        }
    }

    /**
     * Replaces cellEditor on each call and attaches editors at the same (row, column) positions
     * the constructor gives their data keys.
     */
    public void setCellEditor() {
        cellEditor=new SpanCellEditor();
        ListTableModel familias;
        ListTableModel marcas;
        ListTableModel categorias;
        ListTableModel clases;
        //set search cell editor
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            familias=new ListTableModel(Familias.class, DBM.getDataBaseManager());
            marcas=new ListTableModel(Marcas.class, DBM.getDataBaseManager());
            categorias=new ListTableModel(Categorias.class, DBM.getDataBaseManager());
            familias.setModelName("SearchFamilias");
            marcas.setModelName("SearchMarcas");
            categorias.setModelName("SearchCategorias");
            // Each search editor is built over a list model of one lookup entity, passing 1 as its
            // second argument.
            SearchCellEditor editorFam=new SearchCellEditor(familias, 1);
            SearchCellEditor editorMar=new SearchCellEditor(marcas, 1);
            SearchCellEditor editorCat=new SearchCellEditor(categorias, 1);
            editorFam.setSize(250, 200);
            editorMar.setSize(250, 200);
            editorCat.setSize(250, 200);
            // Each lookup list is loaded from the database once, here, so rows added later do not
            // appear until the editor is rebuilt.
            familias.cargarDatos();
            marcas.cargarDatos();
            categorias.cargarDatos();
            // The class search editor is attached only when a class caption is configured,
            // matching the constructor, which only then places the "clase" key at (4,1).
            if(Sistema.getInstance().getClaseDescrip()!=null){
                clases=new ListTableModel(Clasificaciones.class, DBM.getDataBaseManager());
                clases.setModelName("SearchClases");
                SearchCellEditor editorCla=new SearchCellEditor(clases, 1);
                editorCla.setSize(250, 200);      
                clases.cargarDatos(); 
                cellEditor.setEditor(4, 1, editorCla);
            }
            cellEditor.setEditor(2, 1, editorFam);
            cellEditor.setEditor(2, 3, editorMar);
            cellEditor.setEditor(2, 5, editorCat);
            // SET CELLEDITOR UNIDADES
            Query qr = em.createQuery("SELECT u FROM Unidades u ORDER BY u.descripcion",  Unidades.class);
            List<Unidades> unilist=qr.getResultList();
            JComboBox combou=new JComboBox();                
            for(Unidades element:unilist){
              combou.addItem(element);
            }
            // SET CELLEDITOR Impuestos
            qr = em.createQuery("SELECT i FROM Impuestos i ORDER BY i.tipo",  Impuestos.class);
            List<Impuestos> implist=qr.getResultList();
            JComboBox comboi=new JComboBox();                
            for(Impuestos element:implist){
                comboi.addItem(element);
            }
            cellEditor.setEditor(0, 5, new DefaultCellEditor(comboi));        
            cellEditor.setEditor(4, 3, new DefaultCellEditor(combou));
            // Estado and series cells use combos over every constant of their enum.
            cellEditor.setEditor(5, 5, new DefaultCellEditor(new JComboBox(TipoEstado.values())));
            cellEditor.setEditor(3, 5, new DefaultCellEditor(new JComboBox(TipoOpcion.values())));
        } catch (Exception ex) {
            // Any failure is logged and stops the method, so only editors attached before it stay
            // in place.
            Logger.getLogger(ArticuloSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            em.close();
        }
    }

    @Override
    public void setCellRenderer() {
        // A new SpanCellRenderer replaces cellRenderer on each call.
        cellRenderer=new SpanCellRenderer(14,null);
    }
    
}
