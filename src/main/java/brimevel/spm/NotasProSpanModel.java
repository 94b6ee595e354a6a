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

import brimevel.com.DBM;
import brimevel.ent.DocumentosPago;
import brimevel.ent.NotasCreditoP;
import brimevel.ent.NotasDebitoP;
import brimevel.ent.Proveedores;
import brimevel.enu.TipoEstadoDoc;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.tbm.SearchProveedoresTableModel;
import brimevel.utl.Tools;

/**
 * Form of a new supplier note, of the class given to the constructor. A debit note (NotasDebitoP)
 * is an amount owed to the supplier, one more account payable, with a description and a due date.
 * A credit note (NotasCreditoP) is a payment document in favour of the company, whose balance is
 * used to pay the supplier's accounts, with observations. Each saved note leaves the form ready
 * for the next one with the same document.
 */
public class NotasProSpanModel extends SpanModel {

    private final boolean isDebito;
    private Documentos documento;
    private SearchProveedoresTableModel modeloProveedores;

    public NotasProSpanModel(Class dclass) {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6"}, dclass);
        isDebito = dclass == NotasDebitoP.class;
        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numero");
        addToLabelMap(0, 3, "");
        addToLabelMap(0, 4, " Fecha:");
        addToDataMap(0, 5, "fecha");

        addToLabelMap(1, 0, " Proveedor:");
        addToDataMap(1, 1, "proveedor");
        addToSpanMap(1, 1, 3);
        addToLabelMap(1, 4, " Monto:");
        addToDataMap(1, 5, "monto");

        if (isDebito) {
            addToLabelMap(2, 0, " Descripción:");
            addToDataMap(2, 1, "descripcion");
            addToSpanMap(2, 1, 3);
            addToLabelMap(2, 4, " Vencimiento:");
            addToDataMap(2, 5, "fechaven");
        } else {
            addToLabelMap(2, 0, " Observaciones:");
            addToDataMap(2, 1, "descripcion");
            addToSpanMap(2, 1, 3);
            addToLabelMap(2, 4, "");
            addToSpanMap(2, 4, 2);
        }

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
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "documento":
                return getDocumento();
            case "numero":
                return getNumero();
            case "fecha":
                if (isDebito) {
                    return getNotaDebito().getFecha();
                }
                return getNotaCredito().getFecha();
            case "proveedor":
                Proveedores proveedor = isDebito ? getNotaDebito().getProveedor() : getNotaCredito().getProveedor();
                if (proveedor != null) {
                    return proveedor.getNombre();
                }
                return null;
            case "monto":
                if (isDebito) {
                    return getNotaDebito().getMonto();
                }
                return getNotaCredito().getMonto();
            case "descripcion":
                if (isDebito) {
                    return getNotaDebito().getDescripcion();
                }
                return getNotaCredito().getObservaciones();
            case "fechaven":
                return getNotaDebito().getFechaven();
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
            case "documento":
                documento = (Documentos) value;
                setDocumento(documento);
                break;
            case "numero":
                // Non-numeric text is ignored and keeps the number.
                Long tecleado = Tools.numeroTexto(value);
                if (tecleado != null) {
                    setNumero(tecleado);
                }
                break;
            case "fecha":
                if (isDebito) {
                    getNotaDebito().setFecha((Date) value);
                } else {
                    getNotaCredito().setFecha((Date) value);
                }
                break;
            case "proveedor":
                // Only a supplier picked from the list is taken; typed text that matches none is
                // ignored.
                if (value instanceof Proveedores) {
                    if (isDebito) {
                        getNotaDebito().setProveedor((Proveedores) value);
                    } else {
                        getNotaCredito().setProveedor((Proveedores) value);
                    }
                }
                break;
            case "monto":
                if (isDebito) {
                    getNotaDebito().setMonto(Double.parseDouble(value.toString()));
                } else {
                    // The whole amount of a new credit note is still to be used.
                    getNotaCredito().setMonto(Double.parseDouble(value.toString()));
                    getNotaCredito().setSaldo(getNotaCredito().getMonto());
                }
                break;
            case "descripcion":
                String texto = value != null ? value.toString() : null;
                if (isDebito) {
                    getNotaDebito().setDescripcion(texto);
                } else {
                    getNotaCredito().setObservaciones(texto);
                }
                break;
            case "fechaven":
                getNotaDebito().setFechaven((Date) value);
                break;
        }
        fireTableCellUpdated(row, column);
    }

    /**
     * A new note keeps the document, with its current correlativo as the number, and is dated on
     * the system date; a debit note is also due on it.
     */
    @Override
    public void clearData() {
        super.clearData();
        Date date = SistemaSTM.getInstance().getDate();
        if (isDebito) {
            getNotaDebito().setFecha(date);
            getNotaDebito().setFechaven(date);
            getNotaDebito().setEstado(TipoEstado.HABILITADO);
        } else {
            getNotaCredito().setFecha(date);
            getNotaCredito().setEstado(TipoEstadoDoc.EN_COBRO);
        }
        setDocumento(documento);
    }

    /**
     * Reloads the supplier list and starts a new note.
     */
    @Override
    public void cargarDatos() {
        modeloProveedores.cargarDatos();
        clearData();
    }

    public NotasDebitoP getNotaDebito() {
        return (NotasDebitoP) super.getObject();
    }

    public NotasCreditoP getNotaCredito() {
        return (NotasCreditoP) super.getObject();
    }

    /**
     * Document, supplier and a positive amount are required. For a document without correlativo
     * the typed number must be positive and not used by another note of the document.
     */
    @Override
    public boolean isUpdate() {
        Documentos doc = getDocumento();
        Proveedores proveedor = isDebito ? getNotaDebito().getProveedor() : getNotaCredito().getProveedor();
        Double monto = isDebito ? getNotaDebito().getMonto() : getNotaCredito().getMonto();
        String mensaje = null;
        if (doc == null) {
            mensaje = "Debe seleccionar un Documento.";
        } else if (doc.getCorrelativo() <= 0 && (getNumero() == null || getNumero() <= 0)) {
            mensaje = "Debe asignar un Número.";
        } else if (doc.getCorrelativo() <= 0 && existeNumero(doc, getNumero())) {
            mensaje = "El número de documento ya existe.";
        } else if (proveedor == null) {
            mensaje = "Debe seleccionar un Proveedor.";
        } else if (monto == null || monto <= 0) {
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
        Documentos doc = getDocumento();
        if (doc.getCorrelativo() > 0) {
            setNumero(getUltimoNumero(doc) + 1L);
        }
        if (isDebito) {
            getNotaDebito().setIdcuenta(DBM.getInstance().getIdCuentaP());
            DBM.getDataBaseManager().getJpaController(NotasDebitoP.class).create(getNotaDebito());
        } else {
            getNotaCredito().setIddocpago(DBM.getDataBaseManager().getIdClass(DocumentosPago.class));
            DBM.getDataBaseManager().getJpaController(NotasCreditoP.class).create(getNotaCredito());
        }
        if (doc.getCorrelativo() > 0) {
            doc.setCorrelativo(getNumero() + 1L);
            DBM.getDataBaseManager().getJpaController(Documentos.class).edit(doc);
        }
        clearData();
    }

    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Enabled supplier note documents of the note's kind by description; the first one is
            // the default.
            Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            if (isDebito) {
                qr.setParameter("tipo", TipoDocumento.NOTA_DEBITO_PR.getValue());
            } else {
                qr.setParameter("tipo", TipoDocumento.NOTA_CREDITO_PR.getValue());
            }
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
            if (isDebito) {
                cellEditor.setEditor(2, 5, new JDateChooserCellEditor());
            }

            modeloProveedores = new SearchProveedoresTableModel();
            SearchCellEditor editorp = new SearchCellEditor(modeloProveedores, 1);
            editorp.setSize(800, 200);
            // The list is loaded by cargarDatos, which the form calls when it opens.
            cellEditor.setEditor(1, 1, editorp);
        } catch (Exception ex) {
            Logger.getLogger(NotasProSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    private Documentos getDocumento() {
        if (isDebito) {
            return getNotaDebito().getDocumento();
        }
        return getNotaCredito().getDocumento();
    }

    private Long getNumero() {
        if (isDebito) {
            return getNotaDebito().getNumero();
        }
        return getNotaCredito().getNumero();
    }

    private void setNumero(Long numero) {
        if (isDebito) {
            getNotaDebito().setNumero(numero);
        } else {
            getNotaCredito().setNumero(numero);
        }
    }

    /**
     * The number becomes the document's correlativo; a null document clears both.
     */
    private void setDocumento(Documentos documento) {
        if (isDebito) {
            getNotaDebito().setDocumento(documento);
        } else {
            getNotaCredito().setDocumento(documento);
        }
        if (documento != null) {
            setNumero(documento.getCorrelativo());
        } else {
            setNumero(null);
        }
        fireTableCellUpdated(0, 1);
        fireTableCellUpdated(0, 2);
    }

    /**
     * The highest number of the document's notes of this kind, 0 when it has none.
     */
    private long getUltimoNumero(Documentos doc) {
        long numero = 0L;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            if (isDebito) {
                qr = em.createQuery("SELECT MAX(n.numero) FROM NotasDebitoP n WHERE n.iddocumento = :documento", Long.class);
            } else {
                qr = em.createQuery("SELECT MAX(n.numero) FROM NotasCreditoP n WHERE n.iddocumento = :documento", Long.class);
            }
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
            Query qr;
            if (isDebito) {
                qr = em.createQuery("SELECT n.idcuenta FROM NotasDebitoP n WHERE n.iddocumento = :documento AND n.numero = :numero", Integer.class);
            } else {
                qr = em.createQuery("SELECT n.iddocpago FROM NotasCreditoP n WHERE n.iddocumento = :documento AND n.numero = :numero", Integer.class);
            }
            qr.setParameter("documento", doc);
            qr.setParameter("numero", numero);
            result = !qr.getResultList().isEmpty();
        } catch (Exception ex) {
            Logger.getLogger(NotasProSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return result;
    }
}
