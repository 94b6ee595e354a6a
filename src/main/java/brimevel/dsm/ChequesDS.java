package brimevel.dsm;

import nescer.system.utl.NsrTools;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import brimevel.ent.MovBanco;

/**
 * Cheque data source for a bank movement. It yields a single record with the cheque's date, payee,
 * amount in figures and in words, and the account it is drawn on.
 */
public class ChequesDS implements JRDataSource {

    private final MovBanco movBanco;

    /**
     * Variable que se utiliza para regresar los registros.
     */
    private int indice = -1;

    /**
     * Monto del cheque en letras.
     */
    private final String montoenletras;

    /**
     * Símbolo de la moneda.
     */
    private String sm;

    /**
     * Crea la fuente de datos del cheque del movimiento bancario.
     * @param movbanco
     */
    public ChequesDS(MovBanco movbanco) {
        movBanco = movbanco;
        // The words use "quetzales" unless the operation carries its own currency, whose
        // description then replaces it, as the sale and operation printouts do.
        String enletras = NsrTools.getLetterOfNumber(movbanco.getEgreso(), "quetzales");
        sm = "Q";
        if (movbanco.getOperacion() != null && movbanco.getOperacion().getMoneda() != null) {
            enletras = enletras.replace("quetzales", movbanco.getOperacion().getMoneda().getDescripcion());
            sm = movbanco.getOperacion().getMoneda().getSimbolo();
        }
        montoenletras = enletras;
    }

    /**
     * Avanza al siguiente registro; el cheque es un solo registro.
     *
     * @return
     * @throws net.sf.jasperreports.engine.JRException
     */
    @Override
    public boolean next() throws JRException {
        return (++indice) < 1;
    }

    /**
     * Este método obtiene cada uno de los valores requeridos para el cheque.
     *
     * @param jrf
     * @return
     * @throws net.sf.jasperreports.engine.JRException
     */
    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        Object valor;
        switch (jrf.getName()) {
            case "fecha":
                valor = movBanco.getFecha();
                break;
            case "numero":
                valor = movBanco.getNumero();
                break;
            case "nombre":
                // The payee written on the cheque.
                valor = movBanco.getNombre();
                break;
            case "monto":
                // A cheque is always an egreso of the account.
                valor = movBanco.getEgreso();
                break;
            case "montoenletras":
                valor = montoenletras;
                break;
            case "descripcion":
                valor = movBanco.getDescripcion();
                break;
            case "cuenta":
                valor = movBanco.getCuenta().getNumero();
                break;
            case "nombrecuenta":
                valor = movBanco.getCuenta().getNombreCuenta();
                break;
            case "banco":
                valor = movBanco.getCuenta().getEntidad().getDescripcion();
                break;
            case "sm":
                valor = sm;
                break;
            default:
                valor = null;
        }
        return valor;
    }

}
