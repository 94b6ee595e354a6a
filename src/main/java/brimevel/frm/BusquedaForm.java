package brimevel.frm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import nescer.system.utl.ImageViewer;
import nescer.table.spn.SpanTable;
import nescer.table.utl.FormatCellEditor;
import nescer.table.utl.FormatCellRenderer;
import nescer.table.utl.SpanCellRenderer;
import nescer.table.utl.TabSettings;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.LooseParserModel;
import net.coderazzi.filters.gui.ParserModel;
import net.coderazzi.filters.gui.TableFilterHeader;

import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.enu.TipoOperacion;
import brimevel.prd.ent.Articulos;
import brimevel.spm.HistorialArticuloSpanModel;
import brimevel.tbm.ExistenciasTableModel;
import brimevel.tbm.SearchArticulosTableModel;
import brimevel.tbm.SearchPreciosTableModel;
import brimevel.utl.ExistenciasRenderer;

/**
 * Modal search of articles by code, barcode or description (every typed word must appear). The
 * selected article shows its prices, its stock and its last purchase and sale. With an ENTRADA or
 * SALIDA operation type the list has a Cantidad column, and the articles given a quantity come
 * back through getArticulosList, each with its quantity in valorTemp. Without a type it is only a
 * lookup.
 */
public class BusquedaForm extends javax.swing.JDialog {

    private boolean isDone;
    private boolean saveConfig;
    private final Almacenes almacen;
    private SearchArticulosTableModel modeloDatos;
    private SearchPreciosTableModel modeloPrecios;
    private ExistenciasTableModel modeloExistencias;
    private HistorialArticuloSpanModel modeloHistorial;
    private SpanTable tabHistorial;

    /**
     * Lookup only: no quantities, prices and stock of every warehouse.
     */
    public BusquedaForm(java.awt.Frame parent) {
        this(parent, null, null);
    }

    /**
     * tipo decides whether quantities can be typed; almacen, when given, narrows prices and
     * stock to that warehouse and shows the article's location in it.
     */
    public BusquedaForm(java.awt.Frame parent, TipoOperacion tipo, Almacenes almacen) {
        super(parent, true);
        initComponents();
        this.almacen = almacen;
        setDatos(tipo);
        setDetalles();
        initListeners();
        lblExistencia.setText("");
        setTitle("Busqueda de Articulos");
        setIconImage(new ImageIcon(getClass().getResource("/img/Buscar.png")).getImage());
        // Reset after the layout is loaded, so only widths changed by the user are saved.
        saveConfig = false;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblDescripcion = new javax.swing.JLabel();
        txtBusqueda = new javax.swing.JTextField();
        lblExistencia = new javax.swing.JLabel();
        scrollPaneData = new javax.swing.JScrollPane();
        tabDatos = new javax.swing.JTable();
        scrollPaneHistorial = new javax.swing.JScrollPane();
        scrollPanePrecios = new javax.swing.JScrollPane();
        tabPrecios = new javax.swing.JTable();
        scrollPaneSaldos = new javax.swing.JScrollPane();
        tabExistencias = new javax.swing.JTable();
        btnImagen = new javax.swing.JButton();
        btnAceptar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        lblDescripcion.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblDescripcion.setText("Descripción a buscar...");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 0, 0);
        getContentPane().add(lblDescripcion, gridBagConstraints);

