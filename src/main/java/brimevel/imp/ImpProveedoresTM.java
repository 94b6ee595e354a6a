/*
 * Loads suppliers from a spreadsheet into a read-only preview table. When a stored Proveedores
 * with the same NIT and name exists, that record is reused; otherwise a new, unsaved one is built
 * from the row. The Nuevo column tells the two cases apart by whether the supplier has an id.
 * cargarDatos clears the model, reads sheet 0 after its header, and uses one EntityManager that
 * finally closes together with the workbook.
 */
package brimevel.imp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import nescer.system.enu.TipoEstado;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.com.DBM;
import brimevel.ent.Proveedores;

public class ImpProveedoresTM extends DynamicTableModel {

    public ImpProveedoresTM() {
        setVarList(Proveedores.class, null,
                false);
        columnNames = new String[8];
        columnNames[0] = "No.";
        columnNames[1] = "Código";
        columnNames[2] = "NIT";
        columnNames[3] = "Proveedor";
        columnNames[4] = "Dirección";
        columnNames[5] = "Telefono";
        columnNames[6] = "Contacto";
        // This column is derived from the id, not read from the sheet.
        columnNames[7] = "Nuevo";

        columnTitles = columnNames;
        setReadOnly(true);
    }

    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Proveedores p = (Proveedores) ((nescer.table.mod.StructTable) dataList.get(row)).getObject();

        switch (column) {
            case 0:
                return row + 1;
            case 1:
                return p.getCodigo();
            case 2:
                return p.getNit();
            case 3:
                return p.getNombre();
            case 4:
                return p.getDireccion();
            case 5:
                return p.getTelefono();
            case 6:
                return p.getContacto();
            case 7:
                // A null id marks a supplier built from the sheet rather than found in the
                // database, shown as "SI".
                if (p.getIdproveedor() == null) {
                    return "SI";
                } else {
                    return "NO";
                }
            default:
                return null;
        }
    }

    public void cargarDatos(File file) {
        Workbook libro = null;
        Sheet hoja;
        Proveedores e;
        String cellvalue1, cellvalue2;

        Query qr;
        List<Proveedores> listclientes;
        // Opened before the try so finally can close it whether or not the load succeeds.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            clearData();
            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            hoja = libro.getSheet(0);
            int rows = hoja.getRows();
            // Starts at 1 to skip the header row.
            for (int row = 1; row < rows; row++) {
                // Sheet layout: 0 code, 1 NIT, 2 name, 3 address, 4 phone, 5 contact. The query
                // compares the trimmed NIT and name exactly, so a blank NIT matches a stored empty
                // string but not a stored null.
                cellvalue1 = hoja.getCell(1, row).getContents().trim();
                cellvalue2 = hoja.getCell(2, row).getContents().trim();
                qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.nit = :nit AND p.nombre = :nombre", Proveedores.class);
                qr.setParameter("nit", cellvalue1);
                qr.setParameter("nombre", cellvalue2);
                listclientes = qr.getResultList();
                if (!listclientes.isEmpty()) {
                    // For a match, the stored record is shown as it is; that row's code, address,
                    // phone and contact cells are ignored.
                    e = listclientes.get(0);
                } else {
                    e = new Proveedores();
                    e.setCodigo(hoja.getCell(0, row).getContents().trim());
                    e.setNit(cellvalue1);
                    e.setNombre(cellvalue2);
                    e.setDireccion(hoja.getCell(3, row).getContents().trim());
                    e.setTelefono(hoja.getCell(4, row).getContents().trim());
                    e.setContacto(hoja.getCell(5, row).getContents().trim());
                    e.setEstado(TipoEstado.HABILITADO);

                    // Blank optional fields become null rather than empty strings. The name is not
                    // included, so a blank name stays "".
                    if (e.getCodigo().isEmpty()) {
                        e.setCodigo(null);
                    }
                    if (e.getNit().isEmpty()) {
                        e.setNit(null);
                    }
                    if (e.getDireccion().isEmpty()) {
                        e.setDireccion(null);
                    }
                    if (e.getTelefono().isEmpty()) {
                        e.setTelefono(null);
                    }
                    if (e.getContacto().isEmpty()) {
                        e.setContacto(null);
                    }
                }
                // Found and new suppliers are both added, so every data row appears, with Nuevo
                // telling them apart.
                addRow(e, DataState.NONE);
            }
        } catch (IOException | BiffException ex) {
            Logger.getLogger(ImpProveedoresTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (libro != null) {
                libro.close();
            }
            em.close();
        }
    }
}
