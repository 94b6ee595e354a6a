/*
 * Keeps one shared session object per run that holds the signed-in user, the terminal, the cash
 * boxes (cajas), the configuration, the form and user settings, the enabled companies with their
 * certificadores, and the phrase list. The calls must come in order: setConfiguracion first, which
 * asks for a properties file, loads it and reads the XML settings. DatosSesion then resolves or
 * registers the terminal, writes a .ssn session marker and loads the cajas; setCertificadores
 * refreshes company credentials and phrases under the FEL regime. deleteSesion rewrites the marker
 * at close, and the theme, version and DBM path setters save straight to the chosen properties
 * file.
 */
package brimevel;

import com.thoughtworks.xstream.XStream;

import java.awt.Color;
import java.awt.HeadlessException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;
import javax.swing.border.LineBorder;

import nescer.system.Configuracion;
import nescer.system.enu.TipoEstado;
import nescer.system.frm.MenuForm;
import nescer.table.utl.TabSettings;

import brimevel.alm.ent.Cajas;
import brimevel.com.DBM;
import brimevel.enu.TipoTema;
import brimevel.fel.ToolsFEL;
import brimevel.plugins.mod.PluginForm;
import brimevel.stm.Sesion;
import brimevel.stm.ctr.CertificadoresJpaController;
import brimevel.stm.ent.Certificadores;
import brimevel.stm.ent.Empresas;
import brimevel.stm.ent.Frases;
import brimevel.stm.ent.Terminales;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoCertificado;
import brimevel.stm.enu.TipoRegimen;
import brimevel.stm.enu.TipoUsuario;
import brimevel.stm.fel.CertificadorFEL;
import brimevel.stm.fel.DatosCertificacion;
import brimevel.stm.fel.UrlsFEL;

/**
 * The constructor is private, so getInstance is the only way to obtain the session.
 */
public class SBSesion extends Sesion {

    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static SBSesion instance;
    private Usuarios usuario;
    private Terminales terminal;
    private Configuracion configuracion;
    /**
     * Properties file picked in setDataSource; setConfiguracion reads it and setTheme, setVersion
     * and setDBMPath write back to it, so it must be set before any of them run.
     */
    private static File file;
    private static String fileName;
    private List<Cajas> cajasList;
    /**
     * Read from or created as formconfig.xml by loadFormSettings; it falls back to defaults in
     * memory when the file cannot be read or written.
     */
    private static FormSettings formsettings;
    /**
     * Stays null when the users folder does not exist, because loadUserSettings then does nothing.
     */
    private static UserSettings usersettings;
    /**
     * Set by setDataSource to a per-OS-user PrinterDoco folder when the users folder exists,
     * otherwise to a shared one under the settings folder.
     */
    private static String printerDocoPath;
    /**
     * OS account name, set only when the users folder exists, otherwise null.
     */
    private static String user;
    private int oldversion;
    /**
     * Both colours are pushed into TabSettings once DatosSesion has resolved a terminal; selColor
     * stays null unless setSelColor is called.
     */
    private Color tabColor;
    private Color selColor;
    /**
     * Writer on this terminal's .ssn marker; it is non-null only after DatosSesion wrote the start
     * record, which is the condition deleteSesion checks.
     */
    private BufferedWriter bWriter = null;
    /**
     * Reset to 0 by each setCertificadores call and replaced by the parsed "montocf" property
     * whenever a company with a certificador yields a non-empty value.
     */
    private Double montocf;
    /**
     * Null until setCertificadores runs under the FEL regime; the lookups below return null or
     * false while it is null.
     */
    private List<Empresas> empresasList;
    /**
     * Loaded on demand by getDescripcionFrase, or by setCertificadores at its end.
     */
    private List<Frases> frasesList;
    private List<PluginForm> pluginsList = null;

    private SBSesion() {
        empresasList = null;
        montocf = 0D;
        // Default tab colour, RGB 110, 150, 185.
        tabColor = new Color(110, 150, 185);
        selColor = null;
    }

    /**
     * Devuelve la instacia de Sesion
     *
     * @return Sesion
     */
    public static SBSesion getInstance() {
        if (instance == null) {
            instance = new SBSesion();
        }
        return instance;
    }

    /**
     * Usuario de la Sesion
     * @return Usuarios
     */
    public Usuarios getUsuario() {
        return usuario;
    }

