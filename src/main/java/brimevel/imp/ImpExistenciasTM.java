/*
 * Imports stock levels from a spreadsheet into a read-only table of DetalleOperacion lines. Each
 * row is matched to an existing product by exact code and description through JPA. Rows whose
 * product is not found are left out of the table and written instead under a header to
 * existencias_result.txt in the working directory. The isValor flag, fixed at construction,
 * decides which quantity setters cargarDatos fills and which value the existencia column shows.
 * One EntityManager is opened for each load and closed in finally, together with the workbook and
 * the text file.
 */
package brimevel.imp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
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

import brimevel.alm.ent.DetalleOperacion;
import brimevel.com.DBM;
import brimevel.prd.ent.Productos;
import brimevel.utl.Tools;

public class ImpExistenciasTM extends DynamicTableModel {

    /**
     * When true, quantities are stored with setEntradaT/setSalidaT and displayed with getEntrada;
     * when false, they are stored with setEntrada/setSalida and displayed through getCantidad.
     */
    private boolean isValor;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public ImpExistenciasTM() {
        // The default loads plain quantities (isValor false).
        this(false);
    }

    public ImpExistenciasTM(boolean isvalor) {
        setVarList(DetalleOperacion.class,
                null,
                false);
        columnNames = new String[6];
        columnNames[0] = "No.";
        columnNames[1] = "codigo";
        columnNames[2] = "descripcion";
        columnNames[3] = "costo";
        columnNames[4] = "existencia";
        columnNames[5] = "fechaven";
        columnTitles = columnNames;
        setReadOnly(true);
        isValor = isvalor;
    }

    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        DetalleOperacion detalle = (DetalleOperacion) ((nescer.table.mod.StructTable) dataList.get(row)).getObject();
        // Every row added by cargarDatos has a product, because rows without a match never reach
        // addRow.
        Productos producto = detalle.getProducto();

        switch (column) {
            case 0:
                return row + 1;
            case 1:
                return producto.getCodigo();
            case 2:
                return producto.getDescripcion();
            case 3:
                return detalle.getCosto();
            case 4:
                if (isValor) {
                    return detalle.getEntrada();
                } else {
                    return detalle.getCantidad().doubleValue();
                }
            case 5:
                // A blank column-4 cell leaves fechaVen null, and that is shown as an empty cell.
                if (detalle.getFechaVen() != null) {
                    return sdf.format(detalle.getFechaVen());
                }
                return null;
            default:
                return null;
        }
    }

    public void cargarDatos(File file) {
        Workbook libro = null;
        Sheet hoja;
        DetalleOperacion detalle;
        Productos p;
        String cellvalue1, cellvalue2;
        Date fecha;
        List<Productos> resultlist;
        double valor;
        FileWriter archivo = null;
        PrintWriter pw;
        Query qr;

        // Created before the try so that finally can always close it.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            clearData();
            // FileWriter without append truncates, so each load overwrites the previous list of
            // missing products.
            archivo = new FileWriter("existencias_result.txt");
            pw = new PrintWriter(archivo);
            pw.println("Productos inexistentes:");
            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            hoja = libro.getSheet(0);
            int rows = hoja.getRows();
            // Row 0 is the header and is skipped.
            for (int row = 1; row < rows; row++) {
                detalle = new DetalleOperacion();
                cellvalue1 = hoja.getCell(0, row).getContents().trim();
                cellvalue2 = hoja.getCell(1, row).getContents().trim();
                // Both trimmed code and description must match exactly; if several products match,
                // the first one returned is used.
                qr = em.createQuery("SELECT p FROM Productos p WHERE p.codigo = :codigo AND p.descripcion = :descrip", Productos.class);
                qr.setParameter("codigo", cellvalue1);
                qr.setParameter("descrip", cellvalue2);
                resultlist = qr.getResultList();
                if (!resultlist.isEmpty()) {
                    p = resultlist.get(0);
                    detalle.setProducto(p);
                    valor = 0.0;
                    // Expected columns: 0 code, 1 description, 2 cost, 3 quantity, 4 due date.
                    cellvalue1 = hoja.getCell(2, row).getContents().trim();
                    if (!cellvalue1.isEmpty()) {
                        valor = Tools.numeroCelda(hoja.getCell(2, row));
                    }
                    detalle.setCosto(valor);
                    valor = 0.0;
                    cellvalue1 = hoja.getCell(3, row).getContents().trim();
                    if (!cellvalue1.isEmpty()) {
                        valor = Tools.numeroCelda(hoja.getCell(3, row));
                    }
                    // The sign picks the direction and the value is passed on unchanged: 12 goes
                    // to an entrada setter, -5 goes to a salida setter as -5, and 0 counts as an
                    // entrada.
                    if (valor >= 0.0) {
                        if (isValor) {
                            detalle.setEntradaT(valor);
                        } else {
                            detalle.setEntrada(valor);
                        }
                    } else {
                        if (isValor) {
                            detalle.setSalidaT(valor);
                        } else {
                            detalle.setSalida(valor);
                        }
                    }
                    fecha = null;
                    cellvalue1 = hoja.getCell(4, row).getContents().trim();
                    if (!cellvalue1.isEmpty()) {
                        fecha = sdf.parse(cellvalue1);
                    }
                    detalle.setFechaVen(fecha);
                    addRow(detalle, DataState.NONE);
                } else {
                    // cellvalue1 still holds the trimmed code from column 0, because it is only
                    // reassigned in the found branch; the description is written untrimmed.
                    pw.println(cellvalue1 + ", " + hoja.getCell(1, row).getContents());
                }
            }
        } catch (IOException | BiffException ex) {
            Logger.getLogger(ImpExistenciasTM.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ImpExistenciasTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
            if (libro != null) {
                libro.close();
            }
            // Closing the FileWriter also flushes what the PrintWriter wrote, so the
            // missing-products list reaches the file.
            if (archivo != null) {
                try {
                    archivo.close();
                } catch (IOException ex) {
                    Logger.getLogger(ImpExistenciasTM.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
