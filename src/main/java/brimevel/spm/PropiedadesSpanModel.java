/*
 * Presents the application's global settings, held by the Sistema singleton, as a fixed 19-row,
 * 4-column editable property grid. The constructor lays out a two-pane form: each row has a label
 * in column 0 and its value in column 1, and rows 5 to 17 add a second label/value pair in columns
 * 2 and 3. The first five value cells span columns 1 to 3. Each value cell carries a string key,
 * and getValueAt and setValueAt switch on that key to read from or write to Sistema directly, so
 * the grid keeps no copy of the settings. Save persists Sistema and then reloads the grid.
 */
package brimevel.spm;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import nescer.system.enu.TipoOpcion;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SpanCellEditor;

import brimevel.Sistema;
import brimevel.enu.TipoDespacho;
import brimevel.enu.TipoProduccion;
import brimevel.prd.enu.TipoSerie;
import brimevel.prd.enu.TipoUnidades;
import brimevel.stm.ent.Propiedades;
import brimevel.stm.enu.TipoAgrupacion;
import brimevel.stm.enu.TipoBusqueda;
import brimevel.stm.enu.TipoExistencia;
import brimevel.stm.enu.TipoMetodoCosto;
import brimevel.stm.enu.TipoOrdenDet;
import brimevel.stm.enu.TipoRegimen;
import brimevel.stm.enu.TipoValidacion;

public class PropiedadesSpanModel extends SpanModel {

    public PropiedadesSpanModel() {
        super(new String[]{"Col1", "Col2", "Col3", "Col4"}, Propiedades.class);
        // Label and data maps are keyed by (row, column); the data key string is what getValueAt
        // and setValueAt switch on, so a key added here needs a matching case in both methods.
        addToLabelMap(0, 0, " Nombre Empresa:");
        addToDataMap(0, 1, "empresa");
        // Rows 0 to 4 hold free text (name, paths, server, formula), so the value cell spans three
        // columns, from column 1 through column 3, and leaves no right-hand pair on those rows.
        addToSpanMap(0, 1, 3);
        addToLabelMap(1, 0, " Ubicación Imagenes:");
        addToDataMap(1, 1, "pathimgpro");
        addToSpanMap(1, 1, 3);
        addToLabelMap(2, 0, " Ubicación Informes:");
        addToDataMap(2, 1, "pathinformes");
        addToSpanMap(2, 1, 3);
        addToLabelMap(3, 0, " Server Remoto:");
        addToDataMap(3, 1, "serveremoto");
        addToSpanMap(3, 1, 3);
        addToLabelMap(4, 0, " Formula Stock Almacen:");
        addToDataMap(4, 1, "formulastock");
        addToSpanMap(4, 1, 3);
        addToLabelMap(5, 0, " Regimen SAT:");
        addToDataMap(5, 1, "regimen");
        addToLabelMap(6, 0, " % IVA:");
        addToDataMap(6, 1, "iva");
        addToLabelMap(7, 0, " Decimales en Cantidad:");
        addToDataMap(7, 1, "decimalesc");
        addToLabelMap(8, 0, " Decimales en Precios:");
        addToDataMap(8, 1, "decimalesp");
        addToLabelMap(9, 0, " Redondeo en Precios:");
        addToDataMap(9, 1, "redondeop");
        addToLabelMap(10, 0, " Metodo Costo Inventario:");
        addToDataMap(10, 1, "metodocosto");
        addToLabelMap(11, 0, " Agrupar Detalle Productos:");
        addToDataMap(11, 1, "agruparp");
        addToLabelMap(12, 0, " Tipo de busqueda:");
        addToDataMap(12, 1, "busqueda");
        addToLabelMap(13, 0, " Operar con Existencia:");
        addToDataMap(13, 1, "existencia");
        addToLabelMap(14, 0, " Fechas de Vencimiento:");
        addToDataMap(14, 1, "fechaven");
        addToLabelMap(15, 0, " Orden Detalle:");
        addToDataMap(15, 1, "ordendet");
        addToLabelMap(16, 0, " Mostrar Precio Lista:");
        addToDataMap(16, 1, "preciolista");
        addToLabelMap(17, 0, " Precio en Egresos:");
        addToDataMap(17, 1, "precioineg");
        addToLabelMap(18, 0, " Detalle en Combo:");
        addToDataMap(18, 1, "detallecombo");
        // Right-hand pairs start at row 5, with the label in column 2 and the value in column 3,
        // so rows 5 to 17 each show two settings side by side.
        addToLabelMap(5, 2, " Descripción CodBar:");
        addToDataMap(5, 3, "codbdescrip");
        addToLabelMap(6, 2, " Descripción Familia:");
        addToDataMap(6, 3, "famdescrip");
        addToLabelMap(7, 2, " Descripción Categoria:");
        addToDataMap(7, 3, "catdescrip");
        addToLabelMap(8, 2, " Descripción Clasificación:");
        addToDataMap(8, 3, "cladescrip");
        addToLabelMap(9, 2, " Descripción Detalle:");
        addToDataMap(9, 3, "detdescrip");
        addToLabelMap(10, 2, " Descripción Paquetes:");
        addToDataMap(10, 3, "packdescrip");
        addToLabelMap(11, 2, " Utilizar Series:");
        addToDataMap(11, 3, "series");
        addToLabelMap(12, 2, " Utilizar Costo Neto:");
        addToDataMap(12, 3, "costoneto");
        addToLabelMap(13, 2, " Tipo Despacho:");
        addToDataMap(13, 3, "despacho");
        addToLabelMap(14, 2, " Tipo Produccion:");
        addToDataMap(14, 3, "produccion");
        addToLabelMap(15, 2, " Tipo Validación:");
        addToDataMap(15, 3, "validacion");
        addToLabelMap(16, 2, " Utilizar Unidades:");
        addToDataMap(16, 3, "unidades");
        addToLabelMap(17, 2, " Recuperar Operaciones:");
        addToDataMap(17, 3, "recuperarop");
        // Row 18 has only a left-hand setting; an empty label spanning columns 2 and 3 fills the
        // rest of the row.
        addToLabelMap(18, 2, "");
        addToSpanMap(18, 2, 2);

        // Runs after the maps are filled; the coordinates used in setCellEditor must line up with
        // the data cells mapped above, e.g. (5, 1) is the Regimen SAT value.
        setCellEditor();
        setCellRenderer();
        clearData();
    }

