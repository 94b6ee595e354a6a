/*
 * Backs a three-row, six-column form that edits one OperacionesCaja entity. Label cells hold
 * captions, and data cells hold a key that getValueAt and setValueAt turn into either an entity
 * property or the model's own gasto and saldo fields. The constructor lays out the grid,
 * setCellEditor installs the combo, date and search editors, and clearData resets the entity to
 * the system date and the OPERADO state. The balance row exists only when isSaldo was set in the
 * constructor, and setSaldoCaja recomputes the balance after a cash-box change or a reset.
 */
package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import nescer.system.enu.TipoEstado;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.SBSesion;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.com.DBM;
import brimevel.ent.Gastos;
import brimevel.ent.MovCaja;
import brimevel.enu.TipoPago;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoUsuario;
import brimevel.tbm.SearchGastosTableModel;
import brimevel.utl.Tools;

public final class OperacionCajaSpanModel extends SpanModel {

    /**
     * Returned by getRowCount. Only the second constructor sets it, to 3, so a model built with
     * the first constructor reports zero rows.
     */
    protected int rows;
    /**
     * Chosen expense, kept on the model rather than on the operation; callers read it through
     * getGasto.
     */
    protected Gastos gasto;
    /**
     * Cash-box balance shown at (1,3). It is null after clearData until setSaldoCaja finds a box
     * and a date while isSaldo is true.
     */
    private Double saldo;
    private boolean isSaldo;
    protected SearchGastosTableModel modeloGastos;

    public OperacionCajaSpanModel(String[] nomcols, Class dclass) {
        super(nomcols, dclass);
    }

    /**
     * dclass only decides whether the balance row is shown, since the entity class is always
     * OperacionesCaja. tipo decides whether (2,5) holds an expense picker.
     */
    public OperacionCajaSpanModel(Class dclass, TipoPago tipo) {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6"}, OperacionesCaja.class);
        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numero");
        addToLabelMap(0, 3, "");
        addToLabelMap(0, 4, " Fecha:");
        addToDataMap(0, 5, "fecha");

        addToLabelMap(1, 0, " Caja:");
        addToDataMap(1, 1, "caja");
        
        // the balance is only shown for cash movements to administrators or without a session user
        isSaldo = false;
        if(dclass.equals(MovCaja.class) && (SBSesion.getInstance().getUsuario() == null || 
                (SBSesion.getInstance().getUsuario() != null &&
                SBSesion.getInstance().getUsuario().getGrupo().getTipo() == TipoUsuario.ADMINISTRADOR))){
            addToLabelMap(1, 2, " Saldo:");
            addToDataMap(1, 3, "saldo");
            addToNoEditableList(1, 3);
            addToLabelMap(1, 4, "");
            // Lets the empty label cover columns 4 and 5 so the row still fills all six columns.
            addToSpanMap(1, 4, 2);
            isSaldo = true;
        }else{
            addToLabelMap(1, 2, "");
            // Without a balance, one empty label spans columns 2 through 5.
            addToSpanMap(1, 2, 4);
        }
            

        addToLabelMap(2, 0, " Descripción:");
        addToDataMap(2, 1, "descripcion");
        // The description covers columns 1 to 3, leaving 4 and 5 for the expense label and field.
        addToSpanMap(2, 1, 3);
        if(tipo == TipoPago.EGRESO){
            addToLabelMap(2, 4, " Gasto:");
            addToDataMap(2, 5, "gasto");
        }else{
            addToLabelMap(2, 4, "");
            addToSpanMap(2, 4, 2);
        }

        this.rows = 3;

        // clearData calls setSaldoCaja, so isSaldo must already be decided above before these two
        // calls run.
        setCellEditor();
        clearData();
    }

    @Override
    public int getRowCount() {
        return rows;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        // A cell with neither a caption nor a key yields null here.
        String dato = (String) getDataMap(row, column);

        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "documento":
                if (getOperacion().getDocumento() != null) {
                    return getOperacion().getDocumento().toString();
                }
                return null;
            case "numero":
                return getOperacion().getNumero();
            case "caja":
                if (getOperacion().getCaja() != null) {
                    return getOperacion().getCaja().getDescripcion();
                }
                return null;
            case "fecha":
                return getOperacion().getFecha();
            case "gasto":
                if (gasto != null) {
                    return gasto.getDescripcion();
                }
                return null;
            case "descripcion":
                return getOperacion().getDescripcion();
            // The balance is read-only: it is in the non-editable list and has no case in
            // setValueAt.
            case "saldo":
                return saldo;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // Keys without a case, such as "saldo", change nothing but still fire an update for the
        // cell.
        String dato = (String) getDataMap(row, column);
        if (dato != null) {
            switch (dato) {
                case "documento":
                    // Goes through setDocumento, so choosing a document also resets the number to
                    // that document's correlativo.
                    setDocumento((Documentos) value);
                    break;
                case "numero":
                    // Text that is not a whole number is ignored, and the number is left
                    // unchanged.
                    Long tecleado = Tools.numeroTexto(value);
                    if (tecleado != null) {
                        getOperacion().setNumero(tecleado);
                    }
                    break;
                case "descripcion":
                    getOperacion().setDescripcion(value.toString());
                    break;
                case "caja":
                    getOperacion().setCaja((Cajas) value);
                    // Only a change of box recomputes the balance; the date case below leaves
                    // saldo as it was.
                    setSaldoCaja();
                    break;
                case "gasto":
                    gasto = (Gastos) value;
                    break;
                case "fecha":
                    getOperacion().setFecha((Date) value);
                    break;
            }
            fireTableCellUpdated(row, column);
        }
    }

