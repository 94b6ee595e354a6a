/*
 * Looks up a serial number and lists the warehouse operations linked to it. Enter in the text
 * field, or the "CARGAR" key, queries Series rows by number. No match shows a notice, one match is
 * used directly, and several matches are resolved by choosing a product in a dialog. The chosen
 * Series fills the product label and is handed to the inner table model, whose cargarDatos reads
 * the MovSerie links of that series and lists their operations. The model keeps the chosen series
 * between calls, so setSerie has to run before cargarDatos. nuevo and cancelar empty the screen.
 */
package brimevel.frm;

import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.ListTableModel;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.TabSettings;

import brimevel.Sistema;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.com.DBM;
import brimevel.prd.ent.Series;

/**
 * Kardex of a serial number: the warehouse operations it entered and left through, oldest first.
 * The number is typed and searched with Enter; when several products share it, the product is
 * chosen. Read-only: there is nothing to save or delete.
 */
public class MovSerieForm extends InternalForm {

    /**
     * Created after initComponents so it can replace the table's default model; the same instance
     * is kept for the life of the form.
     */
    private final MovSerieTableModel modeloMovimientos;

    public MovSerieForm() {
        initComponents();
        modeloMovimientos = new MovSerieTableModel();
        tabMovimientos.setModel(modeloMovimientos);
        // One renderer serves the Object, String, Long and Date classes, which covers every class
        // the model's getColumnClass returns.
        FormatCellRenderer render = new FormatCellRenderer();
        tabMovimientos.setDefaultRenderer(Object.class, render);
        tabMovimientos.setDefaultRenderer(String.class, render);
        tabMovimientos.setDefaultRenderer(Long.class, render);
        tabMovimientos.setDefaultRenderer(Date.class, render);
        // The templates path has to be set before loadColsSet, which restores the saved column
        // settings under the model name "KardexSerie".
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabMovimientos, modeloMovimientos.getModelName());
        // initComponents fills this label with a placeholder, which must not show before a search.
        lblProducto.setText("");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblSerie = new javax.swing.JLabel();
        txtSerie = new javax.swing.JTextField();
        lblProducto = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tabMovimientos = new javax.swing.JTable();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        lblSerie.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblSerie.setText("Número de Serie:");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 5, 10);
        getContentPane().add(lblSerie, gridBagConstraints);

        txtSerie.setFont(new java.awt.Font("Tahoma", 0, 16)); // NOI18N
        txtSerie.setPreferredSize(new java.awt.Dimension(250, 28));
        txtSerie.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtSerieKeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 0, 5, 10);
        getContentPane().add(txtSerie, gridBagConstraints);

        lblProducto.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblProducto.setText("Producto");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 10, 5, 30);
        getContentPane().add(lblProducto, gridBagConstraints);

        tabMovimientos.setRowHeight(25);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(900, 400));
        jScrollPane1.setViewportView(tabMovimientos);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 20, 30);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void txtSerieKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtSerieKeyReleased
        // Only Enter with non-blank text searches, and the text is trimmed, so leading or trailing
        // spaces never reach the query.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER && !txtSerie.getText().trim().isEmpty()) {
            buscarSerie(txtSerie.getText().trim());
        }
    }//GEN-LAST:event_txtSerieKeyReleased

    /**
     * Finds the serial number. When products of different kinds carry the same number, the user
     * picks the product; cancelling the choice leaves the screen as it was.
     */
    private void buscarSerie(String numero) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Ordering by product description fixes the order of the products in the choice
            // dialog, with the first one preselected.
            Query qr = em.createQuery("SELECT s FROM Series s WHERE s.numero = :numero ORDER BY s.idproducto.descripcion", Series.class);
            qr.setParameter("numero", numero);
            List<Series> serieslist = qr.getResultList();
            Series serie = null;
            // With no result the notice is shown, serie stays null and the method falls through to
            // selectAll below.
            if (serieslist.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No existe el número de serie " + numero + ".", "Kardex Serie", JOptionPane.INFORMATION_MESSAGE);
            } else if (serieslist.size() == 1) {
                serie = serieslist.get(0);
            } else {
                // One entry per Series, in query order; showInputDialog returns the chosen entry
                // or null when the dialog is cancelled.
                Object[] productos = new Object[serieslist.size()];
                for (int i = 0; i < serieslist.size(); i++) {
                    productos[i] = serieslist.get(i).getProducto();
                }
                Object producto = JOptionPane.showInputDialog(this, "Seleccione el producto", "Kardex Serie",
                        JOptionPane.QUESTION_MESSAGE, null, productos, productos[0]);
                // The choice is matched back to its Series with equals on the product; a null
                // choice matches nothing and leaves serie null. If several series match, the last
                // one wins.
                for (Series s : serieslist) {
                    if (producto != null && producto.equals(s.getProducto())) {
                        serie = s;
                    }
                }
            }
            // serie is null after "not found" and after a cancelled choice; selecting the text
            // lets the user type over it at once.
            if (serie != null) {
                cargarDatos(serie);
            } else {
                txtSerie.selectAll();
            }
        } catch (Exception ex) {
            Logger.getLogger(MovSerieForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Shows the product and state of the number, and its movements.
     */
    private void cargarDatos(Series serie) {
        // The label reads code, " - ", description, then five spaces and "Estado: " with the
        // state, for example "A10 - Bomba     Estado: X".
        lblProducto.setText(serie.getProducto().getCodigo() + " - " + serie.getProducto().getDescripcion()
                + "     Estado: " + serie.getEstado());
        // The series must be stored before the model's cargarDatos, which reads it and clears the
        // table when it is null.
        modeloMovimientos.setSerie(serie);
        modeloMovimientos.cargarDatos();
    }

    private void inicializarDatos() {
        txtSerie.setText("");
        lblProducto.setText("");
        // With the series nulled, any later cargarDatos of the model only clears the list and runs
        // no query.
        modeloMovimientos.setSerie(null);
        modeloMovimientos.clearData();
        txtSerie.requestFocusInWindow();
    }

    @Override
    public void nuevo() {
        inicializarDatos();
    }

    @Override
    public void cancelar() {
        inicializarDatos();
    }

    @Override
    public void guardar() {
    }

    @Override
    public void eliminar() {
    }

    /**
     * "CARGAR" searches the number typed again; other keys are ignored.
     */
    @Override
    public void evento(String key) {
        // The key is compared ignoring case, and blank text does nothing, just as with Enter.
        if (key.equalsIgnoreCase("CARGAR") && !txtSerie.getText().trim().isEmpty()) {
            buscarSerie(txtSerie.getText().trim());
        }
    }

    @Override
    public DynamicTableModel getModel() {
        return null;
    }

    /**
     * The operations of one serial number, oldest first; a transfer shows both of its sides.
     */
    private static class MovSerieTableModel extends ListTableModel {

        /**
         * Null until a number has been chosen, and again after a reset.
         */
        private Series serie;

        MovSerieTableModel() {
            // Binds the list to OperacionesAlmacen rows and to the database manager whose factory
            // cargarDatos uses.
            setVarList(OperacionesAlmacen.class, DBM.getDataBaseManager());
            // Titles share the names array; the column order must match the cases of getValueAt
            // and getColumnClass.
            columnNames = new String[]{"Fecha", "Documento", "Número", "Tipo", "Almacén", "Estado", "Observaciones"};
            columnTitles = columnNames;
            setReadOnly(true);
        }

        void setSerie(Series serie) {
            this.serie = serie;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        @Override
        public Class getColumnClass(int column) {
            // Column 0 is the date and column 2 the number; these classes choose the renderers
            // registered in the form's constructor.
            switch (column) {
                case 0:
                    return Date.class;
                case 2:
                    return Long.class;
                default:
                    return String.class;
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            // dataList holds the OperacionesAlmacen results of cargarDatos, so the cast matches
            // what the query selects.
            OperacionesAlmacen operacion = (OperacionesAlmacen) dataList.get(row);
            switch (column) {
                case 0:
                    return operacion.getFecha();
                case 1:
                    // Document, type, warehouse and state may be missing; the cell is then empty
                    // instead of throwing.
                    return operacion.getDocumento() != null ? operacion.getDocumento().getDescripcion() : null;
                case 2:
                    return operacion.getNumero();
                case 3:
                    return operacion.getTipo() != null ? operacion.getTipo().toString() : null;
                case 4:
                    return operacion.getAlmacen() != null ? operacion.getAlmacen().getDescripcion() : null;
                case 5:
                    return operacion.getEstado() != null ? operacion.getEstado().toString() : null;
                case 6:
                    return operacion.getObservaciones();
            }
            return null;
        }

        @Override
        public void cargarDatos() {
            // Clearing first means a null series or a failed query leaves an empty table rather
            // than the rows of the previous number.
            clearData();
            if (serie == null) {
                return;
            }
            EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
            try {
                // Operations on the same date are ordered by creation date, and then by id, so
                // ties always come out in the same order.
                Query qr = em.createQuery("SELECT m.idoperacion FROM MovSerie m WHERE m.idserie = :serie "
                        + "ORDER BY m.idoperacion.fecha, m.idoperacion.fechacr, m.idoperacion.idoperacion", OperacionesAlmacen.class);
                qr.setParameter("serie", serie);
                dataList = qr.getResultList();
                // The list is replaced as a whole, so a full data-changed event is fired instead
                // of insert events.
                fireTableDataChanged();
            } catch (Exception ex) {
                Logger.getLogger(MovSerieForm.class.getName()).log(Level.SEVERE, null, ex);
                // Unlike the serial search, a failure here is also reported to the user; the
                // dialog has no parent component.
                JOptionPane.showMessageDialog(null, "No se pudieron cargar los movimientos de la serie.", "Kardex Serie", JOptionPane.ERROR_MESSAGE);
            } finally {
                em.close();
            }
        }

        @Override
        public String getModelName() {
            // Key under which TabSettings stores and restores this table's column settings.
            return "KardexSerie";
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblProducto;
    private javax.swing.JLabel lblSerie;
    private javax.swing.JTable tabMovimientos;
    private javax.swing.JTextField txtSerie;
    // End of variables declaration//GEN-END:variables

}
