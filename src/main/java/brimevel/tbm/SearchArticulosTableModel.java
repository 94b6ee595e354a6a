/*
 * Searches enabled Articulos by words in their code, barcode or description and lists them in a
 * table. For entry or exit operations, a quantity column can also be edited. The constructor
 * builds the headers from the configured descriptors, the operation type and the user's group. The
 * cell methods then dispatch on the lower-cased header. setTextoBusqueda must be called before
 * cargarDatos. cargarDatos loads the rows with a zero quantity, and getArticulosList then returns
 * the articles the user gave a quantity. The image methods read and replace an article's picture
 * and mark its row as updated.
 */
package brimevel.tbm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.enu.TipoOperacion;
import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.stm.enu.TipoUsuario;

public class SearchArticulosTableModel extends DynamicTableModel {

    private String textoBusqueda;
    private TipoOperacion tipo;
    /**
     * Lower-cased headers that getColumnClass reports as Double. An entry is included only if its
     * column exists.
     */
    protected String tipodouble[];
    private String packs;
    private String codbar;
    private String categoria;
    private String clase;
    private String detalle;
    /**
     * Header "Tipo" when the tax column is enabled, otherwise null. It shows the tax name and is
     * only placed in the entry/exit layout without packs.
     */
    private String coltipo;

    public SearchArticulosTableModel() {

        this(null);

    }

    public SearchArticulosTableModel(TipoOperacion tipo) {

        super();
        // Rows are Articulos wrapped in StructTable. The id key set at the end of the constructor
        // names their identifier field.
        this.setVarList(Articulos.class, DBM.getDataBaseManager(), false);
        this.tipo = tipo;
        isData = false;
        codbar = Sistema.getInstance().getCodBarDescrip();
        packs = Sistema.getInstance().getPacksDescrip();
        categoria = Sistema.getInstance().getCategoriaDescrip();
        clase = Sistema.getInstance().getClaseDescrip();
        detalle = Sistema.getInstance().getDetalleDescrip();

        String costo = null;
        coltipo = null;

        if (packs != null) {

            tipodouble = new String[]{"cantidad", "costo", "costo real", "costo neto", packs.toLowerCase()};

        } else {

            tipodouble = new String[]{"cantidad", "costo", "costo real", "costo neto"};

        }

        // Only administrators see cost. For anyone else, costo stays null and its column is
        // dropped by the ",null" removal below.
        if (SBSesion.getInstance().getUsuario() != null && SBSesion.getInstance().getUsuario().getGrupo().getTipo() == TipoUsuario.ADMINISTRADOR) {

            costo = "Costo";
            if (Sistema.getInstance().isCostoNeto()) {

                costo = "Costo Real,Costo Neto";

            }

        }
        
        if (Sistema.getInstance().isColImpuesto()) {
            
            coltipo = "Tipo";
            
        }

        String cols;

        // Only entry and exit operations get the editable "Cantidad" column. Other types, and the
        // no-argument constructor, produce a read-only listing.
        if (tipo != null && (tipo == TipoOperacion.ENTRADA || tipo == TipoOperacion.SALIDA)) {

            if (packs != null) {

                cols = "Código," + codbar + ",Descripción,Marca," + detalle + "," + costo + "," + packs + ",Cantidad";

            } else {

                cols = "Código," + codbar + ",Descripción,Marca," + categoria + "," + clase + "," + coltipo + "," + costo + ",Cantidad";

            }

        } else if (packs != null) {

            cols = "Código," + codbar + ",Descripción,Marca," + detalle + "," + costo + "," + packs;

        } else {

            cols = "Código," + codbar + ",Descripción,Marca," + categoria + "," + clase + "," + costo;

        }

        // Any null descriptor was concatenated as "null". This removes it together with its comma,
        // so the column disappears.
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
        columnTitles = columnNames;
        this.setIdKey("idproducto");
    }

    @Override
    public boolean isCellEditable(int row, int column) {

        String colname = getColumnName(column).toLowerCase();
        return colname.equals("cantidad");

    }

    @Override
    public Class getColumnClass(int column) {

        String colname = getColumnName(column).toLowerCase();

        if (Arrays.asList(tipodouble).contains(colname)) {

            return Double.class;

        }

        return String.class;

    }

