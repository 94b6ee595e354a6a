/*
 * Static helpers for the application's stock, cash, bank and account modules, all read through JPA
 * entity managers from DBM's factory. Most queries open their own EntityManager, close it in
 * finally, log any exception and return a neutral default (0, false, null or an empty string)
 * instead of throwing. Balances are movement sums, income minus outgoings, cut off by the business
 * date, and sometimes also by the creation timestamp fechacr so a record's previous balance leaves
 * out itself and records entered after it. The price-tier, kardex and cost helpers change the
 * DetalleOperacion and KardexCostos objects they are given. Session and configuration come from
 * the SBSesion and Sistema singletons.
 */
package brimevel.utl;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import jxl.Cell;
import jxl.NumberCell;

import nescer.system.enu.TipoEstado;
import nescer.system.frm.MenuForm;
import nescer.system.utl.NsrTools;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.Inventario;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.alm.ent.OperacionesCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.alm.enu.TipoOperacion;
import brimevel.bns.DenominacionMoneda;
import brimevel.bns.DetalleOperacionBns;
import brimevel.bns.KardexCostos;
import brimevel.bns.OperacionBns;
import brimevel.bns.RegistroCr;
import brimevel.bns.ResultList;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.Localidades;
import brimevel.cli.ent.Ventas;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.Compras;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.Entidades;
import brimevel.ent.MovCaja;
import brimevel.ent.MovCuentaC;
import brimevel.ent.MovCuentaP;
import brimevel.ent.Proveedores;
import brimevel.enu.TipoEstadoDoc;
import brimevel.enu.TipoMovBanco;
import brimevel.frm.LoginForm;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.DetalleCombo;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoPrecio;
import brimevel.stm.ent.Certificadores;
import brimevel.stm.ent.Comisiones;
import brimevel.stm.ent.DatosVarios;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Empresas;
import brimevel.stm.ent.Frases;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.ent.Impuestos;
import brimevel.stm.ent.Monedas;
import brimevel.stm.ent.Permisos;
import brimevel.stm.ent.Terminales;
import brimevel.stm.ent.TiposClientes;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoGrupo;
import brimevel.stm.enu.TipoMetodoCosto;
import brimevel.stm.enu.TipoUsuario;

/**
 * Holds no fields, and every method is static, so calls share data only through the database and
 * the SBSesion and Sistema singletons.
 */
public class Tools {

    /**
     * The amount of a spreadsheet cell: the stored value of a number cell, whatever its format
     * shows (1234.5 for "1,234.50"), else its trimmed text parsed as a number.
     */
    public static double numeroCelda(Cell celda) {
        if (celda instanceof NumberCell) {
            return ((NumberCell) celda).getValue();
        }
        // Text cells reach this parse; an empty cell or text with thousands separators makes
        // parseDouble throw NumberFormatException, which goes to the caller uncaught.
        return Double.parseDouble(celda.getContents().trim());
    }

    /**
     * The whole number typed in a cell, or null, with a warning logged, when its text holds none,
     * a cleared cell included.
     */
    public static Long numeroTexto(Object value) {
        try {
            // String.valueOf turns null into "null", which fails to parse, so null input also
            // returns null; "42" gives 42, while "42.0" or " 42" give null.
            return Long.valueOf(String.valueOf(value));
        } catch (NumberFormatException ex) {
            // Logged at WARNING with the stack trace, so each unparsable cell adds one log entry.
            Logger.getLogger(Tools.class.getName()).log(Level.WARNING, null, ex);
            return null;
        }
    }

    /**
     * Este método devuelve el saldo actual de un producto en el almacén.
     * @param almacen referencia del almacén de almacenes
     * @param producto referencia del producto
     * @return cantidad del saldo actual
     */
    public static double getSaldoActual(Almacenes almacen, Productos producto){
        // Both dates null select the unbounded query in getSaldoAlmacen, summing every movement
        // ever recorded for this product in this warehouse.
        return getSaldoAlmacen(almacen, producto, null, null);
    }
    
    /**
     * Este método devuelve el saldo de un producto en un intervalo de tiempo.
     * @param almacen referencia del almacén de almacenes
     * @param producto referencia del producto
     * @param fecha fecha final del saldo
     * @return cantidad del saldo actual
     */
    public static double getSaldoFecha(Almacenes almacen, Productos producto,
            Date fecha){
        // Only the date is set, so the query counts lines whose operation date is on or before
        // fecha, inclusive of that instant.
        return getSaldoAlmacen(almacen, producto, fecha, null);
    }
    
    /**
     * Este método devuelve el saldo de un producto en un intervalo de tiempo.
     * @param producto referencia del producto
     * @param operacion referencia de la operación
     * @return cantidad del saldo actual
     */
    public static double getSaldoAnterior(Productos producto,
            OperacionesAlmacen operacion){
        // Passing the operation's creation time adds fechacr < that time, so lines of this
        // operation and of any operation entered after it are excluded even when they share the
        // same business date.
        return getSaldoAlmacen(operacion.getAlmacen(), producto,
                operacion.getFecha(), operacion.getFechaCr());
    }
    
    /**
     * Este método devuelve el saldo anterior del día seleccionado de un
     * producto en un intervalo de tiempo.
     * @param almacen referencia del almacén de almacenes
     * @param producto referencia del producto
     * @param fecha fecha de la operación
     * @return cantidad del saldo actual
     */
    public static double getSaldoAnterior(Almacenes almacen, Productos producto,
            Date fecha){
        // Stepping the calendar back one day moves the inclusive cut-off to the same time on the
        // previous day; a date at midnight therefore gives the balance at the close of the day
        // before.
        Calendar fechaanterior = new GregorianCalendar();
        fechaanterior.setTime(fecha);
        fechaanterior.add(Calendar.DAY_OF_MONTH, -1);
        return getSaldoAlmacen(almacen, producto, fechaanterior.getTime(), null);
    }
    
