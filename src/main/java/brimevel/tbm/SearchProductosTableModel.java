/*
 * Feeds a read-only product search table with the enabled products of one warehouse and their
 * stock in it. The constructor fixes the visible columns from the system settings and the view
 * class passed in. getValueAt and getColumnClass then resolve each cell by column name rather than
 * by position, so optional columns can come and go without breaking lookup. setAlmacen must be
 * called before cargarDatos, which picks a JPQL loader, or a native SQL loader when derivados are
 * enabled and the view class is not Articulos, Insumos, SubProductos or Servicios. Both loaders
 * replace dataList and fire a full table refresh.
 */
package brimevel.tbm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.ListTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Produccion;
import brimevel.alm.enu.TipoOperacion;
import brimevel.bns.InventarioList;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.prd.ent.SubProductos;
import brimevel.prd.enu.TipoUnidades;

public class SearchProductosTableModel extends ListTableModel {

    /**
     * Warehouse whose inventory is joined to the product list; every query filters on it, so it
     * has to be set through setAlmacen before loading.
     */
    private Almacenes almacen;
    /**
     * Operation type; it only decides the query in the fallback branch of each loader, used when
     * dClass matches none of the named view classes.
     */
    private TipoOperacion tipo;

    /**
     * View class that chooses both the column set (Compras adds cost columns) and which product
     * subtypes each loader returns.
     */
    private Class dClass;
    /**
     * Column title read from the system settings; getValueAt maps the column with this name,
     * compared case-insensitively, to the product detail.
     */
    private String detdescrip;

    /**
     * Uses OperacionesAlmacen as the view class, which matches none of the named classes in either
     * loader, so loads go to the branch driven by the given operation type.
     */
    public SearchProductosTableModel(TipoOperacion tipo) {
        this(OperacionesAlmacen.class, tipo);
    }

    /**
     * Leaves the type null so the main constructor assigns ENTRADA for Compras and SALIDA
     * otherwise.
     */
    public SearchProductosTableModel(Class dclass) {
        this(dclass, null);
    }

    public SearchProductosTableModel(Class dclass, TipoOperacion tipo) {

        // Rows are InventarioList objects, each pairing a product with its stock quantity.
        this.setVarList(InventarioList.class, DBM.getDataBaseManager());

        /*
         * El tipo de clase d sirve para diferenciar que productos se muestran de
         * acuerdo a cada vista.
         * de tipo Compras : objetos de compra
         * de tipo Ventas : objetos de venta
         */
        this.dClass = dclass;
        this.tipo = tipo;

        if (tipo == null) {//si el tipo no proporcionado, asignar uno por defecto.
            if (dclass.equals(Compras.class)) {
                this.tipo = TipoOperacion.ENTRADA;
            } else {//cualquier otro caso
                this.tipo = TipoOperacion.SALIDA;
            }
        }

        String cols;
        String costo = "Costo";
        // The detail title is read once here and kept in the field, so getValueAt keeps matching
        // against the value read at construction.
        this.detdescrip = Sistema.getInstance().getDetalleDescrip();

        // With net cost enabled the single Costo column becomes two, Costo Real and Costo Neto.
        if (Sistema.getInstance().isCostoNeto()) {
            costo = "Costo Real,Costo Neto";
        }
        // Only the Compras view shows cost columns, and UMedida appears only when units are
        // tracked per product. Example: a Compras view with per-product units and net cost gives
        // Código, Descripción, Marca, UMedida, the detail column, Existencia, Costo Real and Costo
        // Neto, eight columns.
        if (dclass.equals(Compras.class)) {//column names para compras

            if (Sistema.getInstance().getTipoUnidades() == TipoUnidades.POR_PRODUCTO) {
                cols = "Código,Descripción,Marca,UMedida," + detdescrip + ",Existencia," + costo;
            } else {
                cols = "Código,Descripción,Marca," + detdescrip + ",Existencia," + costo;
            }
        } else {
            if (Sistema.getInstance().getTipoUnidades() == TipoUnidades.POR_PRODUCTO) {
                cols = "Código,Descripción,Marca,UMedida," + detdescrip + ",Existencia";
            } else {
                cols = "Código,Descripción,Marca," + detdescrip + ",Existencia";
            }

        }

        // Titles equal the internal names, and both getValueAt and getColumnClass match against
        // these names after lowercasing them.
        this.columnNames = cols.split(",");
        this.columnTitles = columnNames;
        this.setReadOnly(true);

    }