    @Override
    public void clearData() {
        super.clearData();
        gasto = null;
        saldo = null;
        // A reset operation takes the application's system date, not the machine clock.
        Date date = SistemaSTM.getInstance().getDate();
        getOperacion().setFecha(date);
        getOperacion().setEstado(TipoEstadoOpe.OPERADO);
        // saldo was just nulled, so it stays null unless the reset operation already has a box.
        setSaldoCaja();
    }

    @Override
    public String getModelName() {
        return "DatosOperacion";
    }

    public OperacionesCaja getOperacion() {
        return (OperacionesCaja) super.getObject();
    }

    public void setOperacion(OperacionesCaja operacion) {
        super.setObject(operacion);
    }

    public Gastos getGasto() {
        return gasto;
    }

    public void setGasto(Gastos gasto) {
        this.gasto = gasto;
    }

    public void cambiarEtiqueta(int row, int col, String label) {
        setLabelMap(row, col, label);
    }

    public void cambiarID(int row, int col, String iddato) {
        setDataMap(row, col, iddato);
    }

    /**
     * Each call builds a new SpanCellEditor and reloads the expense search data. If an exception
     * is thrown, it is logged and the editors not yet installed stay missing; for example, a
     * failed document query leaves no date or expense editor. Without session cash boxes, (1,1)
     * gets no combo editor.
     */
    public void setCellEditor() {
        cellEditor = new SpanCellEditor();

        modeloGastos = new SearchGastosTableModel();
        modeloGastos.cargarDatos();

        EntityManager em = null;
        try {
            em = DBM.getEntityManagerFactory().createEntityManager();
            Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("tipo", TipoDocumento.CAJA.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Documentos> resultlist = qr.getResultList();
            JComboBox combod = new JComboBox();
            for (Documentos documento : resultlist) {
                combod.addItem(documento);
            }
            // The combo items are Documentos objects, which is what setValueAt casts the edited
            // value to.
            cellEditor.setEditor(0, 1, new DefaultCellEditor(combod));
            
            if(SBSesion.getInstance().getCajas() != null){
                JComboBox combo = new JComboBox();
            
                List<Cajas> cajaslist = SBSesion.getInstance().getCajas();
                for (Cajas caja : cajaslist) {
                    combo.addItem(caja);
                }
                cellEditor.setEditor(1, 1, new DefaultCellEditor(combo));
            }

            cellEditor.setEditor(0, 5, new JDateChooserCellEditor());
            cellEditor.setEditor(2, 5, new SearchCellEditor(modeloGastos));
        } catch (Exception ex) {
            Logger.getLogger(OperacionCajaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // em stays null when creating it failed, so there is nothing to close.
            if (em != null) {
                em.close();
            }
        }
    }

    private void setDocumento(Documentos documento) {
        setDocumento(documento, null);
    }

    private void setDocumento(Documentos documento, Long numero) {
        // A null document is ignored, leaving both the document and the number unchanged.
        if (documento != null) {
            getOperacion().setDocumento(documento);
            if (numero != null) {
                getOperacion().setNumero(numero);
            } else {
                // With no explicit number, the document's correlativo becomes the operation
                // number.
                getOperacion().setNumero(documento.getCorrelativo());
            }
            // Both the document cell and the number cell changed, so both are refreshed.
            fireTableCellUpdated(0, 1);
            fireTableCellUpdated(0, 2);
        }
    }
    
    /**
     * When a condition fails, saldo keeps its previous value instead of being cleared.
     */
    private void setSaldoCaja() {
        if(isSaldo && getOperacion().getCaja() != null && getOperacion().getFecha() != null)
            saldo = Tools.getSaldoCaja(getOperacion().getCaja(), getOperacion().getFecha());
    }
}
