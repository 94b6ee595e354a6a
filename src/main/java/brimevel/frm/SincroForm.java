package brimevel.frm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nescer.system.DataBaseManager;

/**
 * Non-modal dialog that writes the operations synchronisation file (DBM.Sincronizacion, "Generar
 * Archivo Operaciones"). The file holds the rows this database created: those whose key lies in
 * its id range (setIdDB) or in its application id range (setIdApp), for the classes DBM gives ids
 * from those ranges and the detail rows that hang from them by the same key. It is written with
 * the mysqldump of the MySQL folder (setPathMySQL), once per key column, as data only with column
 * lists and INSERT IGNORE, the way DBM writes the existences file, so another database loads it
 * through "Cargar Archivo" keeping the rows it already has. Tables or columns the database lacks
 * are skipped (read through the DataBaseManager).
 *
 * <p>The password reaches mysqldump through a temporary option file only the user can read,
 * never on the command line, and the client runs without a shell. The file is written to a
 * ".part" file first and renamed at the end, so a failed run leaves no partial file behind.
 */
public class SincroForm extends javax.swing.JDialog {

    private static final int MAX_ERROR = 2000;

    /**
     * Key column, then the tables filtered by it. Parent tables and their detail tables share the
     * key (detalleoperacion.idoperacion, movcaja.idoperacion, ...).
     */
    private static final String[][] TABLAS = {
        {"idoperacion", "operacionesalmacen", "detalleoperacion", "detalleconciliacion", "datosoperacion", "movserie",
            "operacionescaja", "movcaja", "movbanco", "movgasto", "movcuentac", "movcuentap", "arqueocortecaja"},
        {"idventa", "ventas"},
        {"idcompra", "compras", "costoscompra"},
        {"idtraspaso", "traspasos"},
        {"idproduccion", "produccion"},
        {"iddevolucion", "devoluciones"},
        {"iddocpago", "documentospago"},
        {"idcheque", "chequesc"},
        {"idtarjeta", "tarjetasc"},
        {"idnota", "notascreditoc", "notascreditop", "notasdebitoc", "notasdebitop"},
        {"idcuenta", "cuentaclientes", "ventascredito", "cuentaproveedores", "comprascredito"},
        {"idcotizacion", "cotizaciones", "detallecotizacion"},
        {"idorden", "ordeneservicio", "ordenescompra", "detalleordencompra"},
        {"idconteo", "conteoinventario", "detalleconteo"},
        {"iddespacho", "despachos", "detalledespacho"},
        {"identrega", "entregas", "detalleentrega"},
        {"idcliente", "clientes", "datosclientes"},
        {"idproveedor", "proveedores"},
        {"idserie", "series"},
        {"iddocumento", "documentos"},
        {"idcaja", "cajas"},
        {"idbitacora", "bitacora"}
    };

    private final DataBaseManager dataBaseManager;
    private final String host;
    private final String port;
    private String database;
    private String user;
    private String pass;
    private String pathMySQL;
    private String path;
    private String filename;
    private Integer minIdDB;
    private Integer maxIdDB;
    private Integer minIdApp;
    private Integer maxIdApp;
    private volatile boolean iniciado;
    private volatile boolean done;

    public SincroForm(java.awt.Frame parent, DataBaseManager dbm, String host, String port) {
        super(parent, false);
        this.dataBaseManager = dbm;
        this.host = host;
        this.port = port;
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        lblMensaje = new javax.swing.JLabel();
        lblArchivo = new javax.swing.JLabel();
        barProgreso = new javax.swing.JProgressBar();
        lblEstado = new javax.swing.JLabel();
        btnCerrar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Sincronización");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        lblMensaje.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblMensaje.setText("Sincronización");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 20, 5, 20);
        getContentPane().add(lblMensaje, gridBagConstraints);

        lblArchivo.setFont(new java.awt.Font("Tahoma", 0, 11)); // NOI18N
        lblArchivo.setText(" ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 20);
        getContentPane().add(lblArchivo, gridBagConstraints);

        barProgreso.setPreferredSize(new java.awt.Dimension(420, 22));
        barProgreso.setStringPainted(true);
        barProgreso.setString("");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 5, 20);
        getContentPane().add(barProgreso, gridBagConstraints);

        lblEstado.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        lblEstado.setText("En espera.");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 20);
        getContentPane().add(lblEstado, gridBagConstraints);

