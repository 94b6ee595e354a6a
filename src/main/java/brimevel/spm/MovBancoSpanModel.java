/*
 * Presents a bank movement as a three-row, five-column form of label cells and data cells, reading
 * and writing fields of the MovBanco held by the SpanModel base object. The constructor fills the
 * label, data and span maps, builds combo-box editors for the account and movement-type cells,
 * then clears the data, which stamps the system date and computes the account balance. Changing
 * the account recomputes that balance, and choosing a movement type sets its state and number. The
 * TipoPago given at construction decides whether the amount maps to ingreso or egreso and which
 * movement types the combo offers.
 */
package brimevel.spm;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import nescer.system.enu.TipoEstado;
import nescer.table.spn.SpanModel;
import nescer.table.utl.SpanCellEditor;

import brimevel.SBSesion;
import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.MovBanco;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoMovBanco;
import brimevel.enu.TipoPago;
import brimevel.stm.SistemaSTM;
import brimevel.stm.enu.TipoUsuario;
import brimevel.utl.Tools;

public class MovBancoSpanModel extends SpanModel {

    protected int rows;
    private TipoPago tipo;
    /**
     * Balance of the selected account at the movement date, cached here rather than on the
     * MovBanco; null until setSaldoBanco finds both an account and a date.
     */
    private Double saldo;

    public MovBancoSpanModel(TipoPago tipo) {
        super(new String[] {"Col1", "Col2", "Col3", "Col4", "Col5"}, MovBanco.class);
        addToLabelMap(0, 0, " Cuenta:");
        addToDataMap(0, 1, "cuenta");
        // A logged-in non-administrator gets an empty label spanned over the balance area, while
        // with no user or an administrator the balance label and a read-only balance cell are
        // shown.
        if(SBSesion.getInstance().getUsuario() != null && (SBSesion.getInstance().getUsuario() != null &&
                SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR)) {
            addToLabelMap(0, 2, "");
            addToSpanMap(0, 2, 3);
        }else {
            addToLabelMap(0, 2, " Saldo:");
            addToDataMap(0, 3, "saldo");
            addToNoEditableList(0, 3);
            addToLabelMap(0, 4, "");
        }
        addToLabelMap(1, 0, " Tipo Movimiento:");
        addToDataMap(1, 1, "tipo");
        addToLabelMap(1, 2, "");
        addToSpanMap(1, 1, 1);
        addToLabelMap(1, 3, " Número:");
        addToDataMap(1, 4, "numero");
        addToLabelMap(2, 0, " Nombre:");
        addToDataMap(2, 1, "nombre");
        addToSpanMap(2, 1, 2);
        addToLabelMap(2, 3, " Monto:");
        addToDataMap(2, 4, "monto");
        this.tipo = tipo;
        // Matches the three mapped form rows, 0 to 2, and is what getRowCount reports.
        rows = 3;
        // Must follow the assignment of this.tipo, because the movement-type combo is filtered by
        // it.
        setCellEditor(); 
        clearData();
    }

    public int getRowCount() {
        return rows;
    }

