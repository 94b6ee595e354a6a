package nescer.print.utl;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Replacement of the outside nescer.print library: a plain-text ticket for receipt printers,
 * laid out by an .xdco template. The caller sends the header (printHeader, with the document's
 * parameters), one detail block per row (printDetail, with the row's fields) and the footer
 * (printFooter), which sends the whole text to the printer through Java's print service: as raw
 * text when the printer takes it, else drawn in a monospaced font. When the printer is not
 * installed (or there is no default printer for an empty name) or printing fails, the text is
 * written instead to a .txt file in the "Impresiones" folder of the working directory, and a
 * message says where.
 *
 * <p>The .xdco template is an XML file:
 * <pre>
 * &lt;ticket width="40" encoding="UTF-8" cut="true" feed="3"&gt;
 *   &lt;header&gt;
 *     &lt;line align="center"&gt;{NOMBREC_EMISOR}&lt;/line&gt;
 *     &lt;line&gt;{DOCUMENTO} No. {NUMERO}&lt;/line&gt;
 *     &lt;line fill="-"/&gt;
 *   &lt;/header&gt;
 *   &lt;detail&gt;
 *     &lt;line&gt;{cantidad|6|R|0.##} {descripcion|20} {monto|12|R|#,##0.00}&lt;/line&gt;
 *   &lt;/detail&gt;
 *   &lt;footer&gt;
 *     &lt;line align="right"&gt;TOTAL: {TOTAL|12|R|#,##0.00}&lt;/line&gt;
 *   &lt;/footer&gt;
 * &lt;/ticket&gt;
 * </pre>
 * width is the number of characters per line (40 by default); encoding the character set of the
 * text sent to the printer; cut appends the ESC/POS paper-cut command and feed that many blank
 * lines before it. A placeholder {NAME|width|align|pattern} is replaced by the value of NAME, taken
 * from the row's fields in the detail and otherwise from the parameters of printHeader or
 * printFooter; the optional width pads or cuts it, align is L (left, the default), R (right) or C
 * (center), and pattern formats numbers (DecimalFormat) and dates (SimpleDateFormat). Numbers
 * without a pattern print with two decimals, dates as dd/MM/yyyy. A line align="center" or
 * "right" is placed within the ticket width, a line fill="-" repeats the character over the whole
 * width, an empty line is a blank line, and longer lines are wrapped at spaces.
 */
public class Ticket {

  private static final Logger LOGGER = Logger.getLogger(Ticket.class.getName());

  private static final Pattern CAMPO = Pattern.compile("\\{([^{}|]+)((?:\\|[^{}|]*)*)\\}");

  /** ESC/POS: cut the paper (GS V 1). */
  private static final byte[] CORTE = {0x1D, 0x56, 0x01};

  private final String doco;
  private final String impresora;

  private int ancho = 40;
  private Charset charset = StandardCharsets.UTF_8;
  private boolean corte;
  private int avance;
  private List<Element> encabezado = new ArrayList<>();
  private List<Element> detalle = new ArrayList<>();
  private List<Element> pie = new ArrayList<>();
  private boolean valido;

  private final List<String> lineas = new ArrayList<>();
  private Map<String, Object> parametros;

  /**
   * Reads the template doco (an .xdco file) for printing on the printer impresora (its print
   * service name; null or empty for the default printer). A missing or unreadable template is
   * reported in a message, and then nothing is printed.
   */
  public Ticket(String doco, String impresora) {
    this.doco = doco;
    this.impresora = impresora;
    cargarPlantilla();
  }

  /**
   * Starts a new ticket with the template's header, filled with these parameters. The parameters
   * stay available to the detail lines.
   */
  public void printHeader(Map<String, Object> parametros) {
    lineas.clear();
    this.parametros = parametros;
    if (valido) {
      agregar(encabezado, null, parametros);
    }
  }

  /**
   * Adds the template's detail lines for one row, filled with its fields (and with the header's
   * parameters for names the row does not have).
   */
  public void printDetail(Map<String, Object> fields) {
    if (valido) {
      agregar(detalle, fields, parametros);
    }
  }

  /**
   * Adds the template's footer, filled with these parameters, and prints the ticket (or writes it
   * to a file when it cannot be printed).
   */
  public void printFooter(Map<String, Object> parametros) {
    if (!valido) {
      return;
    }
    if (parametros != null) {
      this.parametros = parametros;
    }
    agregar(pie, null, this.parametros);
    imprimir();
    lineas.clear();
  }

  // ---------------------------------------------------------------------------------- template

  private void cargarPlantilla() {
    if (doco == null || doco.trim().isEmpty()) {
      PrintTools.mostrarMensaje("No se ha definido un documento de impresi\u00f3n para el ticket.",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    File file = new File(doco.trim());
    if (!file.isFile()) {
      PrintTools.mostrarMensaje("No se encontr\u00f3 el documento de impresi\u00f3n " + file.getAbsolutePath(),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setExpandEntityReferences(false);
      Document document = factory.newDocumentBuilder().parse(file);
      Element raiz = document.getDocumentElement();
      ancho = entero(raiz.getAttribute("width"), 40);
      if (ancho < 1) {
        ancho = 40;
      }
      avance = Math.max(0, entero(raiz.getAttribute("feed"), 0));
      corte = Boolean.parseBoolean(raiz.getAttribute("cut"));
      if (!raiz.getAttribute("encoding").isEmpty()) {
        charset = Charset.forName(raiz.getAttribute("encoding"));
      }
      encabezado = lineasDe(raiz, "header");
      detalle = lineasDe(raiz, "detail");
      pie = lineasDe(raiz, "footer");
      valido = true;
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Plantilla de ticket no v\u00e1lida: " + file, ex);
      PrintTools.mostrarMensaje("El documento de impresi\u00f3n " + file.getAbsolutePath()
          + " no es v\u00e1lido: " + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
    }
  }

  private static List<Element> lineasDe(Element raiz, String seccion) {
    List<Element> result = new ArrayList<>();
    NodeList secciones = raiz.getElementsByTagName(seccion);
    if (secciones.getLength() > 0) {
      NodeList hijos = secciones.item(0).getChildNodes();
      for (int i = 0; i < hijos.getLength(); i++) {
        Node nodo = hijos.item(i);
        if (nodo.getNodeType() == Node.ELEMENT_NODE && "line".equals(nodo.getNodeName())) {
          result.add((Element) nodo);
        }
      }
    }
    return result;
  }

  // ---------------------------------------------------------------------------------- layout

  private void agregar(List<Element> seccion, Map<String, Object> campos, Map<String, Object> params) {
    for (Element linea : seccion) {
      String relleno = linea.getAttribute("fill");
      if (!relleno.isEmpty()) {
        lineas.add(relleno.substring(0, 1).repeat(ancho));
        continue;
      }
      String texto = llenar(linea.getTextContent(), campos, params);
      String alineacion = linea.getAttribute("align");
      for (String parte : partir(texto)) {
        lineas.add(stripDerecha(alinear(parte, ancho, alineacion)));
      }
    }
  }

  private String llenar(String plantilla, Map<String, Object> campos, Map<String, Object> params) {
    Matcher matcher = CAMPO.matcher(plantilla);
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      String nombre = matcher.group(1).trim();
      String[] opciones = matcher.group(2).isEmpty() ? new String[0] : matcher.group(2).substring(1).split("\\|", -1);
      Object valor = campos != null ? campos.get(nombre) : null;
      if (valor == null && params != null) {
        valor = params.get(nombre);
      }
      String patron = opciones.length > 2 ? opciones[2] : null;
      String texto = formatear(valor, patron);
      int largo = opciones.length > 0 ? entero(opciones[0].trim(), 0) : 0;
      if (largo > 0) {
        texto = ajustar(texto, largo, opciones.length > 1 ? opciones[1].trim() : "L");
      }
      matcher.appendReplacement(sb, Matcher.quoteReplacement(texto));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

  private static String formatear(Object valor, String patron) {
    if (valor == null) {
      return "";
    }
    boolean conPatron = patron != null && !patron.isEmpty();
    if (valor instanceof Number) {
      if (conPatron) {
        return new DecimalFormat(patron).format(valor);
      }
      if (valor instanceof Double || valor instanceof Float || valor instanceof BigDecimal) {
        return new DecimalFormat("#,##0.00").format(valor);
      }
      return valor.toString();
    }
    if (valor instanceof Date) {
      return new SimpleDateFormat(conPatron ? patron : "dd/MM/yyyy").format((Date) valor);
    }
    if (valor instanceof Boolean) {
      return ((Boolean) valor) ? "S\u00ed" : "No";
    }
    return valor.toString();
  }

  /** Pads or cuts the text to exactly this width. */
  private static String ajustar(String texto, int largo, String alineacion) {
    if (texto.length() > largo) {
      return texto.substring(0, largo);
    }
    return alinear(texto, largo, alineacion);
  }

  private static String alinear(String texto, int largo, String alineacion) {
    int espacio = largo - texto.length();
    if (espacio <= 0) {
      return texto;
    }
    String a = alineacion == null ? "" : alineacion.trim().toUpperCase();
    if (a.startsWith("R")) {
      return " ".repeat(espacio) + texto;
    } else if (a.startsWith("C")) {
      return " ".repeat(espacio / 2) + texto + " ".repeat(espacio - espacio / 2);
    }
    return texto + " ".repeat(espacio);
  }

  /** Wraps the text at spaces into lines of at most the ticket width. */
  private List<String> partir(String texto) {
    List<String> partes = new ArrayList<>();
    String resto = texto.replace("\t", " ").replaceAll("[\\r\\n]+", " ");
    resto = stripDerecha(resto);
    while (resto.length() > ancho) {
      int corteEn = resto.lastIndexOf(' ', ancho);
      if (corteEn <= 0) {
        corteEn = ancho;
      }
      partes.add(stripDerecha(resto.substring(0, corteEn)));
      resto = resto.substring(corteEn);
      if (resto.startsWith(" ")) {
        resto = resto.substring(1);
      }
    }
    partes.add(resto);
    return partes;
  }

  private static String stripDerecha(String texto) {
    int fin = texto.length();
    while (fin > 0 && texto.charAt(fin - 1) == ' ') {
      fin--;
    }
    return texto.substring(0, fin);
  }

  private static int entero(String texto, int omision) {
    try {
      return Integer.parseInt(texto.trim());
    } catch (RuntimeException ex) {
      return omision;
    }
  }

  // ---------------------------------------------------------------------------------- output

  private void imprimir() {
    List<String> texto = new ArrayList<>(lineas);
    PrintService service = PrintTools.findPrintService(impresora);
    if (service == null) {
      guardar(texto, PrintTools.getMotivoSinImpresora(impresora));
      return;
    }
    try {
      DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
      if (service.isDocFlavorSupported(flavor)) {
        DocPrintJob job = service.createPrintJob();
        job.print(new SimpleDoc(new ByteArrayInputStream(bytes(texto)), flavor, null), null);
      } else {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(service);
        job.setPrintable(new TextoPrintable(texto));
        job.print();
      }
    } catch (PrintException | PrinterException | IOException | RuntimeException ex) {
      LOGGER.log(Level.SEVERE, "Error al imprimir el ticket en " + service.getName(), ex);
      guardar(texto, "No se pudo imprimir en \"" + service.getName() + "\": " + ex.getMessage());
    }
  }

  /** The text as the printer gets it: CR LF line ends, extra feed lines and the cut command. */
  private byte[] bytes(List<String> texto) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String linea : texto) {
      out.write((linea + "\r\n").getBytes(charset));
    }
    for (int i = 0; i < avance; i++) {
      out.write("\r\n".getBytes(charset));
    }
    if (corte) {
      out.write(CORTE);
    }
    return out.toByteArray();
  }

  private void guardar(List<String> texto, String motivo) {
    String nombre = doco != null ? new File(doco.trim()).getName().replaceFirst("(?i)\\.xdco$", "") : "ticket";
    File file = PrintTools.getArchivoSalida(nombre, "txt");
    try {
      Files.write(file.toPath(), texto, StandardCharsets.UTF_8);
      PrintTools.mostrarMensaje(motivo + "\nEl ticket se guard\u00f3 en el archivo " + file.getAbsolutePath(),
          JOptionPane.INFORMATION_MESSAGE);
    } catch (IOException ex) {
      LOGGER.log(Level.SEVERE, "No se pudo guardar el ticket en " + file, ex);
      PrintTools.mostrarMensaje(motivo + "\nTampoco se pudo guardar el ticket en " + file.getAbsolutePath(),
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /** Draws the lines in a monospaced font, page after page, for printers that take no raw text. */
  private static class TextoPrintable implements Printable {

    private final List<String> texto;
    private final Font fuente = new Font(Font.MONOSPACED, Font.PLAIN, 8);

    TextoPrintable(List<String> texto) {
      this.texto = texto;
    }

    @Override
    public int print(Graphics graphics, PageFormat format, int pagina) {
      Graphics2D g = (Graphics2D) graphics;
      g.setFont(fuente);
      int alto = g.getFontMetrics().getHeight();
      int porPagina = Math.max(1, (int) (format.getImageableHeight() / alto));
      int desde = pagina * porPagina;
      if (desde >= texto.size() && !(pagina == 0 && texto.isEmpty())) {
        return NO_SUCH_PAGE;
      }
      g.translate(format.getImageableX(), format.getImageableY());
      int y = g.getFontMetrics().getAscent();
      for (int i = desde; i < Math.min(texto.size(), desde + porPagina); i++) {
        g.drawString(texto.get(i), 0, y);
        y += alto;
      }
      return PAGE_EXISTS;
    }
  }
}
