/*
 * Loads sales from the first sheet of an Excel workbook into a read-only table model, with one
 * table row per detail line. cargarDatos walks the sheet from the second row onward. It groups
 * consecutive rows that share client name, document and number under one Ventas. Clients and
 * documents are found through JPA queries, and units and certifiers come from lists loaded once
 * before the loop. getValueAt then flattens each DetalleOperacion and its parent sale into the 25
 * display columns set up in the constructor.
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
import nescer.table.mod.StructTable;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Unidades;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Certificadores;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.Tools;

/**
 * Table model whose rows wrap DetalleOperacion objects; each wrapped detail's operation is
 * expected to be a Ventas.
 */
public class ImpVentasTM extends DynamicTableModel
{
    /**
     * Used both to parse the date in spreadsheet column 0 and to format display column 1, so
     * import and display share the dd/MM/yyyy form.
     */
    private final SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The hour pattern is HH, the 24-hour clock. SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    private final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    
    /**
     * Binds the model to DetalleOperacion, defines the 25 display column names and makes the table
     * read-only.
     */
    public ImpVentasTM() 
    {       
        this.setVarList(DetalleOperacion.class, null, false);
        columnNames = new String[25];
        columnNames[0] = "No.";
        columnNames[1] = "fecha";
        columnNames[2] = "nit";
        columnNames[3] = "cliente";
        columnNames[4] = "documento";
        columnNames[5] = "numero";
        columnNames[6] = "autorizacion";
        columnNames[7] = "fecha.cert";
        columnNames[8] = "numerofel";
        columnNames[9] = "seriefel";
        columnNames[10] = "certificador";
        columnNames[11] = "monto";
        columnNames[12] = "montos";
        columnNames[13] = "observaciones";
        columnNames[14] = "codigo";
        columnNames[15] = "producto";
        columnNames[16] = "unidad";
        columnNames[17] = "cantidad";
        columnNames[18] = "precio";
        columnNames[19] = "descuento";
        columnNames[20] = "costo";
        columnNames[21] = "im1d1";
        columnNames[22] = "im2d2";
        columnNames[23] = "uid3";
        columnNames[24] = "frd4";        
        // Titles and names are the same array object, so a change to one shows in the other.
        columnTitles = columnNames;
        this.setReadOnly(true);
    }

