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
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Unidades;
import brimevel.utl.Tools;

/**
 * Read-only preview of derived products with one named price per row, read from the first sheet
 * of an Excel workbook. Rows of the same derived product must be next to each other; ImportForm
 * creates the product from the first of them and adds one price assignment per row. Each row is a
 * DetalleOperacion whose product is an unsaved Articulos holding only the root article's code and
 * description, and whose derivado is a new Derivados.
 */
public class ImpDerivadosListTM extends DynamicTableModel {

    public ImpDerivadosListTM() {
        super();
        setVarList(DetalleOperacion.class, null, false);
        columnNames = new String[12];
        columnNames[0] = "No.";
        int i = 0;
        columnNames[++i] = "codigoraiz";
        columnNames[++i] = "articuloraiz";
        columnNames[++i] = "codigo";
        columnNames[++i] = "codbar";
        columnNames[++i] = "descripcion";
        columnNames[++i] = "detalle";
        columnNames[++i] = "costo";
        columnNames[++i] = "precio";
        columnNames[++i] = "nomprecio";
        columnNames[++i] = "cant.min";
        columnNames[++i] = "umedida";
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
        Derivados derivado = detalle.getDerivado();

        switch (column) {
            case 0:
                return row + 1;
            case 1:
                return detalle.getProducto().getCodigo();
            case 2:
                return detalle.getProducto().getDescripcion();
            case 3:
                return derivado.getCodigo();
            case 4:
                return derivado.getCodBar();
            case 5:
                return derivado.getDescripcion();
            case 6:
                return derivado.getDetalle();
            case 7:
                return detalle.getCosto();
            case 8:
                return detalle.getPrecio();
            // The price name is held in the detail's observaciones field and the minimum quantity
            // in its descuento field, the fields ImportForm reads them from.
            case 9:
                return detalle.getObservaciones();
            case 10:
                return detalle.getDescuento();
            case 11:
                return derivado.getUnidad();
            default:
                return null;
        }
    }

    /**
     * Fixed-layout import, where row 0 is skipped as a header. Sheet columns by position: 0
     * codigoraiz, 1 articuloraiz, 2 codigo, 3 codbar, 4 descripcion, 5 detalle, 6 costo, 7 precio,
     * 8 nomprecio, 9 cant.min, 10 umedida. Blank amounts count as 0.0. Any error is logged, and
     * the rows added before it stay in the table.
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
                Articulos articulo = new Articulos();
                Derivados derivado = new Derivados();

                articulo.setCodigo(hoja.getCell(0, row).getContents().trim());
                articulo.setDescripcion(hoja.getCell(1, row).getContents().trim());

                derivado.setCodigo(hoja.getCell(2, row).getContents().trim());
                derivado.setCodBar(hoja.getCell(3, row).getContents().trim());
                derivado.setDescripcion(hoja.getCell(4, row).getContents().trim());
                // ImportForm reads detalle and the unit without null checks, so both are always
                // set, empty when the cell is.
                derivado.setDetalle(hoja.getCell(5, row).getContents().trim());

                Unidades unidad = new Unidades();
                unidad.setUnidades(1.0);
                unidad.setDescripcion("");
                // Unit cell format is "description,quantity", as in the other product imports.
                String[] acellvalue = hoja.getCell(10, row).getContents().trim().split(",");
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
                derivado.setUnidad(unidad);

                detalle.setProducto(articulo);
                detalle.setDerivado(derivado);
                detalle.setObservaciones(hoja.getCell(8, row).getContents().trim());

                Double valor = 0.0;
                String cellvalue = hoja.getCell(6, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Tools.numeroCelda(hoja.getCell(6, row));
                }
                detalle.setCosto(valor);

                valor = 0.0;
                cellvalue = hoja.getCell(7, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Tools.numeroCelda(hoja.getCell(7, row));
                }
                detalle.setPrecio(valor, Sistema.getInstance().getDecimalesPre());

                valor = 0.0;
                cellvalue = hoja.getCell(9, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Tools.numeroCelda(hoja.getCell(9, row));
                }
                detalle.setDescuento(valor, Sistema.getInstance().getDecimalesPre());

                addRow(detalle, DataState.NONE);
            }
        } catch (IOException | BiffException ex) {
            Logger.getLogger(ImpDerivadosListTM.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ImpDerivadosListTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (libro != null) {
                libro.close();
            }
        }
    }
}