    @Override
    public Object getValueAt(int row, int column) {

        Articulos articulo;

        articulo = (Articulos) ((StructTable) dataList.get(row)).getObject();

        String colname = getColumnName(column).toLowerCase();

        switch (colname) {

            case "código":
                return articulo.getCodigo();

            case "descripción":
                return articulo.getDescripcion();

            case "marca":
                // An article without a brand falls through to return null.
                if (articulo.getMarca() != null) {

                    return articulo.getMarca().getDescripcion();

                }

                break;

            case "costo":
            case "costo real":
                return articulo.getCosto();

            case "costo neto":
                return articulo.getCostoNeto();

            case "cantidad":
                return articulo.getValorTemp();

            default:

                if (codbar != null && colname.equals(codbar.toLowerCase())) {

                    return articulo.getCodBar();

                } else if (colname.equals(detalle.toLowerCase())) {

                    return articulo.getDetalle();

                } else if (categoria != null && colname.equals(categoria.toLowerCase())) {

                    return articulo.getCategoria();

                } else if (clase != null && colname.equals(clase.toLowerCase())) {

                    return articulo.getClasificacion();

                } else if (packs != null && colname.equals(packs.toLowerCase())) {

                    // Shows the quantity in packs. For example, 30 with packs of 6 gives 5. Either
                    // value being null leaves the cell empty.
                    if (articulo.getValorTemp() != null && articulo.getPacks() != null) {

                        return articulo.getValorTemp() / articulo.getPacks();

                    }

                } else if (coltipo != null && colname.equals(coltipo.toLowerCase())) {

                    return articulo.getImpuesto().getNombre();

                }

        }

        return null;

    }

    @Override
    public void setValueAt(Object value, int row, int column) {

        Articulos articulo = (Articulos) ((StructTable) dataList.get(row)).getObject();
        String colname = getColumnName(column).toLowerCase();

        if (colname.equals("cantidad")) {

            // Parses the cell text. A value that is not numeric throws NumberFormatException.
            articulo.setValorTemp(Double.parseDouble(value.toString()));
            fireTableCellUpdated(row, column);

        }

    }

    public void setTextoBusqueda(String texto) {

        this.textoBusqueda = texto;

    }

    /**
     * Returns the articles with a quantity above zero. The unboxing relies on cargarDatos having
     * set valorTemp on each row.
     */
    public List<Articulos> getArticulosList() {

        List<Articulos> articuloslist = new ArrayList<>();
        Articulos articulo;

        for (int i = 0; i < dataList.size(); i++) {

            articulo = (Articulos) ((StructTable) dataList.get(i)).getObject();

            if (articulo.getValorTemp() > 0) {

                articuloslist.add(articulo);

            }

        }

        return articuloslist;

    }

    @Override
    public void cargarDatos() {

        // Clears before querying, so a failed search leaves an empty table rather than old
        // results.
        this.clearData();

        EntityManager em = this.getDataBaseManager().getEntityManagerFactory().createEntityManager();

        try {

            isData = false;

            // A null search text throws here. The exception is logged, the table stays empty and
            // the entity manager is still closed.
            String[] textarray = textoBusqueda.split(" ");

            // Each space-separated word adds a LIKE clause over code, barcode and description. All
            // clauses must match. For "tubo pvc", the parameters are :descrip = "%tubo%" and
            // :descrip1 = "%pvc%".
            String like = "CONCAT(lower(coalesce(a.codigo, ''))," + "' '," + "lower(coalesce(a.codbar, '')),' '," + "lower(coalesce(a.descripcion,''))) LIKE :descrip";
            int i;
            for (i = 1; i < textarray.length; i++) {

                like = like + " AND CONCAT(lower(coalesce(a.codigo, ''))," + "' '," + "lower(coalesce(a.codbar, '')),' '," + "lower(coalesce(a.descripcion,''))) LIKE :descrip" + i;

            }

            String query = "SELECT a FROM Articulos a WHERE " + like + " AND a.estado = :estado ORDER BY a.descripcion";
            Query qr = em.createQuery(query, Articulos.class);
            qr.setParameter("descrip", "%" + textarray[0] + "%");
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

            for (i = 1; i < textarray.length; i++) {

                qr.setParameter("descrip" + i, "%" + textarray[i] + "%");

            }

            List<Articulos> articuloslist = qr.getResultList();

            for (Articulos articulo : articuloslist) {

                // The quantity is reset to zero before the row is added, so quantities from an
                // earlier search are not carried over.
                articulo.setValorTemp(0.0);
                this.addRow(articulo, DataState.NONE);
                // isData ends true only if at least one article was found.
                isData = true;

            }

        } catch (Exception ex) {

            Logger.getLogger(SearchArticulosTableModel.class.getName()).log(Level.SEVERE, null, ex);

        } finally {

            em.close();

        }

    }

    public String getImageName(int row) {

        Articulos articulo = (Articulos) ((StructTable) dataList.get(row)).getObject();
        // The image name is the article code plus ".jpg". For example, code A100 gives "A100.jpg".
        return articulo.getCodigo() + ".jpg";

    }

    public byte[] getImage(int row) {

        Articulos articulo = (Articulos) ((StructTable) dataList.get(row)).getObject();
        return articulo.getImagen();

    }

    public void setImage(byte[] image, int row) {

        Articulos articulo = (Articulos) ((StructTable) dataList.get(row)).getObject();
        articulo.setImagen(image);
        // The new image is set on the entity and the row is flagged as updated.
        setUpdate(row);

    }

    @Override
    public String getModelName() {

        // Only ENTRADA gets "scArticulos". SALIDA, other types and null get "sgArticulos".
        if (tipo != null) {

            if (tipo == TipoOperacion.ENTRADA) {

                return "scArticulos";

            }

        }

        return "sgArticulos";

    }

}