    /**
     * Cells are never editable, matching the read-only flag set in the constructor.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {
        // Matches on the lowercased column name, so Costo, Costo Real and Costo Neto all resolve
        // to Double, while the detail column and every other name fall to String.
        String colname = getColumnName(column).toLowerCase();
        switch (colname) {
            case "existencia":
                return BigDecimal.class;
            case "costo":
            case "costo real":
            case "costo neto":
                return Double.class;
            default:
                return String.class;
        }

    }

    @Override
    public Object getValueAt(int row, int column) {

        InventarioList existencia = (InventarioList) dataList.get(row);
        String detalle;
        try {
            // Cells are resolved by name, so the UMedida, cost and detail columns work whatever
            // their position; optional references such as marca and unidad return null when absent
            // instead of failing.
            String colname = getColumnName(column).toLowerCase();

            switch (colname) {
                case "código":
                    return existencia.getProducto().getCodigo();
                case "descripción":
                    return existencia.getProducto().getDescripcion();
                case "familia":
                    if (existencia.getProducto().getFamilia()!= null) {
                        return existencia.getProducto().getFamilia().getDescripcion();
                    } else {
                        return null;
                    }
                case "marca":
                    if (existencia.getProducto().getMarca() != null) {
                        return existencia.getProducto().getMarca().getDescripcion();
                    } else {
                        return null;
                    }
                case "umedida":
                    if (existencia.getProducto().getUnidad() != null) {
                        return existencia.getProducto().getUnidad().getDescripcion();
                    } else {
                        return null;
                    }
                // Existencia is returned as BigDecimal, the class declared for this column in
                // getColumnClass.
                case "existencia":
                    return existencia.getBigCantidad();
                case "costo":
                case "costo real":
                    return existencia.getProducto().getCosto();
                case "costo neto":
                    return existencia.getProducto().getCostoNeto();
                // Fixed names are checked first, so the configured detail title only reaches this
                // branch when it differs from all of them; any other unmatched name yields null.
                default:
                    if (colname.equals(detdescrip.toLowerCase())) {
                        detalle = existencia.getProducto().getDetalle();
                        break;
                    } else {
                        return null;
                    }

            }
            return detalle;

        } catch (Exception e) {
            // Any failure while reading a cell, such as a row whose product is null, shows as an
            // empty cell instead of propagating to the table.
            return null;

        }
    }

    /**
     * Only the JPQL loader has branches for Articulos, Insumos, SubProductos and Servicios, so
     * those view classes always use it; every other view class switches to the native loader when
     * derivados are enabled.
     */
    @Override
    public void cargarDatos() {

        boolean flag = false;
        if ((dClass.equals(Articulos.class) || dClass.equals(Insumos.class)
                || dClass.equals(SubProductos.class) || dClass.equals(Servicios.class))) {
            flag = true;
        }
        //Con derivados habilitados se usa la consulta nativa que incluye la existencia de los derivados
        if (!flag && Sistema.getInstance().isDerivados()) {
            cargarProductos2();
        } else {
            cargarProductos1();
        }
    }

