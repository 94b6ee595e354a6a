package nescer.system.frm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Replacement of the outside nescer.system library: a modal list of options, one button per
 * entry of the map given to setOpciones, in the map's order. The map key is the label shown
 * (read back with getTexto) and the value is the Integer code returned by getOpcion. Closing
 * the dialog without a choice leaves getOpcion at 0 and getTexto at null, which the callers
 * treat as "cancelled"; an entry whose code is 0 (for example "Cancelar") gives the same result.
 */
public class MenuForm extends javax.swing.JDialog {

  private static final int ALTO_OPCION = 34;

  private int opcion;
  private String texto;

  public MenuForm(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    initComponents();
    initListeners();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    lblTitulo = new javax.swing.JLabel();
    pnlOpciones = new javax.swing.JPanel();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Opciones");
    setResizable(false);
    getContentPane().setLayout(new java.awt.GridBagLayout());

    lblTitulo.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    lblTitulo.setText("Seleccione una opción");
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(15, 20, 5, 20);
    getContentPane().add(lblTitulo, gridBagConstraints);

    pnlOpciones.setLayout(new java.awt.GridLayout(0, 1, 0, 6));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 20, 20, 20);
    getContentPane().add(pnlOpciones, gridBagConstraints);

    pack();
  }

  private void initListeners() {
    // Escape closes the menu without a choice.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelar");
    getRootPane().getActionMap().put("cancelar", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        opcion = 0;
        texto = null;
        dispose();
      }
    });
    // The first option takes the focus, so the menu works from the keyboard at once.
    addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowOpened(java.awt.event.WindowEvent evt) {
        if (pnlOpciones.getComponentCount() > 0) {
          pnlOpciones.getComponent(0).requestFocusInWindow();
        }
      }
    });
  }

  /**
   * Builds one button per entry, in the map's iteration order (callers pass a LinkedHashMap).
   * The key is the label and the value the code of the option; width is the width of the
   * buttons in pixels. Up and Down move between the options and Enter chooses one.
   */
  public void setOpciones(Map<?, ?> opciones, int width) {
    pnlOpciones.removeAll();
    opcion = 0;
    texto = null;
    if (opciones != null) {
      for (Map.Entry<?, ?> entry : opciones.entrySet()) {
        final String label = entry.getKey() == null ? "" : entry.getKey().toString();
        final int codigo = entry.getValue() instanceof Number ? ((Number) entry.getValue()).intValue() : 0;
        JButton boton = new JButton(label);
        boton.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        boton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        boton.setPreferredSize(new Dimension(Math.max(width, 50), ALTO_OPCION));
        boton.addActionListener(evt -> seleccionar(codigo, label));
        boton.getInputMap(JComponent.WHEN_FOCUSED)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "elegir");
        boton.getInputMap(JComponent.WHEN_FOCUSED)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "siguiente");
        boton.getInputMap(JComponent.WHEN_FOCUSED)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "anterior");
        boton.getActionMap().put("elegir", new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            seleccionar(codigo, label);
          }
        });
        boton.getActionMap().put("siguiente", new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            moverFoco((Component) e.getSource(), 1);
          }
        });
        boton.getActionMap().put("anterior", new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            moverFoco((Component) e.getSource(), -1);
          }
        });
        pnlOpciones.add(boton);
      }
    }
    pack();
    setLocationRelativeTo(getOwner());
  }

  /** Code of the chosen option; 0 when the menu was closed without a choice. */
  public int getOpcion() {
    return opcion;
  }

  /** Label of the chosen option; null when the menu was closed without a choice. */
  public String getTexto() {
    return texto;
  }

  private void seleccionar(int codigo, String label) {
    opcion = codigo;
    texto = label;
    dispose();
  }

  private void moverFoco(Component actual, int paso) {
    int total = pnlOpciones.getComponentCount();
    for (int index = 0; index < total; index++) {
      if (pnlOpciones.getComponent(index) == actual) {
        int destino = (index + paso + total) % total;
        pnlOpciones.getComponent(destino).requestFocusInWindow();
        return;
      }
    }
  }

  private javax.swing.JLabel lblTitulo;
  private javax.swing.JPanel pnlOpciones;
}
