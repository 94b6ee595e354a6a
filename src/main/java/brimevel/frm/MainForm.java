package brimevel.frm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import nescer.system.bns.MenuData;
import nescer.table.frm.InternalForm;

import brimevel.Sistema;

/**
 * Main window. The menu bar is built from the MenuList entries by configurarMenu; every entry
 * runs Sistema.actionCommand with its MenuData. The window holds one tabbed pane: its first tab
 * is the desktop (getJPFrames) where the catalogue windows open through addJIF, and every other
 * tab is a screen Sistema adds with getXTabbedPane().addTab. Each added tab gets a close button,
 * which runs the frame's default close action, and the tab goes away once the frame is closed.
 *
 * <p>The tool bar and the function keys drive the screen in front (the selected tab, or on the
 * desktop tab the selected window) when it is an InternalForm:
 * F1 BUSQUEDA (with no screen, the product search of Sistema), Ctrl+F1 CTRL+BUSQUEDA, F3 nuevo,
 * F4 EDITAR, Ctrl+F4 CTRL+EDITAR, F5 F5, F6 guardar, Ctrl+F6 CTRL+GUARDAR, F8 CARGAR,
 * Alt+Shift+F8 ALTSHIFTF8, F9 IMPRIMIR, F11 eliminar and Ctrl+F11 ELIMINAR. Cancelar, quitar fila,
 * importar and configurar are tool bar buttons only. The keys are read only while this window is
 * the active one, so the dialogs keep their own keys.
 */
public class MainForm extends javax.swing.JFrame {

    private static MainForm instance;

    private MainForm() {
        initComponents();
        initListeners();
        setIconImage(new ImageIcon(getClass().getResource("/img/StarBusiness.png")).getImage());
        // The send and receive buttons are only useful with a remote server set in the
        // properties.
        boolean remoto = Sistema.getInstance().getRemoteHost() != null;
        btnUpload.setVisible(remoto);
        btnDownload.setVisible(remoto);
    }