    /**
     * Loads through JPQL, building the InventarioList rows directly in the select. The left outer
     * join limited to the warehouse keeps products with no inventory row there, so they appear
     * with a null quantity. A fresh EntityManager is opened per call and closed in finally, and
     * all branches share the estado parameter bound after the if chain.
     */
    private void cargarProductos1() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Query qr;
        try {
            em.clear();
            clearData();

            // Production lists Articulos, Derivados and Insumos.
            if (dClass.equals(Produccion.class)) {
                    qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen "
                            + "WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND (TYPE(p) = :type1 OR TYPE(p) = :type2 OR TYPE(p) = :type3) AND p.estado = :estado ORDER BY p.descripcion");

                qr.setParameter("type1", Articulos.class);
                qr.setParameter("type2", Derivados.class);
                qr.setParameter("type3", Insumos.class);
                qr.setParameter("almacen", almacen);
            } else if (dClass.equals(Compras.class)) {
                qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND TYPE(p) != :type AND p.estado = :estado ORDER BY p.descripcion");
                qr.setParameter("type", Combos.class);
                qr.setParameter("almacen", almacen);
            } else if (dClass.equals(Ventas.class)) {

                // Sales list every subtype except Insumos.
                qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND TYPE(p) != :type AND p.estado = :estado ORDER BY p.descripcion");
                qr.setParameter("almacen", almacen);
                qr.setParameter("type", Insumos.class);

            } else if (dClass.equals(Articulos.class) || dClass.equals(Insumos.class)
                    || dClass.equals(SubProductos.class)) {

                // The Articulos, Insumos and SubProductos views list only their own subtype, bound
                // from dClass itself.
                qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND TYPE(p) = :type AND p.estado = :estado ORDER BY p.descripcion");
                qr.setParameter("almacen", almacen);
                qr.setParameter("type", dClass);
            } else if (dClass.equals(Derivados.class)) {
                // The Derivados view lists Articulos together with Derivados.
                qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND (TYPE(p) = :type1 OR TYPE(p) = :type2) AND p.estado = :estado ORDER BY p.descripcion");
                qr.setParameter("type1", Articulos.class);
                qr.setParameter("type2", Derivados.class);
                qr.setParameter("almacen", almacen);

            } else if (dClass.equals(Servicios.class)) {
                // The Servicios view lists Servicios, Insumos and Articulos.
                qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND (TYPE(p) = :type1 OR TYPE(p) = :type2 OR TYPE(p) = :type3) AND p.estado = :estado ORDER BY p.descripcion");
                qr.setParameter("type1", Servicios.class);
                qr.setParameter("type2", Insumos.class);
                qr.setParameter("type3", Articulos.class);
                qr.setParameter("almacen", almacen);

            } else {
                // Fallback for any other view class: ENTRADA and SALIDA exclude Servicios and
                // Combos, while any other operation type lists only Articulos, Insumos and
                // SubProductos.
                switch (tipo) {
                    case SALIDA:
                    case ENTRADA:
                        qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen "
                                + "WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND TYPE(p) != :type1 AND TYPE(p) != :type2 AND p.estado = :estado ORDER BY p.descripcion");
                        qr.setParameter("type1", Servicios.class);
                        qr.setParameter("type2", Combos.class);
                        qr.setParameter("almacen", almacen);

                        break;
                    default:
                        qr = em.createQuery("SELECT NEW brimevel.bns.InventarioList(p, i.cantidad) FROM Productos p LEFT OUTER JOIN Inventario i ON p = i.idproducto AND i.idalmacen = :almacen "
                                + "WHERE (i.idalmacen IS NULL OR i.idalmacen = :almacen) AND (TYPE(p) = :type1 OR TYPE(p) = :type2 OR TYPE(p) = :type3) AND p.estado = :estado ORDER BY p.descripcion");
                        qr.setParameter("type1", Articulos.class);
                        qr.setParameter("type2", Insumos.class);
                        qr.setParameter("type3", SubProductos.class);
                        qr.setParameter("almacen", almacen);
                        break;
                }
            }
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            // The whole list is replaced by the query result; if any step throws, the exception is
            // only logged and no table change event is fired.
            dataList = qr.getResultList();
            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchProductosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Native SQL loader used when derivados are enabled, matching subtypes by DTYPE strings. Each
     * query except the last fallback is a UNION: the first half returns products with their own
     * stock in the warehouse, the second returns Derivados rows joined through the derivados table
     * to the stock of their base article (d.idarticulo). For example, a derived product whose
     * article holds 12 units in this warehouse shows 12 in Existencia. Rows come back as plain
     * columns and are rebuilt into InventarioList below.
     */
    private void cargarProductos2() {

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Query qr;
        try {
            em.clear();
            clearData();

            if (dClass.equals(Produccion.class)) {
                // Production takes Articulos and Insumos with their own stock, plus Derivados with
                // their article's stock; descripcion is selected so the UNION can be ordered by
                // it.
                final String sql = "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p LEFT JOIN inventario i ON p.idproducto = i.idproducto AND i.idalmacen = ?1 "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND (DTYPE = ?2 OR DTYPE = ?4) AND p.estado = ?5 "
                        + "UNION "
                        + "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p "
                        + "INNER JOIN derivados d on p.idproducto = d.idderivado "
                        + "LEFT OUTER JOIN inventario i ON d.idarticulo = i.idproducto AND i.idalmacen = ?1 "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE = ?3 AND p.estado = ?5 order by descripcion";

                qr = em.createNativeQuery(sql);
                // almacen is dereferenced here, so loading before setAlmacen throws a
                // NullPointerException, which the catch below only logs.
                qr.setParameter(1, almacen.getIdalmacen());
                qr.setParameter(2, "Articulos");
                qr.setParameter(3, "Derivados");
                qr.setParameter(4, "Insumos");

            } else if (dClass.equals(Compras.class)) {

                // Purchases exclude Combos and Derivados from the first half; Derivados come back
                // through the second half with article stock.
                final String sql = "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p LEFT JOIN inventario i ON p.idproducto = i.idproducto AND i.idalmacen = ?1 "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE != ?2 AND DTYPE != ?3 AND p.estado = ?5 "
                        + "UNION "
                        + "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p "
                        + "INNER JOIN derivados d on p.idproducto = d.idderivado "
                        + "LEFT OUTER JOIN inventario i ON d.idarticulo = i.idproducto AND i.idalmacen = ?1 "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE = ?3 AND p.estado = ?5 order by descripcion";

                qr = em.createNativeQuery(sql);
                qr.setParameter(1, almacen.getIdalmacen());
                qr.setParameter(2, "Combos");
                qr.setParameter(3, "Derivados");

            } else if (dClass.equals(Ventas.class)) {

                // Sales exclude Insumos and Derivados from the first half, again adding Derivados
                // with article stock.
                final String sql = "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p LEFT JOIN inventario i ON p.idproducto = i.idproducto AND i.idalmacen = ?1 "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE != ?2 AND DTYPE != ?3 AND p.estado = ?5 "
                        + "UNION "
                        + "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p "
                        + "INNER JOIN derivados d on p.idproducto = d.idderivado "
                        + "LEFT OUTER JOIN inventario i ON d.idarticulo = i.idproducto AND i.idalmacen = ?1 "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE = ?3 AND p.estado = ?5 order by descripcion";

                qr = em.createNativeQuery(sql);
                qr.setParameter(1, almacen.getIdalmacen());
                qr.setParameter(2, "Insumos");
                qr.setParameter(3, "Derivados");

            } else if (dClass.equals(Derivados.class)) {
                // The Derivados view pairs Articulos with the Derivados half.
                final String sql = "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p LEFT JOIN inventario i ON p.idproducto = i.idproducto AND i.idalmacen = ?1 "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE = ?2 AND p.estado = ?5 "
                        + "UNION "
                        + "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p "
                        + "INNER JOIN derivados d on p.idproducto = d.idderivado "
                        + "LEFT OUTER JOIN inventario i ON d.idarticulo = i.idproducto AND i.idalmacen = ?1 "
                        + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE = ?3 AND p.estado = ?5 order by descripcion";
                qr = em.createNativeQuery(sql);
                qr.setParameter(1, almacen.getIdalmacen());
                qr.setParameter(2, "Articulos");
                qr.setParameter(3, "Derivados");

            } else {
                // Fallback by operation type: ENTRADA and SALIDA exclude Servicios, Combos and
                // Derivados from the first half and add Derivados through the second; other types
                // list only Articulos, Insumos and SubProductos with no UNION, so derived products
                // are left out.
                switch (tipo) {
                    case SALIDA:
                    case ENTRADA:
                        final String sql2 = "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p LEFT JOIN inventario i ON p.idproducto = i.idproducto AND i.idalmacen = ?1 "
                                + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE != ?2 AND DTYPE != ?3 AND DTYPE != ?4 AND p.estado = ?5 "
                                + "UNION "
                                + "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p "
                                + "INNER JOIN derivados d on p.idproducto = d.idderivado "
                                + "LEFT OUTER JOIN inventario i ON d.idarticulo = i.idproducto AND i.idalmacen = ?1 "
                                + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND DTYPE = ?3 AND p.estado = ?5 order by descripcion";
                        qr = em.createNativeQuery(sql2);
                        qr.setParameter(1, almacen.getIdalmacen());
                        qr.setParameter(2, "Servicios");
                        qr.setParameter(3, "Derivados");
                        qr.setParameter(4, "Combos");

                        break;

                    default:
                        final String sql = "SELECT p.idproducto, i.cantidad, p.descripcion FROM productos p LEFT JOIN inventario i ON p.idproducto = i.idproducto AND i.idalmacen = ?1 "
                                + "WHERE (i.idalmacen IS NULL OR i.idalmacen = ?1) AND (DTYPE = ?2 OR DTYPE = ?3 OR DTYPE = ?4) AND p.estado = ?5 ORDER BY descripcion";
                        qr = em.createNativeQuery(sql);
                        qr.setParameter(1, almacen.getIdalmacen());
                        qr.setParameter(2, "Articulos");
                        qr.setParameter(3, "Insumos");
                        qr.setParameter(4, "SubProductos");
                        break;
                }
            }
            // Parameter 5 is bound once for every branch and is used in both halves of each UNION.
            qr.setParameter(5, TipoEstado.HABILITADO.getValue());
            // A new list is built instead of taking the result list, since each raw row must be
            // turned into an InventarioList.
            this.dataList = new ArrayList<>();
            List<Object[]> resultlist = qr.getResultList();
            for (Object[] object : resultlist) {
                // The casts assume the driver returns the id as Integer and the quantity as
                // Double; any other type throws ClassCastException, which is caught and logged
                // below. A null quantity from the left join passes through as null.
                Integer idproducto = (Integer) object[0];
                Double cantidad = (Double) object[1];
                // Each product is loaded with its own find, one lookup per row, and this must
                // happen before em is closed in finally.
                InventarioList inventario = new InventarioList(em.find(Productos.class, idproducto), cantidad);
                dataList.add(inventario);

            }

            fireTableDataChanged();
        } catch (Exception ex) {
            Logger.getLogger(SearchProductosTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Must be set before cargarDatos; a change takes effect only on the next load.
     */
    public void setAlmacen(Almacenes almacen) {
        this.almacen = almacen;
    }

    /**
     * Only consulted in the fallback branch of each loader, and only on the next cargarDatos.
     */
    public void setTipo(TipoOperacion tipo) {
        this.tipo = tipo;
    }

    /**
     * Picks a name from the column count; for example a non-Compras view without per-product units
     * has five columns and gets SearchProductos4c, while six or more columns fall to the default.
     */
    @Override
    public String getModelName() {
        switch (columnNames.length) {
            case 4:
                return "SearchProductos3c";
            case 5:
                return "SearchProductos4c";
            default:
                return "SearchProductos";
        }
    }

    /**
     * Returns the raw Double quantity of the row, while the Existencia cell shows the BigDecimal
     * form from getBigCantidad.
     */
    public Double getExistencia(int row) {
        InventarioList existencia = (InventarioList) dataList.get(row);
        return existencia.getCantidad();
    }

}
