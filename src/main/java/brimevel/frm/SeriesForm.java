/*
 * Modal dialog for entering and checking a list of Series serial numbers in a table whose
 * SeriesTableModel is built from the class, operation type and warehouse operation given to the
 * constructor. The constructor builds the components and registers a global key dispatcher for F10
 * and Escape. It then installs the model, editors, filter header and saved column layout. A caller
 * can fill rows with cargarDatos, show the dialog, and once it hides read isDone and
 * getSeriesList; aceptar hides it only after the model's DataValidate passes. Column widths and
 * dialog size are saved by name on close, but only if a width changed.
 */
package brimevel.frm;

import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;

import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.TabSettings;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;

import brimevel.Sistema;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.enu.TipoOperacion;
import brimevel.prd.ent.Series;
import brimevel.tbm.SeriesTableModel;

public class SeriesForm extends javax.swing.JDialog {
    /**
     * isDone records how the dialog was last hidden; saveConfig turns true once any column width
     * changes and gates saving on close.
     */
    private boolean isDone,saveConfig;
    /**
     * Kept so formWindowClosed can remove the same dispatcher that was added.
     */
    private KeyEventDispatcher dispatcher;
    private SeriesTableModel modeloSeries;
    private final OperacionesAlmacen operacion;
    private final TipoOperacion tipo;
    /**
     * Passed straight to the model; null when the two-argument constructor is used.
     */
    private final Class dClass;
    
    public SeriesForm(java.awt.Frame parent, TipoOperacion tipo)
    {
        this(parent, null, tipo, null);
    }
    
    public SeriesForm(java.awt.Frame parent, Class dclass, TipoOperacion tipo)
    {
        this(parent, dclass, tipo, null);
    }
    
    public SeriesForm(java.awt.Frame parent, Class dclass, TipoOperacion tipo, OperacionesAlmacen operacion) {
        super(parent,true);
        initComponents();
        initListeners();
        setIconImage(new ImageIcon(getClass().getResource("/img/Series.png")).getImage());
        this.tipo = tipo;
        this.operacion=operacion;
        this.dClass=dclass;
        // Must follow the three field assignments, because the model is built from them.
        setSeries();
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        lblDescripcion = new javax.swing.JLabel();
        btnAceptar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        tabSeries = new javax.swing.JTable();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        lblDescripcion.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblDescripcion.setText("Numeros de Serie");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 0, 0);
        getContentPane().add(lblDescripcion, gridBagConstraints);

