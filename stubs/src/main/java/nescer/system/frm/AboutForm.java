package nescer.system.frm;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Replacement of the outside nescer.system library: the "about" dialog. It shows an image with
 * lines of text (version, products, contact, copyright) written over it in the given color,
 * starting at the point set with setTextLocation. A click on the image, Escape or Cerrar closes
 * it.
 */
public class AboutForm extends javax.swing.JDialog {

  private Image imagen;
  private Color colorTexto = Color.BLACK;
  private int textoX = 20;
  private int textoY = 40;
  private String[] lineas = new String[0];

  public AboutForm(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    initComponents();
    initListeners();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    pnlImagen = new javax.swing.JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        pintar(g);
      }
    };
    btnCerrar = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Acerca de");
    setResizable(false);
    getContentPane().setLayout(new java.awt.GridBagLayout());

    pnlImagen.setBackground(Color.WHITE);
    pnlImagen.setPreferredSize(new java.awt.Dimension(500, 350));
    pnlImagen.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        dispose();
      }
    });
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    getContentPane().add(pnlImagen, gridBagConstraints);

    btnCerrar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
    btnCerrar.setText("Cerrar");
    btnCerrar.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCerrarActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(8, 10, 8, 10);
    getContentPane().add(btnCerrar, gridBagConstraints);

    pack();
    setLocationRelativeTo(null);
  }

  private void initListeners() {
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cerrar");
    getRootPane().getActionMap().put("cerrar", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    getRootPane().setDefaultButton(btnCerrar);
  }

  private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {
    dispose();
  }

  /** Sets the image shown and the color of the text; the dialog takes the image's size. */
  public void setImage(Image image, Color color) {
    this.imagen = image;
    if (color != null) {
      this.colorTexto = color;
    }
    if (image != null) {
      int ancho = image.getWidth(null);
      int alto = image.getHeight(null);
      if (ancho > 0 && alto > 0) {
        pnlImagen.setPreferredSize(new java.awt.Dimension(ancho, alto));
        pack();
        setLocationRelativeTo(null);
      }
    }
    pnlImagen.repaint();
  }

  /** Sets where, on the image, the first line of text starts (its top left corner). */
  public void setTextLocation(int x, int y) {
    this.textoX = x;
    this.textoY = y;
    pnlImagen.repaint();
  }

  /** Sets the lines of text, written one under the other; the first one in bold. */
  public void setText(String... lineas) {
    this.lineas = lineas == null ? new String[0] : lineas.clone();
    pnlImagen.repaint();
  }

  private void pintar(Graphics g) {
    if (imagen != null) {
      g.drawImage(imagen, 0, 0, pnlImagen.getWidth(), pnlImagen.getHeight(), pnlImagen);
    }
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setColor(colorTexto);
      int y = textoY;
      for (int index = 0; index < lineas.length; index++) {
        g2.setFont(new java.awt.Font("Tahoma", index == 0 ? 1 : 0, 12)); // NOI18N
        FontMetrics fm = g2.getFontMetrics();
        y += fm.getAscent();
        if (lineas[index] != null) {
          g2.drawString(lineas[index], textoX, y);
        }
        y += fm.getDescent() + fm.getLeading() + 2;
      }
    } finally {
      g2.dispose();
    }
  }

  private javax.swing.JButton btnCerrar;
  private javax.swing.JPanel pnlImagen;
}
