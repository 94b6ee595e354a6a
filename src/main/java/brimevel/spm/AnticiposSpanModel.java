/*
 * Span-layout form model that edits one cash operation (OperacionesCaja) in three rows of label
 * cells and data cells, where each data cell is tied to a key that getValueAt and setValueAt
 * switch on. The two documents, their numbers and the client live in this model's own fields,
 * while caja, fecha and descripcion are written straight into the operation object held by the
 * superclass. The constructor has to run setCellEditor before clearData, because setCellEditor
 * picks the default document whose correlativo clearData then loads as its number.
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

import brimevel.Sistema;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.cli.ent.Clientes;
import brimevel.cli.tbm.SearchClientesTableModel;
import brimevel.com.DBM;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.Tools;

public final class AnticiposSpanModel extends SpanModel {

    /**
     * Document and number shown in row 1; choosing a document replaces numero with that document's
     * correlativo.
     */
    private Documentos documento;
    private Long numero;
    /**
     * Document and number shown in row 0, handled the same way; nothing gives docpago a default,
     * so both start out null.
     */
    private Documentos docpago;
    private Long numpago;
    private Clientes cliente;

    public AnticiposSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6", "Col7"}, OperacionesCaja.class);
        // Row 0 holds the payment document, its number and the date; row 1 holds the cash
        // document, its number and the caja; row 2 holds the client and the description. These
        // keys must match the case labels below and the editor coordinates in setCellEditor.
        addToLabelMap(0, 0, " Documento Pago:");
        addToDataMap(0, 1, "docpago");
        addToDataMap(0, 2, "numpago");
        addToLabelMap(0, 3, "");
        addToSpanMap(0, 3, 2);
        addToLabelMap(0, 5, " Fecha:");
        addToDataMap(0, 6, "fecha");

        addToLabelMap(1, 0, " Documento Caja:");
        addToDataMap(1, 1, "documento");
        addToDataMap(1, 2, "numero");
        addToLabelMap(1, 3, "");
        addToSpanMap(1, 3, 2);
        addToLabelMap(1, 5, " Caja:");
        addToDataMap(1, 6, "caja");

        addToLabelMap(2, 0, " Cliente:");
        addToDataMap(2, 1, "cliente");
        addToSpanMap(2, 1, 2);
        addToLabelMap(2, 3, " Descripción:");
        addToDataMap(2, 4, "descripcion");
        addToSpanMap(2, 4, 3);

        setCellEditor();
        clearData();
    }

    public int getRowCount() {
        // Fixed at the three rows laid out in the constructor.
        return 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Label cells return their fixed text, and data cells with no key return null.
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        } else {
            String dato = getDataMap(row, column);
            if (dato == null) {
                return null;
            }
            switch (dato) {
                case "documento":
                    return documento;
                case "numero":
                    return numero;
                case "docpago":
                    return docpago;
                case "numpago":
                    return numpago;
                case "cliente":
                    // Only the client's name is shown, while setValueAt stores the whole Clientes
                    // object chosen in the search editor.
                    if (cliente != null) {
                        return cliente.getNombre();
                    } else {
                        return null;
                    }
                case "caja":
                    if (getOperacion().getCaja() != null) {
                        return getOperacion().getCaja().getDescripcion();
                    } else {
                        return null;
                    }
                case "fecha":
                    return getOperacion().getFecha();
                case "descripcion":
                    return getOperacion().getDescripcion();
                default:
                    return null;
            }
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        String dato = getDataMap(row, column);
        // Label cells and unmapped cells are ignored and fire no update.
        if (dato != null) {
            switch (dato) {
                case "documento":
                    // Picking a document re-reads its correlativo, so any number typed earlier is
                    // overwritten.
                    documento = (Documentos) value;
                    numero = getNumeroDoc(documento);
                    break;
                case "numero":
                    // Non-numeric text is ignored and the number stays.
                    Long tecleado = Tools.numeroTexto(value);
                    if (tecleado != null) {
                        numero = tecleado;
                    }
                    break;
                case "docpago":
                    docpago = (Documentos) value;
                    numpago = getNumeroDoc(docpago);
                    break;
                case "numpago":
                    // Same rule as for numero: unparseable text leaves numpago unchanged.
                    Long numeroPago = Tools.numeroTexto(value);
                    if (numeroPago != null) {
                        numpago = numeroPago;
                    }
                    break;
                case "cliente":
                    cliente = (Clientes) value;
                    break;
                case "descripcion":
                    getOperacion().setDescripcion(value.toString());
                    break;
                case "caja":
                    getOperacion().setCaja((Cajas) value);
                    break;
                case "fecha":
                    Date fecha = (java.util.Date) value;
                    getOperacion().setFecha(fecha);
                    break;
            }
            fireTableCellUpdated(row, column);
        }
    }

    @Override
    public void clearData() {
        // The date is reset to the system date and the client is cleared, but the selected
        // documents stay and their numbers are reloaded, so a cleared form shows the current
        // correlativos.
        super.clearData();
        Date date = SistemaSTM.getInstance().getDate();
        getOperacion().setFecha(date);
        cliente = null;
        numero = getNumeroDoc(documento);
        numpago = getNumeroDoc(docpago);
    }

    public OperacionesCaja getOperacion() {
        return (OperacionesCaja) super.getObject();
    }

    /**
     * Installs one editor per data cell at the same coordinates as the data map, offering only
     * enabled cajas and documents, ordered by description.
     */
    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT c FROM Cajas c WHERE c.estado = :estado ORDER BY c.descripcion",
                    Cajas.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Cajas> cajaslist = qr.getResultList();
            JComboBox combocj = new JComboBox();
            for (Cajas caja : cajaslist) {
                combocj.addItem(caja);
            }
            cellEditor.setEditor(1, 6, new DefaultCellEditor(combocj));

            cellEditor.setEditor(0, 6, new JDateChooserCellEditor());

            SearchClientesTableModel modeloClientes = new SearchClientesTableModel(DBM.getDataBaseManager());
            SearchCellEditor editorc = new SearchCellEditor(modeloClientes, 1,
                    Sistema.getInstance().isAsterisco());
            editorc.setSize(800, 200);
            cellEditor.setEditor(2, 1, editorc);
            modeloClientes.cargarDatos();

            // documento is reset and then set to the first NOTA_CREDITO_CL document in description
            // order, which becomes the row-1 default. Credit-note documents feed the row-1 editor
            // and CAJA documents feed the row-0 editor.
            documento = null;
            qr = em.createQuery("SELECT d FROM Documentos d WHERE (d.tipo = :tipo1 OR d.tipo = :tipo2) AND d.estado = :estado ORDER BY d.descripcion",
                    Documentos.class);
            qr.setParameter("tipo1", TipoDocumento.CAJA.getValue());
            qr.setParameter("tipo2", TipoDocumento.NOTA_CREDITO_CL.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Documentos> docslist = qr.getResultList();
            JComboBox combodc = new JComboBox();
            JComboBox combont = new JComboBox();
            for (Documentos doc : docslist) {
                if (doc.getTipo() == TipoDocumento.NOTA_CREDITO_CL) {
                    if (documento == null) {
                        documento = doc;
                    }
                    combont.addItem(doc);
                } else {
                    combodc.addItem(doc);
                }
            }
            cellEditor.setEditor(0, 1, new DefaultCellEditor(combodc));
            cellEditor.setEditor(1, 1, new DefaultCellEditor(combont));
        } catch (Exception ex) {
            // Editors installed before a failure stay in place; the error is only logged.
            Logger.getLogger(AnticiposSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Returns the document's correlativo, read through a fresh entity manager, or null when doc is
     * null, the value is null or the query fails. It signals both number cells, (0,2) and (1,2),
     * because it is not told which document it was called for.
     */
    private Long getNumeroDoc(Documentos doc) {
        Long num = null;
        EntityManager em = null;
        try {
            if (doc != null) {
                em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT d.correlativo FROM Documentos d WHERE d = :documento");
                qr.setParameter("documento", doc);
                Object result = qr.getSingleResult();
                if (result != null) {
                    num = (long) result;
                }
                fireTableCellUpdated(0, 2);
                fireTableCellUpdated(1, 2);
            }
        } catch (Exception ex) {
            Logger.getLogger(AnticiposSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (em != null) {
                em.close();
            }
        }
        return num;
    }

}
