/*
 * Builds a kardex of sub-product movements for a date range, shown as a read-only Swing table.
 * cargarDatos reads all matching operation details in one query, sorted so each warehouse and
 * product forms one run. At the start of each run it adds an opening-balance row from
 * Tools.getSaldoAnterior, then one row per movement. Each row's saldo comes from
 * KardexProductos.calcularSaldo and the previous balance, carried in a local variable. The getters
 * read the rows by column index.
 */
package brimevel.rpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.table.AbstractTableModel;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Traspasos;
import brimevel.bns.KardexProductos;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.prd.ent.SubProductos;
import brimevel.utl.Tools;

/**
 * Kardex of the sub-products in every warehouse for a date range: the kardex mode of
 * KardexArticulosTM, grouped by warehouse and product. Each group starts with a "Saldo Anterior"
 * row and carries a running balance in base units.
 */
public class KardexSubProductosTM extends AbstractTableModel {

    /**
     * The indexes here must match the cases in getColumnClass and getValueAt, so adding or moving
     * a column means changing all three.
     */
    protected String[] columnNames = new String[10];
    /**
     * Holds opening rows and movement rows interleaved in display order; cargarDatos replaces the
     * list on every load.
     */
    List<KardexProductos> detalleList;

    public KardexSubProductosTM() {
        columnNames[0] = "Almacen";
        columnNames[1] = "Fecha";
        columnNames[2] = "Codigo";
        columnNames[3] = "Unidad";
        columnNames[4] = "Producto";
        columnNames[5] = "Descripcion";
        columnNames[6] = "Documento";
        columnNames[7] = "Entrada";
        columnNames[8] = "Salida";
        columnNames[9] = "Saldo";
        // Starts empty so the table can render before any load.
        detalleList = new ArrayList<>();
    }

