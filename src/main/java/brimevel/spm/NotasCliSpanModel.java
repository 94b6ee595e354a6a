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
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.Sistema;
import brimevel.cli.ent.Clientes;
import brimevel.cli.tbm.SearchClientesTableModel;
import brimevel.com.DBM;
import brimevel.ent.NotasDebitoC;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.Tools;

/**
 * Form of a new client debit note (NotasDebitoC): an amount the client owes, which becomes one
 * more of the client's accounts receivable. Three rows of document and number, date, client,
 * amount, description and due date. Each saved note leaves the form ready for the next one with
 * the same document.
 */
public class NotasCliSpanModel extends SpanModel {

    private Documentos documento;
    private SearchClientesTableModel modeloClientes;

    public NotasCliSpanModel(Class dclass) {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6"}, dclass);
        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numero");
        addToLabelMap(0, 3, "");
        addToLabelMap(0, 4, " Fecha:");
        addToDataMap(0, 5, "fecha");

        addToLabelMap(1, 0, " Cliente:");
        addToDataMap(1, 1, "cliente");
        addToSpanMap(1, 1, 3);
        addToLabelMap(1, 4, " Monto:");
        addToDataMap(1, 5, "monto");

        addToLabelMap(2, 0, " Descripción:");
        addToDataMap(2, 1, "descripcion");
        addToSpanMap(2, 1, 3);
        addToLabelMap(2, 4, " Vencimiento:");
        addToDataMap(2, 5, "fechaven");

        documento = null;
        // setCellEditor picks the first document, whose correlativo clearData gives as the number.
        setCellEditor();
        clearData();
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        NotasDebitoC nota = getNota();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "documento":
                return nota.getDocumento();
            case "numero":
                return nota.getNumero();
            case "fecha":
                return nota.getFecha();
            case "cliente":
                if (nota.getCliente() != null) {
                    return nota.getCliente().getNombre();
                }
                return null;
            case "monto":
                return nota.getMonto();
            case "descripcion":
                return nota.getDescripcion();
            case "fechaven":
                return nota.getFechaven();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        NotasDebitoC nota = getNota();
        String dato = getDataMap(row, column);
        if (dato == null) {
            return;
        }
        switch (dato) {
            case "documento":
                documento = (Documentos) value;
                setDocumento(documento);
                break;
            case "numero":
                // Non-numeric text is ignored and keeps the number.
                Long tecleado = Tools.numeroTexto(value);
                if (tecleado != null) {
                    nota.setNumero(tecleado);
                }
                break;
            case "fecha":
                nota.setFecha((Date) value);
                break;
            case "cliente":
                // Only a client picked from the list is taken; typed text that matches none is
                // ignored.
                if (value instanceof Clientes) {
                    nota.setCliente((Clientes) value);
                }
                break;
            case "monto":
                nota.setMonto(Double.parseDouble(value.toString()));
                break;
            case "descripcion":
                nota.setDescripcion(value != null ? value.toString() : null);
                break;
            case "fechaven":
                nota.setFechaven((Date) value);
                break;
        }
        fireTableCellUpdated(row, column);
    }

    /**
     * A new note keeps the document, with its current correlativo as the number, and is dated and
     * due on the system date.
     */
    @Override
    public void clearData() {
        super.clearData();
        Date date = SistemaSTM.getInstance().getDate();
        getNota().setFecha(date);
        getNota().setFechaven(date);
        getNota().setEstado(TipoEstado.HABILITADO);
        setDocumento(documento);
    }

    /**
     * Reloads the client list and starts a new note.
     */
    @Override
    public void cargarDatos() {
        modeloClientes.cargarDatos();
        clearData();
    }

    public NotasDebitoC getNota() {
        return (NotasDebitoC) super.getObject();
    }

