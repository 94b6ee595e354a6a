/*
 * Builds a table model over one Clientes object, placing labels and field keys on a four-column
 * grid through the SpanModel maps: four rows in the basic form and seven in the extended one.
 * getValueAt and setValueAt route each data cell by its key to the matching Clientes getter or
 * setter, trimming text and turning blank text into null. Both methods read the client through
 * getObject, so a client must be set with setCliente before data cells are read or edited.
 * isUpdate checks the required fields, and setCellEditor supplies the picker editors that only the
 * extended rows use.
 */
package brimevel.cli.spm;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import nescer.system.DataBaseManager;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SearchCellEditor;
import nescer.table.utl.SpanCellEditor;

import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Localidades;
import brimevel.cli.tbm.SearchLocalidadesTableModel;
import brimevel.stm.ent.TiposClientes;
import brimevel.utl.Tools;

/**
 * Form of one client, shown in a dialog when a sale needs a new client or the client's data
 * change: NIT/CUI, name, address, phone, e-mail and company. The extended form (tipo 2, for users
 * who manage clients) adds the code, client type, locality and credit terms. Saving creates the
 * client, or edits it when it already has an id, through the database manager given.
 */
public class ClienteSpanModel extends SpanModel {

    /**
     * Chosen once in the constructor from tipo == 2; any other tipo gives the basic form.
     */
    private final boolean isExtendido;

    public ClienteSpanModel(DataBaseManager dbm) {
        // Type 1 gives the basic four-row form.
        this(1, dbm);
    }

    public ClienteSpanModel(int tipo, DataBaseManager dbm) {
        // Columns alternate label and value cells; Clientes.class is the type of object the base
        // model edits.
        super(new String[]{"Col1", "Col2", "Col3", "Col4"}, Clientes.class, dbm);
        isExtendido = tipo == 2;
        addToLabelMap(0, 0, " NIT/CUI:");
        addToDataMap(0, 1, "nit");
        addToLabelMap(0, 2, " Teléfono:");
        addToDataMap(0, 3, "telefono");

        addToLabelMap(1, 0, " Nombre:");
        addToDataMap(1, 1, "nombre");
        addToSpanMap(1, 1, 3);

        addToLabelMap(2, 0, " Dirección:");
        addToDataMap(2, 1, "direccion");
        addToSpanMap(2, 1, 3);

        addToLabelMap(3, 0, " E-Mail:");
        addToDataMap(3, 1, "email");
        addToLabelMap(3, 2, " Empresa:");
        addToDataMap(3, 3, "empresa");

        // Rows 4 to 6 exist only in the extended form, and getRowCount must agree with them.
        if (isExtendido) {
            addToLabelMap(4, 0, " Código:");
            addToDataMap(4, 1, "codigo");
            addToLabelMap(4, 2, " Tipo Cliente:");
            addToDataMap(4, 3, "tipo");

            addToLabelMap(5, 0, " Localidad:");
            addToDataMap(5, 1, "localidad");
            addToLabelMap(5, 2, " Días Crédito:");
            addToDataMap(5, 3, "diascredito");

            addToLabelMap(6, 0, " Límite Crédito:");
            addToDataMap(6, 1, "limitec");
            addToLabelMap(6, 2, " Máx. Ventas Crédito:");
            addToDataMap(6, 3, "maxventasc");
            // Editors are installed only here, since only the extended form has the tipo and
            // localidad cells.
            setCellEditor();
        }
    }

