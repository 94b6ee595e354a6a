package brimevel.imp;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Series;
import brimevel.utl.Tools;

/**
 * Read-only preview of serial numbers read from the first sheet of an Excel workbook. Each row is
 * a new Series whose product is an unsaved Productos holding the code, description and cost of the
 * sheet; ImportForm looks the product up by code when it saves, so serials of one product must be
 * next to each other.
 */
public class ImpSeriesTM extends DynamicTableModel {

    public ImpSeriesTM() {
        super();
        setVarList(Series.class, null, false);
        columnNames = new String[5];
        columnNames[0] = "No.";
        columnNames[1] = "codigo";
        columnNames[2] = "descripcion";
        columnNames[3] = "costo";
        columnNames[4] = "numeroserie";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Series serie = (Series) ((StructTable) dataList.get(row)).getObject();
        Productos producto = serie.getProducto();

        switch (column) {
            case 0:
                return row + 1;
            case 1:
                return producto.getCodigo();
            case 2:
                return producto.getDescripcion();
            case 3:
                return producto.getCosto();
            case 4:
                return serie.getNumero();
            default:
                return null;
        }
    }

    /**
     * Fixed-layout import, where row 0 is skipped as a header. Sheet columns by position: 0
     * codigo, 1 descripcion, 2 costo, 3 numeroserie. The cost is only shown; ImportForm enters the
     * serials at the stored product's cost. Any error is logged, and the rows added before it stay
     * in the table.
     */
    public void cargarDatos(File file) {
        Workbook libro = null;
        try {
            this.clearData();

            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            Sheet hoja = libro.getSheet(0);

            int fils = hoja.getRows();

            for (int row = 1; row < fils; row++) {
                Series serie = new Series();
                Productos producto = new Productos();

                producto.setCodigo(hoja.getCell(0, row).getContents().trim());
                producto.setDescripcion(hoja.getCell(1, row).getContents().trim());
                Double valor = 0.0;
                String cellvalue = hoja.getCell(2, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Tools.numeroCelda(hoja.getCell(2, row));
                }
                producto.setCosto(valor);

                serie.setProducto(producto);
                serie.setNumero(hoja.getCell(3, row).getContents().trim());

                addRow(serie, DataState.NONE);
            }
        } catch (IOException | BiffException ex) {
            Logger.getLogger(ImpSeriesTM.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ImpSeriesTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (libro != null) {
                libro.close();
            }
        }
    }
}
