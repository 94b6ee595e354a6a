package brimevel.stm.fel;

import java.io.Serializable;
import java.util.Date;

/**
 * The credentials a company uses with its certifier, as the FEL service hands them out: user,
 * token, API key and the date they expire. SBSesion copies them to the Empresas row. The fields
 * are filled from the JSON of the service, whose keys carry the same names.
 */
public class DatosCertificacion implements Serializable {

    private static final long serialVersionUID = 1L;
    private String usuario;
    private String token;
    private String apikey;
    private Date fechacrt;

    public DatosCertificacion() {
    }

    public String getUsuario() {
        return usuario;
    }

    public String getToken() {
        return token;
    }

    public String getApiKey() {
        return apikey;
    }

    public Date getFechaCrt() {
        return fechacrt;
    }
}
