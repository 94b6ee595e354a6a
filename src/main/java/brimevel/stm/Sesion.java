package brimevel.stm;

import brimevel.stm.ent.Terminales;
import brimevel.stm.ent.Usuarios;

/**
 * Holds the terminal and user of the current session; subclasses decide how both are stored.
 */
public abstract class Sesion {

    /**
     * @return the terminal
     */
    public abstract Terminales getTerminal();

    /**
     * @param terminal the terminal to set
     */
    public abstract void setTerminal(Terminales terminal);

    /**
     * @return the usuario
     */
    public abstract Usuarios getUsuario();

    /**
     * @param usuario the usuario to set
     */
    public abstract void setUsuario(Usuarios usuario);

}
