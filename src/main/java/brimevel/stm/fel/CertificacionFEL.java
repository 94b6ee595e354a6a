package brimevel.stm.fel;

import java.io.Serializable;
import java.util.Date;

import brimevel.stm.ent.Certificadores;

/**
 * The answer of a certifier to a certification or an annulment (FEL electronic invoices): the
 * authorization number it gave, the certifier and the certification date. OperacionesJPA copies
 * the three of them to the reversal of an annulled operation.
 */
public class CertificacionFEL implements Serializable {

    private static final long serialVersionUID = 1L;
    private Certificadores certificador;
    private String autorizacion;
    private Date fecha;

    public CertificacionFEL() {
    }

    public Certificadores getCertificador() {
        return certificador;
    }

    public void setCertificador(Certificadores certificador) {
        this.certificador = certificador;
    }

    public String getAutorizacion() {
        return autorizacion;
    }

    public void setAutorizacion(String autorizacion) {
        this.autorizacion = autorizacion;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }
}
