/*
 * Builds a read-only Swing table of stock movements (kardex) for the articles, supplies and
 * subproducts of one warehouse over a date range. The constructor fixes the column layout from the
 * operation filter and, in filtered mode, from the session user's group. cargarDatos queries the
 * movement lines, turns each into a KardexProductos row and stores them in detalleList, which
 * getValueAt and getRowCount read. With no filter, rows carry a running balance that restarts for
 * each product after an opening-balance row; with a filter, rows carry a quantity and a cost-based
 * amount instead. cargarDatos must run before the table asks for rows, because detalleList is only
 * created there.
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

import brimevel.SBSesion;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoOperacion;
import brimevel.bns.KardexProductos;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.SubProductos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoUsuario;
import brimevel.utl.Tools;

public class KardexArticulosTM extends AbstractTableModel {

    /**
     * The length sets getColumnCount: 9 for the full kardex, 8 for a filtered view with no session
     * user or an administrator user, and 7 for other users, who get no amount column.
     */
    protected String[] columnNames;
    /**
     * Rows built by cargarDatos in query order; null until the first load.
     */
    List<KardexProductos> detalleList;
    /**
     * Null selects the full kardex with entrada, salida and saldo; ENTRADA keeps only lines with
     * entrada above zero, and any other value keeps only lines with salida above zero.
     */
    TipoOperacion tipo;
    /**
     * Optional document-type filter, which cargarDatos applies only when tipo is also set.
     */
    TipoDocumento tipod;

    public KardexArticulosTM() {
        this(null, null);
    }

    public KardexArticulosTM(TipoOperacion t) {
        this(t, null);
    }

    /**
     * The mode-dependent columns from 6 onward are filled first, and the columns 0 to 5 shared by
     * every layout are filled after them.
     */
    public KardexArticulosTM(TipoOperacion t, TipoDocumento td) {
        if (t == null) {
            this.columnNames = new String[9];

            this.columnNames[6] = "Entrada";
            this.columnNames[7] = "Salida";
            this.columnNames[8] = "Saldo";
        } else {
            if ((SBSesion.getInstance().getUsuario() == null) || ((SBSesion.getInstance().getUsuario() != null) && (SBSesion.getInstance().getUsuario().getGrupo().getTipo() == TipoUsuario.ADMINISTRADOR))) {
                this.columnNames = new String[8];
                this.columnNames[6] = "Cantidad";
                this.columnNames[7] = "Monto";
            } else {
                // Users outside the administrator group get a 7-column layout, so the amount
                // column is not part of their table.
                this.columnNames = new String[7];
                this.columnNames[6] = "Cantidad";
            }
        }

        this.columnNames[0] = "Fecha";
        this.columnNames[1] = "Codigo";
        this.columnNames[2] = "Unidad";
        this.columnNames[3] = "Producto";
        this.columnNames[4] = "Descripcion";
        this.columnNames[5] = "Documento";

        tipo = t;
        tipod = td;
    }

    @Override
    public String getColumnName(int column) {
        // A negative index returns an empty header instead of failing; an index past the layout's
        // length still throws.
        if (column >= 0) {
            return this.columnNames[column];
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class getColumnClass(int column) {
        // JTable picks renderers from these classes: in filtered mode column 7 is reported as
        // Double, and the other numeric columns as BigDecimal.
        switch (column) {
            case 0:
                return Date.class;
            case 6:
            case 7:
            case 8:
                if ((column == 7) && (tipo != null)) {
                    return Double.class;
                } else {
                    return BigDecimal.class;
                }
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        KardexProductos kardex = detalleList.get(row);
        switch (column) {
            case 0:
                return kardex.getFecha();
            case 1:
                // A derived product shows the code of the article it comes from, so derivatives
                // are listed under the parent's code.
                if (kardex.getProducto() instanceof Derivados) {
                    return ((Derivados) kardex.getProducto()).getArticulo().getCodigo();
                } else {
                    return kardex.getProducto().getCodigo();
                }
            case 2:
                // The unit recorded on the movement line takes precedence over the product's
                // default unit; with neither, the break falls through to null.
                if (kardex.getUMedida() != null) {
                    return kardex.getUMedida();
                } else if (kardex.getProducto().getUnidad() != null) {
                    return kardex.getProducto().getUnidad().getDescripcion();
                }
                break;
            case 3:
                // Only the full kardex swaps a derivative's description for its parent article's;
                // filtered views name the derivative itself.
                if ((tipo == null) && (kardex.getProducto() instanceof Derivados)) {
                    return ((Derivados) kardex.getProducto()).getArticulo().getDescripcion();
                } else {
                    return kardex.getProducto().getDescripcion();
                }
            case 4:
                return kardex.getDescripcion();
            case 5:
                if (kardex.getDocumento() != null) {
                    return kardex.getDocumento() + " No. " + kardex.getNumero();
                }
                break;
            case 6:
                // Columns 6 and 7 mean quantity and amount in filtered mode, and entrada and
                // salida in the full kardex.
                if (tipo != null) {
                    return kardex.getCantidad();
                } else {
                    return kardex.getEntrada();
                }
            case 7:
                if (tipo != null) {
                    return kardex.getMonto();
                } else {
                    return kardex.getSalida();
                }
            case 8:
                return kardex.getSaldo();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        // Reads detalleList directly, so a load must have happened first.
        return detalleList.size();
    }

    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * Replaces detalleList with new rows read through a fresh EntityManager, which is closed in
     * every case. One of five queries is chosen from tipo and tipod. Each query limits the product
     * type to Articulos, Insumos or SubProductos, the warehouse and the inclusive date range.
     * Sorting by product first, then operation date, creation time and line order, keeps each
     * product's lines together, and the balance logic below depends on that.
     */
    @SuppressWarnings("unchecked")
    public void cargarDatos(Almacenes almacen, Date fecha1, Date fecha2) {
        // Balance carried from row to row within one product in the full kardex.
        double saldo = 0;
        // Id of the product whose lines are being read; because it starts at 0, the first product
        // opens a group unless its id is 0.
        int idanterior = 0;

        detalleList = new ArrayList<KardexProductos>();

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            Query qr;
            if (tipo == null) {
                qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE (TYPE(d.idproducto) = :type1 OR TYPE(d.idproducto) = :type2 OR TYPE(d.idproducto) = :type3) AND d.idoperacion.fecha BETWEEN :fechaini AND :fechafin AND d.idoperacion.idalmacen = :almacen ORDER BY d.idproducto, d.idoperacion.fecha, d.idoperacion.fechacr, d.iddetallepk.orden", DetalleOperacion.class);
            } else if (tipo == TipoOperacion.ENTRADA) {
                if (tipod != null) {
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE (TYPE(d.idproducto) = :type1 OR TYPE(d.idproducto) = :type2 OR TYPE(d.idproducto) = :type3) AND d.idoperacion.iddocumento.tipo = :tipod AND d.idoperacion.fecha BETWEEN :fechaini AND :fechafin AND d.idoperacion.idalmacen = :almacen AND d.entrada > 0.0 ORDER BY d.idproducto, d.idoperacion.fecha, d.idoperacion.fechacr, d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("tipod", tipod.getValue());
                } else {
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE (TYPE(d.idproducto) = :type1 OR TYPE(d.idproducto) = :type2 OR TYPE(d.idproducto) = :type3) AND d.idoperacion.fecha BETWEEN :fechaini AND :fechafin AND d.idoperacion.idalmacen = :almacen AND d.entrada > 0.0 ORDER BY d.idproducto, d.idoperacion.fecha, d.idoperacion.fechacr, d.iddetallepk.orden", DetalleOperacion.class);
                }
            } else {
                if (tipod != null) {
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE (TYPE(d.idproducto) = :type1 OR TYPE(d.idproducto) = :type2 OR TYPE(d.idproducto) = :type3) AND d.idoperacion.iddocumento.tipo = :tipod AND d.idoperacion.fecha BETWEEN :fechaini AND :fechafin AND d.idoperacion.idalmacen = :almacen AND d.salida > 0.0 ORDER BY d.idproducto, d.idoperacion.fecha, d.idoperacion.fechacr, d.iddetallepk.orden", DetalleOperacion.class);
                    qr.setParameter("tipod", tipod.getValue());
                } else {
                    qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE (TYPE(d.idproducto) = :type1 OR TYPE(d.idproducto) = :type2 OR TYPE(d.idproducto) = :type3) AND d.idoperacion.fecha BETWEEN :fechaini AND :fechafin AND d.idoperacion.idalmacen = :almacen AND d.salida > 0.0 ORDER BY d.idproducto, d.idoperacion.fecha, d.idoperacion.fechacr, d.iddetallepk.orden", DetalleOperacion.class);
                }
            }
            // These parameters are common to every query; tipod is bound only in the branches
            // whose query uses it.
            qr.setParameter("type1", Articulos.class);
            qr.setParameter("type2", Insumos.class);
            qr.setParameter("type3", SubProductos.class);
            qr.setParameter("fechaini", fecha1);
            qr.setParameter("fechafin", fecha2);
            qr.setParameter("almacen", almacen);

            List<DetalleOperacion> resultList = qr.getResultList();
            if (!resultList.isEmpty()) {
                for (DetalleOperacion detalle : resultList) {
                    // Lines whose entrada equals salida, for example both zero, are skipped
                    // entirely and cannot open a product group.
                    if (!detalle.getEntrada().equals(detalle.getSalida())) {

                        // With results sorted by product, a changed id marks that product's first
                        // line. Its opening balance comes from Tools.getSaldoAnterior for the
                        // warehouse, the product and the date of that first movement, and is shown
                        // as a "Saldo Anterior" row ahead of the movement.
                        if ((tipo == null) && (idanterior != detalle.getProducto().getIdproducto())) {

                            idanterior = detalle.getProducto().getIdproducto();
                            saldo = Tools.getSaldoAnterior(detalle.getOperacion().getAlmacen(), detalle.getProducto(), detalle.getOperacion().getFecha());

                            KardexProductos kardex = new KardexProductos();
                            kardex.setProducto(detalle.getProducto());
                            kardex.setDescripcion("Saldo Anterior");
                            kardex.setFecha(detalle.getOperacion().getFecha());
                            kardex.calcularSaldo(saldo);

                            detalleList.add(kardex);
                        }

                        KardexProductos kardex = new KardexProductos();
                        // A line tied to a derivative shows the derivative, while grouping and the
                        // opening balance above use the base product.
                        if (detalle.getDerivado() != null) {
                            kardex.setProducto(detalle.getDerivado());
                        } else {
                            kardex.setProducto(detalle.getProducto());
                        }

                        // Observations are used as the description when present; the checks below
                        // supply a label only when they are null or empty.
                        String descripcion = detalle.getOperacion().getObservaciones();

                        // Order matters: a purchase, sale or transfer is labelled from its
                        // operation class first, a client credit note becomes "DEVOLUCION", and
                        // anything else falls back to the operation type's text.
                        if ((detalle.getOperacion() instanceof Compras) && (detalle.getOperacion().getObservaciones() == null || detalle.getOperacion().getObservaciones().isEmpty())) {
                            descripcion = "COMPRA";
                        } else if ((detalle.getOperacion() instanceof Ventas) && (detalle.getOperacion().getObservaciones() == null || detalle.getOperacion().getObservaciones().isEmpty())) {
                            descripcion = "VENTA";
                        } else if ((detalle.getOperacion() instanceof Traspasos) && (detalle.getOperacion().getObservaciones() == null || detalle.getOperacion().getObservaciones().isEmpty())) {
                            descripcion = detalle.getOperacion().toString();
                        } else if ((detalle.getOperacion().getDocumento() != null) && (detalle.getOperacion().getDocumento().getTipo() == TipoDocumento.NOTA_CREDITO_CL) && (detalle.getOperacion().getObservaciones() == null || detalle.getOperacion().getObservaciones().isEmpty())) {
                            descripcion = "DEVOLUCION";
                        } else if (descripcion == null || descripcion.isEmpty()) {
                            descripcion = detalle.getOperacion().getTipo().toString();
                        }
                        kardex.setDescripcion(descripcion);

                        kardex.setFecha(detalle.getOperacion().getFecha());
                        // Document name and number are copied only when the operation has a
                        // document; otherwise column 5 stays empty.
                        if (detalle.getOperacion().getDocumento() != null) {
                            kardex.setDocumento(detalle.getOperacion().getDocumento().getDescripcion());
                            kardex.setNumero(detalle.getOperacion().getNumero());
                        }
                        if (detalle.getUnidad() != null) {
                            kardex.setUMedida(detalle.getUnidad().getDescripcion());
                        }
                        // Each line counts on one side only: entrada when it is positive, salida
                        // otherwise.
                        if (detalle.getEntrada() > 0) {
                            kardex.setEntrada(detalle.getEntrada());
                        } else {
                            kardex.setSalida(detalle.getSalida());
                        }
                        kardex.setCantidad(detalle.getCantidad().doubleValue());

                        // In the full kardex, each row computes its balance from the carried
                        // value, and that result becomes the carried value for the next row of the
                        // same product. Filtered views keep no balance and compute an amount from
                        // the line cost instead.
                        if (tipo == null) {
                            kardex.calcularSaldo(saldo);
                            saldo = kardex.getSaldo().doubleValue();
                        } else {
                            kardex.setCosto(detalle.getCosto());
                            kardex.calcularMonto();
                        }

                        detalleList.add(kardex);
                    }
                }
            }
        } catch (Exception ex) {
            // On failure the rows added before it are dropped, and the error is logged and passed
            // to the caller.
            detalleList.clear();
            Logger.getLogger(KardexArticulosTM.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        } finally {
            em.close();
        }
    }
}
