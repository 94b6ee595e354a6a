/*
 * Holds process-wide settings in one shared instance: decimal counts, the tax rate and its
 * multiplier, an image path, a default currency and a working date. getValorIVA scales an amount
 * by factoriva, so setFactorIVA must run before it. setDate reads the date from the database and
 * should run before guardarBitacora, which stamps each log entry with that date. guardarBitacora
 * then persists the entry through the inherited database manager.
 */
package brimevel.stm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import nescer.system.SystemDataManager;

import brimevel.stm.ent.Bitacora;
import brimevel.stm.ent.Monedas;
import brimevel.stm.ent.Terminales;
import brimevel.stm.ent.Usuarios;

@SuppressWarnings("unchecked")
public class SistemaSTM extends SystemDataManager {

    private Date date;
    private BigDecimal factoriva;
    private short decimalescan;
    private int decimalespre;
    private double iva;
    private String imgPath;
    private Monedas moneda;
    /**
     * Built eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static final SistemaSTM INSTANCE = new SistemaSTM();

    private SistemaSTM() {
    }

    public static SistemaSTM getInstance() {
        return INSTANCE;
    }

    public Short getDecimalesCan() {
        return decimalescan;
    }

    /**
     * The Short is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setDecimalesCan(Short value) {
        decimalescan = value;
    }

    public int getDecimalesPre() {
        return decimalespre;
    }

    public void setDecimalesPre(int value) {
        decimalespre = value;
    }

    public Double getIVA() {
        return this.iva;
    }

    public void setIVA(Double value) {
        this.iva = value;
    }

    public BigDecimal getFactorIVA() {
        return this.factoriva;
    }

    public void setFactorIVA(BigDecimal value) {
        this.factoriva = value;
    }

    /**
     * The double goes through its string form so the BigDecimal holds the digits the double
     * prints, then it is multiplied and rounded to 6 places half-even; e.g. 100.0 with factoriva
     * 0.12 gives 12.000000, returned as 12.0. Requires factoriva to be set.
     */
    public Double getValorIVA(Double valor) {
        BigDecimal value = new BigDecimal(valor.toString());
        value = value.multiply(factoriva).setScale(6, RoundingMode.HALF_EVEN);
        return value.doubleValue();
    }

    public String getImgPath() {
        return this.imgPath;
    }

    public void setImgPath(String value) {
        this.imgPath = value;
    }

    public Monedas getMoneda() {
        // There is no setter for moneda, so the first call creates this default and every later
        // call returns the same object.
        if (moneda == null) {
            moneda = new Monedas(0, "GTQ", "Q", "Quetzal", Boolean.TRUE);
        }
        return moneda;
    }
    
    @Override
    public void actionCommand(Object object) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * Sets the date from the database server, falling back to the local date.
     */
    public void setDate() {
        EntityManager em = this.getDataBaseManager().getEntityManagerFactory().createEntityManager();
        // The local clock value is assigned first so it stays in place when the query fails or
        // returns null.
        this.date = Calendar.getInstance().getTime();
        try {
            Query qr = em.createNativeQuery("SELECT CURRENT_DATE");
            Object result = qr.getSingleResult();
            if (result != null) {
                // The result is cast to Date, so a result of another type lands in the catch and
                // the local date is kept.
                this.date = (Date) result;
            }
        } catch (Exception ex) {
            Logger.getLogger(SistemaSTM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Closed in finally so the entity manager is released whether or not the query
            // succeeded.
            em.close();
        }
    }

    public void guardarBitacora(Usuarios usuario, Terminales terminal, Integer identidad, Class type, String descripcion) {
        // Nothing is logged when there is no user.
        if (usuario != null) {
            Bitacora bitacora = new Bitacora();
            // The date comes from setDate's stored value, which is null if setDate never ran,
            // while the time always comes from the local clock.
            bitacora.setFecha(getDate());
            bitacora.setHora(Calendar.getInstance().getTime());
            bitacora.setUsuario(usuario);
            bitacora.setTerminal(terminal);
            bitacora.setDescripcion(descripcion);
            bitacora.setIdEntidad(identidad);
            if (type != null) {
                bitacora.setType(type.getSimpleName());
            }
            // The id is requested from the database manager and assigned before the entity is
            // persisted.
            bitacora.setIbitacora(this.getDataBaseManager().getIdClass(Bitacora.class));
            this.getDataBaseManager().getJpaController(Bitacora.class).create(bitacora);
        }
    }

}