    /**
     * Este método devuelve el saldo de un producto en un almacén en un intervalo 
     * de tiempo.
     * @param almacen referencia del almacén de almacenes
     * @param producto referencia del producto
     * @param fecha fecha final del saldo
     * @return cantidad del saldo actual
     */
    private static double getSaldoAlmacen(Almacenes almacen, Productos producto,
            Date fecha, Date fechacr){
        // Each call gets a fresh manager, so results reflect committed data rather than any cached
        // entities of the caller.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        // Starts at zero so a failed query still returns 0 from the final return.
        Double saldo = 0d;
        try{
            Query qr;
            // Branch choice: no dates gives the full total, fechacr set adds both date and
            // creation cut-offs, and a date alone gives the inclusive date cut-off; fechacr is
            // never used without fecha by the shown callers.
            if (fechacr == null && fecha == null)
                qr = em.createQuery(
                        "SELECT SUM(d.entrada) - SUM(d.salida) FROM DetalleOperacion d "
                        + "WHERE d.idproducto = :producto AND "
                        + "d.idoperacion.idalmacen = :almacen");
            else if (fechacr != null){
                qr = em.createQuery(
                    "SELECT SUM(d.entrada) - SUM(d.salida) FROM DetalleOperacion d "
                    + "WHERE d.idproducto = :producto AND "
                    + "d.idoperacion.idalmacen = :almacen AND "
                    + "d.idoperacion.fecha <= :fecha AND "
                    + "d.idoperacion.fechacr < :fechacr");
                qr.setParameter("fechacr", fechacr);
                qr.setParameter("fecha", fecha);
            }
            else{
                qr = em.createQuery(
                        "SELECT SUM(d.entrada) - SUM(d.salida) FROM DetalleOperacion d "
                        + "WHERE d.idproducto = :producto AND "
                        + "d.idoperacion.idalmacen = :almacen AND "
                        + "d.idoperacion.fecha <= :fecha");
                qr.setParameter("fecha", fecha);
            }
            qr.setParameter("producto", producto);
            qr.setParameter("almacen", almacen);
            // JPQL SUM over no matching rows yields null, which is the case of a product never
            // moved in this warehouse.
            saldo = (Double) qr.getSingleResult();
            // Only the non-null path goes through NsrTools.getDoubleValue with the unit's decimal
            // count; the zero path returns plain 0.
            if (saldo != null)
                return NsrTools.getDoubleValue(saldo.toString(), producto.getUnidad().getDecimales());
            else
                saldo = 0d;
        }
        catch(Exception ex){
            // If the failure happens after the sum was read, for example a product without a unit,
            // the unprocessed sum is returned instead of 0.
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return saldo;
    }
    
    /**
     * Este método devuelve el saldo o monto actual de un caja con base en
     * los movimientos que se realizaron.
     * @param caja caja que contiene a la caja de las operaciones
     * @return monto total de las entradas y salidas
     */
    public static Double getSaldoCaja(Cajas caja, Date fecha){
        // ondate true selects fecha <= date, so movements dated exactly at the given instant are
        // included.
        return getSaldoCaja(null, caja, fecha, true);
    }
    
    /**
     * Este método devuelve el saldo o monto actual de un caja en una fecha
     * determinada.
     * @param movcaja referencia del movimiento de caja
     * @return monto total de las entradas y salidas
     */
    public static Double getSaldoCaja(MovCaja movcaja){
        // The movement branch wins over ondate, so the false here has no effect; the cut-off comes
        // from the movement's own date and its operation's creation time.
        return getSaldoCaja(movcaja, movcaja.getCaja(), movcaja.getFecha(), false);
    }
    
    /**
     * Este método devuelve el saldo de una caja en una fecha anterior a la 
     * indicada.
     * @param caja caja que contiene a la caja de las operaciones
     * @param fecha fecha de la operación
     * @return monto de las entradas y salidas anteriores
     */
    public static Double getSaldoCajaAnt(Cajas caja, Date fecha){
        // ondate false selects the strict fecha < date query, leaving out movements at the given
        // instant.
        return getSaldoCaja(null, caja, fecha, false);
    }
    
    /**
     * Este método devuelve el saldo o monto actual de un caja con base en
     * los movimientos que se realizaron.
     * @param movcaja referencia del movimiento de caja
     * @param caja caja que contiene a la caja de las operaciones
     * @param fecha fecha de la operación
     * @param ondate si esta activo se devuelve el saldo en la fecha
     * @return monto total de las entradas y salidas
     */
    private static Double getSaldoCaja(MovCaja movcaja, Cajas caja, Date fecha, boolean ondate){
        Double saldo = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            em.clear();
            Query qr;
            // Branch priority: a movement gives the balance just before it was entered; otherwise
            // ondate picks inclusive or strict date filtering.
            if (movcaja != null){
                qr = em.createQuery(
                        "SELECT SUM(m.ingreso) - SUM(m.egreso) FROM MovCaja m WHERE "
                        + "m.idcaja = :caja AND m.fecha <= :fecha AND "
                        + "m.idoperacion.fechacr < :fechacr");
                // A movement with no operation fails here; the exception is logged and 0 is
                // returned.
                qr.setParameter("fechacr", movcaja.getOperacion().getFechaCr());
            }
            else if (ondate)
                qr = em.createQuery(
                        "SELECT SUM(m.ingreso) - SUM(m.egreso) FROM MovCaja m WHERE "
                        + "m.idcaja = :caja AND m.fecha <= :fecha");
            else
                qr = em.createQuery(
                        "SELECT SUM(m.ingreso) - SUM(m.egreso) FROM MovCaja m WHERE "
                        + "m.idcaja = :caja AND m.fecha < :fecha");
            qr.setParameter("fecha", fecha);
            qr.setParameter("caja", caja);
            saldo = (Double) qr.getSingleResult();
            if (saldo != null){
                // Going through the string form and rounding HALF_EVEN to two places: 10.005
                // becomes 10.00 and 10.015 becomes 10.02, removing binary noise from the summed
                // doubles.
                BigDecimal bigsaldo = new BigDecimal(saldo.toString()).setScale(2, RoundingMode.HALF_EVEN);
                saldo = bigsaldo.doubleValue();
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        // Null covers both an empty sum and a failed query, so callers never receive null.
        if (saldo != null)
            return saldo;
        else
            return 0d;
    }

    /**
     * Cash balance before a given cash operation, split by payment document: a null class counts
     * only movements without a payment document, otherwise only those whose document is of that
     * entity type; it uses the same date and creation cut-offs as the movement form of
     * getSaldoCaja and the same two-decimal rounding.
     */
    public static Double getSaldoCorte(OperacionesCaja operacion, Class dclass){
        Double saldo = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr;
            if (dclass == null){
                // Here the difference is taken per row inside SUM, rather than as SUM(ingreso)
                // minus SUM(egreso) as in getSaldoCaja.
                qr = em.createQuery("SELECT SUM(m.ingreso - m.egreso) FROM MovCaja m WHERE "
                    + "m.idcaja = :caja AND m.iddocpago IS NULL AND "
                    + "m.fecha <= :fecha AND m.idoperacion.fechacr < :fechacr");
            }
            else{
                qr = em.createQuery("SELECT SUM(m.ingreso - m.egreso) FROM MovCaja m WHERE "
                    + "m.idcaja = :caja AND TYPE(m.iddocpago) = :type AND "
                    + "m.fecha <= :fecha AND m.idoperacion.fechacr < :fechacr");
                // TYPE() compares the stored entity type with the class given, so a subclass of
                // dclass is not matched.
                qr.setParameter("type", dclass);
            }
            qr.setParameter("fechacr", operacion.getFechaCr());
            qr.setParameter("fecha", operacion.getFecha());
            qr.setParameter("caja", operacion.getCaja());
            saldo = (Double) qr.getSingleResult();
            if (saldo != null){
                BigDecimal bigsaldo = new BigDecimal(saldo.toString()).setScale(2, RoundingMode.HALF_EVEN);
                saldo = bigsaldo.doubleValue();
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        // Empty or failed queries return 0 rather than null.
        if (saldo == null)
            saldo = 0d;
        return saldo;
    }
    
    /**
     * Latest cash cut of the box with no date bound.
     */
    public static RegistroCr getCorteCaja(Cajas caja){
        return getCorteCaja(null, caja, null);
    }
    
    /**
     * Latest cash cut of the operation's box entered before that operation.
     */
    public static RegistroCr getCorteCaja(OperacionesCaja operacion){
        return getCorteCaja(operacion, null, null);
    }

    /**
     * Latest cash cut of the box dated on or before the given date.
     */
    public static RegistroCr getCorteCaja(Cajas caja, Date fecha){
        return getCorteCaja(null, caja, fecha);
    }
    
    /**
     * Finds the most recently created operated cash operation whose description contains "Corte de
     * Caja", and returns its id, date and creation time as a RegistroCr, or null when none matches
     * or the query fails. The operation, date and plain forms differ only in the extra cut-offs
     * they apply.
     */
    private static RegistroCr getCorteCaja(OperacionesCaja operacion,
            Cajas caja, Date fecha){
        RegistroCr registro = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr;
            if (operacion != null){
                // Both fecha <= and fechacr < are required, so a cut entered after the given
                // operation is skipped even when its business date is earlier.
                qr = em.createQuery("SELECT o.idoperacion, (o.fecha), o.fechacr FROM OperacionesCaja o WHERE "
                    + "o.idcaja = :caja AND o.descripcion LIKE :descrip AND "
                    + "o.fecha <= :fecha AND o.fechacr < :fechacr AND "
                    + "o.estado = :estado GROUP BY o.idoperacion, o.fechacr "
                        + "ORDER BY o.fechacr DESC");
                qr.setParameter("caja", operacion.getCaja());
                qr.setParameter("fecha", operacion.getFecha());
                qr.setParameter("fechacr", operacion.getFechaCr());
            }
            else if (fecha != null){
                // This branch reads MAX(o.fecha) where the other two read the plain date; with
                // grouping by operation id each group holds a single operation.
                qr = em.createQuery("SELECT o.idoperacion, MAX(o.fecha), o.fechacr FROM OperacionesCaja o WHERE "
                    + "o.idcaja = :caja AND o.descripcion LIKE :descrip AND "
                    + "o.fecha <= :fecha AND o.estado = :estado GROUP BY "
                        + "o.idoperacion, o.fechacr ORDER BY o.fechacr DESC");
                qr.setParameter("caja", caja);
                qr.setParameter("fecha", fecha);
            }
            else{
                qr = em.createQuery("SELECT o.idoperacion, (o.fecha), o.fechacr FROM OperacionesCaja o WHERE "
                    + "o.idcaja = :caja AND o.descripcion LIKE :descrip AND "
                        + "o.estado = :estado GROUP BY o.idoperacion, o.fechacr "
                        + "ORDER BY o.fechacr DESC");
                qr.setParameter("caja", caja);
            }
            // The pattern has wildcards on both sides, so the phrase may appear anywhere in the
            // description.
            qr.setParameter("descrip", "%Corte de Caja%");
            qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
            // Combined with ORDER BY fechacr DESC, only the last-created matching cut is fetched.
            qr.setMaxResults(1);
            List<Object[]> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()){
                // The casts expect the id column as Integer and both date columns as Date; other
                // mapped types would land in the catch and return null.
                registro = new RegistroCr((Integer) resultlist.get(0)[0],
                    (Date) resultlist.get(0)[1], (Date) resultlist.get(0)[2]);
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return registro;
    }

    /**
     * Bank balance including movements dated at the given instant.
     */
    public static Double getSaldoBanco(Bancos cuenta, Date fecha){
        return getSaldoBanco(cuenta, fecha, true);
    }
    
    /**
     * Bank balance of everything strictly before the given instant, for an opening figure.
     */
    public static Double getSaldoBancoAnt(Bancos cuenta, Date fecha){
        return getSaldoBanco(cuenta, fecha, false);
    }
    
    private static Double getSaldoBanco(Bancos cuenta, Date fecha,
            boolean ondate){
        // Zero default covers both an empty sum and a failed query.
        Double saldo = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr;
            if (ondate)
                qr = em.createQuery("SELECT SUM(m.ingreso) - SUM(m.egreso) "
                            + "FROM MovBanco m WHERE m.idcuenta = :cuenta "
                            + "AND m.fecha <= :fecha");
            else
                qr = em.createQuery("SELECT SUM(m.ingreso) - SUM(m.egreso) "
                            + "FROM MovBanco m WHERE m.idcuenta = :cuenta "
                            + "AND m.fecha < :fecha");
            qr.setParameter("cuenta", cuenta);
            qr.setParameter("fecha", fecha);
            saldo = (Double) qr.getSingleResult();
            if (saldo == null)
                saldo = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return saldo;
    }

    /**
     * True when the bank account already holds a movement with this number and type, which lets
     * callers reject a duplicate document number before saving.
     */
    public static boolean existeDocBanco(Bancos cuenta, Long numero, 
            TipoMovBanco tipo){
        boolean existe = false;
        EntityManager em = null;
        try{
            // A null account or number returns false without opening a manager, so finally checks
            // em for null before closing it.
            if (cuenta != null && numero != null){
                em = DBM.getEntityManagerFactory().createEntityManager();
                // Only the emptiness of the result is used; the selected operation id is typed as
                // String but never read.
                Query qr = em.createQuery("SELECT m.idoperacion.idoperacion FROM MovBanco m "
                    + "WHERE m.idcuenta = :cuenta AND "
                    + "m.numero = :numero AND m.tipo = :tipo", String.class);
                qr.setParameter("cuenta", cuenta);
                qr.setParameter("numero", numero);
                // A null tipo throws here; the exception is logged and false is returned.
                qr.setParameter("tipo", tipo.getValue());
                List<String> resultlist = qr.getResultList();
                if (!resultlist.isEmpty())
                    existe = true;
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            if (em != null)
                em.close();
        }
        return existe;
    }

    /**
     * Total paid on a supplier account up to and including the given date.
     */
    public static Double getPagoCuentaP(CuentaProveedores cuenta, Date fecha){
        return getPagoCuentaP(cuenta, fecha, true, null);
    }
    
    /**
     * With fechacr given, the query uses <=, so the movement itself and anything created at the
     * same instant are included, unlike the strict < used by the balance helpers above.
     */
    public static Double getPagoCuentaP(MovCuentaP movcuenta){
        return getPagoCuentaP(movcuenta.getCuenta(), movcuenta.getFecha(),
                true, movcuenta.getOperacion().getFechaCr());
    }
    
    /**
     * Sum of account movement amounts up to a date, optionally also bounded by creation time.
     */
    private static Double getPagoCuentaP(CuentaProveedores cuenta, Date fecha,
            boolean ondate, Date fechacr){
        Double monto = 0d;
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(fecha);
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            // Only ondate false moves the cut-off back one day; both public overloads pass true,
            // so the shift never happens through them.
            if (!ondate)
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            Query qr;
            if (fechacr != null){
                qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaP m "
                        + "WHERE m.idcuenta = :cuenta AND "
                        + "m.fecha <= :fecha AND "
                        + "m.idoperacion.fechacr <= :fechacr");
                qr.setParameter("fechacr", fechacr);
            }
            else
                qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaP m "
                        + "WHERE m.idcuenta = :cuenta AND m.fecha <= :fecha");
            qr.setParameter("cuenta", cuenta);
            // The calendar value is bound, so a shifted date takes effect only here.
            qr.setParameter("fecha", calendar.getTime());
            monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return monto;
    }

    /**
     * Customer-side twin of getPagoCuentaP, with the same inclusive date cut-off.
     */
    public static Double getPagoCuentaC(CuentaClientes cuenta, Date fecha){
        return getPagoCuentaC(cuenta, fecha, true, null);
    }
    
    /**
     * Like the supplier version, includes the movement itself through the <= creation cut-off.
     */
    public static Double getPagoCuentaC(MovCuentaC movcuenta){
        return getPagoCuentaC(movcuenta.getCuenta(), movcuenta.getFecha(), 
                true, movcuenta.getOperacion().getFechaCr());
    }
    
    /**
     * Same steps as the supplier version over MovCuentaC.
     */
    private static Double getPagoCuentaC(CuentaClientes cuenta, Date fecha,
            boolean ondate, Date fechacr){
        Double monto = 0d;
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(fecha);
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            if (!ondate)
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            Query qr;
            if (fechacr != null){
                qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaC m "
                        + "WHERE m.idcuenta = :cuenta AND "
                        + "m.fecha <= :fecha AND "
                        + "m.idoperacion.fechacr <= :fechacr");
                qr.setParameter("fechacr", fechacr);
            }
            else
                qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaC m "
                        + "WHERE m.idcuenta = :cuenta AND m.fecha <= :fecha");
            qr.setParameter("cuenta", cuenta);
            qr.setParameter("fecha", calendar.getTime());
            monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return monto;
    }
    
    /**
     * Sum of a supplier's account movements paid by bank cheques whose bank movement is still
     * EN_COBRO, across all of that supplier's accounts.
     */
    public static Double getPagosEnCobro(Proveedores proveedor){
        Double monto = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            // Native SQL pairs each account movement with its bank movement on the operation id
            // plus the orden column, so each line matches the bank entry of the same position.
            Query qr = em.createNativeQuery("SELECT SUM(m.monto) "
                    + "FROM movcuentap m INNER JOIN cuentaproveedores c "
                    + "ON m.idcuenta = c.idcuenta "
                    + "INNER JOIN movbanco b ON m.idoperacion = b.idoperacion "
                    + "AND m.orden = b.orden WHERE c.idproveedor = ? AND "
                    + "b.tipo = ? AND b.estado = ?");
            qr.setParameter(1, proveedor.getIdproveedor());
            qr.setParameter(2, TipoMovBanco.CHEQUE.getValue());
            qr.setParameter(3, TipoEstadoDoc.EN_COBRO.getValue());
            monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return monto;
    }
    
    /**
     * Same cheque-in-collection sum limited to one supplier account, without the join to
     * cuentaproveedores.
     */
    public static Double getPagosEnCobro(CuentaProveedores cuenta){
        Double monto = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createNativeQuery("SELECT SUM(m.monto) "
                    + "FROM movcuentap m INNER JOIN movbanco b "
                    + "ON m.idoperacion = b.idoperacion AND m.orden = b.orden "
                    + "WHERE m.idcuenta = ? AND b.tipo = ? AND b.estado = ?");
            qr.setParameter(1, cuenta.getIdcuenta());
            qr.setParameter(2, TipoMovBanco.CHEQUE.getValue());
            qr.setParameter(3, TipoEstadoDoc.EN_COBRO.getValue());
            monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return monto;
    }
    
    /**
     * Sum of a customer's account movements whose cash movement carries a payment document still
     * EN_COBRO, across all of the customer's accounts.
     */
    public static Double getPagosEnCobro(Clientes cliente){
        Double monto = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createNativeQuery("SELECT SUM(m.monto) "
                    + "FROM movcuentac m INNER JOIN cuentaclientes c "
                    + "ON m.idcuenta = c.idcuenta "
                    + "INNER JOIN movcaja mc ON m.idoperacion = mc.idoperacion AND m.orden = mc.orden "
                    + "INNER JOIN documentospago d ON mc.iddocpago = d.iddocpago "
                    + "WHERE c.idcliente = ? AND d.estado = ? AND d.DTYPE <> ?");
            qr.setParameter(1, cliente.getIdcliente());
            qr.setParameter(2, TipoEstadoDoc.EN_COBRO.getValue());
            // Rows whose DTYPE column equals NotasCreditoC are excluded from the sum.
            qr.setParameter(3, "NotasCreditoC");
            monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return monto;
    }
    
