/*
 * Table model that lists price assignments per product, edits them in place and writes the changes
 * back through the JPA controller. The constructor picks a column layout from the system settings.
 * getValueAt and setValueAt map each column name to a field of the row's AsignacionPrecios. Each
 * edit calls setUpdate, which moves the row from NONE to UPDATE or from EMPTY to NEW, so Save
 * knows whether to create or edit it. Rows come in through addData, addPrecio and addPrecios,
 * which query a product's enabled assignments in descending value order.
 */
package brimevel.tbm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ctr.AsignacionPreciosJpaController;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoPrecio;
import brimevel.prd.enu.TipoUnidades;
import brimevel.prd.epk.AsignacionPreciosPK;
import brimevel.stm.SistemaSTM;

public class AsignacionPreciosATableModel extends DynamicTableModel {

    /**
     * Column names the user may change; isCellEditable only allows columns listed here, and a name
     * absent from the active layout has no effect.
     */
    protected String[] editables;
    /**
     * Column names that getColumnClass reports as Double, so the table edits and renders them as
     * numbers.
     */
    protected String[] tipodouble;

    public AsignacionPreciosATableModel() {
        super.setVarList(AsignacionPrecios.class, DBM.getDataBaseManager(), true);
        editables = new String[]{"Descripción", "Precio Venta", "Precio Lista", "% Descuento", "% Ganancia", "Cantidad Minima", "Predeterminado", "UMedida"};
        tipodouble = new String[]{"Precio Venta", "Precio Lista", "% Ganancia", "% Descuento", "Precio Final", "Cantidad Minima"};

        // Three layouts: with list prices enabled the table shows list price, discount and final
        // price; otherwise it shows sale price, and UMedida replaces Cantidad Minima when units
        // are priced per price. Column 0 is "filtro" in every layout.
        if (Sistema.getInstance().getPrecioLista() == TipoOpcion.SI) {
            columnNames = new String[]{"filtro", "Descripción", "Tipo", "Precio Lista", "% Descuento", "Precio Final", "% Ganancia", "Cantidad Minima", "Predeterminado"};
        } else {
            if (Sistema.getInstance().getTipoUnidades() == TipoUnidades.POR_PRECIO) {
                columnNames = new String[]{"filtro", "Descripción", "Tipo", "Precio Venta", "% Ganancia", "UMedida", "Predeterminado"};
            } else {
                columnNames = new String[]{"filtro", "Descripción", "Tipo", "Precio Venta", "% Ganancia", "Cantidad Minima", "Predeterminado"};
            }
        }

        // Titles and names are the same strings, so whatever getColumnName returns matches the
        // labels used in the switch statements below.
        columnTitles = columnNames;
        super.setIdKey("idasignacionpk");
    }

