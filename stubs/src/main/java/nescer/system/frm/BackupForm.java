package nescer.system.frm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nescer.system.Configuracion;

/**
 * Replacement of the outside nescer.system library: the non-modal dialog that backs up and
 * restores the database with the mysqldump and mysql clients of the configured MySQL folder
 * (Configuracion.getDBMPath; when it is empty the clients are looked up on the PATH).
 *
 * <p>The caller sets the file (setFileName, a full path such as ".../Backup/x_2401011200.nbk"),
 * optionally a message (setMensaje) and mysqldump arguments (setOptions), shows the dialog and then
 * calls BackupMySQL or RestoreMySQL, which start the client in a thread of their own and return.
 * A backup file is the plain SQL written by mysqldump for the configured database; a restore feeds
 * such a file (or any SQL script) to mysql on the configured database. In setOptions, arguments
 * that start with "-" are mysqldump options and go before the database name; the others are table
 * names and go after it, so only those tables are dumped.
 *
 * <p>The password reaches the clients through a temporary option file readable only by the user
 * (--defaults-extra-file), never on the command line, and the clients run without a shell. A
 * backup is written to a ".part" file first and renamed when mysqldump succeeds, so a failed backup
 * leaves no partial .nbk behind. isDone turns true once the work has ended, well or not (after the
 * user has read the error message, if any). With setAutoClose(true) the dialog closes itself at
 * the end. After a successful restore the application ends (the restored data is loaded on the
 * next start) unless setNoExit(true) was called.
 */
public class BackupForm extends javax.swing.JDialog {

  private static final Logger LOGGER = Logger.getLogger(BackupForm.class.getName());
  private static final int MAX_ERROR = 2000;

  private final Configuracion configuracion;
  private String fileName;
  private String[] options = new String[0];
  private String mensaje;
  private boolean autoClose;
  private boolean noExit;
  private volatile boolean done;
  private volatile boolean iniciado;
  private volatile long procesados;
  private volatile long total;
  private javax.swing.Timer timer;

