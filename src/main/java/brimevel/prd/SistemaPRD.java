package brimevel.prd;

import nescer.system.SystemDataManager;

/**
 * System singleton of the products part. Sistema hands it the shared database manager once the
 * properties are loaded; until then getDataBaseManager gives null.
 */
public class SistemaPRD extends SystemDataManager {

    private static final SistemaPRD INSTANCE = new SistemaPRD();

    private SistemaPRD() {
    }

    public static SistemaPRD getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionCommand(Object object) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
