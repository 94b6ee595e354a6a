/*
 * Loads customers from the first sheet of an Excel workbook into a read-only table model that
 * previews them. cargarDatos empties the model and walks each row after the header. When a stored
 * customer has the same NIT and name, it is reused; otherwise a new Clientes is built from the
 * cells and is not persisted here. getValueAt then maps each held customer to eight display
 * columns.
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

import nescer.system.utl.NsrTools;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.cli.ent.Clientes;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.com.DBM;
import brimevel.stm.ent.TiposClientes;

public class ImpClientesTM extends DynamicTableModel
{

    public ImpClientesTM()
    {
        super();
        // Setup the start table
        setVarList(Clientes.class, null, false);

        // Column 0 is a running row number, and the other seven follow the order getValueAt reads
        // them, so adding a column means a larger array and a new case there.
        columnNames = new String[8];
        columnNames[0] = "No.";
        int i = 0;
        columnNames[++i] = "Código";
        columnNames[++i] = "NIT";
        columnNames[++i] = "Nombre";
        columnNames[++i] = "Empresa";
        columnNames[++i] = "Dirección";
        columnNames[++i] = "Telefono";
        columnNames[++i] = "Tipo";

        // Titles share the same array as the names, so the header shows exactly these texts.
        columnTitles = columnNames;
        setReadOnly(true);
    }

    /**
     * Every column reports Object, so the table applies no per-type rendering or editing.
     */
    @Override
    public Class getColumnClass(int column)
    {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        Clientes cliente = (Clientes) dataList.get(row).getObject();

        switch (column)
        {
            // Row index i shows as i + 1, so row 0 shows 1.
            case 0:
                return row + 1;
            case 1:
                return cliente.getCodigo();
            case 2:
                return cliente.getNit();
            case 3:
                return cliente.getNombre();
            case 4:
                return cliente.getEmpresa();
            case 5:
                return cliente.getDireccion();
            case 6:
                return cliente.getTelefono();
            case 7:
                // Tipo stays null when the sheet cell was empty or matched no stored type, and the
                // column then shows nothing.
                if (cliente.getTipo() != null)
                {
                    return cliente.getTipo().getDescripcion();
                }
                return null;
        }
        return null;
    }

    public void cargarDatos(File file)
    {
        // Opened before the try so the finally block can close it; it serves only the lookups
        // below.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Workbook libro = null;

        try
        {
            // Clearing first means a failed read leaves only the rows added before the failure.
            clearData();

            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            Sheet hoja = libro.getSheet(0);
            int rows = hoja.getRows();
            Query qr;
            //Obtener la lista de Tipos de Clientes
            qr = em.createQuery("SELECT t FROM TiposClientes t ORDER BY t.descripcion", TiposClientes.class);
            List<TiposClientes> tiposlist = qr.getResultList();

            // Row 0 is a header. Columns: 0 code, 1 NIT, 2 name, 3 company, 4 address, 5 phone, 6
            // type description.
            for (int row = 1; row < rows; row++)
            {

                String nit = hoja.getCell(1, row).getContents().trim();
                String nombre = hoja.getCell(2, row).getContents().trim();

                // The match uses the NIT exactly as read, before the CF replacement below. When a
                // customer is found, the first result is shown and the row's other cells are
                // ignored.
                qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nit = :nit AND c.nombre = :nombre", Clientes.class);
                qr.setParameter("nit", nit);
                qr.setParameter("nombre", nombre);
                List<Clientes> clilist = qr.getResultList();
                Clientes cliente;
                if (!clilist.isEmpty())
                {
                    cliente = clilist.get(0);
                } else
                {
                    cliente = new Clientes();

                    cliente.setCodigo(hoja.getCell(0, row).getContents().trim());
                    cliente.setNit(nit);
                    cliente.setNombre(nombre);
                    cliente.setEmpresa(hoja.getCell(3, row).getContents().trim());
                    cliente.setDireccion(hoja.getCell(4, row).getContents().trim());
                    cliente.setTelefono(hoja.getCell(5, row).getContents().trim());
                    cliente.setDiasCredito(null);
                    cliente.setEstado(TipoEstadoC.HABILITADO);
                    String cellvalue = hoja.getCell(6, row).getContents().trim();
                    if (!cellvalue.isEmpty())
                    {
                        for (int index = 0; index < tiposlist.size(); index++)
                        {
                            // The first type whose description equals the cell, ignoring case,
                            // wins; setting index to the size ends the loop.
                            if (tiposlist.get(index).getDescripcion().equalsIgnoreCase(cellvalue))
                            {
                                cliente.setTipo(tiposlist.get(index));
                                index = tiposlist.size();
                            }
                        }
                    }

                    // Empty optional texts become null instead of empty strings, while the name is
                    // kept as read even when empty.
                    if (cliente.getCodigo().isEmpty())
                    {
                        cliente.setCodigo(null);
                    }
                    // An empty NIT, or one that passes neither NsrTools.isValidNit nor isValidCUI,
                    // is replaced by CF.
                    if (cliente.getNit().isEmpty() || (!NsrTools.isValidNit(cliente.getNit()) && !NsrTools.isValidCUI(cliente.getNit())))
                    {
                        cliente.setNit("CF");
                    }
                    if (cliente.getDireccion().isEmpty())
                    {
                        cliente.setDireccion(null);
                    }
                    if (cliente.getTelefono().isEmpty())
                    {
                        cliente.setTelefono(null);
                    }
                    if (cliente.getEmpresa().isEmpty())
                    {
                        cliente.setEmpresa(null);
                    }
                }
                addRow(cliente, DataState.NONE);
            }
        } catch (IOException | BiffException ex)
        {
            Logger.getLogger(ImpClientesTM.class.getName()).log(Level.SEVERE, null, ex);
        }catch (Exception ex)
        {
            Logger.getLogger(ImpPreciosTM.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            // libro stays null when the file could not be opened.
            if (libro != null)
            {
                libro.close();
            }
            em.close();
        }
    }
}
