/*
 * Shows a read-only, three-row, six-column history panel for an article: location, notes, last
 * supplier and last customer, each with a date and a document. cargarDatos clears the panel and
 * copies the article's detail into the notes. It then fills the entry side from the most recent
 * purchase and the exit side from the most recent sale. cargarUbicacion separately fills the
 * location for one warehouse and product. Every value is read from the HistorialProducto object
 * returned by getHistorial, and edits are never accepted.
 */
package brimevel.spm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.spn.SpanModel;

import brimevel.alm.ent.Almacenes;
import brimevel.bns.HistorialProducto;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Compras;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Productos;

public class HistorialArticuloSpanModel extends SpanModel {

    /**
     * Row count returned by getRowCount; it is set to 3 in the constructor and, being protected,
     * can be read or changed by subclasses.
     */
    protected int rows;

    public HistorialArticuloSpanModel() {

        super(new String[]{"Col1", "Col2", "Col3", "Col4", "Col5", "Col6"}, HistorialProducto.class);

        addToLabelMap(0, 0, " Ubicacion:");
        addToDataMap(0, 1, "ubicacion");
        addToLabelMap(0, 2, " Observaciones:");
        addToDataMap(0, 3, "observaciones");
        // Observaciones spans three cells, running to the end of row 0.
        addToSpanMap(0, 3, 3);

        addToLabelMap(1, 0, " Ultimo Proveeedor:");
        addToDataMap(1, 1, "proveeedor");
        addToLabelMap(1, 2, " Fecha Entrada:");
        addToDataMap(1, 3, "fechaent");
        addToLabelMap(1, 4, " Documento:");
        addToDataMap(1, 5, "docentrada");

        addToLabelMap(2, 0, " Ultimo Cliente:");
        addToDataMap(2, 1, "cliente");
        addToLabelMap(2, 2, " Fecha Salida:");
        addToDataMap(2, 3, "fechasal");
        addToLabelMap(2, 4, " Documento:");
        addToDataMap(2, 5, "docsalida");

        rows = 3;

        clearData();
    }
    
    @Override
    public int getRowCount() {
        return rows;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Fetched before the label check; label cells return without using it.
        HistorialProducto historial = getHistorial();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }

        String dato = getDataMap(row, column);

        if (dato == null) {
            return null;
        }

        switch (dato) {
            case "ubicacion":
                return historial.getUbicacion();

            case "observaciones":
                return historial.getObservaciones();

            case "proveeedor":
                return historial.getProveedor();

            case "cliente":
                return historial.getCliente();

            case "fechaent":
                return historial.getFechaEnt();

            case "fechasal":
                return historial.getFechaSal();

            case "docentrada":
                return historial.getDocEntrada();

            case "docsalida":
                return historial.getDocSalida();

            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {

    }

    @Override
    public void clearData() {
        super.clearData();
    }

    public HistorialProducto getHistorial() {
        return (HistorialProducto) super.getObject();
    }

    public void Save() {
    }
    
    public void cargarDatos(Articulos articulo){
        
        clearData();
        
        getHistorial().setObservaciones(articulo.getDetalle());
        
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        
        try {
            
            // The subquery finds the newest creation timestamp among this article's detail lines
            // whose operation is a Compras. Every purchase with exactly that fechacr is returned,
            // ordered by fechacr.
            Query qr = em.createQuery("SELECT c FROM Compras c "
                                    + "WHERE c.fechacr = (SELECT MAX(d.idoperacion.fechacr) FROM DetalleOperacion d WHERE d.idproducto = :articulo AND TYPE(d.idoperacion) = :type) "
                                    + "ORDER BY c.fechacr", Compras.class);
            
            qr.setParameter("articulo", articulo);
            qr.setParameter("type", Compras.class);
            
            List<Compras> compraslist = qr.getResultList();
            
            // With several matches, each one overwrites the previous, so the last in result order
            // wins; with no match, the entry fields are not set here.
            for(Compras compra : compraslist){
                getHistorial().setProveedor(compra.getProveedor().getNombre());
                // The entry document reads as the document's description, then " No. ", then the
                // purchase number. It is skipped when the purchase has no document.
                if(compra.getDocumento() != null)
                    getHistorial().setDocEntrada(compra.getDocumento().getDescripcion()+" No. "+compra.getNumero());
                getHistorial().setFechaEnt(compra.getFecha());
            } 
            
            // The same lookup is repeated for sales, with Ventas as the operation type.
            qr = em.createQuery("SELECT v FROM Ventas v "
                                    + "WHERE v.fechacr = (SELECT MAX(d.idoperacion.fechacr) FROM DetalleOperacion d WHERE d.idproducto = :articulo AND TYPE(d.idoperacion) = :type) "
                                    + "ORDER BY v.fechacr", Ventas.class);
            
            qr.setParameter("articulo", articulo);
            qr.setParameter("type", Ventas.class);
            
            List<Ventas> ventaslist = qr.getResultList();
            
            for(Ventas venta : ventaslist){
                getHistorial().setCliente(venta.getCliente().getNombre());
                if(venta.getDocumento() != null)
                    getHistorial().setDocSalida(venta.getDocumento().getDescripcion()+" No. "+venta.getNumero());
                getHistorial().setFechaSal(venta.getFecha());
            } 
        
        // Fired only when both queries succeed; on an exception the error is logged and the table
        // is not notified of any partial changes.
        fireTableDataChanged();
            
        } catch (Exception ex){
            Logger.getLogger(HistorialArticuloSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    /**
     * Does not clear first, so when no inventory row matches, the previous ubicacion stays.
     */
    public void cargarUbicacion(Almacenes almacen, Productos producto){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        
        try {
            
            Query qr = em.createQuery("SELECT i.ubicacion FROM Inventario i "
                    + "WHERE i.idproducto = :producto AND i.idalmacen = :almacen");
            
            qr.setParameter("producto", producto);
            qr.setParameter("almacen", almacen);
            
            // Only the first matching inventory row's location is used.
            qr.setMaxResults(1);
            
            List<String> resultlist = qr.getResultList();
            
            if(!resultlist.isEmpty())
                getHistorial().setUbicacion(resultlist.get(0));
            
            fireTableCellUpdated(0, 1);
            
        } catch (Exception ex){
            Logger.getLogger(HistorialArticuloSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
}
