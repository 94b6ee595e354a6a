/*
 * Manages the application's single JPA EntityManagerFactory and the database chores around it.
 * initSettings decides from the configuration whether this process acts as the server and whether
 * the schema needs upgrading. getInstance then builds the factory from the license file and those
 * flags. The anonymous DataBaseManager gives shared code the factory, a JPA controller per entity
 * class, and next IDs kept inside the terminal's ID range; the getId* methods cache those IDs in
 * static fields. The remaining static methods drive MySQL backup, restore, synchronization exports
 * and imports, and script runs through Swing dialogs, while updateDataBase patches older schemas
 * in place.
 */
package brimevel.com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import nescer.system.Configuracion;
import nescer.system.DataBaseManager;
import nescer.system.JpaController;
import nescer.system.frm.BackupForm;
import nescer.system.frm.MenuForm;
import nescer.system.utl.GenCod;

import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.alm.ctr.AlmacenesJpaController;
import brimevel.alm.ctr.AsignacionCajasJpaController;
import brimevel.alm.ctr.CajasJpaController;
import brimevel.alm.ctr.InventarioJpaController;
import brimevel.alm.ent.Cajas;
import brimevel.cli.ctr.ClientesJpaController;
import brimevel.cli.ctr.CotizacionesJpaController;
import brimevel.cli.ctr.DatosClientesJpaController;
import brimevel.cli.ctr.LocalidadesJpaController;
import brimevel.cli.ctr.VentasJpaController;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Cotizaciones;
import brimevel.cli.ent.CuentaClientes;
import brimevel.ctr.AsignacionClientesJpaController;
import brimevel.ctr.AsignacionCostosJpaController;
import brimevel.ctr.AsignacionDocsJpaController;
import brimevel.ctr.BancosJpaController;
import brimevel.ctr.ComisionesJpaController;
import brimevel.ctr.ComprasJpaController;
import brimevel.ctr.CostosCompraJpaController;
import brimevel.ctr.CostosJpaController;
import brimevel.ctr.DetalleComisionJpaController;
import brimevel.ctr.DocumentosPagoJpaController;
import brimevel.ctr.EntidadesJpaController;
import brimevel.ctr.GastosJpaController;
import brimevel.ctr.MovBancoJpaController;
import brimevel.ctr.NotasCreditoCJpaController;
import brimevel.ctr.NotasCreditoPJpaController;
import brimevel.ctr.NotasDebitoCJpaController;
import brimevel.ctr.NotasDebitoPJpaController;
import brimevel.ctr.OperacionesAlmacenJpaController;
import brimevel.ctr.OrdenesServicioJpaController;
import brimevel.ctr.PreciosAlmacenJpaController;
import brimevel.ctr.ProveedoresJpaController;
import brimevel.ctr.StockAlmacenJpaController;
import brimevel.ctr.UnidadesEntregaJpaController;
import brimevel.ctr.UsuariosDocsJpaController;
import brimevel.ent.CuentaProveedores;
import brimevel.frm.SincroForm;
import brimevel.plugins.mod.PluginForm;
import brimevel.prd.ctr.ArticulosJpaController;
import brimevel.prd.ctr.AsignacionPreciosJpaController;
import brimevel.prd.ctr.CategoriasJpaController;
import brimevel.prd.ctr.ClasificacionesJpaController;
import brimevel.prd.ctr.CombosJpaController;
import brimevel.prd.ctr.DerivadosJpaController;
import brimevel.prd.ctr.DetalleComboJpaController;
import brimevel.prd.ctr.FamiliasJpaController;
import brimevel.prd.ctr.InsumosJpaController;
import brimevel.prd.ctr.MarcasJpaController;
import brimevel.prd.ctr.PreciosJpaController;
import brimevel.prd.ctr.ProductosJpaController;
import brimevel.prd.ctr.ServiciosJpaController;
import brimevel.prd.ctr.SubProductosJpaController;
import brimevel.prd.ctr.UnidadesJpaController;
import brimevel.stm.ctr.BitacoraJpaController;
import brimevel.stm.ctr.CertificadoresJpaController;
import brimevel.stm.ctr.DatosVariosJpaController;
import brimevel.stm.ctr.DocumentosJpaController;
import brimevel.stm.ctr.EmpresasJpaController;
import brimevel.stm.ctr.FrasesJpaController;
import brimevel.stm.ctr.GrupoUsuariosJpaController;
import brimevel.stm.ctr.ImpuestosJpaController;
import brimevel.stm.ctr.IndicadoresJpaController;
import brimevel.stm.ctr.MonedasJpaController;
import brimevel.stm.ctr.PermisosJpaController;
import brimevel.stm.ctr.PropiedadesJpaController;
import brimevel.stm.ctr.TerminalesJpaController;
import brimevel.stm.ctr.TiposClientesJpaController;
import brimevel.stm.ctr.UsuariosJpaController;
import brimevel.stm.ctr.VendedoresJpaController;
import brimevel.stm.ent.Bitacora;
import brimevel.stm.ent.Documentos;
import brimevel.stm.frm.ActivacionForm;

import org.eclipse.persistence.jpa.PersistenceProvider;

/**
 * All state is static; the single instance returned by getInstance exists mainly to reach the
 * getId* counters, which are instance methods over static fields.
 */
public class DBM {
    /**
     * Shared factory created once by setEntityManager; every controller and EntityManager in this
     * class comes from it, so it stays null until getInstance has run.
     */
    private static EntityManagerFactory emf;
    private static DBM instance = null;
    /**
     * Cached last-issued IDs; -1 means nothing is cached and forces the next getId* call to query
     * the database. setEntityManager resets all five to -1.
     */
    private static int idcaja;
    private static int idcuentac;
    private static int idcuentap;
    private static int idbitacora;
    private static int iddocumento;
    /**
     * Set only by initSettings; both stay false if it is never called, and setEntityManager then
     * skips schema generation.
     */
    private static boolean isServer;
    private static boolean isDBUpdate;

