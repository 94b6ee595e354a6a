package brimevel.imp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.utl.Tools;

/**
 * Preview of price assignments read from an .xls workbook, one product price per row. Each row is
 * a new AsignacionPrecios holding the stored price named on the sheet and an unsaved Productos
 * with the sheet's code and description; ImportForm looks the product up by code when it saves.
 * Rows naming a price that does not exist are left out and listed in a text report.
 */
public class ImpPreciosTM extends DynamicTableModel {

    public ImpPreciosTM() {
        super();
        setVarList(AsignacionPrecios.class, null, false);
        columnNames = new String[5];
        columnNames[0] = "No.";
        columnNames[1] = "codigo";
        columnNames[2] = "descripcion";
        columnNames[3] = "nombreprecio";
        columnNames[4] = "precio";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        AsignacionPrecios asignacion = (AsignacionPrecios) ((StructTable) dataList.get(row)).getObject();

        switch (column) {
            case 0:
                return row + 1;
            case 1:
                return asignacion.getProducto().getCodigo();
            case 2:
                return asignacion.getProducto().getDescripcion();
            case 3:
                return asignacion.getPrecio().getDescripcion();
            case 4:
                return asignacion.getValor();
            default:
                return null;
        }
    }

    /**
     * Fixed-layout import, where row 0 is skipped as a header. Sheet columns by position: 0
     * codigo, 1 descripcion, 2 nombreprecio, 3 precio. A blank price counts as 0.0. Any error is
     * logged, and the rows added before it stay in the table.
     */
    public void cargarDatos(File file) {
        FileWriter archivo = null;
        PrintWriter pw;
        Workbook libro = null;
        // One EntityManager per load, closed in finally whether or not the load succeeds.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            clearData();
            // The report is written relative to the working directory and is overwritten on every
            // load.
            archivo = new FileWriter("precios_result.txt");
            pw = new PrintWriter(archivo);
            pw.println("Precios inexistentes:");
            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            Sheet hoja = libro.getSheet(0);
            int rows = hoja.getRows();
            // Prices are loaded once and matched in memory for every row.
            Query qr = em.createQuery("SELECT p FROM Precios p ORDER BY p.descripcion", Precios.class);
            List<Precios> precioslist = qr.getResultList();

            for (int row = 1; row < rows; row++) {
                String nombreprecio = hoja.getCell(2, row).getContents().trim();
                // The price name is matched without regard to case, as ImportForm does for the
                // other price imports. Setting index to the list size stops at the first hit.
                Precios precio = null;
                for (int index = 0; index < precioslist.size(); index++) {
                    if (precioslist.get(index).getDescripcion().equalsIgnoreCase(nombreprecio)) {
                        precio = precioslist.get(index);
                        index = precioslist.size();
                    }
                }
                if (precio != null) {
                    Productos producto = new Productos();
                    producto.setCodigo(hoja.getCell(0, row).getContents().trim());
                    producto.setDescripcion(hoja.getCell(1, row).getContents().trim());

                    AsignacionPrecios asignacion = new AsignacionPrecios();
                    asignacion.setProducto(producto);
                    asignacion.setPrecio(precio);
                    Double valor = 0.0;
                    String cellvalue = hoja.getCell(3, row).getContents().trim();
                    if (!cellvalue.isEmpty()) {
                        valor = Tools.numeroCelda(hoja.getCell(3, row));
                    }
                    // The price is rounded to the decimals configured in Sistema for prices. The
                    // assignment is never the default price.
                    asignacion.setValor(valor, Sistema.getInstance().getDecimalesPre());
                    addRow(asignacion, DataState.NONE);
                } else {
                    pw.println(hoja.getCell(0, row).getContents().trim() + ", " 
                            + hoja.getCell(1, row).getContents().trim() + ", " + nombreprecio);
                }
            }
        } catch (IOException | BiffException ex) {
            Logger.getLogger(ImpPreciosTM.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ImpPreciosTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
            if (libro != null) {
                libro.close();
            }
            if (archivo != null) {
                try {
                    archivo.close();
                } catch (IOException ex) {
                    Logger.getLogger(ImpPreciosTM.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
