/*
 * Drives an edit form for a derived product as a 5-row, 6-column span table over the Derivados
 * held as the base model's object. Choosing a base article in the search editor copies its
 * description and code with a "?" suffix and refreshes the dependent cells; family and brand are
 * read-only and read through that article. Save creates or edits the record through the JPA
 * controller and then writes a log entry through SistemaSTM.guardarBitacora. The constructor
 * installs editors and the renderer before clearData, which sets the state to HABILITADO.
 */
package brimevel.spm;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicComboModel;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;
import nescer.table.utl.SpanCellRenderer;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Unidades;
import brimevel.stm.SistemaSTM;
import brimevel.tbm.ReadArticulosTableModel;

public class DerivadoSpanModel extends SpanModel {

    /**
     * Row count reported to the table, set to 5 in the constructor; protected so subclasses can
     * change it.
     */
    protected int rows;

    //constructor
    public DerivadoSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6"}, Derivados.class);
        addToLabelMap(0, 0, " Producto Base:"); addToDataMap(0, 1, "pbase");
        addToLabelMap(0, 2, " Codigo:"); addToDataMap(0, 3, "codigo");
        addToLabelMap(0, 4, " Codigo Barras:"); addToDataMap(0, 5, "codbar");

        addToLabelMap(1, 0, " Descripcion:"); addToDataMap(1, 1, "descrip"); addToSpanMap(1, 1, 5);
        
        // The row 2 and row 3 labels are read from Sistema once, at construction, so a later
        // change to those descriptions is not reflected.
        addToLabelMap(2, 0, " " + Sistema.getInstance().getFamiliaDescrip() + ":"); addToDataMap(2, 1, "familia"); addToNoEditableList(2,1);
        addToLabelMap(2, 2, " Marca:"); addToDataMap(2, 3, "marca"); addToNoEditableList(2,3);
        addToLabelMap(2, 4, " Unidad Medida:"); addToDataMap(2, 5, "umedida");

        addToLabelMap(3, 0, " " + Sistema.getInstance().getDetalleDescrip() + ":"); addToDataMap(3, 1, "detalle"); addToSpanMap(3, 1, 5);

