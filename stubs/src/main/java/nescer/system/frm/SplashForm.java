package nescer.system.frm;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replacement of the outside nescer.system library: the start-up window. It is undecorated and
 * shows an image with the version written over it in the given color while the thread it was
 * built with runs; start() runs that thread, waits for it and then closes the window.
 */
public class SplashForm extends javax.swing.JFrame {

  private final Thread tarea;
  private Image imagen;
  private Color colorTexto = Color.WHITE;
  private String version;

  public SplashForm(Thread tarea) {
    this.tarea = tarea;
    initComponents();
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

    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setUndecorated(true);
    // With look-and-feel decorated frames the root pane would draw its own title bar.
    getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.NONE);
    setTitle("Iniciando...");
    setResizable(false);

    pnlImagen.setBackground(Color.BLACK);
    pnlImagen.setPreferredSize(new java.awt.Dimension(500, 300));
    getContentPane().add(pnlImagen, java.awt.BorderLayout.CENTER);

    pack();
    setLocationRelativeTo(null);
  }

  /** Sets the image shown and the color the version is written in; the window takes the image's size. */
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

  /** Sets the version text written at the bottom right of the image. */
  public void setVersion(String version) {
    this.version = version;
    pnlImagen.repaint();
  }

  /**
   * Runs the thread given to the constructor and waits for it to end, then closes the window:
   * StarBusiness.main calls it before it queues the rest of the start, which needs what the
   * thread prepares. The window keeps painting, since main is not the event dispatch thread.
   */
  public void start() {
    if (tarea != null) {
      if (tarea.getState() == Thread.State.NEW) {
        tarea.start();
      }
      try {
        tarea.join();
      } catch (InterruptedException ex) {
        Logger.getLogger(SplashForm.class.getName()).log(Level.WARNING, null, ex);
        Thread.currentThread().interrupt();
      }
    }
    EventQueue.invokeLater(this::dispose);
  }

  private void pintar(Graphics g) {
    if (imagen != null) {
      g.drawImage(imagen, 0, 0, pnlImagen.getWidth(), pnlImagen.getHeight(), pnlImagen);
    }
    if (version != null && !version.isEmpty()) {
      Graphics2D g2 = (Graphics2D) g.create();
      try {
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        g2.setColor(colorTexto);
        FontMetrics fm = g2.getFontMetrics();
        int x = pnlImagen.getWidth() - fm.stringWidth(version) - 15;
        int y = pnlImagen.getHeight() - fm.getDescent() - 10;
        g2.drawString(version, Math.max(x, 5), y);
      } finally {
        g2.dispose();
      }
    }
  }

  private javax.swing.JPanel pnlImagen;
}
