package brimevel.spm;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import nescer.table.spn.SpanModel;
import nescer.table.utl.SpanCellEditor;

import brimevel.com.DBM;
import brimevel.stm.ent.Usuarios;

/**
 * The logged-in user's own data: the login name (shown only), the full name and a change of
 * password, which asks for the current one and the new one twice. The password cells are typed
 * hidden and shown as asterisks. Saving writes the user (the same object as the session's) to
 * Usuarios, the table the login checks, with the password as the user management stores it.
 */
public class UsuarioSpanModel extends SpanModel {

    private String nombre;
    private String clave;
    private String nuevaClave;
    private String confirmacion;

    public UsuarioSpanModel(Usuarios usuario) {
        super(new String[]{"Col1", "Col2"}, Usuarios.class);
        addToLabelMap(0, 0, " Usuario:");
        addToDataMap(0, 1, "usuario");
        addToNoEditableList(0, 1);
        addToLabelMap(1, 0, " Nombre:");
        addToDataMap(1, 1, "nombre");
        addToLabelMap(2, 0, " Clave Actual:");
        addToDataMap(2, 1, "clave");
        addToLabelMap(3, 0, " Nueva Clave:");
        addToDataMap(3, 1, "nueva");
        addToLabelMap(4, 0, " Confirmar Clave:");
        addToDataMap(4, 1, "confirmacion");
        super.setObject(usuario);
        setCellEditor();
        clearData();
    }

    @Override
    public int getRowCount() {
        return 5;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "usuario":
                return getUsuario().getUsuario();
            case "nombre":
                return nombre;
            case "clave":
                return ocultar(clave);
            case "nueva":
                return ocultar(nuevaClave);
            case "confirmacion":
                return ocultar(confirmacion);
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        String dato = getDataMap(row, column);
        if (dato == null) {
            return;
        }
        String texto = value != null ? value.toString() : "";
        switch (dato) {
            case "nombre":
                nombre = texto.trim();
                break;
            case "clave":
                clave = texto;
                break;
            case "nueva":
                nuevaClave = texto;
                break;
            case "confirmacion":
                confirmacion = texto;
                break;
        }
        fireTableCellUpdated(row, column);
    }

    /**
     * Drops the edits: the name as stored and empty password cells. The user stays the same.
     */
    @Override
    public void clearData() {
        nombre = getUsuario().getNombre();
        clave = "";
        nuevaClave = "";
        confirmacion = "";
        fireTableDataChanged();
    }

    @Override
    public void cargarDatos() {
        clearData();
    }

    public Usuarios getUsuario() {
        return (Usuarios) super.getObject();
    }

    /**
     * A name is required. A password change needs the current password and the same new one
     * twice; with no password cell typed only the name is saved.
     */
    @Override
    public boolean isUpdate() {
        String mensaje = null;
        String actual = getUsuario().getClave() != null ? getUsuario().getClave() : "";
        boolean cambioClave = !clave.isEmpty() || !nuevaClave.isEmpty() || !confirmacion.isEmpty();
        if (nombre == null || nombre.isEmpty()) {
            mensaje = "Se debe especificar un nombre.";
        } else if (cambioClave && !clave.equals(actual)) {
            mensaje = "La clave actual no es correcta.";
        } else if (cambioClave && nuevaClave.isEmpty()) {
            mensaje = "Debe escribir la nueva clave.";
        } else if (cambioClave && !nuevaClave.equals(confirmacion)) {
            mensaje = "La nueva clave y su confirmación no coinciden.";
        }
        if (mensaje != null) {
            JOptionPane.showMessageDialog(null, mensaje, "Aviso", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Writes the name, and the new password when one was given, then empties the password cells.
     */
    @Override
    public void Save() {
        // The user is the session's own object: if the write fails it gets its stored values
        // back, so the session keeps matching the database.
        String nombreAnt = getUsuario().getNombre();
        String claveAnt = getUsuario().getClave();
        getUsuario().setNombre(nombre);
        if (!nuevaClave.isEmpty()) {
            getUsuario().setClave(nuevaClave);
        }
        try {
            DBM.getDataBaseManager().getJpaController(Usuarios.class).edit(getUsuario());
        } catch (RuntimeException ex) {
            getUsuario().setNombre(nombreAnt);
            getUsuario().setClave(claveAnt);
            throw ex;
        }
        clearData();
    }

    public void setCellEditor() {
        cellEditor = new SpanCellEditor();
        // Each password cell has its own field, so one cell's text is never shown in another.
        // The field starts empty, not with the asterisks the cell shows: a password is typed
        // again whole.
        for (int fila = 2; fila <= 4; fila++) {
            DefaultCellEditor editor = new DefaultCellEditor(new JPasswordField()) {
                @Override
                public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                    return super.getTableCellEditorComponent(table, null, isSelected, row, column);
                }
            };
            editor.setClickCountToStart(1);
            cellEditor.setEditor(fila, 1, editor);
        }
    }

    /**
     * One asterisk per character, so the length of what was typed is seen but not the text.
     */
    private static String ocultar(String texto) {
        return "*".repeat(texto.length());
    }
}
