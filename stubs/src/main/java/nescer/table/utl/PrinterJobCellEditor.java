package nescer.table.utl;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Replacement of the outside nescer.table library: the cell editor of a printer. Starting the
 * edit (a double click, or a key) opens the system's print dialog, on the printer the cell
 * names when there is one by that name. Accepting it ends the edit with the PrinterJob, from which
 * the model reads the printer (getPrintService().getName()) and the number of copies; closing it
 * cancels the edit.
 */
public class PrinterJobCellEditor extends AbstractCellEditor implements TableCellEditor {

  private static final Logger LOGGER = Logger.getLogger(PrinterJobCellEditor.class.getName());

  private final JLabel lblImpresora;
  private JTable tabla;
  private String impresora;
  private PrinterJob printerJob;

  public PrinterJobCellEditor() {
    lblImpresora = new JLabel();
    lblImpresora.setOpaque(true);
  }

  @Override
  public boolean isCellEditable(EventObject e) {
    if (e instanceof MouseEvent) {
      return ((MouseEvent) e).getClickCount() >= 2;
    }
    return true;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    tabla = table;
    impresora = value == null ? null : value.toString();
    printerJob = null;
    lblImpresora.setFont(table.getFont());
    lblImpresora.setBackground(table.getSelectionBackground());
    lblImpresora.setForeground(table.getSelectionForeground());
    lblImpresora.setText(impresora == null ? "" : impresora);
    // The dialog opens once the editor is in place in the table.
    SwingUtilities.invokeLater(() -> {
      if (tabla != null && tabla.getCellEditor() == this) {
        elegir();
      }
    });
    return lblImpresora;
  }

  @Override
  public Object getCellEditorValue() {
    return printerJob;
  }

  /** Shows the print dialog and ends the edit as the class comment describes. */
  private void elegir() {
    PrinterJob job = PrinterJob.getPrinterJob();
    if (impresora != null) {
      for (PrintService service : PrinterJob.lookupPrintServices()) {
        if (service.getName().equals(impresora)) {
          try {
            job.setPrintService(service);
          } catch (PrinterException ex) {
            LOGGER.log(Level.WARNING, null, ex);
          }
          break;
        }
      }
    }
    boolean aceptado;
    try {
      aceptado = job.printDialog();
    } catch (HeadlessException ex) {
      LOGGER.log(Level.WARNING, null, ex);
      aceptado = false;
    }
    if (aceptado && job.getPrintService() != null) {
      printerJob = job;
      stopCellEditing();
    } else {
      if (aceptado) {
        JOptionPane.showMessageDialog(tabla, "No hay impresora seleccionada.", "Impresora",
            JOptionPane.WARNING_MESSAGE);
      }
      cancelCellEditing();
    }
  }
}
