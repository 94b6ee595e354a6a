/*
 * Shows either bank movements or payment documents in one eight-column table, depending on the
 * class passed to the constructor. cargarDatos fills the rows by querying one account, one state
 * and a date range. getValueAt and setValueAt then map each row's object to columns by its runtime
 * type. Date and state edits mark the row with setUpdate, and Save writes back only rows in UPDATE
 * state. getMonto totals the amounts of all rows, or of the selected rows only.
 */
package brimevel.tbm;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.table.enu.DataState;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.StructTable;

import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.ChequesC;
import brimevel.ent.DocumentosPago;
import brimevel.ent.MovBanco;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoMovBanco;

public class DocsBancoTableModel extends DynamicTableModel {

    /**
     * The class given to the constructor. getMonto and cargarDatos branch on it, while getValueAt,
     * setValueAt and Save branch on each row's runtime type instead.
     */
    Class dClass;

    public DocsBancoTableModel(Class clase) {

        setVarList(clase, DBM.getDataBaseManager(), false);

        this.columnNames = new String[8];
        this.columnNames[0] = "Fecha";
        this.columnNames[1] = "Tipo";
        // The header of column 2 follows the class: the movement's name for MovBanco, the cheque
        // entity's description otherwise, matching case 2 of getValueAt.
        if (clase.equals(MovBanco.class)) {
            this.columnNames[2] = "Nombre";
        } else {
            this.columnNames[2] = "Entidad";
        }
        this.columnNames[3] = "Numero";
        this.columnNames[4] = "Descripci\u00f3n";
        this.columnNames[5] = "Monto";
        this.columnNames[6] = "Estado";
        this.columnNames[7] = "Seleccion";
        this.columnTitles = columnNames;
        dClass = clase;
        
        // isCellEditable below still opens columns 0, 6 and 7, and this class's Save does not
        // consult the read-only flag.
        this.setReadOnly(true);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int column) {
        // These are the only three columns setValueAt handles, so edits to any other column would
        // be silently dropped.
        return (column == 0 || column == 6 || column == 7);
    }

