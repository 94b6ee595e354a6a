/*
 * Starts the desktop application and brings its database up to date before the main window opens.
 * main loads the configuration, sets up the database layer, applies the look and feel, may make a
 * backup, loads plugins and shows the splash screen, then queues initStarBusiness on the Swing
 * event thread. initStarBusiness checks the database code and version, runs the schema updates
 * that the stored old version calls for, filters the menu by the logged-in user's permissions and
 * calls iniciarSesion to open the main window. The update methods share one pattern: check whether
 * an old column or key still exists, change data and schema inside one transaction, and report
 * failures without stopping startup.
 */
package brimevel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import nescer.system.bns.MenuData;
import nescer.system.enu.TipoEstado;
import nescer.system.frm.SplashForm;
import nescer.system.utl.NsrTools;

import brimevel.bns.MenuList;
import brimevel.com.DBM;
import brimevel.enu.TipoTema;
import brimevel.frm.LoginForm;
import brimevel.frm.MainForm;
import brimevel.plugins.mod.PluginForm;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Permisos;
import brimevel.stm.ent.Usuarios;
import brimevel.utl.CargadorPlugins;
import brimevel.utl.ThemeColor;
import brimevel.utl.Tools;

/**
 * Holds only static methods. All state is kept in the session and system singletons and in the
 * database layer.
 */
public class StarBusiness {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // Stays null unless a splash file on disk can be read. The bundled resource fills it in
        // further down.
        Image image = null;

        //Cargamos la Configuración del sistema.
        SBSesion.getInstance().setConfiguracion();

        //Inicializamos la Conexión con la BD.
        {
            // The configuration must be loaded first, since the database layer is set up from it.
            // Every later database call depends on this step.
            DBM.initSettings(SBSesion.getInstance().getConfiguracion());
        }

        // Set before any frame is created, so every later JFrame, the splash included, uses the
        // look-and-feel decoration.
        JFrame.setDefaultLookAndFeelDecorated(true);