        btnAceptar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnAceptar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/OK.png"))); // NOI18N
        btnAceptar.setText("Aceptar");
        btnAceptar.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        btnAceptar.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        btnAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = -1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 158, 20, 30);
        getContentPane().add(btnAceptar, gridBagConstraints);

        btnCancelar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnCancelar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/Cancel.png"))); // NOI18N
        btnCancelar.setText("Cancelar");
        btnCancelar.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        btnCancelar.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });
        // Both buttons share cell (1,6); right insets of 30 and 150 place Cancelar to the left of
        // Aceptar.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.ipady = -1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 20, 150);
        getContentPane().add(btnCancelar, gridBagConstraints);

        jScrollPane2.setMinimumSize(new java.awt.Dimension(23, 150));

        // Placeholder single-column model, replaced by setSeries.
        tabSeries.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Series"
            }
        ));
        tabSeries.setRowHeight(27);
        jScrollPane2.setViewportView(tabSeries);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // ipadx widens the table's preferred width by 835 pixels, which drives the packed dialog
        // width.
        gridBagConstraints.ipadx = 835;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 30);
        getContentPane().add(jScrollPane2, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnAceptarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAceptarActionPerformed
        aceptar();
    }//GEN-LAST:event_btnAceptarActionPerformed

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // Saves widths and window size under the same Dat-prefixed name used when loading.
        if(saveConfig) 
            TabSettings.saveColsSet(tabSeries, "Dat" + modeloSeries.getModelName(), new Dimension(this.getWidth(), this.getHeight()));
        // Swing fires windowClosed after dispose, not after the setVisible(false) used by aceptar
        // and cancelar, so the dispatcher stays registered until the dialog is disposed.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
    }//GEN-LAST:event_formWindowClosed

    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        cancelar();
    }//GEN-LAST:event_btnCancelarActionPerformed

    //Getters
    public List<Series> getSeriesList() {
        // Read by the caller after the dialog hides, typically together with isDone.
        return modeloSeries.getDataList();
    }

    public void cargarDatos(List<Series> serieslist) {
        modeloSeries.cargarSeries(serieslist);
    }
    
    /**
     * The model goes in first, then editors and renderers, then loadColsSet restores saved widths.
     * The ColumnListener instances are attached only afterwards, so restoring the layout does not
     * set saveConfig.
     */
    private void setSeries() {
        modeloSeries = new SeriesTableModel(dClass, tipo, operacion);
        tabSeries.setModel(modeloSeries);
        
        tabSeries.setDefaultEditor(String.class, new FormatCellEditor());
        // Cells whose class is JButton are drawn by FormatCellRenderer and clicked through
        // JTableButtonMouseListener.
        tabSeries.setDefaultRenderer(JButton.class, new FormatCellRenderer());
        
        tabSeries.addMouseListener(new JTableButtonMouseListener(tabSeries));
        tabSeries.setRowSelectionAllowed(true);
        // Enter moves the selection to the next row while focus is inside the table.
        tabSeries.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextRowExtendSelection");

        // Adds a filter row above the columns; the Sistema asterisco setting picks the loose
        // parser, otherwise the standard one, and no automatic choice lists are offered.
        new TableFilterHeader(tabSeries, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(), AutoChoices.DISABLED);

        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabSeries, "Dat" + modeloSeries.getModelName());
        // A stored size overrides the packed size.
        if(TabSettings.getSizeForm() != null)
            this.setSize(TabSettings.getSizeForm());

        for (int i = 0; i < tabSeries.getColumnCount(); i++) {
            TableColumn col = tabSeries.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
    }
    
    public boolean isDone() {
        return isDone;
    }

    private void initListeners() {
        // The global manager passes key presses from every window to this dispatcher while it is
        // registered, not only from this dialog, until the closed dialog removes it. Returning
        // false lets each event still reach its normal target.
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(dispatcher = new KeyEventDispatcher() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            // Only key presses are handled: F10 accepts, and Escape cancels unless the model
            // reports isStopCancel.
            if(e.getID() == KeyEvent.KEY_PRESSED) {  
                int keyCode=e.getKeyCode();
                if(keyCode == KeyEvent.VK_F10) {
                    aceptar();
                }
                else if(keyCode == KeyEvent.VK_ESCAPE) {
                    if(!modeloSeries.isStopCancel()) {
                        cancelar();
                    }
                }
            }
            return false;
        }
        });
    }
    
    private void aceptar() {
        // A failed DataValidate leaves the dialog open and isDone unchanged.
        if(modeloSeries.DataValidate()) {
            isDone=true;
            setVisible(false);
        }
    }

    private void cancelar() {
        // Both exit paths only hide the dialog; for a modal dialog this returns control to the
        // code that showed it.
        isDone=false;
        setVisible(false);
    }
    
    class ColumnListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Any width change, by the user or by code, marks the layout for saving on close.
            if(e.getPropertyName().equals("preferredWidth"))
                saveConfig=true;
        }
    }
    
    private static class JTableButtonMouseListener extends MouseAdapter {
        private final JTable table;

        public JTableButtonMouseListener(JTable table) {
          this.table = table;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
          // The row comes from dividing the y coordinate by the fixed row height, which assumes
          // equal rows: at 27 pixels, y = 60 gives row 2. getColumnIndexAtX returns -1 outside the
          // columns, which the bounds check rejects.
          int column = table.getColumnModel().getColumnIndexAtX(e.getX());
          int row    = e.getY()/table.getRowHeight(); 

           if(row >= table.getRowCount() || row < 0 || column >= table.getColumnCount() || column < 0)
            return;

           Object value = table.getValueAt(row, column);

           // A button drawn by a renderer receives no clicks itself, so the click on its cell
           // fires the button's action here.
           if(value instanceof JButton) {
            ((JButton)value).doClick();
           }
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAceptar;
    private javax.swing.JButton btnCancelar;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblDescripcion;
    private javax.swing.JTable tabSeries;
    // End of variables declaration//GEN-END:variables
}
