/*
 * Backs a two-row, seven-column form that edits one Entregas delivery. Row 0 holds the document,
 * its number and the date, and row 1 holds the delivery type, the delivery unit and the warehouse.
 * Each cell maps to a data key, so getValueAt and setValueAt read or write either the Entregas
 * object or the model's own tipo and almacen fields. setCellEditor loads enabled documents,
 * warehouses and units into combo editors. setDocsEditor swaps the document combo whenever tipo
 * changes, picks its first entry and refills the number from that document's correlativo. The
 * constructor must set tipo before calling setCellEditor, because the document combo is chosen by
 * tipo.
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
import nescer.table.utl.SpanCellEditor;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.com.DBM;
import brimevel.ent.Entregas;
import brimevel.ent.UnidadesEntrega;
import brimevel.enu.TipoEntrega;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.Tools;

public class EntregasSpanModel extends SpanModel {

    /**
     * Sale and credit-sale documents, headed by a null entry; this combo is installed when tipo is
     * not DESPACHO.
     */
    JComboBox cmbDocsVn;
    /**
     * Dispatch documents only; this combo is installed when tipo is DESPACHO.
     */
    JComboBox cmbDocsDs;
    /**
     * Last chosen document, kept on the model so clearData can put it back on the delivery after
     * the base reset.
     */
    private Documentos documento;
    private Almacenes almacen;
    /**
     * Held only for callers through getOperacion and setOperacion; clearData sets it back to null.
     */
    private OperacionesCaja operacion;
    private TipoEntrega tipo;
    private boolean isEdicion;
    /**
     * Becomes true once a number has been typed into cell (0,2); clearData sets it back to false.
     */
    private boolean isNumDoc;

    public EntregasSpanModel() {

        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6", "Col7"}, Entregas.class);

        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numerodoc");

        addToLabelMap(0, 3, "");
        addToSpanMap(0, 3, 2);

        addToLabelMap(0, 5, " Fecha:");
        addToDataMap(0, 6, "fecha");

        addToLabelMap(1, 0, " Operación a realizar:");
        addToDataMap(1, 1, "tipo");
        addToLabelMap(1, 2, " Unidad de Entrega:");
        addToDataMap(1, 3, "unidade");
        addToLabelMap(1, 4, "");
        addToLabelMap(1, 5, " Almacen:");
        addToDataMap(1, 6, "almacen");

        // Starts empty so that, when there is no dispatch document, setDocsEditor leaves the
        // delivery without a document.
        documento = null;

        // Set before setCellEditor so that the dispatch combo is installed first and the unit cell
        // starts out editable.
        tipo = TipoEntrega.DESPACHO;

        setCellEditor();
        // Runs after setCellEditor, so the date is filled in and the document chosen by
        // setDocsEditor is applied again to the delivery.
        clearData();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (isReadOnly()) {
            return false;
        }
        // The delivery unit can only be picked for a dispatch; for any other type the cell is
        // locked, and setValueAt also clears the unit on LIQUIDACION.
        if ((row == 1) && (column == 3)) {
            return (tipo == TipoEntrega.DESPACHO);
        } else {
            return super.isCellEditable(row, column);
        }
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int column) {

        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }

        String dato = getDataMap(row, column);

        if (dato == null) {
            return null;
        }

        // Keys come from the data map built in the constructor; tipo and almacen live on the model
        // and the rest on the Entregas object.
        switch (dato) {
            case "documento":
                return getEntrega().getDocumento();

            case "numerodoc":
                return getEntrega().getNumero();

            case "fecha":
                return getEntrega().getFecha();

            case "observaciones":
                return getEntrega().getObservaciones();

            case "tipo":
                return tipo;

            case "almacen":
                return almacen;

            case "unidade":
                return getEntrega().getUnidad();

            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        String dato = getDataMap(row, column);
        if (dato == null) {
            return;
        }
        switch (dato) {
            // Choosing a document resets the number to that document's correlativo and replaces
            // any number typed before; a null value clears both the document and the number.
            case "documento":
                if (value != null) {
                    documento = (Documentos) value;
                } else {
                    documento = null;
                }
                setDocumento(documento);
                break;
            case "numerodoc":
                // Non-numeric text or a null value is ignored and the number stays.
                Long tecleado = Tools.numeroTexto(value);
                // A valid number also sets isNumDoc, so callers can tell a typed number from a
                // correlativo.
                if (tecleado != null) {
                    getEntrega().setNumero(tecleado);
                    isNumDoc = true;
                }
                fireTableCellUpdated(row, column);
                break;
            case "fecha":
                getEntrega().setFecha((Date) value);
                fireTableCellUpdated(row, column);
                break;

            case "tipo":
                // Changing the type swaps the document combo and selects its first entry, so the
                // number refreshes as well.
                tipo = (TipoEntrega) value;
                setDocsEditor();
                // For LIQUIDACION the unit is cleared and cell (1,3) repainted, since that cell is
                // no longer editable.
                if (tipo == TipoEntrega.LIQUIDACION) {
                    getEntrega().setUnidad(null);
                    fireTableCellUpdated(1, 3);
                }
                fireTableCellUpdated(row, column);
                break;
            case "almacen":
                almacen = (Almacenes) value;
                fireTableCellUpdated(row, column);
                break;
            case "unidade":
                getEntrega().setUnidad((UnidadesEntrega) value);
                fireTableCellUpdated(row, column);
                break;
            case "observaciones":
                if (value != null) {
                    getEntrega().setObservaciones(value.toString());
                } else {
                    getEntrega().setObservaciones(null);
                }
                fireTableCellUpdated(row, column);
                break;
        }
    }

    @Override
    public void clearData() {
        super.clearData();
        isNumDoc = false;
        // Each clear starts the date from the system date supplied by SistemaSTM.
        getEntrega().setFecha(SistemaSTM.getInstance().getDate());
        // Re-applies the remembered document, so its correlativo fills the number again after the
        // base clear.
        if (documento != null) {
            setDocumento(documento);
        }
        isEdicion = false;
        operacion = null;
    }

    public String getModelName() {
        return "DatosEntrega";
    }

    public void setEntrega(Entregas entrega) {
        super.setObject(entrega);
    }

    public Entregas getEntrega() {
        return (Entregas) super.getObject();
    }

    public Almacenes getAlmacen() {
        return almacen;
    }

    public void setAlmacen(Almacenes almacen) {
        this.almacen = almacen;
    }

    public UnidadesEntrega getUnidadEntrega() {
        return getEntrega().getUnidad();
    }

    public Documentos getDocumento() {
        return getEntrega().getDocumento();
    }

    public Long getNumero() {
        return getEntrega().getNumero();
    }

    public Date getFecha() {
        return getEntrega().getFecha();
    }

    public TipoEntrega getTipo() {
        return tipo;
    }

    public void setEdicion(boolean value) {
        isEdicion = value;
    }

    public boolean isEdicion() {
        return isEdicion;
    }

    public OperacionesCaja getOperacion() {
        return operacion;
    }

    public void setOperacion(OperacionesCaja operacion) {
        this.operacion = operacion;
    }

    public boolean isNumDoc() {
        return isNumDoc;
    }

    public void setNumDoc(boolean value) {
        isNumDoc = value;
    }

    /**
     * Uses one EntityManager for the three queries and closes it in finally. If any step throws,
     * the exception is logged and the editors after that point are not installed.
     */
    public void setCellEditor() {

        cellEditor = new SpanCellEditor();

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try {

            Query qr = em.createQuery("SELECT d FROM Documentos d "
                    + "WHERE (d.tipo = :tipo1 OR d.tipo = :tipo2 OR d.tipo = :tipo3) AND d.estado = :estado "
                    + "ORDER BY d.descripcion", Documentos.class);
            // Only enabled documents of the three types are listed, sorted by descripcion.
            qr.setParameter("tipo1", TipoDocumento.DESPACHO.getValue());
            qr.setParameter("tipo2", TipoDocumento.VENTA.getValue());
            qr.setParameter("tipo3", TipoDocumento.VENTA_CREDITO.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

            List<Documentos> docslist = qr.getResultList();

            cmbDocsDs = new JComboBox<>();
            cmbDocsVn = new JComboBox<>();

            // The leading null lets a sale-type delivery go without a document. Because
            // setDocsEditor takes item 0, switching to a non-dispatch type always selects null,
            // and setDocumento(null) then clears both the document and the number.
            cmbDocsVn.addItem(null);

            for (Documentos docm : docslist) {
                // Dispatch documents go to one combo; all others from the query go to the sale
                // combo.
                if (docm.getTipo() == TipoDocumento.DESPACHO) {
                    cmbDocsDs.addItem(docm);
                } else {
                    cmbDocsVn.addItem(docm);
                }
            }

            // Needs both document combos filled and tipo already set.
            setDocsEditor();

            JComboBox comboa = new JComboBox<>();

            qr = em.createQuery("SELECT a FROM Almacenes a "
                    + "WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

            List<Almacenes> almalist = qr.getResultList();

            for (Almacenes alma : almalist) {
                comboa.addItem(alma);
            }

            cellEditor.setEditor(1, 6, new DefaultCellEditor(comboa));

            // A warehouse is preselected only when exactly one is enabled; with none or with
            // several, almacen keeps its current value.
            if (comboa.getItemCount() == 1) {
                almacen = (Almacenes) comboa.getItemAt(0);
            }

            JComboBox combou = new JComboBox<>();

            qr = em.createQuery("SELECT u FROM UnidadesEntrega u "
                    + "WHERE u.estado = :estado ORDER BY u.descripcion", UnidadesEntrega.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

            List<UnidadesEntrega> unilist = qr.getResultList();

            for (UnidadesEntrega uni : unilist) {
                combou.addItem(uni);
            }

            cellEditor.setEditor(1, 3, new DefaultCellEditor(combou));

            // The type editor offers every TipoEntrega value.
            cellEditor.setEditor(1, 1, new DefaultCellEditor(new JComboBox(TipoEntrega.values())));

            cellEditor.setEditor(0, 6, new JDateChooserCellEditor());

        } catch (Exception ex) {
            Logger.getLogger(EntregasSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Example: with tipo DESPACHO and two dispatch documents, the first one by descripcion becomes
     * documento and its correlativo becomes the number. If the dispatch combo is empty, documento
     * keeps its previous value.
     */
    private void setDocsEditor() {
        if (tipo == TipoEntrega.DESPACHO) {
            cellEditor.setEditor(0, 1, new DefaultCellEditor(cmbDocsDs));

            if (cmbDocsDs.getItemCount() > 0) {
                documento = (Documentos) cmbDocsDs.getItemAt(0);
            }

        } else {
            cellEditor.setEditor(0, 1, new DefaultCellEditor(cmbDocsVn));

            if (cmbDocsVn.getItemCount() > 0) {
                documento = (Documentos) cmbDocsVn.getItemAt(0);
            }

        }
        setDocumento(documento);
        fireTableCellUpdated(0, 1);
        fireTableCellUpdated(0, 2);
    }

    private void setDocumento(Documentos documento) {
        setDocumento(documento, null);
    }

    /**
     * A non-null numero overrides the correlativo, but the one-argument overload always passes
     * null, so every call in this class takes the correlativo.
     */
    private void setDocumento(Documentos documento, Long numero) {
        if (documento != null) {
            getEntrega().setDocumento(documento);
            if (numero != null) {
                getEntrega().setNumero(numero);
            } else {
                getEntrega().setNumero(documento.getCorrelativo());
            }
        } else {
            getEntrega().setDocumento(null);
            getEntrega().setNumero(null);
        }
        fireTableCellUpdated(0, 1);
        fireTableCellUpdated(0, 2);
    }

}