    public static MainForm getInstance() {
        if (instance == null) {
            instance = new MainForm();
        }
        return instance;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jtbBotones = new JToolBar();
        btnNuevo = new JButton();
        btnGuardar = new JButton();
        btnCancelar = new JButton();
        btnEliminar = new JButton();
        btnQuitarFila = new JButton();
        btnCargar = new JButton();
        btnEditar = new JButton();
        btnImprimir = new JButton();
        btnBuscar = new JButton();
        btnImportar = new JButton();
        btnConfigurar = new JButton();
        btnUpload = new JButton();
        btnDownload = new JButton();
        jpFrames = new JDesktopPane();
        xTabbedPane = new XTabbedPane();
        jmbMenu = new JMenuBar();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setSize(1024, 700);
        setLocationRelativeTo(null);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        getContentPane().setLayout(new BorderLayout());

        jtbBotones.setFloatable(false);
        jtbBotones.setRollover(true);
        agregarBoton(btnNuevo, "Nuevo", "Nuevo (F3)", "NUEVO");
        agregarBoton(btnGuardar, "Guardar", "Guardar (F6)", "GUARDAR");
        agregarBoton(btnCancelar, "Cancelar", "Cancelar", "CANCELAR");
        agregarBoton(btnEliminar, "Eliminar", "Eliminar (F11)", "ELIMINAR_FORM");
        agregarBoton(btnQuitarFila, "Quitar Fila", "Quitar la fila seleccionada", "QUITAR_FILA");
        jtbBotones.addSeparator();
        agregarBoton(btnCargar, "Cargar", "Cargar (F8)", "CARGAR");
        agregarBoton(btnEditar, "Editar", "Editar (F4)", "EDITAR");
        agregarBoton(btnImprimir, "Imprimir", "Imprimir (F9)", "IMPRIMIR");
        agregarBoton(btnBuscar, "Buscar", "Buscar (F1)", "BUSQUEDA");
        btnBuscar.setIcon(new ImageIcon(getClass().getResource("/img/Buscar.png")));
        jtbBotones.addSeparator();
        agregarBoton(btnImportar, "Importar", "Importar operación", "IMPORTAR");
        agregarBoton(btnConfigurar, "Configurar", "Configurar", "CONFIGURAR");
        jtbBotones.addSeparator();

        // These two are commands of Sistema, named as its cases.
        btnUpload.setText("Enviar");
        btnUpload.setToolTipText("Enviar datos al servidor remoto");
        btnUpload.setName("btnUpload");
        btnUpload.setFocusable(false);
        btnUpload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSistemaActionPerformed(evt);
            }
        });
        jtbBotones.add(btnUpload);
        btnDownload.setText("Recibir");
        btnDownload.setToolTipText("Descargar datos del servidor remoto");
        btnDownload.setName("btnDownload");
        btnDownload.setFocusable(false);
        btnDownload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSistemaActionPerformed(evt);
            }
        });
        jtbBotones.add(btnDownload);
        getContentPane().add(jtbBotones, BorderLayout.NORTH);

        // The desktop is the first tab and has no close button.
        xTabbedPane.addTab("Escritorio", jpFrames);
        getContentPane().add(xTabbedPane, BorderLayout.CENTER);

        setJMenuBar(jmbMenu);
    }

    private void agregarBoton(JButton boton, String texto, String ayuda, final String comando) {
        boton.setText(texto);
        boton.setToolTipText(ayuda);
        // The focus stays in the screen, so its selected cell is still known when the command
        // runs.
        boton.setFocusable(false);
        boton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ejecutarComando(comando);
            }
        });
        jtbBotones.add(boton);
    }

    private void initListeners() {
        // The global manager sees every key press before the components do. Only the keys of the
        // list above are taken, and only while this window is active.
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() != KeyEvent.KEY_PRESSED || !isActive()) {
                    return false;
                }
                String comando = getComando(e);
                if (comando == null) {
                    return false;
                }
                ejecutarComando(comando);
                return true;
            }
        });
    }

    /**
     * The command of a key press, or null for a key the window does not take.
     */
    private String getComando(KeyEvent e) {
        boolean ctrl = e.isControlDown();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_F1:
                return ctrl ? "CTRL+BUSQUEDA" : "BUSQUEDA";
            case KeyEvent.VK_F3:
                return ctrl ? null : "NUEVO";
            case KeyEvent.VK_F4:
                return ctrl ? "CTRL+EDITAR" : "EDITAR";
            case KeyEvent.VK_F5:
                return ctrl ? null : "F5";
            case KeyEvent.VK_F6:
                return ctrl ? "CTRL+GUARDAR" : "GUARDAR";
            case KeyEvent.VK_F8:
                if (e.isAltDown() && e.isShiftDown()) {
                    return "ALTSHIFTF8";
                }
                return ctrl ? null : "CARGAR";
            case KeyEvent.VK_F9:
                return ctrl ? null : "IMPRIMIR";
            case KeyEvent.VK_F11:
                return ctrl ? "ELIMINAR" : "ELIMINAR_FORM";
            default:
                return null;
        }
    }

    /**
     * Runs a command on the screen in front. NUEVO, GUARDAR, CANCELAR, ELIMINAR_FORM and
     * QUITAR_FILA call the form's own methods; the other keys go to its evento. BUSQUEDA with no
     * screen in front opens the product search.
     */
    private void ejecutarComando(String comando) {
        InternalForm activo = getFormActivo();
        if (activo == null) {
            if (comando.equals("BUSQUEDA")) {
                Sistema.getInstance().actionCommand("busquedaProductos");
            }
            return;
        }
        switch (comando) {
            case "NUEVO":
                activo.nuevo();
                break;
            case "GUARDAR":
                activo.guardar();
                break;
            case "CANCELAR":
                activo.cancelar();
                break;
            case "ELIMINAR_FORM":
                activo.eliminar();
                break;
            case "QUITAR_FILA":
                activo.eliminarFila();
                break;
            default:
                activo.evento(comando);
                break;
        }
    }

    /**
     * The selected tab's frame, or on the desktop tab the desktop's selected window; null when
     * that is not an InternalForm.
     */
    private InternalForm getFormActivo() {
        Component actual = xTabbedPane.getSelectedComponent();
        if (actual == jpFrames) {
            actual = jpFrames.getSelectedFrame();
        }
        if (actual instanceof InternalForm) {
            return (InternalForm) actual;
        }
        return null;
    }

    private void btnSistemaActionPerformed(ActionEvent evt) {
        Sistema.getInstance().actionCommand(evt.getSource());
    }

    private void formWindowClosing(WindowEvent evt) {
        if (JOptionPane.showConfirmDialog(this, "Desea cerrar la sesión?", "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            // The same command as the menu's "Cerrar Sesión": it writes the log, deletes the
            // session and ends the application.
            Sistema.getInstance().actionCommand("btnSalir");
        }
    }

    /**
     * Builds the menu bar: one menu per group (MenuData.getMenu) in the order the groups first
     * appear, with the entries in list order. "sep" entries become separators, and an entry whose
     * name contains "mnu" becomes a sub-menu holding the entries that follow it up to the next
     * such entry or the end of the group. Only visible entries are added; the entries under a
     * hidden sub-menu are left out with it. Separators at the start, at the end or next to
     * another one are dropped, and a menu left with no entry is not added. The "SesionSB" group
     * is the session menu.
     */
    public void configurarMenu(List<MenuData> datalist) {
        jmbMenu.removeAll();
        List<String> grupos = new ArrayList<>();
        for (MenuData mnudata : datalist) {
            if (!grupos.contains(mnudata.getMenu())) {
                grupos.add(mnudata.getMenu());
            }
        }
        for (String grupo : grupos) {
            JMenu menu = new JMenu(grupo.equals("SesionSB") ? "Sesión" : grupo);
            menu.setName(grupo);
            JMenu submenu = null;
            boolean enSubmenu = false;
            for (MenuData mnudata : datalist) {
                if (!mnudata.getMenu().equals(grupo)) {
                    continue;
                }
                if (mnudata.getName().contains("mnu")) {
                    enSubmenu = true;
                    submenu = null;
                    if (mnudata.isVisible()) {
                        submenu = new JMenu(mnudata.getText());
                        submenu.setName(mnudata.getName());
                        submenu.setIcon(new ImageIcon(mnudata.getURLImg()));
                        menu.add(submenu);
                    }
                    continue;
                }
                if (!mnudata.isVisible() || (enSubmenu && submenu == null)) {
                    continue;
                }
                JMenu destino = enSubmenu ? submenu : menu;
                if (mnudata.getName().equals("sep")) {
                    destino.addSeparator();
                } else {
                    destino.add(crearItem(mnudata));
                }
            }
            limpiarMenu(menu);
            if (menu.getMenuComponentCount() > 0) {
                jmbMenu.add(menu);
            }
        }
        jmbMenu.revalidate();
        jmbMenu.repaint();
    }

    private JMenuItem crearItem(final MenuData mnudata) {
        JMenuItem item = new JMenuItem(mnudata.getText());
        item.setName(mnudata.getName());
        item.setIcon(new ImageIcon(mnudata.getURLImg()));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Sistema.getInstance().actionCommand(mnudata);
            }
        });
        return item;
    }

    /**
     * Drops the separators that separate nothing and the sub-menus left empty, in the menu and
     * its sub-menus.
     */
    private void limpiarMenu(JMenu menu) {
        for (Component componente : menu.getMenuComponents()) {
            if (componente instanceof JMenu) {
                limpiarMenu((JMenu) componente);
                if (((JMenu) componente).getMenuComponentCount() == 0) {
                    menu.remove(componente);
                }
            }
        }
        boolean anterior = true;
        for (Component componente : menu.getMenuComponents()) {
            boolean separador = componente instanceof JPopupMenu.Separator;
            if (separador && anterior) {
                menu.remove(componente);
            }
            anterior = separador;
        }
        int count = menu.getMenuComponentCount();
        if (count > 0 && menu.getMenuComponent(count - 1) instanceof JPopupMenu.Separator) {
            menu.remove(count - 1);
        }
    }

    /**
     * The tabbed pane of the screens. Its first tab is the desktop.
     */
    public JTabbedPane getXTabbedPane() {
        return xTabbedPane;
    }

    /**
     * The desktop where the windows opened by addJIF live.
     */
    public JDesktopPane getJPFrames() {
        return jpFrames;
    }

    /**
     * Adds the window to the desktop, centred when it fits, shows it and selects it. A window
     * with no size yet is packed first.
     */
    public void addJIF(JInternalFrame frame) {
        if (frame.getWidth() == 0 || frame.getHeight() == 0) {
            frame.pack();
        }
        jpFrames.add(frame);
        xTabbedPane.setSelectedComponent(jpFrames);
        int x = Math.max(0, (jpFrames.getWidth() - frame.getWidth()) / 2);
        int y = Math.max(0, (jpFrames.getHeight() - frame.getHeight()) / 2);
        frame.setLocation(x, y);
        frame.setVisible(true);
        frame.moveToFront();
        try {
            frame.setSelected(true);
        } catch (PropertyVetoException ex) {
            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * True when a screen of that class (or a subclass) with that name is open on the desktop or
     * in a tab; that screen is then brought to the front.
     */
    public boolean isOpen(Class dclass, String name) {
        for (JInternalFrame frame : jpFrames.getAllFrames()) {
            if (dclass.isInstance(frame) && name.equals(frame.getName())) {
                xTabbedPane.setSelectedComponent(jpFrames);
                try {
                    if (frame.isIcon()) {
                        frame.setIcon(false);
                    }
                    frame.setSelected(true);
                } catch (PropertyVetoException ex) {
                    Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                }
                frame.moveToFront();
                return true;
            }
        }
        for (int index = 0; index < xTabbedPane.getTabCount(); index++) {
            Component componente = xTabbedPane.getComponentAt(index);
            if (dclass.isInstance(componente) && name.equals(componente.getName())) {
                xTabbedPane.setSelectedIndex(index);
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the screen of a tab. A frame runs its default close action first and keeps its tab
     * when it stays open.
     */
    private void cerrarTab(Component componente) {
        if (componente instanceof JInternalFrame) {
            JInternalFrame frame = (JInternalFrame) componente;
            frame.doDefaultCloseAction();
            if (!frame.isClosed()) {
                return;
            }
        }
        quitarTab(componente);
    }

    private void quitarTab(Component componente) {
        int index = xTabbedPane.indexOfComponent(componente);
        if (index > 0) {
            xTabbedPane.removeTabAt(index);
        }
    }

    /**
     * Every tab added after the desktop gets a close button, and a frame tab is removed when its
     * frame is closed, whoever closes it.
     */
    private class XTabbedPane extends JTabbedPane {

        @Override
        public void insertTab(String title, Icon icon, final Component component, String tip, int index) {
            super.insertTab(title, icon, component, tip, index);
            if (component == jpFrames) {
                return;
            }
            setTabComponentAt(indexOfComponent(component), new TabCerrar(component));
            if (component instanceof JInternalFrame) {
                ((JInternalFrame) component).addInternalFrameListener(new InternalFrameAdapter() {
                    @Override
                    public void internalFrameClosed(InternalFrameEvent evt) {
                        quitarTab(component);
                    }
                });
            }
        }
    }

    /**
     * The tab label: the tab's title and icon, and a button that closes it.
     */
    private class TabCerrar extends JPanel {

        TabCerrar(final Component component) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 0));
            setOpaque(false);
            JLabel lblTitulo = new JLabel() {
                @Override
                public String getText() {
                    int index = xTabbedPane.indexOfComponent(component);
                    return index >= 0 ? xTabbedPane.getTitleAt(index) : "";
                }

                @Override
                public Icon getIcon() {
                    int index = xTabbedPane.indexOfComponent(component);
                    return index >= 0 ? xTabbedPane.getIconAt(index) : null;
                }
            };
            add(lblTitulo);
            JButton btnCerrar = new JButton("x");
            btnCerrar.setToolTipText("Cerrar");
            btnCerrar.setFocusable(false);
            btnCerrar.setBorderPainted(false);
            btnCerrar.setContentAreaFilled(false);
            btnCerrar.putClientProperty("JComponent.sizeVariant", "mini");
            btnCerrar.setMargin(new java.awt.Insets(0, 2, 0, 2));
            btnCerrar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    cerrarTab(component);
                }
            });
            add(btnCerrar);
        }
    }

    // Variables declaration
    private JButton btnBuscar;
    private JButton btnCancelar;
    private JButton btnCargar;
    private JButton btnConfigurar;
    private JButton btnDownload;
    private JButton btnEditar;
    private JButton btnEliminar;
    private JButton btnGuardar;
    private JButton btnImportar;
    private JButton btnImprimir;
    private JButton btnNuevo;
    private JButton btnQuitarFila;
    private JButton btnUpload;
    private JMenuBar jmbMenu;
    private JDesktopPane jpFrames;
    private JToolBar jtbBotones;
    private JTabbedPane xTabbedPane;
    // End of variables declaration
}
