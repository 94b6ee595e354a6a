package nescer.table.utl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;

/**
 * Replacement of the outside nescer.table library: the cell editor of a file path (the print
 * layout of a document or of a printer setting). The cell shows the path in a text field, which
 * can be typed or cleared, and a "..." button that opens a file chooser limited by the filter
 * given to the constructor. A double click on the cell opens the chooser straight away.
 * <p>
 * Choosing a file ends the edit with its path: relative to the working folder, with "/" as
 * separator (rep/ticket.jasper), when the file is inside it, so the setting still works when the
 * program is moved; otherwise absolute. Enter ends the edit with the typed text, or null when it is
 * empty.
 */
public class FileChooserCellEditor extends AbstractCellEditor implements TableCellEditor {

  private static final Logger LOGGER = Logger.getLogger(FileChooserCellEditor.class.getName());

  private final FileFilter filter;
  private final JPanel pnlRuta;
  private final CampoRuta txtRuta;
  private final JButton btnBuscar;
  private JTable tabla;
  private boolean abrirAlEditar;

  public FileChooserCellEditor(FileFilter filter) {
    this.filter = filter;
    txtRuta = new CampoRuta();
    pnlRuta = new JPanel(new BorderLayout()) {
      // The key that starts the edit from the table reaches this panel: it goes to the field.
      @Override
      protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition,
          boolean pressed) {
        if (!txtRuta.hasFocus()) {
          txtRuta.requestFocusInWindow();
        }
        return txtRuta.processKeyBinding(ks, e, JComponent.WHEN_FOCUSED, pressed);
      }
    };
    btnBuscar = new JButton("...");
    btnBuscar.setMargin(new Insets(0, 4, 0, 4));
    btnBuscar.setToolTipText("Buscar archivo");
    btnBuscar.setFocusable(false);
    pnlRuta.add(txtRuta, BorderLayout.CENTER);
    pnlRuta.add(btnBuscar, BorderLayout.EAST);
    txtRuta.addActionListener(e -> stopCellEditing());
    btnBuscar.addActionListener(e -> buscar());
  }

  @Override
  public boolean isCellEditable(EventObject e) {
    if (e instanceof MouseEvent) {
      abrirAlEditar = ((MouseEvent) e).getClickCount() >= 2;
      return abrirAlEditar;
    }
    abrirAlEditar = false;
    return true;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    tabla = table;
    txtRuta.setFont(table.getFont());
    txtRuta.setText(value == null ? "" : value.toString());
    if (abrirAlEditar) {
      abrirAlEditar = false;
      // The chooser opens once the editor is in place in the table.
      SwingUtilities.invokeLater(() -> {
        if (tabla != null && tabla.getCellEditor() == this) {
          buscar();
        }
      });
    }
    return pnlRuta;
  }

  @Override
  public Object getCellEditorValue() {
    String ruta = txtRuta.getText().trim();
    return ruta.isEmpty() ? null : ruta;
  }

  /** Opens the file chooser; a chosen file ends the edit with its path. */
  private void buscar() {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Seleccionar archivo");
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (filter != null) {
      chooser.setFileFilter(filter);
    }
    File actual = resolver(txtRuta.getText().trim());
    if (actual != null && actual.isFile()) {
      chooser.setSelectedFile(actual);
    } else if (actual != null && actual.getParentFile() != null
        && actual.getParentFile().isDirectory()) {
      chooser.setCurrentDirectory(actual.getParentFile());
    } else {
      chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
    }
    if (chooser.showOpenDialog(tabla) == JFileChooser.APPROVE_OPTION
        && chooser.getSelectedFile() != null) {
      txtRuta.setText(ruta(chooser.getSelectedFile()));
      stopCellEditing();
    } else {
      txtRuta.requestFocusInWindow();
    }
  }

  /** The file a typed path names, a relative one taken from the working folder. */
  private static File resolver(String ruta) {
    if (ruta.isEmpty()) {
      return null;
    }
    File file = new File(ruta);
    return file.isAbsolute() ? file : new File(System.getProperty("user.dir"), ruta);
  }

  /** The path to store for a chosen file, as the class comment describes. */
  private static String ruta(File file) {
    try {
      String base = new File(System.getProperty("user.dir")).getCanonicalPath() + File.separator;
      String elegido = file.getCanonicalPath();
      if (elegido.startsWith(base)) {
        return elegido.substring(base.length()).replace(File.separatorChar, '/');
      }
      return elegido;
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, null, ex);
      return file.getAbsolutePath();
    }
  }

  /** The path field, whose key bindings the panel can run. */
  private static final class CampoRuta extends JTextField {

    @Override
    public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
      return super.processKeyBinding(ks, e, condition, pressed);
    }
  }
}