        addToLabelMap(4, 0, " Costo:"); addToDataMap(4, 1, "costo");
        addToLabelMap(4, 2, " %Costo:"); addToDataMap(4, 3, "pcosto");
        addToLabelMap(4, 4, " Estado:"); addToDataMap(4, 5, "estado");
        rows = 5;
        setCellEditor();
        setCellRenderer();
        // Runs after the editors are set, so the form starts with estado HABILITADO.
        clearData();
    }

    @Override
    public int getRowCount() {
        return rows;
    }

    @Override
    public Object getValueAt(int row, int column) {

        Derivados derivado = getDerivado();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        } else {
            String dato = getDataMap(row, column);
            if(dato == null) return null;
            
            switch (dato) {
                case "pbase":
                    return derivado.getArticulo();
                case "codigo":
                    return derivado.getCodigo();                
                case "codbar":
                    return derivado.getCodBar();                
                case "descrip":
                    return derivado.getDescripcion();
                case "familia":
                    // Family and brand render as description strings reached through the article,
                    // and as null when the article or that link is missing.
                    if (derivado.getArticulo() != null && derivado.getArticulo().getFamilia() != null) {
                        return derivado.getArticulo().getFamilia().getDescripcion();
                    }
                    return null;
                case "marca":
                    if (derivado.getArticulo() != null && derivado.getArticulo().getMarca() != null) {
                        return derivado.getArticulo().getMarca().getDescripcion();
                    }
                    return null;
                case "detalle":
                    return derivado.getDetalle();
                case "umedida":
                    // A unit with an empty description renders as blank.
                    if (derivado.getUnidad() != null && !derivado.getUnidad().getDescripcion().isEmpty()) {
                        return derivado.getUnidad();
                    }
                    return null;
                case "costo":
                    return derivado.getCosto();
                case "pcosto":
                    return derivado.getPorcentaje();
                case "estado":
                    return derivado.getEstado();

                default:
                    return null;
            }
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    
        Derivados derivado = getDerivado();
        String dato = getDataMap(row, column);
        if (dato != null) {
            switch (dato) {
                case "pbase":
                    derivado.setArticulo((Articulos) value);
                    setBase(derivado);
                    break;
                case "codigo":
                    // Only detalle accepts null; the other text keys call toString on the value.
                    derivado.setCodigo(value.toString());
                    break;     
                case "codbar":
                    derivado.setCodBar(value.toString());
                    break;                      
                case "descrip":
                    derivado.setDescripcion(value.toString());
                    break;
                case "detalle":
                    if (value != null) {
                        derivado.setDetalle(value.toString());
                    } else {
                        derivado.setDetalle(null);
                    }
                    break;                 
                case "umedida":
                    derivado.setUnidad((Unidades) value);
                    break;
                case "costo":
                    // Parses the text form, so "12.5" becomes 12.5; non-numeric text throws
                    // NumberFormatException.
                    derivado.setCosto(Double.parseDouble(value.toString()));
                    break;
                case "pcosto":
                    derivado.setPorcentaje(Double.parseDouble(value.toString()));
                    break;
                case "estado":
                    derivado.setEstado((TipoEstado) value);
                    break;
            }
            // Fired only when the cell has a data key.
            fireTableCellUpdated(row, column);
        }
    }

    @Override
    public void clearData() {
        super.clearData();
        getDerivado().setEstado(TipoEstado.HABILITADO);
    }

    public Derivados getDerivado() {
        return (Derivados) super.getObject();
    }

    public void Save() {
        
        // A null getIdproducto selects create, otherwise edit; either way the log entry records
        // getIdderivado and the code.
        if (getDerivado().getIdproducto() == null) {
            DBM.getDataBaseManager().getJpaController(Derivados.class).create(getDerivado());
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), 
                    SBSesion.getInstance().getTerminal(),
                    getDerivado().getIdderivado(), 
                    Derivados.class, 
                    "Creación Derivado Código: " + getDerivado().getCodigo());            
        } else {
            DBM.getDataBaseManager().getJpaController(Derivados.class).edit(getDerivado());                            
            SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), 
                    SBSesion.getInstance().getTerminal(),
                    getDerivado().getIdderivado(), 
                    Derivados.class, 
                    "Modificación Derivado Código: " + getDerivado().getCodigo());            
        }
    }

    public void setCellEditor() {

        cellEditor = new SpanCellEditor();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {

            // The article search lists column 1 in a 400×200 popup, and its data is loaded before
            // the editor is installed at (0,1).
            ReadArticulosTableModel artic = new ReadArticulosTableModel();
            SearchCellEditor editorArt = new SearchCellEditor(artic, 1);
            editorArt.setSize(400, 200);
            artic.cargarDatos();
            cellEditor.setEditor(0, 1, editorArt); //tabla search

            //combo unidades de medida
            Query qr = em.createQuery("SELECT u FROM Unidades u ORDER BY u.descripcion", Unidades.class);
            // The units combo lists every unit ordered by description, with no state filter.
            cellEditor.setEditor(2, 5, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));

            //combo para estado
            cellEditor.setEditor(4, 5, new DefaultCellEditor(new JComboBox(TipoEstado.values())));

        } catch (Exception ex) {
            Logger.getLogger(DerivadoSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    @Override
    public void setCellRenderer(){
        cellRenderer = new SpanCellRenderer(14, null);
    }

    /**
     * Requires a non-null article: code "A10" becomes "A10?" and the description gets the same
     * suffix; then the code, description, family and brand cells are refreshed, and the barcode is
     * left unchanged.
     */
    private void setBase(Derivados derivado) {

        derivado.setDescripcion(derivado.getArticulo().getDescripcion() + "?");
        derivado.setCodigo(derivado.getArticulo().getCodigo() + "?");
        fireTableCellUpdated(0, 3);
        fireTableCellUpdated(1, 1);
        fireTableCellUpdated(2, 1);
        fireTableCellUpdated(2, 3);
    }
}