  public BackupForm(java.awt.Frame parent, Configuracion configuracion) {
    super(parent, false);
    this.configuracion = configuracion;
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
    setTitle("Copia de Seguridad");
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        formWindowClosing(evt);
      }
    });
    getContentPane().setLayout(new java.awt.GridBagLayout());

    lblMensaje.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    lblMensaje.setText("Copia de Seguridad");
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
    // While the client runs the dialog stays open; it shows the progress and the result.
    if (!iniciado || done) {
      dispose();
    }
  }

  private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {
    dispose();
  }

  /** Full path of the backup file to write, or of the backup or script file to load. */
  public void setFileName(String fileName) {
    this.fileName = fileName;
    lblArchivo.setText(fileName == null ? " " : fileName);
    lblArchivo.setToolTipText(fileName);
    pack();
    setLocationRelativeTo(null);
  }

  /**
   * Extra mysqldump arguments: those starting with "-" are options (e.g. "--no-data"), the others
   * are table names.
   */
  public void setOptions(String[] options) {
    this.options = options == null ? new String[0] : options.clone();
  }

  /** Text shown at the top of the dialog while it works. */
  public void setMensaje(String mensaje) {
    this.mensaje = mensaje;
    lblMensaje.setText(mensaje);
    pack();
    setLocationRelativeTo(null);
  }

  /** When true, the dialog closes itself when the work ends. */
  public void setAutoClose(boolean autoClose) {
    this.autoClose = autoClose;
  }

  /** When true, the application keeps running after a successful restore. */
  public void setNoExit(boolean noExit) {
    this.noExit = noExit;
  }

  /** True once the backup or restore has ended, well or not. */
  public boolean isDone() {
    return done;
  }

  /** Starts writing the backup of the configured database to the file name; returns at once. */
  public void BackupMySQL() {
    if (iniciado) {
      return;
    }
    iniciado = true;
    enEDT(() -> {
      setTitle("Copia de Seguridad");
      if (mensaje == null || mensaje.isEmpty()) {
        lblMensaje.setText("Generando Copia de Seguridad...");
      }
      iniciarProgreso(false);
    });
    Thread hilo = new Thread(this::ejecutarBackup, "BackupForm-backup");
    hilo.start();
  }

  /** Starts loading the file into the configured database; returns at once. */
  public void RestoreMySQL() {
    if (iniciado) {
      return;
    }
    iniciado = true;
    enEDT(() -> {
      setTitle("Restaurar Copia de Seguridad");
      if (mensaje == null || mensaje.isEmpty()) {
        lblMensaje.setText("Restaurando Copia de Seguridad...");
      }
      iniciarProgreso(true);
    });
    Thread hilo = new Thread(this::ejecutarRestore, "BackupForm-restore");
    hilo.start();
  }

  /** Runs the task on the event dispatch thread (the startup backup is called from main). */
  private static void enEDT(Runnable tarea) {
    if (SwingUtilities.isEventDispatchThread()) {
      tarea.run();
    } else {
      SwingUtilities.invokeLater(tarea);
    }
  }

  private void iniciarProgreso(boolean determinado) {
    barProgreso.setIndeterminate(!determinado);
    barProgreso.setMinimum(0);
    barProgreso.setMaximum(100);
    barProgreso.setValue(0);
    lblEstado.setText("Procesando...");
    btnCerrar.setEnabled(false);
    pack();
    timer = new javax.swing.Timer(400, evt -> actualizarProgreso());
    timer.start();
  }

  private void actualizarProgreso() {
    long bytes = procesados;
    if (total > 0) {
      int porcentaje = (int) Math.min(100, bytes * 100 / total);
      barProgreso.setValue(porcentaje);
      barProgreso.setString(porcentaje + "%");
      lblEstado.setText("Procesado: " + tamano(bytes) + " de " + tamano(total));
    } else {
      barProgreso.setString(tamano(bytes));
      lblEstado.setText("Escrito: " + tamano(bytes));
    }
  }

  private void ejecutarBackup() {
    Path destino = null;
    Path parcial = null;
    Path opciones = null;
    try {
      if (fileName == null || fileName.trim().isEmpty()) {
        throw new IOException("No se indicó el nombre del archivo de copia.");
      }
      destino = new File(fileName).getAbsoluteFile().toPath();
      if (destino.getParent() != null) {
        Files.createDirectories(destino.getParent());
      }
      parcial = destino.resolveSibling(destino.getFileName().toString() + ".part");
      opciones = crearArchivoOpciones();

      List<String> comando = new ArrayList<>();
      comando.add(getEjecutable("mysqldump", "mariadb-dump"));
      comando.add("--defaults-extra-file=" + opciones.toString());
      agregarConexion(comando);
      List<String> tablas = new ArrayList<>();
      for (String opcion : options) {
        if (opcion == null || opcion.trim().isEmpty()) {
          continue;
        }
        if (opcion.startsWith("-")) {
          comando.add(opcion);
        } else {
          tablas.add(opcion);
        }
      }
      // Ends the options, so a database or table name can never be read as one.
      comando.add("--");
      comando.add(getDataBase());
      comando.addAll(tablas);

      ProcessBuilder pb = new ProcessBuilder(comando);
      pb.redirectOutput(parcial.toFile());
      Process proceso = pb.start();
      proceso.getOutputStream().close();
      LectorErrores errores = new LectorErrores(proceso.getErrorStream());
      int codigo;
      while (true) {
        try {
          if (proceso.waitFor(300, TimeUnit.MILLISECONDS)) {
            codigo = proceso.exitValue();
            break;
          }
        } catch (InterruptedException ex) {
          proceso.destroy();
          Thread.currentThread().interrupt();
          throw new IOException("La copia fue interrumpida.");
        }
        procesados = tamanoArchivo(parcial);
      }
      procesados = tamanoArchivo(parcial);
      if (codigo != 0) {
        throw new IOException("mysqldump terminó con el código " + codigo + ".\n" + errores.getTexto());
      }
      Files.move(parcial, destino, StandardCopyOption.REPLACE_EXISTING);
      parcial = null;
      terminar(true, "Copia de seguridad generada (" + tamano(tamanoArchivo(destino)) + ").", null, false);
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "No se pudo generar la copia de seguridad", ex);
      terminar(false, "No se pudo generar la copia de seguridad.", ex.getMessage(), false);
    } finally {
      borrar(parcial);
      borrar(opciones);
    }
  }

  private void ejecutarRestore() {
    Path opciones = null;
    try {
      if (fileName == null || fileName.trim().isEmpty()) {
        throw new IOException("No se indicó el archivo a cargar.");
      }
      File origen = new File(fileName).getAbsoluteFile();
      if (!origen.isFile()) {
        throw new IOException("No existe el archivo " + origen.getPath());
      }
      total = origen.length();
      opciones = crearArchivoOpciones();

      List<String> comando = new ArrayList<>();
      comando.add(getEjecutable("mysql", "mariadb"));
      comando.add("--defaults-extra-file=" + opciones.toString());
      agregarConexion(comando);
      for (String opcion : options) {
        if (opcion != null && opcion.startsWith("-")) {
          comando.add(opcion);
        }
      }
      comando.add("--");
      comando.add(getDataBase());

      ProcessBuilder pb = new ProcessBuilder(comando);
      pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      Process proceso = pb.start();
      LectorErrores errores = new LectorErrores(proceso.getErrorStream());
      String errorEscritura = null;
      try (InputStream in = Files.newInputStream(origen.toPath());
          OutputStream out = proceso.getOutputStream()) {
        byte[] buffer = new byte[64 * 1024];
        int leidos;
        while ((leidos = in.read(buffer)) != -1) {
          out.write(buffer, 0, leidos);
          procesados += leidos;
        }
      } catch (IOException ex) {
        // mysql closed its input, usually because it stopped at an error it reports on stderr.
        errorEscritura = ex.getMessage();
      }
      int codigo;
      try {
        codigo = proceso.waitFor();
      } catch (InterruptedException ex) {
        proceso.destroy();
        Thread.currentThread().interrupt();
        throw new IOException("La restauración fue interrumpida.");
      }
      if (codigo != 0) {
        throw new IOException("mysql terminó con el código " + codigo + ".\n" + errores.getTexto());
      }
      if (errorEscritura != null) {
        throw new IOException(errorEscritura);
      }
      procesados = total;
      terminar(true, "Archivo cargado correctamente.", null, !noExit);
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "No se pudo restaurar la copia de seguridad", ex);
      terminar(false, "No se pudo cargar el archivo.", ex.getMessage(), false);
    } finally {
      borrar(opciones);
    }
  }

  /** Shows the result on the event dispatch thread, then marks the work as done. */
  private void terminar(boolean correcto, String resultado, String detalle, boolean salir) {
    SwingUtilities.invokeLater(() -> {
      if (timer != null) {
        timer.stop();
      }
      actualizarProgreso();
      barProgreso.setIndeterminate(false);
      if (correcto) {
        barProgreso.setValue(100);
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
        JOptionPane.showMessageDialog(this, texto, getTitle(), JOptionPane.ERROR_MESSAGE);
      } else if (salir) {
        JOptionPane.showMessageDialog(this,
            "La información fue cargada. El sistema se cerrará, vuelva a iniciarlo.",
            getTitle(), JOptionPane.INFORMATION_MESSAGE);
        done = true;
        System.exit(0);
      }
      done = true;
      if (autoClose) {
        dispose();
      }
    });
  }

  private void agregarConexion(List<String> comando) {
    String host = texto(configuracion.getHost());
    String port = texto(configuracion.getPort());
    if (!host.isEmpty()) {
      comando.add("--host=" + host);
    }
    if (!port.isEmpty()) {
      comando.add("--port=" + port);
    }
  }

  private String getDataBase() throws IOException {
    String database = texto(configuracion.getDataBase());
    if (database.isEmpty()) {
      throw new IOException("No hay una base de datos configurada.");
    }
    return database;
  }

  /**
   * Writes the user and password to a temporary [client] option file that only the user can
   * read; the caller deletes it when the client ends.
   */
  private Path crearArchivoOpciones() throws IOException {
    Path archivo;
    if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
      archivo = Files.createTempFile("nsr", ".cnf",
          PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
    } else {
      archivo = Files.createTempFile("nsr", ".cnf");
      File file = archivo.toFile();
      file.setReadable(false, false);
      file.setWritable(false, false);
      file.setReadable(true, true);
      file.setWritable(true, true);
    }
    try (Writer out = Files.newBufferedWriter(archivo, StandardCharsets.UTF_8)) {
      out.write("[client]\n");
      String user = texto(configuracion.getUser());
      if (!user.isEmpty()) {
        out.write("user=\"" + escapar(user) + "\"\n");
      }
      // The password is written as it is, spaces included.
      Object pass = configuracion.getPass();
      out.write("password=\"" + escapar(pass == null ? "" : String.valueOf(pass)) + "\"\n");
    } catch (IOException ex) {
      borrar(archivo);
      throw ex;
    }
    return archivo;
  }

  /** Escapes a value for a quoted option-file value. */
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
        case '\b':
          sb.append("\\b");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The client in the configured MySQL folder (or its bin subfolder), under its MySQL or MariaDB
   * name; the bare name (looked up on the PATH) when none is found there.
   */
  private String getEjecutable(String nombre, String alterno) {
    boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    String carpeta = texto(configuracion.getDBMPath());
    if (!carpeta.isEmpty()) {
      File[] carpetas = {new File(carpeta), new File(carpeta, "bin")};
      for (File dir : carpetas) {
        for (String n : new String[]{nombre, alterno}) {
          File file = new File(dir, windows ? n + ".exe" : n);
          if (file.isFile()) {
            return file.getPath();
          }
        }
      }
      LOGGER.log(Level.WARNING, "{0} no está en {1}; se usa el de la ruta del sistema.", new Object[]{nombre, carpeta});
    }
    return nombre;
  }

  /** Reads a client's stderr in a thread of its own, so a full pipe never blocks the client. */
  private static final class LectorErrores extends Thread {

    private final InputStream err;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    LectorErrores(InputStream err) {
      super("BackupForm-stderr");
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
        LOGGER.log(Level.FINE, null, ex);
      }
    }

    /** The text read, at most its last MAX_ERROR characters; waits a while for the end of it. */
    String getTexto() {
      try {
        join(3000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
      String texto;
      synchronized (buffer) {
        texto = buffer.toString(StandardCharsets.UTF_8).trim();
      }
      if (texto.length() > MAX_ERROR) {
        texto = "..." + texto.substring(texto.length() - MAX_ERROR);
      }
      return texto;
    }
  }

  private static long tamanoArchivo(Path path) {
    try {
      return path != null && Files.exists(path) ? Files.size(path) : 0;
    } catch (IOException ex) {
      return 0;
    }
  }

  private static void borrar(Path path) {
    if (path != null) {
      try {
        Files.deleteIfExists(path);
      } catch (IOException ex) {
        LOGGER.log(Level.WARNING, "No se pudo borrar " + path, ex);
      }
    }
  }

  private static String tamano(long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    } else if (bytes < 1024 * 1024) {
      return String.format("%.1f KB", bytes / 1024.0);
    }
    return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
  }

  private static String texto(Object valor) {
    return valor == null ? "" : String.valueOf(valor).trim();
  }

  private javax.swing.JButton btnCerrar;
  private javax.swing.JProgressBar barProgreso;
  private javax.swing.JLabel lblArchivo;
  private javax.swing.JLabel lblEstado;
  private javax.swing.JLabel lblMensaje;
}