    @Override
    public int getRowCount() {
        // Must match the rows mapped in the constructor: 0 to 3, plus 4 to 6 when extended.
        return isExtendido ? 7 : 4;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Clientes cliente = getCliente();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        // A cell with no data key and no label is shown empty.
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "nit":
                return cliente.getNit();
            case "nombre":
                return cliente.getNombre();
            case "direccion":
                return cliente.getDireccion();
            case "telefono":
                return cliente.getTelefono();
            case "email":
                return cliente.getEmail();
            case "empresa":
                return cliente.getEmpresa();
            case "codigo":
                return cliente.getCodigo();
            case "tipo":
                return cliente.getTipo();
            case "localidad":
                return cliente.getLocalidad();
            case "diascredito":
                return cliente.getDiasCredito();
            case "limitec":
                return cliente.getLimiteCredito();
            case "maxventasc":
                return cliente.getMaxVentasCredito();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Clientes cliente = getCliente();
        // A cell with no data key ignores the edit and fires no update.
        String dato = getDataMap(row, column);
        if (dato == null) {
            return;
        }
        // An emptied text cell stores null.
        String texto = value != null && !value.toString().trim().isEmpty() ? value.toString().trim() : null;
        // Each text field receives texto, so " ab " is stored as "ab" and a blank cell as null;
        // tipo and localidad take the raw value instead.
        switch (dato) {
            case "nit":
                // NITs are kept in upper case, as the sale looks them up.
                cliente.setNit(texto != null ? texto.toUpperCase() : null);
                break;
            case "nombre":
                cliente.setNombre(texto);
                break;
            case "direccion":
                cliente.setDireccion(texto);
                break;
            case "telefono":
                cliente.setTelefono(texto);
                break;
            case "email":
                cliente.setEmail(texto);
                break;
            case "empresa":
                cliente.setEmpresa(texto);
                break;
            case "codigo":
                cliente.setCodigo(texto);
                break;
            case "tipo":
                // Cast directly: the combo editor supplies a TiposClientes and null clears the
                // type, but any other object throws ClassCastException.
                cliente.setTipo((TiposClientes) value);
                break;
            case "localidad":
                // Only a locality picked from the list is taken.
                if (value instanceof Localidades) {
                    cliente.setLocalidad((Localidades) value);
                }
                // Text typed into the cell without a pick leaves the current locality in place.
                break;
            case "diascredito":
                // Non-numeric text throws NumberFormatException and keeps the value.
                cliente.setDiasCredito(texto != null ? Integer.valueOf(texto) : null);
                break;
            case "limitec":
                // Double.valueOf reads "1500.50" as 1500.5, but a comma decimal such as "1500,50"
                // throws NumberFormatException.
                cliente.setLimiteCredito(texto != null ? Double.valueOf(texto) : null);
                break;
            case "maxventasc":
                cliente.setMaxVentasCredito(texto != null ? Integer.valueOf(texto) : null);
                break;
        }
        // Runs after every mapped key so the cell repaints; a parse exception skips it.
        fireTableCellUpdated(row, column);
    }

    public Clientes getCliente() {
        return (Clientes) super.getObject();
    }

    public void setCliente(Clientes cliente) {
        super.setObject(cliente);
        // Every cell reads the new client, so the whole table is redrawn.
        fireTableDataChanged();
    }

    /**
     * The NIT/CUI and the name are required; the first one missing is told to the user.
     */
    @Override
    public boolean isUpdate() {
        String mensaje = null;
        // setValueAt stores blank text as null, so a cell holding only spaces counts as missing
        // here.
        if (getCliente().getNit() == null) {
            mensaje = "Se debe especificar un NIT";
        } else if (getCliente().getNombre() == null) {
            mensaje = "Se debe especificar un nombre";
        }
        if (mensaje != null) {
            // The modal notice blocks until the user closes it, and then false is returned.
            JOptionPane.showMessageDialog(null, mensaje, "Aviso", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Editors of the extended cells: the client types, and a search of the localities.
     */
    public void setCellEditor() {
        // Replaces any editor set made earlier, so calling this again rebuilds both editors.
        cellEditor = new SpanCellEditor();
        // (4, 3) is the Tipo Cliente value cell; the combo lists what Tools.getObjectList returns
        // for TiposClientes.
        cellEditor.setEditor(4, 3, new DefaultCellEditor(new JComboBox(Tools.getObjectList(TiposClientes.class))));
        SearchLocalidadesTableModel locs = new SearchLocalidadesTableModel(getDataBaseManager());
        locs.setModelName("SearchLocs");
        SearchCellEditor editorl = new SearchCellEditor(locs, 1);
        editorl.setSize(300, 200);
        // The localities are loaded here, when the form is built.
        locs.cargarDatos();
        // (5, 1) is the Localidad value cell, whose setValueAt branch keeps a value only when it
        // is a Localidades.
        cellEditor.setEditor(5, 1, editorl);
    }
}
