package nescer.system;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replacement of the outside nescer.system library: the settings of one data source, kept as a
 * .properties file (config.properties in the working directory, or
 * Settings/Source/&lt;name&gt;.properties when the user picks a source).
 *
 * <p>Keys, each optional, with the value a missing or blank key gives:
 * <ul>
 * <li>host: database server ("localhost").</li>
 * <li>port: its port ("3306").</li>
 * <li>database: the schema name ("").</li>
 * <li>user, password: the login ("").</li>
 * <li>update: bit mask of the start-up tasks (0). 1 rebuilds the inventory on the server (with 2
 * it also copies the cost to the article), 4 marks this machine as the server, and 2, 4, 8, 32
 * and 64 all set recompute the service amounts.</li>
 * <li>theme: the TipoTema name (null: the default theme).</li>
 * <li>version: the program version the database was last updated to, "26.03.231" (null: never).</li>
 * <li>dbmpath: the MySQL/MariaDB client folder for backups ("": not chosen yet).</li>
 * <li>backuppath: the backup folder (null: the Backup folder of the working directory).</li>
 * <li>idempresa: id of the company this installation works for (null: none).</li>
 * <li>caja: description of the only cash desk this terminal uses (null: as assigned).</li>
 * <li>multisesion: true lets more than one session run on the terminal (false).</li>
 * <li>gc: true/false flag (false).</li>
 * </ul>
 * Keys the program does not know are kept as they are when the file is saved again.
 */
public class Configuracion {

  private static final Logger LOGGER = Logger.getLogger(Configuracion.class.getName());

  private static final String HOST = "host";
  private static final String PORT = "port";
  private static final String DATABASE = "database";
  private static final String USER = "user";
  private static final String PASSWORD = "password";
  private static final String UPDATE = "update";
  private static final String THEME = "theme";
  private static final String VERSION = "version";
  private static final String DBMPATH = "dbmpath";
  private static final String BACKUPPATH = "backuppath";
  private static final String IDEMPRESA = "idempresa";
  private static final String CAJA = "caja";
  private static final String MULTISESION = "multisesion";
  private static final String GC = "gc";

  private final String name;
  private final Properties properties = new Properties();
  private boolean file;

  /**
   * @param name the name of the settings, written as the heading of the saved file
   */
  public Configuracion(String name) {
    this.name = name;
  }

  /**
   * Reads the settings from the file. A missing or unreadable file leaves every key at its
   * default, and isFile then gives false. The file may be written in UTF-8 or in the ISO-8859-1
   * of the .properties format.
   */
  public void load(File source) {
    properties.clear();
    file = false;
    if (source == null || !source.isFile()) {
      LOGGER.log(Level.WARNING, "No existe el archivo de configuración {0}; se usan los valores predeterminados.", source);
      return;
    }
    try {
      byte[] bytes = Files.readAllBytes(source.toPath());
      try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes),
          isUtf8(bytes) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1)) {
        properties.load(reader);
      }
      file = true;
    } catch (IOException | IllegalArgumentException ex) {
      properties.clear();
      LOGGER.log(Level.SEVERE, "No se pudo leer el archivo de configuración " + source, ex);
    }
  }

  /** Writes every setting, the unknown keys of the loaded file included, to the file. */
  public void save(File target) {
    if (target == null) {
      return;
    }
    File parent = target.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    try (OutputStream out = new FileOutputStream(target)) {
      properties.store(out, name);
      file = true;
    } catch (IOException ex) {
      LOGGER.log(Level.SEVERE, "No se pudo guardar el archivo de configuración " + target, ex);
    }
  }

  /** True when the settings were read from (or saved to) a file. */
  public boolean isFile() {
    return file;
  }

  public String getHost() {
    return getText(HOST, "localhost");
  }

  public String getPort() {
    return getText(PORT, "3306");
  }

  public String getDataBase() {
    return getText(DATABASE, "");
  }

  public String getUser() {
    return getText(USER, "");
  }

  /** The password as written, surrounding spaces included; "" when there is none. */
  public String getPass() {
    String value = properties.getProperty(PASSWORD);
    return value == null ? "" : value;
  }

  /** The bit mask of start-up tasks; 0 when missing or not a number. */
  public int getUpdate() {
    String value = getText(UPDATE, null);
    if (value != null) {
      try {
        return Integer.decode(value);
      } catch (NumberFormatException ex) {
        LOGGER.log(Level.WARNING, "Valor no válido para {0}: {1}", new Object[]{UPDATE, value});
      }
    }
    return 0;
  }

  /** The theme name, or null for the default theme. */
  public String getTheme() {
    return getText(THEME, null);
  }

  /** A null theme removes the key, which stands for the default theme. */
  public void setTheme(String theme) {
    setText(THEME, theme);
  }

  /** The version the database was last updated to, or null. */
  public String getVersion() {
    return getText(VERSION, null);
  }

  /** A null version removes the key. */
  public void setVersion(String version) {
    setText(VERSION, version);
  }

  /** The MySQL/MariaDB client folder, or "" when none was chosen. */
  public String getDBMPath() {
    return getText(DBMPATH, "");
  }

  public void setDBMPath(String path) {
    setText(DBMPATH, path);
  }

  /** The backup folder, or null for the default one. */
  public String getBackupPath() {
    return getText(BACKUPPATH, null);
  }

  /** The id of the company of this installation, or null when missing or not a number. */
  public Integer getIdEmp() {
    String value = getText(IDEMPRESA, null);
    if (value != null) {
      try {
        return Integer.valueOf(value);
      } catch (NumberFormatException ex) {
        LOGGER.log(Level.WARNING, "Valor no válido para {0}: {1}", new Object[]{IDEMPRESA, value});
      }
    }
    return null;
  }

  /** The description of the cash desk this terminal is tied to, or null. */
  public String getCaja() {
    return getText(CAJA, null);
  }

  public boolean isMultiSesion() {
    return Boolean.parseBoolean(getText(MULTISESION, "false"));
  }

  public boolean isGC() {
    return Boolean.parseBoolean(getText(GC, "false"));
  }

  /** The trimmed value of the key, or the default when the key is missing or blank. */
  private String getText(String key, String defaultValue) {
    String value = properties.getProperty(key);
    if (value == null || value.trim().isEmpty()) {
      return defaultValue;
    }
    return value.trim();
  }

  private void setText(String key, String value) {
    if (value == null) {
      properties.remove(key);
    } else {
      properties.setProperty(key, value);
    }
  }

  private static boolean isUtf8(byte[] bytes) {
    try {
      StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes));
      return true;
    } catch (CharacterCodingException ex) {
      return false;
    }
  }
}
