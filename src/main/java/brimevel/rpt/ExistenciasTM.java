/*
 * Builds a read-only Swing table of stock on hand as of a date, for all warehouses or for one.
 * cargarDatos sums entries minus exits for each enabled non-service product, splits the total into
 * whole presentations and leftover units, and for administrators attaches the top flagged sale
 * price; getValueAt then derives costs and investment values from those fields. The noiva flag
 * divides costs and prices by the system VAT factor. Which columns appear depends on the
 * derived-items, net-cost and tax-column settings and on whether the user is an administrator.
 */
package brimevel.rpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import nescer.system.enu.TipoEstado;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Inventario;
import brimevel.com.DBM;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.stm.enu.TipoUsuario;

public class ExistenciasTM extends AbstractTableModel {

    protected String[] columnNames;
    List<Inventario> detalleList;

    /**
     * When true, cost and price cells are shown with VAT removed by dividing by the system VAT
     * factor.
     */
    private final boolean noiva;
    /**
     * True when no user is logged in or the user's group is ADMINISTRADOR; only then are cost,
     * price and investment columns built and prices loaded.
     */
    private final boolean isadmin;
    /**
     * Header of the tax column, or null when that column is disabled; null also keeps it out of
     * the layout.
     */
    private String coltipo;

    public ExistenciasTM() {
        this(false);
    }

    public ExistenciasTM(boolean noiva) {
        this.noiva = noiva;
        isadmin = SBSesion.getInstance().getUsuario() == null || SBSesion.getInstance().getUsuario().getGrupo().getTipo() == TipoUsuario.ADMINISTRADOR;
                
        coltipo = null;
        if (Sistema.getInstance().isColImpuesto()) {
            coltipo = "Tipo";
        }
        
        String costo = "Costo";
        // With net costs enabled, the single Costo column is replaced by two.
        if (Sistema.getInstance().isCostoNeto()) {
            costo = "Costo Real,Costo Neto";
        }
        
        // Non-administrators get no cost column; their layouts below leave costo out.
        if (SBSesion.getInstance().getUsuario() != null && SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR) {
            costo = null;
        }
        
        String cols;
                
        // With derived items enabled, an Exist.Unidades column follows Existencia to show leftover
        // units.
        if (Sistema.getInstance().isDerivados()) {
            
            if (isadmin) {
                cols = "Codigo,Descripcion,Presentacion," + Sistema.getInstance().getFamiliaDescrip()
                    + ",Marca," + Sistema.getInstance().getCategoriaDescrip() + ",Existencia,Exist.Unidades," 
                    + costo
                    + ",Precio,Inversion Costo,Inversion Precio," + coltipo;
            } else {
                cols = "Codigo,Descripcion,Presentacion," + Sistema.getInstance().getFamiliaDescrip()
                    + ",Marca," + Sistema.getInstance().getCategoriaDescrip() + ",Existencia,Exist.Unidades," + coltipo;    
            }
            
        } else {
            
            if (isadmin) {
                cols = "Codigo,Descripcion,Presentacion," + Sistema.getInstance().getFamiliaDescrip()
                    + ",Marca," + Sistema.getInstance().getCategoriaDescrip() + ",Existencia," 
                    + costo
                    + ",Precio,Inversion Costo,Inversion Precio," + coltipo;
            } else {
                cols = "Codigo,Descripcion,Presentacion," + Sistema.getInstance().getFamiliaDescrip()
                    + ",Marca," + Sistema.getInstance().getCategoriaDescrip() + ",Existencia," + coltipo;
            }
        }
        
        // Removes the columns whose text was null, such as a disabled Tipo column or a missing
        // family or category description.
        cols = cols.replace(",null", "");
        columnNames = cols.split(",");
    }

