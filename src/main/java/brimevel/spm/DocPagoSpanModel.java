package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.table.spn.SpanModel;
import nescer.table.utl.SpanCellEditor;

import brimevel.ent.ChequesC;
import brimevel.ent.DocumentosPago;
import brimevel.ent.Entidades;
import brimevel.utl.Tools;

/**
 * Two-row form of one payment document (a cheque: bank, number, date, amount, observations),
 * shown in a dialog. The document is not written here: the caller keeps it with the movement it
 * pays, and is saved with it.
 */
public class DocPagoSpanModel extends SpanModel {

    public DocPagoSpanModel(Class docclass) {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6"}, docclass);
        addToLabelMap(0, 0, " Banco:");
        addToDataMap(0, 1, "entidad");
        addToLabelMap(0, 2, " Número:");
        addToDataMap(0, 3, "numero");
        addToLabelMap(0, 4, " Fecha:");
        addToDataMap(0, 5, "fecha");

        addToLabelMap(1, 0, " Monto:");
        addToDataMap(1, 1, "monto");
        addToLabelMap(1, 2, " Observaciones:");
        addToDataMap(1, 3, "observaciones");
        // The observations fill columns 3 to 5.
        addToSpanMap(1, 3, 3);

        setCellEditor();
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int column) {
        DocumentosPago docpago = getDocPago();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "entidad":
                if (docpago instanceof ChequesC && ((ChequesC) docpago).getEntidad() != null) {
                    return ((ChequesC) docpago).getEntidad().getDescripcion();
                }
                return null;
            case "numero":
                return docpago.getNumero();
            case "fecha":
                return docpago.getFecha();
            case "monto":
                return docpago.getMonto();
            case "observaciones":
                return docpago.getObservaciones();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        DocumentosPago docpago = getDocPago();
        String dato = getDataMap(row, column);
        if (dato == null) {
            return;
        }
        switch (dato) {
            case "entidad":
                if (docpago instanceof ChequesC) {
                    ((ChequesC) docpago).setEntidad((Entidades) value);
                }
                break;
            case "numero":
                // Non-numeric text is ignored and keeps the number.
                Long tecleado = Tools.numeroTexto(value);
                if (tecleado != null) {
                    docpago.setNumero(tecleado);
                }
                break;
            case "fecha":
                docpago.setFecha((Date) value);
                break;
            case "monto":
                // On a new document, the amount is also the whole balance still to be collected.
                docpago.setMonto(Double.parseDouble(value.toString()));
                if (docpago.getIddocpago() == null) {
                    docpago.setSaldo(docpago.getMonto());
                }
                break;
            case "observaciones":
                docpago.setObservaciones(value != null ? value.toString() : null);
                break;
        }
        fireTableCellUpdated(row, column);
    }

    public DocumentosPago getDocPago() {
        return (DocumentosPago) super.getObject();
    }

    /**
     * The bank, the number and a positive amount are required; the first one missing is told to
     * the user.
     */
    @Override
    public boolean isUpdate() {
        DocumentosPago docpago = getDocPago();
        String mensaje = null;
        if (docpago instanceof ChequesC && ((ChequesC) docpago).getEntidad() == null) {
            mensaje = "Debe seleccionar un Banco.";
        } else if (docpago.getNumero() == null) {
            mensaje = "Debe asignar un Número.";
        } else if (docpago.getMonto() == null || docpago.getMonto() <= 0) {
            mensaje = "Debe asignar un Monto.";
        }
        if (mensaje != null) {
            JOptionPane.showMessageDialog(null, mensaje, "Aviso", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Nothing is written: a new document only gets its balance, the full amount when it has none
     * yet, and is stored by the caller together with its movement.
     */
    @Override
    public void Save() {
        if (getDocPago().getIddocpago() == null && getDocPago().getSaldo() == null) {
            getDocPago().setSaldo(getDocPago().getMonto());
        }
    }

    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        try {
            cellEditor.setEditor(0, 1, new DefaultCellEditor(new JComboBox(Tools.getObjectList(Entidades.class))));
            cellEditor.setEditor(0, 5, new JDateChooserCellEditor());
        } catch (Exception ex) {
            Logger.getLogger(DocPagoSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
