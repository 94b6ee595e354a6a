/*
 * Holds the filter grid of a bank conciliation view: two rows of six columns for account, saldo,
 * start date, document type, state and end date. The values live in this model's own fields rather
 * than in an entity. setValueAt updates a field and fires refreshes for it and any dependent
 * cells. Choosing an account recomputes saldo through Tools.getSaldoBanco. setCellEditor builds
 * the combo boxes and date pickers, and clearData resets the dates to the current system date.
 * Callers use isUpdate to check whether the filter is complete.
 */
package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import nescer.system.enu.TipoEstado;
import nescer.table.mod.DynamicComboModel;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SpanCellEditor;

import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.enu.TipoEstadoDoc;
import brimevel.stm.SistemaSTM;
import brimevel.utl.Tools;

public class ConciliacionesSpanModel extends SpanModel
{

    /**
     * Returned by getRowCount. It is set to 2 to match the two rows of the layout.
     */
    protected int rows;
    protected Bancos cuenta;
    protected TipoEstadoDoc estado;
    protected String tipodocs;
    protected Date fechaini, fechafin;
    /**
     * Derived value, read-only through addToNoEditableList. It is recomputed only when an account
     * is chosen.
     */
    protected Double saldo;

    public ConciliacionesSpanModel()
    {
        super(new String[]
        {
            "Col1", "Col2", "Col3",
            "Col4", "Col5", "Col6"
        });
        addToLabelMap(0, 0, " Cuenta:");
        addToDataMap(0, 1, "cuenta");
        addToLabelMap(0, 2, " Saldo:");
        addToDataMap(0, 3, "saldo");
        addToLabelMap(0, 4, " Fecha Inicial:");
        addToDataMap(0, 5, "fechaini");
        addToNoEditableList(0, 3);
        addToLabelMap(1, 0, " Tipo:");
        addToDataMap(1, 1, "tipodocs");
        addToLabelMap(1, 2, " Estado:");
        addToDataMap(1, 3, "estado");
        addToLabelMap(1, 4, " Fecha Final:");
        addToDataMap(1, 5, "fechafin");
        rows = 2;
        setCellEditor();
        clearData();
    }

    @Override
    public int getRowCount()
    {
        return rows;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        if(isLabelCell(row, column))
            return getLabelMap(row, column);
        String dato = getDataMap(row, column);
        if(dato==null)
            return null;
        switch(dato)
        {
            case "cuenta":
                return cuenta;
            case "saldo":
                return saldo;
            case "fechaini":
                return fechaini;
            case "fechafin":
                return fechafin;
            case "tipodocs":
                return tipodocs;
            case "estado":
                return estado;
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        String dato = getDataMap(row, column);
        if(dato!=null)
        switch(dato)
        {
            case "cuenta":
                cuenta = (Bancos) value;
                if(cuenta != null)
                    saldo = Tools.getSaldoBanco(cuenta, fechafin);
                else
                    saldo = null;
                fireTableCellUpdated(row, column);
                fireTableCellUpdated(0, 3);
                break;
            case "fechaini":
                fechaini = (Date) value;
                fireTableCellUpdated(row, column);
                break;
            case "fechafin":
                fechafin = (Date) value;
                fireTableCellUpdated(row, column);
                break;
            case "tipodocs":
                // Stores the combo text, either "Documentos Recibidos" or "Documentos Emitidos",
                // which getTipoDocumento returns.
                tipodocs = value.toString();
                fireTableCellUpdated(row, column);
                break;
            case "estado":
                estado = (TipoEstadoDoc) value;
                fireTableCellUpdated(row, column);
                // Choosing EN_COBRO sets both dates to the current system date and refreshes the
                // date cells and the saldo cell.
                if(estado == TipoEstadoDoc.EN_COBRO) {
                    fechaini = SistemaSTM.getInstance().getDate();
                    fechafin = fechaini;
                    fireTableCellUpdated(0, 3);
                    fireTableCellUpdated(0, 5);
                    fireTableCellUpdated(1, 5);
                }
                break;
        }
    }

    @Override
    public void clearData()
    {
        // cuenta and estado are not reset here. Only the type, the dates and saldo are reset.
        super.clearData();
        tipodocs=null;
        fechaini=SistemaSTM.getInstance().getDate();
        fechafin=fechaini;
        saldo = null;
    }

    public String getModelName()
    {
        return "DatosConciliacionBc";
    }
    public Bancos getCuenta()
    {
        return cuenta;
    }
    public TipoEstadoDoc getEstado()
    {
        return estado;
    }
    public Date getFechaIni()
    {
        return fechaini;
    }
    public Date getFechaFin()
    {
        return fechafin;
    }
    public String getTipoDocumento()
    {
        // Returns an empty string instead of null when no type has been chosen.
        if(tipodocs!=null)
            return tipodocs;
        return "";
    }
    public boolean isUpdate()
    {
        // Account, type and state must all be set. A null end date is accepted; otherwise the
        // start date must be set and not after it.
        if(cuenta!=null && tipodocs!=null && estado!=null && (fechafin==null || (fechaini!=null && fechaini.compareTo(fechafin)<=0)))
            return true;
        return false;
    }

    public void setCellEditor()
    {
        cellEditor = new SpanCellEditor();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try
        {
            Query qr;
            qr = em.createQuery("SELECT b FROM Bancos b WHERE b.estado = :estado ORDER BY b.nombrecuenta", Bancos.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            // The account combo box lists enabled banks ordered by nombrecuenta, through a
            // DynamicComboModel built on the query.
            cellEditor.setEditor(0, 1, new DefaultCellEditor(new JComboBox(new DynamicComboModel(qr))));
            cellEditor.setEditor(0, 5, new JDateChooserCellEditor());
            cellEditor.setEditor(1, 5, new JDateChooserCellEditor());
            JComboBox cmbtipo = new JComboBox(new String[]{"Documentos Recibidos", "Documentos Emitidos"});
            cellEditor.setEditor(1, 1, new DefaultCellEditor(cmbtipo));
            // Lists every TipoEstadoDoc value, EN_COBRO among them.
            JComboBox cmbope = new JComboBox(TipoEstadoDoc.values());
            cellEditor.setEditor(1, 3, new DefaultCellEditor(cmbope));
        } catch (Exception ex)
        {
            Logger.getLogger(ConciliacionesSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            em.close();
        }
    }
}
