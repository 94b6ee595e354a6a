/*
 * Imports articles from the first sheet of an Excel workbook read with jxl and shows them as
 * read-only table rows. Each data row becomes a new Articulos attached to a new DetalleOperacion.
 * The header row must name codigo and descripcion. It becomes the column list, and cells are
 * mapped to fields by header name, so sheet column order decides table column order. getValueAt
 * reads the same fields back by lower-cased column name. The three prices, stock and discount are
 * kept in detail and article fields whose own names differ: descuento, valorTemp, entrada and
 * costoTemp.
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

public class ImpArticulosTM extends DynamicTableModel {

    /**
     * Rows added later are DetalleOperacion objects, which getValueAt unwraps from StructTable.
     */
    public ImpArticulosTM() {
        super();
        setVarList(DetalleOperacion.class, null, false);
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // The product is cast to Articulos; a detail with another product type would throw
        // ClassCastException.
        DetalleOperacion detalle = (DetalleOperacion) ((StructTable) dataList.get(row)).getObject();
        Articulos articulo = (Articulos) detalle.getProducto();

        // Lower-casing the name lets the title No. match the case no.; unknown names return null.
        String colname = getColumnName(column).toLowerCase();

        switch (colname) {
            // Row number shown from 1, not stored data.
            case "no.":
                return row + 1;
            case "codigo":
                return articulo.getCodigo();
            case "codbar":
                return articulo.getCodBar();
            case "descripcion":
                return articulo.getDescripcion();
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
            case "precio1":
                return detalle.getPrecio();
            // precio2 is held in the detail's descuento and precio3 in its valorTemp, where
            // cargarDatos puts them.
            case "precio2":
                return detalle.getDescuento();
            case "precio3":
                return detalle.getValorTemp();
            case "umedida":
                return detalle.getProducto().getUnidad();
            // paquetes can be null when the sheet cell was empty, unlike the other amounts.
            case "paquetes":
                return articulo.getPacks();
            // Stock is held in the detail's entrada, and the discount in the article's costoTemp.
            case "existencia":
                return detalle.getEntrada();
            case "descuento":
                return articulo.getCostoTemp();
        }
        return null;
    }

    /**
     * Returns false only when the header check fails, after clearData has emptied the model; read
     * errors are logged and still return true.
     */
    public boolean cargarDatos(File file) {
        Workbook libro = null;
        try { 
            this.clearData();
            
            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");

            libro = Workbook.getWorkbook(file, ws);
            Sheet hoja = libro.getSheet(0); //la hoja de donde leemos la información
            // The header row must be processed by setModel before data rows, since the switch
            // below reads the columnNames it builds.
            int fils = hoja.getRows();
         
            //armar modelo
            if(!setModel(hoja.getRow(0)))
                return false;
            
            // Data starts at row 1 because row 0 holds the headers.
            for (int row = 1; row < fils; row++) {
                DetalleOperacion detalle = new DetalleOperacion();
                Articulos articulo = new Articulos();
                detalle.setProducto(articulo);
                
                // Sheet column col-1 feeds table column col, offset by the No. counter at index 0.
                for (int col=1; col<columnNames.length; col++){

                String cellvalue = hoja.getCell(col-1, row).getContents().trim();

                // Headers with no matching case are ignored.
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
                        // serie becomes true only for the text si in any letter case; other text
                        // leaves it as it was.
                        if (!cellvalue.isEmpty() && cellvalue.toLowerCase().equals("si")) {
                            articulo.setSerie(true);
                        }
                        break;
                    case "costo":
                        Double valor = 0.0;
                        // Emptiness is judged on the trimmed text, but the value comes from
                        // Tools.numeroCelda reading the cell itself; empty cells give 0.0.
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        detalle.setCosto(valor);
                        // Cost goes to both detail and article, and getValueAt shows the article's
                        // copy.
                        articulo.setCosto(valor);
                        break;
                    case "costoneto":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        articulo.setCostoNeto(valor);
                        break;
                    case "precio1":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        // precio1 and precio2 are rounded to the configured price decimals;
                        // precio3 is stored as read.
                        detalle.setPrecio(valor, Sistema.getInstance().getDecimalesPre());
                        break;
                    case "precio2":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        detalle.setDescuento(valor, Sistema.getInstance().getDecimalesPre());
                        break;
                    case "precio3":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        detalle.setValorTemp(valor);
                        break;
                    case "umedida":
                        Unidades unidad = new Unidades();
                        unidad.setUnidades(1.0);
                        unidad.setDescripcion("");
                        
                        // For example, "Caja, 12" gives description Caja, 12.0 units and symbol
                        // Caj, while "Kg" keeps 1.0 unit and no symbol. Non-numeric text after the
                        // comma throws NumberFormatException, which the catch below does not
                        // handle.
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
                    case "paquetes":
                        // Starts as null rather than 0.0, so an empty paquetes cell stores null.
                        Double valor1 = null;
                        if (!cellvalue.isEmpty()) {
                            valor1 = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        articulo.setPacks(valor1);
                        break;
                    case "existencia":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        detalle.setEntrada(valor);
                        break;
                    case "descuento":
                        valor = 0.0;
                        if (!cellvalue.isEmpty()) {
                            valor = Tools.numeroCelda(hoja.getCell(col-1, row));
                        }
                        articulo.setCostoTemp(valor);
                        
                        break;
                }
                }
                // Every sheet row becomes a table row with DataState.NONE, even if all its cells
                // are blank.
                addRow(detalle, DataState.NONE);
            }
        } catch (IOException | BiffException ex) {
            // Errors are logged, and rows added before them stay in the model.
            Logger.getLogger(ImpArticulosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (libro != null) {
                libro.close();
            }
        }
        return true;
    }
    
    /**
     * Rebuilds the columns as No. followed by each lower-cased header, untrimmed.
     */
    private boolean setModel(Cell[] cellnames){
        columnNames = new String[cellnames.length+1];
        int ci = 0, index = 1;
        
        columnNames[0] = "No.";
        for (;index < columnNames.length; index++){
            columnNames[index] = cellnames[index-1].getContents().toLowerCase();
            if (columnNames[index].equals("codigo") || columnNames[index].equals("descripcion"))
                ci++;
        }
        
        // Exactly two matches of codigo or descripcion are needed: codigo and descripcion give 2
        // and pass, a duplicated codigo alone also gives 2, and three matches fail.
        if (ci == 2) {
            // Titles and names share one array object.
            columnTitles = columnNames;
            return true;
        }
        
        return false;
    } 
}
