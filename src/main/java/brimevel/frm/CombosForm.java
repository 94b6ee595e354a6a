package brimevel.frm;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.TabSettings;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;

import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.DetalleCombo;
import brimevel.tbm.AsignacionPreciosTableModel;
import brimevel.utl.Tools;

/**
 * Combos, the products sold as one item made of other products. Table 1 lists the combos, table
 * 2 the prices of the selected combo and table 3 the products it holds with their quantities;
 * setEditor and setComboBox take that table number. The price and product models hold the rows
 * of every combo, each tagged with its combo's id, and show those of the selected one; a combo
 * has to be saved before its prices and products are entered.
 */
public class CombosForm extends InternalForm {

    private final DynamicTableModel modeloCombos;
    private final AsignacionPreciosTableModel modeloPrecios;
    private final DynamicTableModel modeloDetalle;
    private final TableRowSorter<TableModel> sorterPrecios;
    private final TableRowSorter<TableModel> sorterDetalle;
    /**
     * The saved combo whose prices and products are shown, or null.
     */
    private Combos combo;
    /**
     * The table last focused, which nuevo and eliminar act on.
     */
    private JTable ultimaTabla;
    /**
     * Set while the models are reloaded, so the selection changes it causes are ignored.
     */
    private boolean cargando;
    private boolean saveConfig;

    public CombosForm() {
        initComponents();
        modeloCombos = new DynamicTableModel(Combos.class, DBM.getDataBaseManager());
        modeloCombos.setParameterField("estado", TipoEstado.HABILITADO.getValue());
        // Prices and products link to their combo through its idproducto, which is also the tag
        // of their rows.
        modeloPrecios = new AsignacionPreciosTableModel(Combos.class);
        modeloPrecios.setIdRoot("idproducto");
        modeloPrecios.setIdFilter("idproducto");
        modeloPrecios.setParameterField("preo", false);
        modeloDetalle = new DynamicTableModel(DetalleCombo.class, true, DBM.getDataBaseManager(), false);
        modeloDetalle.setIdRoot("idproducto");
        modeloDetalle.setIdFilter("idcombo");

        setTabla(tabCombos, modeloCombos);
        new TableFilterHeader(tabCombos, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(), AutoChoices.DISABLED);
        setTabla(tabPrecios, modeloPrecios);
        sorterPrecios = new TableRowSorter<>(modeloPrecios);
        tabPrecios.setRowSorter(sorterPrecios);
        ocultarFiltro(tabPrecios);
        setTabla(tabDetalle, modeloDetalle);
        sorterDetalle = new TableRowSorter<>(modeloDetalle);
        tabDetalle.setRowSorter(sorterDetalle);
        ocultarFiltro(tabDetalle);

        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabCombos, modeloCombos.getModelName());
        TabSettings.loadColsSet(tabPrecios, "Combo" + modeloPrecios.getModelName());
        TabSettings.loadColsSet(tabDetalle, modeloDetalle.getModelName());
        ultimaTabla = tabCombos;
        initListeners();
        saveConfig = false;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        pnlCombos = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tabCombos = new javax.swing.JTable();
        pnlDetalle = new javax.swing.JPanel();
        lblAviso = new javax.swing.JLabel();
        jSplitPane2 = new javax.swing.JSplitPane();
        pnlPrecios = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        tabPrecios = new javax.swing.JTable();
        pnlProductos = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        tabDetalle = new javax.swing.JTable();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        getContentPane().setLayout(new java.awt.BorderLayout());

        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setResizeWeight(0.6);

