/*
 * Edits Documentos entities in a table whose columns come from the entity through the superclass.
 * cargarDatos loads only rows of exactly the Documentos type, sorted by description. Setting the
 * tipodte column also derives the document's tipo and descripcion. Save first deletes the queued
 * ids, then creates NEW rows under a fresh id and edits UPDATE rows.
 */
package brimevel.tbm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.com.DBM;
import brimevel.stm.ctr.DocumentosJpaController;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDTE;
import brimevel.stm.enu.TipoDocumento;

public class DocumentosTableModel extends DynamicTableModel {

    public DocumentosTableModel() {
        super(Documentos.class, DBM.getDataBaseManager());
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        String colfield = getColumnField(columnIndex);
        Documentos documento = (Documentos) dataList.get(rowIndex).getObject();
        // Once a row has a DTE type, its tipo column is locked, because setValueAt derives tipo
        // from tipodte.
        if (documento.getTipoDTE() != null && "tipo".equals(colfield)) {
            return false;
        }
        return true;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Documentos documento = (Documentos) dataList.get(row).getObject();
        String colfield = getColumnField(column);
        boolean flag = false;
        if ("tipodte".equals(colfield)) {
            // Clearing the DTE type leaves tipo and descripcion as they were, and it unlocks the
            // tipo column again.
            if (value == null) {
                documento.setTipoDTE(null);
                setUpdate(row);
                fireTableCellUpdated(row, column);
            } else {
                // VENTA_CUENTA con FCAM y VENTA_NDI con FACT o FPEQ conservan su tipo de documento
                TipoDTE tipodte = (TipoDTE) value;
                documento.setTipoDTE(tipodte);
                if (documento.getTipo() == TipoDocumento.VENTA_CUENTA && tipodte == TipoDTE.FCAM) {
                    flag = true;
                }

                if (!flag) {
                    if (documento.getTipo() == TipoDocumento.VENTA_NDI && (tipodte == TipoDTE.FACT || tipodte == TipoDTE.FPEQ)) {
                        //no hacer nada
                    } else {
                        documento.setTipo(tipodte.getTipoDocumento());   
                    }
                    
                }
                // The description is replaced in every non-null case, including when the tipo is
                // kept.
                documento.setDescripcion(tipodte.getDescripcion());

                setUpdate(row);
                // The whole row is refreshed because tipo and descripcion change along with the
                // tipodte cell.
                fireTableRowsUpdated(row, row);
            }
        } else {
            super.setValueAt(value, row, column);
        }
    }

    @Override
    public void cargarDatos() {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            // TYPE(d) = :type matches the exact class only, so instances of entity subclasses of
            // Documentos are left out.
            Query qr = em.createQuery("SELECT d FROM Documentos d Where TYPE(d) = :type ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("type", Documentos.class);
            List<Object> resultlist = qr.getResultList();
            super.cargarDatos(resultlist);

        } catch (Exception ex) {
            Logger.getLogger(DocumentosTableModel.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            em.close();
        }
    }

    @Override
    public void Save() {
        // A read-only model persists nothing, neither deletions nor edits.
        if (!isReadOnly()) {
            DocumentosJpaController docjpa = new DocumentosJpaController(DBM.getEntityManagerFactory());
            // Deletions run before creates and edits, using the ids queued in listaEliminar.
            if (isDelete) {
                if (!listaEliminar.isEmpty()) {
                    for (int i = 0; i < listaEliminar.size(); i++) {
                        Object id = listaEliminar.get(i);
                        docjpa.destroy(id);
                    }
                }
            }

            for (int i = 0; i < dataList.size(); i++) {

                Documentos documento = (Documentos) dataList.get(i).getObject();
                if (dataList.get(i).getState() == DataState.NEW) {
                    // A new row gets its id from DBM right before create; rows in other states are
                    // not touched.
                    documento.setIddocumento(DBM.getInstance().getIdDocumento());
                    docjpa.create(documento);
                } else if (dataList.get(i).getState() == DataState.UPDATE) {
                    docjpa.edit(documento);
                }
            }
        }
    }

}