    /**
     * Every column reports Object, including numeric ones such as quantity and price.
     */
    @Override
    public Class getColumnClass(int column)
    {
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // The casts assume every row was added by cargarDatos, where each detail's operation is a
        // Ventas.
        DetalleOperacion detalle = (DetalleOperacion)((StructTable)dataList.get(row)).getObject();
        Ventas venta = (Ventas)detalle.getOperacion();
        switch(column)
        {
            case 0:
                // One-based row counter, for example table row 0 shows 1.
                return row+1;
            case 1:
                // The sale date is never null for imported rows, because cargarDatos falls back to
                // the system date when the cell is blank.
                return sdf1.format(venta.getFecha());
            case 2:
                return venta.getCliente().getNit();
            case 3:
                return venta.getCliente().getNombre();
            case 4:
                // Document, certifier and unit are null-checked because the import can leave them
                // unset.
                if(venta.getDocumento()!=null) return venta.getDocumento().getDescripcion();
                return null;
            case 5:
                return venta.getNumero();
            case 6:
                return venta.getAutorizacion();
            case 7:
                // Returned as the raw Date, unlike column 1, which is formatted as text.
                return venta.getFechaFEL();
            case 8:
                return venta.getNumeroFEL();
            case 9:
                return venta.getSerieFEL();
            case 10:
                if(venta.getCertificador()!=null) return venta.getCertificador().getTipo();
                return null;
            case 11:
                return venta.getMonto();
            case 12:
                return venta.getMontoSer();
            case 13:
                return venta.getObservaciones();
            case 14:
                return detalle.getProducto().getCodigo();
            case 15:
                return detalle.getProducto().getDescripcion();
            case 16:
                if(detalle.getUnidad()!=null) return detalle.getUnidad().getDescripcion();
                return null;
            case 17:
                return detalle.getCantidad().doubleValue();
            case 18:
                return detalle.getPrecio();
            case 19:
                return detalle.getDescuento();
            case 20:
                return detalle.getCosto();
            case 21:
                return detalle.getImpuesto1();
            case 22:
                return detalle.getImpuesto2();
            case 23:
                return venta.getUUID();
            case 24:
                return venta.getFrases();
            default:
                return null;
        }
    }
    
    
    /**
     * Replaces the model's rows with the sheet's contents. A missing client or document stops the
     * import at that row. Read, date-parse and number errors end it with a logged error and a
     * dialog. The workbook and entity manager are closed in every case.
     */
    public void cargarDatos(File file) 
    {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Workbook libro = null;
        try 
        {
            clearData();
            // abre el archivo
            WorkbookSettings ws = new WorkbookSettings();
            // The workbook's text is decoded as Cp1252.
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            // toma la primera hoja
            Sheet hoja = libro.getSheet(0);
            int rows = hoja.getRows();
            // atributos
            Ventas venta = null;
            String documentoant = null;
            Long numeroant = null;
            String clienteant = null;
            String cellvalue;
            Query qr;
            List<Clientes> clilist;
            List<Documentos> doclist;
            // Units and certifiers are fetched once and matched in memory per row; clients and
            // documents are queried once per new sale instead.
            qr = em.createQuery("SELECT u FROM Unidades u", Unidades.class);
            List<Unidades> unidadeslist = qr.getResultList();
            qr = em.createQuery("SELECT c FROM Certificadores c", Certificadores.class);
            List<Certificadores> certlist = qr.getResultList();
            // leer todas las lineas
            for (int row = 1; row < rows; row++)
            {
                String cliente = hoja.getCell(2, row).getContents().trim();
                String documento = hoja.getCell(3, row).getContents().trim();
                cellvalue = hoja.getCell(4, row).getContents().trim();
                // A blank or non-numeric numero throws NumberFormatException, which ends the import
                // with its error message.
                Long numero = Long.valueOf(cellvalue);
                // nueva venta
                if(!cliente.equals(clienteant) || !documento.equals(documentoant) || !numero.equals(numeroant)) 
                {
                    venta = new Ventas();
                    // A blank column 0 keeps the system date; otherwise the dd/MM/yyyy text is
                    // parsed, and a bad value aborts the import via ParseException.
                    Date fecha = SistemaSTM.getInstance().getDate();
                    cellvalue = hoja.getCell(0, row).getContents().trim();
                    if(!cellvalue.isEmpty()) fecha = sdf1.parse(cellvalue);                    
                    venta.setFecha(fecha);
                    cellvalue = hoja.getCell(1, row).getContents().trim();
                    // A NIT in column 1 narrows the match to both NIT and name; without it the
                    // name alone decides, and the first result wins when several match.
                    if(!cellvalue.isEmpty())
                    {
                        qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nit = :nit AND c.nombre = :nombre", Clientes.class);
                        qr.setParameter("nit", cellvalue);
                    } else qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nombre = :nombre", Clientes.class);
                    qr.setParameter("nombre", cliente);
                    clilist = qr.getResultList();
                    if(!clilist.isEmpty()) venta.setCliente(clilist.get(0));
                    else 
                    {
                        JOptionPane.showMessageDialog(null, "No existe el cliente: "+cliente, "Aviso", JOptionPane.INFORMATION_MESSAGE);
                        // Leaves the whole loop, not just this row; details already added stay in
                        // the model.
                        break;
                    }
                    qr = em.createQuery("SELECT d FROM Documentos d WHERE d.descripcion = :descrip AND d.tipo = :tipo", Documentos.class);
                    qr.setParameter("descrip", documento);
                    // Only documents of the sale type can match the description.
                    qr.setParameter("tipo", TipoDocumento.VENTA.getValue());
                    doclist = qr.getResultList();
                    if(!doclist.isEmpty()) venta.setDocumento(doclist.get(0));
                    else
                    {
                        JOptionPane.showMessageDialog(null, "Debe crear el documento: "+documento, "Aviso", JOptionPane.INFORMATION_MESSAGE);
                        break;
                    }
                    venta.setNumero(numero);
                    cellvalue = hoja.getCell(5, row).getContents().trim();
                    if(!cellvalue.isEmpty()) venta.setAutorizacion(cellvalue);                    
                    // Resetting to null makes a blank column 6 leave the FEL date empty instead of
                    // reusing the sale date.
                    fecha = null;
                    cellvalue = hoja.getCell(6, row).getContents().trim();
                    if(!cellvalue.isEmpty()) fecha = sdf2.parse(cellvalue);
                    venta.setFechaFEL(fecha);
                    cellvalue = hoja.getCell(9, row).getContents().trim();
                    // An unmatched certifier name yields null, leaving the sale without a
                    // certifier.
                    if(!cellvalue.isEmpty()) venta.setCertificador(getCertificador(certlist, cellvalue));
                    // Amount columns 10 and 11 default to 0 when blank; otherwise the cell is read
                    // through Tools.numeroCelda.
                    Double valor = 0.00;
                    cellvalue = hoja.getCell(10, row).getContents().trim();
                    if(!cellvalue.isEmpty()) valor = Tools.numeroCelda(hoja.getCell(10, row));
                    venta.setMonto(valor);
                    valor = 0.00;
                    cellvalue = hoja.getCell(11, row).getContents().trim();
                    if(!cellvalue.isEmpty()) valor = Tools.numeroCelda(hoja.getCell(11, row));
                    venta.setMontoSer(valor);
                    cellvalue = hoja.getCell(12, row).getContents().trim();
                    if(!cellvalue.isEmpty()) venta.setObservaciones(cellvalue);
                    cellvalue = hoja.getCell(22, row).getContents().trim();
                    if(!cellvalue.isEmpty()) venta.setUUID(cellvalue);
                    cellvalue = hoja.getCell(23, row).getContents().trim();
                    if(!cellvalue.isEmpty()) venta.setFrases(cellvalue);
                }
                if(venta!=null)
                {
                    DetalleOperacion detalle = new DetalleOperacion();
                    detalle.setOperacion(venta);
                    // The product is a new Articulos built only from code and description; it is
                    // not looked up in the database.
                    Articulos articulo = new Articulos();
                    articulo.setCodigo(hoja.getCell(13, row).getContents().trim());
                    articulo.setDescripcion(hoja.getCell(14, row).getContents().trim());
                    detalle.setProducto(articulo);
                    cellvalue = hoja.getCell(15, row).getContents().trim();
                    if(!cellvalue.isEmpty())
                    {
                        // An unmatched unit description leaves the detail's unit null.
                        Unidades unidad = getUnidad(unidadeslist, cellvalue);
                        detalle.setUnidad(unidad);
                    }
                    Double valor = 0.00;
                    cellvalue = hoja.getCell(16, row).getContents().trim();
                    if(!cellvalue.isEmpty()) valor = Tools.numeroCelda(hoja.getCell(16, row));
                    // Column 16 is stored as the detail's outgoing quantity.
                    detalle.setSalida(valor);
                    valor = 0.00;
                    cellvalue = hoja.getCell(17, row).getContents().trim();
                    if(!cellvalue.isEmpty()) valor = Tools.numeroCelda(hoja.getCell(17, row));
                    // Price and discount are passed the system's configured price decimals, while
                    // cost and taxes are set without them.
                    detalle.setPrecio(valor, Sistema.getInstance().getDecimalesPre());
                    valor = 0.00;
                    cellvalue = hoja.getCell(18, row).getContents().trim();
                    if(!cellvalue.isEmpty()) valor = Tools.numeroCelda(hoja.getCell(18, row));
                    detalle.setDescuento(valor, Sistema.getInstance().getDecimalesPre());
                    valor = 0.00;
                    cellvalue = hoja.getCell(19, row).getContents().trim();
                    if(!cellvalue.isEmpty()) valor = Tools.numeroCelda(hoja.getCell(19, row));
                    detalle.setCosto(valor);
                    // Unlike cost, the two tax columns are only set when non-blank, so blanks keep
                    // the detail's initial values.
                    cellvalue = hoja.getCell(20, row).getContents().trim();
                    if(!cellvalue.isEmpty()) 
                    {
                        valor = Tools.numeroCelda(hoja.getCell(20, row));
                        detalle.setImpuestos1(valor);
                    }
                    cellvalue = hoja.getCell(21, row).getContents().trim();
                    if(!cellvalue.isEmpty()) 
                    {
                        valor = Tools.numeroCelda(hoja.getCell(21, row));
                        detalle.setImpuestos2(valor);
                    }
                    // Added with DataState.NONE.
                    addRow(detalle, DataState.NONE);
                }                
                // se guardan los valores antes de la siguiente linea
                clienteant = cliente;
                documentoant = documento;
                numeroant = numero;
            }
        } catch (IOException | BiffException | ParseException | NumberFormatException ex) {
            Logger.getLogger(ImpVentasTM.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Error al leer el archivo: "+ex.getMessage(), "Aviso", JOptionPane.INFORMATION_MESSAGE);
        } finally {
            // The workbook is closed only if it was opened; the entity manager is always closed.
            if(libro!=null) libro.close();
            em.close();
        }
    }
    
    /**
     * Linear search for the first unit whose description equals the text exactly, case included;
     * null for no match or null/empty input.
     */
    private Unidades getUnidad(List<Unidades> unidadeslist, String unidad)
    {
        if(unidadeslist!=null && unidad!=null && !unidad.isEmpty()) 
        {
            for(int index = 0; index < unidadeslist.size(); index++) 
                if(unidadeslist.get(index).getDescripcion().equals(unidad)) 
                    return unidadeslist.get(index);
        }
        return null;
    }
    
    /**
     * Matches the cell text against the enum constant name of each certifier's type, for example
     * the exact constant spelling, and returns the first hit or null.
     */
    private Certificadores getCertificador(List<Certificadores> certlist, String certificador)
    {
        if(certlist!=null && certificador!=null && !certificador.isEmpty()) 
        {
            for(int index = 0; index < certlist.size(); index++) 
                if(certlist.get(index).getTipo().name().equals(certificador)) 
                    return certlist.get(index);
        }
        return null;
    }       
}