        txtBusqueda.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        txtBusqueda.setMinimumSize(new java.awt.Dimension(100, 28));
        txtBusqueda.setPreferredSize(new java.awt.Dimension(200, 28));
        txtBusqueda.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtBusquedaKeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 200;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 0);
        getContentPane().add(txtBusqueda, gridBagConstraints);

        lblExistencia.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lblExistencia.setText("Existencia");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 0, 30);
        getContentPane().add(lblExistencia, gridBagConstraints);

        scrollPaneData.setMinimumSize(new java.awt.Dimension(23, 150));
        tabDatos.setRowHeight(27);
        tabDatos.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                tabDatosKeyPressed(evt);
            }
        });
        scrollPaneData.setViewportView(tabDatos);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 835;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 30);
        getContentPane().add(scrollPaneData, gridBagConstraints);

        scrollPaneHistorial.setMinimumSize(new java.awt.Dimension(23, 90));
        scrollPaneHistorial.setPreferredSize(new java.awt.Dimension(23, 90));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 30);
        getContentPane().add(scrollPaneHistorial, gridBagConstraints);

        scrollPanePrecios.setMinimumSize(new java.awt.Dimension(23, 125));
        tabPrecios.setRowHeight(25);
        scrollPanePrecios.setViewportView(tabPrecios);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 450;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 5);
        getContentPane().add(scrollPanePrecios, gridBagConstraints);

        scrollPaneSaldos.setMinimumSize(new java.awt.Dimension(23, 125));
        tabExistencias.setRowHeight(25);
        scrollPaneSaldos.setViewportView(tabExistencias);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 450;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 30);
        getContentPane().add(scrollPaneSaldos, gridBagConstraints);

        btnImagen.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnImagen.setText("Imagen (F12)");
        btnImagen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnImagenActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 30, 20, 0);
        getContentPane().add(btnImagen, gridBagConstraints);

        btnAceptar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnAceptar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/OK.png"))); // NOI18N
        btnAceptar.setText("Aceptar");
        btnAceptar.setPreferredSize(new java.awt.Dimension(120, 41));
        btnAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 20, 160);
        getContentPane().add(btnAceptar, gridBagConstraints);

        btnCancelar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnCancelar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/Cancel.png"))); // NOI18N
        btnCancelar.setText("Cancelar");
        btnCancelar.setPreferredSize(new java.awt.Dimension(120, 41));
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 20, 30);
        getContentPane().add(btnCancelar, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnAceptarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAceptarActionPerformed
        aceptar();
    }//GEN-LAST:event_btnAceptarActionPerformed

    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        cancelar();
    }//GEN-LAST:event_btnCancelarActionPerformed

    private void btnImagenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnImagenActionPerformed
        mostrarImagen();
    }//GEN-LAST:event_btnImagenActionPerformed

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // Same key as loadColsSet in setDatos; written only after a column width changed.
        if (saveConfig) {
            TabSettings.saveColsSet(tabDatos, "Dat" + modeloDatos.getModelName(), new Dimension(getWidth(), getHeight()));
        }
    }//GEN-LAST:event_formWindowClosed

    private void txtBusquedaKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtBusquedaKeyReleased
        // Enter searches the typed text; Down moves into the list, on its last column, so a
        // quantity can be typed at once.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER && !txtBusqueda.getText().trim().isEmpty()) {
            cargarDatos(txtBusqueda.getText().trim());
        } else if (evt.getKeyCode() == KeyEvent.VK_DOWN && tabDatos.getRowCount() > 0) {
            tabDatos.changeSelection(0, tabDatos.getColumnCount() - 1, false, false);
            tabDatos.requestFocus();
        }
    }//GEN-LAST:event_txtBusquedaKeyReleased

    private void tabDatosKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_tabDatosKeyPressed
        // Up on the first row goes back to the search text.
        if (evt.getKeyCode() == KeyEvent.VK_UP && tabDatos.getSelectedRow() == 0) {
            txtBusqueda.requestFocus();
        }
    }//GEN-LAST:event_tabDatosKeyPressed

    /**
     * Searches the text, shows it in the search box and, when nothing is found, selects it so
     * the next keystroke replaces it.
     */
    public void cargarDatos(String text) {
        txtBusqueda.setText(text);
        modeloDatos.setTextoBusqueda(text);
        modeloDatos.cargarDatos();
        limpiarDetalles();
        if (modeloDatos.isData()) {
            tabDatos.changeSelection(0, tabDatos.getColumnCount() - 1, false, false);
            tabDatos.requestFocus();
        } else {
            txtBusqueda.select(0, txtBusqueda.getText().length());
            txtBusqueda.requestFocus();
        }
    }

    public boolean isDone() {
        return isDone;
    }

    /**
     * The articles given a quantity above zero, each carrying it in valorTemp. Meaningful only
     * after the dialog was accepted.
     */
    public List<Articulos> getArticulosList() {
        return modeloDatos.getArticulosList();
    }

    private void setDatos(TipoOperacion tipo) {
        modeloDatos = new SearchArticulosTableModel(tipo);
        tabDatos.setModel(modeloDatos);
        FormatCellRenderer render = new FormatCellRenderer();
        tabDatos.setDefaultRenderer(String.class, render);
        tabDatos.setDefaultRenderer(Double.class, render);
        tabDatos.setDefaultEditor(Double.class, new FormatCellEditor());
        tabDatos.setCellSelectionEnabled(true);
        // Enter goes down the Cantidad column, so several quantities are typed one after another.
        tabDatos.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectNextRow");
        new TableFilterHeader(tabDatos, Sistema.getInstance().isAsterisco() ? new LooseParserModel() : new ParserModel(), AutoChoices.DISABLED);
        TabSettings.setPath(Sistema.TEMPLATES_PATH);
        TabSettings.loadColsSet(tabDatos, "Dat" + modeloDatos.getModelName());
        if (TabSettings.getSizeForm() != null) {
            setSize(TabSettings.getSizeForm());
        }
        for (int i = 0; i < tabDatos.getColumnCount(); i++) {
            TableColumn col = tabDatos.getColumnModel().getColumn(i);
            col.addPropertyChangeListener(new ColumnListener());
        }
    }

    /**
     * Prices, stock and history of the selected article. Prices and stock follow the warehouse
     * given to the constructor, all of them when it is null.
     */
    private void setDetalles() {
        modeloPrecios = new SearchPreciosTableModel(null, null, almacen);
        tabPrecios.setModel(modeloPrecios);
        tabPrecios.setDefaultRenderer(Double.class, new FormatCellRenderer());

        modeloExistencias = new ExistenciasTableModel(almacen);
        tabExistencias.setModel(modeloExistencias);
        tabExistencias.setDefaultRenderer(Object.class, new ExistenciasRenderer());

        modeloHistorial = new HistorialArticuloSpanModel();
        tabHistorial = new SpanTable(modeloHistorial);
        tabHistorial.setDefaultRenderer(Object.class, new SpanCellRenderer());
        scrollPaneHistorial.setViewportView(tabHistorial);
    }

    private void initListeners() {
        tabDatos.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events of a drag are skipped; the view row is converted because
                // the filter header can hide and reorder rows.
                if (!e.getValueIsAdjusting() && tabDatos.getSelectedRow() >= 0) {
                    changeRow(tabDatos.convertRowIndexToModel(tabDatos.getSelectedRow()));
                }
            }
        });
        // F10 accepts, Escape cancels and F12 shows the picture, from anywhere in the dialog.
        getRootPane().registerKeyboardAction((ActionEvent e) -> {
            aceptar();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction((ActionEvent e) -> {
            cancelar();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction((ActionEvent e) -> {
            mostrarImagen();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Loads prices, stock, last movements and (with a warehouse) location of the article in the
     * model row. Zero or negative stock turns the stock label red.
     */
    private void changeRow(int row) {
        Articulos articulo = (Articulos) modeloDatos.getObject(row);
        modeloPrecios.setProducto(articulo);
        modeloPrecios.cargarDatos();
        modeloExistencias.setProducto(articulo);
        modeloExistencias.cargarDatos();
        // Without a warehouse the label gives the stock of all of them together.
        String nombre = almacen != null ? " " + almacen : "";
        lblExistencia.setText("Existencias" + nombre + ":  " + modeloExistencias.getExistencia());
        lblExistencia.setForeground(modeloExistencias.getExistencia() <= 0 ? Color.RED : Color.BLACK);
        modeloHistorial.cargarDatos(articulo);
        if (almacen != null) {
            modeloHistorial.cargarUbicacion(almacen, articulo);
        }
    }

    private void limpiarDetalles() {
        lblExistencia.setText("");
        modeloPrecios.setProducto(null);
        modeloPrecios.cargarDatos();
        modeloExistencias.setProducto(null);
        modeloExistencias.cargarDatos();
        modeloHistorial.clearData();
    }

    /**
     * Shows the picture of the selected article: the file named after its code in the images
     * folder when one is configured, otherwise the image stored with the article.
     */
    private void mostrarImagen() {
        if (tabDatos.getSelectedRow() < 0) {
            return;
        }
        int row = tabDatos.convertRowIndexToModel(tabDatos.getSelectedRow());
        int alto = 800, ancho = 1024;
        ImageViewer viewer;
        String path = Sistema.getInstance().getPathImgPro();
        if (path != null && !path.trim().isEmpty()) {
            viewer = new ImageViewer(path + "/" + modeloDatos.getImageName(row));
        } else if (modeloDatos.getImage(row) == null) {
            JOptionPane.showMessageDialog(this, "No hay imagen para mostrar", "Imagen", JOptionPane.INFORMATION_MESSAGE);
            return;
        } else {
            viewer = new ImageViewer(new ImageIcon(modeloDatos.getImage(row)));
            alto = 300;
            ancho = 300;
        }
        JDialog jdiFondo = new JDialog(this, true);
        jdiFondo.setPreferredSize(new Dimension(ancho, alto));
        jdiFondo.add(viewer);
        jdiFondo.pack();
        jdiFondo.setLocationRelativeTo(null);
        jdiFondo.getRootPane().registerKeyboardAction((ActionEvent e) -> {
            jdiFondo.dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        jdiFondo.setVisible(true);
    }

    /**
     * Hiding the modal dialog returns control to the caller, which reads isDone. A quantity still
     * being typed is kept.
     */
    private void aceptar() {
        if (tabDatos.isEditing()) {
            tabDatos.getCellEditor().stopCellEditing();
        }
        isDone = true;
        setVisible(false);
    }

    private void cancelar() {
        isDone = false;
        setVisible(false);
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
    private javax.swing.JButton btnAceptar;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JButton btnImagen;
    private javax.swing.JLabel lblDescripcion;
    private javax.swing.JLabel lblExistencia;
    private javax.swing.JScrollPane scrollPaneData;
    private javax.swing.JScrollPane scrollPaneHistorial;
    private javax.swing.JScrollPane scrollPanePrecios;
    private javax.swing.JScrollPane scrollPaneSaldos;
    private javax.swing.JTable tabDatos;
    private javax.swing.JTable tabExistencias;
    private javax.swing.JTable tabPrecios;
    private javax.swing.JTextField txtBusqueda;
    // End of variables declaration//GEN-END:variables

}
