package nescer.system.utl;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Replacement of the outside nescer.system library: static helpers for dates, numbers, amounts in
 * words, Guatemalan tax ids (NIT) and identity numbers (CUI/DPI), the price formulas and a
 * confirmation dialog. Dates are compared by calendar day in the machine's time zone.
 */
public final class NsrTools {

  private static final Logger LOGGER = Logger.getLogger(NsrTools.class.getName());

  /** A plain decimal number, as Double.parseDouble and new BigDecimal both read it. */
  private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

  /** Municipalities of each department (01 Guatemala ... 22 Jutiapa), for the CUI. */
  private static final int[] MUNICIPIOS = {
    17, 8, 16, 16, 14, 14, 19, 8, 24, 21, 9, 30, 33, 21, 8, 17, 14, 5, 11, 11, 7, 17
  };

  private static final String[] UNIDADES = {
    "", "un", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve",
    "diez", "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete", "dieciocho",
    "diecinueve", "veinte", "veintiún", "veintidós", "veintitrés", "veinticuatro", "veinticinco",
    "veintiséis", "veintisiete", "veintiocho", "veintinueve"
  };

  private static final String[] DECENAS = {
    "", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta", "ochenta", "noventa"
  };

  private static final String[] CENTENAS = {
    "", "ciento", "doscientos", "trescientos", "cuatrocientos", "quinientos", "seiscientos",
    "setecientos", "ochocientos", "novecientos"
  };

  private static final long MILLON = 1_000_000L;
  private static final long BILLON = 1_000_000_000_000L;

  private NsrTools() {
  }

  // ---------------------------------------------------------------------------------- dates

  /**
   * Compares the calendar days of two dates, times ignored: negative when the first day is
   * earlier, 0 on the same day, positive when later. A null date counts as earlier than any date.
   */
  public static int compareDates(Date fecha1, Date fecha2) {
    if (fecha1 == null || fecha2 == null) {
      return fecha1 == null ? (fecha2 == null ? 0 : -1) : 1;
    }
    return Integer.signum(toLocalDate(fecha1).compareTo(toLocalDate(fecha2)));
  }

  /**
   * Days from the date to today: positive for a past date, negative for a future one (a due date
   * 5 days ahead gives -5), 0 for today or a null date.
   */
  public static int getDaysDiff(Date fecha) {
    return getDaysDiff(fecha, new Date());
  }

  /**
   * Calendar days from fecha1 to fecha2, times ignored: positive when fecha2 is later (from the
   * 1st to the 31st of a month gives 30), 0 on the same day or when a date is null.
   */
  public static int getDaysDiff(Date fecha1, Date fecha2) {
    if (fecha1 == null || fecha2 == null) {
      return 0;
    }
    return (int) ChronoUnit.DAYS.between(toLocalDate(fecha1), toLocalDate(fecha2));
  }

