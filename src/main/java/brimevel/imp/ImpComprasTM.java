/*
 * Reads purchases and their line items from the first sheet of an Excel workbook into a read-only
 * preview table, one table row per line item. cargarDatos walks the rows after the header and
 * starts a new Compras whenever the supplier name, document or number differs from the previous
 * row, so consecutive rows sharing those three values become lines of one purchase. Supplier and
 * document are looked up through an EntityManager opened for the load, while products are built
 * straight from the cells. getValueAt shows each DetalleOperacion with the fields of its purchase
 * repeated.
 */
package brimevel.imp;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.ent.Proveedores;
import brimevel.prd.ent.Articulos;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.Tools;

public class ImpComprasTM extends DynamicTableModel
{
    /**
     * Used both to parse the sheet's date cells and to format the date shown in column 1.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public ImpComprasTM()
    {
        super();
        // Setup the start table
        setVarList(DetalleOperacion.class, null, false);

        // Thirteen columns: the row number, eight purchase fields repeated on every line item,
        // then code, product, quantity and price.
        columnNames = new String[13];
        columnNames[0] = "No.";
        int i = 0;
        columnNames[++i] = "fecha";
        columnNames[++i] = "nit";
        columnNames[++i] = "proveedor";
        columnNames[++i] = "documento";
        columnNames[++i] = "numero";
        columnNames[++i] = "serie";
        columnNames[++i] = "monto";
        columnNames[++i] = "observaciones";
        columnNames[++i] = "codigo";
        columnNames[++i] = "producto";
        columnNames[++i] = "cantidad";
        columnNames[++i] = "precio";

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
       DetalleOperacion detalle = (DetalleOperacion) dataList.get(row).getObject();
       // Every detail added by cargarDatos points at a Compras with supplier and document set,
       // because a missing one stops the load before addRow; that is why columns 2 to 4 read them
       // without null checks.
       Compras compra = (Compras)detalle.getOperacion();

        switch (column)
        {
            case 0:
                return row + 1;
            case 1:
                return sdf.format(compra.getFecha());
            case 2:
                return compra.getProveedor().getNit();                
            case 3:
                return compra.getProveedor().getNombre();                
            case 4:
                return compra.getDocumento().getDescripcion();
            case 5:
                return compra.getNumero();
            case 6:
                return compra.getSerie();
            case 7:
                return compra.getMonto();
            case 8:
                return compra.getObservaciones();
            case 9:
                return detalle.getProducto().getCodigo();
            case 10:
                return detalle.getProducto().getDescripcion();
            case 11:
                return detalle.getCantidad().doubleValue();
            case 12:
                return detalle.getPrecio();
        }
        return null;
    }

    public void cargarDatos(File file)
    {
        // Opened outside the try so finally can close it; closing it detaches the Proveedores and
        // Documentos found during the load.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Workbook libro = null;
        try
        {
            // Clearing first means a stopped or failed import leaves only the line items added
            // before the stop.
            clearData();
            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            Sheet hoja = libro.getSheet(0);
            int rows = hoja.getRows();
            // compra and the three ant values carry the current purchase and the previous row's
            // key from one iteration to the next.
            Compras compra = null;
            
            String documentoant = null;
            Long numeroant = null;
            String proveedorant = null;
            
            // Row 0 is a header. Columns: 0 date, 1 supplier NIT, 2 supplier name, 3 document
            // description, 4 number, 5 series, 6 amount, 7 remarks, 8 product code, 9 product
            // description, 10 quantity, 11 price.
            for (int row = 1; row < rows; row++)
            {            
                String proveedor = hoja.getCell(2, row).getContents().trim();
                String documento = hoja.getCell(3, row).getContents().trim();
                String cellvalue = hoja.getCell(4, row).getContents().trim();
                // The number cell must hold a whole number. Empty or other text throws
                // NumberFormatException, which ends the import with its error message.
                Long numero = Long.parseLong(cellvalue);
                
                //Nueva compra cuando cambia el proveedor, documento o numero.
                if(!proveedor.equals(proveedorant) || !documento.equals(documentoant) || !numero.equals(numeroant))
                {
                    // Example: keys (A, FAC, 10), (A, FAC, 10), (A, FAC, 11) give two purchases,
                    // the first with two lines. Only adjacent rows group: A 10, B 5, A 10 gives
                    // three purchases. On row 1 the previous key is null, so a purchase always
                    // starts there.
                    compra = new Compras();
                    
                    //fecha
                    Date fecha = SistemaSTM.getInstance().getDate();
                    // An empty date cell falls back to SistemaSTM's current date. Text not
                    // matching dd/MM/yyyy throws ParseException, which ends the import.
                    cellvalue = hoja.getCell(0, row).getContents().trim();
                    if (!cellvalue.isEmpty())
                    {
                        fecha = sdf.parse(cellvalue);
                    }
                    compra.setFecha(fecha);
                    
                    //Proveedor
                    Query qr;
                    // With a NIT in column 1, the supplier must match both NIT and name; without
                    // one, the name alone decides. When several match, the first result is used.
                    cellvalue = hoja.getCell(1, row).getContents().trim();
                    if (!cellvalue.isEmpty())
                    {
                       qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.nit = :nit AND p.nombre = :nombre", Proveedores.class);
                       qr.setParameter("nit", cellvalue);
                    }
                    else
                    {
                        qr = em.createQuery("SELECT p FROM Proveedores p WHERE p.nombre = :nombre", Proveedores.class);
                    }
                    qr.setParameter("nombre", proveedor);
                    List<Proveedores> prvlist = qr.getResultList();

                    if(prvlist.isEmpty())
                    {
                        // break leaves the whole row loop, not just this row, so later rows are
                        // never read; lines already added stay in the table.
                        JOptionPane.showMessageDialog(null, "No existe el proveedor: "+proveedor, "Aviso", JOptionPane.INFORMATION_MESSAGE);
                        break;
                    }                    
                    else
                    {
                        compra.setProveedor(prvlist.get(0));
                    }
                    
                    //Documento
                    qr = em.createQuery("SELECT d FROM Documentos d WHERE d.descripcion = :descrip AND d.tipo = :tipo", Documentos.class);
                    // The document must match the description exactly and be of the purchase
                    // document type.
                    qr.setParameter("descrip", documento);
                    qr.setParameter("tipo", TipoDocumento.COMPRA.getValue());
                    List<Documentos> doclist = qr.getResultList();
                    
                    if(doclist.isEmpty())
                    {
                        // As with a missing supplier, a message is shown and the load stops here.
                        JOptionPane.showMessageDialog(null, "Debe crear el documento: "+documento, "Aviso", JOptionPane.INFORMATION_MESSAGE);
                        break;
                    }
                    else
                    {
                        compra.setDocumento(doclist.get(0));
                    }
                    
                    //Numero
                    compra.setNumero(numero);
                    
                    //Serie
                    cellvalue = hoja.getCell(5, row).getContents().trim();
                    if (!cellvalue.isEmpty())
                    {
                       compra.setSerie(cellvalue);
                    }
                    
                    //Monto
                    Double valor = 0.0;
                    // Amount, series and remarks come only from the first row of each group, so
                    // the same cells on later rows of that purchase are ignored. An empty amount
                    // gives 0.0.
                    cellvalue = hoja.getCell(6, row).getContents().trim();
                    if (!cellvalue.isEmpty())
                    {
                       valor = Tools.numeroCelda(hoja.getCell(6, row));
                    }
                    compra.setMonto(valor);

                    //Observaciones
                    cellvalue = hoja.getCell(7, row).getContents().trim();
                    if (!cellvalue.isEmpty())
                    {
                       compra.setObservaciones(cellvalue);
                    }                    
                }
                
                //Detalle
                if(compra != null)
                {
                    // Each row, the first of a group included, adds one line item tied to the
                    // current purchase.
                    DetalleOperacion detalle = new DetalleOperacion();
                    detalle.setOperacion(compra);

                    // The product is a new Articulos holding only the sheet's code and
                    // description; it is not looked up in the database.
                    Articulos articulo = new Articulos();
                    articulo.setCodigo(hoja.getCell(8, row).getContents().trim());
                    articulo.setDescripcion(hoja.getCell(9, row).getContents().trim());
                    detalle.setProducto(articulo);

                    //Cantidad
                    Double valor = 0.0;
                    cellvalue = hoja.getCell(10, row).getContents().trim();
                    if (!cellvalue.isEmpty())
                    {
                       valor = Tools.numeroCelda(hoja.getCell(10, row));
                    }
                    // An empty quantity cell gives 0.0.
                    detalle.setEntrada(valor);
                    
                    valor = 0.0;
                    //Precio
                    cellvalue = hoja.getCell(11, row).getContents().trim();
                    if (!cellvalue.isEmpty())
                    {
                       valor = Tools.numeroCelda(hoja.getCell(11, row));
                    }
                    // The price is stored with Sistema's configured price decimals, and the same
                    // read value is also set as the cost.
                    detalle.setPrecio(valor, Sistema.getInstance().getDecimalesPre());
                    detalle.setCosto(valor);                    
                    addRow(detalle, DataState.NONE);
                }                
                
                // The key is saved after the line is added, so the next row compares against this
                // one.
                proveedorant=proveedor;
                documentoant=documento;
                numeroant=numero;
            }

        } catch (IOException | BiffException | ParseException | NumberFormatException ex)
        {
            // The error is logged and also shown to the user; lines added before it remain.
            Logger.getLogger(ImpComprasTM.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Error al importar: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // libro is null when the file could not be opened.
            if (libro != null)
            {
                libro.close();
            }
            em.close();
        }
    }
}
