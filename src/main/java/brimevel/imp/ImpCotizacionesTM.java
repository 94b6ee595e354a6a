/*
 * Reads quotations and their line items from the first sheet of an Excel workbook into a read-only
 * preview table, one row per line item. cargarDatos first loads all units and the quotation-type
 * documents, then asks the user to pick one document. Only after that does it walk the sheet,
 * starting a new Cotizaciones whenever the client name, document text or number changes from the
 * previous row. Clients are looked up through an EntityManager opened for the load, while products
 * are built from the cells and getUnidad resolves unit names against the preloaded list.
 * getValueAt shows each DetalleCotizacion alongside its quotation's fields.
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
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;

import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.DetalleCotizacion;
import brimevel.com.DBM;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Unidades;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Documentos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.utl.Tools;

public class ImpCotizacionesTM extends DynamicTableModel
{
    /**
     * Parses date cells in cargarDatos and formats the date shown in column 1.
     */
    private final SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");

    public ImpCotizacionesTM()
    {
        super();
        // Setup the start table
        setVarList(DetalleCotizacion.class, null, false);

        // Fourteen columns: the row number, seven quotation fields repeated per line, then code,
        // product, unit, quantity, price and discount.
        columnNames = new String[14];
        columnNames[0] = "No.";
        int i = 0;
        columnNames[++i] = "fecha";
        columnNames[++i] = "nit";
        columnNames[++i] = "cliente";
        columnNames[++i] = "documento";
        columnNames[++i] = "numero";
        columnNames[++i] = "monto";
        columnNames[++i] = "observaciones";
        columnNames[++i] = "codigo";
        columnNames[++i] = "producto";
        columnNames[++i] = "unidad";
        columnNames[++i] = "cantidad";
        columnNames[++i] = "precio";
        columnNames[++i] = "descuento";
      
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
       DetalleCotizacion detalle = (DetalleCotizacion) dataList.get(row).getObject();
       Cotizaciones cotizacion = detalle.getCotizacion();

        switch (column)
        {
            case 0:
                return row + 1;
            case 1:
                // Every quotation built by cargarDatos has a date, since an empty cell falls back
                // to the system date.
                return sdf1.format(cotizacion.getFecha());
            case 2:
                return cotizacion.getCliente().getNit();                
            case 3:
                return cotizacion.getCliente().getNombre();                
            case 4:
                if(cotizacion.getDocumento() != null)
                {
                    return cotizacion.getDocumento().getDescripcion();
                }                                
                return null;
            case 5:
                return cotizacion.getNumero();
            case 6:
                return cotizacion.getMonto();
            case 7:
                return cotizacion.getObservaciones();
            case 8:
                return detalle.getProducto().getCodigo();
            case 9:
                return detalle.getProducto().getDescripcion();
            case 10:
                // The unit is null when the sheet cell was empty or named no known unit, and the
                // column then shows nothing.
                if(detalle.getUnidad() != null)
                {
                    return detalle.getUnidad().getDescripcion();
                }                
                return null;
            case 11:
                return detalle.getCantidad();
            case 12:
                return detalle.getPrecio();
            case 13:
                return detalle.getDescuento();
        }
        return null;
    }

    public void cargarDatos(File file)
    {
        // Created before the try so finally can close it; closing detaches the Clientes found
        // during the load.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Workbook libro = null;
        try
        {
            // The table is cleared before the document prompt, so cancelling the prompt leaves it
            // empty.
            clearData();
            WorkbookSettings ws = new WorkbookSettings();
            ws.setEncoding("Cp1252");
            libro = Workbook.getWorkbook(file, ws);
            Sheet hoja = libro.getSheet(0);
            int rows = hoja.getRows();
            Cotizaciones cotizacion = null;
            
            String documentoant = null;
            Long numeroant = null;
            String clienteant = null;
            Documentos docotizacion = null;
            
            // Units are read once and searched per row by getUnidad instead of being queried for
            // each line.
            Query qr = em.createQuery("SELECT u FROM Unidades u", Unidades.class);
            List<Unidades> unidadeslist = qr.getResultList();
            // Only documents of the quotation type are offered, sorted by description.
            qr = em.createQuery("SELECT d FROM Documentos d WHERE d.tipo = :tipo ORDER BY d.descripcion", Documentos.class);
            qr.setParameter("tipo", TipoDocumento.COTIZACION.getValue());
            List<Documentos> doclist = qr.getResultList();
            //Ventana para seleccionar un documento de Cotizaciones.
            JComboBox cmbdocs = new JComboBox();
            // The combo displays each Documentos through its toString.
            for (Documentos tmpdoc : doclist) {cmbdocs.addItem(tmpdoc);}
            if(cmbdocs.getItemCount()>0)
            {
                // Any answer but Yes leaves docotizacion null.
                if(JOptionPane.showConfirmDialog(null, cmbdocs, "Seleccione un Documento", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
                {
                    docotizacion = (Documentos)cmbdocs.getSelectedItem();
                }
            }
            else
            {
                JOptionPane.showMessageDialog(null, "Debe crear un documento de Cotización", "Aviso", JOptionPane.INFORMATION_MESSAGE);
            }

            // Without a chosen document, whether the user declined or none exist, no sheet row is
            // read.
            if(docotizacion != null)
            {
                // Row 0 is a header. Columns: 0 date, 1 client NIT, 2 client name, 3 document
                // text, 4 number, 5 amount, 6 remarks, 7 product code, 8 description, 9 unit, 10
                // quantity, 11 price, 12 discount.
                for (int row = 1; row < rows; row++)
                {            
                    String cliente = hoja.getCell(2, row).getContents().trim();
                    String documento = hoja.getCell(3, row).getContents().trim();
                    String cellvalue = hoja.getCell(4, row).getContents().trim();
                    // The number cell must hold a whole number. Empty or other text throws
                    // NumberFormatException, which ends the import with its error message.
                    Long numero = Long.valueOf(cellvalue);

                    //Nueva cotizacion cuando cambia el cliente, documento o numero.
                    if(!cliente.equals(clienteant) || !documento.equals(documentoant) || !numero.equals(numeroant))
                    {
                        // Example: keys (X, COT, 7), (X, COT, 7), (Y, COT, 7) give two quotations,
                        // the first with two lines. Column 3 only takes part in this grouping;
                        // every quotation gets the document picked above. On row 1 the previous
                        // key is null, so a quotation always starts there.
                        cotizacion = new Cotizaciones();

                        //fecha
                        Date fecha = SistemaSTM.getInstance().getDate();
                        // An empty date cell uses SistemaSTM's date. Text not in dd/MM/yyyy throws
                        // ParseException, which ends the import.
                        cellvalue = hoja.getCell(0, row).getContents().trim();
                        if (!cellvalue.isEmpty())
                        {
                            fecha = sdf1.parse(cellvalue);
                        }
                        cotizacion.setFecha(fecha);

                        //cliente
                        cellvalue = hoja.getCell(1, row).getContents().trim();
                        // With a NIT, the client must match both NIT and name; without one, the
                        // name alone decides. When several match, the first result is used.
                        if (!cellvalue.isEmpty())
                        {
                           qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nit = :nit AND c.nombre = :nombre", Clientes.class);
                           qr.setParameter("nit", cellvalue);
                        }
                        else
                        {
                            qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nombre = :nombre", Clientes.class);
                        }
                        qr.setParameter("nombre", cliente);
                        List<Clientes> clilist = qr.getResultList();

                        if(clilist.isEmpty())
                        {
                            // break ends the whole row loop, so later rows are skipped; lines
                            // already added remain in the table.
                            JOptionPane.showMessageDialog(null, "No existe el cliente: "+cliente, "Aviso", JOptionPane.INFORMATION_MESSAGE);
                            break;
                        }                    
                        else
                        {
                            cotizacion.setCliente(clilist.get(0));
                        }

                        //Documento
                        cotizacion.setDocumento(docotizacion);

                        //Numero
                        cotizacion.setNumero(numero);

                        //Monto
                        Double valor = 0.0;
                        // Amount and remarks come only from the first row of each group; an empty
                        // amount gives 0.0.
                        cellvalue = hoja.getCell(5, row).getContents().trim();
                        if (!cellvalue.isEmpty())
                        {
                           valor = Tools.numeroCelda(hoja.getCell(5, row));
                        }
                        cotizacion.setMonto(valor);

                        //Comentario
                        cellvalue = hoja.getCell(6, row).getContents().trim();
                        if (!cellvalue.isEmpty())
                        {
                           cotizacion.setObservaciones(cellvalue);
                        }
                    }

                    //Detalle
                    if(cotizacion != null)
                    {
                        // One line item per sheet row, linked to the current quotation.
                        DetalleCotizacion detalle = new DetalleCotizacion();
                        detalle.setCotizacion(cotizacion);

                        // The product is built from the code and description cells, without a
                        // database lookup.
                        Articulos articulo = new Articulos();
                        //Codigo
                        articulo.setCodigo(hoja.getCell(7, row).getContents().trim());
                        //Descripcion
                        articulo.setDescripcion(hoja.getCell(8, row).getContents().trim());
                        detalle.setProducto(articulo);

                        //Unidad
                        cellvalue = hoja.getCell(9, row).getContents().trim();
                        if (!cellvalue.isEmpty())
                        {
                           // getUnidad returns null when nothing matches, so an unknown unit
                           // leaves the line without one.
                           detalle.setUnidad(getUnidad(unidadeslist, cellvalue));
                        }

                        //Cantidad
                        Double valor = 0.0;
                        // Empty quantity, price or discount cells each become 0.0. Filled ones are
                        // read from the cell itself through Tools.numeroCelda.
                        cellvalue = hoja.getCell(10, row).getContents().trim();
                        if (!cellvalue.isEmpty())
                        {
                           valor = Tools.numeroCelda(hoja.getCell(10, row));
                        }
                        detalle.setCantidad(valor);

                        valor = 0.0;
                        //Precio
                        cellvalue = hoja.getCell(11, row).getContents().trim();
                        if (!cellvalue.isEmpty())
                        {
                           valor = Tools.numeroCelda(hoja.getCell(11, row));
                        }
                        detalle.setPrecio(valor);

                        valor = 0.0;
                        //Descuento
                        cellvalue = hoja.getCell(12, row).getContents().trim();
                        if (!cellvalue.isEmpty())
                        {
                           valor = Tools.numeroCelda(hoja.getCell(12, row));
                        }
                        detalle.setDescuento(valor);

                        addRow(detalle, DataState.NONE);
                    }                

                    // Saved after the line is added, so the next row compares against this key.
                    clienteant=cliente;
                    documentoant=documento;
                    numeroant=numero;
                }
            }

        } catch (IOException | BiffException | ParseException | NumberFormatException ex)
        {
            // The error is logged and also shown to the user; lines added before it stay in the
            // table.
            Logger.getLogger(ImpCotizacionesTM.class.getName()).log(Level.SEVERE, null, ex);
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

    /**
     * Compares descriptions exactly and case-sensitively, and the first match wins, so Caja does
     * not match CAJA. A null list or a null or empty name gives null.
     */
    private Unidades getUnidad(List<Unidades> unidadeslist, String unidad)
    {
        if(unidadeslist != null && unidad != null && !unidad.isEmpty())
        {
            for (int index = 0; index < unidadeslist.size(); index++)
            {
                if(unidadeslist.get(index).getDescripcion().equals(unidad))
                {
                    return unidadeslist.get(index);
                }                
            }
        }
        return null;
    }
}
