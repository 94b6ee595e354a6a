/*
 * Shows one article (Articulos) as a read-only form of two rows and six columns: code, family and
 * brand on the first row, then description and a detail value spanning columns 3 to 5 on the
 * second. The article is held by the superclass through setArticulo and read back on every
 * getValueAt, so swapping it and firing a data-changed event refreshes the whole view.
 */
package brimevel.spm;

import nescer.table.spn.SpanModel;

import brimevel.Sistema;
import brimevel.prd.ent.Articulos;

public class ReadArticuloSpanModel extends SpanModel {

    protected int rows;

    public ReadArticuloSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4","Col5","Col6"}, Articulos.class);
        addToLabelMap(0, 0, " Codigo:");
        addToDataMap(0, 1, "codigo");
        // Family and detail labels take their wording from Sistema once, at construction; later
        // changes to those descriptions show only in a newly built model.
        addToLabelMap(0, 2, " " + Sistema.getInstance().getFamiliaDescrip() + ":");
        addToDataMap(0, 3, "familia");
        addToLabelMap(0, 4, " Marca:");
        addToDataMap(0, 5, "marca");
        addToLabelMap(1, 0, " Descripcion:");
        addToDataMap(1, 1, "descrip");
        addToLabelMap(1, 2, " " + Sistema.getInstance().getDetalleDescrip() + ":");
        addToDataMap(1, 3, "detalle");
        addToSpanMap(1, 3, 3);
        // getRowCount returns this value, so it must cover every row used in the maps above (rows
        // 0 and 1).
        rows=2;
        clearData();
    }
    
    /**
     * No cell can be edited, and setValueAt below ignores any value passed to it.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public int getRowCount() {
        return this.rows;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Articulos articulo = getArticulo();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        } else {
            String dato = getDataMap(row, column);
            if (dato == null) {
                return null;
            }
            // Data cells dereference the article without a null check, so they expect one to have
            // been set; family and brand are shown by their description, or as null when absent.
            switch (dato) {
                case "codigo":
                    return articulo.getCodigo();
                case "codbar":
                    return articulo.getCodBar();
                case "descrip":
                    return articulo.getDescripcion();
                case "familia":
                    if(articulo.getFamilia()!=null){
                        return articulo.getFamilia().getDescripcion();
                    }
                    return null;
                case "marca":
                    if(articulo.getMarca()!=null){
                        return articulo.getMarca().getDescripcion();
                    }
                    return null;
                case "detalle":
                   return articulo.getDetalle();
            }
            return null;
        }

    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        
    }

    @Override
    public String getModelName() {
        return "DatReadArticulo";
    }
    
    public Articulos getArticulo() {
        return ((Articulos) super.getObject());
    }

    public void setArticulo(Articulos articulo) { 
        // Fires a full data-changed event because every value cell depends on the article.
        super.setObject(articulo); fireTableDataChanged();        
    }
}
