/*
 * Models the three-row, eight-column header grid of a sale at a cash register. The constructor
 * places labels, data keys, spans and read-only cells, and getValueAt and setValueAt route each
 * data cell by its key. Some values live in this model's own fields (document, number, date, caja,
 * almacen, client total); others are read from the Ventas object the parent holds. The constructor
 * must call setCellEditor before clearData, because clearData reads documentosList, which
 * setCellEditor loads from the database. setVenta loads an existing sale, while clearData resets
 * the model for a new one.
 */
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

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.DatosClientes;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoRegimen;
import brimevel.stm.enu.TipoUsuario;
import brimevel.utl.Tools;

public class CajaVentaSpanModel extends SpanModel {
    
    /**
     * Enabled sale documents offered in the document combo. clearData uses the first entry as the
     * default.
     */
    List<Documentos> documentosList;
    /**
     * Extra data rows for the current sale's client. setVenta loads them and clearData replaces
     * them with an empty list.
     */
    List<DatosClientes> datoscliList;
    
    private Documentos documento;
    /**
     * Number shown at (0,2). It is the document's correlativo unless a number is passed in or
     * typed.
     */
    private Long       numero;
    private Date       fecha;
    
    private Cajas     caja;
    private Almacenes almacen;
    /**
     * Set only through setTotalCliente and shown read-only at (1,5). clearData resets it to 0.0.
     */
    private Double    totalc;
    
    /**
     * True once a valid number has been typed into (0,2). clearData or setNumDoc clears it.
     */
    private boolean isNumDoc;
    
    public CajaVentaSpanModel(Almacenes almacen, Cajas caja) {
        // The column names are placeholders, and the grid's layout comes from the label, data and
        // span maps below.
        super(new String[]{"Col1","Col2","Col3","Col4","Col5","Col6","Col7","Col8"}, Ventas.class);
        
        addToLabelMap(0, 0, " Documento:");
        addToDataMap (0, 1, "documento");
        addToDataMap (0, 2, "numerodoc");
        
        // Each branch keeps row 0 eight columns wide. Under FEL, the docfel cell at column 4 spans
        // two columns (4–5). Otherwise, an empty label at column 3 spans three columns (3–5).
        if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL) {
            addToLabelMap (0, 3, " FEL:");
            addToDataMap  (0, 4, "docfel");
            addToSpanMap  (0, 4, 2);
        } else {
            addToLabelMap(0, 3, "");
            addToSpanMap (0, 3, 3);
        }
        
        addToLabelMap(0, 6, " Fecha:");
        addToDataMap (0, 7, "fecha");
        
        
        addToLabelMap(1, 0, " Cliente:");
        addToDataMap (1, 1, "cliente");
        addToSpanMap (1, 1, 3);
        
        addToLabelMap   (1, 4, " Total Cliente:");
        addToDataMap    (1, 5, "totalc");
        addToNoEditableList(1, 5);
        
        // Without vendors, an empty label spans columns 6–7 so the row still ends at column 7.
        if (Sistema.getInstance().isVendedores()) {
            addToLabelMap   (1, 6, " Vendedor:");
            addToDataMap    (1, 7, "vendedor");
            addToNoEditableList(1, 7);
        } else {
            addToLabelMap(1, 6, "");
            addToSpanMap (1, 6, 2);
        }
        
        
        // Row 2 starts with an empty label four columns wide, so caja and almacen sit in columns
        // 4–7.
        addToLabelMap(2, 0, "");
        addToSpanMap (2, 0, 4);
        
        addToLabelMap(2, 4, " Caja:");
        addToDataMap (2, 5, "caja");
        
        addToLabelMap(2, 6, " Almacen:");
        addToDataMap (2, 7, "almacen");
        
        
        // These fields are set before setCellEditor, which may replace caja with the caja assigned
        // to the user's first document.
        this.caja     = caja;
        this.almacen  = almacen;
        this.documento = null;
        this.numero    = null;
        
