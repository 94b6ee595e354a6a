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

import brimevel.alm.ent.DetalleOperacion;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.Unidades;

/**
 * Read-only preview of supplies read from the first sheet of an Excel workbook, with their opening
 * stock. Each row is a DetalleOperacion wrapping a new Insumos; cost and stock live on the detail.
 */
public class ImpInsumosTM extends DynamicTableModel {

    public ImpInsumosTM() {
        super();
        setVarList(DetalleOperacion.class, null, false);
        columnNames = new String[8];
        columnNames[0] = "No.";
        int i = 0;
        columnNames[++i] = "codigo";
        columnNames[++i] = "descripcion";
        columnNames[++i] = "familia";
        columnNames[++i] = "detalle";
        columnNames[++i] = "costo";
        columnNames[++i] = "umedida";
        columnNames[++i] = "existencia";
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
        Insumos insumo = (Insumos) detalle.getProducto();

        switch (column) {
            case 0:
                return row + 1;
            case 1:
                return insumo.getCodigo();
            case 2:
                return insumo.getDescripcion();
            case 3:
                return insumo.getFamilia().getDescripcion();
            case 4:
                return insumo.getDetalle();
            case 5:
                return detalle.getCosto();
            case 6:
                return insumo.getUnidad();
            case 7:
                return detalle.getEntrada();
            default:
                return null;
        }
    }

    /**
     * Fixed-layout import, where row 0 is skipped as a header. Sheet columns by position: 0
     * codigo, 1 descripcion, 2 familia, 3 detalle, 4 costo, 5 umedida, 6 existencia. The
     * existencia column may be left out of the sheet, which then gives no opening stock. Blank
     * amounts count as 0.0. Any error is logged, and the rows added before it stay in the table.
     */
    public void cargarDatos(File file) {
        try {
            this.clearData();

            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            Workbook libro = Workbook.getWorkbook(file, ws);
            Sheet hoja = libro.getSheet(0);

            int fils = hoja.getRows();

            for (int row = 1; row < fils; row++) {
                DetalleOperacion detalle = new DetalleOperacion();
                Insumos insumo = new Insumos();

                insumo.setCodigo(hoja.getCell(0, row).getContents().trim());
                insumo.setDescripcion(hoja.getCell(1, row).getContents().trim());
                // ImportForm reads familia, unit and detalle without null checks, so all three are
                // always set, empty when the cell is.
                Familias famil = new Familias();
                famil.setDescripcion(hoja.getCell(2, row).getContents().trim());
                insumo.setFamilia(famil);
                insumo.setDetalle(hoja.getCell(3, row).getContents().trim());

                Unidades unidad = new Unidades();
                unidad.setUnidades(1.0);
                unidad.setDescripcion("");
                // Unit cell format is "description,quantity", as in the other product imports.
                // ImportForm matches supplies' units by description only.
                String[] acellvalue = hoja.getCell(5, row).getContents().trim().split(",");
                if (acellvalue.length > 0) {
                    String cellvalue = acellvalue[0];
                    unidad.setDescripcion(cellvalue.trim());
                }
                if (acellvalue.length > 1) {
                    String cellvalue = acellvalue[1].trim();
                    if (!cellvalue.isEmpty()) {
                        unidad.setUnidades(Double.parseDouble(cellvalue));
                        unidad.setSimbolo(unidad.getDescripcion().substring(0, Math.min(3, unidad.getDescripcion().length())));
                    }
                }
                unidad.setDecimales(0);
                insumo.setUnidad(unidad);

                detalle.setProducto(insumo);

                Double valor = 0.0;
                String cellvalue = hoja.getCell(4, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Double.parseDouble(cellvalue);
                }
                detalle.setCosto(valor);

                valor = 0.0;
                if (hoja.getColumns() > 6) {
                    cellvalue = hoja.getCell(6, row).getContents().trim();
                    if (!cellvalue.isEmpty()) {
                        valor = Double.parseDouble(cellvalue);
                    }
                }
                // Stored as read. ImportForm converts it to base units once, when it copies it
                // into the stock entry with setEntrada.
                detalle.setEntradaT(valor);

                addRow(detalle, DataState.NONE);
            }
        } catch (IOException | BiffException ex) {
            Logger.getLogger(ImpInsumosTM.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ImpInsumosTM.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