    /**
     * Carga el Usuario
     * @param aUsuario
     */
    public void setUsuario(Usuarios aUsuario) {
        this.usuario = aUsuario;
    }

    /**
     * Terminal de acceso
     * @return Terminales
     */
    public Terminales getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminales terminal) {
        // Each database code reserves a block of 100 terminal ids and a block of maxReg*maxTer
        // record ids. Example with codigoDB 2, maxReg 1000, maxTer 50 and idterminal 103: minval
        // is 100 and idmin starts at 50000.
        int minval = 100 * (Sistema.getInstance().getCodigoDB() - 1);
        int idmin = Sistema.getInstance().getMaxReg() * Sistema.getInstance().getMaxTer() * (Sistema.getInstance().getCodigoDB() - 1);
        // Continuing the example: idmax = (103 - 100) * 1000 + 50000 = 53000, then idmin = 53000 -
        // 1000 + 1 = 52001, so this terminal owns ids 52001 to 53000. The terminal must not be
        // null, and the range is stored on the passed entity itself.
        int idmax = (terminal.getIdterminal() - minval) * Sistema.getInstance().getMaxReg() + idmin;
        idmin = idmax - Sistema.getInstance().getMaxReg() + 1;
        this.terminal = terminal;
        this.terminal.setIdMin(idmin);
        this.terminal.setIdMax(idmax);
    }

    public List<Cajas> getCajas() {
        return cajasList;
    }

    public Cajas getCaja() {
        // A single caja is returned only when exactly one was loaded; zero, several or a list not
        // yet loaded all give null.
        if (cajasList != null && cajasList.size() == 1) {
            return cajasList.get(0);
        }
        return null;
    }

    /**
     * Ruta a los Backups
     * @return String
     */
    public String getBackupPath() {
        // Needs setConfiguracion to have run; with no configured path it falls back to a Backup
        // folder under the working directory, ending with a separator.
        if (configuracion.getBackupPath() != null && !configuracion.getBackupPath().isEmpty()) {
            return configuracion.getBackupPath();
        }
        return System.getProperty("user.dir") + System.getProperty("file.separator")
                + "Backup" + System.getProperty("file.separator");
    }

    /**
     * Ruta a la configuracio de Text de las Impresoras
     * @return String
     */
    public String getPrinterDocoPath() {
        return printerDocoPath;
    }

    /**
     * Nombre del Usuario del Sistema Operativo
     * @return String
     */
    public String getUser() {
        return user;
    }

    public Configuracion getConfiguracion() {
        return configuracion;
    }

    public void setConfiguracion() {
        // setDataSource must run first because it picks the file that load reads. If the user
        // cancels its dialog, the process exits and this method never returns.
        setDataSource();
        configuracion = new Configuracion("nsr_starbusiness");
        configuracion.load(file);
        loadFormSettings();
        loadUserSettings();
    }

    public boolean isMultiSesion() {
        return configuracion.isMultiSesion();
    }

    public boolean isGC() {
        return configuracion.isGC();
    }

    public FormSettings getFormSettings() {
        return formsettings;
    }

    private void loadFormSettings() {
        // SETTINGS_PATH is joined directly to the file name, so it has to end with a separator.
        // mkdir creates only the last folder level.
        String ruta = Sistema.SETTINGS_PATH;
        File filesf = new File(ruta);
        if (!filesf.exists()) {
            filesf.mkdir();
        }
        filesf = new File(ruta + "formconfig.xml");
        XStream xs = new XStream();
        try {
            // An existing file is deserialized with XStream; otherwise defaults are built and
            // written out so the next run finds the file.
            if (filesf.exists()) {
                try (FileInputStream fis = new FileInputStream(filesf)) {
                    formsettings = (FormSettings) xs.fromXML(fis);
                }
            } else {
                formsettings = new FormSettings();
                try (FileOutputStream fos = new FileOutputStream(filesf)) {
                    xs.toXML(formsettings, fos);
                }
            }
        } catch (IOException ex) {
            // A read or write failure still leaves usable defaults in memory, but nothing is
            // logged.
            formsettings = new FormSettings();
        }
    }

    public void saveFormSettings() {
        String ruta = Sistema.SETTINGS_PATH;
        File filesf = new File(ruta + "formconfig.xml");
        XStream xs = new XStream();
        // Overwrites formconfig.xml with the current settings; failures are only logged.
        try (FileOutputStream fos = new FileOutputStream(filesf)) {
            xs.toXML(formsettings, fos);
        } catch (IOException ex) {
            Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public UserSettings getUserSettings() {
        return usersettings;
    }

    private void loadUserSettings() {
        String ruta = Sistema.USERS_PATH;
        File fileu = new File(ruta);
        // Without the users folder no file is read or created and usersettings keeps its previous
        // value, null at first.
        if (fileu.exists()) {
            fileu = new File(ruta + "userconfig.xml");
            XStream xs = new XStream();
            try {
                if (fileu.exists()) {
                    try (FileInputStream fis = new FileInputStream(fileu)) {
                        usersettings = (UserSettings) xs.fromXML(fis);
                    }
                } else {
                    // Defaults are assigned before they are written, so a failed write still
                    // leaves them in memory; a failed read keeps the previous value.
                    usersettings = new UserSettings();
                    try (FileOutputStream fos = new FileOutputStream(fileu)) {
                        xs.toXML(usersettings, fos);
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void saveUserSettings() {
        String ruta = Sistema.USERS_PATH;
        File fileu = new File(ruta + "userconfig.xml");
        XStream xs = new XStream();
        // Overwrites userconfig.xml with the current usersettings; failures are only logged.
        try (FileOutputStream fos = new FileOutputStream(fileu)) {
            xs.toXML(usersettings, fos);
        } catch (IOException ex) {
            Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setTabColor(Color color) {
        tabColor = color;
    }

    public void setSelColor(Color color) {
        selColor = color;
    }

    public void setTheme(TipoTema theme) {
        // The default theme is stored as null, and any other theme by its toString; the change is
        // saved to the properties file at once.
        if (theme == TipoTema.PREDETERMINADO) {
            configuracion.setTheme(null);
        } else {
            configuracion.setTheme(theme.toString());
        }
        configuracion.save(file);
    }

    public void setVersion(String version) {
        // Saved to the properties file as soon as it is set.
        configuracion.setVersion(version);
        configuracion.save(file);
    }

    public void setDBMPath(String path) {
        // Saved to the properties file as soon as it is set.
        configuracion.setDBMPath(path);
        configuracion.save(file);
    }

    public void setOldVersion(int value) {
        oldversion = value;
    }

    public int getOldVersion() {
        return oldversion;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public UrlsFEL getUrlsFEL(Empresas empresa) {
        if (empresasList == null || empresa == null) {
            return null;
        }
        // Matching uses equals, and the first equal company that has a certificador decides the
        // result.
        for (int index = 0; index < empresasList.size(); index++) {
            // A company whose certificador is not chosen yet has no addresses.
            if (empresasList.get(index).equals(empresa) && empresasList.get(index).getCertificador() != null) {
                return empresasList.get(index).getCertificador().getUrlsFEL();
            }
        }
        return null;
    }

    /**
     * Returns true as soon as an equal company is in the loaded list; it does not look at the
     * certificador or its URLs.
     */
    public boolean existenUrls(Empresas empresa) {
        if (empresasList == null || empresa == null) {
            return false;
        }
        for (int index = 0; index < empresasList.size(); index++) {
            if (empresasList.get(index).equals(empresa)) {
                return true;
            }
        }
        return false;
    }

    public Empresas getEmpresa() {
        // Matches the configured company id against each loaded company's id; null comes back when
        // no id is configured, the list is not loaded or nothing matches.
        if (getConfiguracion().getIdEmp() == null) {
            return null;
        }
        if (empresasList != null) {
            for (int index = 0; index < empresasList.size(); index++) {
                if (empresasList.get(index).getIdempresa().equals(getConfiguracion().getIdEmp())) {
                    return empresasList.get(index);
                }
            }
        }
        return null;
    }

    public String getDescripcionFrase(String codigo) {
        String descrip = null;
        // Loads the phrases on first use. If that load fails the list stays null and null is
        // returned.
        if (frasesList == null) {
            setFrases();
        }
        if (frasesList == null) {
            return descrip;
        }
        for (Frases frase : frasesList) {
            // Compares the code with each phrase's toString, in the query's codigotf, codigoes
            // order; the first match wins and no match gives null.
            if (frase.toString().equals(codigo)) {
                descrip = frase.getDescripcion();
                break;
            }
        }
        return descrip;
    }

    public void setFrases() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Only enabled phrases are loaded. On any failure the previous list, null at first, is
            // kept and the error is logged.
            Query qr = em.createQuery("SELECT f FROM Frases f WHERE f.estado = :estado ORDER BY f.codigotf, f.codigoes");
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            frasesList = qr.getResultList();
        } catch (HeadlessException ex) {
            Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The EntityManager is closed whether or not the query succeeded.
            em.close();
        }
    }

    public Double getMontoCF() {
        return montocf;
    }

    public List<PluginForm> getPluginsList() {
        return pluginsList;
    }

    public void setPluginsList(List<PluginForm> pluginslist) {
        pluginsList = pluginslist;
    }

    private static void setDataSource() {
        // Runs before any configuration exists, so it works only with the folder constants, a
        // modal MenuForm and the static fields.
        MenuForm menuform = new MenuForm(null, true);
        menuform.setLocationRelativeTo(null);
        LinkedHashMap opcionesMap = new LinkedHashMap();
        File carpeta = new File(Sistema.USERS_PATH);
        user = null;
        // The users folder decides both printerDocoPath and whether the OS user name is recorded.
        if (carpeta.exists()) {
            user = System.getProperty("user.name");
            printerDocoPath = Sistema.USERS_PATH + user + System.getProperty("file.separator")
                    + "PrinterDoco" + System.getProperty("file.separator");
        } else {
            printerDocoPath = Sistema.SETTINGS_PATH + "PrinterDoco" + System.getProperty("file.separator");
        }
        carpeta = new File(Sistema.SOURCE_PATH);
        // When the source folder is missing, this default name stays and config.properties in the
        // working directory is used.
        fileName = "StarBusiness";
        if (carpeta.exists()) {
            File[] filelist = carpeta.listFiles();
            for (int index = 0; index < filelist.length; index++) {
                // Each option shows the file name without .properties and maps to its 1-based
                // position, so 0 is left free for a cancelled dialog. The LinkedHashMap keeps the
                // listing order.
                String name = filelist[index].getName().replaceAll(".properties", "");
                opcionesMap.put(name, index + 1);
            }
            menuform.setOpciones(opcionesMap, 300);
            menuform.setVisible(true);
            // Choosing no option ends the whole process.
            if (menuform.getOpcion() == 0) {
                System.exit(0);
            }
            // The chosen text is joined back with .properties to rebuild the path of the file.
            fileName = menuform.getTexto();
            file = new File(Sistema.SOURCE_PATH + fileName + ".properties");
            menuform.dispose();
        } else {
            file = new File("config.properties");
        }
    }

    public boolean DatosSesion(String nombrepc) {
        // Returns true only when a terminal was resolved and the session was allowed and opened;
        // an empty nombrepc returns false without touching the database.
        boolean flag = false;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            cajasList = null;
            // The terminal is looked up by machine name within this database code; the first match
            // is used.
            if (nombrepc.length() > 0) {
                Query qr = em.createQuery("SELECT t FROM Terminales t WHERE t.nombre = :nombre AND t.codigodb = :codigodb", Terminales.class);
                qr.setParameter("nombre", nombrepc);
                qr.setParameter("codigodb", Sistema.getInstance().getCodigoDB());
                List<Terminales> resultlist = qr.getResultList();
                if (!resultlist.isEmpty()) {
                    setTerminal(resultlist.get(0));
                    flag = true;
                } else {
                    // No match registers a new terminal with a fresh id from the database manager.
                    // A null id means it cannot be registered, so an error dialog is shown and
                    // false is returned.
                    Integer idterminal = DBM.getDataBaseManager().getIdClass(Terminales.class);
                    if (idterminal != null) {
                        Terminales newterminal = new Terminales();
                        newterminal.setNombre(nombrepc);
                        newterminal.setIdterminal(idterminal);
                        newterminal.setCodigoDB(Sistema.getInstance().getCodigoDB());
                        DBM.getDataBaseManager().getJpaController(Terminales.class).create(newterminal);
                        setTerminal(newterminal);
                        flag = true;
                    } else {
                        JOptionPane.showMessageDialog(null, "NO se pudo agregar esta Terminal al Sistema.", "Aviso", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            if (flag) {
                // From here, flag means the session may open. It is false again while the marker
                // is written, so an IOException returns false.
                flag = false;
                File filetmp = new File(Sistema.SETTINGS_PATH + "sesion" + getTerminal().getIdterminal() + ".ssn");
                File carpeta = new File(Sistema.SETTINGS_PATH);
                // Every .ssn file in the settings folder is deleted before this terminal's marker
                // is checked.
                File[] filelist = carpeta.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".ssn");
                    }
                });
                for (File filedel : filelist) {
                    filedel.delete();
                }
                // Writes a start record with the time, terminal name and user, if any. The writer
                // is flushed but left open for deleteSesion.
                if (!filetmp.exists()) {
                    DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date();
                    bWriter = new BufferedWriter(new FileWriter(filetmp));
                    bWriter.write("Inicio de Sesion: " + dateFormat.format(date));
                    bWriter.newLine();
                    bWriter.write("Terminal: " + getTerminal().getNombre());
                    bWriter.newLine();
                    if (getUsuario() != null) {
                        bWriter.write("Usuario: " + getUsuario().getUsuario());
                    }
                    bWriter.flush();
                    flag = true;
                } else if (getConfiguracion().isMultiSesion()) {
                    if (JOptionPane.showConfirmDialog(null,
                            "El Sistema tiene una Sesion activa, Desea iniciar otra?",
                            "Aviso", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        flag = true;
                    }
                } else {
                    JOptionPane.showMessageDialog(null,
                            "El Sistema ya tiene una Sesion activa.",
                            "Aviso", JOptionPane.WARNING_MESSAGE);
                }
                if (flag) {
                    // A configured caja name limits the list to enabled cajas with that
                    // description.
                    if (configuracion.getCaja() != null) {
                        Query qr = em.createQuery(
                                "SELECT c FROM Cajas c WHERE c.descripcion = :descrip AND c.estado = :estado ORDER BY c.descripcion", Cajas.class
                        );
                        qr.setParameter("descrip", configuracion.getCaja());
                        qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                        cajasList = qr.getResultList();
                    } else if (usuario != null
                            && (usuario == null || usuario.getGrupo().getTipo() != TipoUsuario.ADMINISTRADOR)) {
                        if (getTerminal() != null) {
                            // First the cajas assigned to this terminal are tried; if there are
                            // none, the enabled cajas assigned to no terminal are used instead.
                            Query qr = em.createQuery(
                                    "SELECT a.idcaja FROM AsignacionCajas a WHERE a.idterminal = :terminal GROUP BY a.idcaja", Cajas.class
                            );
                            qr.setParameter("terminal", getTerminal());
                            cajasList = qr.getResultList();
                        }
                        // Sin cajas asignadas a la terminal: se usan las cajas no asignadas
                        if (cajasList == null || cajasList.isEmpty()) {
                            Query qr = em.createQuery(
                                    "SELECT c FROM Cajas c WHERE c NOT IN (SELECT a.idcaja FROM AsignacionCajas a) AND c.estado = :estado ORDER BY c.descripcion", Cajas.class
                            );
                            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                            cajasList = qr.getResultList();
                        }
                    } else {
                        Query qr = em.createQuery(
                                "SELECT c FROM Cajas c WHERE c.estado = :estado ORDER BY c.descripcion", Cajas.class
                        );
                        qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                        cajasList = qr.getResultList();

                    }
                }
                // These tab settings are applied whenever a terminal was resolved, even when the
                // session itself was refused.
                TabSettings.setTabColor(tabColor);
                TabSettings.setSelColor(selColor);
                TabSettings.setPath(Sistema.TEMPLATES_PATH);
                TabSettings.setTabBorder(new LineBorder(Color.LIGHT_GRAY));
            }
        } catch (HeadlessException | IOException ex) {
            // Errors are logged and the flag is returned with the value it had when the exception
            // was thrown.
            Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return flag;
    }

    public void setCertificadores() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        List<Integer> idasglist = null;
        try {
            // Both values are cleared first, so outside the FEL regime the company list stays null
            // and montocf stays 0.
            empresasList = null;
            montocf = 0D;
            if (Sistema.getInstance().getTipoRegimen() == TipoRegimen.FEL) {
                Query qr = em.createQuery("SELECT e FROM Empresas e WHERE e.estado = :estado");
                qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
                empresasList = qr.getResultList();
                CertificadoresJpaController certificadoresjpa = new CertificadoresJpaController(DBM.getEntityManagerFactory());
                // A company without a certificador only gets the certificador records for its NIT
                // created or completed; none is assigned to it here.
                for (Empresas empresa : empresasList) {
                    if (empresa.getCertificador() == null) {
                        List<CertificadorFEL> certlist = ToolsFEL.getCertificadoresFEL(empresa.getNit());
                        for (CertificadorFEL cerfel : certlist) {
                            Certificadores certificador = certificadoresjpa.findCertificadores(cerfel.getIdcertificador());
                            // Unknown certificadores are stored enabled with no certificate, and
                            // stored ones lacking a NIT get their NIT and name filled in.
                            if (certificador == null) {
                                certificador = new Certificadores();
                                certificador.setIdcertificador(cerfel.getIdcertificador());
                                certificador.setNombre(cerfel.getNombre());
                                certificador.setNit(cerfel.getNit());
                                certificador.setEstado(TipoEstado.HABILITADO);
                                certificador.setCertificado(TipoCertificado.NINGUNO);
                                certificadoresjpa.create(certificador);
                            } else if (certificador.getNit() == null) {
                                certificador.setNit(cerfel.getNit());
                                certificador.setNombre(cerfel.getNombre());
                                certificadoresjpa.edit(certificador);
                            }
                        }
                    } else {
                        // The list is created on the first company with a certificador, so a null
                        // list means no status updates are sent.
                        if (idasglist == null) {
                            idasglist = new ArrayList<>();
                        }
                        int idasg = ToolsFEL.getStatusEmisor(empresa.getNit(), empresa.getCertificador().getTipo().toString());
                        // Credentials are fetched again when the company has no token yet or the
                        // status check returns a positive id, and they are saved on the company.
                        if (empresa.getToken() == null || idasg > 0) {
                            DatosCertificacion datos = ToolsFEL.getDatosCertificacion(empresa.getNit(), empresa.getCertificador().getTipo().toString());
                            if (datos != null) {
                                empresa.setUsuario(datos.getUsuario());
                                empresa.setToken(datos.getToken());
                                empresa.setApiKey(datos.getApiKey());
                                empresa.setFechaVen(datos.getFechaCrt());
                                DBM.getDataBaseManager().getJpaController(Empresas.class).edit(empresa);
                                // Each positive id is kept once. If two companies both report 7,
                                // the update for 7 is sent only once.
                                if (idasg > 0 && !idasglist.contains(idasg)) {
                                    idasglist.add(idasg);
                                }
                            }
                        }
                        // URLs are fetched only when the certificador has none yet, so getUrlsFEL
                        // can answer later.
                        if (empresa.getCertificador().getUrlsFEL() == null) {
                            empresa.getCertificador().setUrlsFEL(ToolsFEL.getUrlsFEL(empresa.getNit(),
                                    empresa.getCertificador().getTipo().toString()));
                        }
                        String result = ToolsFEL.getPropiedad("montocf");
                        if (result != null && !result.isEmpty()) {
                            // Each qualifying company reads the property again, so the last
                            // non-empty value wins; a non-numeric value throws and is caught below
                            // as a general error.
                            montocf = Double.valueOf(result);
                        }
                    }
                }
                if (idasglist != null) {
                    // Each collected id is reported with status 1 only after every company was
                    // processed.
                    for (Integer idasg : idasglist) {
                        ToolsFEL.updateStatusEmisor(idasg, 1);
                    }
                }
                // Phrases are reloaded only on the FEL path and only if the loop finished without
                // an exception.
                setFrases();
            }
        } catch (HeadlessException | IOException ex) {
            Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    public void deleteSesion() {
        try {
            // Does nothing unless DatosSesion wrote a start marker during this run, which also
            // ensures a terminal is set.
            if (bWriter != null) {
                File filetmp = new File(Sistema.SETTINGS_PATH + "sesion" + getTerminal().getIdterminal() + ".ssn");
                DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                Date date = new Date();
                // The start writer is closed first; the new FileWriter then truncates the marker,
                // so the file ends up holding only the closing record.
                bWriter.close();
                bWriter = new BufferedWriter(new FileWriter(filetmp));
                bWriter.write("Cierre de Sesion: " + dateFormat.format(date));
                bWriter.newLine();
                bWriter.write("Terminal: " + getTerminal().getNombre());
                bWriter.newLine();
                if (getUsuario() != null) {
                    bWriter.write("Usuario: " + getUsuario().getUsuario());
                }
                // This writer is closed as well, but the field keeps pointing at it.
                bWriter.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(SBSesion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
