/*
 * Imports an article list from the first sheet of an Excel workbook read with jxl. Each data row
 * becomes a new Articulos attached to a new DetalleOperacion, and that detail is added as a
 * read-only table row. cargarDatos builds the columns from the header row, which must contain
 * codigo and descripcion. It then maps every cell by its header name, so the sheet's column order
 * decides the table's column order. cargarDatos1 instead reads a fixed thirteen-column layout and
 * does not change the column names. getValueAt maps each column back to the same fields by
 * lower-case name. Price name and minimum quantity travel in the detail's observaciones and
 * descuento fields.
 */
package brimevel.imp;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Cell;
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
import brimevel.prd.ent.Categorias;
import brimevel.prd.ent.Clasificaciones;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Marcas;
import brimevel.prd.ent.Unidades;
import brimevel.utl.Tools;

public class ImpArticulosListTM extends DynamicTableModel {

    /**
     * Rows added later are DetalleOperacion objects, which getValueAt unwraps from StructTable.
     */
    public ImpArticulosListTM() {
        super();
        setVarList(DetalleOperacion.class, null, false);
        setReadOnly(true);
    }

    /**
     * Every column reports Object, because the same index can hold text, numbers, a boolean or a
     * Unidades depending on the header order.
     */
    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // The product is cast to Articulos, so a detail holding any other product type would throw
        // ClassCastException here.
        DetalleOperacion detalle = (DetalleOperacion) ((StructTable) dataList.get(row)).getObject();
        Articulos articulo = (Articulos) detalle.getProducto();

        // Lookup is by lower-cased name rather than by index, so a title such as No. matches the
        // case no. and unknown headers fall through to null.
        String colname = getColumnName(column).toLowerCase();

