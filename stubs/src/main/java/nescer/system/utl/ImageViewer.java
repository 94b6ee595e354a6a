package nescer.system.utl;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Replacement of the outside nescer.system library: a panel that shows one image, for the caller
 * to put in a window of its own (NotasCreditoCForm puts it in a modal dialog). The image is
 * centred and, when larger than the panel, shrunk to fit with its proportions kept; a smaller
 * image keeps its size. When there is no image the panel says so.
 */
public class ImageViewer extends javax.swing.JPanel {

  private static final Logger LOGGER = Logger.getLogger(ImageViewer.class.getName());

  private Image imagen;

  /** Shows the image in this file (any format ImageIO reads: jpg, png, gif, bmp). */
  public ImageViewer(String archivo) {
    initComponents();
    Image leida = null;
    if (archivo != null) {
      File file = new File(archivo);
      if (file.isFile()) {
        try {
          leida = ImageIO.read(file);
        } catch (IOException ex) {
          LOGGER.log(Level.WARNING, "No se pudo leer la imagen " + archivo, ex);
        }
      }
    }
    setImagen(leida, "No se encontró la imagen " + (archivo == null ? "" : archivo));
  }

  /** Shows the image of this icon. */
  public ImageViewer(ImageIcon icon) {
    initComponents();
    Image leida = null;
    if (icon != null && icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
      leida = icon.getImage();
    }
    setImagen(leida, "No hay imagen para mostrar");
  }

  /**
   * This method is called from within the constructor to initialize the panel.
   */
  private void initComponents() {

    lblMensaje = new javax.swing.JLabel();

    setBackground(new java.awt.Color(255, 255, 255));
    setLayout(new java.awt.BorderLayout());

    lblMensaje.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
    lblMensaje.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    lblMensaje.setText("Imagen");
    add(lblMensaje, java.awt.BorderLayout.CENTER);
  }

  private void setImagen(Image leida, String mensaje) {
    imagen = leida;
    if (imagen != null) {
      lblMensaje.setVisible(false);
      setPreferredSize(new java.awt.Dimension(imagen.getWidth(this), imagen.getHeight(this)));
    } else {
      lblMensaje.setText(mensaje);
      lblMensaje.setVisible(true);
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (imagen == null) {
      return;
    }
    int ancho = imagen.getWidth(this);
    int alto = imagen.getHeight(this);
    if (ancho <= 0 || alto <= 0) {
      return;
    }
    Insets insets = getInsets();
    int disponibleAncho = getWidth() - insets.left - insets.right;
    int disponibleAlto = getHeight() - insets.top - insets.bottom;
    if (disponibleAncho <= 0 || disponibleAlto <= 0) {
      return;
    }
    double escala = Math.min(1d, Math.min((double) disponibleAncho / ancho, (double) disponibleAlto / alto));
    int w = Math.max(1, (int) Math.round(ancho * escala));
    int h = Math.max(1, (int) Math.round(alto * escala));
    int x = insets.left + (disponibleAncho - w) / 2;
    int y = insets.top + (disponibleAlto - h) / 2;
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2.drawImage(imagen, x, y, w, h, this);
    } finally {
      g2.dispose();
    }
  }

  private javax.swing.JLabel lblMensaje;
}
