/*
 * Lists card payment documents held in a cash register, in one of two modes. In the plain mode
 * there are four editable columns. In the check mode the table adds date and selection columns,
 * and only the selection can be edited. Rows are loaded either from a register's open card
 * balances up to a date (unselected) or from one register operation (preselected). The selection
 * drives the totals and the selected list, and isCheck reports whether the last edit was a
 * selection toggle.
 */
package brimevel.tbm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.com.DBM;
import brimevel.ent.TarjetasC;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoTarjeta;
import brimevel.stm.SistemaSTM;

public class TarjetasCTableModel extends DynamicTableModel {

    boolean check;
    /**
     * Reset on every cell edit and set only by a change to the selection column.
     */
    boolean isCheck;

    /**
     * The check flag fixes the column count at construction: 6 columns with Fecha and Seleccion,
     * or 4 without.
     */
    public TarjetasCTableModel(boolean check) {
        setVarList(TarjetasC.class, DBM.getDataBaseManager(), false);
        this.check = check;
        isCheck = false;
        if (check) {
            columnNames = new String[6];
            columnNames[4]="Fecha";
            columnNames[5]="Seleccion";
        } else {
            columnNames = new String[4];
        }
        columnNames[0]="Tipo";
        columnNames[1]="No.Operacion";
        columnNames[2]="Referencia";
        columnNames[3]="Monto";
        columnTitles = columnNames;
        setIdKey("iddocpago");
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // In check mode only column 5 (Seleccion) is editable. Otherwise every column is editable.
        // Nothing is editable when the model is read-only.
        return (!isReadOnly() && (!check || check && column == 5));
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return Long.class;
            case 3:
                return Double.class;
            case 4:
                return Date.class;
            case 5:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        TarjetasC tarjeta = (TarjetasC) dataList.get(row).getObject();

        switch (column) {
            case 0:
                return tarjeta.getTipo();
            case 1:
                return tarjeta.getNumero();
            case 2:
                return tarjeta.getObservaciones();
            case 3:
                return tarjeta.getMonto();
            case 4:
                return tarjeta.getFecha();
            case 5:
                return tarjeta.isSelect();

        }
        return null;
    }

    /**
     * Column 4 (Fecha) has no case, so an edit to it changes nothing.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        TarjetasC tarjeta = (TarjetasC) dataList.get(row).getObject();
        isCheck = false;
        switch (column) {
            case 0:
                tarjeta.setTipo((TipoTarjeta) value);
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case 1:
                // The operation number is parsed as a long, so "1234" stores 1234. Non-numeric
                // text throws NumberFormatException.
                tarjeta.setNumero(Long.parseLong(value.toString()));
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case 2:
                tarjeta.setObservaciones(value.toString());
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case 3:
                tarjeta.setMonto(Double.parseDouble(value.toString()));
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
            case 5:
                tarjeta.setSelect((Boolean) value);
                setUpdate(row);
                isCheck = true;
                fireTableCellUpdated(row, column);
                break;

        }
    }

    //cargar las opciones de pago de los documentos generados en la misma caja
    public void cargarDatos(Cajas caja, Date fecha) {
        // The table is emptied first, so if the query fails the table stays empty and the error is
        // only logged.
        clearData();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Groups the register's card movements up to the given date and keeps only documents
            // whose summed income minus outgo is positive. For example, a document with 100 in and
            // 100 out nets 0 and is left out, while 100 in and 40 out nets 60 and is listed.
            Query qr = em.createQuery("SELECT m.iddocpago FROM MovCaja m "
                    + "WHERE m.iddocpago IS NOT NULL AND m.idcaja = :caja AND TYPE(m.iddocpago) = :type "
                    + "AND m.fecha <= :fecha "
                    + "GROUP BY m.iddocpago "
                    + "HAVING SUM(m.ingreso - m.egreso) > 0", TarjetasC.class);

            qr.setParameter("caja", caja);
            qr.setParameter("type", TarjetasC.class);
            qr.setParameter("fecha", fecha);
            List<TarjetasC> tarjetaslist = qr.getResultList();

            for (TarjetasC tarjeta : tarjetaslist) {
                tarjeta.setSelect(false);
                // Loaded rows use the NONE state, so they count as unchanged until they are
                // edited.
                addRow(tarjeta, DataState.NONE);
            }
        } catch (Exception ex) {
            Logger.getLogger(TarjetasCTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    //cargar las opciones de pago de la operacion de caja
    public void cargarDatos(OperacionesCaja operacion) {
        clearData();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.clear();
            // Takes the card documents of this operation within the operation's own register,
            // ordered by the movement order field.
            Query qr = em.createQuery("SELECT m.iddocpago FROM MovCaja m "
                    + "WHERE m.iddocpago IS NOT NULL AND m.idoperacion = :operacion "
                    + "AND m.idcaja = :caja AND TYPE(m.iddocpago) = :type "
                    + "ORDER BY m.idmovcajapk.orden", TarjetasC.class);

            qr.setParameter("operacion", operacion);
            qr.setParameter("caja", operacion.getCaja());
            qr.setParameter("type", TarjetasC.class);
            List<TarjetasC> tarjetaslist = qr.getResultList();

            for (TarjetasC tarjeta : tarjetaslist) {
                // These rows come preselected, so getMontoCheck initially equals the operation's
                // total.
                tarjeta.setSelect(true);
                addRow(tarjeta, DataState.NONE);
            }
        } catch (Exception ex) {
            Logger.getLogger(TarjetasCTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The entity manager is created per call and closed here even when the query fails.
            em.close();
        }
    }

    /**
     * Clears the rows, stores the COBRADO status value and the current system date as the estado
     * and fecha parameter fields, then adds one blank row in the EMPTY state for entry.
     */
    public void inicializarDatos() {
        clearData();
        setParameterField("estado", TipoEstadoDoc.COBRADO.getValue());
        setParameterField("fecha", SistemaSTM.getInstance().getDate());
        addRow(new TarjetasC(), DataState.EMPTY);
    }

    /**
     * Sums the amount of every row, whether or not it is selected.
     */
    public double getMonto() {
        double monto = 0;
        List<TarjetasC> tarjetaslist = getDataList();
        for (TarjetasC tarjetas : tarjetaslist) {
            monto = monto + tarjetas.getMonto();
        }
        return monto;
    }

    /**
     * Sums only the selected rows. For example, rows of 50 and 30 with only the first selected
     * give 50.
     */
    public double getMontoCheck() {
        double monto = 0;
        List<TarjetasC> tarjetaslist = getDataList();
        for (TarjetasC tarjeta : tarjetaslist) {
            if (tarjeta.isSelect()) {
                monto = monto + tarjeta.getMonto();
            }
        }
        return monto;
    }

    /**
     * Returns a new list of the selected rows in table order. An empty list means nothing is
     * selected.
     */
    public List<TarjetasC> getTarjetasSelect() {
        List<TarjetasC> resultlist = new ArrayList<>();
        List<TarjetasC> tarjetaslist = getDataList();
        for (TarjetasC tarjeta : tarjetaslist) {
            if (tarjeta.isSelect()) {
                resultlist.add(tarjeta);
            }
        }
        return resultlist;
    }

    public boolean isCheck() {
        return isCheck;
    }
}
