package brimevel.stm.fel;

import java.io.Serializable;

/**
 * One certifier a NIT is affiliated with, as the FEL service lists it. Not an entity: SBSesion
 * creates or completes the Certificadores row of the same id from it. The fields are filled from
 * the JSON of the service, whose keys carry the same names.
 */
public class CertificadorFEL implements Serializable {

    private static final long serialVersionUID = 1L;
    // The id is the TipoCertificador value of the certifier.
    private Integer idcertificador;
    private String nombre;
    private String nit;

    public CertificadorFEL() {
    }

    public Integer getIdcertificador() {
        return idcertificador;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNit() {
        return nit;
    }
}
