package brimevel.rpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import nescer.system.utl.NsrTools;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.bns.KardexCostos;
import brimevel.utl.Tools;

/**
 * Valued kardex of a warehouse: every movement of every product with its quantity, the running
 * balance and the cost, valued with the system's costing method by Tools.getKardexAlmacen. Only
 * the movements of the chosen dates are listed; the earlier ones still count for the balances.
 * Columns are matched by index.
 */
public class KardexAlmacenTM extends AbstractTableModel {

    protected String[] columnNames = new String[11];
    List<KardexCostos> kardexList;

    public KardexAlmacenTM() {
        columnNames[0] = "Fecha";
        columnNames[1] = "Codigo";
        columnNames[2] = "Producto";
        columnNames[3] = "Descripcion";
        columnNames[4] = "Documento";
        columnNames[5] = "Entrada";
        columnNames[6] = "Salida";
        columnNames[7] = "Saldo";
        columnNames[8] = "Costo";
        columnNames[9] = "Costo Entrada";
        columnNames[10] = "Costo Salida";
        // Starts empty so the table can render before any load.
        kardexList = new ArrayList<>();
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
        switch (column) {
            case 0:
                return Date.class;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return Double.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        KardexCostos kardex = kardexList.get(row);
        switch (column) {
            case 0:
                return kardex.getFecha();
            case 1:
                return kardex.getProducto().getCodigo();
            case 2:
                return kardex.getProducto().getDescripcion();
            case 3:
                return kardex.getDescripcion();
            case 4:
                return kardex.getDocumento();
            case 5:
                return kardex.getEntrada();
            case 6:
                return kardex.getSalida();
            case 7:
                return kardex.getSaldo();
            case 8:
                return kardex.getCosto();
            case 9:
                return kardex.getCostoEntrada();
            case 10:
                return kardex.getCostoSalida();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
    }

    @Override
    public int getRowCount() {
        return kardexList.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Builds the kardex of the whole history of the warehouse, so balances and lot costs are
     * right, and keeps the rows dated from fecha1 to fecha2, calendar days included. A product
     * that moved before fecha1 starts with a "Saldo Anterior" row holding the balance it had.
     */
    public void cargarDatos(Almacenes almacen, Date fecha1, Date fecha2) {
        kardexList = new ArrayList<>();
        try {
            List<KardexCostos> resultList = Tools.getKardexAlmacen(almacen, Sistema.getInstance().getMetodoCosto());
            // The rows of one product come together, ordered by date. anterior is the product's
            // last row before fecha1, cleared once its opening row has been added.
            KardexCostos anterior = null;
            Integer idanterior = null;
            for (KardexCostos kardex : resultList) {
                if (!kardex.getProducto().getIdproducto().equals(idanterior)) {
                    idanterior = kardex.getProducto().getIdproducto();
                    anterior = null;
                }
                if (NsrTools.compareDates(kardex.getFecha(), fecha1) < 0) {
                    anterior = kardex;
                } else if (NsrTools.compareDates(kardex.getFecha(), fecha2) <= 0) {
                    if (anterior != null) {
                        KardexCostos saldoanterior = new KardexCostos();
                        saldoanterior.setProducto(anterior.getProducto());
                        saldoanterior.setDescripcion("Saldo Anterior");
                        saldoanterior.setFecha(kardex.getFecha());
                        saldoanterior.setSaldo(anterior.getSaldo());
                        saldoanterior.setTotal(anterior.getTotal());
                        kardexList.add(saldoanterior);
                        anterior = null;
                    }
                    kardexList.add(kardex);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(KardexAlmacenTM.class.getName()).log(Level.SEVERE, null, ex);
            kardexList = new ArrayList<>();
            throw new IllegalStateException("No se pudo cargar el kardex del almacen", ex);
        }
    }
}