    @Override
    public int getRowCount() {
        // Fixed to match the mapped rows 0 to 18; a new settings row needs both new map entries
        // and a larger count here.
        return 19;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Label cells return their text, e.g. (7, 2) gives " Descripción Categoria:"; cells with
        // neither a label nor a data key yield null.
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        // Values are read from the Sistema singleton on every call, so the grid reflects Sistema's
        // state at paint time; e.g. (7, 1) maps to "decimalesc" and returns getDecimalesCan().
        switch (dato) {
            case "empresa":
                return Sistema.getInstance().getNombreEmpresa();
            case "decimalesp":
                return Sistema.getInstance().getDecimalesPre();
            case "decimalesc":
                return Sistema.getInstance().getDecimalesCan();
            case "redondeop":
                return Sistema.getInstance().getRedondeoPrecio();
            case "metodocosto":
                return Sistema.getInstance().getMetodoCosto();
            case "pathimgpro":
                return Sistema.getInstance().getPathImgPro();
            case "busqueda":
                return Sistema.getInstance().getTipoBusqueda();
            case "iva":
                return Sistema.getInstance().getIVA();
            case "serveremoto":
                return Sistema.getInstance().getServerRemoto();
            case "validacion":
                return Sistema.getInstance().getValidacion();
            case "pathinformes":
                return Sistema.getInstance().getPathInformes();
            case "agruparp":
                return Sistema.getInstance().getAgrupar();
            case "detdescrip":
                return Sistema.getInstance().getDetalleDescrip();
            case "famdescrip":
                return Sistema.getInstance().getFamiliaDescrip();
            case "codbdescrip":
                return Sistema.getInstance().getCodBarDescrip();
            case "catdescrip":
                return Sistema.getInstance().getCategoriaDescrip();
            case "cladescrip":
                return Sistema.getInstance().getClaseDescrip();
            case "packdescrip":
                return Sistema.getInstance().getPacksDescrip();
            case "existencia":
                return Sistema.getInstance().getExistencia();
            case "series":
                return Sistema.getInstance().getSeries();
            case "regimen":
                return Sistema.getInstance().getTipoRegimen();
            case "despacho":
                return Sistema.getInstance().getDespacho();
            case "bonificacion":
                return Sistema.getInstance().getBonificacion();
            case "precioineg":
                return Sistema.getInstance().getPrecioInEg();
            case "fechaven":
                return Sistema.getInstance().getFechaVen();
            case "ordendet":
                return Sistema.getInstance().getOrdenDetalle();
            case "produccion":
                return Sistema.getInstance().getProduccion();
            case "preciolista":
                return Sistema.getInstance().getPrecioLista();
            case "unidades":
                return Sistema.getInstance().getTipoUnidades();
            case "costoneto":
                return Sistema.getInstance().getCostoNeto();
            case "formulastock":
                return Sistema.getInstance().getFormulaStock();
            case "recuperarop":
                return Sistema.getInstance().getRecuperarOp();
            case "detallecombo":
                return Sistema.getInstance().getDetalleCombo();
        }
        // Keys with no case here fall back to the superclass lookup.
        return super.getValueAt(row, column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        String data;
        // Cells without a data key, which include every label cell as mapped in the constructor,
        // ignore edits and fire no update.
        String dato = getDataMap(row, column);
        if (dato == null) {
            return;
        }
        data = null;
        // Text settings receive the trimmed string form of the value; a null value stays null and
        // is passed as-is to the text setters.
        if (value != null) {
            data = value.toString().trim();
        }
        switch (dato) {
            case "empresa":
                Sistema.getInstance().setNombreEmpresa(data);
                break;
            case "decimalesp":
                // Numeric text is parsed here: " 2 " becomes "2" and sets 2 decimals. Non-numeric
                // or null text makes Integer.parseInt throw NumberFormatException, which leaves
                // Sistema unchanged and skips the update event.
                Sistema.getInstance().setDecimalesPre(Integer.parseInt(data));
                break;
            case "decimalesc":
                Sistema.getInstance().setDecimalesCan(Integer.parseInt(data));
                break;
            case "redondeop":
                Sistema.getInstance().setRedondeoPrecio(Double.parseDouble(data));
                break;
            case "metodocosto":
                // Enum settings cast the raw value, which comes from the matching combo box
                // registered in setCellEditor, e.g. a TipoMetodoCosto constant for (10, 1).
                Sistema.getInstance().setMetodoCosto((TipoMetodoCosto) value);
                break;
            case "pathimgpro":
                Sistema.getInstance().setPathImgPro(data);
                break;
            case "pathinformes":
                Sistema.getInstance().setPathInformes(data);
                break;
            case "agruparp":
                Sistema.getInstance().setAgrupar((TipoAgrupacion) value);
                break;
            case "busqueda":
                Sistema.getInstance().setTipoBusqueda((TipoBusqueda) value);
                break;
            case "detdescrip":
                Sistema.getInstance().setDetalleDescrip(data);
                break;
            case "famdescrip":
                Sistema.getInstance().setFamiliaDescrip(data);
                break;
            case "codbdescrip":
                Sistema.getInstance().setCodBarDescrip(data);
                break;
            case "catdescrip":
                Sistema.getInstance().setCategoriaDescrip(data);
                break;
            case "cladescrip":
                Sistema.getInstance().setClaseDescrip(data);
                break;
            case "packdescrip":
                Sistema.getInstance().setPacksDescrip(data);
                break;
            case "existencia":
                Sistema.getInstance().setExistencia((TipoExistencia) value);
                break;
            case "series":
                Sistema.getInstance().setSeries((TipoSerie) value);
                break;
            case "regimen":
                Sistema.getInstance().setTipoRegimen((TipoRegimen) value);
                break;
            case "despacho":
                Sistema.getInstance().setDespacho((TipoDespacho) value);
                break;
            case "bonificacion":
                Sistema.getInstance().setBonificacion((TipoOpcion) value);
                break;
            case "iva":
                // Parses the untrimmed value.toString(); Double.parseDouble ignores surrounding
                // whitespace itself, and a null value throws before Sistema is touched.
                Sistema.getInstance().setIVA(Double.parseDouble(value.toString()));
                break;
            case "serveremoto":
                Sistema.getInstance().setServerRemoto(data);
                break;
            case "precioineg":
                Sistema.getInstance().setPrecioInEg((TipoOpcion) value);
                break;
            case "fechaven":
                Sistema.getInstance().setFechaVen((TipoOpcion) value);
                break;
            case "ordendet":
                Sistema.getInstance().setOrdenDetalle((TipoOrdenDet) value);
                break;
            case "produccion":
                Sistema.getInstance().setProduccion((TipoProduccion) value);
                break;
            case "validacion":
                Sistema.getInstance().setValidacion((TipoValidacion) value);
                break;
            case "preciolista":
                Sistema.getInstance().setPrecioLista((TipoOpcion) value);
                break;
            case "unidades":
                Sistema.getInstance().setTipoUnidades((TipoUnidades) value);
                break;
            case "costoneto":
                Sistema.getInstance().setCostoNeto((TipoOpcion) value);
                break;
            case "formulastock":
                Sistema.getInstance().setFormulaStock(data);
                break;
            case "recuperarop":
                Sistema.getInstance().setRecuperarOp((TipoOpcion) value);
                break;
            case "detallecombo":
                Sistema.getInstance().setDetalleCombo((TipoOpcion) value);
                break;
            default:
                // Unknown keys go to the superclass, and the update event below still fires for
                // them.
                super.setValueAt(value, row, column);
                break;
        }
        // Notifies listeners for just this cell after each completed write, so the table repaints
        // the edited value as read back through getValueAt.
        fireTableCellUpdated(row, column);
    }

    @Override
    public void clearData() {
        super.clearData();
    }

    public void cargarDatos() {
        // Reloading amounts to clearing superclass state; the displayed values need no loading
        // because getValueAt reads Sistema on each call.
        clearData();
    }

    public void Save() {
        // Persists Sistema's current settings first and then reloads the grid, so the view is
        // reset only after the write has run.
        Sistema.getInstance().saveData();
        cargarDatos();
    }

    public void setCellEditor() {
        // Builds a fresh SpanCellEditor into the inherited cellEditor field, replacing any earlier
        // one, and registers a combo-box editor for each enum-valued cell by its (row, column).
        cellEditor = new SpanCellEditor();
        // This single TipoOpcion combo box is wrapped by five separate DefaultCellEditors below,
        // so those cells share one component and its current selection.
        JComboBox cmbTipoOp = new JComboBox(TipoOpcion.class.getEnumConstants());
        cellEditor.setEditor(5, 1, new DefaultCellEditor(new JComboBox(TipoRegimen.class.getEnumConstants())));
        cellEditor.setEditor(10, 1, new DefaultCellEditor(new JComboBox(TipoMetodoCosto.class.getEnumConstants())));
        cellEditor.setEditor(12, 1, new DefaultCellEditor(new JComboBox(TipoBusqueda.class.getEnumConstants())));
        cellEditor.setEditor(13, 1, new DefaultCellEditor(new JComboBox(TipoExistencia.class.getEnumConstants())));
        cellEditor.setEditor(13, 3, new DefaultCellEditor(new JComboBox(TipoDespacho.class.getEnumConstants())));
        cellEditor.setEditor(15, 1, new DefaultCellEditor(new JComboBox(TipoOrdenDet.class.getEnumConstants())));
        // Mostrar Precio Lista at (16, 1) gets its own TipoOpcion combo rather than the shared
        // one.
        cellEditor.setEditor(16, 1, new DefaultCellEditor(new JComboBox(TipoOpcion.class.getEnumConstants())));
        cellEditor.setEditor(14, 3, new DefaultCellEditor(new JComboBox(TipoProduccion.class.getEnumConstants())));
        cellEditor.setEditor(15, 3, new DefaultCellEditor(new JComboBox(TipoValidacion.class.getEnumConstants())));
        cellEditor.setEditor(11, 3, new DefaultCellEditor(new JComboBox(TipoSerie.class.getEnumConstants())));
        cellEditor.setEditor(16, 3, new DefaultCellEditor(new JComboBox(TipoUnidades.class.getEnumConstants())));
        cellEditor.setEditor(11, 1, new DefaultCellEditor(new JComboBox(TipoAgrupacion.class.getEnumConstants())));
        // Shared combo cells: Fechas de Vencimiento (14, 1), Precio en Egresos (17, 1), Utilizar
        // Costo Neto (12, 3), Recuperar Operaciones (17, 3) and Detalle en Combo (18, 1).
        cellEditor.setEditor(14, 1, new DefaultCellEditor(cmbTipoOp));
        cellEditor.setEditor(17, 1, new DefaultCellEditor(cmbTipoOp));
        cellEditor.setEditor(12, 3, new DefaultCellEditor(cmbTipoOp));
        cellEditor.setEditor(17, 3, new DefaultCellEditor(cmbTipoOp));
        cellEditor.setEditor(18, 1, new DefaultCellEditor(cmbTipoOp));
    }
}
