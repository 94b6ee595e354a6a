// Stand-in (standin.fel) for outside servers that cannot be had here: the FEL data service and the FEL certifiers: the server and its start.
package standin.fel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's FEL data service and for the FEL certifiers the program has a client
 * for (DIGIFACT, G4S, INFILE, TOTALDOC, MEGAPRINT), which cannot be had here. One HTTP server on
 * 127.0.0.1 (the JDK's own com.sun.net.httpserver) serves under /fel/ the data service that
 * brimevel.fel.ToolsFEL reads (certificadores, emisores/estado, emisores/datos, urls), and under
 * /digifact/, /g4s/, /infile/, /totaldoc/ and /megaprint/ each certifier in the shapes of its
 * client; the addresses the data service hands out point at this same server. INFILE's login for
 * its outside services is served over HTTPS on a second port, with a certificate made for the run
 * by the JDK's keytool.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=standin.fel.FelServer -Dfel.port=8086
 * (fel.port, default 8086; fel.portssl, default any free port). It prints the value for the
 * program's urlfel setting (a Propiedades row, group SISTEMA) and for urlfelse (INFILE's login).
 */
public final class FelServer {

    private final Registro registro;
    private final HttpServer servidor;
    private final HttpsServer servidorssl;
    private final File almacen;

    private FelServer(int puerto, int puertossl) throws Exception {
        registro = new Registro();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        servidor = HttpServer.create(new InetSocketAddress(local, puerto), 0);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.createContext("/fel/", atender(this::servicioFEL));
        servidor.createContext("/digifact/", atender(new CertificadorDF(registro)));
        servidor.createContext("/g4s/", atender(new CertificadorG4(registro)));
        CertificadorIF infile = new CertificadorIF(registro);
        servidor.createContext("/infile/", atender(infile));
        servidor.createContext("/totaldoc/", atender(new CertificadorTD(registro)));
        servidor.createContext("/megaprint/", atender(new CertificadorMP(registro)));

        // A key pair and self-signed certificate for 127.0.0.1, made for this run.
        almacen = File.createTempFile("felstandin", ".p12");
        almacen.delete();
        String clave = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "felstandin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", almacen.getPath(), "-storepass", clave, "-keypass", clave).redirectErrorStream(true).start();
        String salida = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + salida);
        }
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(almacen)) {
            llaves.load(stream, clave.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, clave.toCharArray());
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(kmf.getKeyManagers(), null, null);
        servidorssl = HttpsServer.create(new InetSocketAddress(local, puertossl), 0);
        servidorssl.setHttpsConfigurator(new HttpsConfigurator(contexto));
        servidorssl.setExecutor(Executors.newCachedThreadPool());
        servidorssl.createContext("/infile/", atender(infile));
        servidor.start();
        servidorssl.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static FelServer iniciar(int puerto, int puertossl) throws Exception {
        return new FelServer(puerto, puertossl);
    }

    public static void main(String[] args) throws Exception {
        FelServer fel = iniciar(Integer.getInteger("fel.port", 8086), Integer.getInteger("fel.portssl", 0));
        System.out.println("Servicio FEL (stand-in) en 127.0.0.1");
        System.out.println("urlfel=" + fel.getUrlFEL());
        System.out.println("urlfelse=" + fel.getUrlLoginSE());
    }

    /** The value of the program's urlfel setting for this stand-in. */
    public String getUrlFEL() {
        return getBase() + "fel/";
    }

    /** The value of the program's urlfelse setting: INFILE's login, over HTTPS. */
    public String getUrlLoginSE() {
        return "https://127.0.0.1:" + servidorssl.getAddress().getPort() + "/infile/login";
    }

    /** True when the stand-in certified that authorization and then annulled it. */
    public boolean isAnulado(String autorizacion) {
        return registro.isAnulado(autorizacion);
    }

    public void detener() {
        servidor.stop(0);
        servidorssl.stop(0);
        almacen.delete();
    }

    private String getBase() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    /**
     * The FEL data service: GET certificadores?nit, emisores/estado?nit&certificador,
     * emisores/datos?nit&certificador, urls?nit&certificador; POST emisores/estado with
     * {"idasignacion", "estado"}. An unknown emitter is a 404.
     */
    private void servicioFEL(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath().substring("/fel/".length());
        Map<String, String> parametros = getParametros(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()) && "emisores/estado".equals(ruta)) {
            JsonObject json = JsonParser.parseString(leer(exchange)).getAsJsonObject();
            boolean hecho = registro.setEstadoAsignacion(json.get("idasignacion").getAsInt(), json.get("estado").getAsInt());
            responder(exchange, hecho ? 200 : 404, "application/json", hecho ? "{}" : "{\"error\":\"Asignación no encontrada\"}");
            return;
        }
        String nit = parametros.getOrDefault("nit", "");
        if ("certificadores".equals(ruta)) {
            JsonArray lista = new JsonArray();
            for (Registro.Certificador certificador : registro.getCertificadores(nit)) {
                JsonObject json = new JsonObject();
                json.addProperty("idcertificador", certificador.id);
                json.addProperty("nombre", certificador.nombre);
                json.addProperty("nit", certificador.nit);
                lista.add(json);
            }
            responder(exchange, 200, "application/json", lista.toString());
            return;
        }
        Registro.Emisor emisor = registro.getEmisor(nit, parametros.getOrDefault("certificador", ""));
        if (emisor == null) {
            responder(exchange, 404, "application/json", "{\"error\":\"Emisor no registrado\"}");
            return;
        }
        JsonObject json = new JsonObject();
        switch (ruta) {
            case "emisores/estado":
                json.addProperty("idasignacion", emisor.idasignacion);
                break;
            case "emisores/datos":
                json.addProperty("usuario", emisor.usuario);
                json.addProperty("token", emisor.token);
                json.addProperty("apikey", emisor.apikey);
                json.addProperty("fechacrt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 365L * 86400000L)));
                break;
            case "urls":
                String base = getBase() + emisor.certificador.toLowerCase();
                json.addProperty("urlInfo", base + ("TOTALDOC".equals(emisor.certificador) ? "/nit/" : "/nit"));
                json.addProperty("urlInfoCui", base + ("TOTALDOC".equals(emisor.certificador) ? "/cui/" : "/cui"));
                json.addProperty("urlFirma", base + "/firma");
                json.addProperty("urlFirmaAn", base + "/firmaan");
                json.addProperty("urlRegistro", base + "/registro");
                json.addProperty("urlAnulacion", base + "/anulacion");
                break;
            default:
                responder(exchange, 404, "application/json", "{\"error\":\"Ruta no encontrada\"}");
                return;
        }
        responder(exchange, 200, "application/json", json.toString());
    }

    // ---- shared by the certifiers ----

    /** Runs a handler; an unexpected failure is a 500 with its text, and is printed. */
    static HttpHandler atender(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception ex) {
                ex.printStackTrace();
                responder(exchange, 500, "text/plain", "Error interno: " + ex);
            } finally {
                exchange.close();
            }
        };
    }

    static String leer(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void responder(HttpExchange exchange, int codigo, String tipo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
        exchange.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    /** The name=value pairs of a query or of a form body, decoded. */
    public static Map<String, String> getParametros(String texto) {
        Map<String, String> parametros = new LinkedHashMap<>();
        if (texto != null) {
            for (String par : texto.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    parametros.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parametros;
    }

    /** Text for an XML element or attribute. */
    static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
