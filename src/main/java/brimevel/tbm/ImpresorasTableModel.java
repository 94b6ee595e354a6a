/*
 * Edits per-document print settings, each stored as an XStream XML file in the directory given by
 * DBM and named after the document. cargarDatos reads every file into a row named after its file
 * and appends a blank row. setValueAt fills rows from a chosen Documentos or PrinterJob. When a
 * saved row is renamed or removed, its old file name goes into deleteList. Save deletes those
 * files, then writes the NEW and UPDATE rows. A "_?" suffix marks a duplicate document name and
 * blocks saving until a doco is chosen.
 */
package brimevel.tbm;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import nescer.print.bns.PrinterDoco;
import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.Sistema;
import brimevel.com.DBM;
import brimevel.stm.ent.Documentos;

public class ImpresorasTableModel extends DynamicTableModel {

    /**
     * File base names, without ".xml", whose files Save deletes. cargarDatos clears the list.
     */
    protected List<String> deleteList;

    public ImpresorasTableModel() {
        setVarList(PrinterDoco.class, DBM.getDataBaseManager(), false);

        this.columnNames = new String[6];
        this.columnNames[0] = "Documento";
        this.columnNames[1] = "Doco";
        this.columnNames[2] = "Impresora";
        this.columnNames[3] = "Copias";
        this.columnNames[4] = "Vista Previa";
        this.columnNames[5] = "Impresi\u00f3n Inmediata";

        
        this.columnTitles = columnNames;

        deleteList = new ArrayList<>();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 3:
                return Integer.class;
            case 4:
            case 5:
                return Boolean.class;
            default:
                return String.class;

        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        PrinterDoco printerdoco = (PrinterDoco) dataList.get(rowIndex).getObject();
        switch (columnIndex) {
            case 0:
                return printerdoco.getDocumento();
            case 1:
                return printerdoco.getDoco();
            case 2:
                return printerdoco.getImpresora();
            case 3:
                return printerdoco.getCopias();
            case 4:
                return printerdoco.isPreview();
            case 5:
                return printerdoco.isInmediato();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {

        PrinterDoco printerdoco = (PrinterDoco) dataList.get(row).getObject();

        switch (column) {
            case 0: {

                Documentos documento = (Documentos) value;
                String anterior = printerdoco.getDocumento();
                
                setDocumento(printerdoco,documento);               
                // Only rows already on disk (NONE or UPDATE) queue their old name, so the renamed
                // setting does not leave its earlier file behind; new rows have no file yet.
                if (anterior != null && (dataList.get(row).getState() == DataState.NONE || dataList.get(row).getState() == DataState.UPDATE)) {
                    deleteList.add(anterior);
                }

                setUpdate(row);
                fireTableRowsUpdated(row, row);
                
                break;
            }
            case 1: {
                if (value != null) {
                    printerdoco.setDoco(value.toString());
                    if (printerdoco.getDocumento() != null) {
                        // Swaps a "_?" marker for "_" plus the doco's base name. Example:
                        // "factura_?" with doco "rep/copia.jasper" becomes "factura_copia". A name
                        // without the marker is left unchanged.
                        printerdoco.setDocumento(printerdoco.getDocumento().replace("_?", "_"+getDoco(printerdoco.getDoco())));
                    }
                    setUpdate(row);
                    fireTableRowsUpdated(row, row);
                }
                break;
            }
            case 2: {
                if (value != null) {
                    PrinterJob printerjob = (PrinterJob) value;
                    // Printer name and copies both come from the chosen PrinterJob, so the copies
                    // column is overwritten too.
                    printerdoco.setImpresora(printerjob.getPrintService().getName());
                    printerdoco.setCopias(printerjob.getCopies());
                    setUpdate(row);
                    fireTableRowsUpdated(row, row);
                }
                break;
            }
            case 3:
                // The value is parsed from its text, so a non-numeric entry throws
                // NumberFormatException.
                printerdoco.setCopias(Integer.parseInt(value.toString()));
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;

            case 4:
                printerdoco.setPreview((Boolean) value);
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;

            case 5:
                printerdoco.setInmediato((Boolean) value);
                setUpdate(row);
                fireTableCellUpdated(row, column);
                break;
        }
    }

    @Override
    public void removeRow(int index) {
        // id works only as a flag. It is 1 for rows in NONE or UPDATE state and null otherwise,
        // which tells the other overload whether a file may exist to delete.
        Integer id = null;
        if (dataList.get(index).getState() == DataState.NONE || dataList.get(index).getState() == DataState.UPDATE) {
            id = 1;
        }
        removeRow(index, id);

    }

    @Override
    public void removeRow(int index, Object id) {
        if (id != null) {
            PrinterDoco printerdoco = (PrinterDoco) dataList.get(index).getObject();
            deleteList.add(printerdoco.getDocumento());
        }
        dataList.remove(index);
        fireTableRowsDeleted(index, index);
    }

    @Override
    public void Save(){
        String ruta = DBM.getDataBaseManager().getPrinterDocoPath();
        XStream xs = new XStream();
        // Deletions run before writes. So a row renamed from A to B and back to A, which queues A
        // and B, still ends with A written.
        for (String archivo : deleteList) {
            File file = new File(ruta+archivo+".xml");
            // File.delete returns false instead of throwing when the file is absent.
            file.delete();
        }
        
        for (int i = 0; i < dataList.size(); i++) {
            PrinterDoco printerdoco = (PrinterDoco) dataList.get(i).getObject();
            if (dataList.get(i).getState() == DataState.NEW || dataList.get(i).getState() == DataState.UPDATE) {
                try {
                    // A row still marked "_?" stops Save at that point: earlier rows are already
                    // written and later ones are not.
                    if (!printerdoco.getDocumento().contains("_?")) {
                        
                        String filename = printerdoco.getDocumento()+".xml";
                        // The name lives only in the file name, not in the XML. The in-memory row
                        // keeps a null name until cargarDatos reloads it.
                        printerdoco.setDocumento(null);

                        File file = new File(ruta + filename);
                        FileOutputStream fos = new FileOutputStream(file);
                        xs.toXML(printerdoco, fos);
                        fos.close();
                    } else {
                        JOptionPane.showMessageDialog(null, "Debe elegir un documento de impresi\u00f3n para " + printerdoco.getDocumento(),"Docos",JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(ImpresorasTableModel.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(ImpresorasTableModel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }

    @Override
    public void cargarDatos(){

        clearData();
        if (!deleteList.isEmpty()) {
            deleteList.clear();
        }
        
        XStream xs = new XStream();
        String ruta = DBM.getDataBaseManager().getPrinterDocoPath();
        String rutant = Sistema.PRINTERS_PATH;
        File carpetant = new File(rutant);
        File carpeta = new File(ruta);
        try {
            // The folder at Sistema.PRINTERS_PATH, if it exists, is renamed to the configured
            // directory before reading.
            if (carpetant.exists()) {
                carpetant.renameTo(carpeta);
            }
            
            if (!carpeta.exists()) {
                carpeta.mkdirs();
            }
            // Every file in the folder is read as a setting, whatever its extension.
            File[] filelist = carpeta.listFiles();
            for (File file : filelist) {
                try (FileInputStream fip = new FileInputStream(file)) {
                    PrinterDoco printerdoco = (PrinterDoco) xs.fromXML(fip);
                    // replaceAll treats ".xml" as a regular expression, so the dot matches any
                    // character. "factura.xml" yields "factura".
                    printerdoco.setDocumento(file.getName().replaceAll(".xml", ""));
                    addRow(printerdoco, DataState.NONE);
                } catch (XStreamException ex) {
                    // A malformed file is logged and skipped, so the other settings still load.
                    Logger.getLogger(ImpresorasTableModel.class.getName()).log(Level.SEVERE, file.getName(), ex);
                }
            }
            // A blank trailing row serves for entering a new setting. It is not added if opening
            // a file fails.
            addRow(new PrinterDoco(),DataState.EMPTY);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ImpresorasTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ImpresorasTableModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Resets the table to just the blank entry row, without reading any files; deleteList is kept.
     */
    public void inicializarDatos(){
        clearData();
        addRow(new PrinterDoco(),DataState.EMPTY);
    }
    
    /**
     * Collects names that hold an underscore after the first character and have immediate printing
     * set. Example: "factura_copia" qualifies; "factura" and "_x" do not. Returns null rather than
     * an empty list.
     */
    public List<String> getDocList() {
        List<String> doclist = new ArrayList<>();
        for (int index = 0; index < dataList.size(); index++) {
            PrinterDoco printerdoco = (PrinterDoco) dataList.get(index).getObject();
            if (printerdoco.getDocumento() != null && printerdoco.getDocumento().indexOf("_") > 0 && printerdoco.isInmediato()) {
                doclist.add(printerdoco.getDocumento());
            }
        }
        if (doclist.isEmpty()) {
            doclist = null;
        }
        return doclist;
    }
    
    /**
     * Takes the document's file name and doco. If any row, the edited one included, already uses
     * that name, it appends "_?" and clears doco, so a doco must be chosen in column 1 to replace
     * the marker. Example: "factura" already present gives "factura_?".
     */
    private void setDocumento(PrinterDoco printerdoco,Documentos documento){
        String docname = documento.getFileName();
        printerdoco.setDoco(documento.getDoco());
        
        //al seleccionar un documento no debe existir uno igual
            for (int index = 0; index < dataList.size(); index++) {
                PrinterDoco pdoco = (PrinterDoco) dataList.get(index).getObject();
                if (docname.equals(pdoco.getDocumento())) {
                    docname += "_?";
                    printerdoco.setDoco(null);
                    // Ends the loop at the first match, so "_?" is appended at most once.
                    index = dataList.size();//termminar ciclo
                }
            }
            printerdoco.setDocumento(docname);
    }
    /**
     * Keeps only the file name of the path and strips ".jasper" and ".xdco". Example:
     * "reports/nota.xdco" gives "nota".
     */
    private String getDoco(String doco){
        File file = new File(doco);
        String doconame = file.getName().replace(".jasper", "");
        doconame = doconame.replace(".xdco", "");
        return doconame;
    }
}