  /** Works for java.sql.Date as well, whose toInstant is not supported. */
  private static LocalDate toLocalDate(Date fecha) {
    return Instant.ofEpochMilli(fecha.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  // -------------------------------------------------------------------------------- numbers

  /**
   * The whole number in the text ("12", " 7 ", "3.0" gives 3); 0 for null, blank or text that is
   * not a number.
   */
  public static Integer convertInteger(String value) {
    if (value == null) {
      return 0;
    }
    String text = value.trim();
    try {
      return Integer.valueOf(text);
    } catch (NumberFormatException ex) {
      if (DECIMAL.matcher(text).matches()) {
        try {
          return new BigDecimal(text).intValueExact();
        } catch (ArithmeticException ex1) {
          LOGGER.log(Level.FINE, "No es un entero: {0}", text);
        }
      }
    }
    return 0;
  }

  /**
   * True when the text is a plain decimal number ("12", "-3.5", ".5", "1e3"), one that both
   * Double.parseDouble and new BigDecimal read. Blanks around it, thousands separators, "NaN",
   * "Infinity" and suffixes such as "d" are refused.
   */
  public static boolean isDouble(String value) {
    return value != null && DECIMAL.matcher(value).matches();
  }

  /**
   * The number in the text rounded half-even to the given decimals ("2.34567" with 2 gives 2.35);
   * with null decimals it is not rounded. Text that is not a number gives 0.
   */
  public static double getDoubleValue(String value, Integer decimales) {
    if (value == null || !isDouble(value.trim())) {
      return 0d;
    }
    BigDecimal number = new BigDecimal(value.trim());
    if (decimales != null) {
      number = number.setScale(Math.max(0, decimales), RoundingMode.HALF_EVEN);
    }
    return number.doubleValue();
  }

  // ------------------------------------------------------------------------ amount in words

  /**
   * The amount in Spanish words for invoices and receipts: the whole part in words, then the
   * currency word as given, then the cents as a fraction of 100. 1250.5 with "quetzales" gives
   * "Mil doscientos cincuenta quetzales con 50/100", 1000000 gives "Un millón de quetzales con
   * 00/100". The amount is rounded half-up to cents; a negative one starts with "Menos". A null
   * currency leaves the word out.
   */
  public static String getLetterOfNumber(double monto, String moneda) {
    if (Double.isNaN(monto) || Double.isInfinite(monto)) {
      return "";
    }
    BigDecimal valor = new BigDecimal(Double.toString(monto)).setScale(2, RoundingMode.HALF_UP);
    boolean negativo = valor.signum() < 0;
    valor = valor.abs();
    BigInteger entero = valor.toBigInteger();
    int centavos = valor.subtract(new BigDecimal(entero)).movePointRight(2).intValue();

    StringBuilder sb = new StringBuilder();
    if (negativo) {
      sb.append("menos ");
    }
    if (entero.bitLength() >= 63 || entero.longValue() >= 1000 * BILLON) {
      // Beyond the words below: the figure is written with digits.
      sb.append(entero.toString());
    } else {
      long n = entero.longValue();
      sb.append(n == 0 ? "cero" : enLetras(n));
      if (n >= MILLON && n % MILLON == 0 && moneda != null && !moneda.isEmpty()) {
        sb.append(" de");
      }
    }
    if (moneda != null && !moneda.isEmpty()) {
      sb.append(' ').append(moneda);
    }
    sb.append(" con ").append(String.format(Locale.ROOT, "%02d", centavos)).append("/100");
    return Character.toUpperCase(sb.charAt(0)) + sb.substring(1);
  }

  /** The words of 1 up to 999 999 999 999 999 in the form used before a noun ("un", "veintiún"). */
  private static String enLetras(long n) {
    StringBuilder sb = new StringBuilder();
    long billones = n / BILLON;
    long millones = (n % BILLON) / MILLON;
    long resto = n % MILLON;
    if (billones > 0) {
      sb.append(billones == 1 ? "un billón" : hastaMillon(billones) + " billones");
    }
    if (millones > 0) {
      agregar(sb, millones == 1 ? "un millón" : hastaMillon(millones) + " millones");
    }
    if (resto > 0) {
      agregar(sb, hastaMillon(resto));
    }
    return sb.toString();
  }

  /** 1 to 999 999. */
  private static String hastaMillon(long n) {
    long miles = n / 1000;
    long resto = n % 1000;
    StringBuilder sb = new StringBuilder();
    if (miles > 0) {
      sb.append(miles == 1 ? "mil" : hastaMil((int) miles) + " mil");
    }
    if (resto > 0) {
      agregar(sb, hastaMil((int) resto));
    }
    return sb.toString();
  }

  /** 1 to 999. */
  private static String hastaMil(int n) {
    if (n == 100) {
      return "cien";
    }
    StringBuilder sb = new StringBuilder(CENTENAS[n / 100]);
    int resto = n % 100;
    if (resto > 0) {
      if (resto < 30) {
        agregar(sb, UNIDADES[resto]);
      } else {
        agregar(sb, DECENAS[resto / 10]);
        if (resto % 10 > 0) {
          sb.append(" y ").append(UNIDADES[resto % 10]);
        }
      }
    }
    return sb.toString();
  }

  private static void agregar(StringBuilder sb, String palabras) {
    if (sb.length() > 0) {
      sb.append(' ');
    }
    sb.append(palabras);
  }

  // --------------------------------------------------------------------- NIT and CUI (DPI)

  /**
   * True for a Guatemalan NIT whose check digit (the last character, 0-9 or K, with or without a
   * hyphen before it) matches the digits before it, and for "CF" (consumidor final). Spaces and
   * hyphens are ignored and letters may be in either case: "576937-K", "576937k" and "12345678-9"
   * style numbers are checked the same way.
   *
   * <p>The check digit: each digit times its position counted from the right starting at 2
   * (the digit next to the check digit weighs 2), the sum taken modulo 11, and 11 minus that,
   * modulo 11; 10 is written K.
   */
  public static boolean isValidNit(String nit) {
    if (nit == null) {
      return false;
    }
    String texto = nit.replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT);
    if (texto.equals("CF")) {
      return true;
    }
    if (texto.length() < 2) {
      return false;
    }
    String cuerpo = texto.substring(0, texto.length() - 1);
    char verificador = texto.charAt(texto.length() - 1);
    if (!cuerpo.chars().allMatch(Character::isDigit) || !(Character.isDigit(verificador) || verificador == 'K')) {
      return false;
    }
    int suma = 0;
    for (int index = 0; index < cuerpo.length(); index++) {
      int peso = cuerpo.length() - index + 1;
      suma += (cuerpo.charAt(index) - '0') * peso;
    }
    int digito = (11 - (suma % 11)) % 11;
    char esperado = digito == 10 ? 'K' : (char) ('0' + digito);
    return verificador == esperado;
  }

  /**
   * True for a Guatemalan CUI (the number of the DPI): 13 digits, spaces and hyphens ignored
   * ("2498 06217 0101"). The first 8 digits are the number, the 9th its check digit, then 2
   * digits for the department (01 to 22) and 2 for the municipality, which must exist in that
   * department. The check digit is the sum of the 8 digits times 2, 3, ... 9 (from the left),
   * modulo 11; a sum giving 10 has no valid check digit.
   */
  public static boolean isValidCUI(String cui) {
    if (cui == null) {
      return false;
    }
    String texto = cui.replace(" ", "").replace("-", "");
    if (texto.length() != 13 || !texto.chars().allMatch(c -> c >= '0' && c <= '9')) {
      return false;
    }
    int departamento = Integer.parseInt(texto.substring(9, 11));
    int municipio = Integer.parseInt(texto.substring(11, 13));
    if (departamento < 1 || departamento > MUNICIPIOS.length
        || municipio < 1 || municipio > MUNICIPIOS[departamento - 1]) {
      return false;
    }
    int suma = 0;
    for (int index = 0; index < 8; index++) {
      suma += (texto.charAt(index) - '0') * (index + 2);
    }
    return suma % 11 == texto.charAt(8) - '0';
  }

  // ------------------------------------------------------------------------------- formulas

  /**
   * Evaluates a formula with the given variables, for example the condition of a discount price
   * "C >= 12 && F > 1" with C (quantity), F (rows), P (price) and PMN (lowest price).
   *
   * <p>The formula may hold numbers ("12", "2.5"), variable names (letters, digits and "_", looked
   * up exactly and then ignoring case; a Number, a Boolean, or a text holding a number),
   * true/false, parentheses, + - * / % (unary - and + too), the comparisons &lt; &lt;= &gt; &gt;=
   * = == != &lt;&gt;, and the logic operators ! &amp;&amp; || (also written not, and, or).
   * Arithmetic gives a Double and comparisons and logic a Boolean.
   *
   * @return the Double or Boolean result; null for a null or blank formula, a syntax error, an
   * unknown variable or a type error (a number where a true/false is needed, or the opposite)
   */
  public static Object evaluateFormulaObj(String formula, Map<String, Object> variables) {
    if (formula == null || formula.trim().isEmpty()) {
      return null;
    }
    try {
      return new Formula(formula, variables).evaluar();
    } catch (IllegalArgumentException ex) {
      LOGGER.log(Level.FINE, "Fórmula no válida: " + formula, ex);
      return null;
    }
  }

  /** A recursive descent evaluator over the formula text. */
  private static final class Formula {

    private final String texto;
    private final Map<String, Object> variables;
    private int pos;

    Formula(String texto, Map<String, Object> variables) {
      this.texto = texto;
      this.variables = variables;
    }

    Object evaluar() {
      Object valor = o();
      espacios();
      if (pos < texto.length()) {
        throw error("Sobra texto");
      }
      return valor;
    }

    private Object o() {
      Object valor = y();
      while (operador("||") || palabra("or")) {
        Object derecho = y();
        valor = logico(valor) | logico(derecho);
      }
      return valor;
    }

    private Object y() {
      Object valor = no();
      while (operador("&&") || palabra("and")) {
        Object derecho = no();
        valor = logico(valor) & logico(derecho);
      }
      return valor;
    }

    private Object no() {
      espacios();
      if (texto.startsWith("!", pos) && !texto.startsWith("!=", pos)) {
        pos++;
        return !logico(no());
      }
      if (palabra("not")) {
        return !logico(no());
      }
      return comparacion();
    }

    private Object comparacion() {
      Object izquierdo = suma();
      String[] operadores = {"<=", ">=", "==", "!=", "<>", "<", ">", "="};
      espacios();
      for (String op : operadores) {
        if (texto.startsWith(op, pos)) {
          pos += op.length();
          Object derecho = suma();
          return comparar(op, izquierdo, derecho);
        }
      }
      return izquierdo;
    }

    private Boolean comparar(String op, Object izquierdo, Object derecho) {
      if (izquierdo instanceof Boolean || derecho instanceof Boolean) {
        boolean a = logico(izquierdo);
        boolean b = logico(derecho);
        switch (op) {
          case "==":
          case "=":
            return a == b;
          case "!=":
          case "<>":
            return a != b;
          default:
            throw error("No se puede comparar con " + op);
        }
      }
      double a = numero(izquierdo);
      double b = numero(derecho);
      switch (op) {
        case "<":
          return a < b;
        case "<=":
          return a <= b;
        case ">":
          return a > b;
        case ">=":
          return a >= b;
        case "==":
        case "=":
          return a == b;
        default:
          return a != b;
      }
    }

    private Object suma() {
      Object valor = producto();
      while (true) {
        espacios();
        if (pos < texto.length() && (texto.charAt(pos) == '+' || texto.charAt(pos) == '-')) {
          char op = texto.charAt(pos++);
          double derecho = numero(producto());
          valor = op == '+' ? numero(valor) + derecho : numero(valor) - derecho;
        } else {
          return valor;
        }
      }
    }

    private Object producto() {
      Object valor = unario();
      while (true) {
        espacios();
        if (pos < texto.length() && "*/%".indexOf(texto.charAt(pos)) >= 0) {
          char op = texto.charAt(pos++);
          double derecho = numero(unario());
          if (op == '*') {
            valor = numero(valor) * derecho;
          } else if (op == '/') {
            valor = numero(valor) / derecho;
          } else {
            valor = numero(valor) % derecho;
          }
        } else {
          return valor;
        }
      }
    }

    private Object unario() {
      espacios();
      if (pos < texto.length() && (texto.charAt(pos) == '-' || texto.charAt(pos) == '+')) {
        char op = texto.charAt(pos++);
        double valor = numero(unario());
        return op == '-' ? -valor : valor;
      }
      return primario();
    }

    private Object primario() {
      espacios();
      if (pos >= texto.length()) {
        throw error("Falta un valor");
      }
      char c = texto.charAt(pos);
      if (c == '(') {
        pos++;
        Object valor = o();
        espacios();
        if (pos >= texto.length() || texto.charAt(pos) != ')') {
          throw error("Falta )");
        }
        pos++;
        return valor;
      }
      if (Character.isDigit(c) || c == '.') {
        int inicio = pos;
        while (pos < texto.length() && (Character.isDigit(texto.charAt(pos)) || texto.charAt(pos) == '.')) {
          pos++;
        }
        String numero = texto.substring(inicio, pos);
        if (!DECIMAL.matcher(numero).matches()) {
          throw error("Número no válido " + numero);
        }
        return Double.valueOf(numero);
      }
      if (Character.isLetter(c) || c == '_') {
        int inicio = pos;
        while (pos < texto.length() && (Character.isLetterOrDigit(texto.charAt(pos)) || texto.charAt(pos) == '_')) {
          pos++;
        }
        String nombre = texto.substring(inicio, pos);
        if (nombre.equalsIgnoreCase("true")) {
          return Boolean.TRUE;
        }
        if (nombre.equalsIgnoreCase("false")) {
          return Boolean.FALSE;
        }
        return variable(nombre);
      }
      throw error("Carácter no válido '" + c + "'");
    }

    private Object variable(String nombre) {
      Object valor = null;
      boolean existe = false;
      if (variables != null) {
        if (variables.containsKey(nombre)) {
          valor = variables.get(nombre);
          existe = true;
        } else {
          for (Map.Entry<String, Object> entry : variables.entrySet()) {
            if (nombre.equalsIgnoreCase(entry.getKey())) {
              valor = entry.getValue();
              existe = true;
              break;
            }
          }
        }
      }
      if (!existe || valor == null) {
        throw error("Variable sin valor " + nombre);
      }
      if (valor instanceof Boolean) {
        return valor;
      }
      if (valor instanceof Number) {
        return ((Number) valor).doubleValue();
      }
      String valorTexto = valor.toString().trim();
      if (isDouble(valorTexto)) {
        return Double.valueOf(valorTexto);
      }
      if (valorTexto.equalsIgnoreCase("true") || valorTexto.equalsIgnoreCase("false")) {
        return Boolean.valueOf(valorTexto);
      }
      throw error("La variable " + nombre + " no es un número");
    }

    private double numero(Object valor) {
      if (valor instanceof Double) {
        return (Double) valor;
      }
      throw error("Se esperaba un número");
    }

    private boolean logico(Object valor) {
      if (valor instanceof Boolean) {
        return (Boolean) valor;
      }
      throw error("Se esperaba verdadero o falso");
    }

    private boolean operador(String op) {
      espacios();
      if (texto.startsWith(op, pos)) {
        pos += op.length();
        return true;
      }
      return false;
    }

    /** A keyword, in any case, not followed by a letter, digit or "_". */
    private boolean palabra(String clave) {
      espacios();
      int fin = pos + clave.length();
      if (fin <= texto.length() && texto.regionMatches(true, pos, clave, 0, clave.length())
          && (fin == texto.length() || !(Character.isLetterOrDigit(texto.charAt(fin)) || texto.charAt(fin) == '_'))) {
        pos = fin;
        return true;
      }
      return false;
    }

    private void espacios() {
      while (pos < texto.length() && Character.isWhitespace(texto.charAt(pos))) {
        pos++;
      }
    }

    private IllegalArgumentException error(String mensaje) {
      return new IllegalArgumentException(mensaje + " (posición " + pos + ")");
    }
  }

  // -------------------------------------------------------------------------------- dialogs

  /**
   * Asks with a modal option dialog (JOptionPane.showOptionDialog with no icon of its own) and
   * gives the option the user chose. The callers pass labels, {"Si", "No"} with "No" as the
   * initial value, and compare the result with "Si". Closing the dialog without choosing gives
   * the initial value, so it never gives null when there is an initial value. With no options the
   * dialog shows the standard buttons of optionType and gives the JOptionPane result (an Integer
   * such as JOptionPane.YES_OPTION).
   */
  public static Object optionDialog(Component parent, Object message, String title, int optionType,
      int messageType, Object[] options, Object initialValue) {
    int result = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, null,
        options, initialValue);
    if (options == null || options.length == 0) {
      return result;
    }
    if (result >= 0 && result < options.length) {
      return options[result];
    }
    return initialValue;
  }
}