    @Override
    public Class getColumnClass(int column) {

        // Types are chosen by column name rather than index, because the index of each column
        // differs between the three layouts.
        String colname = getColumnName(column);
        if (Arrays.asList(tipodouble).contains(colname)) {
            return Double.class;
        }
        if ("Predeterminado".equals(colname)) {
            return Boolean.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        AsignacionPrecios asignacion = (AsignacionPrecios) dataList.get(row).getObject();
        String colname = getColumnName(column);
        // Because && binds tighter than ||, this reads (price is DIRECTO) or (column is not "%
        // Descuento"). "% Descuento" can therefore be edited only on DIRECTO prices, while any
        // other column follows the read-only flag and the editables list. For example, a
        // PORCENTAJE row returns false for "% Descuento", and so does a row with no price yet.
        if (asignacion.getPrecio() != null && asignacion.getPrecio().getTipo() == TipoPrecio.DIRECTO || !("% Descuento".equals(colname))) {
            return (!isReadOnly() && Arrays.asList(editables).contains(colname));
        } else {
            return false;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        // The filter id is read from the row wrapper, not from the entity, so it is available even
        // on the blank entry row.
        if (column == 0) {
            return dataList.get(row).getIdfiltro();
        }
        AsignacionPrecios asignacion = (AsignacionPrecios) dataList.get(row).getObject();

        String colname = getColumnName(column);
        // A row whose price is still unset, such as the trailing blank row, shows null in every
        // column except "filtro".
        if (asignacion.getPrecio() != null) {
            switch (colname) {
                case "Descripción":
                    return asignacion.getPrecio().getDescripcion();
                case "Tipo":
                    return asignacion.getPrecio().getTipo().toString();
                case "Precio Venta":
                case "Precio Lista":
                    // Reads as PORCENTAJE or (has a raiz and is not DESCUENTO). In those cases the
                    // price is derived, rounded with the configured decimals and rounding step;
                    // otherwise the stored valor is shown.
                    if (asignacion.getPrecio().getTipo() == TipoPrecio.PORCENTAJE || asignacion.getPrecio().getRaiz() != null && asignacion.getPrecio().getTipo() != TipoPrecio.DESCUENTO) {
                        return asignacion.getValorPrecio(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
                    } else {
                        return asignacion.getValor();
                    }
                case "% Descuento":
                    // A discount stored on the assignment overrides the price's default discount;
                    // when it is null, the price's own discount is shown.
                    if (asignacion.getDescuento() != null) {
                        return asignacion.getDescuento();
                    } else {
                        return asignacion.getPrecio().getDescuento();
                    }
                case "% Ganancia":
                    return asignacion.getPorcentaje(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio().doubleValue());
                case "Precio Final":
                    return asignacion.getValorFinal(Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
                case "Cantidad Minima":
                    return asignacion.getCantidadMin();
                case "UMedida":
                    return asignacion.getUnidad();
                case "Predeterminado":
                    return asignacion.isPredeterminado();
            }
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // The entity is fetched before the switch for every column, including "filtro".
        AsignacionPrecios asignacion = (AsignacionPrecios) dataList.get(row).getObject();
        String colname = getColumnName(column);

        switch (colname) {
            case "filtro":
                dataList.get(row).setIdfiltro(value.toString());
                break;
            case "Descripción":
                // A DESCUENTO price copies its own valor into the assignment, or 0.0 when that
                // valor is zero or negative; other price types keep the current valor.
                asignacion.setPrecio((Precios) value);
                if (asignacion.getPrecio().getTipo() == TipoPrecio.DESCUENTO) {
                    if (asignacion.getPrecio().getValor() > 0) {
                        asignacion.setValor(asignacion.getPrecio().getValor(), Sistema.getInstance().getDecimalesPre());
                    } else {
                        asignacion.setValor(0.0, Sistema.getInstance().getDecimalesPre());
                    }
                }
                // setUpdate must run before the key is filled: on a blank row it assigns the
                // product from parameterField, and that product's id is copied into the key two
                // lines below.
                setUpdate(row);
                asignacion.getIdasignacion().setIdprecio((asignacion.getPrecio().getIdprecio()));
                asignacion.getIdasignacion().setIdproducto((asignacion.getProducto().getIdproducto()));
                // The whole row is refreshed because changing the price also changes Tipo and the
                // price columns.
                fireTableRowsUpdated(row, row);
                break;
            case "Precio Venta":
            case "Precio Lista":
                if (value != null) {
                    // The value is parsed from toString(), so either a Double or a numeric String
                    // is accepted, and non-numeric text throws NumberFormatException. A null value
                    // clears the price.
                    asignacion.setValor(Double.parseDouble(value.toString()), Sistema.getInstance().getDecimalesPre());
                } else {
                    asignacion.setValor(null, 0);
                }
                setUpdate(row);
                fireTableRowsUpdated(row, row);
                break;
            case "% Descuento":
                if (value != null) {
                    asignacion.setDescuento(Double.parseDouble(value.toString()));
                } else {
                    asignacion.setDescuento(null);
                }
                setUpdate(row);
                fireTableRowsUpdated(row, row);
                break;
            case "% Ganancia":
                // A null margin leaves the stored value untouched, but the row is still marked as
                // changed.
                if (value != null) {
                    asignacion.setPorcentaje(Double.parseDouble(value.toString()), Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio().doubleValue());
                }
                setUpdate(row);
                fireTableRowsUpdated(row, row);
                break;
            case "Cantidad Minima":
                if (value == null) {
                    asignacion.setCantidadMin(null);
                } else {
                    asignacion.setCantidadMin(Double.parseDouble(value.toString()));
                }
                setUpdate(row);
                // Only this cell is refreshed, whereas price and discount edits refresh the whole
                // row.
                fireTableCellUpdated(row, column);
                break;
            case "UMedida":
                if (value != null) {
                    asignacion.setUnidad((Unidades) value);
                } else {
                    asignacion.setUnidad(null);
                }
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case "Predeterminado":
                // The cast accepts null, which is passed straight to the entity.
                asignacion.setPredeterminado((Boolean) value);
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
        }
    }

    /**
     * Appends rather than replaces: each enabled assignment of the product becomes a NONE row
     * tagged with the given filter, and one EMPTY row follows it for entering a new price. Query
     * errors are logged and swallowed, and the entity manager is closed in every case.
     */
    public void addPrecio(Productos producto, String filtro) {

        EntityManager em = (getDataBaseManager()).getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND a.idprecio.estado = :estado ORDER BY a.valor DESC", AsignacionPrecios.class);
            qr.setParameter("producto", producto).setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<AsignacionPrecios> resultlist = qr.getResultList();
            for (AsignacionPrecios asignacion : resultlist) {
                // Each loaded entity gets the caller's Productos instance, which is the object
                // addData later compares against.
                asignacion.setProducto(producto);
                addRow(asignacion, DataState.NONE, filtro);
            }
            addRow(new AsignacionPrecios(producto), DataState.EMPTY, filtro);
        } catch (Exception ex) {
            Logger.getLogger(AsignacionPreciosATableModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally {
            em.close();
        }
    }

    /**
     * Replaces the table contents with the product's enabled assignments, using the product id as
     * the filter. Unlike addPrecio, it adds no blank entry row, so no new price can be typed in
     * until one is added.
     */
    public void addPrecios(Productos producto) {

        EntityManager em = (getDataBaseManager()).getEntityManagerFactory().createEntityManager();
        try {
            clearData();
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND a.idprecio.estado = :estado ORDER BY a.valor DESC", AsignacionPrecios.class);
            qr.setParameter("producto", producto).setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<AsignacionPrecios> resultlist = qr.getResultList();
            for (AsignacionPrecios asignacion : resultlist) {
                addRow(asignacion, DataState.NONE, producto.getIdproducto().toString());
            }
          
        } catch (Exception ex) {
            Logger.getLogger(AsignacionPreciosATableModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally {
            em.close();
        }
    }

    @Override
    public void cargarDatos() {
        clearData();
    }

    /**
     * Loads a product's prices only if no row already belongs to that product. The scan stops at
     * the first match and compares products with equals.
     */
    public void addData(Object object, String filter) {
        Productos producto = (Productos) object;
        //solo se cargan los precios si el producto aun no esta en la lista
        boolean flag = false;
        for (int index = 0; (!flag && index < dataList.size()); index++) {
            AsignacionPrecios asignacion = (AsignacionPrecios) dataList.get(index).getObject();
            if (asignacion.getProducto().equals(producto)) {
                flag = true;
            }
        }

        if (!flag) {
            addPrecio(producto, filter);
        }
    }

    /**
     * NONE becomes UPDATE, and EMPTY becomes NEW. Rows already in NEW or UPDATE are left alone, so
     * repeated edits neither change the state again nor add more rows.
     */
    @Override
    public void setUpdate(int row) {
        StructTable record = dataList.get(row);
        if (record.getState() == DataState.NONE) {
            record.setState(DataState.UPDATE);
        } else {
            if (record.getState() == DataState.EMPTY) {
                AsignacionPrecios asignacion = (AsignacionPrecios) record.getObject();
                record.setState(DataState.NEW);

                // The product is taken from any parameterField entry holding a Productos; if there
                // are several, the last one iterated wins.
                for (Map.Entry<String, Object> e : parameterField.entrySet()) {
                    if (e.getValue() instanceof Productos) {
                        asignacion.setProducto((Productos) e.getValue());
                    }
                }
                // A fresh blank row with the same filter and product is appended, so after each
                // filled entry row there is again one row for entering the next price.
                addRow(new AsignacionPrecios(asignacion.getProducto()), DataState.EMPTY, record.getIdfiltro());
            }
        }
    }

    @Override
    public void DeleteData() {
        // Each queued primary key is destroyed through its own controller call, and a log entry
        // records the price and product ids. Afterwards the delete flag is cleared.
        if (listaEliminar.size() > 0) {
            AsignacionPreciosJpaController asignacionjpa = new AsignacionPreciosJpaController(DBM.getEntityManagerFactory());
            for (int i = 0; i < listaEliminar.size(); i++) {
                AsignacionPreciosPK asignacionpk = (AsignacionPreciosPK) listaEliminar.get(i);
                asignacionjpa.destroy(asignacionpk);
                SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                        asignacionpk.getIdprecio(), AsignacionPrecios.class, "Eliminación Precio-Producto: " + asignacionpk.getIdprecio() + "-" + asignacionpk.getIdproducto());
            }
            isDelete = false;
        }
    }

    @Override
    public void Save() {
        // Nothing is written while the model is read-only. Queued deletions run first, and only
        // when the delete flag is set. NEW rows are then created and UPDATE rows edited, each with
        // a log entry that names the price description and the product code.
        if (!isReadOnly()) {
            AsignacionPreciosJpaController asignacionjpa = new AsignacionPreciosJpaController(DBM.getEntityManagerFactory());
            if (isDelete && listaEliminar.size() > 0) {
                for (int i = 0; i < listaEliminar.size(); i++) {
                    AsignacionPreciosPK asignacionpk = (AsignacionPreciosPK) listaEliminar.get(i);
                    asignacionjpa.destroy(asignacionpk);
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            asignacionpk.getIdprecio(), AsignacionPrecios.class, "Eliminación Precio-Producto: " + asignacionpk.getIdprecio() + "-" + asignacionpk.getIdproducto());
                }
            }
            for (int i = 0; i < dataList.size(); i++) {
                // Rows in NONE or EMPTY state are skipped, so the trailing blank row is never
                // persisted.
                if (dataList.get(i).getState() == DataState.NEW) {
                    AsignacionPrecios asignacion = (AsignacionPrecios) dataList.get(i).getObject();
                    asignacionjpa.create(asignacion);
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            asignacion.getIdasignacion().getIdproducto(), AsignacionPrecios.class, "Creación Precio-Producto: " + asignacion.getPrecio().getDescripcion() + "-" + asignacion.getProducto().getCodigo());

                } else if (dataList.get(i).getState() == DataState.UPDATE) {
                    AsignacionPrecios asignacion = (AsignacionPrecios) dataList.get(i).getObject();
                    asignacionjpa.edit(asignacion);
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(),
                            asignacion.getIdasignacion().getIdproducto(), AsignacionPrecios.class, "Modificación Precio-Producto: " + asignacion.getPrecio().getDescripcion() + "-" + asignacion.getProducto().getCodigo());
                }
            }
        }
    }

}