    @Override
    public Object getValueAt(int row, int column) {
        MovBanco operacion = getMovBanco();
        if (isLabelCell(row, column)) {
            return getLabelMap(row, column);
        }
        String dato = getDataMap(row, column);
        if (dato == null) {
            return null;
        }
        switch (dato) {
            case "cuenta":
                if (operacion.getCuenta() != null) {
                    return operacion.getCuenta().toString();
                }
                return null;
            case "tipo":
                if (operacion.getTipo() != null) {
                    return operacion.getTipo().toString();
                }
                return null;
            case "monto":
                // Income models show ingreso and every other TipoPago shows egreso, mirroring how
                // setValueAt stores the amount.
                if (tipo == TipoPago.INGRESO) {
                    return operacion.getIngreso();
                }
                return operacion.getEgreso();
            case "numero":
                return operacion.getNumero();
            case "nombre":
                return operacion.getNombre();
            case "saldo":
                return saldo;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        String dato = getDataMap(row, column);
        if (dato != null) {
            switch (dato) {
                case "cuenta":
                    // The value comes from the account combo, and the balance is recomputed for
                    // the new account at the movement date.
                    getMovBanco().setCuenta((Bancos)value);
                    setSaldoBanco();
                    break;
                case "tipo":
                    TipoMovBanco tipoMovB = (TipoMovBanco) value;
                    getMovBanco().setTipo(tipoMovB);
                    // A cheque goes to EN_COBRO with the next cheque number for the account, so a
                    // highest stored number of 41 gives 42. Every other type is COBRADO with
                    // number 1.
                    if (tipoMovB == TipoMovBanco.CHEQUE) {
                        getMovBanco().setEstado(TipoEstadoDoc.EN_COBRO);
                        getMovBanco().setNumero(obtenerNumDoc());
                    } else {
                        getMovBanco().setEstado(TipoEstadoDoc.COBRADO);
                        getMovBanco().setNumero(1L);
                    }
                    break;
                case "numero":
                    // Non-numeric input is ignored. The number is silently kept unchanged when no
                    // account is selected or the document already exists for that account and type.
                    Long num = Tools.numeroTexto(value);
                    Bancos cuenta = getMovBanco().getCuenta();
                    if (num != null && cuenta != null && !Tools.existeDocBanco(cuenta, num, getMovBanco().getTipo())) {
                        getMovBanco().setNumero(num);
                    }
                    break;
                case "nombre":
                    getMovBanco().setNombre(value.toString());
                    break;
                case "monto":
                    if (tipo == TipoPago.INGRESO) {
                        // The amount is parsed from the value's text and the other column is
                        // zeroed, so only one side is nonzero. Non-numeric text makes parseDouble
                        // throw before either setter runs, leaving the movement unchanged.
                        getMovBanco().setIngreso(Double.parseDouble(value.toString()));
                        getMovBanco().setEgreso(0.0);
                    } else {
                        getMovBanco().setIngreso(0.0);
                        getMovBanco().setEgreso(Double.parseDouble(value.toString()));
                    }
                    break;
            }
            // Fired for every mapped cell, including the balance cell, which no case handles.
            fireTableCellUpdated(row, column);
        }
    }

    @Override
    public void clearData() {
        super.clearData();
        // Reset first so that a movement with no account leaves the balance empty instead of the
        // previous account's value.
        saldo = null;
        // The date is set before setSaldoBanco because the balance is computed at that date.
        getMovBanco().setFecha(SistemaSTM.getInstance().getDate());
        setSaldoBanco();
    }
    
    public String getModelName() {
        return "DatosMovBanco";
    }

    public MovBanco getMovBanco() {
        return (MovBanco) super.getObject();
    }

    public void setMovBanco(MovBanco movbanco) {
        super.setObject(movbanco);
    }

    public void cambiarEtiqueta(int row, int col, String label) {
        setLabelMap(row, col, label);
    }

    public void cambiarID(int row, int col, String iddato) {
        setDataMap(row, col, iddato);
    }

    public void setCellEditor() {
        // Income models leave CHEQUE out of the type combo and all other models leave DEPOSITO
        // out. The account combo lists enabled accounts ordered by account name.
        cellEditor = new SpanCellEditor();
        EntityManager em = null;
        try {
            JComboBox combot = new JComboBox();
            for (TipoMovBanco tipoMov : TipoMovBanco.values()) {
                if (tipo == TipoPago.INGRESO) {
                    if (tipoMov != TipoMovBanco.CHEQUE) {
                        combot.addItem(tipoMov);
                    }
                } else if (tipoMov != TipoMovBanco.DEPOSITO) {
                    combot.addItem(tipoMov);
                }
            }
            em = DBM.getEntityManagerFactory().createEntityManager();
            Query qr = em.createQuery("SELECT b FROM Bancos b WHERE b.estado = :estado ORDER BY b.nombrecuenta", Bancos.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Bancos> cuentaslist = qr.getResultList();
            JComboBox comboc = new JComboBox();
            for(Bancos cuenta: cuentaslist) {
                comboc.addItem(cuenta);
            }
            // Both editors are installed only after both combos are built, so a failing account
            // query leaves neither cell with a combo editor.
            cellEditor.setEditor(0, 1, new DefaultCellEditor(comboc));
            cellEditor.setEditor(1, 1, new DefaultCellEditor(combot));
        } catch(Exception ex) {
            Logger.getLogger(MovBancoSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally {
            if(em != null)
                em.close();
        }      
    }

    /**
     * Returns the highest stored cheque number for the current account plus one. With no account,
     * no cheques or a failed query it returns 1.
     */
    private long obtenerNumDoc() {
        long num = 0;
        EntityManager em = null;
        try {
            if(getMovBanco().getCuenta() != null) {
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT MAX(m.numero) FROM MovBanco m WHERE m.idcuenta = :cuenta AND m.tipo = :tipo");
                qr.setParameter("cuenta", getMovBanco().getCuenta());
                qr.setParameter("tipo", TipoMovBanco.CHEQUE.getValue());
                if(qr.getSingleResult() != null)
                    num = (Long)qr.getSingleResult();
            }
        } catch(Exception ex) {
            Logger.getLogger(MovBancoSpanModel.class.getName()).log(Level.SEVERE, null, ex);
        }finally {
            if(em != null)
                em.close();
        }
        return num + 1;
    }

    private void setSaldoBanco() {
        // When the account or date is missing the cached balance is left as it was.
        if(getMovBanco().getCuenta() != null && getMovBanco().getFecha() != null)
            saldo = Tools.getSaldoBanco(getMovBanco().getCuenta(), getMovBanco().getFecha());
    }
    
}
