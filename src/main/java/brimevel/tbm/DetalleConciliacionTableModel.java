/*
 * Shows a stock reconciliation in which each line pairs a physical count with the stock on record
 * and keeps their difference. Only the count column can be edited. addRow merges a line that
 * getDetalleRow matches into the existing one by summing the counts. Both edits and merges
 * recompute the difference as count minus stock.
 */
package brimevel.tbm;

import java.util.ArrayList;

import nescer.system.utl.NsrTools;

import brimevel.alm.ent.DetalleConciliacion;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.utl.Tools;

public class DetalleConciliacionTableModel extends DetalleOperacionTableModel{
            
        public DetalleConciliacionTableModel() {
            columnNames = new String[] {"Cantidad Fisica (Unidades)","Código","Descripción","Inventario (Unidades)","Entrada (Unidades)","Salida (Unidades)"};
            detalleList = new ArrayList<DetalleOperacion>();
        }

        /**
         * Only the physical count in column 0 is editable, and only when the model is not
         * read-only.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return (!readOnly && column == 0);
        }

        @Override
        public Class getColumnClass(int column) {
            Class clazz;
            switch (column) {
                case 0:
                case 3:
                case 4:
                case 5:
                    clazz = Double.class;
                    break;
                default:
                    clazz = String.class;
            }
            return clazz;
        }

        @Override
        public Object getValueAt(int row, int column) {
            DetalleConciliacion detalle = (DetalleConciliacion) detalleList.get(row);
            // Columns are matched by lowercased header text, so the strings in the cases must stay
            // identical to the constructor's headers.
            String column_name = getColumnName(column).toLowerCase();
            switch (column_name) {
                case "cantidad fisica (unidades)":
                    return detalle.getCantidadFisica();
                case "inventario (unidades)":
                    return detalle.getInventario();
                case "entrada (unidades)":
                    return detalle.getEntrada();
                case "salida (unidades)":
                    return detalle.getSalida();
                default:
                    return getValue(detalle, column_name);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            DetalleConciliacion detalle = (DetalleConciliacion) detalleList.get(row);
            if (detalle.getProducto() != null){
                switch (column) {
                    case 0:
                          // Text that is not a number is ignored. Otherwise the difference is
                          // recomputed; a count of 8 against stock of 10 gives -2.
                          if (NsrTools.isDouble(value.toString())) {
                              detalle.setCantidad(Double.parseDouble(value.toString()));
                              detalle.setDiferencia(detalle.getCantidadFisica()-detalle.getInventario());
                              fireTableRowsUpdated(row, row);
                          }
                        break;
               }
            }
        }
        
        @Override
        public void addRow(DetalleOperacion detalle) {
            if (detalleList == null)
                detalleList = new ArrayList<DetalleOperacion>();

            double existencia;
            // The incoming line is cast to DetalleConciliacion, so any line passed here must be
            // one.
            DetalleConciliacion detallec = (DetalleConciliacion) detalle;
            // unsaved operation: compute stock at the operation date
            if (detalle.getIddetalle().getIdoperacion() == null) 
                existencia = Tools.getSaldoFecha(getOperacion().getAlmacen(), detalle.getProducto(),getOperacion().getFecha());
            else            
                existencia = detallec.getInventario(); 
            
            boolean newrow = true;
            Double cantidadf = detallec.getCantidadFisica();
            // When getDetalleRow finds a match (anything other than -1), the counts are added and
            // that line is updated in place, and the incoming object is not stored. For example, 5
            // already counted plus 3, with stock of 10, gives a count of 8 and a difference of -2.
            // Otherwise the incoming line takes the stock and difference and is appended.
            int row = getDetalleRow(detalle);
            if (row != -1) {
                DetalleConciliacion detallel = (DetalleConciliacion) detalleList.get(row);
                cantidadf = detallel.getCantidadFisica() + detallec.getCantidadFisica();
                detallel.setCantidad(cantidadf);
                detallel.setInventario(existencia);
                detallel.setDiferencia(cantidadf - existencia);
                fireTableRowsUpdated(row, row);
                newrow = false;
            }else{
                detallec.setInventario(existencia);
                detallec.setDiferencia(cantidadf - existencia);
            }
                
            if (newrow) {
                // The new row's index is the list size before the add, which is the index the
                // insert event reports.
                row = detalleList.size();
                detalleList.add(detalle);
                fireTableRowsInserted(row, row);
            }
        }

        @Override
        public Class getModelClass() {
            return DetalleConciliacion.class;
        }
    
}