    @Override
    public String getColumnName(int column) {
        if (column >= 0) {
            return columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Class getColumnClass(int column) {        
        // Types are chosen by position: 0 to 5 are the code, description, presentation, family,
        // brand and category columns, and 6 is Existencia, as built in the constructor with all
        // descriptions set.
        switch(column) {
            case 0: case 1: case 2: case 3: case 4: case 5:
                return String.class;
            case 6:
                return BigDecimal.class;
            default:
                // Past Existencia, the tax column is text, Exist.Unidades at position 7 holds a
                // BigDecimal when derived items are on, and every other column holds a Double.
                if (coltipo != null && getColumnName(column).equals(coltipo)) 
                    return String.class;
                else if (column == 7 && Sistema.getInstance().isDerivados())
                    return BigDecimal.class;
                else
                    return Double.class; //precios, inversiones, etc
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Inventario existencia = (Inventario) detalleList.get(row);
        // Names are matched in lower case, so the default branch lowers the configurable family,
        // category and tax headers too.
        String colname = columnNames[column].toLowerCase();

        switch (colname) {          

            case "codigo":
                return existencia.getProducto().getCodigo();
            case "descripcion":
                return existencia.getProducto().getDescripcion();
            case "presentacion":
                if (existencia.getProducto().getUnidad() != null) {
                    return existencia.getProducto().getUnidad().getDescripcion();
                }
                return null;
            case "marca":
                if (existencia.getProducto().getMarca() != null) {
                    return existencia.getProducto().getMarca().getDescripcion();
                }
                return null;

            case "existencia":
                // Whole presentations, truncated in cargarDatos.
                return existencia.getBigCantidad();
            case "exist.unidades":
                // Leftover units that did not make up a full presentation.
                return existencia.getBigResto();
                
            case "costo":
            case "costo real":
                if (noiva) {
                    // Without VAT, the product cost is divided by the VAT factor and rounded to 2
                    // decimals, half-even.
                    BigDecimal costo = new BigDecimal(existencia.getProducto().getCosto().toString());
                    costo = costo.divide(Sistema.getInstance().getIVAbig(), 2, RoundingMode.HALF_EVEN);
                    return costo.doubleValue();
                }
                return existencia.getProducto().getCosto();
            case "costo neto":
                if (noiva) {
                    BigDecimal coston = new BigDecimal(existencia.getProducto().getCostoNeto().toString());
                    coston = coston.divide(Sistema.getInstance().getIVAbig(), 2, RoundingMode.HALF_EVEN);
                    return coston.doubleValue();
                }
                return existencia.getProducto().getCostoNeto();
            case "precio":
            case "precio neto":
                // The Precio column reads the costo field of the stock row, which cargarDatos
                // fills with the sale price, not the product cost.
                return existencia.getCosto();
            case "inversion costo":
                if (noiva) {
                    BigDecimal costo = new BigDecimal(existencia.getProducto().getCosto().toString());
                    costo = costo.divide(Sistema.getInstance().getIVAbig(), 2, RoundingMode.HALF_EVEN);
                    // Whole presentations are valued at the VAT-free cost, and leftover units at
                    // the unit cost divided by the VAT factor without rounding.
                    return existencia.getCantidad() * costo.doubleValue() + existencia.getResto() * existencia.getCostoU() / Sistema.getInstance().getIVAbig().doubleValue();
                }
                // Example: 12 units per presentation, 30 units in stock and a cost of 24 give
                // cantidad 2, resto 6 and a unit cost of 2, so 2 x 24 + 6 x 2 = 60.
                return existencia.getCantidad() * existencia.getProducto().getCosto() + existencia.getResto() * existencia.getCostoU();
            case "inversion precio":
                // Uses the same split as the cost investment, with the loaded price and the unit
                // price.
                return existencia.getCantidad() * existencia.getCosto() + existencia.getResto() * existencia.getPrecioU();
                
            default:
                // The tax column shows the tax name; family is checked before category, and a
                // missing family or category yields null.
                if (coltipo != null && colname.equals(coltipo.toLowerCase())) {
                    return existencia.getProducto().getImpuesto().getNombre();
                } else if (colname.equals(Sistema.getInstance().getFamiliaDescrip().toLowerCase())) {
                    if (existencia.getProducto().getFamilia() != null) {
                        return existencia.getProducto().getFamilia().getDescripcion();
                    }
                } else if (colname.equals(Sistema.getInstance().getCategoriaDescrip().toLowerCase())) {
                    if (existencia.getProducto().getCategoria() != null) {
                        return existencia.getProducto().getCategoria().getDescripcion();
                    }
                }
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return detalleList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Loads stock for all enabled warehouses.
     */
    public void cargarDatos(Date fecha) {
        cargarDatos(null, fecha);
    }
    
    public void cargarDatos(Almacenes almacen, Date fecha) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try {
            detalleList = new ArrayList<>();
            
            Query qr;
            // With a warehouse given, only its movements count and its state is not checked;
            // without one, movements in every enabled warehouse are summed.
            if (almacen != null) {
                qr = em.createQuery("SELECT SUM(d.entrada - d.salida), d.idproducto "
                        + "FROM DetalleOperacion d WHERE TYPE(d.idproducto) != :type1 AND d.idoperacion.idalmacen = :almacen AND d.idoperacion.fecha <= :fecha AND d.idproducto.estado = :estado GROUP BY d.idproducto ORDER BY d.idproducto.descripcion");
                qr.setParameter("almacen", almacen);
            } else {
                qr = em.createQuery("SELECT SUM(d.entrada - d.salida), d.idproducto "
                        + "FROM DetalleOperacion d WHERE d.idoperacion.idalmacen.estado = :estado AND "
                        + "TYPE(d.idproducto) != :type1 AND d.idoperacion.fecha <= :fecha AND d.idproducto.estado = :estado GROUP BY d.idproducto ORDER BY d.idproducto.descripcion");
            }
            // Service products are excluded, movements up to and including fecha count, and only
            // enabled products appear, ordered by description.
            qr.setParameter("type1", Servicios.class);
            qr.setParameter("fecha", fecha);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            
            List<Object[]> objectlist = qr.getResultList();        
            for (Object[] object : objectlist) {
                
                Inventario existencia = new Inventario();
                existencia.setProducto((Productos) object[1]);
                
                // Each aggregate row holds SUM(entrada - salida) in units and the product; the
                // product's presentation gives the units per presentation and the decimal places.
                BigDecimal unidades = new BigDecimal(existencia.getProducto().getUnidad().getUnidades().toString());
                int decimales = existencia.getProducto().getUnidad().getDecimales();
                BigDecimal cantidad = new BigDecimal(object[0].toString());
                // The remainder is taken before the division: with 12 units per presentation and 0
                // decimals, a sum of 30 gives resto 6 and, below, cantidad 2. A sum of -30 gives
                // -6 and -2, since DOWN truncates toward zero.
                BigDecimal resto = cantidad.remainder(unidades).setScale(decimales, RoundingMode.HALF_EVEN);
                Double costou = existencia.getProducto().getCosto();
                // The per-unit cost is derived only for nonzero stock; otherwise costou keeps the
                // full presentation cost.
                if (cantidad.doubleValue() != 0) {
                    costou = costou / unidades.doubleValue();
                }
                
                // RoundingMode.DOWN keeps only full presentations at the unit's decimal places.
                cantidad = cantidad.divide(unidades, decimales, RoundingMode.DOWN);
                existencia.setBigCantidad(cantidad);
                existencia.setCantidad(cantidad.doubleValue());
                existencia.setResto(resto.doubleValue());
                existencia.setCostoU(costou);
                
                if (isadmin) { //calcular precio solo si puede verlo!
                    // The first price flagged preo, highest valor first, becomes the shown price;
                    // costo starts at 0.0, so a product without such a price shows zero.
                    qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND a.preo = :valor ORDER BY a.valor DESC");
                    qr.setParameter("producto", existencia.getProducto());
                    qr.setParameter("valor", true);
                    existencia.setCosto(0.0);
                    List<AsignacionPrecios> resultlist = qr.getResultList();
                    if (!resultlist.isEmpty()) {
                        if (noiva) {
                            Double value = resultlist.get(0).getValorPrecio(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
                            if (value != null) {
                                //quita IVA
                                BigDecimal precio = new BigDecimal(value.toString());
                                // Removes VAT using the system's price decimal places, half-even.
                                precio = precio.divide(Sistema.getInstance().getIVAbig(), Sistema.getInstance().getDecimalesPre(), RoundingMode.HALF_EVEN);
                                value = precio.doubleValue();
                            }
                            existencia.setCosto(value);
                        } else {
                            existencia.setCosto(resultlist.get(0).getValorPrecio(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio()));
                        }
                        // A missing price value is shown as 0.0.
                        if (existencia.getCosto() == null) {
                            existencia.setCosto(0.0);
                        }
                        
                        // As with cost, the price is divided into a per-unit price only when stock
                        // is nonzero. cantidad now holds whole presentations, so the remainder is
                        // checked as well.
                        Double preciou = existencia.getCosto();
                        if (cantidad.doubleValue() != 0 || resto.doubleValue() != 0) {
                            preciou = preciou / unidades.doubleValue();
                        }
                        existencia.setPrecioU(preciou);
                    }
                }
                
                // Every product row is kept, including those with zero stock.
                detalleList.add(existencia);
            }
        } catch (Exception ex) {
            // A failure is only logged; any rows added before it remain, since the list was reset
            // at the start.
            Logger.getLogger(ExistenciasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
