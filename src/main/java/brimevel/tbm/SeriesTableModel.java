package brimevel.tbm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import nescer.table.enu.DataState;
import nescer.table.frm.SearchForm;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.ListTableModel;
import nescer.table.mod.StructTable;

import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoOperacion;
import brimevel.com.DBM;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Series;
import brimevel.prd.enu.TipoEstadoSer;

/**
 * The serial numbers of the units of an operation: one row per unit, each a Series of the unit's
 * product, from the list the caller gives to cargarSeries. The caller saves that same list, so an
 * edit either sets the number of the row's new Series or puts an existing Series in its place, in
 * the row and in the list:
 * <ul>
 * <li>an entry (ENTRADA) takes a new number, or a number of the product that is out of the
 * warehouse, which comes back in;</li>
 * <li>an exit (SALIDA) takes a number of the product that is in the warehouse, which goes out; a
 * transfer (Traspasos) keeps it in;</li>
 * <li>with an operation (the sale of a return) only the numbers that operation moved are taken.</li>
 * </ul>
 * For exits and operations a button lists the numbers that can be taken.
 */
public class SeriesTableModel extends DynamicTableModel {

    private final Class dClass;
    private final TipoOperacion tipo;
    private final OperacionesAlmacen operacion;
    private List<Series> seriesList;
    // True while the list of numbers is open, so the dialog ignores its own Escape.
    private boolean stopCancel;

    public SeriesTableModel(Class dclass, TipoOperacion tipo, OperacionesAlmacen operacion) {
        setVarList(Series.class, DBM.getDataBaseManager(), false);
        this.dClass = dclass;
        this.tipo = tipo;
        this.operacion = operacion;
        // New numbers are typed; existing ones can also be picked from a list.
        if (tipo == TipoOperacion.SALIDA || operacion != null) {
            columnNames = new String[]{"Código", "Descripción", "Serie", "Buscar"};
        } else {
            columnNames = new String[]{"Código", "Descripción", "Serie"};
        }
        columnTitles = columnNames;
        seriesList = new ArrayList<>();
        // The rows are the units of the operation: none can be added or removed.
        setEditOnly(true);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !isReadOnly() && column == 2;
    }