        btnCerrar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnCerrar.setText("Cerrar");
        btnCerrar.setEnabled(false);
        btnCerrar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCerrarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 20, 20);
        getContentPane().add(btnCerrar, gridBagConstraints);

        pack();
        setLocationRelativeTo(null);
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // While mysqldump runs the dialog stays open.
        if (!iniciado || done) {
            dispose();
        }
    }

    private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    /**
     * Folder of the MySQL clients (or its parent, with a bin folder).
     */
    public void setPathMySQL(String pathMySQL) {
        this.pathMySQL = pathMySQL;
    }

    /**
     * Folder of the file; it is created when missing.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Id range of this database, both ends included.
     */
    public void setIdDB(Integer minid, Integer maxid) {
        this.minIdDB = minid;
        this.maxIdDB = maxid;
    }

    /**
     * Application id range of this database, both ends included.
     */
    public void setIdApp(Integer minid, Integer maxid) {
        this.minIdApp = minid;
        this.maxIdApp = maxid;
    }

    /**
     * Full path of the file to write.
     */
    public void setFilename(String filename) {
        this.filename = filename;
        lblArchivo.setText(filename == null ? " " : filename);
        lblArchivo.setToolTipText(filename);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Text shown at the top of the dialog.
     */
    public void setMensaje(String mensaje) {
        lblMensaje.setText(mensaje);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Starts writing the file in a thread of its own and returns at once.
     */
    public void BackupMySQL() {
        if (iniciado) {
            return;
        }
        iniciado = true;
        barProgreso.setMinimum(0);
        barProgreso.setMaximum(TABLAS.length);
        barProgreso.setValue(0);
        lblEstado.setText("Procesando...");
        Thread hilo = new Thread(new Runnable() {
            @Override
            public void run() {
                generarArchivo();
            }
        }, "SincroForm");
        hilo.start();
    }

    private void generarArchivo() {
        Path destino = null;
        Path parcial = null;
        Path opciones = null;
        try {
            if (filename == null || filename.trim().isEmpty()) {
                throw new IOException("No se indicó el nombre del archivo.");
            }
            if (database == null || database.trim().isEmpty()) {
                throw new IOException("No hay una base de datos configurada.");
            }
            if (minIdDB == null || maxIdDB == null || minIdApp == null || maxIdApp == null) {
                throw new IOException("No están definidos los rangos de la Base de Datos.");
            }
            if (path != null && !path.isEmpty()) {
                Files.createDirectories(new File(path).toPath());
            }
            destino = new File(filename).getAbsoluteFile().toPath();
            if (destino.getParent() != null) {
                Files.createDirectories(destino.getParent());
            }
            parcial = destino.resolveSibling(destino.getFileName().toString() + ".part");
            Files.deleteIfExists(parcial);
            Files.createFile(parcial);
            opciones = crearArchivoOpciones();

            for (int index = 0; index < TABLAS.length; index++) {
                String columna = TABLAS[index][0];
                List<String> tablas = getTablas(columna, TABLAS[index]);
                if (!tablas.isEmpty()) {
                    volcarTablas(opciones, parcial, columna, tablas);
                }
                final int avance = index + 1;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        barProgreso.setValue(avance);
                        barProgreso.setString((avance * 100 / TABLAS.length) + "%");
                    }
                });
            }
            Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING);
            parcial = null;
            terminar(true, "Archivo de sincronización generado.", null);
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(SincroForm.class.getName()).log(Level.SEVERE, null, ex);
            terminar(false, "No se pudo generar el archivo de sincronización.", ex.getMessage());
        } finally {
            borrar(parcial);
            borrar(opciones);
        }
    }

    /**
     * The tables of the group that exist in the database with the key column, in the group's
     * order.
     */
    private List<String> getTablas(String columna, String[] grupo) {
        Set<String> existentes = new HashSet<>();
        EntityManager em = dataBaseManager.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createNativeQuery("SELECT TABLE_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ?1 AND COLUMN_NAME = ?2");
            qr.setParameter(1, database);
            qr.setParameter(2, columna);
            List<Object> resultlist = qr.getResultList();
            for (Object tabla : resultlist) {
                existentes.add(tabla.toString().toLowerCase());
            }
        } finally {
            em.close();
        }
        List<String> tablas = new ArrayList<>();
        for (int index = 1; index < grupo.length; index++) {
            if (existentes.contains(grupo[index])) {
                tablas.add(grupo[index]);
            }
        }
        return tablas;
    }

    /**
     * Appends to the file the rows of the tables whose key column lies in either range. The
     * condition is built from the four Integer bounds and a fixed column name only.
     */
    private void volcarTablas(Path opciones, Path parcial, String columna, List<String> tablas) throws IOException {
        String condicion = String.format("(%1$s BETWEEN %2$d AND %3$d) OR (%1$s BETWEEN %4$d AND %5$d)",
                columna, minIdDB, maxIdDB, minIdApp, maxIdApp);
        List<String> comando = new ArrayList<>();
        comando.add(getEjecutable("mysqldump", "mariadb-dump"));
        // The option file must be the first argument.
        comando.add("--defaults-extra-file=" + opciones.toString());
        if (host != null && !host.trim().isEmpty()) {
            comando.add("--host=" + host.trim());
        }
        if (port != null && !port.trim().isEmpty()) {
            comando.add("--port=" + port.trim());
        }
        comando.add("--skip-add-drop-table");
        comando.add("--no-create-info");
        comando.add("--insert-ignore");
        comando.add("--complete-insert");
        comando.add("--where=" + condicion);
        // Ends the options, so a database or table name can never be read as one.
        comando.add("--");
        comando.add(database.trim());
        comando.addAll(tablas);

        ProcessBuilder pb = new ProcessBuilder(comando);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(parcial.toFile()));
        Process proceso = pb.start();
        proceso.getOutputStream().close();
        LectorErrores errores = new LectorErrores(proceso.getErrorStream());
        int codigo;
        try {
            codigo = proceso.waitFor();
        } catch (InterruptedException ex) {
            proceso.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("La sincronización fue interrumpida.");
        }
        if (codigo != 0) {
            throw new IOException("mysqldump terminó con el código " + codigo + ".\n" + errores.getTexto());
        }
    }

    /**
     * Shows the result on the event dispatch thread, then marks the work as done.
     */
    private void terminar(final boolean correcto, final String resultado, final String detalle) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (correcto) {
                    barProgreso.setValue(barProgreso.getMaximum());
                    barProgreso.setString("100%");
                }
                lblEstado.setText(resultado);
                btnCerrar.setEnabled(true);
                pack();
                if (!correcto) {
                    String texto = resultado;
                    if (detalle != null && !detalle.trim().isEmpty()) {
                        texto += "\n" + detalle.trim();
                    }
                    JOptionPane.showMessageDialog(SincroForm.this, texto, getTitle(), JOptionPane.ERROR_MESSAGE);
                }
                done = true;
            }
        });
    }

    /**
     * Writes the user and password to a temporary [client] option file that only the user can
     * read; the caller deletes it at the end.
     */
    private Path crearArchivoOpciones() throws IOException {
        Path archivo;
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            archivo = Files.createTempFile("sincro", ".cnf",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } else {
            archivo = Files.createTempFile("sincro", ".cnf");
            File file = archivo.toFile();
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
        }
        try (Writer out = Files.newBufferedWriter(archivo, StandardCharsets.UTF_8)) {
            out.write("[client]\n");
            if (user != null && !user.trim().isEmpty()) {
                out.write("user=\"" + escapar(user.trim()) + "\"\n");
            }
            out.write("password=\"" + escapar(pass == null ? "" : pass) + "\"\n");
        } catch (IOException ex) {
            borrar(archivo);
            throw ex;
        }
        return archivo;
    }

    /**
     * Escapes a value for a quoted option-file value.
     */
    private static String escapar(String valor) {
        StringBuilder sb = new StringBuilder();
        for (char c : valor.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The client in the MySQL folder (or its bin folder), under its MySQL or MariaDB name; the
     * bare name, looked up on the PATH, when none is found there.
     */
    private String getEjecutable(String nombre, String alterno) {
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        if (pathMySQL != null && !pathMySQL.trim().isEmpty()) {
            File[] carpetas = {new File(pathMySQL.trim()), new File(pathMySQL.trim(), "bin")};
            for (File carpeta : carpetas) {
                for (String n : new String[]{nombre, alterno}) {
                    File file = new File(carpeta, windows ? n + ".exe" : n);
                    if (file.isFile()) {
                        return file.getPath();
                    }
                }
            }
        }
        return nombre;
    }

    private static void borrar(Path archivo) {
        if (archivo != null) {
            try {
                Files.deleteIfExists(archivo);
            } catch (IOException ex) {
                Logger.getLogger(SincroForm.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    /**
     * Reads the client's stderr in a thread of its own, so a full pipe never blocks the client.
     */
    private static final class LectorErrores extends Thread {

        private final InputStream err;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        LectorErrores(InputStream err) {
            super("SincroForm-stderr");
            this.err = err;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try (InputStream in = err) {
                byte[] bytes = new byte[4096];
                int leidos;
                while ((leidos = in.read(bytes)) != -1) {
                    synchronized (buffer) {
                        buffer.write(bytes, 0, leidos);
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(SincroForm.class.getName()).log(Level.FINE, null, ex);
            }
        }

        /**
         * The text read, at most its last MAX_ERROR characters.
         */
        String getTexto() {
            try {
                join(3000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            String texto;
            synchronized (buffer) {
                texto = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
            }
            if (texto.length() > MAX_ERROR) {
                texto = "..." + texto.substring(texto.length() - MAX_ERROR);
            }
            return texto;
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnCerrar;
    private javax.swing.JProgressBar barProgreso;
    private javax.swing.JLabel lblArchivo;
    private javax.swing.JLabel lblEstado;
    private javax.swing.JLabel lblMensaje;
    // End of variables declaration
}
