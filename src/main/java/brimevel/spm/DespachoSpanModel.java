package brimevel.spm;

import com.toedter.calendar.JDateChooserCellEditor;

import java.util.ArrayList;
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
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.DatosClientes;
import brimevel.com.DBM;
import brimevel.ent.Despachos;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.Tools;

/**
 * Three-row header of a dispatch (Despachos). The document, number and date are held here and
 * copied into the dispatch by the form when it saves; the client and the operation come from the
 * pending entry the form loads and are only shown. The warehouse is the one products are returned
 * to and the pending list is filtered by; it is not part of the dispatch.
 */
public class DespachoSpanModel extends SpanModel {

    private List<DatosClientes> datoscliList;
    private Documentos documento;
    private Long numero;
    private Date fecha;
    private Almacenes almacen;

    public DespachoSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6", "Col7", "Col8"}, Despachos.class);
        addToLabelMap(0, 0, " Documento:");
        addToDataMap(0, 1, "documento");
        addToDataMap(0, 2, "numerodoc");
        addToLabelMap(0, 3, "");
        addToSpanMap(0, 3, 3);
        addToLabelMap(0, 6, " Fecha:");
        addToDataMap(0, 7, "fecha");

        addToLabelMap(1, 0, " NIT:");
        addToDataMap(1, 1, "nit");
        addToNoEditableList(1, 1);
        addToLabelMap(1, 2, " Cliente:");
        addToDataMap(1, 3, "cliente");
        addToNoEditableList(1, 3);
        addToSpanMap(1, 3, 3);
        addToLabelMap(1, 6, " Almacen:");
        addToDataMap(1, 7, "almacen");

        addToLabelMap(2, 0, " Operación:");
        addToDataMap(2, 1, "operacion");
        addToNoEditableList(2, 1);
        addToSpanMap(2, 1, 3);
        addToLabelMap(2, 4, " Dirección:");
        addToDataMap(2, 5, "direccion");
        addToNoEditableList(2, 5);
        addToSpanMap(2, 5, 3);

        documento = null;
        almacen = null;
        // setCellEditor picks the first document and, when there is only one, the warehouse;
        // clearData then gives the document's correlativo as the number.
        setCellEditor();
        clearData();
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Despachos despacho = getDespacho();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "documento":
                return documento;
            case "numerodoc":
                return numero;
            case "fecha":
                return fecha;
            case "nit":
                if (despacho.getCliente() != null) {
                    return despacho.getCliente().getNit();
                }
                return null;
            case "cliente":
                if (despacho.getCliente() != null) {
                    return despacho.getCliente().getNombre();
                }
                return null;
            case "direccion":
                if (despacho.getCliente() != null) {
                    return despacho.getCliente().getDireccion();
                }
                return null;
            case "operacion":
                if (despacho.getOperacion() != null) {
                    return despacho.getOperacion().toString();
                }
                return null;
            case "almacen":
                return almacen;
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
                setDocumento((Documentos) value);
                break;
            case "numerodoc":
                // Non-numeric text is ignored and keeps the number.
                Long tecleado = Tools.numeroTexto(value);
                if (tecleado != null) {
                    numero = tecleado;
                }
                break;
            case "fecha":
                fecha = (Date) value;
                break;
            case "almacen":
                // The form listens for this key and starts over with the new warehouse.
                almacen = (Almacenes) value;
                break;
        }
        fireTableCellUpdated(row, column);
    }

    /**
     * A new dispatch keeps the document and the warehouse; the number is the document's current
     * correlativo and the date the system date.
     */
    @Override
    public void clearData() {
        super.clearData();
        datoscliList = new ArrayList<>();
        fecha = SistemaSTM.getInstance().getDate();
        setDocumento(documento);
    }

    @Override
    public String getModelName() {
        return "DatosDespacho";
    }

    public Despachos getDespacho() {
        return (Despachos) super.getObject();
    }

    /**
     * Shows a saved dispatch with its own document, number, date and client.
     */
    public void setDespacho(Despachos despacho) {
        super.setObject(despacho);
        documento = despacho.getDocumento();
        numero = despacho.getNumero();
        fecha = despacho.getFecha();
        setDatosVarios(despacho.getCliente());
        fireTableDataChanged();
    }

    /**
     * The client of the dispatch; its extra data are loaded for printing.
     */
    public void setCliente(Clientes cliente) {
        getDespacho().setCliente(cliente);
        setDatosVarios(cliente);
        fireTableRowsUpdated(1, 2);
    }

    public List<DatosClientes> getDatosList() {
        return datoscliList;
    }

    public Documentos getDocumento() {
        return documento;
    }

    public Long getNumero() {
        return numero;
    }

    public Date getFecha() {
        return fecha;
    }

    public Almacenes getAlmacen() {
        return almacen;
    }

    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Enabled dispatch documents by description; the first one is the default.
            Query qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("tipo", TipoDocumento.DESPACHO.getValue());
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

            cellEditor.setEditor(0, 7, new JDateChooserCellEditor());

            qr = em.createQuery("SELECT a FROM Almacenes a WHERE a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Almacenes> almalist = qr.getResultList();
            JComboBox comboa = new JComboBox();
            for (Almacenes alma : almalist) {
                comboa.addItem(alma);
            }
            // With exactly one enabled warehouse it is preselected.
            if (almalist.size() == 1) {
                almacen = almalist.get(0);
            }
            cellEditor.setEditor(1, 7, new DefaultCellEditor(comboa));
        } catch (Exception ex) {
            Logger.getLogger(DespachoSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * The number becomes the document's correlativo; a null document clears both.
     */
    private void setDocumento(Documentos documento) {
        this.documento = documento;
        if (documento != null) {
            numero = documento.getCorrelativo();
        } else {
            numero = null;
        }
        fireTableCellUpdated(0, 1);
        fireTableCellUpdated(0, 2);
    }

    private void setDatosVarios(Clientes cliente) {
        datoscliList = new ArrayList<>();
        if (cliente == null) {
            return;
        }
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d FROM DatosClientes d WHERE d.idcliente = :cliente", DatosClientes.class);
            qr.setParameter("cliente", cliente);
            datoscliList = qr.getResultList();
        } catch (Exception ex) {
            Logger.getLogger(DespachoSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