    @Override
    public Class getColumnClass(int column) {
        if (column == 3) {
            return JButton.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Series serie = (Series) dataList.get(row).getObject();
        switch (column) {
            case 0:
                return serie.getProducto().getCodigo();
            case 1:
                return serie.getProducto().getDescripcion();
            case 2:
                return serie.getNumero();
            case 3:
                // A fresh button is built on every call; its listener keeps the row it was made
                // for.
                JButton button = new JButton("...");
                button.addActionListener(e -> buscarSerie(row));
                return button;
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 2) {
            asignarNumero(row, value == null ? "" : value.toString().trim());
        }
    }

    /**
     * Shows the units of the list, one row each. The list itself is kept and edited in place.
     */
    public void cargarSeries(List<Series> serieslist) {
        this.seriesList = serieslist;
        dataList.clear();
        for (Series serie : serieslist) {
            dataList.add(new StructTable(serie, DataState.NONE));
        }
        fireTableDataChanged();
    }

    /**
     * The list given to cargarSeries, with the Series chosen for each unit.
     */
    @Override
    public List<Series> getDataList() {
        return seriesList;
    }

    public boolean isStopCancel() {
        return stopCancel;
    }

    /**
     * Every unit needs its number; numbers are checked as they are entered.
     */
    @Override
    public boolean DataValidate() {
        for (int i = 0; i < dataList.size(); i++) {
            Series serie = (Series) dataList.get(i).getObject();
            if (serie.getNumero() == null || serie.getNumero().isEmpty()) {
                JOptionPane.showMessageDialog(null, "Debe ingresar el número de serie de " + serie.getProducto().getDescripcion() + ".",
                        "Números de Serie", JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    @Override
    public String getModelName() {
        return "Series";
    }

    /**
     * Applies a typed number to a row following the rules of the operation. A rejected number
     * leaves the row as it was, after telling the user; an empty one gives the row a new Series
     * with no number.
     */
    private void asignarNumero(int row, String numero) {
        Series actual = (Series) dataList.get(row).getObject();
        Productos producto = actual.getProducto();
        if (numero.isEmpty()) {
            Series serie = new Series();
            serie.setProducto(producto);
            cambiarSerie(row, serie);
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            Series otra = (Series) dataList.get(i).getObject();
            if (i != row && producto.equals(otra.getProducto()) && numero.equals(otra.getNumero())) {
                mensaje("El número de serie " + numero + " ya fue ingresado.");
                return;
            }
        }
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT s FROM Series s WHERE s.idproducto = :producto AND s.numero = :numero", Series.class);
            qr.setParameter("producto", producto);
            qr.setParameter("numero", numero);
            List<Series> resultlist = qr.getResultList();
            Series existente = resultlist.isEmpty() ? null : resultlist.get(0);
            if (operacion != null) {
                if (existente == null || existente.getEstado() == getEstadoFinal() || !isSerieOperacion(em, existente)) {
                    mensaje("El número de serie " + numero + " no corresponde a la operación.");
                    return;
                }
                existente.setEstado(getEstadoFinal());
                cambiarSerie(row, existente);
            } else if (tipo == TipoOperacion.SALIDA) {
                if (existente == null || existente.getEstado() != TipoEstadoSer.EN_ALMACEN) {
                    mensaje("El número de serie " + numero + " no está en almacén.");
                    return;
                }
                existente.setEstado(getEstadoFinal());
                cambiarSerie(row, existente);
            } else if (existente == null) {
                Series serie = new Series();
                serie.setProducto(producto);
                serie.setNumero(numero);
                cambiarSerie(row, serie);
            } else if (existente.getEstado() == TipoEstadoSer.EN_ALMACEN) {
                mensaje("El número de serie " + numero + " ya está en almacén.");
            } else {
                // A unit that went out comes back with its own Series.
                existente.setEstado(TipoEstadoSer.EN_ALMACEN);
                cambiarSerie(row, existente);
            }
        } catch (Exception ex) {
            Logger.getLogger(SeriesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Lists the numbers of the row's product that can be taken and applies the one chosen.
     */
    private void buscarSerie(int row) {
        Series actual = (Series) dataList.get(row).getObject();
        List<Series> disponibles = new ArrayList<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            if (operacion != null) {
                qr = em.createQuery("SELECT m.idserie FROM MovSerie m WHERE m.idoperacion = :operacion AND m.idserie.idproducto = :producto "
                        + "AND m.idserie.estado <> :estado ORDER BY m.idserie.numero", Series.class);
                qr.setParameter("operacion", operacion);
                qr.setParameter("estado", getEstadoFinal().getValue());
            } else {
                qr = em.createQuery("SELECT s FROM Series s WHERE s.idproducto = :producto AND s.estado = :estado ORDER BY s.numero", Series.class);
                qr.setParameter("estado", TipoEstadoSer.EN_ALMACEN.getValue());
            }
            qr.setParameter("producto", actual.getProducto());
            List<Series> resultlist = qr.getResultList();
            // Numbers already given to other units are left out.
            for (Series serie : resultlist) {
                boolean usada = false;
                for (int i = 0; i < dataList.size(); i++) {
                    Series otra = (Series) dataList.get(i).getObject();
                    if (i != row && serie.getNumero().equals(otra.getNumero()) && serie.getProducto().equals(otra.getProducto())) {
                        usada = true;
                    }
                }
                if (!usada) {
                    disponibles.add(serie);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(SeriesTableModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        SearchForm busqueda = new SearchForm(new SeriesDisponibles(disponibles));
        busqueda.setTitle("Números de Serie - " + actual.getProducto().getDescripcion());
        busqueda.setLocationRelativeTo(null);
        stopCancel = true;
        busqueda.setVisible(true);
        stopCancel = false;
        Series serie = (Series) busqueda.getSelectObject();
        busqueda.dispose();
        if (serie != null) {
            asignarNumero(row, serie.getNumero());
        }
    }

    /**
     * The state a unit is left in: out of the warehouse after an exit (a transfer keeps it in),
     * in it after an entry.
     */
    private TipoEstadoSer getEstadoFinal() {
        if (tipo == TipoOperacion.SALIDA && !Traspasos.class.equals(dClass)) {
            return TipoEstadoSer.FUERA_ALMACEN;
        }
        return TipoEstadoSer.EN_ALMACEN;
    }

    /**
     * True when the operation moved this unit.
     */
    private boolean isSerieOperacion(EntityManager em, Series serie) {
        Query qr = em.createQuery("SELECT COUNT(m) FROM MovSerie m WHERE m.idoperacion = :operacion AND m.idserie = :serie");
        qr.setParameter("operacion", operacion);
        qr.setParameter("serie", serie);
        return ((Number) qr.getSingleResult()).longValue() > 0;
    }

    /**
     * Puts the Series in the row and in the same place of the caller's list.
     */
    private void cambiarSerie(int row, Series serie) {
        dataList.get(row).setObject(serie);
        seriesList.set(row, serie);
        fireTableRowsUpdated(row, row);
    }

    private void mensaje(String texto) {
        JOptionPane.showMessageDialog(null, texto, "Números de Serie", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The numbers offered by the Buscar button.
     */
    private static class SeriesDisponibles extends ListTableModel {

        SeriesDisponibles(List<Series> serieslist) {
            setVarList(Series.class, null);
            columnNames = new String[]{"Serie"};
            columnTitles = columnNames;
            dataList = serieslist;
            setReadOnly(true);
        }

        @Override
        public Class getColumnClass(int column) {
            return String.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return ((Series) dataList.get(row)).getNumero();
        }

        @Override
        public String getModelName() {
            return "SeriesDisponibles";
        }
    }
}