    /**
     * Document, client and a positive amount are required. For a document without correlativo
     * the typed number must be positive and not used by another note of the document.
     */
    @Override
    public boolean isUpdate() {
        NotasDebitoC nota = getNota();
        String mensaje = null;
        if (nota.getDocumento() == null) {
            mensaje = "Debe seleccionar un Documento.";
        } else if (nota.getDocumento().getCorrelativo() <= 0
                && (nota.getNumero() == null || nota.getNumero() <= 0)) {
            mensaje = "Debe asignar un Número.";
        } else if (nota.getDocumento().getCorrelativo() <= 0
                && existeNumero(nota.getDocumento(), nota.getNumero())) {
            mensaje = "El número de documento ya existe.";
        } else if (nota.getCliente() == null) {
            mensaje = "Debe seleccionar un Cliente.";
        } else if (nota.getMonto() == null || nota.getMonto() <= 0) {
            mensaje = "Debe asignar un Monto.";
        }
        if (mensaje != null) {
            JOptionPane.showMessageDialog(null, mensaje, "Aviso", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Creates the note and starts the next one. A document with correlativo takes the number after
     * its highest note and its correlativo moves past it: with notes up to 57 the note gets 58 and
     * the correlativo becomes 59.
     */
    @Override
    public void Save() {
        NotasDebitoC nota = getNota();
        Documentos doc = nota.getDocumento();
        if (doc.getCorrelativo() > 0) {
            nota.setNumero(getUltimoNumero(doc) + 1L);
        }
        nota.setIdcuenta(DBM.getInstance().getIdCuentaC());
        DBM.getDataBaseManager().getJpaController(NotasDebitoC.class).create(nota);
        if (doc.getCorrelativo() > 0) {
            doc.setCorrelativo(nota.getNumero() + 1L);
            DBM.getDataBaseManager().getJpaController(Documentos.class).edit(doc);
        }
        clearData();
    }

    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Enabled client debit-note documents by description; the first one is the default.
            Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("tipo", TipoDocumento.NOTA_DEBITO_CL.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Documentos> doclist = qr.getResultList();
            JComboBox combod = new JComboBox();
            for (Documentos doc : doclist) {
                combod.addItem(doc);
            }
            if (!doclist.isEmpty()) {
                documento = doclist.get(0);
            }
            cellEditor.setEditor(0, 1, new DefaultCellEditor(combod));

            cellEditor.setEditor(0, 5, new JDateChooserCellEditor());
            cellEditor.setEditor(2, 5, new JDateChooserCellEditor());

            modeloClientes = new SearchClientesTableModel(DBM.getDataBaseManager());
            SearchCellEditor editorc = new SearchCellEditor(modeloClientes, 1, Sistema.getInstance().isAsterisco());
            editorc.setSize(800, 200);
            // The list is loaded by cargarDatos, which the form calls when it opens.
            cellEditor.setEditor(1, 1, editorc);
        } catch (Exception ex) {
            Logger.getLogger(NotasCliSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * The number becomes the document's correlativo; a null document clears both.
     */
    private void setDocumento(Documentos documento) {
        getNota().setDocumento(documento);
        if (documento != null) {
            getNota().setNumero(documento.getCorrelativo());
        } else {
            getNota().setNumero(null);
        }
        fireTableCellUpdated(0, 1);
        fireTableCellUpdated(0, 2);
    }

    /**
     * The highest number of the document's notes, 0 when it has none.
     */
    private long getUltimoNumero(Documentos doc) {
        long numero = 0L;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT MAX(n.numero) FROM NotasDebitoC n WHERE n.iddocumento = :documento", Long.class);
            qr.setParameter("documento", doc);
            Object result = qr.getSingleResult();
            if (result != null) {
                numero = (Long) result;
            }
        } finally {
            em.close();
        }
        return numero;
    }

    private boolean existeNumero(Documentos doc, Long numero) {
        boolean result = false;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT n.idcuenta FROM NotasDebitoC n WHERE n.iddocumento = :documento AND n.numero = :numero", Integer.class);
            qr.setParameter("documento", doc);
            qr.setParameter("numero", numero);
            result = !qr.getResultList().isEmpty();
        } catch (Exception ex) {
            Logger.getLogger(NotasCliSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return result;
    }
}
