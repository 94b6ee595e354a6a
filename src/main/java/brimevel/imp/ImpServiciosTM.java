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

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Servicios;
import brimevel.utl.Tools;

/**
 * Read-only preview of services read from the first sheet of an Excel workbook, with three price
 * levels. Each row is a DetalleOperacion wrapping a new Servicios; the prices live on the detail.
 */
public class ImpServiciosTM extends DynamicTableModel {

    public ImpServiciosTM() {
        super();
        setVarList(DetalleOperacion.class, null, false);
        columnNames = new String[9];
        columnNames[0] = "No.";
        int i = 0;
        columnNames[++i] = "codigo";
        columnNames[++i] = "descripcion";
        columnNames[++i] = "familia";
        columnNames[++i] = "detalle";
        columnNames[++i] = "costo";
        columnNames[++i] = "precio1";
        columnNames[++i] = "precio2";
        columnNames[++i] = "precio3";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleOperacion detalle = (DetalleOperacion) ((StructTable) dataList.get(row)).getObject();
        Servicios servicio = (Servicios) detalle.getProducto();

        switch (column) {
            case 0:
                return row + 1;
            case 1:
                return servicio.getCodigo();
            case 2:
                return servicio.getDescripcion();
            case 3:
                return servicio.getFamilia().getDescripcion();
            case 4:
                return servicio.getDetalle();
            case 5:
                return servicio.getCosto();
            case 6:
                return detalle.getPrecio();
            // Price level 2 is kept in the detail's descuento field and price level 3 in
            // valorTemp, the fields ImportForm reads them from.
            case 7:
                return detalle.getDescuento();
            case 8:
                return detalle.getValorTemp();
            default:
                return null;
        }
    }

    /**
     * Fixed-layout import, where row 0 is skipped as a header. Sheet columns by position: 0
     * codigo, 1 descripcion, 2 familia, 3 detalle, 4 costo, 5 precio1, 6 precio2, 7 precio3.
     * Blank amounts count as 0.0. Any error is logged, and the rows added before it stay in the
     * table.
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
                DetalleOperacion detalle = new DetalleOperacion();
                Servicios servicio = new Servicios();

                servicio.setCodigo(hoja.getCell(0, row).getContents().trim());
                servicio.setDescripcion(hoja.getCell(1, row).getContents().trim());
                // ImportForm reads familia and detalle without null checks, so both are always
                // set, empty when the cell is.
                Familias famil = new Familias();
                famil.setDescripcion(hoja.getCell(2, row).getContents().trim());
                servicio.setFamilia(famil);
                servicio.setDetalle(hoja.getCell(3, row).getContents().trim());

                detalle.setProducto(servicio);

                Double valor = 0.0;
                String cellvalue = hoja.getCell(4, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Tools.numeroCelda(hoja.getCell(4, row));
                }
                // The service keeps its own cost, since ImportForm saves it as it comes.
                detalle.setCosto(valor);
                servicio.setCosto(valor);

                valor = 0.0;
                cellvalue = hoja.getCell(5, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Tools.numeroCelda(hoja.getCell(5, row));
                }
                detalle.setPrecio(valor, Sistema.getInstance().getDecimalesPre());

                valor = 0.0;
                cellvalue = hoja.getCell(6, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Tools.numeroCelda(hoja.getCell(6, row));
                }
                detalle.setDescuento(valor, Sistema.getInstance().getDecimalesPre());

                // valorTemp has no default, so it is set on every row; ImportForm compares it
                // with 0.0.
                valor = 0.0;
                cellvalue = hoja.getCell(7, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Tools.numeroCelda(hoja.getCell(7, row));
                }
                detalle.setValorTemp(valor);

                addRow(detalle, DataState.NONE);
            }
        } catch (IOException | BiffException ex) {
            Logger.getLogger(ImpServiciosTM.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ImpServiciosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (libro != null) {
                libro.close();
            }
        }
    }
}
