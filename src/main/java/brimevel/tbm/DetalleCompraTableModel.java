/*
 * Shows the lines of a purchase as a table whose columns depend on system settings, reading and
 * writing the DetalleOperacion objects held in the inherited detalleList. Columns are looked up by
 * their lowercased header name rather than by index, so getValueAt and setValueAt work whichever
 * optional columns are present. Edits to price, discount and amount keep the line cost in step
 * with the net price. A serial number is accepted only after a database query finds it unused for
 * that product.
 */
package brimevel.tbm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import nescer.system.utl.NsrTools;

import brimevel.Sistema;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.com.DBM;
import brimevel.prd.ent.Productos;
import brimevel.prd.enu.TipoSerie;
import brimevel.prd.enu.TipoUnidades;

public class DetalleCompraTableModel extends DetalleOperacionTableModel{

    /**
     * editables includes a real-cost entry only when net cost is enabled. tipodouble lists the
     * column names treated as numbers; when packs is set, it is replaced with a version that also
     * holds the lowercased packs name.
     */
    public DetalleCompraTableModel(){
         if (Sistema.getInstance().isCostoNeto())
             editables = new String[] {"serie","cantidad","costo","costo real","precio","descuento","monto","fechaven"};
         else
             editables = new String[] {"serie","cantidad","costo","precio","descuento","monto","fechaven"};
         tipodouble = new String[] {"cantidad","costo","precio","monto","costo real"};
         String umedida = null;
         String fechaven = null;
         packs = Sistema.getInstance().getPacksDescrip();
         String serie = null;
         if (Sistema.getInstance().getTipoUnidades()!= TipoUnidades.NINGUNA)
             umedida = "UMedida";
         if (Sistema.getInstance().isFechaVen())
              fechaven = "FechaVen";
         if (Sistema.getInstance().getSeries() == TipoSerie.POR_DETALLE)
              serie = "Serie";
         if ( packs != null) {
             tipodouble = new String[] {"cantidad","costo","precio","monto","costo real",packs.toLowerCase()};
         }
         // Optional columns that are turned off stay null, so the joined text contains the word
         // null, and stripping ",null" and then "null," removes them. With all four off,
         // "null,Cantidad,null,null,Código,...,Costo Real,null" becomes
         // "Cantidad,Código,Descripción,Precio,Descuento,Monto,Costo Real".
         String [] cols = (serie + ",Cantidad," + umedida + "," + packs + ",Código,Descripción,Precio,Descuento,Monto,Costo Real," + fechaven).replace(",null", "").replace("null,", "").split(",");
         columnNames = cols;
         clearData();
     }

    /**
     * Monto shows the price-based amount and Costo Real shows the line cost; every other column
     * goes to the inherited getValue by name.
     */
    @Override
    public Object getValueAt(int row, int column) {
        DetalleOperacion detalle = detalleList.get(row);
        String column_name = getColumnName(column).toLowerCase();
        switch (column_name) {
            case "monto":
                return detalle.getMontoPrecio();
            case "costo real":
                return detalle.getCosto();
            default:
                return getValue(detalle, column_name);
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        DetalleOperacion detalle = detalleList.get(row);
        String column_name = getColumnName(column).toLowerCase();
        // Lines without a product ignore every edit.
        if (detalle.getProducto() != null){
            switch (column_name) {
                case "cantidad":
                    detalle.setEntrada(Double.parseDouble(value.toString()));
                    fireTableRowsUpdated(row, row);
                    break;
               case "costo real":
                    if (NsrTools.isDouble(value.toString())){
                        detalle.setCosto(Double.parseDouble(value.toString()));
                        fireTableRowsUpdated(row, row);
                    }            
                    break;
               case "precio":
                    if (NsrTools.isDouble(value.toString())){
                        detalle.setPrecio(Double.parseDouble(value.toString()));
                        // Cost follows the net price: a price of 100 with a discount of 5 leaves a
                        // cost of 95.
                        detalle.setCosto(detalle.getPrecio()-detalle.getDescuento());
                        fireTableRowsUpdated(row, row);
                    }
                    break;
               case "descuento":
                    BigDecimal descuento;
                    BigDecimal newprecio;
                    // Text that is not a number leaves the line unchanged.
                    if (!NsrTools.isDouble(value.toString()))
                        break;
                    newprecio = new BigDecimal(value.toString());
                    // The price passes through its text form so BigDecimal works on the printed
                    // decimal rather than on the binary double.
                    BigDecimal precio = new BigDecimal(detalle.getPrecio().toString());
                    // a negative value is a percentage discount
                    if (newprecio.doubleValue() < 0){
                        newprecio = newprecio.negate();
                        // For example, -10 on a price of 200 gives a discount of 20 and a new
                        // price of 180, while a plain 15 gives a discount of 15 and a new price of
                        // 185. Dividing by 100 always terminates, so divide needs no rounding
                        // mode.
                        descuento = precio.multiply(newprecio).divide(new BigDecimal("100"));
                        newprecio = precio.subtract(descuento);
                    }else{
                        descuento = newprecio;
                        newprecio = precio.subtract(descuento);
                   }
                    // Discount and price are stored with the configured number of price decimals,
                    // and the cost takes the new price.
                    detalle.setDescuento(descuento.doubleValue(), Sistema.getInstance().getDecimalesPre());
                    detalle.setPrecio(newprecio.doubleValue(),Sistema.getInstance().getDecimalesPre());
                    detalle.setCosto(newprecio.doubleValue());
                    fireTableRowsUpdated(row, row);
                   break;
              case "monto":
                   if (NsrTools.isDouble(value.toString())){
                        detalle.setMontoPrecio(Double.parseDouble(value.toString()),Sistema.getInstance().getDecimalesPre());
                        // Once the amount has set the price, the cost is copied from that price.
                        detalle.setCosto(detalle.getPrecio());
                        fireTableRowsUpdated(row, row);
                   }
                   break;
              case "fechaven":
                  detalle.setFechaVen((Date) value);
                  fireTableCellUpdated(row, column);
                  break;
              case "serie":
                  // Serial numbers are accepted only for products flagged as serial. Any refusal
                  // is explained in a dialog, and the cell keeps its old value.
                  if (detalle.getProducto().isSerie()){
                      if (!existeSerie(detalle.getProducto(),(String)value.toString())){
                        detalle.setSerie((String)value.toString());
                        fireTableCellUpdated(row, column);
                      } else {
                          JOptionPane.showMessageDialog(null, "El número de serie ya existe.","Aviso",JOptionPane.ERROR_MESSAGE);
                      }
                  } else {
                      JOptionPane.showMessageDialog(null, "Producto sin numero de serie.","Aviso",JOptionPane.ERROR_MESSAGE);
                  }
                  break;
           }
        }
    }

    /**
     * Opens its own EntityManager for each check and closes it in finally. One row is enough to
     * prove the product and serial pair exists, hence setMaxResults(1). A query failure is logged,
     * and the serial is then reported as not existing.
     */
    private boolean existeSerie(Productos producto,String  serie) {
        boolean result;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        result = false;
        try {
            Query qr = em.createQuery("SELECT d.serie From DetalleOperacion d WHERE d.idproducto = :producto AND d.serie = :serie");
            qr.setParameter("producto", producto);
            qr.setParameter("serie", serie);
            qr.setMaxResults(1);
            List<String> resultlist = qr.getResultList();
            if (!resultlist.isEmpty())
                result = true;
        } catch (Exception ex) {
            Logger.getLogger(DetalleCompraTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally { 
            em.close();
        }
        return result;
    }

}
