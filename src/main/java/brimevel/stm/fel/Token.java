package brimevel.stm.fel;

import java.io.Serializable;
import java.util.Date;

/**
 * A session token given by a certifier's login service, with the date it stops being valid.
 */
public class Token implements Serializable {

    private static final long serialVersionUID = 1L;
    private String token;
    private Date fechaven;

    public Token() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getFechaVen() {
        return fechaven;
    }

    public void setFechaVen(Date fecha) {
        this.fechaven = fecha;
    }
}