    @Override
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return Date.class;
            case 3:
                return Long.class;
            case 5:
                return Double.class;
            case 7:
                return Boolean.class;
            default:
                return String.class;

        }
    }

    @Override
    public Object getValueAt(int row, int column) {

        MovBanco movbanco = null;
        ChequesC chequec = null;
        // Any row object that is not a MovBanco is cast to ChequesC, so a row of a third type
        // fails here with ClassCastException.
        if (dataList.get(row).getObject() instanceof MovBanco) {
            movbanco = (MovBanco) dataList.get(row).getObject();
        } else {
            chequec = (ChequesC) dataList.get(row).getObject();
        }

        switch (column) {
            case 0: {
                if (movbanco != null) {
                    return movbanco.getFecha();
                } else if (chequec != null) {
                    return chequec.getFecha();
                }
                break;
            }
            case 1: {
                if (movbanco != null) {
                    // A movement linked to a payment document shows as "CHEQUE" whatever its own
                    // tipo is.
                    if (movbanco.getDocPago() != null) {
                        return "CHEQUE";
                    } else {
                        return movbanco.getTipo().toString();
                    }
                } else if (chequec != null) {
                    return "CHEQUE";
                }
                break;
            }
            case 2: {
                if (movbanco != null) {
                    return movbanco.getNombre();
                } else if (chequec != null) {
                    return chequec.getEntidad().getDescripcion();
                }
                break;
            }
            case 3: {
                if (movbanco != null) {
                    return movbanco.getNumero();
                } else if (chequec != null) {
                    return chequec.getNumero();
                }
                break;
            }
            case 4: {
                if (movbanco != null) {
                    return movbanco.getDescripcion();
                } else if (chequec != null) {
                    return chequec.getObservaciones();
                }
                break;
            }
            case 5: {
                if (movbanco != null) {
                    // Movements show their egreso (outflow), the same field getMontoMovBanco adds
                    // up.
                    return movbanco.getEgreso();
                } else if (chequec != null) {
                    return chequec.getMonto();
                }
                break;
            }
            case 6: {
                if (movbanco != null) {
                    return movbanco.getEstado().toString();
                } else if (chequec != null) {
                    return chequec.getEstado().toString();
                }
                break;
            }
            case 7: {
                if (movbanco != null) {
                    return movbanco.isSeleccion();
                } else if (chequec != null) {
                    return chequec.isSelect();
                }
                break;
            }
            default:
                return null;
        }

        // Reached when the row object is null: instanceof is false, the cast leaves chequec null,
        // and every case breaks here.
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {

        MovBanco movbanco = null;
        ChequesC chequec = null;
        if (dataList.get(row).getObject() instanceof MovBanco) {
            movbanco = (MovBanco) dataList.get(row).getObject();
        } else {
            chequec = (ChequesC) dataList.get(row).getObject();
        }

        if (column == 0) {
            if (movbanco != null) {
                movbanco.setFecha((Date) value);
            } else if (chequec != null) {
                chequec.setFecha((Date) value);
            }

            // setUpdate marks the row so that Save writes it back.
            setUpdate(row);
            fireTableCellUpdated(row, column);
        } else if (column == 6) {
            if (movbanco != null) {
                movbanco.setEstado((TipoEstadoDoc) value);
            } else if (chequec != null) {
                chequec.setEstado((TipoEstadoDoc) value);
            }
            setUpdate(row);
            fireTableCellUpdated(row, column);

        } else if (column == 7) {
            if (movbanco != null) {
                movbanco.setSeleccion((Boolean) value);
            } else if (chequec != null) {
                chequec.setSelect((Boolean) value);
            }
            // Selection is not marked with setUpdate, so toggling it alone never makes Save write
            // the row; it only feeds getMonto(true).
            fireTableCellUpdated(row, column);
        }
    }

    @Override
    public void Save() {
        // Rows in any state other than UPDATE, including new ones, are skipped.
        for (StructTable data : dataList) {
            if (data.getState() == DataState.UPDATE) {
                if (data.getObject() instanceof MovBanco) {
                    DBM.getDataBaseManager().getJpaController(MovBanco.class).edit(data.getObject());
                } else {
                    DBM.getDataBaseManager().getJpaController(DocumentosPago.class).edit(data.getObject());
                }
            }
        }
    }

    @Override
    public boolean DataValidate() {

        return true;
    }

    public double getMonto() {
        return getMonto(false);
    }

    /**
     * With true, only selected rows count; with false, all rows count. Example: movements of 100,
     * 50 and 25 with only the second selected give getMonto(true) = 50 and getMonto() = 175.
     */
    public double getMonto(boolean value) {
        if (dClass.equals(MovBanco.class)) {
            return getMontoMovBanco(value);
        } else {
            return getMontoChequeC(value);
        }

    }

    private double getMontoMovBanco(boolean value) {
        double monto = 0;
        List<MovBanco> movbancolist = getDataList();
        for (MovBanco movbanco : movbancolist) {
            // Equivalent to !value || isSeleccion(): every row counts when value is false.
            if (!value || (value && movbanco.isSeleccion())) {
                monto += movbanco.getEgreso();
            }
        }
        return monto;
    }

    private double getMontoChequeC(boolean value) {
        double monto = 0;
        List<ChequesC> chequeclist = getDataList();
        for (ChequesC chequec : chequeclist) {
            if (!value || (value && chequec.isSelect())) {
                monto += chequec.getMonto();
            }
        }
        return monto;
    }

    /**
     * estado, fechaini and fechafin must be non-null, since equals and getValue are called on
     * them. Equal dates combined with EN_COBRO drop the date filter and load every in-collection
     * item of the account. Otherwise BETWEEN keeps the inclusive range.
     */
    public void cargarDatos(Bancos cuenta, TipoEstadoDoc estado, Date fechaini, Date fechafin) {
        EntityManager em = getDataBaseManager().getEntityManagerFactory().createEntityManager();
        try {
            Query qr;
            if (dClass.equals(MovBanco.class)) {
                if (fechaini.equals(fechafin) && estado == TipoEstadoDoc.EN_COBRO) {
                    qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.tipo = :tipo AND m.idcuenta = :cuenta AND m.estado = :estado", MovBanco.class);
                } else {
                    qr = em.createQuery("SELECT m FROM MovBanco m WHERE m.tipo = :tipo AND m.idcuenta = :cuenta AND m.estado = :estado AND m.fecha BETWEEN :fecha1 AND :fecha2", MovBanco.class);
                    qr.setParameter("fecha1", fechaini);
                    qr.setParameter("fecha2", fechafin);
                }
                // The movement branch always restricts rows to movements of type CHEQUE.
                qr.setParameter("tipo", TipoMovBanco.CHEQUE.getValue());
            } else {
                if (fechaini.equals(fechafin) && estado == TipoEstadoDoc.EN_COBRO) {
                    // Returns each payment document referenced by the account's movements once,
                    // and only when its summed ingreso minus egreso is positive. Example:
                    // movements of +500 and −200 net 300, so the document is kept; movements
                    // netting 0 exclude it.
                    qr = em.createQuery("SELECT m.iddocpago FROM MovBanco m WHERE m.iddocpago IS NOT NULL AND m.idcuenta = :cuenta AND m.iddocpago.estado = :estado GROUP BY m.iddocpago HAVING SUM(m.ingreso - m.egreso) > 0");

                } else {
                    qr = em.createQuery("SELECT m.iddocpago FROM MovBanco m WHERE m.iddocpago IS NOT NULL AND m.idcuenta = :cuenta AND m.iddocpago.estado = :estado AND m.fecha BETWEEN :fecha1 AND :fecha2 GROUP BY m.iddocpago HAVING SUM(m.ingreso - m.egreso) > 0");
                    qr.setParameter("fecha1", fechaini);
                    qr.setParameter("fecha2", fechafin);
                }
            }

            // The account and state parameters are shared by all four queries, so they are set
            // after the branch.
            qr.setParameter("cuenta", cuenta);
            qr.setParameter("estado", estado.getValue());

            List<Object> resultlist = qr.getResultList();
            // On any exception it is only logged, super.cargarDatos is skipped, and the finally
            // block still closes the EntityManager.
            super.cargarDatos(resultlist);

        } catch (Exception ex) {
            Logger.getLogger(DocsBancoTableModel.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            em.close();
        }
    }
}