        switch (colname) {
            // A 1-based row counter rather than stored data.
            case "no.":
                return row + 1;
            case "codigo":
                return articulo.getCodigo();
            case "codbar":
                return articulo.getCodBar();
            case "descripcion":
                return articulo.getDescripcion();
            // Each catalogue column returns null when the article has no such object attached.
            case "familia":
                if (articulo.getFamilia() != null) {
                    return articulo.getFamilia().getDescripcion();
                } else {
                    return null;
                }
            case "marca":
                if (articulo.getMarca() != null) {
                    return articulo.getMarca().getDescripcion();
                } else {
                    return null;
                }
            case "categoria":
                if (articulo.getCategoria() != null) {
                    return articulo.getCategoria().getDescripcion();
                } else {
                    return null;
                }
            case "clasificacion":
                if (articulo.getClasificacion() != null) {
                    return articulo.getClasificacion().getDescripcion();
                } else {
                    return null;
                }
            case "detalle":
                return articulo.getDetalle();
            case "serie":
                return articulo.isSerie();
            case "costo":
                return articulo.getCosto();
            case "costoneto":
                return articulo.getCostoNeto();
            case "precio":
                return detalle.getPrecio();
            // The price name is kept in the detail's observaciones, and cant.min in its descuento,
            // matching where cargarDatos stores them.
            case "nomprecio":
                return detalle.getObservaciones();
            case "cant.min":
                return detalle.getDescuento();
            // Returns the Unidades object itself, not its description text.
            case "umedida":
                return detalle.getProducto().getUnidad();
        }
        return null;
    }

    /**
     * Reads a fixed layout with no header check. Sheet columns 0 to 2 hold codigo, codbar and
     * descripcion; 3 to 6 hold familia, marca, categoria and clasificacion; 7 holds detalle; 8
     * costo; 9 precio; 10 nomprecio; 11 the minimum quantity; and 12 umedida.
     */
    public void cargarDatos1(File file) {
        Workbook libro = null;
        try {
            // Existing rows are cleared before the file is opened, so a file that cannot be read
            // leaves the model empty.
            this.clearData();

            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            // Only the first sheet is read, and row 0 is skipped as the header.
            Sheet hoja = libro.getSheet(0);

            int fils = hoja.getRows();

            for (int row = 1; row < fils; row++) {
                DetalleOperacion detalle = new DetalleOperacion();
                Articulos articulo = new Articulos();

                articulo.setCodigo(hoja.getCell(0, row).getContents().trim());
                articulo.setCodBar(hoja.getCell(1, row).getContents().trim());
                articulo.setDescripcion(hoja.getCell(2, row).getContents().trim());

                Familias famil = new Familias();
                famil.setDescripcion(hoja.getCell(3, row).getContents().trim());
                articulo.setFamilia(famil);

                Marcas marc = new Marcas();
                marc.setDescripcion(hoja.getCell(4, row).getContents().trim());
                articulo.setMarca(marc);

                Categorias categ = new Categorias();
                categ.setDescripcion(hoja.getCell(5, row).getContents().trim());
                articulo.setCategoria(categ);

                Clasificaciones clase = new Clasificaciones();
                clase.setDescripcion(hoja.getCell(6, row).getContents().trim());
                articulo.setClasificacion(clase);

                articulo.setDetalle(hoja.getCell(7, row).getContents().trim());

                Unidades unidad = new Unidades();
                unidad.setUnidades(1.0);
                unidad.setDescripcion("");
                // The cell text is split on commas: "Caja, 12" gives description Caja, 12.0 units
                // and symbol Caj. A plain "Kg" keeps 1.0 unit and sets no symbol. An empty cell
                // yields one empty part, so the description stays empty.
                String[] acellvalue = hoja.getCell(12, row).getContents().trim().split(",");
                if (acellvalue.length > 0) {
                    String cellvalue = acellvalue[0];
                    unidad.setDescripcion(cellvalue.trim());
                }
                if (acellvalue.length > 1) {
                    String cellvalue = acellvalue[1].trim();
                    if (!cellvalue.isEmpty()) {
                        // Non-numeric text here or in the amount cells throws
                        // NumberFormatException, which this catch does not handle; rows added
                        // before it remain in the model.
                        unidad.setUnidades(Double.parseDouble(cellvalue));
                        // The symbol is the first three characters of the description, or fewer if
                        // the description is shorter.
                        unidad.setSimbolo(unidad.getDescripcion().substring(0, Math.min(3, unidad.getDescripcion().length())));
                    }
                }
                unidad.setDecimales(0);
                articulo.setUnidad(unidad);

                String nomprecio = hoja.getCell(10,row).getContents().trim();
                detalle.setObservaciones(nomprecio);

                detalle.setProducto(articulo);

                // Empty amount cells become 0.0. Here cost is set only on the detail, not on the
                // article that getValueAt reads for costo.
                Double valor = 0.0;
                String cellvalue = hoja.getCell(8, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Double.parseDouble(cellvalue);
                }
                detalle.setCosto(valor);

                valor = 0.0;
                cellvalue = hoja.getCell(9, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Double.parseDouble(cellvalue);
                }
                // The price is stored with the number of decimals configured in Sistema.
                detalle.setPrecio(valor, Sistema.getInstance().getDecimalesPre());

                valor = 0.0;
                cellvalue = hoja.getCell(11, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    valor = Double.parseDouble(cellvalue);
                }
                // Column 11 goes into the detail's descuento field with the same precision as the
                // price.
                detalle.setDescuento(valor, Sistema.getInstance().getDecimalesPre());

                // Each row is added with DataState.NONE.
                addRow(detalle, DataState.NONE);
            }
        } catch (IOException | BiffException ex) {
            // Read and format errors are only logged, and rows added before the failure stay in
            // the model.
            Logger.getLogger(ImpArticulosListTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The workbook is closed in finally when it was opened, even after an error.
            if (libro != null) {
                libro.close();
            }
        }
    }

    /**
     * Returns false only when the header row lacks codigo or descripcion; in that case clearData
     * has already run, so the model is left empty. Read errors are logged and still return true.
     */
    public boolean cargarDatos(File file) {
        Workbook libro = null;
        try { 
            this.clearData();
            
            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");

            libro = Workbook.getWorkbook(file, ws);
            Sheet hoja = libro.getSheet(0); //la hoja de donde leemos la información
            // setModel replaces columnNames with the sheet's headers, so the inner loop and
            // getValueAt depend on it running before any data row is read.
            int fils = hoja.getRows();
         
            //armar modelo
            if(!setModel(hoja.getRow(0)))
                return false;
            
            // Row 0 is the header, so data starts at row 1 and runs to the sheet's last used row.
            for (int row = 1; row < fils; row++) {
                DetalleOperacion detalle = new DetalleOperacion();
                Articulos articulo = new Articulos();
                detalle.setProducto(articulo);
                
                // Table column col maps to sheet column col-1, because table column 0 is the added
                // No. counter.
                for (int col=1; col<columnNames.length; col++){

                String cellvalue = hoja.getCell(col-1, row).getContents().trim();

                // Headers not listed here are skipped, so extra sheet columns are tolerated
                // without being stored.
                switch (columnNames[col]){
                    case "codigo":
                        articulo.setCodigo(cellvalue);
                        break;
                    case "codbar":
                        articulo.setCodBar(cellvalue);
                        break;
                    case "descripcion":
                        articulo.setDescripcion(cellvalue);
                        break;
                    case "familia":
                        Familias famil = new Familias();
                        famil.setDescripcion(cellvalue);
                        articulo.setFamilia(famil);
                        break;
                    case "marca":
                        Marcas marc = new Marcas();
                        marc.setDescripcion(cellvalue);
                        articulo.setMarca(marc);
                        break;
                    case "categoria":
                        Categorias categ = new Categorias();
                        categ.setDescripcion(cellvalue);
                        articulo.setCategoria(categ);
                        break;
                    case "clasificacion":
                        Clasificaciones clase = new Clasificaciones();
                        clase.setDescripcion(cellvalue);
                        articulo.setClasificacion(clase);
                        break;
                    case "detalle":
                        articulo.setDetalle(cellvalue);
                        break;
                    case "serie":
                        // Only the text si, in any letter case, sets serie; any other value leaves
                        // the article's flag unchanged.
                        if (!cellvalue.isEmpty() && cellvalue.toLowerCase().equals("si")) {
                            articulo.setSerie(true);
                        }
                        break;
                    case "costo":
                        // The trimmed text only decides whether the cell is empty; the number
                        // itself comes from passing the cell to Tools.numeroCelda.
                        Double valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        detalle.setCosto(valor);
                        // Cost is written to both the detail and the article, and getValueAt shows
                        // the article's copy.
                        articulo.setCosto(valor);
                        break;
                    case "costoneto":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        articulo.setCostoNeto(valor);
                        break;
                    case "precio":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        detalle.setPrecio(valor, Sistema.getInstance().getDecimalesPre());
                        break;
                    case "nomprecio":
                        detalle.setObservaciones(cellvalue);
                        break;
                    case "cant.min":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        // The minimum quantity is stored in the detail's descuento, with price
                        // precision.
                        detalle.setDescuento(valor, Sistema.getInstance().getDecimalesPre());
                        break;
                    case "umedida":
                        Unidades unidad = new Unidades();
                        unidad.setUnidades(1.0);
                        unidad.setDescripcion("");
                        
                        // Uses the same comma rule as cargarDatos1: "Caja, 12" gives Caja, 12.0
                        // units and symbol Caj. Note that split drops trailing empty parts, so
                        // "Caja," keeps 1.0 unit.
                        String[] acellvalue = cellvalue.split(",");
                        if (acellvalue.length > 0) {
                            cellvalue = acellvalue[0]; //Descripcion de la unidad de medida
                            unidad.setDescripcion(cellvalue.trim());
                        }
                        if (acellvalue.length > 1) {
                            cellvalue = acellvalue[1].trim();
                            if (!cellvalue.isEmpty()) { //Cantidad de la unidad en UMT
                                unidad.setUnidades(Double.parseDouble(cellvalue));
                                unidad.setSimbolo(unidad.getDescripcion().substring(0, Math.min(3, unidad.getDescripcion().length())));
                            }
                        }
                        unidad.setDecimales(0);
                        articulo.setUnidad(unidad);
                        break;
                }
                }
                // One row is added per sheet row, even when every cell is empty.
                addRow(detalle, DataState.NONE);
            }
        } catch (IOException | BiffException ex) {
            Logger.getLogger(ImpArticulosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (libro != null) {
                libro.close();
            }
        }
        return true;
    }
    
    /**
     * Builds the column list as No. followed by each header cell, lower-cased. Header text is not
     * trimmed, so " codigo" would not count toward the required pair.
     */
    private boolean setModel(Cell[] cellnames){
        columnNames = new String[cellnames.length+1];
        int ci = 0, index = 1;
        
        columnNames[0] = "No.";
        for (;index < columnNames.length; index++){
            columnNames[index] = cellnames[index-1].getContents().toLowerCase();
            // ci counts matches, not distinct names.
            if (columnNames[index].equals("codigo") || columnNames[index].equals("descripcion"))
                ci++;
        }
        
        // Exactly two matches are needed. Headers Codigo, Descripcion and Precio give ci 2 and
        // pass. Two codigo headers with no descripcion also give 2, while codigo, codigo and
        // descripcion give 3 and fail.
        if (ci == 2) {
            // The titles and the names are the same array object, so changing one changes the
            // other.
            columnTitles = columnNames;
            return true;
        }
        
        return false;
    }
}
