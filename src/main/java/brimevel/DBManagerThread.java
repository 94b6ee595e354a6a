package brimevel;

import java.util.logging.Level;
import java.util.logging.Logger;

import brimevel.com.DBM;

/**
 * The start-up work run while the splash is shown: connecting to the database and loading the
 * system properties, which initStarBusiness expects ready.
 */
public class DBManagerThread extends Thread {

    public DBManagerThread() {
        super("DBManagerThread");
    }

    @Override
    public void run() {
        try {
            // Builds the EntityManagerFactory. Without lic.nsr it first shows the licence
            // activation dialog and ends the program if it is not completed.
            DBM.getInstance();
            // Reads the Propiedades and hands the database manager to SistemaSTM and SistemaPRD.
            // It needs the factory built above.
            Sistema.getInstance();
        } catch (Exception ex) {
            Logger.getLogger(DBManagerThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