    /**
     * Same in-collection sum for one customer account, joining movements to cash movements on
     * operation id and orden.
     */
    public static Double getPagosEnCobro(CuentaClientes cuenta){
        Double monto = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createNativeQuery("SELECT SUM(m.monto) FROM movcuentac m "
                    + "INNER JOIN movcaja c ON m.idoperacion = c.idoperacion "
                    + "AND m.orden = c.orden "
                    + "INNER JOIN documentospago d ON c.iddocpago = d.iddocpago "
                    + "WHERE m.idcuenta = ? AND d.estado = ? AND d.DTYPE <> ?");
            qr.setParameter(1, cuenta.getIdcuenta());
            qr.setParameter(2, TipoEstadoDoc.EN_COBRO.getValue());
            qr.setParameter(3, "NotasCreditoC");
            monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return monto;
    }
    
    /**
     * Total of all movements over every account of a supplier, returned without rounding, unlike
     * the one-account forms below.
     */
    public static Double getPagosCuenta(Proveedores proveedor){
        Double monto = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaP m JOIN "
                    + "CuentaProveedores c ON m.idcuenta = c WHERE "
                    + "c.idproveedor = :proveedor");
            qr.setParameter("proveedor", proveedor);
            monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return monto;
    }
    
    /**
     * Total paid on one supplier account, rounded HALF_UP to two places, so 12.345 becomes 12.35.
     */
    public static Double getPagosCuenta(CuentaProveedores cuenta){
        // BigDecimal.ZERO as the start value makes a failed query return 0.0.
        BigDecimal result = BigDecimal.ZERO;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaP m WHERE "
                + "m.idcuenta = :cuenta");
            qr.setParameter("cuenta", cuenta);
            Double monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
            result = new BigDecimal(monto.toString()).setScale(2, RoundingMode.HALF_UP);
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return result.doubleValue();
    }
    
    /**
     * Total paid over all of a customer's accounts, rounded HALF_UP to two places.
     */
    public static Double getPagosCuenta(Clientes cliente){
        BigDecimal result = BigDecimal.ZERO;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaC m JOIN "
                    + "CuentaClientes c ON m.idcuenta = c WHERE "
                    + "c.idcliente = :cliente");
            qr.setParameter("cliente", cliente);
            Double monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
            result = new BigDecimal(monto.toString()).setScale(2, RoundingMode.HALF_UP);
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return result.doubleValue();
    }
    
    /**
     * Total paid on one customer account, rounded HALF_UP to two places.
     */
    public static Double getPagosCuenta(CuentaClientes cuenta){
        BigDecimal result = BigDecimal.ZERO;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaC m WHERE "
                + "m.idcuenta = :cuenta");
            qr.setParameter("cuenta", cuenta);
            Double monto = (Double) qr.getSingleResult();
            if (monto == null)
                monto = 0d;
            result = new BigDecimal(monto.toString()).setScale(2, RoundingMode.HALF_UP);
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return result.doubleValue();
    }
    
    /**
     * Counts the customer's accounts that still have an amount owed, judged as account amount
     * minus the sum of its movements.
     */
    public static int getCuentasPendientesC(Clientes cliente){
        int count = 0;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            // The LEFT JOIN keeps accounts without movements; their sum is null and they count
            // with their full amount.
            Query qr = em.createQuery("SELECT c, SUM(m.monto) FROM CuentaClientes c LEFT JOIN "
                    + "MovCuentaC m ON c = m.idcuenta WHERE "
                    + "c.idcliente = :cliente GROUP BY c");
            qr.setParameter("cliente", cliente);
            List<Object[]> resultlist = (List<Object[]>) qr.getResultList();
            double saldo;
            for (Object[] object : resultlist){
                CuentaClientes cuenta = (CuentaClientes) object[0];
                saldo = 0d;
                if (object[1] != null){
                    saldo = (Double) object[1];
                }
                // Example: an account of 500 with 200 paid leaves 300, which is counted; one fully
                // paid leaves 0 and is not.
                saldo = cuenta.getMonto() - saldo;
                if (saldo > 0)
                    count++;
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return count;
    }

    /**
     * Customer's outstanding total: the sum of account amounts minus the sum of all movements on
     * those accounts.
     */
    public static double getSaldoCuentaC(Clientes cliente){
        double saldo = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            // Movements are summed per account in the subquery first, so an account with several
            // movements joins once and its amount is not multiplied; accounts of 500 and 300 with
            // 200 paid on the first give 800 − 200 = 600.
            Query qr = em.createNativeQuery("SELECT SUM(c.monto), SUM(m.monto) "
                + "FROM cuentaclientes c LEFT JOIN(SELECT SUM(monto) monto, "
                    + "idcuenta FROM movcuentac GROUP BY idcuenta) m "
                    + "ON c.idcuenta = m.idcuenta "
                    + "WHERE idcliente = ?1");
            qr.setParameter(1, cliente.getIdcliente());
            List<Object[]> resultlist = qr.getResultList();
            // The aggregate without GROUP BY returns one row; with no accounts both sums are null
            // and the result stays 0.
            if (!resultlist.isEmpty()){
                if (resultlist.get(0)[0] != null)
                    saldo = (Double) resultlist.get(0)[0];
                if (resultlist.get(0)[1] != null)
                    saldo = saldo - (Double) resultlist.get(0)[1];
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return saldo;
    }
    
    /**
     * Returns, in valor1, the original amounts and, in valor2, the remaining balances of the
     * customer's accounts that still owe something.
     */
    public static ResultList getSaldosCuentaC(Clientes cliente){
        ResultList saldos = new ResultList();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            // Accounts whose remaining balance is not above zero are dropped before summing:
            // accounts of 500 with 200 paid and 300 fully paid give valor1 500 and valor2 300.
            Query qr = em.createNativeQuery("SELECT SUM(tb.monto), SUM(tb.saldo) FROM "
                    + "(SELECT c.idcuenta, c.monto, CASE WHEN SUM(m.monto) IS NULL "
                    + "THEN c.monto ELSE (c.monto - SUM(m.monto)) END saldo "
                    + "FROM cuentaclientes c LEFT JOIN movcuentac m "
                    + "ON c.idcuenta = m.idcuenta WHERE c.idcliente = ?1 GROUP BY c.idcuenta, "
                    + "c.monto) tb WHERE tb.saldo > 0");
            qr.setParameter(1, cliente.getIdcliente());
            List<Object[]> resultlist = qr.getResultList();
            // Nulls leave the matching ResultList values at whatever the new instance holds.
            if (!resultlist.isEmpty()){
                if (resultlist.get(0)[0] != null)
                    saldos.setValor1((Double) resultlist.get(0)[0]);
                if (resultlist.get(0)[1] != null)
                    saldos.setValor2((Double) resultlist.get(0)[1]);
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return saldos;
    }
    
    /**
     * Remaining balance of the movement's account just before this movement: the account amount
     * minus earlier movements, where earlier means dated on or before it and created strictly
     * before it.
     */
    public static Double getSaldoAnteriorCuentaC(MovCuentaC movcuenta){
        Double result = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery("SELECT SUM(m.monto) FROM MovCuentaC m "
                    + "WHERE m.idcuenta = :cuenta AND m.fecha <= :fecha "
                    + "AND m.idoperacion.fechacr < :fechacr");
            qr.setParameter("cuenta", movcuenta.getCuenta());
            qr.setParameter("fecha", movcuenta.getFecha());
            qr.setParameter("fechacr", movcuenta.getOperacion().getFechaCr());
            result = (Double) qr.getSingleResult();
            if (result == null)
                result = 0d;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        // Runs outside the try, so an account of 1000 with 300 earlier gives 700; a failed query
        // leaves 0 and returns the full account amount, and a null account throws here.
        result = movcuenta.getCuenta().getMonto() - result;
        return result;
    }

    /**
     * Authorization check for any user type.
     */
    public static boolean validarUsuario(String mensaje){
        return validarUsuario(null, mensaje);
    }
    
    /**
     * Returns true when no one is logged in, or when tipo is given and the current user is not of
     * that type, so a non-null tipo limits the check to users of that type.
     */
    public static boolean validarUsuario(TipoUsuario tipo, String mensaje){
        if (SBSesion.getInstance().getUsuario() == null)
            return true;
        if (tipo != null)
            if (SBSesion.getInstance().getUsuario().getGrupo().getTipo() != tipo)
                return true;
        boolean validar = false;
        // Administrators and supervisors pass at once; anyone else must have an administrator or
        // supervisor sign in on a LoginForm.
        if (SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR &&
                SBSesion.getInstance().getUsuario().getGrupo().getTipo() != TipoUsuario.SUPERVISOR){
            // LoginForm is built with mode 2 and shown centred on the screen.
            LoginForm loguin = new LoginForm(null, true, 2);
            loguin.setLocationRelativeTo(null);
            loguin.setVisible(true);
            // Closing the form without completing it leaves validar false and shows no message.
            if (loguin.isDone()){
                // A sign-in by a user who is neither administrator nor supervisor shows mensaje as
                // a warning and also returns false.
                if (loguin.getUsuario().getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR &&
                        loguin.getUsuario().getGrupo().getTipo() != TipoUsuario.SUPERVISOR)
                    JOptionPane.showMessageDialog(null, mensaje, "Validar Usuario",
                        JOptionPane.WARNING_MESSAGE);
                else
                    validar = true;
            }
            loguin.dispose();
        }
        else
            validar = true;
        return validar;
    }

    /**
     * Builds a new list on every call with twelve denominations, from id 12 for 200 down to id 1
     * for 0.01, largest first, so a caller may change the objects without affecting later calls.
     */
    public static List<DenominacionMoneda> getDenominacionList(){
        List<DenominacionMoneda> denominacionlist = new ArrayList<>();
        DenominacionMoneda denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(12);
        denominacion.setDescripcion(" Q 200.00");
        denominacion.setValor(200D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(11);
        denominacion.setDescripcion(" Q 100.00");
        denominacion.setValor(100D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(10);
        denominacion.setDescripcion(" Q 50.00");
        denominacion.setValor(50D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(9);
        denominacion.setDescripcion(" Q 20.00");
        denominacion.setValor(20D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(8);
        denominacion.setDescripcion(" Q 10.00");
        denominacion.setValor(10D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(7);
        denominacion.setDescripcion(" Q 5.00");
        denominacion.setValor(5D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(6);
        denominacion.setDescripcion(" Q 1.00");
        denominacion.setValor(1D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(5);
        denominacion.setDescripcion(" Q 0.50");
        denominacion.setValor(0.50D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(4);
        denominacion.setDescripcion(" Q 0.25");
        denominacion.setValor(0.25D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(3);
        denominacion.setDescripcion(" Q 0.10");
        denominacion.setValor(0.10D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(2);
        denominacion.setDescripcion(" Q 0.05");
        denominacion.setValor(0.05D);
        denominacionlist.add(denominacion);
        denominacion = new DenominacionMoneda();
        denominacion.setIddenominacion(1);
        denominacion.setDescripcion(" Q 0.01");
        denominacion.setValor(0.01D);
        denominacionlist.add(denominacion);
        return denominacionlist;
    }
    
    /**
     * Linear search over a fresh list; any id outside 1 to 12 returns null.
     */
    public static DenominacionMoneda getDenominacion(int id){
        List<DenominacionMoneda> denominacionlist = getDenominacionList();
        for (DenominacionMoneda dmoneda : denominacionlist){
            if (dmoneda.getIddenominacion() == id)
                return dmoneda;
        }
        return null;
    }

    /**
     * Highest cost ever recorded on an operation line for the product, over all warehouses; 0 when
     * none.
     */
    public static double getCostoMayor(Productos producto){
        double costo = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery("SELECT MAX(d.costo) FROM DetalleOperacion d "
                + "WHERE d.idproducto = :producto");
            qr.setParameter("producto", producto);
            Object result = qr.getSingleResult();
            if (result != null)
                costo = (Double) result;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return costo;
    }
    
    /**
     * Stock on hand from the Inventario table: the total of all warehouses when almacen is null,
     * otherwise that warehouse's row.
     */
    public static double getExistencia(Almacenes almacen, Productos producto){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        double existencia = 0d;
        try{
            // Services have no stock and return 0 without a query.
            if (!(producto instanceof Servicios)){
                Query qr;
                if (almacen == null){
                    // Grouping by product makes the query return no rows rather than a single null
                    // row when the product has no inventory, so the isEmpty check below covers
                    // that case.
                    qr = em.createQuery(
                        "SELECT SUM(i.cantidad) FROM Inventario i WHERE "
                        + "i.idproducto = :producto GROUP BY i.idproducto");
                }
                else{
                    qr = em.createQuery(
                        "SELECT i.cantidad FROM Inventario i WHERE "
                        + "i.idproducto = :producto AND "
                        + "i.idalmacen = :almacen");
                    qr.setParameter("almacen", almacen);
                }
                qr.setParameter("producto", producto);
                List<Object> resultlist = qr.getResultList();
                // Only the first row is read; with a warehouse, each warehouse and product pair is
                // expected to have one row.
                if (!resultlist.isEmpty())
                    existencia = (Double) resultlist.get(0);
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return existencia;
    }
    
    /**
     * Two-line stock text for display: the quantity and, if known, the expiry date; empty for
     * services, missing rows or a null quantity.
     */
    public static String getInventarioStr(Almacenes almacen, Productos producto){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        String inventario = "";
        try{
            // Pattern of two-digit day, abbreviated month name in the default locale and
            // four-digit year.
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
            if (!(producto instanceof Servicios)){
                Query qr;
                if (almacen == null){
                    // Across all warehouses the earliest expiry date is shown with the summed
                    // quantity.
                    qr = em.createQuery(
                        "SELECT SUM(i.cantidad), MIN(i.fechaven) FROM Inventario i WHERE "
                        + "i.idproducto = :producto GROUP BY i.idproducto");
                }
                else{
                    qr = em.createQuery(
                        "SELECT i.cantidad, i.fechaven FROM Inventario i WHERE "
                        + "i.idproducto = :producto AND "
                        + "i.idalmacen = :almacen");
                    qr.setParameter("almacen", almacen);
                }
                qr.setParameter("producto", producto);
                List<Object[]> resultlist = qr.getResultList();
                if (!resultlist.isEmpty()){
                    Object object = resultlist.get(0)[0];
                    if (object != null){
                        inventario = "Existencia Total: " + object.toString();
                        object = resultlist.get(0)[1];
                        if (object != null){
                            inventario += "\nFecha Vencimiento: " + 
                                format.format(object);
                        }
                    }
                }
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return inventario;
    }

    /**
     * Services read the cost stored on the service itself; other products take the highest
     * Inventario cost over all warehouses.
     */
    public static double getCosto(Productos producto){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        double costo = 0d;
        try{
            Query qr;
            if (producto instanceof Servicios)
                qr = em.createQuery("SELECT s.costo FROM Servicios s WHERE s = :producto");
            else
                qr = em.createQuery("SELECT MAX(i.costo) FROM Inventario i "
                    + "WHERE i.idproducto = :producto");
            qr.setParameter("producto", producto);
            Object result = qr.getSingleResult();
            if (result != null)
                costo = (Double) result;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return costo;
    }
    
    /**
     * True when any ComprasCredito row refers to the purchase; false also when the query fails.
     */
    public static boolean isCompraCredito(Compras compra){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        boolean result = false;
        try{
            Query qr = em.createQuery("SELECT c.idcuenta FROM ComprasCredito c WHERE "
                + "c.idcompra = :compra");
            qr.setParameter("compra", compra);
            if (!qr.getResultList().isEmpty())
                result = true;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return result;
    }
    
    /**
     * Reads the state from the database rather than from the given object, so unsaved changes to
     * it are not seen.
     */
    public static boolean isOperacionAnulada(OperacionesAlmacen operacion){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        boolean result = false;
        try{
            Query qr = em.createQuery("SELECT o.estado FROM OperacionesAlmacen o "
                + "WHERE o = :operacion");
            qr.setParameter("operacion", operacion);
            qr.setMaxResults(1);
            // An operation not yet stored makes getSingleResult throw; it is logged and false is
            // returned.
            Integer estado = (Integer) qr.getSingleResult();
            if (estado != null)
                if (TipoEstadoDoc.getEnum(estado) == TipoEstadoDoc.ANULADO)
                    result = true;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return result;
    }

    /**
     * True when any VentasCredito row refers to the sale.
     */
    public static boolean isVentaCredito(Ventas venta){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        boolean result = false;
        try{
            Query qr = em.createQuery("SELECT v.idcuenta FROM VentasCredito v WHERE "
                + "v.idventa = :venta");
            qr.setParameter("venta", venta);
            if (!qr.getResultList().isEmpty())
                result = true;
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return result;
    }
    
    /**
     * Builds kardex rows with cost and profit for every product line of a warehouse, costing
     * outflows from earlier entry rows by the chosen method. Running quantity and value restart
     * per product, each outflow may produce one row per consumed entry layer, and sale rows carry
     * (price − cost) × quantity as utilidad.
     */
    public static List<KardexCostos> getUtilidadProductos(Almacenes almacen, 
            TipoMetodoCosto metodo){
        List<KardexCostos> kardexlist = new ArrayList<>();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            // Ordering by product description, date and line key keeps each product's lines
            // consecutive and in date order, which the per-product reset and the layer pickers
            // rely on; products sharing one description would interleave.
            Query qr = em.createQuery("SELECT d FROM DetalleOperacion d "
                    + "WHERE d.idoperacion.idalmacen = :almacen "
                    + "ORDER BY d.idproducto.descripcion, "
                    + "d.idoperacion.fecha, d.iddetallepk", DetalleOperacion.class);
            qr.setParameter("almacen", almacen);
            List<DetalleOperacion> detallelist = qr.getResultList();
            // Starts at 0 so the first line always resets the running totals; this expects no
            // product to have id 0.
            int idproducto = 0;
            BigDecimal saldo = new BigDecimal("0.00");
            BigDecimal total = new BigDecimal("0.00");
            for (DetalleOperacion detalle : detallelist){
                // Lines whose entry equals their outflow, both zero for example, produce no row;
                // Double.equals compares the values.
                if (!detalle.getEntrada().equals(detalle.getSalida())){
                    if (detalle.getProducto().getIdproducto() != idproducto){
                        saldo = new BigDecimal("0.00");
                        total = new BigDecimal("0.00");
                    }
                    String descrip;
                    if (detalle.getOperacion() instanceof Compras){
                        Compras compra = (Compras) detalle.getOperacion();
                        descrip = "COMPRA A: " + compra.getProveedor().getNombre();
                    }
                    else if (detalle.getOperacion() instanceof Ventas){
                        Ventas venta = (Ventas) detalle.getOperacion();
                        descrip = "VENTA A: " + venta.getCliente().getNombre();
                    }
                    else
                        descrip = detalle.getOperacion().getTipo().toString();
                    // Price is recorded only for SALIDA operations; others show 0.
                    Double precio = 0d;
                    if (detalle.getOperacion().getTipo() == TipoOperacion.SALIDA)
                        precio = detalle.getPrecio();
                    // Outstanding quantity still to be costed; the pickers shrink it layer by
                    // layer.
                    double saldosalida = detalle.getSalida();
                    boolean flag = true;
                    // flag forces one pass for entry lines, whose outflow is 0; outflow lines
                    // repeat while the picker reports quantity left over.
                    while (saldosalida > 0 || flag){
                        BigDecimal costo = BigDecimal.valueOf(detalle.getCosto());
                        BigDecimal salida = new BigDecimal("0.00");
                        // Entry lines keep their own cost and an outflow of 0; only outflow lines
                        // ask the picker for a layer.
                        if (detalle.getSalida() > 0){
                            ResultList listresult;
                            switch(metodo){
                                case PEPS:
                                    listresult = getCostoPEPS(kardexlist,
                                        detalle.getProducto(), saldosalida);
                                    break;
                                case UEPS:
                                    listresult = getCostoUEPS(kardexlist,
                                        detalle.getProducto(), saldosalida);
                                    break;
                                default:
                                    listresult = getCostoPP(kardexlist,
                                        detalle.getProducto(), saldosalida);
                                    break;
                            }
                            // valor1 is the layer's cost, valor2 what is left after this layer and
                            // valor3 what this layer supplied.
                            costo = listresult.getBigValor1();
                            saldosalida = listresult.getValor2();
                            salida = listresult.getBigValor3();
                        }
                        KardexCostos kardex = new KardexCostos();
                        kardex.setFecha(detalle.getOperacion().getFecha());
                        // Existencia starts as the quantity entered; the pickers later decrement
                        // it on entry rows, so it tracks what remains of each layer.
                        kardex.setExistencia(detalle.getEntrada());
                        kardex.setCosto(costo.doubleValue());
                        kardex.setPrecio(precio);
                        // Signed quantity of the row: an entry of 10 at cost 5 adds 10 to saldo
                        // and 50 to total; an outflow of 4 taken from that layer then adds −4 and
                        // −20, leaving 6 and 30.
                        BigDecimal valor = new BigDecimal(detalle.getEntrada().toString());
                        valor = valor.subtract(salida);
                        saldo = saldo.add(valor).setScale(2, RoundingMode.HALF_EVEN);
                        valor = valor.multiply(costo);
                        total = total.add(valor).setScale(2, RoundingMode.HALF_EVEN);
                        // The value is stored as a positive amount whichever column it goes to.
                        if (valor.signum() == -1)
                            valor = valor.negate();
                        // Rows with any entry go to the entry-cost column; all others go to the
                        // outflow-cost column.
                        if (detalle.getEntrada() > 0)
                            kardex.setCostoEntrada(valor.doubleValue());
                        else
                            kardex.setCostoSalida(valor.doubleValue());
                        kardex.setProducto(detalle.getProducto());
                        kardex.setDescripcion(descrip);
                        kardex.setEntrada(detalle.getEntrada());
                        kardex.setSalida(salida.doubleValue());
                        kardex.setSaldo(saldo.doubleValue());
                        kardex.setTotal(total.doubleValue());
                        // Example: sold at 12 from a layer costed 9 with 3 units supplied gives
                        // utilidad (12 − 9) × 3 = 9.00.
                        if (detalle.getOperacion() instanceof Ventas){
                            valor = new BigDecimal(precio.toString());
                            valor = valor.subtract(costo);
                            valor = valor.multiply(salida).setScale(2, RoundingMode.HALF_EVEN);
                            kardex.setUtilidad(valor.doubleValue());
                        }
                        kardexlist.add(kardex);
                        flag = false;
                    }
                    // Remembered after the line so the next line of the same product keeps the
                    // running totals.
                    idproducto = detalle.getProducto().getIdproducto();
                }
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return kardexlist;
    }

    /**
     * Este método devuelve una lista con el kardex de todas las operaciones 
     * correspondiente a un almacén.
     * @param almacen almacén para el cual se generará el kardex
     * @param metodo tipo de cálculo para la generación del costo
     * @return lista con todas las existencias de los productos
     */
    public static List<KardexCostos> getKardexAlmacen(Almacenes almacen, 
            TipoMetodoCosto metodo){
        // Same layer walk as getUtilidadProductos, without prices or profit, and with a document
        // label added to each row.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        List<KardexCostos> kardexlist = new ArrayList<>();
        try{
            Query qr = em.createQuery("SELECT d FROM DetalleOperacion d "
                    + "WHERE d.idoperacion.idalmacen = :almacen "
                    + "ORDER BY d.idproducto.descripcion, "
                    + "d.idoperacion.fecha, d.iddetallepk", DetalleOperacion.class);
            qr.setParameter("almacen", almacen);
            List<DetalleOperacion> detallelist = qr.getResultList();
            int idproducto = 0;
            BigDecimal saldo = new BigDecimal("0.00");
            BigDecimal total = new BigDecimal("0.00");
            for (DetalleOperacion detalle : detallelist){
                if (!detalle.getEntrada().equals(detalle.getSalida())){
                    if (detalle.getProducto().getIdproducto() != idproducto){
                        saldo = new BigDecimal("0.00");
                        total = new BigDecimal("0.00");
                    }
                    // Labels here are just COMPRA or VENTA, without the supplier or customer name.
                    String descrip;
                    if (detalle.getOperacion() instanceof Compras){
                        descrip = "COMPRA";
                    }
                    else if (detalle.getOperacion() instanceof Ventas){
                        descrip = "VENTA";
                    }
                    else
                        descrip = detalle.getOperacion().getTipo().toString();
                    double saldosalida = detalle.getSalida();
                    boolean flag = true;
                    // Loop and picker contract are the same as in getUtilidadProductos; rows added
                    // here are what the pickers consume later.
                    while (saldosalida > 0 || flag){
                        BigDecimal costo = BigDecimal.valueOf(detalle.getCosto());
                        BigDecimal salida = new BigDecimal("0.00");
                        if (detalle.getSalida() > 0){
                            ResultList listresult;
                            switch(metodo){
                                case PEPS:
                                    listresult = getCostoPEPS(kardexlist,
                                        detalle.getProducto(), saldosalida);
                                    break;
                                case UEPS:
                                    listresult = getCostoUEPS(kardexlist,
                                        detalle.getProducto(), saldosalida);
                                    break;
                                default:
                                    listresult = getCostoPP(kardexlist,
                                        detalle.getProducto(), saldosalida);
                                    break;
                            }
                            costo = listresult.getBigValor1();
                            saldosalida = listresult.getValor2();
                            salida = listresult.getBigValor3();
                        }
                        KardexCostos kardex = new KardexCostos();
                        kardex.setFecha(detalle.getOperacion().getFecha());
                        kardex.setExistencia(detalle.getEntrada());
                        kardex.setCosto(costo.doubleValue());
                        BigDecimal valor = new BigDecimal(detalle.getEntrada().toString());
                        valor = valor.subtract(salida);
                        saldo = saldo.add(valor).setScale(2, RoundingMode.HALF_EVEN);
                        valor = valor.multiply(costo);
                        total = total.add(valor).setScale(2, RoundingMode.HALF_EVEN);
                        if (valor.signum() == -1)
                            valor = valor.negate();
                        if (detalle.getEntrada() > 0)
                            kardex.setCostoEntrada(valor.doubleValue());
                        else
                            kardex.setCostoSalida(valor.doubleValue());
                        // Lines of operations without a document keep the kardex's default
                        // document text.
                        if (detalle.getOperacion().getDocumento() != null)
                            kardex.setDocumento(detalle.getOperacion().getDocumento().getDescripcion() 
                                    + " No. " + detalle.getOperacion().getNumero());
                        kardex.setProducto(detalle.getProducto());
                        kardex.setDescripcion(descrip);
                        kardex.setEntrada(detalle.getEntrada());
                        kardex.setSalida(salida.doubleValue());
                        kardex.setSaldo(saldo.doubleValue());
                        kardex.setTotal(total.doubleValue());
                        kardexlist.add(kardex);
                        flag = false;
                    }
                    idproducto = detalle.getProducto().getIdproducto();
                }
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return kardexlist;
    }
    
    /**
     * Cost from a purchase price, not a net price.
     */
    public static Double getCostoProducto(Almacenes almacen, Productos producto,
            Double cantidad, Double costo){
        return getCostoProducto(almacen, producto, cantidad, costo, false);
    }
    
    /**
     * New unit cost after adding cantidad units at costo, following Sistema's costing method, cut
     * down (FLOOR) to the configured price decimals.
     */
    public static Double getCostoProducto(Almacenes almacen, Productos producto,
            Double cantidad, Double costo, boolean isneto){
        // Starting from the product's stored cost means a failure anywhere returns that cost,
        // still cut to the configured decimals.
        BigDecimal bigcosto = new BigDecimal(producto.getCosto().toString());
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Double newcosto = 0d;
            switch (Sistema.getInstance().getMetodoCosto()){
                // Weighted average of the current balance at the stored cost and the incoming
                // units; balance 20 base units with a unit size of 2 is 10 units at 8 = 80, plus 5
                // at 11 = 55, giving 135 / 15 = 9.
                case PROMEDIO:
                    Query qr = em.createQuery("SELECT SUM(d.entrada) - SUM(d.salida) "
                        + "FROM DetalleOperacion d WHERE d.idproducto = :producto "
                        + "AND d.idoperacion.idalmacen = :almacen");
                    qr.setParameter("almacen", almacen);
                    qr.setParameter("producto", producto);
                    Object result = qr.getSingleResult();
                    Double saldo = 0d;
                    newcosto = 0d;
                    if (result != null){
                        saldo = (Double) result;
                        // The line sums are divided by the unit size to express the balance in the
                        // product's unit.
                        saldo = saldo / producto.getUnidad().getUnidades();
                    }
                    // A non-positive cantidad leaves newcosto at 0, so this method then returns 0.
                    if (cantidad > 0){
                        newcosto = (bigcosto.doubleValue() * saldo) + (cantidad * costo);
                        newcosto = newcosto / (saldo + cantidad);
                    }
                    break;
                // The higher of the incoming cost and the highest cost recorded in the warehouse;
                // isneto compares with the highest line price instead.
                case PEPS:
                    if (isneto)
                        qr = em.createQuery("SELECT MAX(d.precio) FROM DetalleOperacion d WHERE "
                            + "d.idproducto = :producto AND "
                            + "d.idoperacion.idalmacen = :almacen");
                    else
                        qr = em.createQuery("SELECT MAX(d.costo) FROM DetalleOperacion d WHERE "
                            + "d.idproducto = :producto AND "
                            + "d.idoperacion.idalmacen = :almacen");
                    qr.setParameter("almacen", almacen);
                    qr.setParameter("producto", producto);
                    result = qr.getSingleResult();
                    if (result != null)
                        newcosto = (Double) result;
                    if (costo > newcosto)
                        newcosto = costo;
                    break;
                // Any other method keeps the incoming cost as it is.
                default:
                    newcosto = costo;
                    break;
            }
            bigcosto = new BigDecimal(newcosto.toString());
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        // FLOOR truncates toward negative infinity: 9.4567 with two decimals becomes 9.45.
        bigcosto = bigcosto.setScale(Sistema.getInstance().getDecimalesPre(), RoundingMode.FLOOR);
        return bigcosto.doubleValue();
    }

    /**
     * Converts a number or a simple fraction to a double: "3/4" with 2 decimals gives 0.75, "1/3"
     * with 4 gives 0.3333, and "5" gives 5.
     */
    public static Double convertirDecimal(String fraccion, int decimales){
        BigDecimal result = BigDecimal.ZERO;
        String[] afraccion = fraccion.split("/");
        BigDecimal numerador = new BigDecimal(afraccion[0].trim());
        // Parts after a second slash are ignored, so "1/2/3" gives 0.5; a non-numeric part throws
        // NumberFormatException to the caller.
        if (afraccion.length > 1){
            BigDecimal denominador = new BigDecimal(afraccion[1].trim());
            // A zero or negative denominator returns 0 instead of dividing.
            if (denominador.doubleValue() > 0)
                result = numerador.divide(denominador, decimales, RoundingMode.HALF_EVEN);
        }
        else
            result = numerador;
        return result.doubleValue();
    }
    
    /**
     * Chooses the price tier for a line's quantity and sets the outflow quantity, returning true
     * only when calcularPrecio changed the line's price assignment. Order of search: quantity
     * tiers for the customer type, or for no type; then that type's prices without a minimum;
     * then, when the current tier's minimum is above the new quantity, preferred or minimum-free
     * prices of any type.
     */
    public static boolean asignarCantidad(DetalleOperacion detalle, double cantidad, 
            TiposClientes tipoc){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        boolean flag = false;
        try{
            Productos producto = detalle.getProducto();
            // A derived item's own price rows are searched instead of the base product's.
            if (detalle.getDerivado() != null)
                producto = detalle.getDerivado();
            Query qr;
            // Quantity tiers are those with a positive minimum not above the quantity, largest
            // minimum first: with tiers at 6 and 12, quantity 10 takes the 6 tier and 12 takes the
            // 12 tier.
            if (tipoc != null){
                qr = em.createQuery(
                    "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                    + "a.idprecio.idtipoc = :tipoc AND "
                    + "(a.cantidadmin IS NOT NULL AND a.cantidadmin > 0.0 AND a.cantidadmin <= :cantidad) "
                    + "ORDER BY a.cantidadmin DESC, a.valor DESC",
                        AsignacionPrecios.class);
                qr.setParameter("tipoc", tipoc);
            }
            else{
                qr = em.createQuery(
                    "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                    + "a.idprecio.idtipoc IS NULL AND "
                    + "(a.cantidadmin IS NOT NULL AND a.cantidadmin > 0.0 AND a.cantidadmin <= :cantidad) "
                    + "ORDER BY a.cantidadmin DESC, a.valor DESC",
                        AsignacionPrecios.class);
            }
            qr.setParameter("producto", producto);
            // In collection mode, for products with a classification and a temporary value, the
            // tier is chosen by valorTemp, while salida still receives cantidad.
            if (detalle.getProducto().getClasificacion() != null &&
                    detalle.getValorTemp() != null && Sistema.getInstance().isColeccion())
                qr.setParameter("cantidad", detalle.getValorTemp());
            else
                qr.setParameter("cantidad", cantidad);
            List<AsignacionPrecios> asignacionlist = qr.getResultList();
            if (!asignacionlist.isEmpty()){
                // Re-pricing happens only when a different tier wins, so repeating the call with
                // the same tier leaves price and discount untouched.
                if (!asignacionlist.get(0).equals(detalle.getAsgPrecio())){
                    calcularPrecio(detalle, asignacionlist.get(0));
                    flag = true;
                }
                detalle.setSalida(cantidad);
            }
            else{
                // With a customer type and no quantity tier, that type's prices without a minimum
                // are tried, preferred ones first.
                if (tipoc != null){
                    qr = em.createQuery(
                        "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                        + "a.idprecio.idtipoc = :tipoc AND a.cantidadmin IS NULL "
                        + "ORDER BY a.preo DESC, a.valor DESC", AsignacionPrecios.class);
                    qr.setParameter("tipoc", tipoc);
                    qr.setParameter("producto", producto);
                    asignacionlist = qr.getResultList();
                    if (!asignacionlist.isEmpty()){
                        if (!asignacionlist.get(0).equals(detalle.getAsgPrecio())){
                            calcularPrecio(detalle, asignacionlist.get(0));
                            flag = true;
                        }
                        detalle.setSalida(cantidad);
                    }
                }
                // Still empty here means no tier was found for the quantity, and for a customer
                // type, no minimum-free price of that type either.
                if (asignacionlist.isEmpty()){
                    // The current tier has a minimum the new quantity no longer reaches: 10 units
                    // on a tier starting at 12.
                    if (detalle.getAsgPrecio() != null &&
                            detalle.getAsgPrecio().getCantidadMin() != null &&
                            detalle.getAsgPrecio().getCantidadMin() > 0 &&
                            cantidad < detalle.getAsgPrecio().getCantidadMin()){
                        // This fallback ignores the customer type and takes a preferred price or
                        // any price without a minimum.
                        qr = em.createQuery(
                            "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                            + "(a.preo = :valor OR a.cantidadmin IS NULL OR a.cantidadmin = 0.0) "
                            + "ORDER BY a.preo DESC, a.valor DESC", AsignacionPrecios.class);
                        qr.setParameter("producto", producto);
                        qr.setParameter("valor", true);
                        asignacionlist = qr.getResultList();
                        if (!asignacionlist.isEmpty()){
                            if (!detalle.getAsgPrecio().equals(asignacionlist.get(0))){
                                calcularPrecio(detalle, asignacionlist.get(0));
                                flag = true;
                            }
                            detalle.setSalida(cantidad);
                        }
                    }
                    else if (tipoc == null && detalle.getUnidad() == null){
                        // The current tier still applies when it has no minimum, a minimum below
                        // 1, or a minimum the quantity reaches.
                        if (detalle.getAsgPrecio() != null && (
                                detalle.getAsgPrecio().getCantidadMin() == null ||
                                detalle.getAsgPrecio().getCantidadMin() < 1  ||
                                detalle.getAsgPrecio().getCantidadMin()!= null && 
                                cantidad >= detalle.getAsgPrecio().getCantidadMin())){
                            detalle.setSalida(cantidad);
                        }
                        else{
                            qr = em.createQuery(
                                "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                                + "a.idprecio.idtipoc IS NULL AND a.cantidadmin IS NULL "
                                + "ORDER BY a.preo DESC, a.valor DESC", AsignacionPrecios.class);
                            qr.setParameter("producto", producto);
                            asignacionlist = qr.getResultList();
                            if (!asignacionlist.isEmpty())
                                if (detalle.getAsgPrecio() != null)
                                    if (!detalle.getAsgPrecio().equals(asignacionlist.get(0))){
                                        calcularPrecio(detalle, asignacionlist.get(0));
                                        flag = true;
                                    }
                        }
                        // Set after either branch, so this path always stores the quantity.
                        detalle.setSalida(cantidad);
                    }
                    else
                        detalle.setSalida(cantidad);
                }
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return flag;
    }
    
    /**
     * Same tier choice as asignarCantidad without a customer-type filter, storing the quantity as
     * cantidadBono instead of salida; returns true when the price assignment changed.
     */
    public static boolean asignarCantidadBono(DetalleOperacion detalle, 
            double cantidad){
        boolean flag = false;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery(
                "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                + "(a.cantidadmin IS NOT NULL AND a.cantidadmin > 0.0 AND a.cantidadmin <= :cantidad) "
                + "ORDER BY a.cantidadmin DESC, a.valor DESC", AsignacionPrecios.class);
            // A derived item's own price rows are used when present.
            if (detalle.getDerivado() != null)
                qr.setParameter("producto", detalle.getDerivado());
            else
                qr.setParameter("producto", detalle.getProducto());
            qr.setParameter("cantidad", cantidad);
            List<AsignacionPrecios> asignacionlist = qr.getResultList();
            if (!asignacionlist.isEmpty()){
                if (!asignacionlist.get(0).equals(detalle.getAsgPrecio())){
                    calcularPrecio(detalle, asignacionlist.get(0));
                    flag = true;
                }
                detalle.setCantidadBono(cantidad);
            }
            else{
                // With no current tier, or a tier the quantity still reaches, the quantity is
                // stored with no re-pricing.
                if (detalle.getAsgPrecio() != null){
                    if (detalle.getAsgPrecio().getCantidadMin() != null)
                        if (detalle.getAsgPrecio().getCantidadMin() > 0 &&
                                cantidad < detalle.getAsgPrecio().getCantidadMin()){
                            qr = em.createQuery(
                                "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                                + "(a.preo = :valor OR a.cantidadmin IS NULL OR a.cantidadmin = 0.0) "
                                + "ORDER BY a.preo DESC, a.valor DESC", AsignacionPrecios.class);
                            if (detalle.getDerivado() != null)
                                qr.setParameter("producto", detalle.getDerivado());
                            else
                                qr.setParameter("producto", detalle.getProducto());
                            qr.setParameter("valor", true);
                            asignacionlist = qr.getResultList();
                            // If the fallback finds nothing, cantidadBono is left unchanged.
                            if (!asignacionlist.isEmpty()){
                                if (!detalle.getAsgPrecio().equals(asignacionlist.get(0))){
                                    calcularPrecio(detalle, asignacionlist.get(0));
                                    flag = true;
                                }
                                detalle.setCantidadBono(cantidad);
                            }
                        }
                        else
                            detalle.setCantidadBono(cantidad);
                    else
                        detalle.setCantidadBono(cantidad);
                }
                else
                    detalle.setCantidadBono(cantidad);
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return flag;
    }
    
    /**
     * Applies a price assignment to a line: stores it, resets the discount, and then sets price,
     * discount and unit according to the kind of price.
     */
    public static void calcularPrecio(DetalleOperacion detalle,
            AsignacionPrecios asignacion){
        EntityManager em = null;
        try{
            // Base price is the assignment's value at the configured decimals and rounding mode.
            BigDecimal precio = new BigDecimal(asignacion.getValorPrecio(
                Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio()).toString());
            detalle.setAsgPrecio(asignacion);
            // The discount is cleared first so a previous tier's discount never stays on the line.
            detalle.setDescuento(0d, Sistema.getInstance().getDecimalesPre());
            // Percentage discount: the sign of the rate is ignored; a price of 80 at 10 gives a
            // discount of 8 and a price of 72.
            if (asignacion.getPrecio().getTipo() == TipoPrecio.DESCUENTO){
                if (asignacion.getPrecio().getDescuento() != null){
                    BigDecimal newprecio = new BigDecimal(asignacion.getPrecio().getDescuento().toString());
                    if (newprecio.doubleValue() < 0)
                        newprecio = newprecio.negate();
                    // Dividing by exactly 100 always ends, so no scale or rounding mode is needed.
                    BigDecimal descuento = precio.multiply(newprecio).divide(new BigDecimal("100"));
                    newprecio = precio.subtract(descuento);
                    detalle.setDescuento(descuento.doubleValue(), Sistema.getInstance().getDecimalesPre());
                    precio = newprecio;
                }
            }
            else if (asignacion.getPrecio().getRaiz() != null && 
                asignacion.getPrecio().getTipo() == TipoPrecio.DIRECTO){
                // A manager is opened only in this branch, which is why finally checks for null.
                em = DBM.getEntityManagerFactory().createEntityManager();
                Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a "
                    + "WHERE a.idproducto = :producto AND "
                    + "a.idprecio = :precio", AsignacionPrecios.class);
                // Looks up the product's value for the root price; the base product is used even
                // when the line has a derived item.
                qr.setParameter("producto", detalle.getProducto());
                qr.setParameter("precio", asignacion.getPrecio().getRaiz());
                List<AsignacionPrecios> asignacionlist = qr.getResultList();
                if (!asignacionlist.isEmpty()){
                    BigDecimal descuento = new BigDecimal(asignacionlist.get(0).getValor().toString());
                    // The discount shown is the root value minus this price, and the price itself
                    // is unchanged: root 100 and price 85 give 15.
                    descuento = descuento.subtract(precio);
                    detalle.setDescuento(descuento.doubleValue(), Sistema.getInstance().getDecimalesPre());
                }
            }
            else if (asignacion.getDescuento() != null){
                // Assignment-level discount: the line gets the final value and the gap from the
                // undiscounted value is the discount.
                if (asignacion.getDescuento() > 0){
                    precio = new BigDecimal(asignacion.getValorFinal(
                        Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio()).toString());
                    // The BigDecimal is built from the double, then rounded HALF_EVEN to the price
                    // decimals by the subtraction below.
                    BigDecimal desc = new BigDecimal(asignacion.getValorPrecio(
                        Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio()).doubleValue());
                    desc = desc.subtract(precio).setScale(Sistema.getInstance().getDecimalesPre(),
                        RoundingMode.HALF_EVEN);
                    detalle.setDescuento(desc.doubleValue(), Sistema.getInstance().getDecimalesPre());
                }
            }
            // Set on every path that gets this far, including when no discount rule matched.
            detalle.setPrecio(precio.doubleValue(), Sistema.getInstance().getDecimalesPre());
            // The line's unit is replaced by the assignment's unit, even when that is null.
            detalle.setUnidad(asignacion.getUnidad());
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            if (em != null)
                em.close();
        }
    }

    /**
     * Value of the product's first price assignment, preferred ones first, then the highest value;
     * 0 when none.
     */
    public static double getPrecio(Productos producto){
        Double precio = 0d;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a "
                + "WHERE a.idproducto = :producto "
                + "ORDER BY a.preo DESC, a.valor DESC", AsignacionPrecios.class);
            qr.setParameter("producto", producto);
            qr.setMaxResults(1);
            List<AsignacionPrecios> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()){
                precio = resultlist.get(0).getValorPrecio(
                    Sistema.getInstance().getDecimalesPre(), Sistema.getInstance().getRedondeoPrecio());
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return precio;
    }
    
    /**
     * Same choice as getPrecio, returning the assignment itself, or null.
     */
    public static AsignacionPrecios getAsignacionPrecio(Productos producto){
        AsignacionPrecios asignacion = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a "
                + "WHERE a.idproducto = :producto "
                + "ORDER BY a.preo DESC, a.valor DESC", AsignacionPrecios.class);
            qr.setParameter("producto", producto);
            qr.setMaxResults(1);
            List<AsignacionPrecios> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()){
                asignacion = resultlist.get(0);
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return asignacion;
    }
    
    /**
     * Candidate price assignments for a product in three stages. Quantity tiers for the customer
     * type come first; failing those, every price of that type, or minimum-free prices of no type
     * limited to the warehouse; failing those, every price of the product. Null comes back only
     * when the query fails before the first list is read.
     */
    public static List<AsignacionPrecios> getAsignacionPrecios(Productos producto,
            Double cantidad, TiposClientes tipoc, Almacenes almacen){
        List<AsignacionPrecios> asignacionlist = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr;
            // Tiers have a positive minimum not above the quantity, largest minimum first.
            if (tipoc != null){
                qr = em.createQuery(
                    "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                    + "a.idprecio.idtipoc = :tipoc AND "
                    + "(a.cantidadmin IS NOT NULL AND a.cantidadmin > 0.0 AND a.cantidadmin <= :cantidad) "
                    + "ORDER BY a.cantidadmin DESC, a.valor DESC", AsignacionPrecios.class);
                qr.setParameter("tipoc", tipoc);
            }
            else{
                qr = em.createQuery(
                    "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                    + "a.idprecio.idtipoc IS NULL AND "
                    + "(a.cantidadmin IS NOT NULL AND a.cantidadmin > 0.0 AND a.cantidadmin <= :cantidad) "
                    + "ORDER BY a.cantidadmin DESC, a.valor DESC", AsignacionPrecios.class);
            }
            qr.setParameter("producto", producto);
            qr.setParameter("cantidad", cantidad);
            asignacionlist = qr.getResultList();
            // Later stages run only when the earlier one returned nothing.
            if (asignacionlist.isEmpty()){
                if (tipoc != null){
                    qr = em.createQuery(
                    "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                    + "a.idprecio.idtipoc = :tipoc ORDER BY a.preo DESC", AsignacionPrecios.class);
                    qr.setParameter("tipoc", tipoc);
                }
                else{
                    // The subquery keeps prices linked to this warehouse as well as prices with no
                    // warehouse link at all, which the LEFT JOIN leaves with a null warehouse.
                    if (almacen != null){
                        qr = em.createQuery(
                        "SELECT a FROM AsignacionPrecios a WHERE a.idprecio IN "
                        + "(SELECT p FROM Precios p LEFT JOIN PreciosAlmacen pa "
                        + "ON p = pa.idprecio WHERE pa.idalmacen = :almacen OR pa.idalmacen IS NULL) "
                        + "AND a.idproducto = :producto "
                        + "AND a.idprecio.idtipoc IS NULL ORDER BY a.preo DESC",
                            AsignacionPrecios.class);
                        qr.setParameter("almacen", almacen);
                    }
                    else{
                        qr = em.createQuery(
                        "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto AND "
                            + "a.idprecio.idtipoc IS NULL ORDER BY a.preo DESC", AsignacionPrecios.class);
                    }
                }
                qr.setParameter("producto", producto);
                asignacionlist = qr.getResultList();
                // This last stage drops the customer-type filter even when tipoc was given.
                if (asignacionlist.isEmpty()){
                    if (almacen != null){
                        qr = em.createQuery(
                        "SELECT a FROM AsignacionPrecios a WHERE a.idprecio IN "
                        + "(SELECT p FROM Precios p LEFT JOIN PreciosAlmacen pa "
                        + "ON p = pa.idprecio WHERE pa.idalmacen = :almacen OR pa.idalmacen IS NULL) "
                        + "AND a.idproducto = :producto ORDER BY a.preo DESC, a.valor DESC",
                            AsignacionPrecios.class);
                        qr.setParameter("almacen", almacen);
                    }
                    else
                        qr = em.createQuery(
                        "SELECT a FROM AsignacionPrecios a WHERE a.idproducto = :producto "
                        + "ORDER BY a.preo DESC, a.valor DESC", AsignacionPrecios.class);
                    qr.setParameter("producto", producto);
                    asignacionlist = qr.getResultList();
                }
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return asignacionlist;
    }
    
    public static Cajas getCajaDoc(TipoDocumento tipodoc){
        return getCajaDoc(null, tipodoc);
    }
    
    public static Cajas getCajaDoc(Documentos documento){
        return getCajaDoc(documento, null);
    }
    
    /**
     * First enabled cash box assigned to the document, or to any document of the type when no
     * document is given; null when none. With both arguments null, tipodoc.getValue() throws,
     * which is logged, and null is returned.
     */
    public static Cajas getCajaDoc(Documentos documento, TipoDocumento tipodoc){
        Cajas caja = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            Query qr;
            // A specific document takes priority over the type.
            if (documento != null){
                qr = em.createQuery("SELECT a.idcaja FROM AsignacionDocs a WHERE "
                        + "a.iddocumento = :documento AND a.idcaja.estado = :estado", Cajas.class);
                qr.setParameter("documento", documento);
            }
            else{
                qr = em.createQuery("SELECT a.idcaja FROM AsignacionDocs a WHERE "
                        + "a.iddocumento.tipo = :tipo AND a.idcaja.estado = :estado", Cajas.class);
                qr.setParameter("tipo", tipodoc.getValue());
            }
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            // No ORDER BY, so when several boxes qualify the database decides which comes first.
            qr.setMaxResults(1);
            List<Cajas> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()){
                caja = resultlist.get(0);
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return caja;
    }
    
    /**
     * Checks that a warehouse holds enough stock for a quantity, showing a dialog when it does
     * not. Combos check every component, derived items check their base article, and services
     * always pass.
     */
    public static boolean verificarExistencia(Almacenes almacen, Productos producto,
            double cantidad, Unidades unidad){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        boolean result = false;
        try{
            Productos sproducto = producto;
            // Returning inside the try still runs finally, so the manager is closed.
            if (producto instanceof Servicios)
                return true;
            // Stock of a derived item is the stock of its article.
            if (producto instanceof Derivados){
                Derivados derivado = (Derivados) producto;
                sproducto = derivado.getArticulo();
            }
            BigDecimal existencia = BigDecimal.ZERO;
            // The combo loop stops at the first component that falls short; an empty combo leaves
            // result false.
            if (sproducto instanceof Combos){
                Combos combo = (Combos) sproducto;
                for (DetalleCombo detallec : combo.getDetalleComboList()){
                    // Stock is kept in base units and divided by the component's unit size.
                    BigDecimal unidades = new BigDecimal(detallec.getProducto().getUnidad().getUnidades().toString());
                    Query qr = em.createQuery("SELECT i.cantidad FROM Inventario i "
                        + "WHERE i.idalmacen = :almacen AND i.idproducto = :producto");
                    qr.setParameter("almacen", almacen);
                    qr.setParameter("producto", detallec.getProducto());
                    List<Object> resultlist = qr.getResultList();
                    if (!resultlist.isEmpty()){
                        if (unidades.doubleValue() > 0){
                            if (resultlist.get(0) != null)
                                existencia = new BigDecimal(resultlist.get(0).toString());
                            // DOWN rounding never rounds a partial unit up into availability.
                            existencia = existencia.divide(unidades, detallec.getProducto().getUnidad().getDecimales(),
                                RoundingMode.DOWN);
                            // Example: a component needed twice per combo for 3 combos requires 6;
                            // 14 base units with a unit size of 2 gives 7, which is enough.
                            result = (existencia.doubleValue() >= detallec.getCantidad()*cantidad);
                            if (!result)
                                break;
                        }
                    }
                }
            }
            else{
                BigDecimal unidades;
                // A unit passed in overrides the product's own unit for the conversion.
                if (unidad != null)
                    unidades = new BigDecimal(unidad.getUnidades().toString());
                else
                    unidades = new BigDecimal(producto.getUnidad().getUnidades().toString());
                Query qr = em.createQuery("SELECT i.cantidad FROM Inventario i "
                    + "WHERE i.idalmacen = :almacen AND i.idproducto = :producto");
                qr.setParameter("almacen", almacen);
                qr.setParameter("producto", sproducto);
                List<Object> resultlist = qr.getResultList();
                if (!resultlist.isEmpty()){
                    if (unidades.doubleValue() > 0){
                        if (resultlist.get(0) != null)
                            existencia = new BigDecimal(resultlist.get(0).toString());
                        // The decimals come from the product's unit even when another unit was
                        // passed.
                        existencia = existencia.divide(unidades, producto.getUnidad().getDecimales(), 
                            RoundingMode.DOWN);
                        if (existencia.doubleValue() >= cantidad)
                            result = true;
                    }
                }
            }
            // For combos the quantity tested is the last component checked; at or below zero gives
            // the no-stock warning, otherwise the insufficient-stock notice.
            if (!result && existencia.doubleValue() <= 0) {
                JOptionPane.showMessageDialog(null, producto.getDescripcion() + " sin existencia.",
                    "Mensaje", JOptionPane.WARNING_MESSAGE);
            } else if (!result) {
                JOptionPane.showMessageDialog(null, "Existencia insuficiente, " + producto.getDescripcion(),
                    "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return result;
    }

    /**
     * Retorna un nuevo número de operación si el que se encuentra ingresado
     * ya fue utilizado.
     * @param operacion referencia de la operación
     * @return long numero de operación
     */
    public static long getNumeroOpe(OperacionesAlmacen operacion){
        // No catch block: query exceptions reach the caller, while finally still closes the
        // manager.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        Documentos documento = operacion.getDocumento();
        long newnum = operacion.getNumero();
        try{
            if (documento != null){
                // Without a document the number is returned unchanged; the loop below ends when a
                // number is free or when it is set to −1.
                boolean valid = false;
                List<OperacionesAlmacen> operacionesList;
                while(!valid && newnum != -1){
                    Query qr;
                    // A stored operation excludes itself, so keeping its own number does not count
                    // as a clash.
                    if (operacion.getIdoperacion() != null){
                        qr = em.createQuery("SELECT o FROM OperacionesAlmacen o "
                            + "WHERE o.numero = :numero "
                            + "AND o.iddocumento = :documento AND o != :operacion",
                            OperacionesAlmacen.class);
                        qr.setParameter("operacion", operacion);
                    }
                    else{
                        // New purchases clash only with the same supplier, and the same series
                        // when one is set.
                        if (operacion instanceof Compras){
                            Compras compra = (Compras) operacion;
                            if (compra.getSerie() != null){
                                qr = em.createQuery("SELECT c FROM Compras c "
                                    + "WHERE c.numero = :numero "
                                    + "AND c.iddocumento = :documento "
                                    + "AND c.idproveedor = :proveedor "
                                    + "AND c.serie = :serie", OperacionesAlmacen.class);
                                qr.setParameter("serie", compra.getSerie());
                            }
                            else{
                                qr = em.createQuery("SELECT c FROM Compras c "
                                    + "WHERE c.numero = :numero "
                                    + "AND c.iddocumento = :documento "
                                    + "AND c.idproveedor = :proveedor",
                                    OperacionesAlmacen.class);
                            }
                            qr.setParameter("proveedor", compra.getProveedor());
                        }
                        else
                            qr = em.createQuery("SELECT o FROM OperacionesAlmacen o "
                                + "WHERE o.numero = :numero "
                                + "AND o.iddocumento = :documento",
                                OperacionesAlmacen.class);
                    }
                    qr.setParameter("numero", newnum);
                    qr.setParameter("documento", documento);
                    operacionesList = qr.getResultList();
                    // A taken number with a non-correlative document (correlativo 0) shows an
                    // error and returns −1; otherwise numbers are tried upward, so with 100 and
                    // 101 taken, 102 is returned.
                    if (!operacionesList.isEmpty() && documento.getCorrelativo() == 0){
                        JOptionPane.showMessageDialog(null, "El número de documento ya fue ingresado.",
                            "Documento de operación", JOptionPane.ERROR_MESSAGE);
                        newnum = -1;
                    }
                    else if (operacionesList.isEmpty())
                        valid = true;
                    else
                        newnum = newnum + 1;
                }
            }
        }
        finally{
            em.close();
        }
        return newnum;
    }

    /**
     * True only when the session user's group holds a permission whose key equals key exactly;
     * false with no user or no permission list.
     */
    public static boolean existePermiso(String key){
        if (SBSesion.getInstance().getUsuario() != null){
            if (SBSesion.getInstance().getUsuario().getGrupo().getPermisosList() != null){
                for (Permisos permiso : SBSesion.getInstance().getUsuario().getGrupo().getPermisosList()){
                    if (permiso.getPermiso().equals(key))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies an operation and its lines into OperacionBns and DetalleOperacionBns values by id and
     * writes them as XML with XStream to sfile, replacing any existing file. Only IOException is
     * caught, so a missing warehouse or product throws to the caller.
     */
    public static void guardarOperacionXML(OperacionesAlmacen operacion,
            List<DetalleOperacion> detallelist, String sfile){
        FileOutputStream fop;
        try {
            XStream xs = new XStream();
            OperacionBns operacionbns = new OperacionBns();
            // Sales carry customer, seller and amount, and purchases carry supplier and amount;
            // other operations carry neither.
            if (operacion instanceof Ventas){
                Ventas venta = (Ventas) operacion;
                if (venta.getCliente() != null)
                    operacionbns.setIdcliente(venta.getCliente().getIdcliente());
                if (venta.getVendedor() != null)
                    operacionbns.setIdvendedor(venta.getVendedor().getIdvendedor());
                operacionbns.setMonto(venta.getMonto());
            }
            else if (operacion instanceof Compras){
                Compras compra = (Compras) operacion;
                if (compra.getProveedor() != null)
                    operacionbns.setIdproveedor(compra.getProveedor().getIdproveedor());
                operacionbns.setMonto(compra.getMonto());
            }
            operacionbns.setIdalmacen(operacion.getAlmacen().getIdalmacen());
            // The number is written only with a document, so an operation without a document keeps
            // the bean's default number.
            if (operacion.getDocumento() != null){
                operacionbns.setIddocumento(operacion.getDocumento().getIddocumento());
                operacionbns.setNumero(operacion.getNumero());
            }
            operacionbns.setFecha(operacion.getFecha());
            operacionbns.setObservaciones(operacion.getObservaciones());
            List<DetalleOperacionBns> detallelistbns = new ArrayList<>();
            for (DetalleOperacion detalle : detallelist){
                DetalleOperacionBns detallebns = new DetalleOperacionBns();
                detallebns.setCantidad(detalle.getCantidad().doubleValue());
                detallebns.setDescuento(detalle.getDescuento());
                if (detalle.getDerivado() != null)
                    detallebns.setIdderivado(detalle.getDerivado().getIdderivado());
                detallebns.setIdproducto(detalle.getProducto().getIdproducto());
                if (detalle.getVendedor() != null)
                    detallebns.setIdvendedor(detalle.getVendedor().getIdvendedor());
                detallebns.setObservaciones(detalle.getObservaciones());
                detallebns.setOrden(detalle.getOrden());
                detallebns.setPrecio(detalle.getPrecio());
                detallelistbns.add(detallebns);
            }
            operacionbns.setDetalleList(detallelistbns);
            // Opened only after all fields are copied, so a failure while copying leaves any
            // existing file untouched.
            fop = new FileOutputStream(sfile);
            try{
                xs.toXML(operacionbns, fop);
            }
            finally{
                fop.close();
            }
        }
        catch(IOException ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The result of delete is ignored; a missing file is simply skipped.
     */
    public static void eliminarArchivo(String sfile){
        File file = new File(sfile);
        if (file.exists())
            file.delete();
    }

    /**
     * Names of the printer document files, with .xml removed, in the configured folder, or null
     * when none qualify; a legacy folder at Sistema.PRINTERS_PATH is first renamed to the
     * configured path.
     */
    public static List<String> getDocosList(){
        List<String> resultlist = null;
        String ruta = DBM.getDataBaseManager().getPrinterDocoPath();
        String rutant = Sistema.PRINTERS_PATH;
        File carpetant = new File(rutant);
        File carpeta = new File(ruta);
        // When the legacy folder exists it is moved to the configured path before that folder is
        // created.
        if (carpetant.exists()){
            carpetant.renameTo(carpeta);
        }
        if (!carpeta.exists())
            carpeta.mkdirs();
        File[] filelist = carpeta.listFiles();
        for (File file : filelist){
            // Only names with an underscore after the first character qualify; a leading
            // underscore alone does not.
            if (file.getName().indexOf("_") > 0){
                if (resultlist == null)
                    resultlist = new ArrayList<>();
                // replace removes every ".xml" in the name, not only the ending.
                resultlist.add(file.getName().replace(".xml", ""));
            }
        }
        return resultlist;
    }

    /**
     * Este metodo se encarga de actualizar los valores del inventario a partir
     * del movimiento (detalle de operaciones) donde las cantidades son
     * calculadas de dichos movimientos, donde también se actualiza el costo
     * según dicha transaciíon.
     */
    public static void updateInventario(int value){
        // value is a bit set; bit 2 also copies each computed cost to its Articulos row, so 2 or 3
        // update articles and 1 does not.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            // One row per warehouse and product with the line balance and the highest line cost;
            // pairs with no lines are not touched here.
            Query qr = em.createQuery("SELECT d.idoperacion.idalmacen, "
                    + "d.idproducto, SUM(d.entrada) - SUM(d.salida), "
                    + "MAX(d.costo) "
                    + "FROM DetalleOperacion d WHERE TYPE(d.idproducto) != :type "
                    + "GROUP BY d.idoperacion.idalmacen, d.idproducto "
                    + "ORDER BY d.idoperacion.idalmacen, d.idproducto.descripcion");
            // TYPE() != excludes entities whose type is exactly Servicios.
            qr.setParameter("type", Servicios.class);
            List<Object[]> objectlist = qr.getResultList();
            for (Object[] object : objectlist){
                Almacenes almacen = (Almacenes) object[0];
                Productos producto = (Productos) object[1];
                Double saldo = (Double) object[2];
                Double costo = (Double) object[3];
                // The balance is rounded HALF_EVEN to the unit's decimals before being stored.
                if (saldo != null)
                    saldo = new BigDecimal(saldo.toString()).setScale(
                        producto.getUnidad().getDecimales(), RoundingMode.HALF_EVEN).doubleValue();
                qr = em.createQuery(
                    "SELECT i FROM Inventario i WHERE "
                    + "i.idalmacen = :almacen AND "
                    + "i.idproducto = :producto", Inventario.class);
                qr.setParameter("almacen", almacen);
                qr.setParameter("producto", producto);
                List<Inventario> existencialist = qr.getResultList();
                Inventario existencia;
                // An existing row is edited; otherwise a new one is created with both parts of its
                // key set from the warehouse and product ids.
                if (!existencialist.isEmpty()){
                    existencia = existencialist.get(0);
                    existencia.setCantidad(saldo);
                    existencia.setCosto(costo);
                    DBM.getDataBaseManager().getJpaController(Inventario.class).edit(existencia);
                }
                else{
                    existencia = new Inventario();
                    existencia.setAlmacen(almacen);
                    existencia.setProducto(producto);
                    existencia.setCantidad(saldo);
                    existencia.setCosto(costo);
                    existencia.getIdinventario().setIdalmacen(almacen.getIdalmacen());
                    existencia.getIdinventario().setIdproducto(producto.getIdproducto());
                    DBM.getDataBaseManager().getJpaController(Inventario.class).create(existencia);
                }
                // A bitwise check, so any value with bit 2 set triggers the article update.
                if ((value & 2) == 2){
                    qr = em.createQuery("SELECT a FROM Articulos a WHERE a = :articulo",
                        Articulos.class);
                    qr.setParameter("articulo", existencia.getProducto());
                    List<Articulos> articuloslist = qr.getResultList();
                    if (!articuloslist.isEmpty()){
                        Articulos articulo = articuloslist.get(0);
                        articulo.setCosto(existencia.getCosto());
                        DBM.getDataBaseManager().getJpaController(Articulos.class).edit(articulo);
                    }
                }
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
    }

    /**
     * Recomputes each sale's service amount as the sum of outflow × price over its service lines
     * and saves it through the JPA controller.
     */
    public static void updateMontoSer(){
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            em.clear();
            Query qr = em.createQuery("SELECT v FROM Ventas v ORDER BY v.iddocumento, v.fecha, v.numero", Ventas.class);
            List<Ventas> ventaslist = qr.getResultList();
            for (Ventas venta : ventaslist){
                // Exact type match, so only Servicios lines are summed.
                qr = em.createQuery("SELECT SUM(d.salida * d.precio) FROM "
                    + "DetalleOperacion d WHERE d.idoperacion = :venta AND "
                    + "TYPE(d.idproducto) = :type");
                qr.setParameter("venta", venta);
                qr.setParameter("type", Servicios.class);
                Object result = qr.getSingleResult();
                // Sales without service lines give a null sum and keep their stored amount.
                if (result != null){
                    Double monto = (Double) result;
                    venta.setMontoSer(monto);
                    DBM.getDataBaseManager().getJpaController(Ventas.class).edit(venta);
                }
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
    }
    
    /**
     * Looks up by the class's simple name, so only classes handled by the switch return a list.
     */
    public static Object[] getObjectList(Class dclass){
        return getObjectList(dclass.getSimpleName());
    }

    /**
     * Combo-box data by lower-case entity name, most lists limited to enabled records; an unknown
     * name returns null, and a known name with no rows returns an empty array.
     */
    public static Object[] getObjectList(String dclass){
        Query qr = null;
        Object[] objectslist = null;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try{
            switch(dclass.toLowerCase()){
                case "almacenes":
                    qr = em.createQuery( "SELECT a FROM Almacenes a WHERE "
                        + "a.estado = :estado ORDER BY a.descripcion", Almacenes.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "cajas":
                    qr = em.createQuery("SELECT c FROM Cajas c WHERE "
                        + "c.estado = :estado ORDER BY c.descripcion", Cajas.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "certificadores":
                    qr = em.createQuery(
                        "SELECT c FROM Certificadores c ORDER BY c.nombre", Certificadores.class);
                    break;
                case "comisiones":
                    qr = em.createQuery(
                        "SELECT c FROM Comisiones c ORDER BY c.descripcion", Comisiones.class);
                    break;
                // Only the CLIENTES group is returned for this name.
                case "datosvarios":
                    qr = em.createQuery("SELECT d FROM DatosVarios d WHERE "
                        + "d.grupo = :grupo AND "
                        + "d.estado = :estado ORDER BY "
                        + "d.orden", DatosVarios.class);
                    qr.setParameter("grupo", TipoGrupo.CLIENTES.getValue());
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                // TYPE(d) = Documentos keeps exact Documentos rows and leaves out subclasses;
                // "docs" below returns all of them.
                case "documentos":
                    qr = em.createQuery("SELECT d FROM Documentos d WHERE "
                        + "TYPE(d) = :type AND d.estado = :estado "
                        + "ORDER BY d.descripcion", Documentos.class);
                    qr.setParameter("type", Documentos.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "docs":
                    qr = em.createQuery("SELECT d FROM Documentos d WHERE "
                        + "d.estado = :estado ORDER BY d.descripcion", Documentos.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "empresas":
                    qr = em.createQuery("SELECT e FROM Empresas e "
                        + "WHERE e.estado = :estado ORDER BY e.nombre", Empresas.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "entidades":
                    qr = em.createQuery("SELECT e FROM Entidades e ORDER BY e.descripcion", Entidades.class);
                    break;
                case "frases":
                    qr = em.createQuery("SELECT f FROM Frases f "
                        + "WHERE f.estado = :estado ORDER BY f.descripcion", Frases.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "impuestos":
                    qr = em.createQuery("SELECT i FROM Impuestos i ORDER BY i.tipo", Impuestos.class);
                    break;
                case "grupousuarios":
                    qr = em.createQuery("SELECT g FROM GrupoUsuarios g ORDER BY g.descripcion", GrupoUsuarios.class);
                    break;
                case "localidades":
                    qr = em.createQuery("SELECT l FROM Localidades l ORDER BY l.descripcion", Localidades.class);
                    break;
                case "monedas":
                    qr = em.createQuery("SELECT m FROM Monedas m WHERE "
                        + "m.estado = :estado ORDER BY m.descripcion", Monedas.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "precios":
                    qr = em.createQuery("SELECT p FROM Precios p WHERE "
                        + "p.estado = :estado ORDER BY p.descripcion", Precios.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "proveedores":
                    qr = em.createQuery("SELECT p FROM Proveedores p WHERE "
                        + "p.estado = :estado ORDER BY p.nombre", Proveedores.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
                case "terminales":
                    qr = em.createQuery("SELECT t FROM Terminales t ORDER BY t.descripcion", Terminales.class);
                    break;
                case "tiposclientes":
                    qr = em.createQuery("SELECT t FROM TiposClientes t ORDER BY t.descripcion", TiposClientes.class);
                    break;
                case "unidades":
                    qr = em.createQuery("SELECT u FROM Unidades u ORDER BY u.descripcion", Unidades.class);
                    break;
                case "usuarios":
                    qr = em.createQuery("SELECT u FROM Usuarios u "
                        + "WHERE u.estado = :estado ORDER BY u.usuario",  Usuarios.class);
                    qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                    break;
            }
            // The result list is copied element by element into a new array.
            if (qr != null){
                List<Object> resultlist = qr.getResultList();
                int index = 0;
                objectslist = new Object[resultlist.size()];
                for (Object object : resultlist){
                    objectslist[index] = (Object) object;
                    index++;
                }
            }
        }
        catch(Exception ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally{
            em.close();
        }
        return objectslist;
    }

    /**
     * Shows a menu of upload actions and runs the chosen WebServiceSB call; 0 is cancel.
     */
    public static void UploadOptions(){
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        // LinkedHashMap keeps insertion order, so the options appear in the order put.
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Enviar Datos", 1);
        opcionesMap.put("Enviar Productos", 2);
        opcionesMap.put("Enviar Clientes", 3);
        opcionesMap.put("Enviar Existencias", 4);
        opcionesMap.put("Cancelar", 0);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        menuform.dispose();
        // Any value not among the listed ones shows the in-development notice.
        switch(opcion){
            case 0:
                break;
            case 1:
                WebServiceSB wsdt = new WebServiceSB();
                wsdt.sendDatos();
                break;
            case 2:
                WebServiceSB wspr = new WebServiceSB();
                wspr.sendProductos();
                break;
            case 3:
                WebServiceSB wscl = new WebServiceSB();
                wscl.sendClientes();
                break;
            case 4:
                WebServiceSB wsex = new WebServiceSB();
                wsex.sendInventario();
                break;
            default:
                JOptionPane.showMessageDialog(null, "Opción en Desarrollo.", "Sincronización", JOptionPane.INFORMATION_MESSAGE);
                break;
        }
    }

    /**
     * Download menu with a single action that calls WebServiceData.getClientes with
     * TipoEstadoC.SINCRO.
     */
    public static void DownloadOptions(){
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap();
        opcionesMap.put("Descargar Pedidos", 1);
        opcionesMap.put("Cancelar", 0);
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        menuform.dispose();
        switch(opcion){
            case 0:
                break;
            case 1:
                WebServiceData wspedidos = new WebServiceData();
                wspedidos.getClientes(TipoEstadoC.SINCRO);
                break;
            default:
                JOptionPane.showMessageDialog(null, "Opción en Desarrollo.", "Sincronización", JOptionPane.INFORMATION_MESSAGE);
                break;
        }
    }

    /**
     * Sends a two-part mail, fixed text plus the file as an attachment named after the file,
     * through SMTP with STARTTLS on port 587 and authentication. Only address and messaging errors
     * are caught and logged; a missing file surfaces when the message is sent.
     */
    public static void EnviarEmail(String origen, String destino, String file){
        try{
            Properties props = new Properties();
            props.put("mail.smtp.host", "smtp.gmail.com");
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.port","587");
            props.setProperty("mail.smtp.user", "usuario@correo.example");
            props.setProperty("mail.smtp.auth", "true");
            // getDefaultInstance returns the process-wide default session, so the properties here
            // take effect only on the first call that creates it.
            Session session = Session.getDefaultInstance(props, null);
            // Debug mode prints the SMTP dialogue to standard output.
            session.setDebug(true);
            BodyPart texto = new MimeBodyPart();
            texto.setText("Texto del mensaje");
            BodyPart adjunto = new MimeBodyPart();
            // The attachment takes its name from the data source, which is the file's name.
            DataHandler dh = new DataHandler(new FileDataSource(file));
            adjunto.setDataHandler(dh);
            adjunto.setFileName(dh.getName());
            MimeMultipart multiParte = new MimeMultipart();
            multiParte.addBodyPart(texto);
            multiParte.addBodyPart(adjunto);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(origen));
            message.addRecipient(Message.RecipientType.TO,new InternetAddress(destino));
            message.setSubject("Hola");
            message.setContent(multiParte);
            // The transport is closed in finally even when sending fails.
            Transport transport = session.getTransport("smtp");
            transport.connect("usuario@correo.example", "<PASSWORD>");
            try{
                transport.sendMessage(message, message.getAllRecipients());
            }
            finally{
                transport.close();
            }
        }
        catch(AddressException ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch(MessagingException ex){
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Takes one outflow from the oldest entry row of the product that still has stock, shrinking
     * that row's existencia; valor1 is its cost, valor3 the quantity taken and valor2 what is
     * still owed. Example: 5 left and an outflow of 8 take 5 and leave 3 for the next call.
     */
    private static ResultList getCostoPEPS(List<KardexCostos> kardexlist,
            Productos producto, double salida){
        ResultList listresult = new ResultList();
        // Scanning from the start of the list reaches the earliest rows first, since rows are
        // added in date order.
        for (int index=0; index<kardexlist.size(); index++){
            KardexCostos kardex = kardexlist.get(index);
            if (kardex.getProducto().equals(producto)){
                // Only entry rows with stock remaining can supply an outflow.
                if (kardex.getEntrada() > 0 && kardex.getExistencia() > 0){
                    double result = kardex.getExistencia() - salida;
                    if (result >= 0){
                        listresult.setValor3(salida);
                        kardex.setExistencia(result);
                        salida = 0;
                    }
                    else{
                        listresult.setValor3(kardex.getExistencia());
                        kardex.setExistencia(0d);
                        // The shortfall becomes the outstanding quantity for the caller's next
                        // pass.
                        salida = result*-1;
                    }
                    listresult.setValor1(kardex.getCosto());
                    listresult.setValor2(salida);
                    return listresult;
                }
            }
        }
        return listresult;
    }
    
    /**
     * Same as getCostoPEPS but scanning from the newest row backward, so the latest entry layer is
     * consumed first.
     */
    private static ResultList getCostoUEPS(List<KardexCostos> kardexlist,
            Productos producto, double salida){
        ResultList listresult = new ResultList();
        for (int index=kardexlist.size()-1; index >= 0; index--){
            KardexCostos kardex = kardexlist.get(index);
            if (kardex.getProducto().equals(producto)){
                if (kardex.getEntrada() > 0 && kardex.getExistencia() > 0){
                    double result = kardex.getExistencia() - salida;
                    if ( result >= 0){
                        listresult.setValor3(salida);
                        kardex.setExistencia(result);
                        salida = 0;
                    }
                    else{
                        listresult.setValor3(kardex.getExistencia());
                        kardex.setExistencia(0d);
                        salida = result*-1;
                    }
                    listresult.setValor1(kardex.getCosto());
                    listresult.setValor2(salida);
                    return listresult;
                }
            }
        }
        return listresult;
    }
    
    /**
     * Average cost from the newest entry row of the product: its running total divided by its
     * running balance, with the whole outflow costed at once.
     */
    private static ResultList getCostoPP(List<KardexCostos> kardexlist, 
            Productos producto, double salida){
        ResultList listresult = new ResultList();
        for (int index=kardexlist.size()-1; index >= 0; index--){
            KardexCostos kardex = kardexlist.get(index);
            if (kardex.getProducto().equals(producto)){
                if (kardex.getEntrada() > 0){
                    // Example: total 300 over a balance of 40 gives 7.5 per unit.
                    double result = kardex.getTotal() / kardex.getSaldo();
                    listresult.setValor1(result);
                    // valor2 0 ends the caller's loop after one pass, and no row's existencia is
                    // reduced.
                    listresult.setValor2(0);
                    listresult.setValor3(salida);
                    return listresult;
                }
            }
        }
        return listresult;
    }
}