        // The theme is skipped only when the configured theme equals the NINGUNO constant. A null
        // theme still gets the look and feel, just without custom colors.
        if (!(SBSesion.getInstance().getConfiguracion().getTheme() != null && SBSesion.getInstance().getConfiguracion().getTheme().equals(TipoTema.NINGUNO.toString()))) {
            //Aplicamos el tema Nimbus con los colores configurados.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    try {
                        ThemeColor theme = null;
                        // A ThemeColor is built only when the configured name matches a TipoTema
                        // constant. An unknown name gives the look and feel with its own default
                        // colors instead of failing in valueOf.
                        if (SBSesion.getInstance().getConfiguracion().getTheme() != null && Arrays.stream(TipoTema.values()).anyMatch(t -> t.name().equals(SBSesion.getInstance().getConfiguracion().getTheme()))) {
                            theme = new ThemeColor(TipoTema.valueOf(SBSesion.getInstance().getConfiguracion().getTheme()));
                        }

                        // The look and feel is installed before the color keys are put.
                        // getLookAndFeelDefaults and getLookAndFeel below act on whatever look and
                        // feel is current at that moment.
                        UIManager.setLookAndFeel(info.getClassName());

                        if (theme != null) {
                            //Colores para Pestañas y Color de Selección.
                            UIManager.put("nimbusBase", theme.getBaseColor());
                            UIManager.put("nimbusBlueGrey", theme.getBlueGreyColor());
                            UIManager.getLookAndFeelDefaults().put("background", theme.getBackgroundColor());
                            UIManager.getLookAndFeel().getDefaults().put("InternalFrame.activeTitleBackground", theme.getBackgroundColor());

                            // The tab and selection colors are also kept in the session, so forms
                            // created later can read them.
                            SBSesion.getInstance().setTabColor(theme.getTabColor());
                            SBSesion.getInstance().setSelColor(theme.getSelColor());
                        }

                        // Stops the search once the look and feel is installed. If installing
                        // throws, the error is logged and the loop goes on.
                        break;
                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                        // A failed install is only logged, and startup continues with the look and
                        // feel in place before the call.
                        Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        // A backup is offered only when the configuration reports a file, this machine is the
        // server and the database layer reports a pending update. All three are checked before any
        // schema change in initStarBusiness.
        if (SBSesion.getInstance().getConfiguracion().isFile() && DBM.isServer() && DBM.isDBUpdate()) {
            backupDBUpdate();
        }

        //Cargamos Plugins (Evaluar, se ocupan aqui)
        boolean cargados = CargadorPlugins.cargarPlugins();

        // When loading fails, the session's plugin list stays unset. initStarBusiness then adds no
        // plugin menus.
        if (cargados) {
            try {
                List<PluginForm> plugins = CargadorPlugins.getPlugins();
                // An empty list is not stored, so a non-null list in the session always has at
                // least one plugin to read menus from.
                if (!plugins.isEmpty()) {
                    SBSesion.getInstance().setPluginsList(plugins);
                }
            } catch (Exception ex) {
                // A plugin error is logged without stopping startup.
                Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // A Splash.jpg under the root path takes precedence over the image bundled with the
        // application.
        File file = new File(Sistema.ROOT_PATH + "Splash.jpg");
        if (file.exists()) {
            try {
                image = ImageIO.read(file);
            } catch (IOException ex) {
                Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Covers both a missing file and a read that failed or returned nothing.
        if (image == null) {
            image = new ImageIcon(StarBusiness.class.getResource("/img/Splash.jpg")).getImage();
        }

        // The splash runs the database manager thread passed to it, and start begins that work
        // while the splash is visible.
        SplashForm splashFrame = new SplashForm(new DBManagerThread());
        splashFrame.setImage(image, Color.WHITE);
        splashFrame.setVersion("Versión 26.03.231");
        splashFrame.setVisible(true);
        splashFrame.start();

        // initStarBusiness shows modal dialogs and builds the main window, so it runs on the event
        // dispatch thread after the splash has started.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Runs after main has returned. Any failure inside it ends the process with an
                // error dialog.
                initStarBusiness();
            }
        });
    }

    /**
     * Runs each startup check in order, and each failed check exits the process. The schema
     * updates then run oldest first, so a database several versions behind gets every later step
     * in turn. The permissions found after login decide which menu entries are visible. Any
     * exception here shows a generic error and exits. The entity manager is closed in every case.
     */
    private static void initStarBusiness() {
        EntityManager em = null;
        try {
            // Makes the system singleton exist before its fields are read below.
            Sistema.getInstance();

            // Only a database with no code assigned is asked for one.
            if (Sistema.getInstance().getCodigoDB() == null) {
                Integer codigodb = NsrTools.convertInteger(JOptionPane.showInputDialog("Debe asignar un número para la Base de Datos (1-10)", "1"));
                // Accepts only 1 to 10. For example, 0 or 11 shows the error and exits, and 3 is
                // passed on to setDBSincro.
                if (codigodb <= 0 || codigodb >= 11) {
                    JOptionPane.showMessageDialog(null, "Número no válido.", "Mensaje", javax.swing.JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                } else {
                    Sistema.getInstance().setDBSincro(codigodb, 20, 10000000);
                }
            }

            // Both checks end the process with a message instead of running with a mismatched
            // version.
            if (!Sistema.getInstance().isVersion()) {
                JOptionPane.showMessageDialog(null, "Debe actualizar a una versión mas reciente.", "Mensaje", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                System.exit(0);
            }

            if (!Sistema.getInstance().isDBUpdate()) {
                JOptionPane.showMessageDialog(null, "Favor contactarnos a soporte@proveedor.example, es necesario hacer una actualizacion personalizada.", "Mensaje", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                System.exit(0);
            }

            // Bit 1 of the update flags decides the inventory step.
            int result = (SBSesion.getInstance().getConfiguracion().getUpdate() & 1);
            // Keeps only bits 64, 32, 8, 4 and 2, which together make 110. For example, flags of
            // 111 give result 1 and result3 110, so both steps run. Flags of 46 give result 0 and
            // result3 46, so neither step runs.
            int result3 = (SBSesion.getInstance().getConfiguracion().getUpdate() & (64|32|8|4|2));

            // updateMontoSer needs every one of those five bits set, and it runs only on the
            // server.
            if (DBM.getDataBaseManager().isServer() && result3 == (64|32|8|4|2)) {
                Tools.updateMontoSer();
            }

            // The full flag value is passed on, not just the masked bit.
            if (DBM.getDataBaseManager().isServer() && result == 1) {
                //Generar Kardex de Inventario Actual.
                Tools.updateInventario(SBSesion.getInstance().getConfiguracion().getUpdate());
            }

            // verificar si es necesario actualizar la Base de Datos.
            if (Sistema.getInstance().getOldVersion() > 0) {
                // The thresholds rise from one check to the next, so an older database meets every
                // later condition as well. updateNotasCreditoC reads devolucionc before
                // updateOperacionesAlmacen drops that table, and the ascending order keeps that
                // sequence.
                if (Sistema.getInstance().getOldVersion() <= 2008171) {
                    updateCertificador();
                }
                if (Sistema.getInstance().getOldVersion() <= 2008261) {
                    updateImpuestos();
                }
                if (Sistema.getInstance().getOldVersion() <= 2009161) {
                    updateDevolucionC();
                }
                if (Sistema.getInstance().getOldVersion() <= 2012281) {
                    updateNotasCreditoC();
                }
                if (Sistema.getInstance().getOldVersion() <= 2102041) {
                    updateOperacionesAlmacen();
                }
                if (Sistema.getInstance().getOldVersion() <= 2107051) {
                    updateAsignacionDocs();
                }
                if (Sistema.getInstance().getOldVersion() <= 2301141) {
                    updateOrdeneServicio();
                }
            }

            //Eliminar librerías obsoletas.
            if (Sistema.getInstance().getOldVersion() <= 2103101 || SBSesion.getInstance().getOldVersion() <= 2103101) {
                // This check and the one below compare both the system's and the session's old
                // version, and either one is enough. Unlike the block above, there is no check for
                // a value greater than zero here.
                deleteLibs();
            }
            
            //Update Print Classes.
            if (Sistema.getInstance().getOldVersion() <= 2103301 || SBSesion.getInstance().getOldVersion() <= 2103301) {
                // Rewrites the printer setting files to the new print class name, then removes the
                // old print library file.
                updateDocoPrint();
            }            

            // Starts from the application's built-in menu entries. Plugin entries are appended so
            // that the same permission filter applies to them.
            MenuList mnulist = new MenuList();
            List<MenuData> datalist = mnulist.getDataList();
            
            // Only the first plugin's menu is added, even when several plugins were loaded.
            if (SBSesion.getInstance().getPluginsList() != null) {
                // Solo se agrega el menú del primer plugin cargado.
                datalist.addAll(SBSesion.getInstance().getPluginsList().get(0).getMenuList());
            }

            // This entity manager serves only the user query. The finally block closes it.
            em = DBM.getEntityManagerFactory().createEntityManager();

            Query qr = em.createQuery("SELECT u FROM Usuarios u WHERE u.estado = :estado", Usuarios.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Usuarios> resultList = qr.getResultList();

            // Login and menu filtering take place only when at least one enabled user exists. With
            // none, the menu list is used as built, with no visibility changes.
            if (!resultList.isEmpty()) {
                LoginForm loguin = new LoginForm(null, true);
                loguin.setLocationRelativeTo(null);
                loguin.setVisible(true);

                // The form is read right after setVisible returns. A login that did not complete
                // ends the process.
                if (!loguin.isDone()) {
                    System.exit(0);
                }
                loguin.dispose();

                // Se obtienen todos Permisos asignados al grupo del Empleado.
                List<String> permisosList = new ArrayList<>();
                // Permissions are read from the session user's group, which has to be filled in by
                // the time the login reports done.
                List<Permisos> permisoslist = SBSesion.getInstance().getUsuario().getGrupo().getPermisosList();
                for (Permisos permiso : permisoslist) {
                    permisosList.add(permiso.getPermiso());
                }

                // Walks the list in order as groups. An entry whose name contains "mnu" starts a
                // new group, and the previous group's header becomes visible only if its count
                // reached at least one. For example, mnuA, itemA1 (permitted), itemA2, mnuB,
                // itemB1 gives mnuA and itemA1 visible and everything else hidden.
                int count = 0; // Se utilizar para saber si se muestra el menu o no.
                MenuData mnutmp = null;
                for (MenuData mnudata : datalist) {
                    // Entries of the SesionSB menu are never touched, so they keep their built-in
                    // visibility.
                    if (!mnudata.getMenu().equals("SesionSB")) {
                        mnudata.setVisible(false);
                        if (mnudata.getName().contains("mnu")) {
                            if (mnutmp != null) {
                                if (count > 0) {
                                    mnutmp.setVisible(true);
                                }
                            }
                            // The count is reset after a header is recorded. A header that is
                            // itself permitted therefore counts toward its own group.
                            mnutmp = mnudata;
                            count = 0;
                        }
                        if (permisosList.contains(mnudata.getName())) {
                            mnudata.setVisible(true);
                            count++;
                        } else if (mnudata.getName().equals("sep")) {
                            mnudata.setVisible(true);
                        }
                    }
                }
                // The last group has no header after it, so it is settled here once the loop ends.
                if (mnutmp != null) {
                    if (count > 0) {
                        mnutmp.setVisible(true);
                    }
                }
            }

            // The menu is configured before iniciarSesion makes the main window visible.
            MainForm.getInstance().configurarMenu(datalist);
            iniciarSesion();
        } catch (Exception ex) {
            // Any failure in the checks, updates, login or menu setup ends the process after it is
            // logged.
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Error al iniciar el sistema.", "Mensaje", javax.swing.JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        } finally {
            if (em != null) {
                em.close();
            }

        }
    }

    /**
     * Registers this terminal's session, loads the certificadores, writes a login entry to the
     * bitácora, then shows the main window maximized. DatosSesion must succeed before anything is
     * shown.
     */
    private static void iniciarSesion() {
        String titNombre = Sistema.getInstance().getNombreEmpresa();
        String nombrepc = "";
        try {
            // The terminal name is the host name, with "_" and the session user added when one is
            // set. For example, host PC1 and user ana give PC1_ana.
            nombrepc = InetAddress.getLocalHost().getHostName();
            if (SBSesion.getInstance().getUser() != null) {
                nombrepc += "_" + SBSesion.getInstance().getUser();
            }
        } catch (UnknownHostException ex) {
            // When the host name cannot be read, only a message is shown. The session is then
            // registered with an empty or partial name.
            javax.swing.JOptionPane.showMessageDialog(null, "No se puede obtener el nombre de la Computadora.", "Mensaje", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
        // A rejected session is deleted before the process exits.
        if (!SBSesion.getInstance().DatosSesion(nombrepc)) {
            SBSesion.getInstance().deleteSesion();
            System.exit(0);
        }

        //Certificadores para Emisión de Factura Electrónica.
        SBSesion.getInstance().setCertificadores();

        String usuario = "";
        // Without a session user, the title simply leaves the user part out.
        if (SBSesion.getInstance().getUsuario() != null) {
            usuario = "     " + SBSesion.getInstance().getUsuario().getUsuario();
        }

        SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), null, null, "Inicio de Sesión");
        MainForm.getInstance().setExtendedState(JFrame.MAXIMIZED_BOTH);
        // The title is the file name, the company name and the user name, each part separated by
        // five spaces.
        MainForm.getInstance().setTitle(SBSesion.getInstance().getFileName() + "     " + titNombre + usuario);
        MainForm.getInstance().setVisible(true);
    }

    /**
     * Replaces the text certificador column with the numeric idcertificador in three tables and
     * removes the old columns from notascreditop. Each table is handled only while its old column
     * still exists, so a second run changes nothing.
     */
    private static void updateCertificador() {

        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.getTransaction().begin();

            Query qr = em.createNativeQuery("SHOW COLUMNS FROM operacionesalmacen WHERE FIELD = 'certificador'");
            List<Object[]> result = qr.getResultList();

            if (!result.isEmpty()) {
                // The text is matched by substring to ids 1, 2 or 3. The CASE has no ELSE, so a
                // value that matches none of the three patterns sets idcertificador to NULL.
                qr = em.createNativeQuery("UPDATE operacionesalmacen SET idcertificador = CASE WHEN certificador LIKE '%Mega%' THEN 1 WHEN certificador LIKE '%CYBER%' THEN 2 WHEN certificador LIKE '%INFILE%' THEN 3 END WHERE certificador IS NOT NULL");
                qr.executeUpdate();

                // The old column is dropped only after its values have been copied.
                qr = em.createNativeQuery("ALTER TABLE operacionesalmacen DROP column certificador");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM notascreditoc WHERE FIELD = 'certificador'");
            result = qr.getResultList();

            if (!result.isEmpty()) {
                qr = em.createNativeQuery("UPDATE notascreditoc SET idcertificador = CASE WHEN certificador LIKE '%Mega%' THEN 1 WHEN certificador LIKE '%CYBER%' THEN 2 WHEN certificador LIKE '%INFILE%' THEN 3 END WHERE certificador IS NOT NULL");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE notascreditoc DROP column certificador");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM empresas WHERE FIELD = 'certificador'");
            result = qr.getResultList();

            if (!result.isEmpty()) {
                // Here the old value is copied as it stands, with no text matching.
                qr = em.createNativeQuery("UPDATE empresas SET idcertificador = certificador");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE empresas DROP column certificador");
                qr.executeUpdate();
            }

            qr = em.createNativeQuery("SHOW COLUMNS FROM notascreditop WHERE FIELD = 'certificador'");
            result = qr.getResultList();

            // The certificador column also decides whether uuid and fechac are dropped. All three
            // go together.
            if (!result.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE notascreditop DROP column uuid");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE notascreditop DROP column fechac");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE notascreditop DROP column certificador");
                qr.executeUpdate();
            }

            em.getTransaction().commit();
        } catch (Exception ex) {
            // The rollback runs only while a transaction is still open. The error is reported, and
            // startup carries on with the next update.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "Error al actualizar Certificadores.", "Mensaje", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Drops the impuesto column from productos if it is still there.
     */
    private static void updateImpuestos() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try {
            em.getTransaction().begin();

            Query qr = em.createNativeQuery("SHOW COLUMNS FROM productos WHERE FIELD = 'impuesto'");
            List<Object[]> result = qr.getResultList();

            if (!result.isEmpty()) {
                qr = em.createNativeQuery("ALTER TABLE productos DROP column impuesto");
                qr.executeUpdate();
            }

            em.getTransaction().commit();
            
        } catch (Exception ex) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "Error al actualizar Impuestos.", "Mensaje", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Changes the primary key of devolucionc from idnota to iddevolucion. It runs only while the
     * iddevolucion column exists.
     */
    private static void updateDevolucionC() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();

        try {
            em.getTransaction().begin();

            Query qr = em.createNativeQuery("SHOW COLUMNS FROM devolucionc WHERE FIELD = 'iddevolucion'");
            List<Object[]> resultlist = qr.getResultList();

            if (!resultlist.isEmpty()) {
                // The old key is dropped before idnota and idventa are made nullable, since key
                // columns cannot be NULL.
                qr = em.createNativeQuery("ALTER TABLE devolucionc DROP PRIMARY KEY");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE devolucionc MODIFY idnota INT NULL");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE devolucionc MODIFY idventa INT NULL");
                qr.executeUpdate();

                // Each row's new id is its idnota, so the key added next is unique as long as
                // idnota values are.
                qr = em.createNativeQuery("UPDATE devolucionc d SET d.iddevolucion = d.idnota");
                qr.executeUpdate();

                qr = em.createNativeQuery("ALTER TABLE devolucionc ADD PRIMARY KEY(iddevolucion)");
                qr.executeUpdate();
            }

            em.getTransaction().commit();
        } catch (Exception ex) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "Error al actualizar DevolucionC.", "Mensaje", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Copies idventa from devolucionc into notascreditoc for matching idnota. It has no guard, so
     * it runs every time the version condition holds. It must run while devolucionc still exists.
     */
    private static void updateNotasCreditoC() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        
        try {
            em.getTransaction().begin();
            
            Query qr = em.createNativeQuery("UPDATE notascreditoc n INNER JOIN devolucionc d ON n.idnota = d.idnota SET n.idventa = d.idventa");
            qr.executeUpdate();
            
            em.getTransaction().commit();
        } catch (Exception ex) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "Error al actualizar NotasCreditoC.", "Mensaje", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Moves three pieces of data out of the old layout: idindicador goes from operacionesalmacen
     * to ventas and compras, devolucionc rows go into devoluciones, and product lines on
     * notascreditoc become their own return operations. Each part runs only while its old column
     * exists.
     */
    private static void updateOperacionesAlmacen() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        
        try {            
            em.getTransaction().begin();
            
            Query qr = em.createNativeQuery("SHOW COLUMNS FROM operacionesalmacen WHERE FIELD = 'idindicador'");
            List<Object[]> resultlist = qr.getResultList();

            if (!resultlist.isEmpty()) {
                // Operation ids are shared with the sale and purchase ids, so the join copies each
                // operation's indicator to the matching document.
                qr = em.createNativeQuery("UPDATE ventas v INNER JOIN operacionesalmacen o ON v.idventa = o.idoperacion SET v.idindicador = o.idindicador");
                qr.executeUpdate();
                
                qr = em.createNativeQuery("UPDATE compras c INNER JOIN operacionesalmacen o ON c.idcompra = o.idoperacion SET c.idindicador = o.idindicador");
                qr.executeUpdate();
                
                // The foreign key and its index have to be dropped before the column they point to
                // can be dropped.
                qr = em.createNativeQuery("SHOW KEYS FROM operacionesalmacen WHERE KEY_NAME = 'FK_operacionesalmacen_idindicador'");
                resultlist = qr.getResultList();
                
                if (!resultlist.isEmpty()) {
                    qr = em.createNativeQuery("ALTER TABLE operacionesalmacen DROP FOREIGN KEY `FK_operacionesalmacen_idindicador`");
                    qr.executeUpdate();
                    
                    qr = em.createNativeQuery("ALTER TABLE operacionesalmacen DROP INDEX `FK_operacionesalmacen_idindicador`");
                    qr.executeUpdate();
                }
                
                qr = em.createNativeQuery("ALTER TABLE operacionesalmacen DROP column idindicador");
                qr.executeUpdate();
            }
            
            // Whether the idproducto column exists is recorded at this point and acted on after
            // the devolucionc migration.
            boolean flagidp = false;
            qr = em.createNativeQuery("SHOW COLUMNS FROM notascreditoc WHERE FIELD = 'idproducto'");
            resultlist = qr.getResultList();

            if (!resultlist.isEmpty()) {
                flagidp = true;
            }
            
            qr = em.createNativeQuery("SHOW COLUMNS FROM devolucionc WHERE FIELD = 'idoperacion'");
            resultlist = qr.getResultList();
            
            if (!resultlist.isEmpty()) {
                // devoluciones is emptied first, so that rebuilding it from devolucionc does not
                // add duplicates.
                qr = em.createNativeQuery("DELETE FROM devoluciones");
                qr.executeUpdate();
                
                // tipodn is 1 when a cash operation is set, 2 when both a note and a sale are set,
                // and 3 otherwise. The return keeps the id of its original operation.
                qr = em.createNativeQuery("INSERT INTO devoluciones(iddevolucion, idnota, idoperacioncaja, tipodn)  SELECT d.idoperacion, d.idnota, d.idoperacioncaja, CASE WHEN d.idoperacioncaja IS NOT NULL THEN 1 WHEN d.idnota IS NOT NULL AND d.idventa IS NOT NULL THEN 2 ELSE 3 END FROM devolucionc d LEFT JOIN notascreditoc n ON d.idnota = n.idnota");
                qr.executeUpdate();
                
                qr = em.createNativeQuery("UPDATE operacionesalmacen o INNER JOIN devolucionc d ON o.idoperacion = d.idoperacion SET o.DTYPE = 'Devoluciones'");
                qr.executeUpdate();
                
                // The table is dropped only after its rows have been copied and the matching
                // operations marked as Devoluciones.
                qr = em.createNativeQuery("DROP TABLE IF EXISTS devolucionc");
                qr.executeUpdate();
            }
            
            if (flagidp) {
                // Finds the highest operation id in the range 1 to 10000000. The new operations
                // are numbered from it.
                qr = em.createNativeQuery("SELECT MAX(idoperacion) FROM operacionesalmacen WHERE idoperacion >= ?1 AND idoperacion <= ?2");
                qr.setParameter(1, 1);
                qr.setParameter(2, 10000000);
                
                Integer idoperacion = (Integer) qr.getSingleResult(); 
                
                // When no operation is in the range, the base is 1.
                if (idoperacion == null) {
                    idoperacion = 1;
                }
                
                // Each new id is the base plus the document number. For example, a base of 500 and
                // number 7 give 507. The same expression appears in all three inserts, so the
                // detail line and the devoluciones row point to the operation created here.
                qr = em.createNativeQuery("INSERT INTO operacionesalmacen (idoperacion, DTYPE, autorizacion, estado, fecha, fechac, fechacr, numero, observaciones, tipo, uuid, idalmacen, idcertificador, iddocumento, idusuario) SELECT (" + idoperacion + " + d.numero) AS idoperacion, 'Devoluciones' AS DTYPE, n.autorizacion, CASE d.estado WHEN 0 THEN 0 ELSE 1 END AS estado, d.fecha, n.fechac, n.fechac AS fechacr, d.numero, d.observaciones, 1, n.uuid, idalmacen, n.idcertificador, n.iddocumento, o.idusuario FROM notascreditoc n INNER JOIN documentospago d ON n.idnota = d.iddocpago INNER JOIN operacionesalmacen o ON n.idventa = o.idoperacion WHERE n.idproducto IS NOT NULL");
                qr.executeUpdate();

                // Each note becomes one entry line for its product, with the note's amount as the
                // price and the product's current cost.
                qr = em.createNativeQuery("INSERT INTO detalleoperacion(DTYPE,bono,costo,descuento,entrada,impuesto1,impuesto2,precio,salida,orden,idoperacion,idproducto) SELECT 'DetalleOperacion' AS DTYPE, 0 AS bono, p.costo, 0 AS descuento, 1 AS entrada, n.impuesto1, n.impuesto2, d.monto, 0 AS salida, 1 AS orden, (" + idoperacion + " + d.numero) AS idoperacion, n.idproducto FROM notascreditoc n INNER JOIN documentospago d ON n.idnota = d.iddocpago INNER JOIN productos p ON n.idproducto = p.idproducto WHERE n.idproducto IS NOT NULL");
                qr.executeUpdate();
                
                qr = em.createNativeQuery("INSERT INTO devoluciones (iddevolucion, idnota, tipodn) SELECT (" + idoperacion + " + d.numero) AS idoperacion, n.idnota, 3 FROM notascreditoc n INNER JOIN documentospago d ON n.idnota = d.iddocpago WHERE n.idproducto IS NOT NULL");
                qr.executeUpdate();

                
                qr = em.createNativeQuery("SHOW KEYS FROM notascreditoc WHERE KEY_NAME = 'FK_notascreditoc_idproducto'");
                resultlist = qr.getResultList();
                
                if (!resultlist.isEmpty()) {
                    qr = em.createNativeQuery("ALTER TABLE notascreditoc DROP FOREIGN KEY `FK_notascreditoc_idproducto`");
                    qr.executeUpdate();
                    
                    qr = em.createNativeQuery("ALTER TABLE notascreditoc DROP INDEX `FK_notascreditoc_idproducto`");
                    qr.executeUpdate();
                }
                
                // The product and tax columns are dropped only after the three inserts have read
                // them.
                qr = em.createNativeQuery("ALTER TABLE notascreditoc DROP column idproducto");
                qr.executeUpdate();
                
                qr = em.createNativeQuery("ALTER TABLE notascreditoc DROP column impuesto1");
                qr.executeUpdate();
                
                qr = em.createNativeQuery("ALTER TABLE notascreditoc DROP column impuesto2");
                qr.executeUpdate();
            }

            em.getTransaction().commit();
        } catch (Exception ex) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "Error al actualizar OperacionesAlmacen.", "Mensaje", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Deletes the listed library files under the root lib folder when they exist. The result of
     * delete is not checked, so a file that cannot be removed is left in place without any notice.
     */
    private static void deleteLibs() {
        File file = new File(Sistema.ROOT_PATH + "lib" + System.getProperty("file.separator") + "oshi-core-3.4.3.jar");
        if (file.exists()) {
            file.delete();
        }
        file = new File(Sistema.ROOT_PATH + "lib" + System.getProperty("file.separator") + "jna-4.4.0.jar");
        if (file.exists()) {
            file.delete();
        }
        file = new File(Sistema.ROOT_PATH + "lib" + System.getProperty("file.separator") + "jna-platform-4.4.0.jar");
        if (file.exists()) {
            file.delete();
        }
        file = new File(Sistema.ROOT_PATH + "lib" + System.getProperty("file.separator") + "threetenbp-1.3.6.jar");
        if (file.exists()) {
            file.delete();
        }
        file = new File(Sistema.ROOT_PATH + "lib" + System.getProperty("file.separator") + "nsrtools-1.5.jar");
        if (file.exists()) {
            file.delete();
        }
    }
    
    private static void updateDocoPrint() {
        try {
            List<File> files;
            // Lists only the entries directly inside the printer folder, with no subfolders, and
            // keeps regular files only. The try closes the directory stream.
            try (Stream<Path> entries = Files.list(Paths.get(DBM.getDataBaseManager().getPrinterDocoPath()))) {
                files = entries.filter(candidate -> Files.isRegularFile(candidate)).map(Path::toFile).collect(Collectors.toList());
            }
            
            for (File file : files) {
                Path path = Paths.get(file.toURI());
                // collect reads the whole file before Files.write overwrites the same path. The
                // stream is closed afterwards.
                // The files are read and written again in the system's own charset, the one the
                // printer settings are saved in.
                Stream<String> lines = Files.lines(path, Charset.defaultCharset());
                try {
                    // replaceAll takes a regular expression, so each dot in the pattern matches
                    // any character.
                    List<String> replaced = lines.map(line -> line.replaceAll("brimevel.bns.PrinterDoco", "nescer.print.bns.PrinterDoco")).collect(Collectors.toList());
                    Files.write(path, replaced, Charset.defaultCharset());
                } finally {
                    lines.close();
                }
            }
            
            // The old print library file is removed only after every file has been rewritten. An
            // IOException anywhere skips this step, and it also skips the files not yet processed.
            File file = new File(Sistema.ROOT_PATH + "lib" + System.getProperty("file.separator") + "nsrprint-1.0.jar");
            if (file.exists()) {
                file.delete();
            }
        } catch (IOException ex) {
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Fills NULL preo values with 0 before the column is made NOT NULL, since the change would not
     * succeed while NULLs remain. It has no guard, so it runs each time its version condition
     * holds.
     */
    private static void updateAsignacionDocs() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        
        try {            
            em.getTransaction().begin();
            
            Query qr = em.createNativeQuery("UPDATE asignaciondocs SET preo = 0 WHERE preo IS NULL");
            qr.executeUpdate();
            
            qr = em.createNativeQuery("ALTER TABLE asignaciondocs CHANGE preo preo TINYINT(1) NOT NULL DEFAULT '0'");
            qr.executeUpdate();
            
            em.getTransaction().commit();
        } catch (Exception ex) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "Error al actualizar AsignacionDocs.", "Mensaje", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }
    
    /**
     * Moves fechaent from ordeneservicio to cotizaciones by matching idorden to idcotizacion, then
     * drops the old column. It runs only while the column exists.
     */
    private static void updateOrdeneServicio() {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        
        try {            
            em.getTransaction().begin();
            
            Query qr = em.createNativeQuery("SHOW COLUMNS FROM ordeneservicio WHERE FIELD = 'fechaent'");
            List<Object[]> resultlist = qr.getResultList();

            if (!resultlist.isEmpty()) {
                qr = em.createNativeQuery("UPDATE cotizaciones c INNER JOIN ordeneservicio o ON c.idcotizacion = o.idorden SET c.fechaent = o.fechaent");
                qr.executeUpdate();
                                
                qr = em.createNativeQuery("ALTER TABLE ordeneservicio DROP column fechaent");
                qr.executeUpdate();
            }
            
            em.getTransaction().commit();
        } catch (Exception ex) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            JOptionPane.showMessageDialog(null, "Error al actualizar OrdeneServicio.", "Mensaje", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(StarBusiness.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Asks before making a backup of the database that is about to be updated. Answering No exits.
     * Closing the dialog counts as going ahead, since only NO_OPTION is checked.
     */
    private static void backupDBUpdate() {
        int option = javax.swing.JOptionPane.showConfirmDialog(null, "Por actualización se generará un Copia de Seguridad, Desea Continuar?", "Aviso", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);
        if (option == javax.swing.JOptionPane.NO_OPTION) {
            System.exit(0);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
        Calendar cal = Calendar.getInstance();

        // The backup name is the file name, "_v" with the old version, "_" with the current time
        // as yyMMddHHmm, and the .nbk extension. The timestamp keeps backups made on different
        // runs apart.
        String bname = SBSesion.getInstance().getFileName() + "_v" + SBSesion.getInstance().getOldVersion() + "_" + format.format(cal.getTime()) + ".nbk";
        DBM.generarCopia(bname, true);
    }    
}