    @Override
    public String getColumnName(int column) {
        // A negative index gives an empty name, while an index of 10 or more throws
        // ArrayIndexOutOfBoundsException.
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
        // Column 1 is the date and columns 7 to 9 the quantities; every other column is text.
        switch (column) {
            case 1:
                return Date.class;
            case 7:
            case 8:
            case 9:
                return BigDecimal.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        KardexProductos kardex = detalleList.get(row);
        switch (column) {
            case 0:
                return kardex.getAlmacen().getDescripcion();
            case 1:
                return kardex.getFecha();
            case 2:
                return kardex.getProducto().getCodigo();
            case 3:
                // The unit recorded on the movement's detail comes first, then the product's own
                // unit, and otherwise the cell is empty.
                if (kardex.getUMedida() != null) {
                    return kardex.getUMedida();
                } else if (kardex.getProducto().getUnidad() != null) {
                    return kardex.getProducto().getUnidad().getDescripcion();
                }
                return null;
            case 4:
                return kardex.getProducto().getDescripcion();
            case 5:
                return kardex.getDescripcion();
            case 6:
                // A document described as X with number 15 shows as "X No. 15". Opening rows carry
                // no document, so their cell stays empty.
                if (kardex.getDocumento() != null) {
                    return kardex.getDocumento() + " No. " + kardex.getNumero();
                }
                return null;
            case 7:
                return kardex.getEntrada();
            case 8:
                return kardex.getSalida();
            case 9:
                return kardex.getSaldo();
            default:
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

    @SuppressWarnings("unchecked")
    public void cargarDatos(Date fecha1, Date fecha2) {
        // Running balance of the current warehouse and product, reset when either changes.
        double saldo = 0;
        Almacenes almacenanterior = null;
        Integer idanterior = null;

        // The list is replaced before the query runs, so an earlier load never mixes with this
        // one.
        detalleList = new ArrayList<>();

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Ordering by warehouse and product first keeps each group's rows together, which the
            // opening balance of each group depends on.
            Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE TYPE(d.idproducto) = :type AND d.idoperacion.fecha BETWEEN :fechaini AND :fechafin "
                    + "ORDER BY d.idoperacion.idalmacen, d.idproducto, d.idoperacion.fecha, d.idoperacion.fechacr, d.iddetallepk.orden", DetalleOperacion.class);
            // TYPE restricts the details to products of the SubProductos entity type.
            qr.setParameter("type", SubProductos.class);
            // BETWEEN includes both bounds.
            qr.setParameter("fechaini", fecha1);
            qr.setParameter("fechafin", fecha2);

            List<DetalleOperacion> resultList = qr.getResultList();
            for (DetalleOperacion detalle : resultList) {
                // A detail whose entrada equals salida moves no stock and produces no row.
                if (!detalle.getEntrada().equals(detalle.getSalida())) {
                    Almacenes almacen = detalle.getOperacion().getAlmacen();
                    // The first detail always opens a group because almacenanterior starts null. A
                    // warehouse change opens a new group even when the product id stays the same.
                    if (!almacen.equals(almacenanterior) || !detalle.getProducto().getIdproducto().equals(idanterior)) {
                        almacenanterior = almacen;
                        idanterior = detalle.getProducto().getIdproducto();
                        // The balance through the day before the group's first movement.
                        saldo = Tools.getSaldoAnterior(almacen, detalle.getProducto(), detalle.getOperacion().getFecha());

                        // The opening row takes the date of the group's first movement and gets
                        // its saldo from calcularSaldo with the balance just read.
                        KardexProductos kardex = new KardexProductos();
                        kardex.setAlmacen(almacen);
                        kardex.setProducto(detalle.getProducto());
                        kardex.setDescripcion("Saldo Anterior");
                        kardex.setFecha(detalle.getOperacion().getFecha());
                        kardex.calcularSaldo(saldo);
                        detalleList.add(kardex);
                    }

                    KardexProductos kardex = new KardexProductos();
                    kardex.setAlmacen(almacen);
                    kardex.setProducto(detalle.getProducto());

                    // Observations win when present; otherwise the text falls back by kind of
                    // operation, as in KardexArticulosTM.
                    String descripcion = detalle.getOperacion().getObservaciones();
                    if (descripcion == null || descripcion.isEmpty()) {
                        if (detalle.getOperacion() instanceof Compras) {
                            descripcion = "COMPRA";
                        } else if (detalle.getOperacion() instanceof Ventas) {
                            descripcion = "VENTA";
                        } else if (detalle.getOperacion() instanceof Traspasos) {
                            // A transfer is described by the operation's own text rather than a
                            // fixed label.
                            descripcion = detalle.getOperacion().toString();
                        } else {
                            descripcion = detalle.getOperacion().getTipo().toString();
                        }
                    }
                    kardex.setDescripcion(descripcion);

                    kardex.setFecha(detalle.getOperacion().getFecha());
                    if (detalle.getOperacion().getDocumento() != null) {
                        kardex.setDocumento(detalle.getOperacion().getDocumento().getDescripcion());
                        kardex.setNumero(detalle.getOperacion().getNumero());
                    }
                    // Only movement rows get a unit of their own; opening rows rely on the
                    // product's unit in getValueAt.
                    if (detalle.getUnidad() != null) {
                        kardex.setUMedida(detalle.getUnidad().getDescripcion());
                    }
                    // A row carries either an entry or an exit; entry wins when positive.
                    if (detalle.getEntrada() > 0) {
                        kardex.setEntrada(detalle.getEntrada());
                    } else {
                        kardex.setSalida(detalle.getSalida());
                    }
                    // calcularSaldo works the row's saldo out from the previous balance, and
                    // reading it back into saldo lets the next row of the same group build on it.
                    kardex.calcularSaldo(saldo);
                    saldo = kardex.getSaldo().doubleValue();

                    detalleList.add(kardex);
                }
            }
        } catch (Exception ex) {
            // On failure the error is only logged. The rows added before it stay in the table.
            Logger.getLogger(KardexSubProductosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The manager is closed even when the query or the loop fails.
            em.close();
        }
    }
}