        pnlCombos.setBorder(javax.swing.BorderFactory.createTitledBorder("Combos"));
        pnlCombos.setLayout(new java.awt.BorderLayout());
        tabCombos.setRowHeight(25);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(900, 300));
        jScrollPane1.setViewportView(tabCombos);
        pnlCombos.add(jScrollPane1, java.awt.BorderLayout.CENTER);
        jSplitPane1.setTopComponent(pnlCombos);

        pnlDetalle.setLayout(new java.awt.BorderLayout());
        lblAviso.setForeground(new java.awt.Color(153, 0, 0));
        lblAviso.setText("Guarde el combo para asignar sus precios y productos.");
        lblAviso.setVisible(false);
        pnlDetalle.add(lblAviso, java.awt.BorderLayout.NORTH);

        jSplitPane2.setResizeWeight(0.5);

        pnlPrecios.setBorder(javax.swing.BorderFactory.createTitledBorder("Precios"));
        pnlPrecios.setLayout(new java.awt.BorderLayout());
        tabPrecios.setRowHeight(25);
        jScrollPane2.setPreferredSize(new java.awt.Dimension(450, 200));
        jScrollPane2.setViewportView(tabPrecios);
        pnlPrecios.add(jScrollPane2, java.awt.BorderLayout.CENTER);
        jSplitPane2.setLeftComponent(pnlPrecios);

        pnlProductos.setBorder(javax.swing.BorderFactory.createTitledBorder("Productos del Combo"));
        pnlProductos.setLayout(new java.awt.BorderLayout());
        tabDetalle.setRowHeight(25);
        jScrollPane3.setPreferredSize(new java.awt.Dimension(450, 200));
        jScrollPane3.setViewportView(tabDetalle);
        pnlProductos.add(jScrollPane3, java.awt.BorderLayout.CENTER);
        jSplitPane2.setRightComponent(pnlProductos);

        pnlDetalle.add(jSplitPane2, java.awt.BorderLayout.CENTER);
        jSplitPane1.setBottomComponent(pnlDetalle);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The column (field name or title) of table 1, 2 or 3 edits with editor.
     */
    public void setEditor(int tabla, TableCellEditor editor, String column) {
        int indice = getModelo(tabla).getColumnIndex(column);
        TableColumn col = getColumna(getTabla(tabla), indice);
        if (col != null) {
            col.setCellEditor(editor);
        } else {
            Logger.getLogger(CombosForm.class.getName()).log(Level.WARNING, "No existe la columna {0}", column);
        }
    }

    /**
     * The column of table 1, 2 or 3 edits with a combo box: the constants of an enum, or the rows
     * Tools lists for an entity class.
     */
    public void setComboBox(int tabla, Class dclass, String column) {
        Object[] lista = dclass.isEnum() ? dclass.getEnumConstants() : Tools.getObjectList(dclass);
        setEditor(tabla, new DefaultCellEditor(new JComboBox(lista != null ? lista : new Object[0])), column);
    }

    /**
     * Loads the combos, their prices and their products, and selects the first combo.
     */
    public void cargarDatos() {
        cancelarEdicion(tabCombos);
        cancelarEdicion(tabPrecios);
        cancelarEdicion(tabDetalle);
        cargando = true;
        try {
            modeloCombos.cargarDatos();
            modeloPrecios.cargarDatos();
            modeloDetalle.cargarDatos();
        } finally {
            cargando = false;
        }
        if (tabCombos.getRowCount() > 0) {
            tabCombos.setRowSelectionInterval(0, 0);
        }
        seleccionarCombo();
    }

    /**
     * Goes to the blank row of the table last used; prices and products only for a saved combo.
     */
    @Override
    public void nuevo() {
        detenerEdicion();
        if (ultimaTabla != tabCombos && combo == null) {
            JOptionPane.showMessageDialog(this, "Seleccione un combo guardado.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int fila = getModelo(ultimaTabla).addEmptyRow();
        if (fila >= 0) {
            int vista = ultimaTabla.convertRowIndexToView(fila);
            if (vista >= 0) {
                ultimaTabla.changeSelection(vista, 0, false, false);
                ultimaTabla.requestFocusInWindow();
            }
        }
    }

    /**
     * Loads everything again, dropping the changes not saved after asking.
     */
    @Override
    public void cancelar() {
        detenerEdicion();
        if (hayCambios() && JOptionPane.showConfirmDialog(this, "¿Desea descartar los cambios no guardados?", "Cancelar",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        cargarDatos();
    }

    /**
     * Removed prices and products go first, so no row is left pointing to a combo being removed;
     * then the combos, and then the new and changed prices and products, which may belong to a
     * combo saved in this same call.
     */
    @Override
    public void guardar() {
        detenerEdicion();
        try {
            modeloPrecios.DeleteData();
            modeloDetalle.DeleteData();
            if (!modeloCombos.saveData() || !modeloPrecios.saveData() || !modeloDetalle.saveData()) {
                return;
            }
        } catch (RuntimeException ex) {
            Logger.getLogger(CombosForm.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "No se pudieron guardar los datos.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(this, "Datos guardados.", "Guardar", JOptionPane.INFORMATION_MESSAGE);
        // A combo saved now can take its prices and products.
        seleccionarCombo();
    }

    /**
     * Takes the selected rows of the table last used out; a stored combo goes with its prices and
     * products. They are deleted when the changes are saved.
     */
    @Override
    public void eliminar() {
        detenerEdicion();
        int[] vistas = ultimaTabla.getSelectedRows();
        if (vistas.length == 0) {
            JOptionPane.showMessageDialog(this, "Seleccione los registros a eliminar.", "Eliminar", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "¿Desea eliminar los registros seleccionados?\nSe eliminarán al guardar los cambios.",
                "Eliminar", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        DynamicTableModel modelo = getModelo(ultimaTabla);
        List<Integer> filas = new ArrayList<>();
        for (int vista : vistas) {
            filas.add(ultimaTabla.convertRowIndexToModel(vista));
        }
        // From the last row up, so the indexes still to remove stay valid.
        filas.sort((a, b) -> b - a);
        cargando = true;
        try {
            for (int fila : filas) {
                if (modelo == modeloCombos && modelo.getState(fila) != DataState.NEW && modelo.getState(fila) != DataState.EMPTY) {
                    quitarDetalle(modeloPrecios, modelo.getObject(fila));
                    quitarDetalle(modeloDetalle, modelo.getObject(fila));
                }
                modelo.removeRow(fila);
            }
        } finally {
            cargando = false;
        }
        seleccionarCombo();
    }

    /**
     * "CARGAR" and "ACTUALIZAR" load the lists again; other keys are ignored.
     */
    @Override
    public void evento(String key) {
        switch (key.toUpperCase()) {
            case "CARGAR":
            case "ACTUALIZAR":
                cancelar();
                break;
        }
    }

    @Override
    public DynamicTableModel getModel() {
        return modeloCombos;
    }

    private void initListeners() {
        tabCombos.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting() && !cargando) {
                    seleccionarCombo();
                }
            }
        });
        FocusAdapter foco = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                ultimaTabla = (JTable) e.getComponent();
            }
        };
        tabCombos.addFocusListener(foco);
        tabPrecios.addFocusListener(foco);
        tabDetalle.addFocusListener(foco);
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                if (saveConfig) {
                    TabSettings.saveColsSet(tabCombos, modeloCombos.getModelName());
                    TabSettings.saveColsSet(tabPrecios, "Combo" + modeloPrecios.getModelName());
                    TabSettings.saveColsSet(tabDetalle, modeloDetalle.getModelName());
                }
            }
        });
        for (JTable tabla : new JTable[]{tabCombos, tabPrecios, tabDetalle}) {
            for (int i = 0; i < tabla.getColumnCount(); i++) {
                tabla.getColumnModel().getColumn(i).addPropertyChangeListener(new ColumnListener());
            }
        }
    }

    /**
     * Shows the prices and products of the selected combo, when it is saved; their blank rows
     * then belong to it. A combo not saved yet shows none.
     */
    private void seleccionarCombo() {
        detenerEdicion(tabPrecios);
        detenerEdicion(tabDetalle);
        combo = null;
        boolean nuevo = false;
        int vista = tabCombos.getSelectedRow();
        if (vista >= 0) {
            int fila = tabCombos.convertRowIndexToModel(vista);
            DataState estado = modeloCombos.getState(fila);
            if (estado == DataState.NONE || estado == DataState.UPDATE) {
                combo = (Combos) modeloCombos.getObject(fila);
            } else {
                nuevo = estado == DataState.NEW;
            }
        }
        if (combo != null) {
            modeloPrecios.setParameterField("idproducto", combo);
            modeloPrecios.addEmptyRow();
            modeloDetalle.setParameterField("idcombo", combo);
            modeloDetalle.addEmptyRow();
        }
        lblAviso.setVisible(nuevo);
        sorterPrecios.setRowFilter(new FiltroCombo(modeloPrecios, combo != null ? modeloPrecios.getFilter(combo) : null));
        sorterDetalle.setRowFilter(new FiltroCombo(modeloDetalle, combo != null ? modeloDetalle.getFilter(combo) : null));
    }

    /**
     * Removes from a detail model the rows of a combo being removed.
     */
    private void quitarDetalle(DynamicTableModel modelo, Object objeto) {
        String filtro = modelo.getFilter(objeto);
        for (int i = modelo.getRowCount() - 1; i >= 0; i--) {
            if (modelo.getState(i) != DataState.EMPTY && Objects.equals(modelo.getRow(i).getIdfiltro(), filtro)) {
                modelo.removeRow(i);
            }
        }
    }

    private boolean hayCambios() {
        return modeloCombos.isModified() || modeloPrecios.isModified() || modeloDetalle.isModified();
    }

    private void setTabla(JTable tabla, DynamicTableModel modelo) {
        tabla.setModel(modelo);
        FormatCellRenderer render = new FormatCellRenderer();
        tabla.setDefaultRenderer(Object.class, render);
        tabla.setDefaultRenderer(String.class, render);
        tabla.setDefaultRenderer(Double.class, render);
        tabla.setDefaultRenderer(Integer.class, render);
        tabla.setDefaultEditor(String.class, new FormatCellEditor());
        tabla.setDefaultEditor(Double.class, new FormatCellEditor());
        tabla.setCellSelectionEnabled(true);
        tabla.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextColumnCell");
    }

    /**
     * Hides the "filtro" column (model column 0), the tag of each row.
     */
    private void ocultarFiltro(JTable tabla) {
        TableColumn col = getColumna(tabla, 0);
        if (col != null) {
            tabla.removeColumn(col);
        }
    }

    /**
     * The table's column showing a model column, or null when it is not shown.
     */
    private TableColumn getColumna(JTable tabla, int column) {
        for (int i = 0; i < tabla.getColumnModel().getColumnCount(); i++) {
            TableColumn col = tabla.getColumnModel().getColumn(i);
            if (col.getModelIndex() == column) {
                return col;
            }
        }
        return null;
    }

    private JTable getTabla(int tabla) {
        return tabla == 3 ? tabDetalle : tabla == 2 ? tabPrecios : tabCombos;
    }

    private DynamicTableModel getModelo(int tabla) {
        return tabla == 3 ? modeloDetalle : tabla == 2 ? modeloPrecios : modeloCombos;
    }

    private DynamicTableModel getModelo(JTable tabla) {
        return tabla == tabDetalle ? modeloDetalle : tabla == tabPrecios ? modeloPrecios : modeloCombos;
    }

    private void detenerEdicion() {
        detenerEdicion(tabCombos);
        detenerEdicion(tabPrecios);
        detenerEdicion(tabDetalle);
    }

    private void detenerEdicion(JTable tabla) {
        if (tabla.isEditing()) {
            tabla.getCellEditor().stopCellEditing();
        }
    }

    private void cancelarEdicion(JTable tabla) {
        if (tabla.isEditing()) {
            tabla.getCellEditor().cancelCellEditing();
        }
    }

    /**
     * Shows the rows tagged with one combo's id; none when there is no saved combo selected.
     */
    private static class FiltroCombo extends RowFilter<TableModel, Integer> {

        private final DynamicTableModel modelo;
        private final String filtro;

        FiltroCombo(DynamicTableModel modelo, String filtro) {
            this.modelo = modelo;
            this.filtro = filtro;
        }

        @Override
        public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
            int fila = entry.getIdentifier();
            return filtro != null && fila < modelo.getRowCount()
                    && filtro.equals(modelo.getRow(fila).getIdfiltro());
        }
    }

    /**
     * Marks the column layout for saving once a column's preferred width changes.
     */
    class ColumnListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("preferredWidth")) {
                saveConfig = true;
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JLabel lblAviso;
    private javax.swing.JPanel pnlCombos;
    private javax.swing.JPanel pnlDetalle;
    private javax.swing.JPanel pnlPrecios;
    private javax.swing.JPanel pnlProductos;
    private javax.swing.JTable tabCombos;
    private javax.swing.JTable tabDetalle;
    private javax.swing.JTable tabPrecios;
    // End of variables declaration//GEN-END:variables

}