        setCellEditor();
        clearData();
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        // Stays true when no user is logged in or the user is an administrator. Only a logged-in
        // non-administrator clears it.
        boolean flag = true;
        if (SBSesion.getInstance().getUsuario()!=null) {
            if (SBSesion.getInstance().getUsuario().getGrupo().getTipo()!=TipoUsuario.ADMINISTRADOR) {
               flag = false;
            }
        }
        // Row 2, the FEL cell, and the client cell are never editable. The date cell is locked
        // only for non-administrators. All other cells are decided by the parent.
        if (row==2) return false;
        if (row==0 && column == 4) return false;
        if (!flag && row==0 && column == 7) return false;
        if (row==1 && column==1) return false;
        return super.isCellEditable(row, column);
    }
    
    public int getRowCount() {
        // Fixed at three rows, whatever the parent holds.
        return 3;
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        // The sale is fetched before the label check. Label cells return their text, and cells
        // with no key return null.
        Ventas venta = getVenta();
        if (isLabelCell(row, column))
            return getLabelMap(row, column);
        
        String dato = getDataMap(row, column);
        if (dato==null) return null;
        
        switch (dato) {
           case "documento": return documento;
           case "numerodoc": return numero;
           case "fecha": return fecha;
           
           case "cliente":
                if (venta.getCliente()!= null)
                    return venta.getCliente();
                else 
                    return null;

           case "almacen":
               // The almacen held here takes precedence over the one stored on the sale.
               if (almacen!=null)
                  return almacen; 
               return venta.getAlmacen();

           case "caja": return caja;
           
           case "docfel":
                // FEL text appears only once the sale has an authorization. For example, serie A
                // and numero 5 give "Serie: A, Número: 5".
                if (venta.getAutorizacion()!=null)
                    return "Serie: " + venta.getSerieFEL() + ", Número: " + venta.getNumeroFEL();
                else 
                    return null;
           
           case "totalc": return totalc;
           
           case "vendedor":
                if (venta.getVendedor()!=null)
                    return venta.getVendedor().getNombre();
                else
                    return null;
           
        }
        return null;
    }
    
    @Override
    public void setValueAt(Object value, int row, int column) {
        String dato = getDataMap(row, column);
        if (dato==null)  return;
        switch (dato) {
           // Only documento, numerodoc, fecha and almacen are written back. Edits to other keys
           // are dropped.
           case "documento":
                if (value!=null) {
                   // Choosing a document also resets the number to that document's correlativo. A
                   // null choice is ignored.
                   setDocumento((Documentos)value);
                }
                break;
                
           case "numerodoc":
                // A null or non-numeric value is ignored and the previous number stays. isNumDoc
                // records that the number was typed in rather than taken from the correlativo.
                Long tecleado = Tools.numeroTexto(value);
                if (tecleado != null) {
                    numero = tecleado;
                    isNumDoc = true;
                }
                fireTableCellUpdated(row, column);
                break;
           
           case "fecha":
                // The value is stored as given, so a cleared date chooser leaves fecha null.
                fecha = (Date)value;
                fireTableCellUpdated(row, column);
                break;
           
           case "almacen":
                almacen = (Almacenes)value;
                fireTableCellUpdated(row, column);
                break;
        }
    }
    
    @Override
    public void clearData() {
        super.clearData(); 
        
        // The first listed document becomes the default, which also resets the number to its
        // correlativo. If the list is empty, the previous document stays.
        if (!documentosList.isEmpty())
            setDocumento(documentosList.get(0));
        
        datoscliList = new ArrayList<>();
        
        // The date comes from SistemaSTM, not from the local clock.
        fecha     = SistemaSTM.getInstance().getDate();
        totalc   = 0.0;
        isNumDoc = false;
    }
    
    public String getModelName() {
        return "DatosVenta";
    }
    
    public Ventas getVenta() {
        return (Ventas) super.getObject();
    }
    
    public void setVenta(Ventas venta) {
        super.setObject(venta);
        
        // The client's extra data is queried first. The sale's own number is then kept instead of
        // the correlativo. If the sale has no document, the previous document and number remain.
        setDatosVarios(venta.getCliente());
        setDocumento(venta.getDocumento(), venta.getNumero());
        fecha = venta.getFecha();
    }
    
    public List<DatosClientes> getDatosList() {
        return datoscliList;
    }
    
    public Cajas getCaja() {
        return caja;
    }
    
    public Almacenes getAlmacen() {
        return almacen;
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
    
    public void setTotalCliente(Double value) {
        // The caller supplies this total; nothing in this model computes it.
        totalc = value;
    }
    
    public boolean isNumDoc() {
        return isNumDoc;
    }
    
    public void setNumDoc(boolean value) {
        isNumDoc = value;
    }
    
    
    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        
        try {
            Query qr;
            documentosList = new ArrayList<>();
            
            // With a logged-in user, only enabled sale documents linked to that user are listed,
            // ordered by description.
            if (SBSesion.getInstance().getUsuario()!=null) {
                qr = em.createQuery("SELECT a.iddocumento FROM UsuariosDocs a WHERE "
                        + "a.idusuario = :usuario AND "
                        + "a.iddocumento.tipo = :tipo AND "
                        + "a.iddocumento.estado = :estado ORDER BY a.iddocumento.descripcion", Documentos.class);

                qr.setParameter("usuario", SBSesion.getInstance().getUsuario());
                qr.setParameter("tipo", TipoDocumento.VENTA.getValue());
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());

                documentosList = qr.getResultList();
                
                if (!documentosList.isEmpty()) {
                    
                    // The caja comes from the first document's assignment, and only if that caja
                    // is enabled. Otherwise the caja given to the constructor stays.
                    qr = em.createQuery("SELECT a.idcaja FROM AsignacionDocs a WHERE "
                                      + "a.iddocumento = :documento", Cajas.class);
                    qr.setParameter("documento", documentosList.get(0));
                    List<Cajas> cajaslist = qr.getResultList();
                    if (!cajaslist.isEmpty()) {
                        if (cajaslist.get(0).getEstado() == TipoEstado.HABILITADO) {
                            caja = cajaslist.get(0);
                        }
                    }
                }
            }
            
            // This applies when the user has no documents and a caja is known. It first tries the
            // caja's documents, ordered by preo descending. If there are none, it uses every
            // enabled sale document. With no caja, the list stays empty and so does the combo.
            if (caja!=null && documentosList.isEmpty()) {
                // Inicia si el loguin no tiene asignado documentos
                qr = em.createQuery("SELECT a.iddocumento FROM AsignacionDocs a WHERE a.idcaja = :caja AND "
                        + "a.iddocumento.tipo = :tipo1 AND a.iddocumento.estado = :estado ORDER BY a.preo DESC", Documentos.class);
                qr.setParameter("caja",  caja);
                qr.setParameter("tipo1", TipoDocumento.VENTA.getValue());
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                documentosList = qr.getResultList();

                if (documentosList.isEmpty()) {
                    qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo AND d.estado = :estado ORDER BY d.descripcion", Documentos.class);
                    qr.setParameter("tipo", TipoDocumento.VENTA.getValue());
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    documentosList = qr.getResultList();
                }
                // Termina si el loguin no tiene asignado documentos
            }
            
            // The combo lists documents in query order, so its first item matches the default
            // chosen in clearData.
            JComboBox combo = new JComboBox();
            
            for (Documentos docm : documentosList) {
                combo.addItem(docm);
            }
            
            // Column 1 of row 0 edits with the document combo and column 7 with a date chooser.
            cellEditor.setEditor(0, 1,  new DefaultCellEditor(combo));
            cellEditor.setEditor(0, 7, new JDateChooserCellEditor());
            
        } catch (Exception ex) {
            // Any failure is only logged. If it happens before the editors are installed, those
            // two cells fall back to whatever editing SpanCellEditor offers.
            Logger.getLogger(CajaVentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    private void setDocumento(Documentos documento) {
        setDocumento(documento, null);
    }
    
    private void setDocumento(Documentos documento, Long numero) {
        // A null document changes nothing and fires no update.
        if (documento!=null) {
            this.documento = documento;
            
            if (numero!=null)
                this.numero = numero;
            else 
                this.numero = documento.getCorrelativo();
            
            // Both the document cell and the number cell are refreshed, because the number depends
            // on the document.
            fireTableCellUpdated(0, 1);
            fireTableCellUpdated(0, 2);
        }
    }
    
    private void setDatosVarios(Clientes cliente) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Query qr;
        
        try {
            // All extra data rows for the client are loaded. If the query fails, the previous list
            // is kept.
            qr = em.createQuery("SELECT d FROM DatosClientes d WHERE d.idcliente = :cliente", DatosClientes.class);
            qr.setParameter("cliente",  cliente);
            datoscliList = qr.getResultList();
            
        } catch (Exception ex) {
            Logger.getLogger(CajaVentaSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
}
