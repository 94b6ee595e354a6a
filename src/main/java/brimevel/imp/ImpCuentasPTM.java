/*
 * Reads a spreadsheet of supplier payables into a read-only table, one NotasDebitoP per data row,
 * with a new Proveedores object that holds only the sheet's code, NIT and name. cargarDatos
 * empties the model, opens sheet 0 with Cp1252 encoding, skips the header row and adds a note for
 * each later row. getValueAt unwraps each StructTable in dataList to show those notes. Parsing and
 * display share one day/month/year format. No database lookup is made.
 */
package brimevel.imp;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.ent.NotasDebitoP;
import brimevel.ent.Proveedores;
import brimevel.stm.SistemaSTM;
import brimevel.utl.Tools;

public class ImpCuentasPTM extends DynamicTableModel {

    /**
     * The same instance turns cells into dates during loading and formats them back for the Fecha
     * and FechaVen columns.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public ImpCuentasPTM() {
        setVarList(NotasDebitoP.class, null,
                false);
        // The titles line up with cases 0 to 6 of getValueAt, so the two must change together.
        columnNames = new String[7];
        columnNames[0] = "No.";
        columnNames[1] = "Fecha";
        columnNames[2] = "Código";
        columnNames[3] = "NIT";
        columnNames[4] = "Nombre";
        columnNames[5] = "Monto";
        columnNames[6] = "FechaVen";
        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        // Returning Object for all columns makes the table render each cell through its generic
        // renderer.
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        NotasDebitoP nota = (NotasDebitoP) ((nescer.table.mod.StructTable) dataList.get(row)).getObject();
        switch (column) {
            case 0:
                // The running number comes from the position, so table row 0 is shown as 1.
                return row + 1;
            case 1:
                // Rows loaded by cargarDatos always have a date, because a blank cell takes the
                // system date.
                return sdf.format(nota.getFecha());
            case 2:
                return nota.getProveedor().getCodigo();
            case 3:
                return nota.getProveedor().getNit();
            case 4:
                return nota.getProveedor().getNombre();
            case 5:
                return nota.getMonto();
            case 6:
                return sdf.format(nota.getFechaven());
            default:
                return null;
        }
    }

    public void cargarDatos(File file) {
        Workbook libro = null;
        Sheet hoja;
        NotasDebitoP nota;
        String cellvalue;
        Date fecha;
        double valor;
        Proveedores p;

        try {
            // Emptying the model before reading makes each import replace the previous one.
            clearData();
            WorkbookSettings ws = new WorkbookSettings();
            // Cp1252 decoding keeps accented supplier names intact.
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            hoja = libro.getSheet(0);
            int rows = hoja.getRows();
            // Starting at 1 skips the header row; if the sheet has only that row, nothing is
            // added.
            for (int row = 1; row < rows; row++) {
                nota = new NotasDebitoP();
                p = new Proveedores();
                // Sheet layout: column 0 date, 1 code, 2 NIT, 3 name, 4 amount, 5 due date.
                p.setCodigo(hoja.getCell(1, row).getContents().trim());
                p.setNit(hoja.getCell(2, row).getContents().trim());
                p.setNombre(hoja.getCell(3, row).getContents().trim());
                nota.setProveedor(p);
                nota.setEstado(TipoEstado.HABILITADO);
                valor = 0.0;
                cellvalue = hoja.getCell(4, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    // A blank amount cell is not converted and stays 0.0.
                    valor = Tools.numeroCelda(hoja.getCell(4, row));
                }
                nota.setMonto(valor);
                fecha = SistemaSTM.getInstance().getDate();
                cellvalue = hoja.getCell(0, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    fecha = sdf.parse(cellvalue);
                }
                nota.setFecha(fecha);
                // Because fecha carries over, a blank due date equals the issue date, and with
                // both cells blank, both are the system date.
                cellvalue = hoja.getCell(5, row).getContents().trim();
                if (!cellvalue.isEmpty()) {
                    fecha = sdf.parse(cellvalue);
                }
                nota.setFechaven(fecha);
                addRow(nota, DataState.NONE);
            }
        } catch (IOException | BiffException | ParseException | NumberFormatException ex) {
            // A bad date or a non-numeric amount stops the load, and rows already added stay; the
            // user is told the import failed.
            Logger.getLogger(ImpCuentasPTM.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Error al importar: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // When opening the workbook fails, libro stays null and there is nothing to close.
            if (libro != null) {
                libro.close();
            }
        }
    }
}