    /**
     * Implementation handed to shared code through getDataBaseManager. Its methods read the static
     * emf at call time, so getInstance must have run before they are used.
     */
    private final static DataBaseManager DATABASEMANAGER = new DataBaseManager() {
        @Override
        public EntityManagerFactory getEntityManagerFactory() {
            return emf;
        }

        @Override
        public JpaController getJpaController(Class dClass) {
            switch (dClass.getSimpleName()) {
                case "Almacenes":
                    return new AlmacenesJpaController(emf);
                case "Articulos":
                    return new ArticulosJpaController(emf);
                case "AsignacionCajas":
                    return new AsignacionCajasJpaController(emf);
                case "AsignacionClientes":
                    return new AsignacionClientesJpaController(emf);
                case "AsignacionCostos":
                    return new AsignacionCostosJpaController(emf);
                case "AsignacionDocs":
                    return new AsignacionDocsJpaController(emf);
                case "AsignacionPrecios":
                    return new AsignacionPreciosJpaController(emf);
                case "Bancos":
                    return new BancosJpaController(emf);
                case "Bitacora":
                    return new BitacoraJpaController(emf);
                case "Cajas":
                    // Cajas, Clientes and Cotizaciones controllers also receive the next free ID,
                    // computed by getIdClass at the moment the controller is built; that value is
                    // null if the lookup fails.
                    return new CajasJpaController(emf, getIdClass(Cajas.class));
                case "Categorias":
                    return new CategoriasJpaController(emf);
                case "Certificadores":
                    return new CertificadoresJpaController(emf);
                case "Clasificaciones":
                    return new ClasificacionesJpaController(emf);
                case "Clientes":
                    return new ClientesJpaController(emf,getIdClass(Clientes.class));
                case "Combos":
                    return new CombosJpaController(emf);
                case "Comisiones":
                    return new ComisionesJpaController(emf);
                case "Compras":
                    return new ComprasJpaController(emf);
                case "Costos":
                    return new CostosJpaController(emf);
                case "CostosCompra":
                    return new CostosCompraJpaController(emf);
                case "Cotizaciones":
                    return new CotizacionesJpaController(emf,getIdClass(Cotizaciones.class));
                case "DatosClientes":
                    return new DatosClientesJpaController(emf);
                case "DatosVarios":
                    return new DatosVariosJpaController(emf);
                case "Derivados":
                    return new DerivadosJpaController(emf);
                case "DetalleCombo":
                    return new DetalleComboJpaController(emf);
                case "DetalleComision":
                    return new DetalleComisionJpaController(emf);
                case "Documentos":
                    return new DocumentosJpaController(emf);
                case "DocumentosPago":
                    return new DocumentosPagoJpaController(emf);
                case "Empresas":
                    return new EmpresasJpaController(emf);
                case "Entidades":
                    return new EntidadesJpaController(emf);
                case "Frases":
                    return new FrasesJpaController(emf);
                case "Impuestos":
                    return new ImpuestosJpaController(emf);
                case "Indicadores":
                    return new IndicadoresJpaController(emf);
                case "Inventario":
                    return new InventarioJpaController(emf);
                case "Familias":
                    return new FamiliasJpaController(emf);
                case "Gastos":
                    return new GastosJpaController(emf);
                case "GrupoUsuarios":
                    return new GrupoUsuariosJpaController(emf);
                case "Insumos":
                    return new InsumosJpaController(emf);
                case "Localidades":
                    return new LocalidadesJpaController(emf);
                case "Marcas":
                    return new MarcasJpaController(emf);
                case "Monedas":
                    return new MonedasJpaController(emf);
                case "MovBanco":
                    return new MovBancoJpaController(emf);
                case "NotasCreditoC":
                    return new NotasCreditoCJpaController(emf);
                case "NotasCreditoP":
                    return new NotasCreditoPJpaController(emf);
                case "NotasDebitoC":
                    return new NotasDebitoCJpaController(emf);
                case "NotasDebitoP":
                    return new NotasDebitoPJpaController(emf);
                case "OperacionesAlmacen":
                    return new OperacionesAlmacenJpaController(emf);
                case "OrdenesServicio":
                    return new OrdenesServicioJpaController(emf);
                case "Permisos":
                    return new PermisosJpaController(emf);
                case "Precios":
                    return new PreciosJpaController(emf);
                case "PreciosAlmacen":
                    return new PreciosAlmacenJpaController(emf);
                case "Productos":
                    return new ProductosJpaController(emf);
                case "Proveedores":
                    return new ProveedoresJpaController(emf);
                case "Propiedades":
                    return new PropiedadesJpaController(emf);
                case "Servicios":
                    return new ServiciosJpaController(emf);
                case "StockAlmacen":
                    return new StockAlmacenJpaController(emf);
                case "SubProductos":
                    return new SubProductosJpaController(emf);
                case "Terminales":
                    return new TerminalesJpaController(emf);
                case "TiposClientes":
                    return new TiposClientesJpaController(emf);
                case "Unidades":
                    return new UnidadesJpaController(emf);
                case "UnidadesEntrega":
                    return new UnidadesEntregaJpaController(emf);
                case "Usuarios":
                    return new UsuariosJpaController(emf);
                case "UsuariosDocs":
                    return new UsuariosDocsJpaController(emf);
                case "Vendedores":
                    return new VendedoresJpaController(emf);
                case "Ventas":
                    return new VentasJpaController(emf);
                default:
                    if (SBSesion.getInstance().getPluginsList() != null) {
                        for (PluginForm plug : SBSesion.getInstance().getPluginsList()) {
                            JpaController jpac = plug.getJpaController(this, dClass);
                            if (jpac != null) {
                                return jpac;
                            }
                        }
                    }
            }
            return null;
        }

        @Override
        public Date getFechaCr() {
            EntityManager em = emf.createEntityManager();
            Date date = null;
            try {
                Query qr = em.createNativeQuery("SELECT CURRENT_TIMESTAMP");
                Object result = qr.getSingleResult();
                if (result != null) {
                    date = (Date) result;
                }
            } catch (Exception ex) {
                Logger.getLogger(DBM.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                em.close();
            }
            return date;
        }

        @Override
        public Integer getIdClass(Class dclass) {
            EntityManager em = emf.createEntityManager();
            Integer id = null;
            Query qr = null;
            try {
                switch (dclass.getSimpleName()) {
                    case "Bitacora":
                        qr = em.createQuery("SELECT MAX(b.idbitacora) FROM Bitacora b WHERE b.idbitacora >= :idmin AND b.idbitacora <= :idmax");
                        break;
                    case "Cajas":
                        qr = em.createQuery("SELECT MAX(c.idcaja) FROM Cajas c WHERE c.idcaja >= :idmin AND c.idcaja <= :idmax");
                        break;
                    case "Clientes":
                        qr = em.createQuery("SELECT MAX(c.idcliente) FROM Clientes c WHERE c.idcliente >= :idmin AND c.idcliente <= :idmax");
                        break;
                    case "Cotizaciones":
                        qr = em.createQuery("SELECT MAX(c.idcotizacion) FROM Cotizaciones c WHERE c.idcotizacion >= :idmin AND c.idcotizacion <= :idmax");
                        break;
                    case "ConteoInventario":
                        qr = em.createQuery("SELECT MAX(c.idconteo) FROM ConteoInventario c WHERE c.idconteo >= :idmin AND c.idconteo <= :idmax");
                        break;
                    case "CuentaClientes":
                        qr = em.createQuery("SELECT MAX(c.idcuenta) FROM CuentaClientes c WHERE c.idcuenta >= :idmin AND c.idcuenta <= :idmax");
                        break;
                    case "CuentaProveedores":
                        qr = em.createQuery("SELECT MAX(c.idcuenta) FROM CuentaProveedores c WHERE c.idcuenta >= :idmin AND c.idcuenta <= :idmax");
                        break;
                    case "Despachos":
                        qr = em.createQuery("SELECT MAX(d.iddespacho) FROM Despachos d WHERE d.iddespacho >= :idmin AND d.iddespacho <= :idmax");
                        break;
                    case "Documentos":
                        qr = em.createQuery("SELECT MAX(d.iddocumento) FROM Documentos d WHERE d.iddocumento >= :idmin AND d.iddocumento <= :idmax");
                        break;
                    case "DocumentosPago":
                        qr = em.createQuery("SELECT MAX(d.iddocpago) FROM DocumentosPago d WHERE d.iddocpago >= :idmin AND d.iddocpago <= :idmax");
                        break;
                    case "Entregas":
                        // BETWEEN is inclusive at both ends, so these bounds match the >= and <=
                        // pair used by the other entities.
                        qr = em.createQuery("SELECT MAX(e.identrega) FROM Entregas e WHERE e.identrega BETWEEN :idmin AND :idmax");
                        break;
                    case "OperacionesAlmacen":
                        qr = em.createQuery("SELECT MAX(o.idoperacion) FROM OperacionesAlmacen o WHERE o.idoperacion >= :idmin AND o.idoperacion <= :idmax");
                        break;
                    case "OperacionesCaja":
                        qr = em.createQuery("SELECT MAX(o.idoperacion) FROM OperacionesCaja o WHERE o.idoperacion >= :idmin AND o.idoperacion <= :idmax");
                        break;
                    case "OrdenesCompra":
                        qr = em.createQuery("SELECT MAX(o.idorden) FROM OrdenesCompra o WHERE o.idorden >= :idmin AND o.idorden <= :idmax");
                        break;
                    case "Proveedores":
                        qr = em.createQuery("SELECT MAX(p.idproveedor) FROM Proveedores p WHERE p.idproveedor >= :idmin AND p.idproveedor <= :idmax");
                        break;
                    case "Series":
                        qr = em.createQuery("SELECT MAX(s.idserie) FROM Series s WHERE s.idserie >= :idmin AND s.idserie <= :idmax");
                        break;
                    case "Terminales":
                        // Terminal IDs are allocated per database code rather than per terminal
                        // range, and only while the terminal limit is at most 100; with a larger
                        // limit this case returns null.
                        if (Sistema.getInstance().getMaxTer() <= 100) {
                            // Example: database code 3 gives idmin 200 and idmax 250, so the query
                            // looks at IDs 201 to 250 belonging to code 3.
                            int idmin = 100 * (Sistema.getInstance().getCodigoDB() - 1);
                            int idmax = (100 * Sistema.getInstance().getCodigoDB()) - 50;

                            qr = em.createQuery("SELECT MAX(t.idterminal) FROM Terminales t WHERE t.codigodb = :codigodb AND t.idterminal > :idmin AND t.idterminal <= :idmax");
                            qr.setParameter("codigodb", Sistema.getInstance().getCodigoDB());
                            qr.setParameter("idmin", idmin);
                            qr.setParameter("idmax", idmax);
                            Object result = qr.getSingleResult();
                            if (result != null) {
                                id = (int) result;
                            } else {
                                id = idmin;
                            }
                            // Continuing the example with a limit of 10: an empty block gives 200
                            // + 1 = 201, and a highest existing 205 gives 206. Anything above
                            // idmin plus the limit, here past 210, means no slot is left, and null
                            // is returned.
                            id++;
                            if (id > idmin + Sistema.getInstance().getMaxTer()) {
                                id = null;
                            }
                        }
                        // Clearing qr keeps the generic block below from overwriting the terminal
                        // ID computed here.
                        qr = null;
                        break;
                }

                if (qr != null) {
                    // The bounds come from the current session's terminal; if it is missing, the
                    // resulting exception is caught and logged, and the method returns null.
                    qr.setParameter("idmin", SBSesion.getInstance().getTerminal().getIdMin());
                    qr.setParameter("idmax", SBSesion.getInstance().getTerminal().getIdMax());
                    Object result = qr.getSingleResult();
                    if (result != null) {
                        id = (int) result;
                        id++;
                    } else {
                        // MAX over an empty range is null, so the first ID is the lower bound
                        // itself, without the increment.
                        id = SBSesion.getInstance().getTerminal().getIdMin();
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(DBM.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                em.close();
            }
            return id;
        }

        @Override
        public String getPath() {
            return Sistema.ROOT_PATH;
        }

        public String getTemplatePath() {
            return Sistema.TEMPLATES_PATH;
        }

        @Override
        public String getPrinterDocoPath() {
            return SBSesion.getInstance().getPrinterDocoPath();
        }

        @Override
        public boolean isServer() {
            return isServer;
        }
        
        // Lets shared code trigger session refreshes by key. Only UPDATE_CERTS is handled, which
        // reloads the certifier list in the session; any other key does nothing.
        public void actionEvent(String key) {
            if(key.equals("UPDATE_CERTS")){
                SBSesion.getInstance().setCertificadores();
            }
        }
    };

    /**
     * Private so the only instance comes from getInstance.
     */
    private DBM() {
    }

    /**
     * Creates the singleton lazily and, on that first call only, builds the factory through
     * setEntityManager, which may show the activation dialog or end the program. initSettings must
     * run earlier, because setEntityManager reads isServer and isDBUpdate to decide on schema
     * generation.
     */
    public static DBM getInstance() {
        if (instance == null) {
            instance = new DBM();
            setEntityManager();
        }
        return instance;
    }

    public static DataBaseManager getDataBaseManager() {
        return DATABASEMANAGER;
    }

    public static EntityManagerFactory getEntityManagerFactory() {
        return emf;
    }

    /**
     * Resets both flags and derives them again. This process counts as the server when the
     * configured host contains localhost or bit 0x04 of the update setting is set. A server needs
     * a schema update when the built-in version number is greater than the stored one. Versions
     * are compared after removing their dots, so a stored 1.2.3 becomes 123, and a missing stored
     * version counts as 0. Host and update bits come from the parameter, but the stored version is
     * read from the session's configuration.
     */
    public static void initSettings(Configuracion config) {
        isDBUpdate = false;
        isServer = false;
        int cfversion = 0;
        if (SBSesion.getInstance().getConfiguracion().getVersion() != null) {
            cfversion = Integer.parseInt(SBSesion.getInstance().getConfiguracion().getVersion().replace(".", ""));
        }
        int stversion = Integer.parseInt("26.03.231".replace(".", ""));
        SBSesion.getInstance().setOldVersion(cfversion);
        // Example: update 6 (binary 110) & 0x04 gives 0x04 and marks the server; update 3 (binary
        // 011) gives 0.
        int result = config.getUpdate() & 0x04;

        if (config.getHost().contains("localhost") || result == 0x04) {
            isServer = true;
            if (stversion > cfversion) {
                isDBUpdate = true;
            }
        }
    }

    public static boolean isServer() {
        return isServer;
    }

    public static boolean isDBUpdate() {
        return isDBUpdate;
    }

    /**
     * Builds emf. Without the license file, the modal activation dialog runs first, and the
     * program exits unless activation completes. The file's fourth and fifth lines become the JDBC
     * driver class and a URL template whose placeholders are filled from the configuration, then
     * the factory is created with credentials from the configuration.
     */
    private static void setEntityManager() {
        File file = new File("lic.nsr");
        if (!file.exists()) {
            ActivacionForm activacion = new ActivacionForm(null, true);
            activacion.setLocationRelativeTo(null);
            activacion.setVisible(true);
            if (!activacion.isDone()) {
                System.exit(0);
            }
            activacion.dispose();
        }

        String driver = "";
        String url = "";
        try {
            file = new File("lic.nsr");
            FileReader fileReader = new FileReader(file);
            BufferedReader buffReader = new BufferedReader(fileReader);

            // the first three lines of the license file are skipped
            buffReader.readLine();
            buffReader.readLine();
            buffReader.readLine();

            GenCod.setKeyGen("STBS");
            // Both lines pass through GenCod.getValor after the key has been set, giving the
            // driver class name and the URL template.
            driver = GenCod.getValor(buffReader.readLine());
            url = GenCod.getValor(buffReader.readLine());
            // HOSTNAME becomes host:port and DATABASE becomes the configured database name;
            // replaceAll replaces every occurrence. Any =UTC in the template is switched to the
            // JVM's default time zone ID.
            url = url.replaceAll("HOSTNAME", SBSesion.getInstance().getConfiguracion().getHost() + ":" + SBSesion.getInstance().getConfiguracion().getPort());
            url = url.replaceAll("DATABASE", SBSesion.getInstance().getConfiguracion().getDataBase());
            url = url.replaceAll("=UTC", "=" + TimeZone.getDefault().getID());

            buffReader.close();
            fileReader.close();
        } catch (IOException ex) {
            // A read failure only shows the message. driver and url stay empty, and the factory is
            // still created with them.
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }

        Map props = new HashMap();
        // Turns off EclipseLink's shared cache, so each EntityManager reads from the database
        // instead of a cache shared across EntityManagers.
        props.put("eclipselink.cache.shared.default", "false");
        props.put("javax.persistence.jdbc.driver", driver);
        props.put("javax.persistence.jdbc.url", url);
        props.put("javax.persistence.jdbc.user", SBSesion.getInstance().getConfiguracion().getUser());
        props.put("javax.persistence.jdbc.password", SBSesion.getInstance().getConfiguracion().getPass());
        // Only an upgrading server lets EclipseLink create missing tables and extend existing ones
        // directly in the database; the new version is then stored through the session. In every
        // other case the schema is left as it is here.
        if (isServer && isDBUpdate) {
            props.put("eclipselink.ddl-generation", "create-or-extend-tables");
            props.put("eclipselink.ddl-generation.output-mode", "database");
            SBSesion.getInstance().setVersion("26.03.231");
        }
        // The persistence unit is described from the location this class was loaded from, and
        // createContainerEntityManagerFactory takes that PersistenceUnitInfo directly.
        URL url1 = DBM.class.getProtectionDomain().getCodeSource().getLocation();
        PersistenceUnitInfoSB info = new PersistenceUnitInfoSB(url1);

        if (SBSesion.getInstance().getPluginsList() != null) {
            // Only the first plugin in the list adds its entity classes to the unit.
            info.addClass(SBSesion.getInstance().getPluginsList().get(0).getEntities());
        }
        emf = new PersistenceProvider().createContainerEntityManagerFactory(info, props);
        // Clearing the ID caches makes the next getId* call read fresh values through the new
        // factory.
        idcaja = -1;
        idbitacora = -1;
        idcuentac = -1;
        idcuentap = -1;
        iddocumento = -1;
    }

    /**
     * After the first lookup, IDs are handed out from memory: with a cached 5000, the next call
     * returns 5001 without a query. In multi-session mode, or when nothing is cached, every call
     * asks getIdClass, since other sessions may have inserted rows meanwhile. The counter is
     * static, so all callers in the process share it.
     */
    public Integer getIdBitacora() {
        if (idbitacora != -1 && !SBSesion.getInstance().isMultiSesion()) {
            idbitacora++;
        } else {
            idbitacora = (getDataBaseManager().getIdClass(Bitacora.class));
        }
        return idbitacora;
    }

    /**
     * Same caching rule as getIdBitacora, applied to the Cajas range.
     */
    public Integer getIdCaja() {
        if (idcaja != -1 && !SBSesion.getInstance().isMultiSesion()) {
            idcaja++;
        } else {
            idcaja = (getDataBaseManager().getIdClass(Cajas.class));
        }
        return idcaja;
    }

    /**
     * Same caching rule as getIdBitacora, applied to the CuentaClientes range.
     */
    public Integer getIdCuentaC() {
        if (idcuentac != -1 && !SBSesion.getInstance().isMultiSesion()) {
            idcuentac++;
        } else {
            idcuentac = (getDataBaseManager().getIdClass(CuentaClientes.class));
        }
        return idcuentac;
    }

    /**
     * Same caching rule as getIdBitacora, applied to the CuentaProveedores range.
     */
    public Integer getIdCuentaP() {
        if (idcuentap != -1 && !SBSesion.getInstance().isMultiSesion()) {
            idcuentap++;
        } else {
            idcuentap = (getDataBaseManager().getIdClass(CuentaProveedores.class));
        }
        return idcuentap;
    }

    /**
     * Same caching rule as getIdBitacora, applied to the Documentos range.
     */
    public Integer getIdDocumento() {
        if (iddocumento != -1 && !SBSesion.getInstance().isMultiSesion()) {
            iddocumento++;
        } else {
            iddocumento = (getDataBaseManager().getIdClass(Documentos.class));
        }
        return iddocumento;
    }

    /**
     * Interactive backup with a generated file name; it returns without waiting for the backup to
     * finish.
     */
    public static void generarCopia() {
        generarCopia(null, false);
    }

    /**
     * Runs a MySQL backup through BackupForm into the session's backup folder, and does nothing
     * when no MySQL bin folder is configured or chosen. A null or empty fname becomes the session
     * file name plus an underscore and a timestamp. The folder path is joined to the file name
     * directly, so it needs a trailing separator. With wait true, the form closes itself, and this
     * method polls every 300 ms until it reports done, blocking the caller meanwhile.
     */
    public static void generarCopia(String fname, boolean wait) {
        String pathMySQL = getFolderMySQL();
        if (!pathMySQL.isEmpty()) {
            String carpetaBack = SBSesion.getInstance().getBackupPath();
            File folder = new File(carpetaBack);
            if (!folder.exists()) {
                // mkdir creates only the last folder level; if a parent is missing, the folder is
                // not created.
                folder.mkdir();
            }
            String filename = fname;
            if (filename == null || filename.isEmpty()) {
                filename = getFileName(SBSesion.getInstance().getFileName() + "_");
            }
            BackupForm backup = new BackupForm(null, SBSesion.getInstance().getConfiguracion());
            backup.setFileName(carpetaBack + filename);
            backup.setAutoClose(wait);
            backup.setVisible(true);
            backup.BackupMySQL();
            if (wait){
                // The loop ends only when the form reports done; an interruption is logged and
                // polling continues.
                while (!backup.isDone()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(DBM.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Lets the user pick a .nbk file and restores it through BackupForm. Cancelling the chooser,
     * or having no MySQL folder, does nothing. The session version is cleared before the restore
     * starts.
     */
    public static void restaurarCopia() {
        String pathMySQL = getFolderMySQL();
        if (!pathMySQL.isEmpty()) {
            JFileChooser archivo = new JFileChooser();
            archivo.setFileFilter(new FileNameExtensionFilter("Copias de Seguridad", "nbk"));
            int resp = archivo.showOpenDialog(null);
            if (resp == JFileChooser.APPROVE_OPTION) {
                SBSesion.getInstance().setVersion(null);
                BackupForm restore = new BackupForm(null, SBSesion.getInstance().getConfiguracion());
                restore.setFileName(archivo.getSelectedFile().toString());
                restore.setVisible(true);
                restore.RestoreMySQL();
            }
        }
    }

    /**
     * Shows a menu of synchronization tasks and runs the chosen one. The three options that export
     * the schema, reference data and products appear only when the database code is 1; any
     * database can export its operations and stock or load a file. The MySQL folder is resolved
     * before the menu, so its chooser may appear even if the user then cancels.
     */
    public static void Sincronizacion() {
        String pathMySQL = getFolderMySQL();
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap<>();
        if (Sistema.getInstance().getCodigoDB() == 1) {
            opcionesMap.put("Generar Base Sincro", 1);
            opcionesMap.put("Generar Archivo Datos ", 2);
            opcionesMap.put("Generar Archivo Productos", 3);
        }
        opcionesMap.put("Generar Archivo Operaciones", 4);
        opcionesMap.put("Generar Archivo Existencias", 5);
        opcionesMap.put("Cargar Archivo", 6);
        opcionesMap.put("Cancelar", 0);
        // The map keeps insertion order, so the options appear as listed, and each returns its
        // mapped number from getOpcion.
        menuform.setOpciones(opcionesMap, 300);
        menuform.setVisible(true);
        int opcion = menuform.getOpcion();
        menuform.dispose();
        switch (opcion) {
            case 0: //No Hacer nada
                break;
            case 1://Generar Copia para Sincronización
                if (!pathMySQL.isEmpty()) {
                    String carpetaBack = SBSesion.getInstance().getBackupPath();
                    File folder = new File(carpetaBack);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    BackupForm copia = new BackupForm(null, SBSesion.getInstance().getConfiguracion());
                    // --no-data dumps table definitions only, giving an empty copy of the schema.
                    copia.setOptions(new String[]{"--no-data"});
                    copia.setFileName(carpetaBack + getFileName("BaseSincro_" + SBSesion.getInstance().getFileName()));
                    copia.setMensaje("Creando Base Sincro...");
                    copia.setVisible(true);
                    copia.BackupMySQL();
                }
                break;
            case 2://Generar Copia para Sincronización Datos
                if (!pathMySQL.isEmpty()) {
                    String carpetaBack = SBSesion.getInstance().getBackupPath();
                    File folder = new File(carpetaBack);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    BackupForm copia = new BackupForm(null, SBSesion.getInstance().getConfiguracion());
                    copia.setFileName(carpetaBack + getFileName("Datos"));
                    // These options are table names, so the dump holds only the listed reference
                    // tables.
                    copia.setOptions(new String[]{
                        "almacenes",
                        "bancos",
                        "certificadores",
                        "datosvarios",
                        "empresas",
                        "entidades",
                        "gastos",
                        "grupousuarios",
                        "impuestos",
                        "indicadores",
                        "localidades",
                        "monedas",
                        "permisos",
                        "tiposclientes",
                        "usuarios",
                        "vendedores"
                    });

                    copia.setMensaje("Creando Archivo Sincronización de Datos...");
                    copia.setVisible(true);
                    copia.BackupMySQL();
                }
                break;
            case 3://Generar Archivo Sincronización Productos
                if (!pathMySQL.isEmpty()) {
                    String carpetaBack = SBSesion.getInstance().getBackupPath();
                    File folder = new File(carpetaBack);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    BackupForm copia = new BackupForm(null, SBSesion.getInstance().getConfiguracion());
                    copia.setFileName(carpetaBack + getFileName("Productos"));
                    // Same approach as the data file, limited to the product and pricing tables
                    // listed.
                    copia.setOptions(new String[]{
                        "asignacioncostos",
                        "asignacionprecios",
                        "categorias",
                        "clasificaciones",
                        "costos",
                        "detallecombo",
                        "familias",
                        "marcas",
                        "unidades",
                        "precios",
                        "productos",
                        "articulos",
                        "combos",
                        "derivados",
                        "insumos",
                        "servicios",
                        "subproductos"});
                    copia.setMensaje("Creando Archivo Sincronización de Productos...");
                    copia.setVisible(true);
                    copia.BackupMySQL();
                }
                break;
            case 4: //Generar Archivo Sincronización Operaciones
                if (!pathMySQL.isEmpty()) {
                    String carpetaBack = SBSesion.getInstance().getBackupPath();
                    File folder = new File(carpetaBack);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    // Operations go through SincroForm instead of BackupForm; it receives the
                    // connection settings, the MySQL folder, and the ID ranges of this database
                    // and of the application from Sistema.
                    SincroForm sform = new SincroForm(null, DBM.getDataBaseManager(),
                            SBSesion.getInstance().getConfiguracion().getHost(),
                            SBSesion.getInstance().getConfiguracion().getPort());
                    sform.setDatabase(SBSesion.getInstance().getConfiguracion().getDataBase());
                    sform.setUser(SBSesion.getInstance().getConfiguracion().getUser());
                    sform.setPass(SBSesion.getInstance().getConfiguracion().getPass());
                    sform.setPathMySQL(pathMySQL);
                    sform.setPath(carpetaBack);
                    sform.setIdDB(Sistema.getInstance().getMinIdDB(), Sistema.getInstance().getMaxIdDB());
                    sform.setIdApp(Sistema.getInstance().getMinAppID(), Sistema.getInstance().getMaxAppID());
                    // The name embeds the database code, for example DB2_Operaciones followed by
                    // the timestamp, which lets option 6 recognise and refuse a database's own
                    // files.
                    sform.setFilename(carpetaBack + getFileName("DB" + Sistema.getInstance().getCodigoDB() + "_Operaciones"));
                    sform.setMensaje("Creando Archivo Sincronización de Operaciones...");
                    sform.setVisible(true);
                    sform.BackupMySQL();
                }
                break;
            case 5: //Generar Archivo Sincronización Existencias
                if (!pathMySQL.isEmpty()) {
                    String carpetaBack = SBSesion.getInstance().getBackupPath();
                    File folder = new File(carpetaBack);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    BackupForm copia = new BackupForm(null, SBSesion.getInstance().getConfiguracion());
                    copia.setFileName(carpetaBack + getFileName("DB" + Sistema.getInstance().getCodigoDB() + "_Existencias"));
                    // Data only: no DROP or CREATE statements, INSERT IGNORE skips rows whose keys
                    // already exist, and complete inserts name every column. Only almacenes and
                    // inventario are dumped.
                    copia.setOptions(new String[]{"--skip-add-drop-table", "--no-create-info", "--insert-ignore", "--complete-insert", "almacenes", "inventario"});
                    copia.setMensaje("Creando Archivo Sincronización de Existencias...");
                    copia.setVisible(true);
                    copia.BackupMySQL();
                }
                break;
            case 6: //Cargar Archivo Sincronizacion
                if (!pathMySQL.isEmpty()) {
                    JFileChooser archivo = new JFileChooser();
                    archivo.setFileFilter(new FileNameExtensionFilter("Archivo de Operaciones", "nbk"));
                    int resp = archivo.showOpenDialog(null);
                    if (resp == JFileChooser.APPROVE_OPTION) {
                        // Files carrying this database's own DB code prefix are refused; any other
                        // name must contain one of the four export keywords. Example: with code 2,
                        // DB2_Existencias plus timestamp is refused and DB1_Existencias plus
                        // timestamp is loaded.
                        String filename = archivo.getSelectedFile().getName().replace(".nbk", "");
                        if (!filename.contains("DB" + Sistema.getInstance().getCodigoDB() + "_")) {
                            if (filename.contains("Datos") || filename.contains("Productos") || filename.contains("Operaciones") || filename.contains("Existencias")) {
                                BackupForm restore = new BackupForm(null, SBSesion.getInstance().getConfiguracion());
                                restore.setFileName(archivo.getSelectedFile().toString());
                                restore.setMensaje("Sincronizando " + filename + "...");
                                // Every accepted file except a Datos file sets setNoExit(true) on
                                // the form.
                                if (!filename.contains("Datos")) {
                                    restore.setNoExit(true);
                                }
                                restore.setVisible(true);
                                restore.RestoreMySQL();
                                // This break leaves the whole switch, so a loaded file never
                                // reaches the invalid-file message below.
                                break;
                            }
                        }
                        JOptionPane.showMessageDialog(null, "Archivo no válido.", "Sincronización", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                break;
            default:
                // Reached only for a menu value outside 0 to 6.
                JOptionPane.showMessageDialog(null, "Opción en Desarrollo.", "Sincronización", JOptionPane.INFORMATION_MESSAGE);
                break;
        }
    }

    /**
     * Lists the files in the scripts folder as menu options, numbered from 1 so that 0 means
     * nothing was chosen. After a confirmation, the chosen script goes to BackupForm's restore.
     * The path is rebuilt from the option text, so SCRIPTS_PATH must end with a separator and
     * scripts must carry the .nsdb extension.
     */
    public static void executeScript() {
        if (!getFolderMySQL().isEmpty()) {
            MenuForm menuform = new MenuForm(null, true);
            menuform.setLocationRelativeTo(null);
            LinkedHashMap opcionesMap = new LinkedHashMap<>();
            File file = new File(Sistema.SCRIPTS_PATH);
            if (file.exists()) {
                File[] filelist = file.listFiles();
                if (filelist.length > 0) {
                    for (int index = 0; index < filelist.length; index++) {
                        // The extension is dropped for display and added back when the chosen
                        // script's path is rebuilt below.
                        String name = filelist[index].getName().replaceAll(".nsdb", "");
                        opcionesMap.put(name, index + 1);
                    }
                    menuform.setOpciones(opcionesMap, 300);
                    menuform.setVisible(true);
                    if (menuform.getOpcion() != 0) {
                        if (JOptionPane.showConfirmDialog(null, "La información en la Base de Datos se modificará, Desea Continuar?",
                                "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                            file = new File(Sistema.SCRIPTS_PATH + menuform.getTexto() + ".nsdb");
                            BackupForm restore = new BackupForm(null, SBSesion.getInstance().getConfiguracion());
                            restore.setFileName(file.getAbsolutePath());
                            restore.setMensaje("Ejecutando Operacion ...");
                            restore.setVisible(true);
                            restore.RestoreMySQL();
                        }
                    }
                }
                menuform.dispose();
            }
        }
    }

    public static String getFolderMySQL() {
        // When the chooser is cancelled, the configured value is returned unchanged, or empty when
        // there is none. Callers treat an empty value as "no MySQL folder".
        String pathMySQL = SBSesion.getInstance().getConfiguracion().getDBMPath();
        if (pathMySQL == null || pathMySQL.isEmpty()) {
            JFileChooser archivo = new JFileChooser();
            archivo.setDialogTitle("Seleccionar Carpeta bin de MySQL");
            archivo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (archivo.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                pathMySQL = archivo.getSelectedFile().getPath();
                // Storing the choice through the session lets later calls skip the dialog.
                SBSesion.getInstance().setDBMPath(pathMySQL);
            }
        }
        return pathMySQL != null ? pathMySQL : "";
    }

    /**
     * Brings an older schema up to date inside one transaction. Each step first checks MySQL
     * metadata with SHOW COLUMNS, SHOW KEYS or SHOW TABLES and alters only when the change is
     * missing, so running it again is harmless. Any failure rolls back, shows an error and logs
     * it. MySQL commits ALTER TABLE implicitly, so alterations made before a failure stay in
     * place, and the checks let a later run continue from there.
     */
    public static void updateDataBase() {
        Query qr;
        EntityManager em = getEntityManagerFactory().createEntityManager();
        try {
            em.getTransaction().begin();
            // The database name qualifies the referenced tables in the foreign keys below.
            String database = SBSesion.getInstance().getConfiguracion().getDataBase();
            qr = em.createNativeQuery("SHOW COLUMNS FROM asignacionprecios WHERE FIELD = 'idunidad'");
            List<Object[]> resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE asignacionprecios "
                        + "ADD COLUMN idunidad INT NULL");
                qr.executeUpdate();
            }

            // Each foreign key first gets an index of the same name; MySQL needs an index on the
            // referencing column and uses this one instead of creating its own.
            qr = em.createNativeQuery("SHOW KEYS FROM asignacionprecios WHERE KEY_NAME = 'FK_asignacionprecios_idunidad'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE asignacionprecios "
                        + "ADD INDEX `FK_asignacionprecios_idunidad` (`idunidad`) COMMENT ''");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE asignacionprecios "
                        + "ADD CONSTRAINT `FK_asignacionprecios_idunidad` "
                        + "FOREIGN KEY (`idunidad`) "
                        + "REFERENCES `" + database + "`.`unidades` (`idunidad`) "
                        + "ON DELETE RESTRICT "
                        + "ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM certificadores WHERE FIELD = 'tipocr'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                // Adding a NOT NULL INT without a default gives existing rows MySQL's implicit
                // value of 0.
                qr = em.createNativeQuery("ALTER TABLE certificadores ADD COLUMN tipocr INT NOT NULL");
                qr.executeUpdate();
            }

            // Existing null NITs are filled with 'CF' first, so the NOT NULL change finds no null
            // rows to reject.
            qr = em.createNativeQuery("SHOW COLUMNS FROM clientes WHERE `Field` = 'nit' AND `Null` = 'YES'");
            resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                qr = em.createNativeQuery("UPDATE clientes SET nit = 'CF' WHERE nit IS NULL");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE clientes CHANGE `nit` `nit` VARCHAR(15) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM compras WHERE FIELD = 'idindicador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE compras ADD COLUMN idindicador INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW KEYS FROM compras WHERE KEY_NAME = 'FK_compras_idindicador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE compras ADD INDEX `FK_compras_idindicador` (`idindicador`) COMMENT ''");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE compras ADD CONSTRAINT `FK_compras_idindicador` "
                        + "FOREIGN KEY (`idindicador`) REFERENCES `" + database + "`.`indicadores` (`idindicador`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM cotizaciones WHERE FIELD = 'fechacr'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                // Existing rows receive the current timestamp through the column default.
                qr = em.createNativeQuery("ALTER TABLE cotizaciones ADD fechacr TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM cotizaciones WHERE FIELD = 'fechaent'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE cotizaciones ADD fechaent DATE NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM detallecotizacion WHERE FIELD = 'idunidad'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE detallecotizacion "
                        + "ADD COLUMN idunidad INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW KEYS FROM detallecotizacion WHERE KEY_NAME = 'FK_detallecotizacion_idunidad'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE detallecotizacion "
                        + "ADD INDEX `FK_detallecotizacion_idunidad` (`idunidad`) COMMENT ''");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE detallecotizacion "
                        + "ADD CONSTRAINT `FK_detallecotizacion_idunidad` "
                        + "FOREIGN KEY (`idunidad`) "
                        + "REFERENCES `" + database + "`.`unidades` (`idunidad`) "
                        + "ON DELETE RESTRICT "
                        + "ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM detalledespacho WHERE FIELD = 'idunidad'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE detalledespacho ADD COLUMN idunidad INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM detalleoperacion WHERE FIELD = 'impuesto1'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                // Both tax columns are added together, keyed only on impuesto1; a table with
                // impuesto1 but no impuesto2 is left unchanged.
                qr = em.createNativeQuery("ALTER TABLE detalleoperacion ADD COLUMN impuesto1 DOUBLE NULL");
                qr.executeUpdate();
                qr = em.createNativeQuery("ALTER TABLE detalleoperacion ADD COLUMN impuesto2 DOUBLE NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM detalleoperacion WHERE FIELD = 'idunidad'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE detalleoperacion ADD COLUMN idunidad INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW KEYS FROM detalleoperacion WHERE KEY_NAME = 'FK_detalleoperacion_idunidad'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE detalleoperacion "
                        + "ADD INDEX `FK_detalleoperacion_idunidad` (`idunidad`) COMMENT ''");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE detalleoperacion "
                        + "ADD CONSTRAINT `FK_detalleoperacion_idunidad` "
                        + "FOREIGN KEY (`idunidad`) "
                        + "REFERENCES `" + database + "`.`unidades` (`idunidad`) "
                        + "ON DELETE RESTRICT "
                        + "ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            // devolucionc may be absent, and SHOW COLUMNS on a missing table raises an error that
            // would abort the whole update, so the table is checked first.
            qr = em.createNativeQuery("SHOW TABLES LIKE 'devolucionc'");
            resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                qr = em.createNativeQuery("SHOW COLUMNS FROM devolucionc WHERE FIELD = 'idoperacioncaja'");
                resultlist = qr.getResultList();
                if (resultlist.isEmpty()) {
                    qr = em.createNativeQuery("ALTER TABLE devolucionc ADD COLUMN idoperacioncaja INT NULL");
                    qr.executeUpdate();
                }
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM empresas WHERE FIELD = 'idcertificador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE empresas ADD COLUMN idcertificador INT NULL");
                qr.executeUpdate();
            }
            qr = em.createNativeQuery("SHOW KEYS FROM empresas WHERE KEY_NAME = 'FK_empresas_idcertificador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE empresas ADD INDEX `FK_empresas_idcertificador` (`idcertificador`) COMMENT ''");
                qr.executeUpdate();
                qr = em.createNativeQuery("ALTER TABLE empresas ADD CONSTRAINT `FK_empresas_idcertificador` "
                        + "FOREIGN KEY (`idcertificador`) REFERENCES `" + database + "`.`certificadores` (`idcertificador`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }
            qr = em.createNativeQuery("SHOW COLUMNS FROM empresas WHERE FIELD = 'apikey'");
            resultlist = qr.getResultList();
            // Unlike the other steps, this one runs whenever apikey exists and redefines it as
            // VARCHAR(50) NULL each time.
            if (!resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE empresas CHANGE `apikey` "
                        + "`apikey` VARCHAR(50) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL;");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM impuestos WHERE FIELD = 'frases'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE impuestos "
                        + "ADD COLUMN frases NVARCHAR(15) NULL;");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM monedas WHERE FIELD = 'preo'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE monedas ADD COLUMN preo TINYINT(1) NOT NULL DEFAULT 0");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM notascreditoc WHERE FIELD = 'idventa'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE notascreditoc ADD COLUMN idventa INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW KEYS FROM notascreditoc WHERE KEY_NAME = 'FK_notascreditoc_idventa'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE notascreditoc ADD INDEX `FK_notascreditoc_idventa` (`idventa`) COMMENT ''");
                qr.executeUpdate();
                qr = em.createNativeQuery("ALTER TABLE notascreditoc ADD CONSTRAINT `FK_notascreditoc_idventa` "
                        + "FOREIGN KEY (`idventa`) REFERENCES `" + database + "`.`operacionesalmacen` (`idoperacion`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM notascreditoc WHERE FIELD = 'idcertificador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE notascreditoc ADD COLUMN idcertificador INT NULL");
                qr.executeUpdate();
            }
            qr = em.createNativeQuery("SHOW KEYS FROM notascreditoc WHERE KEY_NAME = 'FK_notascreditoc_idcertificador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE notascreditoc ADD INDEX `FK_notascreditoc_idcertificador` (`idcertificador`) COMMENT ''");
                qr.executeUpdate();
                qr = em.createNativeQuery("ALTER TABLE notascreditoc ADD CONSTRAINT `FK_notascreditoc_idcertificador` "
                        + "FOREIGN KEY (`idcertificador`) REFERENCES `" + database + "`.`certificadores` (`idcertificador`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM operacionesalmacen WHERE FIELD = 'idcertificador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE operacionesalmacen ADD COLUMN idcertificador INT NULL");
                qr.executeUpdate();
            }
            qr = em.createNativeQuery("SHOW KEYS FROM operacionesalmacen WHERE KEY_NAME = 'FK_operacionesalmacen_idcertificador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE operacionesalmacen ADD INDEX `FK_operacionesalmacen_idcertificador` (`idcertificador`) COMMENT ''");
                qr.executeUpdate();
                qr = em.createNativeQuery("ALTER TABLE operacionesalmacen ADD CONSTRAINT `FK_operacionesalmacen_idcertificador` "
                        + "FOREIGN KEY (`idcertificador`) REFERENCES `" + database + "`.`certificadores` (`idcertificador`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM operacionesalmacen WHERE FIELD = 'frases'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE operacionesalmacen "
                        + "ADD COLUMN frases NVARCHAR(50) NULL;");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM operacionescaja WHERE FIELD = 'idmoneda'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE operacionescaja ADD COLUMN idmoneda INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW KEYS FROM operacionescaja WHERE KEY_NAME = 'FK_operacionescaja_idmoneda'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE operacionescaja ADD INDEX `FK_operacionescaja_idmoneda` (`idmoneda`) COMMENT ''");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE operacionescaja ADD CONSTRAINT `FK_operacionescaja_idmoneda` "
                        + "FOREIGN KEY (`idmoneda`) REFERENCES `" + database + "`.`monedas` (`idmoneda`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM precios WHERE FIELD = 'estado'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE precios ADD COLUMN estado INT NOT NULL DEFAULT 1");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM productos WHERE FIELD = 'idimpuesto'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE productos ADD COLUMN idimpuesto INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW KEYS FROM productos WHERE KEY_NAME = 'FK_productos_idimpuesto'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE productos ADD INDEX `FK_productos_idimpuesto` (`idimpuesto`) COMMENT ''");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE productos ADD CONSTRAINT `FK_productos_idimpuesto` "
                        + "FOREIGN KEY (`idimpuesto`) REFERENCES `" + database + "`.`impuestos` (`idimpuesto`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM productos WHERE FIELD = 'coston'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                // Existing rows get MySQL's implicit numeric default of 0 for this NOT NULL
                // column.
                qr = em.createNativeQuery("ALTER TABLE productos ADD COLUMN coston DOUBLE NOT NULL");
                qr.executeUpdate();
            }

            // The rename runs after the value change, because the value update filters on the old
            // description and would match nothing once renamed. Example: a row resoluciones with
            // value 3 ends as regimen with value 1, while resoluciones with value 2 ends as
            // regimen with value 2.
            qr = em.createNativeQuery("SELECT idpropiedad FROM propiedades WHERE descripcion = 'resoluciones'");
            resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                qr = em.createNativeQuery("UPDATE propiedades SET valor = '1' WHERE descripcion = 'resoluciones' AND valor = '3'");
                qr.executeUpdate();

                qr = em.createNativeQuery("UPDATE propiedades SET descripcion = 'regimen' WHERE descripcion = 'resoluciones'");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM tiposclientes WHERE FIELD = 'idimpuesto'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE tiposclientes ADD COLUMN idimpuesto INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW KEYS FROM tiposclientes WHERE KEY_NAME = 'FK_tiposclientes_idimpuesto'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE tiposclientes ADD INDEX `FK_tiposclientes_idimpuesto` (`idimpuesto`) COMMENT ''");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE tiposclientes ADD CONSTRAINT `FK_tiposclientes_idimpuesto` "
                        + "FOREIGN KEY (`idimpuesto`) REFERENCES `" + database + "`.`impuestos` (`idimpuesto`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM ventas WHERE FIELD = 'idindicador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE ventas ADD COLUMN idindicador INT NULL");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW KEYS FROM ventas WHERE KEY_NAME = 'FK_ventas_idindicador'");
            resultlist = qr.getResultList();
            if (resultlist.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE ventas ADD INDEX `FK_ventas_idindicador` (`idindicador`) COMMENT ''");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE ventas ADD CONSTRAINT `FK_ventas_idindicador` "
                        + "FOREIGN KEY (`idindicador`) REFERENCES `" + database + "`.`indicadores` (`idindicador`) "
                        + "ON DELETE RESTRICT ON UPDATE RESTRICT");
                qr.executeUpdate();
            }

            // Reached only when every step succeeded; the data updates and any remaining work are
            // committed together.
            em.getTransaction().commit();
        } catch (Exception ex) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "Error al actualizar la Base de Datos.", "Mensaje", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(DBM.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Appends a ten-digit yyMMddHHmm timestamp and the .nbk extension, so two files with the same
     * prefix created in the same minute get the same name.
     */
    private static String getFileName(String name) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
        Calendar cal = Calendar.getInstance();
        return name + format.format(cal.getTime()) + ".nbk";
    }

}
