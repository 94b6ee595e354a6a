package nescer.table.frm;

import javax.swing.JInternalFrame;

import nescer.table.mod.DynamicTableModel;

/**
 * Replacement of the outside nescer.table library: the base of the program's internal frames,
 * the windows and tabs of the main form's desktop.
 *
 * <p>The main form drives whichever frame is selected through the same commands: nuevo (start a
 * new record), cancelar (drop what is being edited), guardar (save), eliminar (delete or annul
 * the current record) and evento, which receives every other command by its key ("IMPRIMIR",
 * "CARGAR", "AYUDA", "F5", ...; each form decides which keys it knows and ignores the rest).
 * getModel gives the table model of a frame that is a plain list, or null when the frame has
 * none. The frame is built the NetBeans way by its subclass, which sets the title, the name
 * (used by the main form to find an open frame) and the closable, iconifiable and maximizable
 * flags.
 */
public abstract class InternalForm extends JInternalFrame {

  private static final long serialVersionUID = 1L;

  /** A frame with no title, not resizable, closable, maximizable nor iconifiable. */
  public InternalForm() {
    super();
  }

  /** Starts a new record. */
  public abstract void nuevo();

  /** Drops the changes not saved yet. */
  public abstract void cancelar();

  /** Saves the record or the changes. */
  public abstract void guardar();

  /** Deletes (or annuls) the current record. */
  public abstract void eliminar();

  /**
   * Runs a command of the main form other than the four above, named by key. Unknown keys are
   * ignored.
   */
  public abstract void evento(String key);

  /** The table model of the frame's list, or null when the frame has none. */
  public abstract DynamicTableModel getModel();

  /**
   * Removes the selected row of the frame's detail. This base does nothing: frames with rows to
   * remove replace it.
   */
  public void eliminarFila() {
  }
}
