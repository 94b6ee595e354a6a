/*
 * Backs a product-picker table in which only the quantity cell can be edited. The constructor
 * fixes the column headers from the configured descriptors, the class passed in and the session
 * user's group. getValueAt, getColumnClass and setValueAt then dispatch on the lower-cased header
 * text, so the headers and the switch cases must stay in step. cargarDatos runs after
 * setTextoBusqueda, and optionally setClasificacion, to query enabled products and reset every
 * quantity to zero. getProductosList and getCantidadTotal then read the quantities the user typed
 * in.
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
import nescer.table.mod.ListTableModel;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Clasificaciones;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.stm.enu.TipoBusqueda;
import brimevel.stm.enu.TipoUsuario;

public class ProductosFastTableModel  extends ListTableModel {

    /**
     * Words typed by the user; cargarDatos returns an empty table while this is null.
     */
    private String textoBusqueda;
    /**
     * When set, it replaces the word filter for the Ventas query and the default query. The
     * Servicios and Compras queries ignore it.
     */
    private Clasificaciones clasificacion;
    /**
     * Set by cargarDatos only when at least one product was loaded, and reported by isData.
     */
    private boolean flagData;
    /**
     * The class passed to the constructor. It picks the column set, the product types queried and
     * the model name.
     */
    private final Class dClass;
    /**
     * Lower-cased headers that getColumnClass reports as Double. They must match the headers built
     * in the constructor after lower-casing.
     */
    protected String tipodouble[];
    private String detdescrip;
    private String famdescrip;
    private String catdescrip;
    private String packs;

    public ProductosFastTableModel(Class dclass) {

        super();
        this.setVarList(Productos.class, DBM.getDataBaseManager());
        flagData = false;
        packs = Sistema.getInstance().getPacksDescrip();
        detdescrip = Sistema.getInstance().getDetalleDescrip();
        famdescrip = Sistema.getInstance().getFamiliaDescrip();
        catdescrip = Sistema.getInstance().getCategoriaDescrip();

        // With no packs descriptor, packs becomes "" so that the isEmpty checks below and the
        // toLowerCase call in getValueAt never see null.
        if (packs == null) {
            packs = "";
            tipodouble = new String[]{"cantidad", "costo", "costo real", "costo neto"};
        } else {
            tipodouble = new String[]{"cantidad", "costo", "costo real", "costo neto", packs.toLowerCase()};
        }

        // With net cost enabled, one "Costo" header becomes two, "Costo Real" and "Costo Neto",
        // which getValueAt maps to getCosto and getCostoNeto.
        String costo = "Costo";
        if (Sistema.getInstance().isCostoNeto()) {
            costo = "Costo Real,Costo Neto";
        }

        String cols;

        // Servicios gets three columns. Compras, a session with no user, or an administrator
        // (except for Ventas) gets the cost columns. Every other case gets no cost.
        if (dclass.equals(Servicios.class)) {

            cols = "Código,Descripción,Cantidad";

        } else if (!dclass.equals(Ventas.class) && (dclass.equals(Compras.class) || SBSesion.getInstance().getUsuario() == null || SBSesion.getInstance().getUsuario().getGrupo().getTipo() == TipoUsuario.ADMINISTRADOR)) {

            if (packs.isEmpty()) {

                cols = "Código,Descripción,Marca," + detdescrip + "," + costo + ",Cantidad";

            } else {

                cols = "Código,Descripción," + detdescrip + "," + costo + "," + packs + ",Cantidad";

            }

        } else {

            if (packs.isEmpty()) {

                // Only the F1 description search mode adds the family, category and tax columns.
                if (Sistema.getInstance().getTipoBusqueda() == TipoBusqueda.DESCRIPCION_F1) {
                    cols = "Código,Descripción,Marca," + famdescrip + "," + catdescrip + ",Impuesto," + detdescrip + ",Cantidad";

                } else {

                    cols = "Código,Descripción,Marca," + detdescrip + ",Cantidad";

                }

            } else {

                cols = "Código,Descripción," + detdescrip + "," + packs + ",Cantidad";

            }

        }

        // A null descriptor is concatenated as "null". Removing ",null" drops that column, so
        // "Código,Descripción,Marca,null,Cantidad" becomes "Código,Descripción,Marca,Cantidad".
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
        columnTitles = columnNames;
        dClass = dclass;

    }

    @Override
    public boolean isCellEditable(int row, int column) {

        String colname = getColumnName(column).toLowerCase();
        // Quantity is the only input. Every other column is display only.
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

        // Rows are plain Productos objects in dataList, not wrapped.
        Productos producto = (Productos) dataList.get(row);
        String colname = getColumnName(column).toLowerCase();

        switch (colname) {

            case "código":
                return producto.getCodigo();

            case "descripción":
                return producto.getDescripcion();

            case "familia":
                return producto.getFamilia();

            case "marca":
                return producto.getMarca();

            case "impuesto":
                return producto.getImpuesto().getNombre();

            case "costo":
            case "costo real":
                return producto.getCosto();

            case "costo neto":
                return producto.getCostoNeto();

            // The quantity typed by the user is kept on the entity itself in valorTemp.
            case "cantidad":
                return producto.getValorTemp();

            default:

                // The configured packs, detail and category headers are not fixed strings, so they
                // are matched here against the descriptors rather than as case labels.
                if (colname.equals(packs.toLowerCase())) {

                    if (producto.getValorTemp() != null && producto.getPacks() != null) {

                        // Shows the quantity as a count of packs. For example, 24 units with packs
                        // of 12 shows 2.
                        return producto.getValorTemp() / producto.getPacks();

                    }

                } else if (colname.equals(detdescrip.toLowerCase())) {

                    return producto.getDetalle();

                } else if (colname.equals(catdescrip.toLowerCase())) {

                    return producto.getCategoria();

                }

        }

        return null;

    }

    @Override
    public void setValueAt(Object value, int row, int column) {

        Productos producto = (Productos) dataList.get(row);
        String colname = getColumnName(column).toLowerCase();

        if (colname.equals("cantidad")) {

            // The typed value is parsed from its text, so input that is not numeric throws
            // NumberFormatException.
            producto.setValorTemp(Double.parseDouble(value.toString()));
            fireTableCellUpdated(row, column);

        }

    }

    public void setTextoBusqueda(String texto) {

        this.textoBusqueda = texto;

    }

    public void setClasificacion(Clasificaciones clasificacion) {
        this.clasificacion = clasificacion;
    }

    /**
     * Returns only the rows whose quantity is above zero, in table order. The comparison unboxes
     * valorTemp, which relies on cargarDatos having set it on every row.
     */
    public List<Productos> getProductosList() {

        List<Productos> productoslist = new ArrayList<>();

        for (int i = 0; i < dataList.size(); i++) {

            Productos producto = (Productos) dataList.get(i);

            if (producto.getValorTemp() > 0) {

                productoslist.add(producto);

            }

        }

        return productoslist;

    }

    @Override
    public void cargarDatos() {

        EntityManager em = this.getDataBaseManager().getEntityManagerFactory().createEntityManager();
        String like;

        try {

            this.clearData();
            like = "";
            String[] textarray = null;
            flagData = false;
            // Each space-separated word becomes its own LIKE clause on code, description and
            // detail joined by spaces. All clauses must match. For "perno 3/8" that gives :descrip
            // = "%perno%" and :descrip1 = "%3/8%". Two consecutive spaces yield an empty word
            // whose pattern "%%" matches everything.
            if (textoBusqueda != null) {
                textarray = textoBusqueda.toLowerCase().split(" ");

                like = "AND CONCAT(lower(coalesce(p.codigo, ''))," + "' '," + "lower(coalesce(p.descripcion, '')),' '," + "lower(coalesce(p.detalle,''))) LIKE :descrip";

                int i;

                for (i = 1; i < textarray.length; i++) {

                    like = like + " AND CONCAT(lower(coalesce(p.codigo, ''))," + "' '," + "lower(coalesce(p.descripcion, '')),' '," + "lower(coalesce(p.detalle,''))) LIKE :descrip" + i;

                }
                
                em.clear();

                Query qr;

                if (dClass.equals(Servicios.class)) {

                    String query = "SELECT p FROM Productos p WHERE TYPE(p) = :type " + like + " AND p.estado = :estado ORDER BY p.descripcion";
                    qr = em.createQuery(query, Productos.class);
                    qr.setParameter("type", Servicios.class);

                } else if (dClass.equals(Ventas.class)) {

                    String query;

                    // With a classification chosen, the word clauses are left out and the query
                    // filters by class instead. For that reason no descrip parameter may be bound
                    // for these queries.
                    if (clasificacion != null) {
                        query = "SELECT p FROM Productos p WHERE (TYPE(p) = :type1 OR TYPE(p) = :type2 OR TYPE(p) = :type3 OR TYPE(p) = :type4) AND p.idclase = :clase AND p.estado = :estado ORDER BY p.descripcion";
                    } else {
                        query = "SELECT p FROM Productos p WHERE (TYPE(p) = :type1 OR TYPE(p) = :type2 OR TYPE(p) = :type3 OR TYPE(p) = :type4) " + like + " AND p.estado = :estado ORDER BY p.descripcion";
                    }

                    qr = em.createQuery(query, Productos.class);
                    qr.setParameter("type1", Articulos.class);
                    qr.setParameter("type2", Servicios.class);
                    qr.setParameter("type3", Derivados.class);
                    qr.setParameter("type4", Combos.class);

                    if (clasificacion != null) {
                        qr.setParameter("clase", clasificacion);
                    }

                } else if (dClass.equals(Compras.class)) {

                    String query = "SELECT p FROM Productos p WHERE (TYPE(p) = :type1 OR TYPE(p) = :type2) " + like + " AND p.estado = :estado ORDER BY p.descripcion";
                    qr = em.createQuery(query, Productos.class);
                    qr.setParameter("type1", Articulos.class);
                    qr.setParameter("type2", Insumos.class);

                } else {

                    String query;

                    if (clasificacion != null) {
                        query = "SELECT p FROM Productos p WHERE (TYPE(p) = :type1 OR TYPE(p) = :type2 OR TYPE(p) = :type3) AND p.idclase = :clase AND p.estado = :estado ORDER BY p.descripcion";
                    } else {
                        query = "SELECT p FROM Productos p WHERE (TYPE(p) = :type1 OR TYPE(p) = :type2 OR TYPE(p) = :type3) " + like + " AND p.estado = :estado ORDER BY p.descripcion";
                    }

                    qr = em.createQuery(query, Productos.class);
                    qr.setParameter("type1", Articulos.class);
                    qr.setParameter("type2", Insumos.class);
                    qr.setParameter("type3", Derivados.class);

                    if (clasificacion != null) {
                        qr.setParameter("clase", clasificacion);
                    }

                }

                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

                // Word parameters are bound only when the chosen query text contains them.
                // Servicios and Compras always include the word clauses, whatever the
                // classification.
                if (textarray != null && (clasificacion == null || dClass.equals(Servicios.class) || dClass.equals(Compras.class))) {
                    qr.setParameter("descrip", "%" + textarray[0] + "%");

                    for (i = 1; i < textarray.length; i++) {
                        qr.setParameter("descrip" + i, "%" + textarray[i] + "%");
                    }
                }

                // Every result row gets a quantity of zero, so earlier entries are discarded and
                // getProductosList can unbox valorTemp safely.
                dataList = qr.getResultList();

                for (int index = 0; index < dataList.size(); index++) {
                    ((Productos) dataList.get(index)).setValorTemp(0.0);
                    flagData = true;
                }

            } else {

                // A null search text yields an empty table without querying, even when a
                // classification is set.
                dataList = new ArrayList<>();

            }

            fireTableDataChanged();
        } catch (Exception ex) {
            // On any failure the error is logged and fireTableDataChanged is skipped. The data was
            // already cleared, and the entity manager is still closed by the finally block.
            Logger.getLogger(ProductosFastTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }

    }

    @Override
    public String getModelName() {

        // Ventas gets "sgProductos". Every other class, Servicios included, gets "scProductos".
        if (dClass.equals(Ventas.class)) {

            return "sgProductos";

        } else {

            return "scProductos";

        }

    }

    @Override
    public boolean isData() {

        return flagData;

    }

    /**
     * Sums valorTemp over all loaded rows, zeros included. For example, rows of 2, 0 and 3.5 give
     * 5.5.
     */
    public Double getCantidadTotal() {

        double cantidad = 0.0;

        for (int index = 0; index < dataList.size(); index++) {

            cantidad = cantidad + ((Productos) dataList.get(index)).getValorTemp();

        }

        return cantidad;

    }

}
